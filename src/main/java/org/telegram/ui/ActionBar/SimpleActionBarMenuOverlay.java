/*
 * Shows an action-bar popup layout as a menu that grows out of an anchor rect (a menu item icon or
 * a host glass pill) supplied by a MenuOverlayHost, covering its parent with a dim layer. open()
 * adopts the popup layout as a child, strips its background and padding (saved in PopupState for
 * later restore), picks a glass drawable cached per host, and starts a time-based animation. Every
 * dispatchDraw advances that animation and interpolates a rounded shape between the anchor rect
 * and the content rect. It then draws the dim layer, the glass or fallback fill, the fading anchor
 * icon and the clipped content. close() either runs the reverse animation, which later posts
 * finish(), or calls finish() directly; finish() resets all state, restores the popup look and
 * notifies the host, the item and the callbacks.
 */
package org.telegram.ui.ActionBar;

import static org.telegram.messenger.AndroidUtilities.dp;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.graphics.ColorUtils;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import java.util.ArrayList;
import java.util.WeakHashMap;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.AnimationNotificationsLocker;
import org.telegram.messenger.LocaleController;
import org.telegram.messenger.Utilities;
import org.telegram.ui.Components.ItemOptions;
import org.telegram.ui.Components.PopupSwipeBackLayout;
import org.telegram.ui.Components.blur3.drawable.BlurredBackgroundDrawable;
import org.telegram.ui.Components.blur3.drawable.color.BlurredBackgroundColorProvider;
import org.telegram.ui.Components.blur3.drawable.color.BlurredBackgroundProvider;
import org.telegram.ui.Components.chat.ViewPositionWatcher;

/**
 * Stays GONE until opened. While opened it takes every touch: taps outside the content close it,
 * and back or menu key releases close it. Detaching from the window finishes it at once.
 */
public class SimpleActionBarMenuOverlay extends FrameLayout {

    /**
     * Corner radius in dp of the fully opened menu. dispatchDraw lerps from half the anchor height
     * toward this value, capped by half the shape's shorter side.
     */
    private static final float MENU_RADIUS = 22f;

    /**
     * Snapshot of a popup layout's background, background drawable, color and padding, taken
     * before the overlay strips them so that restore() can put them back when the menu finishes.
     */
    private static final class PopupState {
        final ActionBarPopupWindow.ActionBarPopupWindowLayout layout;
        final Drawable background;
        final Drawable backgroundDrawable;
        final int backgroundColor;
        final int paddingLeft, paddingTop, paddingRight, paddingBottom;

        PopupState(ActionBarPopupWindow.ActionBarPopupWindowLayout layout) {
            this.layout = layout;
            this.background = layout.getBackground();
            this.backgroundDrawable = layout.getBackgroundDrawable();
            this.backgroundColor = layout.getBackgroundColor();
            this.paddingLeft = layout.getPaddingLeft();
            this.paddingTop = layout.getPaddingTop();
            this.paddingRight = layout.getPaddingRight();
            this.paddingBottom = layout.getPaddingBottom();
        }

        /**
         * The background color is reapplied only when a background drawable was saved; the padding
         * always returns to its saved values.
         */
        void restore() {
            layout.setBackground(background);
            layout.setBackgroundDrawable(backgroundDrawable);
            if (backgroundDrawable != null) {
                layout.setBackgroundColor(backgroundColor);
            }
            layout.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
        }
    }

    /**
     * Host of the current menu; null whenever no menu is open or closing, which dispatchDraw and
     * the layout methods check before doing anything.
     */
    private MenuOverlayHost bar;
    @Nullable
    private ActionBarMenuItem item;
    private ActionBarPopupWindow.ActionBarPopupWindowLayout content;
    /**
     * opened is the target state and animating means a transition is still running, so a closing
     * menu has opened false but animating true. pillBelow means the content hangs below the anchor
     * and grows upward from a fixed bottom.
     */
    private boolean opened, animating, pillBelow;
    @Nullable
    private Runnable onClosed;
    /**
     * Uptime of the last open, used by dispatchTouchEvent to treat a tap on the anchor within 300
     * ms as a close.
     */
    private long openedAt;

    /**
     * menuW and menuH are width and height progress, 0 when collapsed and 1 when open; the opening
     * spring can push them past 1. wobble is the squash factor of the pill close. animFrom is the
     * progress at animation start, and menuHVel is menuH's change per second of animation time.
     */
    private float menuW, menuH, wobble, animFrom, menuHVel, lastMenuH, lastStepTime;
    private long animStart;
    /**
     * Vertical band, in overlay coordinates, inside which the content is measured and placed;
     * filled by computeRoom.
     */
    private int roomTop, roomBottom;
    private int menuLeft, menuTop;
    /**
     * menuLeft and menuTop hold the centered layout position. It is computed once per open because
     * menuPlaced is cleared only by open() and finish().
     */
    private boolean menuPlaced, centered;

    /**
     * Swipe-back layout that already has a progress listener, so reopening with the same content
     * does not add a second one.
     */
    private PopupSwipeBackLayout swipeBackListening;

