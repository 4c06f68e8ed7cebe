/*
 * Stand-in for androidx.recyclerview's LinearLayoutManager (not served here): lays out and scrolls a
 * vertical or horizontal list.
 */
package androidx.recyclerview.widget;

import android.content.Context;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

/**
 * Stands in for androidx.recyclerview's LinearLayoutManager (the library is not served here).
 *
 * Items are laid out in lines along the orientation: here one item per line, in
 * {@link GridLayoutManager} up to spanCount items per line. The scroll state is an anchor: a
 * position and the distance of its line from the start edge (or, with stackFromEnd, of its end
 * from the end edge). Each layout pass places the anchor's line, fills lines after and before it
 * until the visible area is covered, and shifts everything back when the content would leave a gap
 * at either end. Reverse layout puts position 0 at the bottom (or the right); horizontal lists run
 * right to left in a right-to-left layout, as in androidx.
 */
public class LinearLayoutManager extends RecyclerView.LayoutManager {

    public static final int HORIZONTAL = RecyclerView.HORIZONTAL;
    public static final int VERTICAL = RecyclerView.VERTICAL;
    public static final int INVALID_OFFSET = Integer.MIN_VALUE;

    int mOrientation;
    boolean mReverseLayout;
    boolean mStackFromEnd;

    private int mAnchorPos = RecyclerView.NO_POSITION;
    private boolean mAnchorAtEnd;
    private int mAnchorOffset;
    private int mPendingPos = RecyclerView.NO_POSITION;
    private int mPendingOffset = INVALID_OFFSET;
    private int mSeekTarget = RecyclerView.NO_POSITION;
    private Runnable mSeekRunnable;

    /** First position of each line (the last entry is the item count), built at each pass. */
    int[] mLineStart = new int[1];
    int mLineCount;

    // Geometry of the current pass.
    boolean mVertical, mReversed, mRtl;
    int mMainSize, mCrossSize, mMainMode, mCrossMode;
    int mPadStart, mPadEnd, mCrossPadLo, mCrossPadHi;
    int mExtent;

    /** The lines kept by the last committed pass, in line order. */
    private final ArrayList<Line> mPlaced = new ArrayList<>();
    private int mPlacedExtent;

    public LinearLayoutManager(Context context) {
        this(context, VERTICAL, false);
    }

    public LinearLayoutManager(Context context, int orientation, boolean reverseLayout) {
        setOrientation(orientation);
        setReverseLayout(reverseLayout);
    }

