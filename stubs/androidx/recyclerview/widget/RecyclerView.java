/*
 * Stand-in for androidx.recyclerview's RecyclerView (not served here): a working list container with
 * the members the app calls.
 */
package androidx.recyclerview.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.OverScroller;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;

/**
 * Stands in for androidx.recyclerview's RecyclerView (the library is not served here): a working
 * list container with the members the app calls.
 *
 * The children are the item views of the positions the layout manager shows, in adapter position
 * order. Holders are made per view type by the adapter, bound when shown and kept in a small pool
 * per view type when they go off screen. The layout itself is done by {@link LinearLayoutManager}
 * (and {@link GridLayoutManager}); a custom LayoutManager has to extend one of them. It scrolls by
 * touch drag and fling (with platform nested scrolling), by {@link #scrollBy}, {@link #scrollToPosition}
 * and {@link #smoothScrollBy}, always clamped to the content. There are no item animations.
 */
@SuppressWarnings({"unchecked", "rawtypes"})
public class RecyclerView extends ViewGroup {

    public static final int HORIZONTAL = 0;
    public static final int VERTICAL = 1;
    public static final int NO_POSITION = -1;
    public static final long NO_ID = -1;
    public static final int INVALID_TYPE = -1;
    public static final int SCROLL_STATE_IDLE = 0;
    public static final int SCROLL_STATE_DRAGGING = 1;
    public static final int SCROLL_STATE_SETTLING = 2;

    private static final int MAX_POOL_PER_TYPE = 20;

    Adapter mAdapter;
    LayoutManager mLayout;
    final State mState = new State();
    final Recycler mRecycler = new Recycler();
    private final ArrayList<ItemDecoration> mDecorations = new ArrayList<>();
    private final ArrayList<OnScrollListener> mScrollListeners = new ArrayList<>();
    private ItemAnimator mItemAnimator;
    private boolean mHasFixedSize;
    private final AdapterDataObserver mObserver = new RecyclerViewDataObserver();

    /** Holders whose item views are the children, in adapter position order. */
    final ArrayList<ViewHolder> mAttached = new ArrayList<>();
    private final SparseArray<ArrayList<ViewHolder>> mPool = new SparseArray<>();
    private ArrayList<ViewHolder> mCandidates;
    private SparseArray<ViewHolder> mPassHolders;
    private int mLastFirstVisible = NO_POSITION, mLastLastVisible = NO_POSITION;

    private int mScrollState = SCROLL_STATE_IDLE;
    private final int mTouchSlop, mMinFlingVelocity, mMaxFlingVelocity;
    private VelocityTracker mVelocityTracker;
    private int mActivePointerId = -1;
    private int mInitialTouchX, mInitialTouchY, mLastTouchX, mLastTouchY;
    private final int[] mScrollOffset = new int[2];
    private final int[] mScrollConsumed = new int[2];
    private final int[] mNestedOffsets = new int[2];
    private final ViewFlinger mViewFlinger = new ViewFlinger();

    public RecyclerView(Context context) {
        this(context, null);
    }