    private BlurredBackgroundDrawable glass;
    private MenuOverlayHost glassBar;
    /**
     * 0 makes the menu glass take the host's button glass colors and 1 the menu glass colors.
     * dispatchDraw sets it from progress each frame when the menu grows from a pill, and otherwise
     * keeps it at 1.
     */
    private float glassColorsFactor = 1f;
    /**
     * Provider handed to the glass drawable. Each value mixes the host's menu glass provider with
     * its button glass provider by glassColorsFactor. For example, at factor 0.25 blend() yields
     * 75% of the button color. At factor 1 buttons() is null, so only the menu values apply.
     */
    private final BlurredBackgroundColorProvider glassColors = new BlurredBackgroundColorProvider() {
        private BlurredBackgroundColorProvider base() {
            return bar != null ? bar.getMenuGlassColorProvider() : null;
        }

        @Override
        public int getShadowColor() {
            final BlurredBackgroundColorProvider base = base(), buttons = buttons();
            int color = base != null ? base.getShadowColor() : 0;
            return buttons != null ? blend(buttons.getShadowColor(), color) : color;
        }

        @Override
        public int getBackgroundColor() {
            final BlurredBackgroundColorProvider base = base();
            int color = base != null ? base.getBackgroundColor() : 0;
            // With the factor at 1 or no host, the menu background color is used unchanged.
            if (glassColorsFactor >= 1f || bar == null) return color;
            return ColorUtils.blendARGB(bar.getButtonsGlassBackgroundColor(), color, glassColorsFactor);
        }

        @Override
        public int getStrokeColorTop() {
            final BlurredBackgroundColorProvider base = base();
            // The menu's stroke is used only when the host reports one; otherwise the button
            // stroke blends toward transparent 0.
            int color = base != null && bar.hasMenuGlassStroke() ? base.getStrokeColorTop() : 0;
            BlurredBackgroundColorProvider buttons = buttons();
            return buttons != null ? blend(buttons.getStrokeColorTop(), color) : color;
        }

        @Override
        public int getStrokeColorBottom() {
            final BlurredBackgroundColorProvider base = base();
            int color = base != null && bar.hasMenuGlassStroke() ? base.getStrokeColorBottom() : 0;
            BlurredBackgroundColorProvider buttons = buttons();
            return buttons != null ? blend(buttons.getStrokeColorBottom(), color) : color;
        }

        @Override
        public int getOutlineColor() {
            final BlurredBackgroundColorProvider base = base(), buttons = buttons();
            int color = base != null ? base.getOutlineColor() : 0;
            return buttons != null ? blend(buttons.getOutlineColor(), color) : color;
        }

        @Override
        public float getOutlineWidth() {
            final BlurredBackgroundColorProvider base = base(), buttons = buttons();
            float width = base != null ? base.getOutlineWidth() : 0;
            // Outline width lerps from the button width to the menu width; a missing menu provider
            // counts as width 0.
            return buttons != null ? AndroidUtilities.lerp(buttons.getOutlineWidth(), width, glassColorsFactor) : width;
        }

        @Override
        public int getOutlineShadowColor() {
            final BlurredBackgroundColorProvider base = base(), buttons = buttons();
            int color = base != null ? base.getOutlineShadowColor() : 0;
            return buttons != null ? blend(buttons.getOutlineShadowColor(), color) : color;
        }

        @Override
        public float getShadowRadiusOverride() {
            final BlurredBackgroundColorProvider base = base(), buttons = buttons();
            // A negative value means no override. When both providers give one they are lerped;
            // otherwise the value switches from the button side to the menu side at factor 0.5.
            // Without a button provider the menu value is returned.
            float radius = base != null ? base.getShadowRadiusOverride() : -1;
            float baseRadius = buttons != null ? buttons.getShadowRadiusOverride() : radius;
            if (baseRadius >= 0 && radius >= 0)
                return AndroidUtilities.lerp(baseRadius, radius, glassColorsFactor);
            return glassColorsFactor < .5f ? baseRadius : radius;
        }

        @Override
        public float getShadowDyOverride() {
            final BlurredBackgroundColorProvider base = base(), buttons = buttons();
            // Same rule as the shadow radius: -1 for no override, lerp when both exist, switch at
            // 0.5 otherwise.
            float radius = base != null ? base.getShadowDyOverride() : -1;
            float baseRadius = buttons != null ? buttons.getShadowDyOverride() : radius;
            if (baseRadius >= 0 && radius >= 0)
                return AndroidUtilities.lerp(baseRadius, radius, glassColorsFactor);
            return glassColorsFactor < .5f ? baseRadius : radius;
        }

        // The button provider is consulted only while the factor is below 1, so a fully opened
        // menu ignores it.
        private BlurredBackgroundColorProvider buttons() {
            return glassColorsFactor < 1 && bar != null ? bar.getButtonsGlassColorProvider() : null;
        }

        private int blend(int color, int otherColor) {
            return ColorUtils.blendARGB(color, otherColor, glassColorsFactor);
        }
    };
    /**
     * One glass drawable per host, created on that host's first open and reused afterwards. Weak
     * keys keep the map from holding a host alive.
     */
    private final WeakHashMap<MenuOverlayHost, BlurredBackgroundDrawable> glasses = new WeakHashMap<>();
    private final Paint fallbackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint anchorTintPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Always black; dispatchDraw sets its alpha each frame from the host's dim alpha and progress.
     */
    private final Paint dimPaint = new Paint();
    /**
     * trackingOutside marks a gesture whose down event closed the menu, so its remaining events
     * are swallowed. startFromPill records whether the host returned true from
     * getMenuItemGlassRect, which switches many draw and animation branches.
     */
    private boolean trackingOutside, startFromPill;
    /**
     * Last value sent to onShownChanged, so the callback fires only on real changes.
     */
    private boolean reportedShown;
    @Nullable
    private Utilities.Callback<Boolean> onShownChanged;

    /**
     * Locked while animating and unlocked when it stops; setAnimating keeps lock and unlock paired
     * by ignoring repeated values.
     */
    private final AnimationNotificationsLocker notificationsLocker = new AnimationNotificationsLocker();

    /**
     * Scratch rects reused each frame. startRect is the anchor and endRect the content's current
     * rect, both in overlay coordinates. shapeRect is the interpolated menu shape, and bulgedRect
     * is that shape with its top raised by the bulge.
     */
    private final RectF startRect = new RectF(),
            endRect = new RectF(),
            shapeRect = new RectF(),
            tmpRect = new RectF(),
            bulgedRect = new RectF();
    /**
     * shapeRadii uses Path's eight-value layout: the first four are the x/y radii of the top
     * corners and the last four those of the bottom. offset receives computeOffset's result.
     */
    private final float[] shapeRadii = new float[8], offset = new float[2];
    private final RectF offsetRect = new RectF();
    private final int[] windowLocation = new int[2];
    private final Path clipPath = new Path();