    @Override
    public RecyclerView.LayoutParams generateDefaultLayoutParams() {
        return new RecyclerView.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    public void setOrientation(int orientation) {
        if (orientation != HORIZONTAL && orientation != VERTICAL) {
            throw new IllegalArgumentException("invalid orientation:" + orientation);
        }
        if (orientation != mOrientation) {
            mOrientation = orientation;
            requestLayout();
        }
    }

    public int getOrientation() {
        return mOrientation;
    }

    public void setReverseLayout(boolean reverseLayout) {
        if (reverseLayout != mReverseLayout) {
            mReverseLayout = reverseLayout;
            requestLayout();
        }
    }

    public boolean getReverseLayout() {
        return mReverseLayout;
    }

    /** Content that does not fill the list sits at the end; a new list starts showing its last item. */
    public void setStackFromEnd(boolean stackFromEnd) {
        if (stackFromEnd != mStackFromEnd) {
            mStackFromEnd = stackFromEnd;
            if (mAnchorPos == RecyclerView.NO_POSITION || mPlaced.isEmpty()) {
                mAnchorPos = RecyclerView.NO_POSITION;
            }
            requestLayout();
        }
    }

    public boolean getStackFromEnd() {
        return mStackFromEnd;
    }

    @Override
    public boolean canScrollHorizontally() {
        return mOrientation == HORIZONTAL;
    }

    @Override
    public boolean canScrollVertically() {
        return mOrientation == VERTICAL;
    }

    // ---------------------------------------------------------------- lines (GridLayoutManager overrides)

    /** Fills mLineStart/mLineCount for the item count. */
    void buildLines(int itemCount) {
        if (mLineStart.length < itemCount + 1) {
            mLineStart = new int[itemCount + 1];
        }
        for (int i = 0; i <= itemCount; i++) {
            mLineStart[i] = i;
        }
        mLineCount = itemCount;
    }

    int lineOf(int position) {
        int lo = 0, hi = mLineCount - 1;
        while (lo < hi) {
            int mid = (lo + hi + 1) >>> 1;
            if (mLineStart[mid] <= position) lo = mid; else hi = mid - 1;
        }
        return lo;
    }

    /** Cross-axis cell of the item at index k of the line: {offset from the padded start, size}. */
    void cellOf(int line, int k, int crossSpace, int[] out) {
        out[0] = 0;
        out[1] = crossSpace;
    }

    boolean isGrid() {
        return false;
    }

    static final class Line {
        int line;
        int first;
        int size;
        int u;
        RecyclerView.ViewHolder[] holders;
        int[] cellStart, cellSize;
    }

    private Line measureLine(int line) {
        RecyclerView rv = mRecyclerView;
        int first = mLineStart[line], end = mLineStart[line + 1];
        Line result = new Line();
        result.line = line;
        result.first = first;
        int n = end - first;
        result.holders = new RecyclerView.ViewHolder[n];
        result.cellStart = new int[n];
        result.cellSize = new int[n];
        int crossSpace = Math.max(0, mCrossSize - mCrossPadLo - mCrossPadHi);
        int[] cell = new int[2];
        int size = 0;
        boolean grid = isGrid();
        for (int k = 0; k < n; k++) {
            RecyclerView.ViewHolder holder = rv.obtainHolder(first + k);
            result.holders[k] = holder;
            cellOf(line, k, crossSpace, cell);
            result.cellStart[k] = cell[0];
            result.cellSize[k] = cell[1];
            measureItem(holder, grid, cell[1], -1);
            size = Math.max(size, decoratedMain(holder.itemView));
        }
        if (grid && n > 1) {
            for (int k = 0; k < n; k++) {
                View v = result.holders[k].itemView;
                RecyclerView.LayoutParams lp = (RecyclerView.LayoutParams) v.getLayoutParams();
                int wanted = mVertical ? lp.height : lp.width;
                if (wanted == ViewGroup.LayoutParams.MATCH_PARENT && decoratedMain(v) != size) {
                    measureItem(result.holders[k], true, result.cellSize[k], size);
                }
            }
        }
        result.size = size;
        return result;
    }

    /** Measures the item for its cell; exactMain >= 0 forces the decorated main size. */
    private void measureItem(RecyclerView.ViewHolder holder, boolean grid, int cellSize, int exactMain) {
        RecyclerView rv = mRecyclerView;
        View v = holder.itemView;
        RecyclerView.LayoutParams lp = rv.itemLayoutParams(v);
        Rect ins = rv.decorInsets(v);
        int hUsed = lp.leftMargin + lp.rightMargin + ins.left + ins.right;
        int vUsed = lp.topMargin + lp.bottomMargin + ins.top + ins.bottom;
        int mainUsed = mVertical ? vUsed : hUsed;
        int crossUsed = mVertical ? hUsed : vUsed;
        int mainSpec;
        if (exactMain >= 0) {
            mainSpec = View.MeasureSpec.makeMeasureSpec(Math.max(0, exactMain - mainUsed), View.MeasureSpec.EXACTLY);
        } else {
            mainSpec = getChildMeasureSpec(mMainSize, mMainMode, mPadStart + mPadEnd + mainUsed,
                    mVertical ? lp.height : lp.width, true);
        }
        int crossSpec = grid
                ? getChildMeasureSpec(cellSize, View.MeasureSpec.EXACTLY, crossUsed, mVertical ? lp.width : lp.height, false)
                : getChildMeasureSpec(mCrossSize, mCrossMode, mCrossPadLo + mCrossPadHi + crossUsed, mVertical ? lp.width : lp.height, false);
        int wSpec = mVertical ? crossSpec : mainSpec;
        int hSpec = mVertical ? mainSpec : crossSpec;
        if (holder.mNeedsMeasure || v.isLayoutRequested() || holder.mLastWidthSpec != wSpec || holder.mLastHeightSpec != hSpec) {
            v.measure(wSpec, hSpec);
            holder.mLastWidthSpec = wSpec;
            holder.mLastHeightSpec = hSpec;
            holder.mNeedsMeasure = false;
        }
    }

    private int decoratedMain(View v) {
        RecyclerView.LayoutParams lp = (RecyclerView.LayoutParams) v.getLayoutParams();
        Rect ins = lp.mDecorInsets;
        return mVertical
                ? v.getMeasuredHeight() + lp.topMargin + lp.bottomMargin + ins.top + ins.bottom
                : v.getMeasuredWidth() + lp.leftMargin + lp.rightMargin + ins.left + ins.right;
    }

    private int decoratedCross(View v) {
        RecyclerView.LayoutParams lp = (RecyclerView.LayoutParams) v.getLayoutParams();
        Rect ins = lp.mDecorInsets;
        return mVertical
                ? v.getMeasuredWidth() + lp.leftMargin + lp.rightMargin + ins.left + ins.right
                : v.getMeasuredHeight() + lp.topMargin + lp.bottomMargin + ins.top + ins.bottom;
    }

    // ---------------------------------------------------------------- the layout pass

    private void setGeometry(int width, int widthMode, int height, int heightMode) {
        RecyclerView rv = mRecyclerView;
        mVertical = mOrientation == VERTICAL;
        mRtl = rv.getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;
        mReversed = mReverseLayout ^ (!mVertical && mRtl);
        mMainSize = mVertical ? height : width;
        mMainMode = mVertical ? heightMode : widthMode;
        mCrossSize = mVertical ? width : height;
        mCrossMode = mVertical ? widthMode : heightMode;
        mPadStart = mVertical ? rv.getPaddingTop() : rv.getPaddingLeft();
        mPadEnd = mVertical ? rv.getPaddingBottom() : rv.getPaddingRight();
        mCrossPadLo = mVertical ? rv.getPaddingLeft() : rv.getPaddingTop();
        mCrossPadHi = mVertical ? rv.getPaddingRight() : rv.getPaddingBottom();
        mExtent = mMainMode == View.MeasureSpec.UNSPECIFIED ? (1 << 28) : mMainSize - mPadStart - mPadEnd;
    }

    /**
     * Places the lines around the anchor for the geometry set before; returns the shift that was
     * applied to keep the content within its edges (positive: towards the end), and the lines in
     * {@code out}. With commit, the children are laid out and the anchor is updated.
     */
    private int pass(ArrayList<Line> out, boolean commit) {
        RecyclerView rv = mRecyclerView;
        int count = rv.mAdapter == null ? 0 : rv.mAdapter.getItemCount();
        rv.mState.mItemCount = count;
        rv.beginPass();
        buildLines(count);
        out.clear();
        if (mLineCount == 0) {
            rv.endPass(new ArrayList<>());
            if (commit) {
                mPlaced.clear();
                mPendingPos = RecyclerView.NO_POSITION;
            }
            return 0;
        }
        int E = mExtent;
        boolean clip = rv.getClipToPadding();
        int padLoU = mReversed ? mPadEnd : mPadStart;
        int padHiU = mReversed ? mPadStart : mPadEnd;
        int fillLo = clip ? 0 : -padLoU;
        int fillHi = clip ? E : E + padHiU;

        // Where to start.
        int anchorLine;
        boolean atEnd;
        int offset;
        if (mPendingPos != RecyclerView.NO_POSITION) {
            int p = Math.max(0, Math.min(mPendingPos, count - 1));
            anchorLine = lineOf(p);
            if (mPendingOffset != INVALID_OFFSET) {
                atEnd = false;
                offset = mPendingOffset;
            } else {
                Line shown = findPlaced(p);
                if (shown != null && shown.u >= 0 && shown.u + shown.size <= mPlacedExtent && mAnchorPos != RecyclerView.NO_POSITION) {
                    anchorLine = lineOf(Math.max(0, Math.min(mAnchorPos, count - 1)));
                    atEnd = mAnchorAtEnd;
                    offset = mAnchorOffset;
                } else {
                    int firstShown = mPlaced.isEmpty() ? 0 : mPlaced.get(0).first;
                    atEnd = !mPlaced.isEmpty() && p > firstShown;
                    offset = 0;
                }
            }
        } else if (mAnchorPos == RecyclerView.NO_POSITION) {
            anchorLine = mStackFromEnd ? mLineCount - 1 : 0;
            atEnd = mStackFromEnd;
            offset = 0;
        } else {
            anchorLine = lineOf(Math.max(0, Math.min(mAnchorPos, count - 1)));
            atEnd = mAnchorAtEnd;
            offset = mAnchorOffset;
        }

        Line[] cache = new Line[mLineCount];
        int totalShift = 0;
        for (int iteration = 0; ; iteration++) {
            out.clear();
            Line anchor = cache[anchorLine] != null ? cache[anchorLine] : (cache[anchorLine] = measureLine(anchorLine));
            anchor.u = atEnd ? E - offset - anchor.size : offset;
            out.add(anchor);
            int u = anchor.u + anchor.size;
            for (int l = anchorLine + 1; l < mLineCount && u < fillHi; l++) {
                Line line = cache[l] != null ? cache[l] : (cache[l] = measureLine(l));
                line.u = u;
                u += line.size;
                out.add(line);
            }
            u = anchor.u;
            for (int l = anchorLine - 1; l >= 0 && u > fillLo; l--) {
                Line line = cache[l] != null ? cache[l] : (cache[l] = measureLine(l));
                u -= line.size;
                line.u = u;
                out.add(0, line);
            }
            Line first = out.get(0), last = out.get(out.size() - 1);
            int start = first.u, end = last.u + last.size;
            boolean atFirst = first.line == 0, atLast = last.line == mLineCount - 1;
            int shift = 0;
            if (atFirst && atLast && end - start <= E) {
                shift = mStackFromEnd ? E - end : -start;
            } else if (atFirst && start > 0) {
                shift = -start;
            } else if (atLast && end < E) {
                shift = E - end;
            }
            if (shift == 0) {
                break;
            }
            totalShift += shift;
            offset += atEnd ? -shift : shift;
            if (iteration >= 4) {
                for (Line line : out) {
                    line.u += shift;
                }
                break;
            }
        }
        // Drop what ended up outside the drawn area.
        for (int i = out.size() - 1; i >= 0 && out.size() > 1; i--) {
            Line line = out.get(i);
            if (line.u + line.size < fillLo || line.u > fillHi) {
                out.remove(i);
            }
        }

        ArrayList<RecyclerView.ViewHolder> shown = new ArrayList<>();
        for (Line line : out) {
            for (RecyclerView.ViewHolder holder : line.holders) {
                shown.add(holder);
            }
        }
        rv.endPass(shown);
        for (Line line : out) {
            layoutLine(line);
        }

        if (commit) {
            mPlaced.clear();
            mPlaced.addAll(out);
            mPlacedExtent = E;
            mPendingPos = RecyclerView.NO_POSITION;
            mPendingOffset = INVALID_OFFSET;
            Line ref = null;
            if (mStackFromEnd) {
                for (int i = out.size() - 1; i >= 0 && ref == null; i--) {
                    if (out.get(i).u < E) ref = out.get(i);
                }
                if (ref == null) ref = out.get(out.size() - 1);
                mAnchorAtEnd = true;
                mAnchorOffset = E - (ref.u + ref.size);
            } else {
                for (int i = 0; i < out.size() && ref == null; i++) {
                    if (out.get(i).u + out.get(i).size > 0) ref = out.get(i);
                }
                if (ref == null) ref = out.get(0);
                mAnchorAtEnd = false;
                mAnchorOffset = ref.u;
            }
            mAnchorPos = mLineStart[ref.line];
        }
        return totalShift;
    }

    private Line findPlaced(int position) {
        for (Line line : mPlaced) {
            if (position >= line.first && position < line.first + line.holders.length) {
                return line;
            }
        }
        return null;
    }

    private void layoutLine(Line line) {
        int lineScreenStart = mReversed ? mMainSize - mPadEnd - line.u - line.size : mPadStart + line.u;
        for (int k = 0; k < line.holders.length; k++) {
            View v = line.holders[k].itemView;
            RecyclerView.LayoutParams lp = (RecyclerView.LayoutParams) v.getLayoutParams();
            Rect ins = lp.mDecorInsets;
            int w = v.getMeasuredWidth(), h = v.getMeasuredHeight();
            int left, top;
            if (mVertical) {
                top = lineScreenStart + lp.topMargin + ins.top;
                if (isGrid()) {
                    int cellLo = mRtl
                            ? mCrossSize - mCrossPadHi - line.cellStart[k] - line.cellSize[k]
                            : mCrossPadLo + line.cellStart[k];
                    left = cellLo + lp.leftMargin + ins.left;
                } else if (mRtl) {
                    left = mCrossSize - mCrossPadHi - lp.rightMargin - ins.right - w;
                } else {
                    left = mCrossPadLo + lp.leftMargin + ins.left;
                }
            } else {
                left = lineScreenStart + lp.leftMargin + ins.left;
                top = mCrossPadLo + line.cellStart[k] + lp.topMargin + ins.top;
            }
            v.layout(left, top, left + w, top + h);
        }
    }

    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        RecyclerView rv = mRecyclerView;
        if (rv == null) {
            return;
        }
        setGeometry(rv.getWidth(), View.MeasureSpec.EXACTLY, rv.getHeight(), View.MeasureSpec.EXACTLY);
        pass(new ArrayList<>(), true);
    }