    public RecyclerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        ViewConfiguration vc = ViewConfiguration.get(context);
        mTouchSlop = vc.getScaledTouchSlop();
        mMinFlingVelocity = vc.getScaledMinimumFlingVelocity();
        mMaxFlingVelocity = vc.getScaledMaximumFlingVelocity();
        setWillNotDraw(false);
        setClipToPadding(true);
        setFocusableInTouchMode(true);
        setDescendantFocusability(FOCUS_AFTER_DESCENDANTS);
        setNestedScrollingEnabled(true);
    }

    // ---------------------------------------------------------------- adapter and layout manager

    public void setAdapter(Adapter adapter) {
        stopScroll();
        if (mAdapter != null) {
            mAdapter.unregisterAdapterDataObserver(mObserver);
            mAdapter.onDetachedFromRecyclerView(this);
        }
        recycleAll();
        mPool.clear();
        mAdapter = adapter;
        if (adapter != null) {
            adapter.registerAdapterDataObserver(mObserver);
            adapter.onAttachedToRecyclerView(this);
        }
        if (mLayout != null) {
            mLayout.onAdapterChanged();
        }
        requestLayout();
    }

    public Adapter getAdapter() {
        return mAdapter;
    }

    public void setLayoutManager(LayoutManager layout) {
        if (layout == mLayout) {
            return;
        }
        stopScroll();
        recycleAll();
        if (mLayout != null) {
            mLayout.mRecyclerView = null;
        }
        mLayout = layout;
        if (layout != null) {
            if (layout.mRecyclerView != null) {
                throw new IllegalArgumentException("LayoutManager " + layout + " is already attached to a RecyclerView");
            }
            layout.mRecyclerView = this;
            layout.onAdapterChanged();
        }
        requestLayout();
    }

    public LayoutManager getLayoutManager() {
        return mLayout;
    }

    public void setHasFixedSize(boolean hasFixedSize) {
        mHasFixedSize = hasFixedSize;
    }

    public boolean hasFixedSize() {
        return mHasFixedSize;
    }

    /** Kept for callers that set or clear the animator; this stand-in runs no item animations. */
    public void setItemAnimator(ItemAnimator animator) {
        mItemAnimator = animator;
    }

    public ItemAnimator getItemAnimator() {
        return mItemAnimator;
    }

    // ---------------------------------------------------------------- decorations and listeners

    public void addItemDecoration(ItemDecoration decor) {
        addItemDecoration(decor, -1);
    }

    public void addItemDecoration(ItemDecoration decor, int index) {
        if (index < 0) {
            mDecorations.add(decor);
        } else {
            mDecorations.add(index, decor);
        }
        invalidateItemDecorations();
    }

    public void removeItemDecoration(ItemDecoration decor) {
        mDecorations.remove(decor);
        invalidateItemDecorations();
    }

    public int getItemDecorationCount() {
        return mDecorations.size();
    }

    public ItemDecoration getItemDecorationAt(int index) {
        return mDecorations.get(index);
    }

    public void invalidateItemDecorations() {
        requestLayout();
        invalidate();
    }

    public void addOnScrollListener(OnScrollListener listener) {
        mScrollListeners.add(listener);
    }

    public void removeOnScrollListener(OnScrollListener listener) {
        mScrollListeners.remove(listener);
    }

    public void clearOnScrollListeners() {
        mScrollListeners.clear();
    }

    public int getScrollState() {
        return mScrollState;
    }

    void setScrollState(int state) {
        if (state == mScrollState) {
            return;
        }
        mScrollState = state;
        if (state != SCROLL_STATE_SETTLING) {
            mViewFlinger.stop();
            if (mLayout != null) {
                mLayout.stopSmoothScroller();
            }
        }
        if (mLayout != null) {
            mLayout.onScrollStateChanged(state);
        }
        for (int i = mScrollListeners.size() - 1; i >= 0; i--) {
            mScrollListeners.get(i).onScrollStateChanged(this, state);
        }
    }

    void dispatchOnScrolled(int dx, int dy) {
        onScrolled(dx, dy);
        for (int i = mScrollListeners.size() - 1; i >= 0; i--) {
            mScrollListeners.get(i).onScrolled(this, dx, dy);
        }
    }

    /** Called after the content scrolled by (dx, dy), before the scroll listeners. */
    public void onScrolled(int dx, int dy) {
    }

    // ---------------------------------------------------------------- positions and holders

    public ViewHolder getChildViewHolder(View child) {
        if (child == null) {
            return null;
        }
        ViewGroup.LayoutParams lp = child.getLayoutParams();
        if (lp instanceof LayoutParams && ((LayoutParams) lp).mViewHolder != null
                && ((LayoutParams) lp).mViewHolder.itemView == child) {
            return ((LayoutParams) lp).mViewHolder;
        }
        for (ViewHolder holder : mAttached) {
            if (holder.itemView == child) {
                return holder;
            }
        }
        return null;
    }

    public int getChildAdapterPosition(View child) {
        ViewHolder holder = getChildViewHolder(child);
        return holder != null ? holder.getAdapterPosition() : NO_POSITION;
    }

    public int getChildLayoutPosition(View child) {
        ViewHolder holder = getChildViewHolder(child);
        return holder != null ? holder.getLayoutPosition() : NO_POSITION;
    }

    public long getChildItemId(View child) {
        ViewHolder holder = getChildViewHolder(child);
        return holder != null ? holder.getItemId() : NO_ID;
    }

    public ViewHolder findViewHolderForAdapterPosition(int position) {
        for (ViewHolder holder : mAttached) {
            if (holder.mPosition == position && !holder.mInvalid && holder.itemView.getParent() == this) {
                return holder;
            }
        }
        return null;
    }

    public ViewHolder findViewHolderForLayoutPosition(int position) {
        for (ViewHolder holder : mAttached) {
            if (holder.mPosition == position && holder.itemView.getParent() == this) {
                return holder;
            }
        }
        return null;
    }

    /** The topmost child whose bounds (with translation) contain the point, or null. */
    public View findChildViewUnder(float x, float y) {
        for (int i = getChildCount() - 1; i >= 0; i--) {
            View child = getChildAt(i);
            float tx = child.getTranslationX(), ty = child.getTranslationY();
            if (x >= child.getLeft() + tx && x <= child.getRight() + tx
                    && y >= child.getTop() + ty && y <= child.getBottom() + ty) {
                return child;
            }
        }
        return null;
    }

    /** The holder of the item view that contains the given view (itself or a descendant), or null. */
    public ViewHolder findContainingViewHolder(View view) {
        View v = view;
        while (v != null) {
            ViewParent parent = v.getParent();
            if (parent == this) {
                return getChildViewHolder(v);
            }
            v = parent instanceof View ? (View) parent : null;
        }
        return null;
    }

    // ---------------------------------------------------------------- scrolling

    public void scrollToPosition(int position) {
        stopScroll();
        if (mLayout != null) {
            mLayout.scrollToPosition(position);
            awakenScrollBars();
        }
    }

    public void smoothScrollToPosition(int position) {
        if (mLayout != null) {
            mLayout.smoothScrollToPosition(this, mState, position);
        }
    }

    /** Scrolls the content (not the view) by the given pixels, as far as the content goes. */
    @Override
    public void scrollBy(int x, int y) {
        if (mLayout == null) {
            return;
        }
        scrollByInternal(mLayout.canScrollHorizontally() ? x : 0, mLayout.canScrollVertically() ? y : 0, null);
    }

    /** Scrolling to an absolute offset is not supported (as in androidx); use scrollBy or scrollToPosition. */
    @Override
    public void scrollTo(int x, int y) {
    }

    public void smoothScrollBy(int dx, int dy) {
        if (mLayout == null) {
            return;
        }
        if (!mLayout.canScrollHorizontally()) dx = 0;
        if (!mLayout.canScrollVertically()) dy = 0;
        if (dx != 0 || dy != 0) {
            mViewFlinger.smoothScrollBy(dx, dy);
        }
    }

    public boolean fling(int velocityX, int velocityY) {
        if (mLayout == null) {
            return false;
        }
        if (!mLayout.canScrollHorizontally() || Math.abs(velocityX) < mMinFlingVelocity) velocityX = 0;
        if (!mLayout.canScrollVertically() || Math.abs(velocityY) < mMinFlingVelocity) velocityY = 0;
        if (velocityX == 0 && velocityY == 0) {
            return false;
        }
        if (!dispatchNestedPreFling(velocityX, velocityY)) {
            dispatchNestedFling(velocityX, velocityY, true);
            velocityX = Math.max(-mMaxFlingVelocity, Math.min(velocityX, mMaxFlingVelocity));
            velocityY = Math.max(-mMaxFlingVelocity, Math.min(velocityY, mMaxFlingVelocity));
            mViewFlinger.fling(velocityX, velocityY);
            return true;
        }
        return false;
    }

    public void stopScroll() {
        mViewFlinger.stop();
        if (mScrollState != SCROLL_STATE_DRAGGING) {
            setScrollState(SCROLL_STATE_IDLE);
        }
        if (mLayout != null) {
            mLayout.stopSmoothScroller();
        }
    }

    /** Scrolls the content; returns whether anything moved. Nested-scrolling parents get what is left. */
    boolean scrollByInternal(int x, int y, MotionEvent ev) {
        int consumedX = 0, consumedY = 0;
        if (mAdapter != null && mLayout != null) {
            if (x != 0) consumedX = mLayout.scrollHorizontallyBy(x, mRecycler, mState);
            if (y != 0) consumedY = mLayout.scrollVerticallyBy(y, mRecycler, mState);
        }
        int unconsumedX = x - consumedX, unconsumedY = y - consumedY;
        if (dispatchNestedScroll(consumedX, consumedY, unconsumedX, unconsumedY, mScrollOffset)) {
            mLastTouchX -= mScrollOffset[0];
            mLastTouchY -= mScrollOffset[1];
            if (ev != null) {
                ev.offsetLocation(mScrollOffset[0], mScrollOffset[1]);
            }
            mNestedOffsets[0] += mScrollOffset[0];
            mNestedOffsets[1] += mScrollOffset[1];
        }
        if (consumedX != 0 || consumedY != 0) {
            dispatchOnScrolled(consumedX, consumedY);
            awakenScrollBars();
            invalidate();
        }
        return consumedX != 0 || consumedY != 0;
    }

    @Override
    public boolean canScrollVertically(int direction) {
        if (mLayout instanceof LinearLayoutManager) {
            return ((LinearLayoutManager) mLayout).canScrollScreen(true, direction);
        }
        return super.canScrollVertically(direction);
    }

    @Override
    public boolean canScrollHorizontally(int direction) {
        if (mLayout instanceof LinearLayoutManager) {
            return ((LinearLayoutManager) mLayout).canScrollScreen(false, direction);
        }
        return super.canScrollHorizontally(direction);
    }

    @Override
    public int computeVerticalScrollOffset() {
        return mLayout != null && mLayout.canScrollVertically() ? mLayout.computeVerticalScrollOffset(mState) : 0;
    }

    @Override
    public int computeVerticalScrollExtent() {
        return mLayout != null && mLayout.canScrollVertically() ? mLayout.computeVerticalScrollExtent(mState) : 0;
    }

    @Override
    public int computeVerticalScrollRange() {
        return mLayout != null && mLayout.canScrollVertically() ? mLayout.computeVerticalScrollRange(mState) : 0;
    }

    @Override
    public int computeHorizontalScrollOffset() {
        return mLayout != null && mLayout.canScrollHorizontally() ? mLayout.computeHorizontalScrollOffset(mState) : 0;
    }

    @Override
    public int computeHorizontalScrollExtent() {
        return mLayout != null && mLayout.canScrollHorizontally() ? mLayout.computeHorizontalScrollExtent(mState) : 0;
    }

    @Override
    public int computeHorizontalScrollRange() {
        return mLayout != null && mLayout.canScrollHorizontally() ? mLayout.computeHorizontalScrollRange(mState) : 0;
    }

    // ---------------------------------------------------------------- touch

    @Override
    public boolean onInterceptTouchEvent(MotionEvent e) {
        if (mLayout == null || !isEnabled()) {
            return false;
        }
        boolean canX = mLayout.canScrollHorizontally(), canY = mLayout.canScrollVertically();
        if (mVelocityTracker == null) {
            mVelocityTracker = VelocityTracker.obtain();
        }
        mVelocityTracker.addMovement(e);
        int action = e.getActionMasked();
        int index = e.getActionIndex();
        switch (action) {
            case MotionEvent.ACTION_DOWN: {
                mActivePointerId = e.getPointerId(0);
                mInitialTouchX = mLastTouchX = (int) (e.getX() + 0.5f);
                mInitialTouchY = mLastTouchY = (int) (e.getY() + 0.5f);
                if (mScrollState == SCROLL_STATE_SETTLING) {
                    requestParentDisallowIntercept();
                    setScrollState(SCROLL_STATE_DRAGGING);
                }
                mNestedOffsets[0] = mNestedOffsets[1] = 0;
                startNestedScroll((canX ? SCROLL_AXIS_HORIZONTAL : 0) | (canY ? SCROLL_AXIS_VERTICAL : 0));
                break;
            }
            case MotionEvent.ACTION_POINTER_DOWN:
                mActivePointerId = e.getPointerId(index);
                mInitialTouchX = mLastTouchX = (int) (e.getX(index) + 0.5f);
                mInitialTouchY = mLastTouchY = (int) (e.getY(index) + 0.5f);
                break;
            case MotionEvent.ACTION_MOVE: {
                int i = e.findPointerIndex(mActivePointerId);
                if (i < 0) {
                    return false;
                }
                int x = (int) (e.getX(i) + 0.5f), y = (int) (e.getY(i) + 0.5f);
                if (mScrollState != SCROLL_STATE_DRAGGING) {
                    boolean start = false;
                    if (canX && Math.abs(x - mInitialTouchX) > mTouchSlop) {
                        mLastTouchX = x;
                        start = true;
                    }
                    if (canY && Math.abs(y - mInitialTouchY) > mTouchSlop) {
                        mLastTouchY = y;
                        start = true;
                    }
                    if (start) {
                        requestParentDisallowIntercept();
                        setScrollState(SCROLL_STATE_DRAGGING);
                    }
                }
                break;
            }
            case MotionEvent.ACTION_POINTER_UP:
                onPointerUp(e);
                break;
            case MotionEvent.ACTION_UP:
                mVelocityTracker.clear();
                stopNestedScroll();
                break;
            case MotionEvent.ACTION_CANCEL:
                cancelTouch();
                break;
        }
        return mScrollState == SCROLL_STATE_DRAGGING;
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        if (mLayout == null || !isEnabled()) {
            return false;
        }
        boolean canX = mLayout.canScrollHorizontally(), canY = mLayout.canScrollVertically();
        if (mVelocityTracker == null) {
            mVelocityTracker = VelocityTracker.obtain();
        }
        int action = e.getActionMasked();
        int index = e.getActionIndex();
        if (action == MotionEvent.ACTION_DOWN) {
            mNestedOffsets[0] = mNestedOffsets[1] = 0;
        }
        MotionEvent vtev = MotionEvent.obtain(e);
        vtev.offsetLocation(mNestedOffsets[0], mNestedOffsets[1]);
        boolean eventAddedToVelocityTracker = false;
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                mActivePointerId = e.getPointerId(0);
                mInitialTouchX = mLastTouchX = (int) (e.getX() + 0.5f);
                mInitialTouchY = mLastTouchY = (int) (e.getY() + 0.5f);
                startNestedScroll((canX ? SCROLL_AXIS_HORIZONTAL : 0) | (canY ? SCROLL_AXIS_VERTICAL : 0));
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                mActivePointerId = e.getPointerId(index);
                mInitialTouchX = mLastTouchX = (int) (e.getX(index) + 0.5f);
                mInitialTouchY = mLastTouchY = (int) (e.getY(index) + 0.5f);
                break;
            case MotionEvent.ACTION_MOVE: {
                int i = e.findPointerIndex(mActivePointerId);
                if (i < 0) {
                    vtev.recycle();
                    return false;
                }
                int x = (int) (e.getX(i) + 0.5f), y = (int) (e.getY(i) + 0.5f);
                int dx = mLastTouchX - x, dy = mLastTouchY - y;
                if (mScrollState != SCROLL_STATE_DRAGGING) {
                    boolean start = false;
                    if (canX && Math.abs(dx) > mTouchSlop) {
                        dx = dx > 0 ? dx - mTouchSlop : dx + mTouchSlop;
                        start = true;
                    }
                    if (canY && Math.abs(dy) > mTouchSlop) {
                        dy = dy > 0 ? dy - mTouchSlop : dy + mTouchSlop;
                        start = true;
                    }
                    if (start) {
                        requestParentDisallowIntercept();
                        setScrollState(SCROLL_STATE_DRAGGING);
                    }
                }
                if (mScrollState == SCROLL_STATE_DRAGGING) {
                    if (!canX) dx = 0;
                    if (!canY) dy = 0;
                    mScrollConsumed[0] = mScrollConsumed[1] = 0;
                    if (dispatchNestedPreScroll(dx, dy, mScrollConsumed, mScrollOffset)) {
                        dx -= mScrollConsumed[0];
                        dy -= mScrollConsumed[1];
                        vtev.offsetLocation(mScrollOffset[0], mScrollOffset[1]);
                        mNestedOffsets[0] += mScrollOffset[0];
                        mNestedOffsets[1] += mScrollOffset[1];
                    }
                    mLastTouchX = x - mScrollOffset[0];
                    mLastTouchY = y - mScrollOffset[1];
                    mScrollOffset[0] = mScrollOffset[1] = 0;
                    if (dx != 0 || dy != 0) {
                        if (scrollByInternal(dx, dy, vtev)) {
                            ViewParent parent = getParent();
                            if (parent != null) {
                                parent.requestDisallowInterceptTouchEvent(true);
                            }
                        }
                    }
                }
                break;
            }
            case MotionEvent.ACTION_POINTER_UP:
                onPointerUp(e);
                break;
            case MotionEvent.ACTION_UP: {
                mVelocityTracker.addMovement(vtev);
                eventAddedToVelocityTracker = true;
                mVelocityTracker.computeCurrentVelocity(1000, mMaxFlingVelocity);
                float vx = canX ? -mVelocityTracker.getXVelocity(mActivePointerId) : 0;
                float vy = canY ? -mVelocityTracker.getYVelocity(mActivePointerId) : 0;
                mVelocityTracker.clear();
                boolean wasDragging = mScrollState == SCROLL_STATE_DRAGGING;
                if (!(wasDragging && fling((int) vx, (int) vy))) {
                    setScrollState(SCROLL_STATE_IDLE);
                }
                stopNestedScroll();
                break;
            }
            case MotionEvent.ACTION_CANCEL:
                cancelTouch();
                break;
        }
        if (!eventAddedToVelocityTracker) {
            mVelocityTracker.addMovement(vtev);
        }
        vtev.recycle();
        return true;
    }

    private void onPointerUp(MotionEvent e) {
        int index = e.getActionIndex();
        if (e.getPointerId(index) == mActivePointerId) {
            int newIndex = index == 0 ? 1 : 0;
            mActivePointerId = e.getPointerId(newIndex);
            mInitialTouchX = mLastTouchX = (int) (e.getX(newIndex) + 0.5f);
            mInitialTouchY = mLastTouchY = (int) (e.getY(newIndex) + 0.5f);
        }
    }

    private void cancelTouch() {
        if (mVelocityTracker != null) {
            mVelocityTracker.clear();
        }
        stopNestedScroll();
        setScrollState(SCROLL_STATE_IDLE);
    }

    private void requestParentDisallowIntercept() {
        ViewParent parent = getParent();
        if (parent != null) {
            parent.requestDisallowInterceptTouchEvent(true);
        }
    }

    /** Runs flings and smooth scrolls frame by frame; stops at the content's edges. */
    private final class ViewFlinger implements Runnable {
        private final OverScroller mScroller = new OverScroller(getContext());
        private int mLastX, mLastY;
        private boolean mRunning;

        void fling(int vx, int vy) {
            mLastX = mLastY = 0;
            mScroller.fling(0, 0, vx, vy, Integer.MIN_VALUE, Integer.MAX_VALUE, Integer.MIN_VALUE, Integer.MAX_VALUE);
            start();
        }

        void smoothScrollBy(int dx, int dy) {
            mLastX = mLastY = 0;
            int distance = Math.max(Math.abs(dx), Math.abs(dy));
            int size = Math.max(1, Math.max(getWidth(), getHeight()));
            int duration = Math.min(500, (int) (250 + 250f * distance / size));
            mScroller.startScroll(0, 0, dx, dy, duration);
            start();
        }

        private void start() {
            setScrollState(SCROLL_STATE_SETTLING);
            mRunning = true;
            removeCallbacks(this);
            postOnAnimation(this);
        }

        void stop() {
            if (mRunning) {
                mRunning = false;
                removeCallbacks(this);
                mScroller.abortAnimation();
            }
        }

        @Override
        public void run() {
            if (!mRunning || mLayout == null) {
                return;
            }
            boolean more = mScroller.computeScrollOffset();
            int x = mScroller.getCurrX(), y = mScroller.getCurrY();
            int dx = x - mLastX, dy = y - mLastY;
            mLastX = x;
            mLastY = y;
            int consumedX = 0, consumedY = 0;
            if (dx != 0) consumedX = mLayout.scrollHorizontallyBy(dx, mRecycler, mState);
            if (dy != 0) consumedY = mLayout.scrollVerticallyBy(dy, mRecycler, mState);
            if (consumedX != 0 || consumedY != 0) {
                dispatchOnScrolled(consumedX, consumedY);
                invalidate();
            }
            boolean hitEdge = (dx != 0 && consumedX != dx) || (dy != 0 && consumedY != dy);
            if (more && !hitEdge && !mScroller.isFinished()) {
                postOnAnimation(this);
            } else {
                mRunning = false;
                mScroller.abortAnimation();
                setScrollState(SCROLL_STATE_IDLE);
            }
        }
    }

    // ---------------------------------------------------------------- measure, layout, draw

    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        int wMode = MeasureSpec.getMode(widthSpec), hMode = MeasureSpec.getMode(heightSpec);
        int wSize = MeasureSpec.getSize(widthSpec), hSize = MeasureSpec.getSize(heightSpec);
        if (mLayout == null || (wMode == MeasureSpec.EXACTLY && hMode == MeasureSpec.EXACTLY)) {
            setMeasuredDimension(
                    wMode == MeasureSpec.UNSPECIFIED ? getPaddingLeft() + getPaddingRight() : wSize,
                    hMode == MeasureSpec.UNSPECIFIED ? getPaddingTop() + getPaddingBottom() : hSize);
            return;
        }
        int[] content = mLayout.measureContent(wSize, wMode, hSize, hMode);
        int w = wMode == MeasureSpec.EXACTLY ? wSize : content[0] + getPaddingLeft() + getPaddingRight();
        int h = hMode == MeasureSpec.EXACTLY ? hSize : content[1] + getPaddingTop() + getPaddingBottom();
        w = Math.max(w, getSuggestedMinimumWidth());
        h = Math.max(h, getSuggestedMinimumHeight());
        if (wMode == MeasureSpec.AT_MOST) w = Math.min(w, wSize);
        if (hMode == MeasureSpec.AT_MOST) h = Math.min(h, hSize);
        setMeasuredDimension(w, h);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        layoutNow();
    }

    /** Lays the children out at once for the current size (also used before scrolling). */
    void layoutNow() {
        if (mLayout == null) {
            return;
        }
        mLayout.onLayoutChildren(mRecycler, mState);
        int first = NO_POSITION, last = NO_POSITION;
        if (mLayout instanceof LinearLayoutManager) {
            first = ((LinearLayoutManager) mLayout).findFirstVisibleItemPosition();
            last = ((LinearLayoutManager) mLayout).findLastVisibleItemPosition();
        }
        if (first != mLastFirstVisible || last != mLastLastVisible) {
            mLastFirstVisible = first;
            mLastLastVisible = last;
            dispatchOnScrolled(0, 0);
        }
    }

    @Override
    public void onDraw(Canvas c) {
        super.onDraw(c);
        for (int i = 0; i < mDecorations.size(); i++) {
            mDecorations.get(i).onDraw(c, this, mState);
        }
    }

    @Override
    public void draw(Canvas c) {
        super.draw(c);
        for (int i = 0; i < mDecorations.size(); i++) {
            mDecorations.get(i).onDrawOver(c, this, mState);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        stopScroll();
    }

    @Override
    protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
        return p instanceof LayoutParams;
    }

    @Override
    protected ViewGroup.LayoutParams generateDefaultLayoutParams() {
        return mLayout != null ? mLayout.generateDefaultLayoutParams() : new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    }

    @Override
    public ViewGroup.LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new LayoutParams(getContext(), attrs);
    }

    @Override
    protected ViewGroup.LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
        return p instanceof MarginLayoutParams ? new LayoutParams((MarginLayoutParams) p) : new LayoutParams(p);
    }

    /** The item view's RecyclerView.LayoutParams, made from whatever it has (or the default). */
    LayoutParams itemLayoutParams(View view) {
        ViewGroup.LayoutParams lp = view.getLayoutParams();
        if (lp instanceof LayoutParams) {
            return (LayoutParams) lp;
        }
        LayoutParams result = lp == null ? (LayoutParams) generateDefaultLayoutParams() : (LayoutParams) generateLayoutParams(lp);
        view.setLayoutParams(result);
        return result;
    }

    /** Sum of the decorations' offsets for the child, kept in its layout params too. */
    Rect decorInsets(View child) {
        LayoutParams lp = itemLayoutParams(child);
        Rect insets = lp.mDecorInsets;
        insets.setEmpty();
        Rect tmp = new Rect();
        for (int i = 0; i < mDecorations.size(); i++) {
            tmp.setEmpty();
            mDecorations.get(i).getItemOffsets(tmp, child, this, mState);
            insets.left += tmp.left;
            insets.top += tmp.top;
            insets.right += tmp.right;
            insets.bottom += tmp.bottom;
        }
        return insets;
    }

    // ---------------------------------------------------------------- holders (used by the layout pass)

    void beginPass() {
        mCandidates = new ArrayList<>(mAttached);
        mPassHolders = new SparseArray<>();
    }

    /** The holder shown at the position in this pass: the one already there, or one from the pool, or a new one. */
    ViewHolder obtainHolder(int position) {
        ViewHolder holder = mPassHolders.get(position);
        if (holder != null) {
            return holder;
        }
        int type = mAdapter.getItemViewType(position);
        for (int i = 0; i < mCandidates.size(); i++) {
            ViewHolder candidate = mCandidates.get(i);
            if (candidate.mPosition == position && candidate.mItemViewType == type) {
                holder = candidate;
                mCandidates.remove(i);
                break;
            }
        }
        if (holder == null) {
            ArrayList<ViewHolder> pooled = mPool.get(type);
            if (pooled != null && !pooled.isEmpty()) {
                holder = pooled.remove(pooled.size() - 1);
                holder.mInvalid = true;
            }
        }
        if (holder == null) {
            holder = mAdapter.createViewHolder(this, type);
        }
        if (holder.mInvalid || holder.mPosition != position) {
            mAdapter.bindViewHolder(holder, position);
            holder.mNeedsMeasure = true;
        }
        itemLayoutParams(holder.itemView).mViewHolder = holder;
        mPassHolders.put(position, holder);
        return holder;
    }

    /** Makes the given holders (in position order) the children; the others go back to the pool. */
    void endPass(List<ViewHolder> shown) {
        IdentityHashMap<ViewHolder, Boolean> keep = new IdentityHashMap<>();
        for (ViewHolder holder : shown) {
            keep.put(holder, Boolean.TRUE);
        }
        ArrayList<ViewHolder> released = new ArrayList<>(mCandidates);
        for (int i = 0; i < mPassHolders.size(); i++) {
            ViewHolder holder = mPassHolders.valueAt(i);
            if (!keep.containsKey(holder)) {
                released.add(holder);
            }
        }
        mCandidates = null;
        mPassHolders = null;
        boolean same = shown.size() == mAttached.size();
        for (int i = 0; same && i < shown.size(); i++) {
            same = shown.get(i) == mAttached.get(i) && shown.get(i).itemView.getParent() == this;
        }
        if (!same) {
            IdentityHashMap<View, Boolean> wasChild = new IdentityHashMap<>();
            for (int i = 0; i < getChildCount(); i++) {
                wasChild.put(getChildAt(i), Boolean.TRUE);
            }
            for (ViewHolder holder : released) {
                if (holder.itemView.getParent() == this) {
                    removeViewInLayout(holder.itemView);
                    wasChild.remove(holder.itemView);
                    mAdapter.onViewDetachedFromWindow(holder);
                }
            }
            detachAllViewsFromParent();
            for (int i = 0; i < shown.size(); i++) {
                ViewHolder holder = shown.get(i);
                View view = holder.itemView;
                if (wasChild.remove(view) != null) {
                    attachViewToParent(view, i, view.getLayoutParams());
                } else {
                    if (view.getParent() instanceof ViewGroup) {
                        ((ViewGroup) view.getParent()).removeView(view);
                    }
                    addViewInLayout(view, i, view.getLayoutParams(), true);
                    mAdapter.onViewAttachedToWindow(holder);
                }
            }
            for (View stray : wasChild.keySet()) {
                removeDetachedView(stray, false);
            }
            mAttached.clear();
            mAttached.addAll(shown);
            invalidate();
        }
        for (ViewHolder holder : released) {
            if (holder.itemView.getParent() == this) {
                continue;
            }
            recycle(holder);
        }
    }

    private void recycle(ViewHolder holder) {
        if (mAdapter != null) {
            mAdapter.onViewRecycled(holder);
        }
        holder.mPosition = NO_POSITION;
        holder.mInvalid = true;
        if (!holder.mRecyclable) {
            return;
        }
        ArrayList<ViewHolder> pooled = mPool.get(holder.mItemViewType);
        if (pooled == null) {
            mPool.put(holder.mItemViewType, pooled = new ArrayList<>());
        }
        if (pooled.size() < MAX_POOL_PER_TYPE && !pooled.contains(holder)) {
            pooled.add(holder);
        }
    }

    /** Removes every item view (on adapter or layout manager change). */
    private void recycleAll() {
        ArrayList<ViewHolder> old = new ArrayList<>(mAttached);
        mAttached.clear();
        removeAllViewsInLayout();
        for (ViewHolder holder : old) {
            if (mAdapter != null) {
                mAdapter.onViewDetachedFromWindow(holder);
            }
            recycle(holder);
        }
        mLastFirstVisible = mLastLastVisible = NO_POSITION;
    }

    private static int movedPosition(int p, int from, int to) {
        if (p == from) return to;
        if (from < to && p > from && p <= to) return p - 1;
        if (from > to && p >= to && p < from) return p + 1;
        return p;
    }

    private final class RecyclerViewDataObserver extends AdapterDataObserver {
        @Override
        public void onChanged() {
            for (ViewHolder holder : mAttached) {
                holder.mInvalid = true;
            }
            changed();
        }

        @Override
        public void onItemRangeChanged(int positionStart, int itemCount, Object payload) {
            for (ViewHolder holder : mAttached) {
                if (holder.mPosition >= positionStart && holder.mPosition < positionStart + itemCount) {
                    holder.mInvalid = true;
                }
            }
            changed();
        }

        @Override
        public void onItemRangeInserted(int positionStart, int itemCount) {
            for (ViewHolder holder : mAttached) {
                if (holder.mPosition >= positionStart) {
                    holder.mPosition += itemCount;
                }
            }
            if (mLayout != null) {
                mLayout.onItemsInserted(positionStart, itemCount);
            }
            changed();
        }

        @Override
        public void onItemRangeRemoved(int positionStart, int itemCount) {
            for (ViewHolder holder : mAttached) {
                if (holder.mPosition >= positionStart + itemCount) {
                    holder.mPosition -= itemCount;
                } else if (holder.mPosition >= positionStart) {
                    holder.mPosition = NO_POSITION;
                    holder.mInvalid = true;
                }
            }
            if (mLayout != null) {
                mLayout.onItemsRemoved(positionStart, itemCount);
            }
            changed();
        }

        @Override
        public void onItemRangeMoved(int fromPosition, int toPosition, int itemCount) {
            for (ViewHolder holder : mAttached) {
                holder.mPosition = movedPosition(holder.mPosition, fromPosition, toPosition);
            }
            if (mLayout != null) {
                mLayout.onItemsMoved(fromPosition, toPosition);
            }
            changed();
        }

        private void changed() {
            requestLayout();
            invalidate();
        }
    }

    // ================================================================ nested types

    public abstract static class Adapter<VH extends ViewHolder> {
        private final ArrayList<AdapterDataObserver> mObservers = new ArrayList<>();
        private boolean mHasStableIds;

        public abstract VH onCreateViewHolder(ViewGroup parent, int viewType);

        public abstract void onBindViewHolder(VH holder, int position);

        public void onBindViewHolder(VH holder, int position, List<Object> payloads) {
            onBindViewHolder(holder, position);
        }

        public abstract int getItemCount();

        public int getItemViewType(int position) {
            return 0;
        }

        public long getItemId(int position) {
            return NO_ID;
        }

        public void setHasStableIds(boolean hasStableIds) {
            mHasStableIds = hasStableIds;
        }

        public final boolean hasStableIds() {
            return mHasStableIds;
        }

        public final VH createViewHolder(ViewGroup parent, int viewType) {
            VH holder = onCreateViewHolder(parent, viewType);
            if (holder.itemView.getParent() != null) {
                throw new IllegalStateException("ViewHolder views must not be attached when created.");
            }
            holder.mItemViewType = viewType;
            return holder;
        }

        @SuppressWarnings("unchecked")
        public final void bindViewHolder(VH holder, int position) {
            holder.mPosition = position;
            holder.mInvalid = false;
            holder.mItemId = mHasStableIds ? getItemId(position) : NO_ID;
            onBindViewHolder(holder, position, Collections.emptyList());
        }

        public void onViewRecycled(VH holder) {
        }

        public void onViewAttachedToWindow(VH holder) {
        }

        public void onViewDetachedFromWindow(VH holder) {
        }

        public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        }

        public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        }

        public void registerAdapterDataObserver(AdapterDataObserver observer) {
            if (!mObservers.contains(observer)) {
                mObservers.add(observer);
            }
        }

        public void unregisterAdapterDataObserver(AdapterDataObserver observer) {
            mObservers.remove(observer);
        }

        public final boolean hasObservers() {
            return !mObservers.isEmpty();
        }

        public final void notifyDataSetChanged() {
            for (int i = mObservers.size() - 1; i >= 0; i--) mObservers.get(i).onChanged();
        }

        public final void notifyItemChanged(int position) {
            notifyItemRangeChanged(position, 1, null);
        }

        public final void notifyItemChanged(int position, Object payload) {
            notifyItemRangeChanged(position, 1, payload);
        }

        public final void notifyItemRangeChanged(int positionStart, int itemCount) {
            notifyItemRangeChanged(positionStart, itemCount, null);
        }

        public final void notifyItemRangeChanged(int positionStart, int itemCount, Object payload) {
            for (int i = mObservers.size() - 1; i >= 0; i--) mObservers.get(i).onItemRangeChanged(positionStart, itemCount, payload);
        }

        public final void notifyItemInserted(int position) {
            notifyItemRangeInserted(position, 1);
        }

        public final void notifyItemRangeInserted(int positionStart, int itemCount) {
            for (int i = mObservers.size() - 1; i >= 0; i--) mObservers.get(i).onItemRangeInserted(positionStart, itemCount);
        }

        public final void notifyItemRemoved(int position) {
            notifyItemRangeRemoved(position, 1);
        }

        public final void notifyItemRangeRemoved(int positionStart, int itemCount) {
            for (int i = mObservers.size() - 1; i >= 0; i--) mObservers.get(i).onItemRangeRemoved(positionStart, itemCount);
        }

        public final void notifyItemMoved(int fromPosition, int toPosition) {
            for (int i = mObservers.size() - 1; i >= 0; i--) mObservers.get(i).onItemRangeMoved(fromPosition, toPosition, 1);
        }
    }

    public abstract static class AdapterDataObserver {
        public void onChanged() {
        }

        public void onItemRangeChanged(int positionStart, int itemCount) {
        }

        public void onItemRangeChanged(int positionStart, int itemCount, Object payload) {
            onItemRangeChanged(positionStart, itemCount);
        }

        public void onItemRangeInserted(int positionStart, int itemCount) {
        }

        public void onItemRangeRemoved(int positionStart, int itemCount) {
        }

        public void onItemRangeMoved(int fromPosition, int toPosition, int itemCount) {
        }
    }

    public abstract static class ViewHolder {
        public final View itemView;
        int mPosition = NO_POSITION;
        int mItemViewType = INVALID_TYPE;
        long mItemId = NO_ID;
        boolean mInvalid = true;
        boolean mNeedsMeasure = true;
        boolean mRecyclable = true;
        int mLastWidthSpec, mLastHeightSpec;

        public ViewHolder(View itemView) {
            if (itemView == null) {
                throw new IllegalArgumentException("itemView may not be null");
            }
            this.itemView = itemView;
        }

        /** The position in the adapter, or NO_POSITION when the holder shows no item (or its item was removed). */
        @Deprecated
        public final int getAdapterPosition() {
            return mPosition;
        }

        public final int getBindingAdapterPosition() {
            return mPosition;
        }

        public final int getAbsoluteAdapterPosition() {
            return mPosition;
        }

        public final int getLayoutPosition() {
            return mPosition;
        }

        @Deprecated
        public final int getPosition() {
            return mPosition;
        }

        public final int getItemViewType() {
            return mItemViewType;
        }

        public final long getItemId() {
            return mItemId;
        }

        public final void setIsRecyclable(boolean recyclable) {
            mRecyclable = recyclable;
        }

        public final boolean isRecyclable() {
            return mRecyclable;
        }

        @Override
        public String toString() {
            return getClass().getSimpleName() + "{position=" + mPosition + " type=" + mItemViewType + "}";
        }
    }

    public static class LayoutParams extends ViewGroup.MarginLayoutParams {
        ViewHolder mViewHolder;
        final Rect mDecorInsets = new Rect();

        public LayoutParams(Context c, AttributeSet attrs) {
            super(c, attrs);
        }

        public LayoutParams(int width, int height) {
            super(width, height);
        }

        public LayoutParams(ViewGroup.MarginLayoutParams source) {
            super(source);
        }

        public LayoutParams(ViewGroup.LayoutParams source) {
            super(source);
        }

        public LayoutParams(LayoutParams source) {
            super((ViewGroup.MarginLayoutParams) source);
        }

        public int getViewAdapterPosition() {
            return mViewHolder != null ? mViewHolder.getAdapterPosition() : NO_POSITION;
        }

        public int getViewLayoutPosition() {
            return mViewHolder != null ? mViewHolder.getLayoutPosition() : NO_POSITION;
        }

        public int getAbsoluteAdapterPosition() {
            return getViewAdapterPosition();
        }

        public int getBindingAdapterPosition() {
            return getViewAdapterPosition();
        }
    }

    /** What the list knows at layout time. */
    public static class State {
        int mItemCount;

        public int getItemCount() {
            return mItemCount;
        }

        public boolean isPreLayout() {
            return false;
        }

        public boolean willRunPredictiveAnimations() {
            return false;
        }
    }

    /** Passed to LayoutManager scroll and layout calls; the views themselves are handled by RecyclerView. */
    public final class Recycler {
        public View getViewForPosition(int position) {
            return obtainHolder(position).itemView;
        }
    }

    public abstract static class ItemDecoration {
        public void onDraw(Canvas c, RecyclerView parent, State state) {
        }

        public void onDrawOver(Canvas c, RecyclerView parent, State state) {
        }

        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, State state) {
            outRect.set(0, 0, 0, 0);
        }
    }

    public abstract static class OnScrollListener {
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
        }

        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        }
    }

    /** Kept for callers that configure or clear animations; this stand-in animates nothing. */
    public abstract static class ItemAnimator {
        private long mAddDuration = 120, mRemoveDuration = 120, mMoveDuration = 250, mChangeDuration = 250;

        public long getAddDuration() { return mAddDuration; }
        public void setAddDuration(long d) { mAddDuration = d; }
        public long getRemoveDuration() { return mRemoveDuration; }
        public void setRemoveDuration(long d) { mRemoveDuration = d; }
        public long getMoveDuration() { return mMoveDuration; }
        public void setMoveDuration(long d) { mMoveDuration = d; }
        public long getChangeDuration() { return mChangeDuration; }
        public void setChangeDuration(long d) { mChangeDuration = d; }
        public boolean isRunning() { return false; }
    }

    /**
     * Places the item views. The working implementation is {@link LinearLayoutManager}; this base
     * holds what every layout manager has.
     */
    public abstract static class LayoutManager {
        RecyclerView mRecyclerView;

        public abstract LayoutParams generateDefaultLayoutParams();

        public boolean canScrollHorizontally() {
            return false;
        }

        public boolean canScrollVertically() {
            return false;
        }

        public int scrollHorizontallyBy(int dx, Recycler recycler, State state) {
            return 0;
        }

        public int scrollVerticallyBy(int dy, Recycler recycler, State state) {
            return 0;
        }

        public void onLayoutChildren(Recycler recycler, State state) {
        }

        public void scrollToPosition(int position) {
        }

        public void smoothScrollToPosition(RecyclerView recyclerView, State state, int position) {
            scrollToPosition(position);
        }

        public void onScrollStateChanged(int state) {
        }

        public int computeHorizontalScrollOffset(State state) { return 0; }
        public int computeHorizontalScrollExtent(State state) { return 0; }
        public int computeHorizontalScrollRange(State state) { return 0; }
        public int computeVerticalScrollOffset(State state) { return 0; }
        public int computeVerticalScrollExtent(State state) { return 0; }
        public int computeVerticalScrollRange(State state) { return 0; }

        /** Content size {width, height} without padding, for a list that is not sized exactly. */
        int[] measureContent(int wSize, int wMode, int hSize, int hMode) {
            return new int[]{0, 0};
        }

        void onAdapterChanged() {
        }

        void onItemsInserted(int positionStart, int itemCount) {
        }

        void onItemsRemoved(int positionStart, int itemCount) {
        }

        void onItemsMoved(int from, int to) {
        }

        void stopSmoothScroller() {
        }

        public RecyclerView getRecyclerView() {
            return mRecyclerView;
        }

        public void requestLayout() {
            if (mRecyclerView != null) {
                mRecyclerView.requestLayout();
            }
        }

        public int getChildCount() {
            return mRecyclerView != null ? mRecyclerView.getChildCount() : 0;
        }

        public View getChildAt(int index) {
            return mRecyclerView != null ? mRecyclerView.getChildAt(index) : null;
        }

        public int getItemCount() {
            Adapter adapter = mRecyclerView != null ? mRecyclerView.getAdapter() : null;
            return adapter != null ? adapter.getItemCount() : 0;
        }

        public int getPosition(View view) {
            return ((LayoutParams) view.getLayoutParams()).getViewLayoutPosition();
        }

        public View findViewByPosition(int position) {
            if (mRecyclerView == null) {
                return null;
            }
            ViewHolder holder = mRecyclerView.findViewHolderForLayoutPosition(position);
            return holder != null ? holder.itemView : null;
        }

        public int getWidth() {
            return mRecyclerView != null ? mRecyclerView.getWidth() : 0;
        }

        public int getHeight() {
            return mRecyclerView != null ? mRecyclerView.getHeight() : 0;
        }

        public int getPaddingLeft() {
            return mRecyclerView != null ? mRecyclerView.getPaddingLeft() : 0;
        }

        public int getPaddingTop() {
            return mRecyclerView != null ? mRecyclerView.getPaddingTop() : 0;
        }

        public int getPaddingRight() {
            return mRecyclerView != null ? mRecyclerView.getPaddingRight() : 0;
        }

        public int getPaddingBottom() {
            return mRecyclerView != null ? mRecyclerView.getPaddingBottom() : 0;
        }

        public boolean getClipToPadding() {
            return mRecyclerView != null && mRecyclerView.getClipToPadding();
        }

        public int getLayoutDirection() {
            return mRecyclerView != null ? mRecyclerView.getLayoutDirection() : View.LAYOUT_DIRECTION_LTR;
        }

        /** As androidx: the measure spec of a child for the given parent size, mode, used space and wanted size. */
        public static int getChildMeasureSpec(int parentSize, int parentMode, int padding, int childDimension, boolean canScroll) {
            int size = Math.max(0, parentSize - padding);
            int resultSize = 0;
            int resultMode = MeasureSpec.UNSPECIFIED;
            if (childDimension >= 0) {
                resultSize = childDimension;
                resultMode = MeasureSpec.EXACTLY;
            } else if (canScroll) {
                if (childDimension == ViewGroup.LayoutParams.MATCH_PARENT && parentMode != MeasureSpec.UNSPECIFIED) {
                    resultSize = size;
                    resultMode = parentMode;
                }
            } else if (childDimension == ViewGroup.LayoutParams.MATCH_PARENT) {
                resultSize = size;
                resultMode = parentMode;
            } else if (childDimension == ViewGroup.LayoutParams.WRAP_CONTENT) {
                resultSize = size;
                resultMode = parentMode == MeasureSpec.AT_MOST || parentMode == MeasureSpec.EXACTLY
                        ? MeasureSpec.AT_MOST : MeasureSpec.UNSPECIFIED;
            }
            return MeasureSpec.makeMeasureSpec(resultSize, resultMode);
        }
    }
}