    /**
     * Saved looks of every popup layout stripped for this open, restored and cleared in finish().
     */
    private final ArrayList<PopupState> popupStates = new ArrayList<>();

    public SimpleActionBarMenuOverlay(Context context) {
        super(context);
        setWillNotDraw(false);
        setClipChildren(false);
        // Hidden until open(); the dim color is fixed here and only its alpha changes per frame.
        setVisibility(GONE);
        dimPaint.setColor(0xFF000000);
    }

    public boolean isOpened() { return opened; }

    /**
     * Also true while the close animation is running.
     */
    public boolean isShown(ActionBarMenuItem item) {
        return this.item == item && (opened || animating);
    }

    public boolean isShown(MenuOverlayHost bar) {
        // Matches only menus opened without an item, so an item menu on the same host does not
        // count.
        return this.bar == bar && this.item == null && (opened || animating);
    }

    public void open(MenuOverlayHost bar, ActionBarPopupWindow.ActionBarPopupWindowLayout content) {
        open(bar, null, content);
    }

    void open(MenuOverlayHost bar, @Nullable ActionBarMenuItem item, ActionBarPopupWindow.ActionBarPopupWindowLayout content) {
        // Reopening the same host and item while already open does nothing. If that pair is
        // closing, the code continues and the animation restarts from the current progress. A
        // different host or item ends the previous menu at once without animation.
        if (opened && this.bar == bar && this.item == item) return;
        if (this.bar != null && (this.bar != bar || this.item != item)) finish();

        this.bar = bar;
        this.item = item;
        pillBelow = bar.isMenuFromPillBelow();
        centered = bar.isMenuCentered();
        menuPlaced = false;
        // Switching to a new content detaches the old one; its saved look is restored later by
        // finish().
        if (this.content != content) {
            if (this.content != null) AndroidUtilities.removeFromParent(this.content);
            this.content = content;
        }
        prepareContent(content);
        if (content.getParent() != this) {
            AndroidUtilities.removeFromParent(content);
            addView(content, new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        }
        // When the host changes, the previous glass drops its reserved bounds and is given empty
        // bounds. A null result from createMenuGlass is not cached, so it is asked again next time
        // and dispatchDraw uses the plain fill meanwhile.
        if (glass == null || glassBar != bar) {
            if (glass != null) {
                glass.clearReservedBounds();
                glass.setBounds(0, 0, 0, 0);
            }
            glass = glasses.get(bar);
            if (glass == null) {
                glass = bar.createMenuGlass(this);
                if (glass != null) {
                    glass.setColorProvider(glassColors);
                    glasses.put(bar, glass);
                }
            }
            glassBar = bar;
        }

        ViewParent parent = getParent();
        // Brought to front so it draws over its siblings and receives touches first.
        if (parent instanceof ViewGroup) ((ViewGroup) parent).bringChildToFront(this);
        setVisibility(VISIBLE);
        opened = true;
        openedAt = SystemClock.uptimeMillis();
        reportShown(true);
        // startAnimation reads the current menuW and menuH, which are 0 after finish(), so a fresh
        // open springs up from 0.
        startAnimation();
        bar.setMenuOverlay(this, item);

        // computeStartRect sets startFromPill. For an item anchor the real icon is hidden, since
        // dispatchDraw draws it inside the morphing shape instead.
        computeStartRect();
        if (!startFromPill && item != null) item.getIconView().setAlpha(0f);

        // If a visible EditText holds focus it keeps it. Otherwise the overlay takes focus so that
        // dispatchKeyEvent receives back and menu keys.
        View focus = getRootView() != null ? getRootView().findFocus() : null;
        if (focus instanceof EditText && focus.isShown()) return;
        setFocusableInTouchMode(true);
        requestFocus();
    }

    public void close(boolean animated) {
        // A call while closing skips the animation branch and finishes at once; animation also
        // needs the view attached and laid out, else it finishes directly.
        if (!opened && !animating) return;
        if (opened) {
            opened = false;
            if (animated && isAttachedToWindow() && isLaidOut()) {
                startAnimation();
                return;
            }
        }
        finish();
    }

    public void updateMenuPosition() {
        // Runs this view's own measure and layout with its current size, without asking the parent
        // for a new layout pass. A zero width means it has not been laid out yet.
        if (bar == null || content == null || content.getParent() != this) return;
        if (getWidth() == 0) return;
        int wSpec = MeasureSpec.makeMeasureSpec(getWidth(), MeasureSpec.EXACTLY);
        int hSpec = MeasureSpec.makeMeasureSpec(getHeight(), MeasureSpec.EXACTLY);
        onMeasure(wSpec, hSpec);
        onLayout(false, getLeft(), getTop(), getRight(), getBottom());
        invalidate();
    }

    public void setOnShownChanged(Utilities.Callback<Boolean> onShownChanged) {
        this.onShownChanged = onShownChanged;
    }

    private void reportShown(boolean shown) {
        // Only changes are passed to the callback, so the open(true) and finish(false) reports
        // each fire once per cycle.
        if (reportedShown == shown) return;
        reportedShown = shown;
        if (onShownChanged != null) onShownChanged.run(shown);
    }

    public void setOnClosed(Runnable onClosed) {
        // One-shot: finish() clears it before running it, so a callback that registers a new one
        // or reopens keeps its new value.
        this.onClosed = onClosed;
    }

    private void finish() {
        // All state is reset and host and item are cleared before any callback runs, so callbacks
        // see isShown() false and may reopen safely.
        if (glass != null) glass.clearReservedBounds();
        setAnimating(false);
        opened = false;
        menuPlaced = false;
        wobble = 0;
        menuH = menuW = 0;
        clearFocus();
        setVisibility(GONE);
        // Brings back the original background and padding of every stripped layout, including
        // inner swipe-back pages.
        restorePopupLook();
        final ActionBarMenuItem item = this.item;
        MenuOverlayHost bar = this.bar;
        this.item = null;
        this.bar = null;
        if (bar != null) bar.setMenuOverlay(null, null);
        if (item != null) {
            item.getIconView().setAlpha(1f);
            item.onOverlayMenuClosed();
        }
        reportShown(false);
        if (onClosed != null) {
            Runnable cb = onClosed;
            onClosed = null;
            cb.run();
        }
    }

    private void takeOffPopupLook(ActionBarPopupWindow.ActionBarPopupWindowLayout layout, int p) {
        // The look is saved only on the first strip of a layout. A repeated call, such as a reopen
        // with the same content, would otherwise save the already stripped look. p is the top and
        // bottom padding applied.
        boolean taken = false;
        for (int i = 0; i < popupStates.size(); i++) {
            if (popupStates.get(i).layout == layout) {
                taken = true;
                break;
            }
        }
        if (!taken) popupStates.add(new PopupState(layout));
        layout.setBackground(null);
        layout.setBackgroundDrawable(null);
        layout.setPadding(0, p, 0, p);
    }

    private void restorePopupLook() {
        // Restores every saved layout and empties the list, so the next open saves afresh.
        for (int i = 0; i < popupStates.size(); i++) popupStates.get(i).restore();
        popupStates.clear();
        if (content != null && content.getSwipeBack() != null)
            content.getSwipeBack().setForegroundOnGlass(false);
    }

    private void prepareContent(ActionBarPopupWindow.ActionBarPopupWindowLayout content) {
        // Main page gets 5dp vertical padding. Its translation and alpha are reset so it is drawn
        // at its laid-out place, because dispatchDraw applies its own transform.
        takeOffPopupLook(content, dp(5));
        content.setTranslationX(0);
        content.setTranslationY(0);
        content.setAlpha(1f);
        Theme.ResourcesProvider resProvider = bar.getMenuResourcesProvider();
        ThemeBind.updateTree(content, false);
        // Gaps are filled with the submenu item color at 6% alpha.
        ItemOptions.setGapBackgroundColor(
                content,
                Theme.multAlpha(Theme.getColor(Theme.key_actionBarDefaultSubmenuItem, resProvider), .06f)
        );
        content.updateRadialSelectors();
        PopupSwipeBackLayout swipeBack = content.getSwipeBack();
        if (swipeBack != null) {
            // The swipe-back is closed to the main page without animation, so each open starts
            // there.
            swipeBack.closeForeground(false);
            swipeBack.setForegroundOnGlass(true);
            if (swipeBackListening != swipeBack) {
                swipeBackListening = swipeBack;
                // Redraws during swipe-back progress, since computeContentRect reads the back
                // scale and the shape must follow it.
                swipeBackListening.addOnSwipeBackProgressListener((layout, current, max) -> invalidate());
            }
            // Children from index 1 onward that are popup layouts are stripped with zero padding
            // and themed the same way.
            for (int c = 1; c < swipeBack.getChildCount(); c++) {
                if (!(swipeBack.getChildAt(c) instanceof ActionBarPopupWindow.ActionBarPopupWindowLayout))
                    continue;
                ActionBarPopupWindow.ActionBarPopupWindowLayout inner =
                        (ActionBarPopupWindow.ActionBarPopupWindowLayout) swipeBack.getChildAt(c);
                takeOffPopupLook(inner, 0);
                ThemeBind.updateTree(inner, false);
                ItemOptions.setGapBackgroundColor(
                        inner,
                        Theme.multAlpha(Theme.getColor(Theme.key_actionBarDefaultSubmenuItem, resProvider), .06f)
                );
            }
        }
        content.scrollToTop();
    }

    private void computeContentRect(RectF out) {
        // Uses the content's swipe-back scale, so the rect matches the page currently shown. It is
        // anchored to the right edge when the swipe-back sticks right or the content's gravity is
        // right. For example, width 200 at scale 0.8 with right edge 300 gives 140 to 300.
        float w = content.getMeasuredWidth() * content.getBackScaleX(),
                  h = content.getMeasuredHeight() * content.getBackScaleY();
        PopupSwipeBackLayout swipeBack = content.getSwipeBack();
        if (swipeBack != null && (swipeBack.stickToRight || content.swipeBackGravityRight)) {
            out.set(content.getRight() - w, content.getTop(), content.getRight(), content.getTop() + h);
        } else {
            out.set(content.getLeft(), content.getTop(), content.getLeft() + w, content.getTop() + h);
        }
    }

    // Step response of an underdamped spring (damping ratio s, period b)
    private static double springStep(double t01, double s, double b) {
        // Negative times give 0. At t=0 the formula gives 1 - 1·(1 + 0) = 0 as well, and it tends
        // to 1 with a decaying overshoot. s must stay below 1 or the square roots are NaN.
        if (t01 <= 0) return 0;
        double omega = 2 * Math.PI / b,
                wd = omega * Math.sqrt(1 - s * s);
        double decay = Math.exp(-s * omega * t01);
        return 1 - decay * (Math.cos(wd * t01) + s / Math.sqrt(1 - s * s) * Math.sin(wd * t01));
    }

    private void startAnimation() {
        // Starts from the larger progress, so a close during opening continues from where the
        // shape is. animStart 0 makes animationTime take the first frame's clock as the start.
        animFrom = Math.max(menuW, menuH);
        lastMenuH = menuH;
        lastStepTime = 0;
        animStart = 0;
        setAnimating(true);
        invalidate();
    }

    private void setAnimating(boolean animating) {
        if (this.animating == animating) return;
        this.animating = animating;
        if (animating) notificationsLocker.lock();
        else notificationsLocker.unlock();
    }

    private float getAnimatorDurationScale() {
        // API 33 and up read the scale from ValueAnimator; older versions read the global setting,
        // defaulting to 1 when it cannot be read.
        if (Build.VERSION.SDK_INT >= 33) return ValueAnimator.getDurationScale();
        try {
            return Settings.Global.getFloat(getContext().getContentResolver(), Settings.Global.ANIMATOR_DURATION_SCALE, 1f);
        } catch (Exception e) {
            return 1f;
        }
    }

    private float animationTime() {
        // Returns seconds since the first frame divided by the scale; for example 600 ms at scale
        // 2 gives 0.3. A scale of 0 returns 10 s, so every phase ends on its first frame.
        long now = AnimationUtils.currentAnimationTimeMillis();
        if (animStart == 0) animStart = now;
        final float scale = getAnimatorDurationScale();
        return scale <= 0f ? 10f : ((now - animStart) / 1000f / scale);
    }

    private void stepAnimation() {
        if (!animating) return;
        final float t = animationTime(), from = animFrom;
        // Opening: width and height follow springs with slightly different damping and period, and
        // height starts 20 ms later. Past 0.7 s both snap to 1 and the animation stops.
        if (opened) {
            wobble = 0;
            menuW = t > .70f ? 1f : from + (1 - from) * (float) springStep(t, .78, .30);
            menuH = t > .70f ? 1f : from + (1 - from) * (float) springStep(t - .02, .80, .34);
            if (t > .70f) setAnimating(false);
        } else {
            // Closing: height fades with a smoothstep over 0.2 s and width over 0.17 s. At t=0.1,
            // fade gives 0.5 and collapse 0.588 gives 0.631, so menuH is 0.5·from and menuW is
            // 0.369·from.
            float fade = Utilities.clamp01(t / .20f);
            float fade2 = fade * fade * (3f - 2f * fade);
            float collapse = Utilities.clamp01(t / .17f);
            float collapse2 = collapse * collapse * (3f - 2f * collapse);
            menuW = (1f - collapse2) * from;
            menuH = (1f - fade2) * from;
            // From a pill, after 0.2 s a decaying wobble follows, with amplitude 7% of from, time
            // constant 0.11 s and period 0.17 s. finish is posted once that tail passes 0.45 s;
            // without a pill it is posted at 0.2 s. Posting keeps finish out of the draw pass, and
            // the guard skips it if a reopen happened meanwhile.
            float tail = t - .20f;
            wobble = (tail > 0f && startFromPill)
                    ? from * 0.07f * (float) Math.exp(-tail / .11f) * (float) Math.sin(2 * Math.PI * tail / .17f)
                    : 0;
            if (startFromPill ? tail > .45f : tail >= 0 ) {
                wobble = 0;
                post(() -> {
                    if (!opened && animating) finish();
                });
            }
        }
        // Velocity is progress per second. It is 0 on the first frame, and intervals under 1 ms
        // keep the previous value. lastStepTime is kept non-zero so a frame at t=0 still counts as
        // started.
        final float dt = lastStepTime == 0 ? 0 : t - lastStepTime;
        if (dt > 0.001f) menuHVel = (menuH - lastMenuH) / dt;
        else if (lastStepTime == 0) menuHVel = 0;
        lastMenuH = menuH;
        lastStepTime = Math.max(t, 0.0001f);
    }

    private float contentProgress(float wProgress, float hProgress, float trackedProgress) {
        // When a pill menu fades content by shape, width and height progress are weighted by how
        // much each side changes. For example, width change 100 and height change 300 with
        // progress 0.8 and 0.4 give (80+120)/400 = 0.5. Changes under 1 px fall back to
        // trackedProgress.
        if (startFromPill && bar != null && bar.isMenuContentFadeByShape()) {
            float width = Math.abs(endRect.width() - startRect.width()),
                    height = Math.abs(endRect.height() - startRect.height());
            float span = width + height;
            if (span >= 1f) return Utilities.clamp01((width * wProgress + height * hProgress) / span);
        }
        return trackedProgress;
    }

    private static float smooth(float from, float to, float x) {
        // Smoothstep of x between from and to; from must differ from to.
        float t = Utilities.clamp01((x - from) / (to - from));
        return t * t * (3f - 2f * t);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The overlay always takes the full size it is offered. The content gets at most 16dp less
        // width and the available height.
        final int wSize = MeasureSpec.getSize(widthMeasureSpec),
                  hSize = MeasureSpec.getSize(heightMeasureSpec);
        setMeasuredDimension(wSize, hSize);
        if (bar == null || content == null || content.getParent() != this) return;
        computeStartRect();
        computeRoom(hSize);
        // Pill-below content ends at its bottom, so the space runs from roomTop down to the lower
        // of room and anchor bottom. Otherwise it runs from the higher of room top and raised
        // anchor top down to roomBottom. For example, roomBottom 1500 and raw top 40 give 1460. A
        // positive host limit caps it, and 48dp is the floor.
        int available = pillBelow
                ? Math.max(roomBottom, getRawContentBottom()) - roomTop
                : roomBottom - Math.min(getRawContentTop(), roomTop);
        int hostH = bar.getMenuMaxHeight();
        if (hostH > 0) available = Math.min(available, hostH);
        available = Math.max(dp(48), available);

        content.measure(
                MeasureSpec.makeMeasureSpec(wSize - dp(16), MeasureSpec.AT_MOST),
                MeasureSpec.makeMeasureSpec(available, MeasureSpec.AT_MOST)
        );
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        if (bar == null || content == null || content.getParent() != this) return;
        computeStartRect();
        int ew = content.getMeasuredWidth(), eh = content.getMeasuredHeight();
        // Pill below: the content's bottom is fixed and it is centered on the anchor, or aligned
        // 6dp past the anchor's start edge (mirrored for RTL), then kept 8dp from both sides.
        if (pillBelow) {
            float centerX = bar.isMenuAlignedStart()
                    ? (LocaleController.isRTL ? startRect.right + dp(6) - ew : startRect.left - dp(6))
                    : (startRect.centerX() - ew / 2f);
            int left = (int) Math.max(dp(8), Math.min(getWidth() - dp(8) - ew, centerX)),
                bottom = getContentBottom(eh);
            content.layout(left, bottom - eh, left + ew, bottom);
        } else if (centered) {
            // Centered: the position is frozen at the first layout after open, so later passes
            // such as updateMenuPosition do not move it.
            if (!menuPlaced) {
                menuPlaced = true;
                menuTop = getContentTop(eh);
                menuLeft = (int) Math.max(dp(8),
                        Math.min(getWidth() - dp(8) - ew, startRect.centerX() - ew / 2f));
            }
            content.layout(menuLeft, menuTop, menuLeft + ew, menuTop + eh);
        } else {
            // Default: the content's right edge meets the anchor's right edge, with the left edge
            // at least 8dp in.
            int anchor = (int) startRect.right;
            int top = getContentTop(eh);
            int left = Math.max(dp(8), anchor - ew);
            content.layout(left, top, left + ew, top + eh);
        }
    }

    private int getRawContentTop() {
        int startTop = (int) startRect.top;
        // Raises the anchor top by the host's rise, but never above 0 unless the anchor already
        // is. For example, top 50 with rise 80 gives 0, and top -10 with rise 20 gives -10.
        return Math.max(Math.min(startTop, 0), startTop - bar.getMenuRise());
    }

    private int getRawContentBottom() {
        // Start-aligned menus drop 6dp below the anchor, plus any extra space the host asks for.
        return (int) startRect.bottom
                + (bar.isMenuAlignedStart() ? dp(6) : 0)
                + bar.getMenuExtraBelow();
    }

    private int getContentBottom(int eh) {
        int rawBottom = getRawContentBottom();
        // Keeps the raw bottom while the content fits above it down to roomTop. Otherwise the
        // bottom moves down, but no further than needed to put the top at roomTop. For example,
        // roomTop 100, roomBottom 1500, raw 600 and height 800 give min(1500, 900) = 900.
        if (rawBottom - eh >= roomTop) return rawBottom;
        return Math.min(Math.max(rawBottom, roomBottom), roomTop + eh);
    }

    private int getContentTop(int eh) {
        int rawTop = getRawContentTop();
        // Mirror of getContentBottom. For example, roomTop 100, roomBottom 1500, raw top 1000 and
        // height 800 overflow, giving max(100, 700) = 700, so the content ends at roomBottom.
        if (rawTop + eh <= roomBottom) return rawTop;
        return Math.max(Math.min(rawTop, roomTop), roomBottom - eh);
    }

    private void computeRoom(int hSize) {
        View rootView = getRootView();
        WindowInsetsCompat insets = ViewCompat.getRootWindowInsets(this);
        // Without a root view or insets: an 8dp top margin, and a bottom margin of 16dp plus the
        // navigation bar height.
        if (rootView == null || insets == null) {
            roomTop = dp(8);
            roomBottom = hSize - dp(16) - AndroidUtilities.navigationBarHeight;
            return;
        }
        getLocationInWindow(windowLocation);
        int inset0 = insets.getInsets(WindowInsetsCompat.Type.statusBars()).top,
                insetHeight = insets.getInsets(
                        WindowInsetsCompat.Type.ime() | WindowInsetsCompat.Type.navigationBars()
                ).bottom;
        // Insets are window-relative, so the overlay's window position is subtracted to turn them
        // into local coordinates. The bottom excludes the IME and navigation bar and is capped by
        // the overlay's height, minus a 16dp margin.
        int windowInsetTop = Math.max(0, inset0 - windowLocation[1]);
        int windowInsetBottom = rootView.getHeight() - insetHeight - windowLocation[1];
        roomTop = windowInsetTop + dp(8);
        roomBottom = Math.min(hSize, windowInsetBottom) - dp(16);
    }

    private void computeStartRect() {
        if (bar == null) return;
        // The host fills startRect in its view's coordinates and reports whether it is a pill
        // glass rect. The rect is then shifted into overlay coordinates; this runs on every
        // measure, layout and frame, so it follows host movement.
        startFromPill = bar.getMenuItemGlassRect(item, startRect);

        computeOffset(bar.getMenuHostView());

        startRect.offset(offset[0], offset[1]);
    }

    private void computeOffset(View from) {
        // Falls back to a zero offset when the relative rect cannot be computed.
        if (ViewPositionWatcher.computeRectInParent(from, this, offsetRect)) {
            offset[0] = offsetRect.left;
            offset[1] = offsetRect.top;
        } else {
            offset[0] = offset[1] = 0;
        }
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        if (bar == null || content == null) return;

        // Frame order: advance the animation, refresh the anchor and content rects, build the
        // shape, draw the dim layer, then the glass or fallback fill and the anchor tint. The icon
        // and content are drawn last, clipped to the shape.
        stepAnimation();

        computeStartRect();
        computeContentRect(endRect);

        final float wProgress = menuW, hProgress = menuH;
        final float p = Utilities.clamp01(Math.max(wProgress, hProgress));

        // Width progress drives left and right, and height progress drives top and bottom. Spring
        // overshoot above 1 pushes the shape past endRect, while p stays clamped.
        shapeRect.set(
                AndroidUtilities.lerp(startRect.left, endRect.left, wProgress),
                AndroidUtilities.lerp(startRect.top, endRect.top, hProgress),
                AndroidUtilities.lerp(startRect.right, endRect.right, wProgress),
                AndroidUtilities.lerp(startRect.bottom, endRect.bottom, hProgress)
        );
        if (wobble != 0) {
            float ccx = shapeRect.centerX(), ccy = shapeRect.centerY();
            // Squashes around the center: for example, wobble 0.04 makes the shape 2% wider and 4%
            // shorter.
            float hw = shapeRect.width() / 2 * (1 + wobble * 0.5f),
                  hh = shapeRect.height() / 2 * (1 - wobble);
            shapeRect.set(ccx - hw, ccy - hh, ccx + hw, ccy + hh);
        }

        // Starts at half the anchor height, a full pill, and moves toward MENU_RADIUS. It is
        // capped by half the shorter side so a thin shape stays a capsule.
        float corner = Math.min(Math.min(shapeRect.height(), shapeRect.width()) / 2f,
                AndroidUtilities.lerp(startRect.height() / 2f, dp(MENU_RADIUS), Utilities.clamp01(hProgress))
        );
        // Pill-below menus raise and round their top while height grows fast, up to 0.75·5dp once
        // velocity reaches 9 per second.
        float topBulge = pillBelow ? 0.75f * Utilities.clamp01(menuHVel / 9f) * dp(5) : 0;
        float topCorner = corner + topBulge;
        shapeRadii[0] = shapeRadii[1] = shapeRadii[2] = shapeRadii[3] = topCorner;
        shapeRadii[4] = shapeRadii[5] = shapeRadii[6] = shapeRadii[7] = corner;
        bulgedRect.set(shapeRect.left, shapeRect.top - topBulge, shapeRect.right, shapeRect.bottom);

        // Uses the host's dim alpha, or 26 when it gives a negative value, scaled by progress.
        dimPaint.setAlpha((int) ((bar != null && bar.getMenuDimAlpha() >= 0 ? bar.getMenuDimAlpha() : 26) * p));
        canvas.drawRect(0, 0, getWidth(), getHeight(), dimPaint);

        // Glass bounds extend 6dp beyond the shape on every side.
        final int bleed = dp(6);
        // A pill with button glass is opaque from the first frame; otherwise the fill fades in
        // over the first quarter of progress.
        final float alpha = (startFromPill && bar.hasButtonGlass()) ? 1f : Utilities.clamp01(p / .25f);
        if (glass != null) {
            // Growing from a pill, the glass starts with the button look and reaches the menu look
            // at full progress; the host gets the same factor.
            glassColorsFactor = startFromPill ? Utilities.clamp01(p) : 1;
            bar.setMenuGlassFrostedProgress(glassColorsFactor);
            glass.updateColors();
            glass.setStrokeWidth(
                    AndroidUtilities.lerp(
                            strokeWidth(bar.getButtonsGlassColorProvider(), true),
                            strokeWidth(glassColors, true), glassColorsFactor
                    ),
                    AndroidUtilities.lerp(
                            strokeWidth(bar.getButtonsGlassColorProvider(), false),
                            strokeWidth(glassColors, false), glassColorsFactor
                    )
            );
            if (topBulge > 0) glass.setRadius(topCorner, topCorner, corner, corner, false);
            else glass.setRadius(corner);
            glass.setBounds(
                    Math.round(bulgedRect.left) - bleed, Math.round(bulgedRect.top) - bleed,
                    Math.round(bulgedRect.right) + bleed, Math.round(bulgedRect.bottom) + bleed
            );
            // Reserved bounds are set before drawing so they cover content, anchor and margin for
            // this frame.
            reserveGlass();
            glass.setAlpha((int) (alpha * 255));
            glass.draw(canvas);
        } else {
            // Without glass, the submenu background color is drawn with its own alpha scaled by
            // the fade.
            fallbackPaint.setColor(Theme.getColor(Theme.key_actionBarDefaultSubmenuBackground, bar.getMenuResourcesProvider()));
            fallbackPaint.setAlpha((int) (fallbackPaint.getAlpha() * alpha));
            clipPath.rewind();
            clipPath.addRoundRect(bulgedRect, shapeRadii, Path.Direction.CW);
            canvas.drawPath(clipPath, fallbackPaint);
        }

        // A host tint over a pill shape fades out as progress rises and is skipped once fully
        // open.
        int anchorTint = startFromPill ? bar.getMenuAnchorTint() : 0;
        if (anchorTint != 0 && p < 1f) {
            anchorTintPaint.setColor(anchorTint);
            anchorTintPaint.setAlpha((int) (Color.alpha(anchorTint) * (1f - p)));
            clipPath.rewind();
            clipPath.addRoundRect(bulgedRect, shapeRadii, Path.Direction.CW);
            canvas.drawPath(clipPath, anchorTintPaint);
        }

        // Clip for the icon and content, matched by the final restore.
        canvas.save();
        clipPath.rewind();
        clipPath.addRoundRect(bulgedRect, shapeRadii, Path.Direction.CW);
        canvas.clipPath(clipPath);

        float cp = contentProgress(wProgress, hProgress, p);
        boolean shapeFade = startFromPill && bar.isMenuContentFadeByShape();

        // The icon fades out as content progress reaches a threshold: 0.3 when opening (0.5 with
        // shape fade) and 0.7 when closing (0.45). For example, opening with cp 0.15 gives iFrac
        // 0.5.
        float iFrac = 1f - Utilities.clamp01(cp / (opened ? (shapeFade ? .5f : .3f) : (shapeFade ? .45f : .7f)));
        View icon = startFromPill ? bar.getMenuView() : item != null ? item.getIconView() : null;
        if (iFrac > .004f && icon != null) {
            computeViewRect(icon, tmpRect);
            // The icon shrinks by up to 15% and follows the wobble squash, drawn at its own
            // position inside the clip.
            float scale = 1f - 0.15f * Utilities.clamp01(cp / (shapeFade ? .5f : .3f));
            saveFaded(canvas, tmpRect.left, tmpRect.top, tmpRect.right, tmpRect.bottom, iFrac);
            canvas.scale(scale * (1 + wobble * 0.5f), scale * (1 - wobble), tmpRect.centerX(), tmpRect.centerY());
            canvas.translate(tmpRect.left, tmpRect.top);
            icon.draw(canvas);
            canvas.restore();
        }

        float cFrac;
        // Each case fades the content in over its own progress window; pill-below menus use raw
        // progress p, the others content progress.
        if (pillBelow) {
            cFrac = opened ? smooth(.15f, .60f, p) : smooth(.60f, 1.00f, p);
        } else if (opened) {
            cFrac = shapeFade ? smooth(.40f, .85f, cp) : smooth(.25f, .75f, cp);
        } else {
            cFrac = smooth(.50f, .95f, cp);
        }
        if (cFrac > .004f && pillBelow) {
            // Pill-below content is drawn unscaled and shifted to follow the shape's center and
            // top. Offsets are rounded to whole pixels once height velocity is below 0.6 per
            // second.
            float ddx = shapeRect.centerX() - endRect.centerX(), ddy = shapeRect.top - endRect.top;
            if (Math.abs(menuHVel) < .6f) {
                ddx = Math.round(ddx);
                ddy = Math.round(ddy);
            }
            saveFaded(canvas, bulgedRect.left, bulgedRect.top, bulgedRect.right, bulgedRect.bottom, cFrac);
            canvas.translate(ddx, ddy);
            super.dispatchDraw(canvas);
            canvas.restore();
        } else if (cFrac > .004f) {
            // Otherwise the content is scaled by the ratio of shape width to full width, never
            // below 0.30. It is pinned at the top center when centered and at the top right
            // otherwise.
            float scale = Math.max(.30f, shapeRect.width() / Math.max(1f, endRect.width()));
            saveFaded(canvas, shapeRect.left, shapeRect.top, shapeRect.right, shapeRect.bottom, cFrac);
            if (centered) {
                canvas.translate(shapeRect.centerX() - endRect.centerX(), shapeRect.top - endRect.top);
                canvas.scale(scale, scale, endRect.centerX(), endRect.top);
            } else {
                canvas.translate(shapeRect.right - endRect.right, shapeRect.top - endRect.top);
                canvas.scale(scale, scale, endRect.right, endRect.top);
            }
            super.dispatchDraw(canvas);
            canvas.restore();
        }

        canvas.restore();

        // Redraws continue until stepAnimation turns animating off.
        if (animating) invalidate();
    }

    private static void saveFaded(Canvas canvas, float l, float t, float r, float b, float frac) {
        // At full opacity a plain save avoids an offscreen layer; both branches need one restore.
        if (frac >= 1f) canvas.save();
        else canvas.saveLayerAlpha(l, t, r, b, (int) (frac * 255));
    }

    private float strokeWidth(BlurredBackgroundColorProvider provider, boolean top) {
        // glassColors maps to the host's menu provider. Providers without stroke widths fall back
        // to 1dp on top and 2/3dp at the bottom.
        if (provider == glassColors) provider = bar != null ? bar.getMenuGlassColorProvider() : null;
        if (provider instanceof BlurredBackgroundProvider) {
            return top ? ((BlurredBackgroundProvider) provider).getStrokeWidthTop()
                       : ((BlurredBackgroundProvider) provider).getStrokeWidthBottom();
        }
        return AndroidUtilities.dpf2(top ? 1 : 0.6666667f);
    }

    private void reserveGlass() {
        // Covers the union of content and anchor plus a margin of 4dp and 4% of its longer side.
        // For example, a 300×500 union gets 20 px plus 4dp.
        tmpRect.set(content.getLeft(), content.getTop(), content.getRight(), content.getBottom());
        tmpRect.union(startRect);
        float ring = dp(4) + 0.04f * Math.max(tmpRect.width(), tmpRect.height());
        glass.setReservedBounds(
                (int) Math.floor(tmpRect.left - ring), (int) Math.floor(tmpRect.top - ring),
                (int) Math.ceil(tmpRect.right + ring), (int) Math.ceil(tmpRect.bottom + ring)
        );
    }

    private void computeViewRect(@NonNull View view, @NonNull RectF out) {
        // Position comes from computeOffset and size from the view's own width and height.
        computeOffset(view);
        float l = offset[0], t = offset[1];
        out.set(l, t, l + view.getWidth(), t + view.getHeight());
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // When closed or closing it takes no touches, so they reach the views below.
        if (!opened) return false;
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            ViewParent p = getParent();
            if (p != null) p.requestDisallowInterceptTouchEvent(true);
            // On a down event the parent may not intercept. A down on the anchor within 300 ms of
            // opening, or outside the content rect, closes the menu and swallows the rest of that
            // gesture.
            boolean inSource = SystemClock.uptimeMillis() - openedAt < 300 && startRect.contains(ev.getX(), ev.getY());
            trackingOutside = inSource || !endRect.contains(ev.getX(), ev.getY());
            if (trackingOutside) {
                close(true);
                return true;
            }
        }
        if (trackingOutside) return true;
        // Other events go to the content, and the overlay always reports them handled.
        super.dispatchTouchEvent(ev);
        return true;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent e) {
        // Needs the focus requested in open(); key repeats and down events are ignored.
        if (opened && e.getAction() == KeyEvent.ACTION_UP && e.getRepeatCount() == 0 && (e.getKeyCode() == KeyEvent.KEYCODE_MENU || e.getKeyCode() == KeyEvent.KEYCODE_BACK)) {
            close(true);
            return true;
        }
        return super.dispatchKeyEvent(e);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Ends without animation because no frames will be drawn once detached.
        if (opened || animating) finish();
    }

    @Nullable
    public ActionBarMenuItem getItem() {
        return item;
    }
}