    @Override
    int[] measureContent(int wSize, int wMode, int hSize, int hMode) {
        setGeometry(wSize, wMode, hSize, hMode);
        ArrayList<Line> lines = new ArrayList<>();
        pass(lines, false);
        int main = 0, cross = 0;
        if (!lines.isEmpty()) {
            Line first = lines.get(0), last = lines.get(lines.size() - 1);
            main = Math.min(last.u + last.size - first.u, mExtent);
            for (Line line : lines) {
                for (RecyclerView.ViewHolder holder : line.holders) {
                    cross = Math.max(cross, decoratedCross(holder.itemView));
                }
            }
            if (isGrid() && mCrossMode != View.MeasureSpec.UNSPECIFIED) {
                cross = Math.max(cross, mCrossSize - mCrossPadLo - mCrossPadHi);
            }
        }
        return mVertical ? new int[]{cross, main} : new int[]{main, cross};
    }

    // ---------------------------------------------------------------- scrolling

    @Override
    public int scrollVerticallyBy(int dy, RecyclerView.Recycler recycler, RecyclerView.State state) {
        return mOrientation == VERTICAL ? scrollScreenBy(dy) : 0;
    }

    @Override
    public int scrollHorizontallyBy(int dx, RecyclerView.Recycler recycler, RecyclerView.State state) {
        return mOrientation == HORIZONTAL ? scrollScreenBy(dx) : 0;
    }

    /** Scrolls by d screen pixels (positive: content moves up or left); returns what was done. */
    private int scrollScreenBy(int d) {
        RecyclerView rv = mRecyclerView;
        if (rv == null || rv.mAdapter == null || d == 0 || rv.getWidth() == 0 && rv.getHeight() == 0) {
            return 0;
        }
        if (mPlaced.isEmpty() || mAnchorPos == RecyclerView.NO_POSITION || mPendingPos != RecyclerView.NO_POSITION) {
            onLayoutChildren(null, null);
            if (mPlaced.isEmpty()) {
                return 0;
            }
        }
        setGeometry(rv.getWidth(), View.MeasureSpec.EXACTLY, rv.getHeight(), View.MeasureSpec.EXACTLY);
        int du = mReversed ? -d : d;
        // Long scrolls go a screen at a time, so only the views around each step are bound.
        int chunk = Math.max(1, mExtent);
        int consumedU = 0;
        while (consumedU != du) {
            int step = Math.max(-chunk, Math.min(chunk, du - consumedU));
            mAnchorOffset += mAnchorAtEnd ? step : -step;
            int done = step - pass(new ArrayList<>(), true);
            if (Math.abs(done) > Math.abs(step) || Integer.signum(done) != Integer.signum(step)) {
                done = 0;
            }
            consumedU += done;
            if (done != step) {
                break;
            }
        }
        return mReversed ? -consumedU : consumedU;
    }

    /** Whether the content can move for a screen direction (positive: towards the end of the screen axis). */
    boolean canScrollScreen(boolean vertical, int direction) {
        if (vertical != (mOrientation == VERTICAL) || mPlaced.isEmpty() || direction == 0) {
            return false;
        }
        boolean towardsEnd = (direction > 0) != mReversed;
        if (towardsEnd) {
            Line last = mPlaced.get(mPlaced.size() - 1);
            return last.line < mLineCount - 1 || last.u + last.size > mPlacedExtent;
        }
        Line first = mPlaced.get(0);
        return first.line > 0 || first.u < 0;
    }

    @Override
    public void scrollToPosition(int position) {
        mPendingPos = position;
        mPendingOffset = INVALID_OFFSET;
        stopSmoothScroller();
        requestLayout();
    }

    /** Puts the item at the given distance from the start edge (the bottom or right edge when reversed). */
    public void scrollToPositionWithOffset(int position, int offset) {
        mPendingPos = position;
        mPendingOffset = offset;
        stopSmoothScroller();
        requestLayout();
    }

    @Override
    public void smoothScrollToPosition(RecyclerView recyclerView, RecyclerView.State state, int position) {
        stopSmoothScroller();
        mSeekTarget = position;
        mSeekRunnable = new Runnable() {
            int mFrames;

            @Override
            public void run() {
                if (mSeekRunnable != this || mRecyclerView == null) {
                    return;
                }
                if (seekStep(++mFrames)) {
                    mRecyclerView.postOnAnimation(this);
                } else {
                    mSeekRunnable = null;
                    mSeekTarget = RecyclerView.NO_POSITION;
                    if (mRecyclerView.getScrollState() == RecyclerView.SCROLL_STATE_SETTLING) {
                        mRecyclerView.setScrollState(RecyclerView.SCROLL_STATE_IDLE);
                    }
                }
            }
        };
        recyclerView.setScrollState(RecyclerView.SCROLL_STATE_SETTLING);
        recyclerView.postOnAnimation(mSeekRunnable);
    }

    /** One frame of a smooth scroll to mSeekTarget; returns whether more frames are needed. */
    private boolean seekStep(int frame) {
        RecyclerView rv = mRecyclerView;
        int count = getItemCount();
        if (rv == null || count == 0 || mPlaced.isEmpty() || frame > 600) {
            return false;
        }
        int target = Math.max(0, Math.min(mSeekTarget, count - 1));
        int step = Math.max(1, mPlacedExtent / 6);
        Line line = findPlaced(target);
        int du;
        if (line != null) {
            if (line.u < 0 || line.size > mPlacedExtent) {
                du = line.u;
            } else if (line.u + line.size > mPlacedExtent) {
                du = line.u + line.size - mPlacedExtent;
            } else {
                return false;
            }
            du = Math.max(-step, Math.min(step, du));
        } else {
            int first = mPlaced.get(0).first;
            int visible = 0;
            for (Line l : mPlaced) visible += l.holders.length;
            boolean forward = target > first;
            int distance = forward ? target - (first + visible) : first - target;
            if (distance > 3 * visible) {
                int jumpTo = forward ? target - 2 * visible : target + 2 * visible;
                mPendingPos = jumpTo;
                mPendingOffset = forward ? INVALID_OFFSET : 0;
                onLayoutChildren(null, null);
                return true;
            }
            du = forward ? step : -step;
        }
        int d = mReversed ? -du : du;
        int consumed = scrollScreenBy(d);
        if (consumed != 0) {
            rv.dispatchOnScrolled(mVertical ? 0 : consumed, mVertical ? consumed : 0);
            rv.invalidate();
        }
        return consumed != 0;
    }

    @Override
    void stopSmoothScroller() {
        if (mSeekRunnable != null && mRecyclerView != null) {
            mRecyclerView.removeCallbacks(mSeekRunnable);
        }
        mSeekRunnable = null;
        mSeekTarget = RecyclerView.NO_POSITION;
    }

    // ---------------------------------------------------------------- adapter changes keep the anchor item

    @Override
    void onAdapterChanged() {
        mAnchorPos = RecyclerView.NO_POSITION;
        mPlaced.clear();
    }

    @Override
    void onItemsInserted(int positionStart, int itemCount) {
        if (mAnchorPos != RecyclerView.NO_POSITION && positionStart <= mAnchorPos && !mPlaced.isEmpty()) {
            mAnchorPos += itemCount;
        }
    }

    @Override
    void onItemsRemoved(int positionStart, int itemCount) {
        if (mAnchorPos == RecyclerView.NO_POSITION) {
            return;
        }
        if (mAnchorPos >= positionStart + itemCount) {
            mAnchorPos -= itemCount;
        } else if (mAnchorPos >= positionStart) {
            mAnchorPos = positionStart;
        }
    }

    @Override
    void onItemsMoved(int from, int to) {
        if (mAnchorPos == from) {
            mAnchorPos = to;
        } else if (from < to && mAnchorPos > from && mAnchorPos <= to) {
            mAnchorPos--;
        } else if (from > to && mAnchorPos >= to && mAnchorPos < from) {
            mAnchorPos++;
        }
    }

    // ---------------------------------------------------------------- what is visible

    private int findVisible(boolean fromStart, boolean completely) {
        RecyclerView rv = mRecyclerView;
        if (rv == null) {
            return RecyclerView.NO_POSITION;
        }
        boolean vertical = mOrientation == VERTICAL;
        int lo = vertical ? rv.getPaddingTop() : rv.getPaddingLeft();
        int hi = vertical ? rv.getHeight() - rv.getPaddingBottom() : rv.getWidth() - rv.getPaddingRight();
        int result = RecyclerView.NO_POSITION;
        int n = rv.getChildCount();
        for (int i = 0; i < n; i++) {
            View v = rv.getChildAt(fromStart ? i : n - 1 - i);
            RecyclerView.ViewHolder holder = rv.getChildViewHolder(v);
            if (holder == null || holder.mPosition == RecyclerView.NO_POSITION) {
                continue;
            }
            RecyclerView.LayoutParams lp = (RecyclerView.LayoutParams) v.getLayoutParams();
            Rect ins = lp.mDecorInsets;
            int a = vertical ? v.getTop() - lp.topMargin - ins.top : v.getLeft() - lp.leftMargin - ins.left;
            int b = vertical ? v.getBottom() + lp.bottomMargin + ins.bottom : v.getRight() + lp.rightMargin + ins.right;
            boolean ok = completely ? a >= lo && b <= hi : a < hi && b > lo;
            if (ok) {
                result = holder.mPosition;
                break;
            }
        }
        return result;
    }

    /** The lowest adapter position whose view shows in the padded area, or NO_POSITION. */
    public int findFirstVisibleItemPosition() {
        return findVisible(true, false);
    }

    public int findFirstCompletelyVisibleItemPosition() {
        return findVisible(true, true);
    }

    /** The highest adapter position whose view shows in the padded area, or NO_POSITION. */
    public int findLastVisibleItemPosition() {
        return findVisible(false, false);
    }

    public int findLastCompletelyVisibleItemPosition() {
        return findVisible(false, true);
    }

    // ---------------------------------------------------------------- scroll bars (estimated from the shown lines)

    private int averageLineSize() {
        int total = 0;
        for (Line line : mPlaced) total += line.size;
        return mPlaced.isEmpty() ? 0 : Math.max(1, total / mPlaced.size());
    }

    private int scrollOffset() {
        if (mPlaced.isEmpty()) return 0;
        int avg = averageLineSize();
        if (mReversed) {
            Line last = mPlaced.get(mPlaced.size() - 1);
            return Math.max(0, (mLineCount - 1 - last.line) * avg + (last.u + last.size - mPlacedExtent));
        }
        Line first = mPlaced.get(0);
        return Math.max(0, first.line * avg - first.u);
    }

    private int scrollRange() {
        return mPlaced.isEmpty() ? 0 : averageLineSize() * mLineCount;
    }

    private int scrollExtent() {
        return mPlaced.isEmpty() ? 0 : Math.min(mPlacedExtent, scrollRange());
    }

    @Override public int computeVerticalScrollOffset(RecyclerView.State state) { return scrollOffset(); }
    @Override public int computeVerticalScrollExtent(RecyclerView.State state) { return scrollExtent(); }
    @Override public int computeVerticalScrollRange(RecyclerView.State state) { return scrollRange(); }
    @Override public int computeHorizontalScrollOffset(RecyclerView.State state) { return scrollOffset(); }
    @Override public int computeHorizontalScrollExtent(RecyclerView.State state) { return scrollExtent(); }
    @Override public int computeHorizontalScrollRange(RecyclerView.State state) { return scrollRange(); }
}
