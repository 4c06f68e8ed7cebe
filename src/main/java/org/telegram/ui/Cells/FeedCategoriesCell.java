/*
 * Renders a list cell with a title and a wrapping row of toggleable category chips. The Factory
 * wraps a snapshot Model in a UItem, and bindView hands that Model to bind. If the category list
 * is unchanged, bind animates the chips' checked state in place; otherwise it rebuilds every chip.
 * A click only reports the category id to the Model's callback, so a chip's look changes only when
 * a later bind brings a new selected set. onMeasure and onLayout apply the same wrapping rule, and
 * emoji-load notifications redraw the chips.
 */
package org.telegram.ui.Cells;

import static org.telegram.messenger.AndroidUtilities.dp;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.graphics.ColorUtils;

import java.util.ArrayList;
import java.util.HashSet;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.Emoji;
import org.telegram.messenger.FileLog;
import org.telegram.messenger.LocaleController;
import org.telegram.messenger.NotificationCenter;
import org.telegram.messenger.R;
import org.telegram.messenger.Utilities;
import org.telegram.tgnet.tl.TL_feed;
import org.telegram.ui.ActionBar.Theme;
import org.telegram.ui.ActionBar.ThemeBind;
import org.telegram.ui.Components.AnimatedEmojiDrawable;
import org.telegram.ui.Components.CubicBezierInterpolator;
import org.telegram.ui.Components.RecyclerListView;
import org.telegram.ui.Components.ScaleStateListAnimator;
import org.telegram.ui.Components.UItem;
import org.telegram.ui.Components.UniversalAdapter;
import org.telegram.ui.Components.UniversalRecyclerView;

/**
 * Child index 0 is always the title, and chips fill indices 1..n in category order; bind,
 * measuring, layout and notification handling all rely on this.
 */
public class FeedCategoriesCell extends ViewGroup implements NotificationCenter.NotificationCenterDelegate {

    private final TextView title;
    private final Theme.ResourcesProvider resourcesProvider;
    private final int currentAccount;

    public FeedCategoriesCell(Context context, int currentAccount, Theme.ResourcesProvider resourcesProvider) {
        super(context);
        this.resourcesProvider = resourcesProvider;
        this.currentAccount = currentAccount;
        setWillNotDraw(false);

        title = new TextView(context);
        title.setText(LocaleController.getString(R.string.NewsInterests));
        title.setTextSize(13);
        title.setTypeface(AndroidUtilities.bold());
        title.setIncludeFontPadding(false);
        ThemeBind.textColor(title, Theme.key_windowBackgroundWhiteBlackText, resourcesProvider);
        addView(title);
    }

    /**
     * Copies the caller's list and set, so later changes to them cannot affect contentsEquals
     * comparisons or an in-progress bind.
     */
    private static class Model {
        final ArrayList<TL_feed.InterestCategory> categories;
        final HashSet<Integer> selected;
        final Utilities.Callback<Integer> onSelect;
        Model(ArrayList<TL_feed.InterestCategory> categories, HashSet<Integer> selected, Utilities.Callback<Integer> onSelect) {
            this.categories = new ArrayList<>(categories);
            this.selected = new HashSet<>(selected);
            this.onSelect = onSelect;
        }
    }

    /**
     * The category list the current chips were built from; it is null until the first bind, which
     * forces a full build.
     */
    private ArrayList<TL_feed.InterestCategory> boundCategories;
    private void bind(Model model) {
        // A list equal to the one last built keeps the existing chips, so only their checked state
        // and listeners change.
        boolean needToRecreate =
            boundCategories == null ||
                !boundCategories.equals(model.categories);
        if (!needToRecreate) {
            for (int i = 0; i < model.categories.size(); ++i) {
                // Offset by one to skip the title; the chip count matches because the list equals
                // the one the chips were built from.
                final TopicChip chip = (TopicChip) getChildAt(i + 1);
                final int id = model.categories.get(i).id;
                chip.setChecked(model.selected.contains(id), true);
                // The listener is replaced so that clicks reach the newest Model's callback, not
                // the one from the original build.
                chip.setOnClickListener(v -> model.onSelect.run(id));
            }
        } else {
            boundCategories = new ArrayList<>(model.categories);
            // Removes every chip but keeps the title at index 0.
            while (getChildCount() > 1) {
                removeViewAt(getChildCount() - 1);
            }
            for (TL_feed.InterestCategory category : model.categories) {
                TopicChip chip = new TopicChip(getContext());
                chip.setTextSize(13);
                chip.setTypeface(AndroidUtilities.bold());
                chip.setIncludeFontPadding(false);
                chip.setGravity(Gravity.CENTER);
                chip.setText(category.title);
                chip.setPadding(dp(8), 0, dp(11), 0);
                Drawable emojiDrawable = null;
                if (category.emoji_document_id != 0) {
                    chip.animatedEmoji = new AnimatedEmojiDrawable.SwapAnimatedEmojiDrawable(chip, dp(19));
                    chip.animatedEmoji.setCurrentAccount(currentAccount);
                    chip.animatedEmoji.set(category.emoji_document_id, false);
                    emojiDrawable = chip.animatedEmoji;
                } else if (category.emoji != null) {
                    emojiDrawable = Emoji.getEmojiDrawable(category.emoji);
                    if (emojiDrawable == null) {
                        // Retries without the U+FE0F variation selector when the exact sequence
                        // has no drawable.
                        emojiDrawable = Emoji.getEmojiDrawable(category.emoji.replace("\uFE0F", ""));
                    }
                    if (emojiDrawable == null) {
                        // With no drawable at all, the emoji is shown as plain text before the
                        // title.
                        chip.setText(category.emoji + " " + category.title);
                    }
                }
                if (emojiDrawable != null) {
                    emojiDrawable.setBounds(0, 0, dp(19), dp(19));
                    chip.setCompoundDrawablesRelative(emojiDrawable, null, null, null);
                    chip.setCompoundDrawablePadding(dp(5));
                }
                // The initial state is applied without animation so new chips appear already
                // filled or empty.
                chip.setChecked(model.selected.contains(category.id), false);
                ScaleStateListAnimator.apply(chip);
                chip.setContentDescription(category.title);
                chip.setOnClickListener(v -> {
                    model.onSelect.run(category.id);
                });
                addView(chip);
            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = dp(32);

        // Leaves 14dp on each side. Example: with a usable width of 300dp and chips of 120, 120
        // and 100dp, x goes 0→125→250, and the third chip (250+100>300) wraps, so the height is
        // 32+34+28+12 = 106dp.
        final int usewidth = width - dp(28);

        title.measure(
            MeasureSpec.makeMeasureSpec(usewidth, MeasureSpec.EXACTLY),
            MeasureSpec.makeMeasureSpec(dp(14), MeasureSpec.EXACTLY)
        );

        int x = 0;
        for (int i = 1; i < getChildCount(); ++i) {
            View child = getChildAt(i);
            child.measure(
                MeasureSpec.makeMeasureSpec(usewidth, MeasureSpec.AT_MOST),
                MeasureSpec.makeMeasureSpec(dp(28), MeasureSpec.EXACTLY)
            );
            // The x > 0 test keeps a chip wider than the row on the current line instead of
            // leaving an empty row. The check ignores the trailing 5dp gap.
            if (x > 0 && x + child.getMeasuredWidth() > usewidth) {
                x = 0;
                height += dp(34);
            }
            x += child.getMeasuredWidth() + dp(5);
        }
        // Adds the last row's height only when chips exist, so a cell without chips is 44dp tall.
        height += (getChildCount() > 1 ? dp(28) : 0);
        height += dp(12);

        setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        title.layout(dp(14), dp(10), getWidth() - dp(14), dp(24));

        int x = dp(14), y = dp(32);
        for (int i = 1; i < getChildCount(); ++i) {
            View child = getChildAt(i);
            // Same rule as onMeasure, shifted by the 14dp margin; getWidth() - 28dp equals
            // usewidth, and any divergence would place chips outside the measured height.
            if (x > dp(14) && x + child.getMeasuredWidth() > getWidth() - dp(14)) {
                x = dp(14);
                y += dp(34);
            }
            int left = x;
            // In RTL the row is mirrored, so x counts from the right edge.
            if (LocaleController.isRTL) {
                left = getWidth() - x - child.getMeasuredWidth();
            }
            child.layout(left, y, left + child.getMeasuredWidth(), y + dp(28));
            x += child.getMeasuredWidth() + dp(5);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Draws a one-pixel divider along the bottom edge, inset by the same 14dp margins.
        canvas.drawLine(dp(14), getHeight() - 1, getWidth() - dp(14), getHeight() - 1, Theme.dividerPaint);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Chips showing Emoji drawables may draw nothing until the emoji loads, so the
        // notification triggers a redraw.
        NotificationCenter.getGlobalInstance().addWeakObserver(this, NotificationCenter.emojiLoaded);
    }

    @Override
    protected void onDetachedFromWindow() {
        NotificationCenter.getGlobalInstance().removeObserver(this, NotificationCenter.emojiLoaded);
        super.onDetachedFromWindow();
    }

    @Override
    public void didReceivedNotification(int id, int account, Object... args) {
        for (int i = 1; i < getChildCount(); ++i) {
            getChildAt(i).invalidate();
        }
    }

    /**
     * The static block registers a Factory instance when the class is initialised.
     */
    public static class Factory extends UItem.UItemFactory<FeedCategoriesCell> {
        static { setup(new Factory()); }

        @Override
        public FeedCategoriesCell createView(Context context, RecyclerListView listView, int currentAccount, int classGuid, Theme.ResourcesProvider resourcesProvider) {
            return new FeedCategoriesCell(context, currentAccount, resourcesProvider);
        }

        @Override
        public void bindView(View view, UItem item, boolean divider, UniversalAdapter adapter, UniversalRecyclerView listView) {
            ((FeedCategoriesCell) view).bind(((Model) item.object));
        }

        public static UItem of(ArrayList<TL_feed.InterestCategory> categories, HashSet<Integer> selected, Utilities.Callback<Integer> onSelect) {
            UItem item = UItem.ofFactory(Factory.class);
            item.object = new Model(categories, selected, onSelect);
            return item;
        }

        @Override
        public boolean contentsEquals(UItem a, UItem b) {
            Model ao = (Model) a.object;
            Model bo = (Model) b.object;
            // The callback is not compared, so two items that differ only in callback count as
            // equal content.
            return ao.categories.equals(bo.categories) && ao.selected.equals(bo.selected);
        }

        @Override
        public boolean equals(UItem a, UItem b) {
            // Reports every pair of these items as the same item, so a change in content is
            // delivered as a rebind of the existing cell.
            return true;
        }

        @Override
        public boolean isClickable() {
            // The cell itself takes no clicks; only its chips do.
            return false;
        }

    }

    /**
     * Draws a pill with a faint tinted background. When checked, a solid circle grows from the
     * touch point, or from the centre, to fill the pill.
     */
    private class TopicChip extends TextView implements Theme.Colorable {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Path clip = new Path();
        private final RectF bounds = new RectF();

        AnimatedEmojiDrawable.SwapAnimatedEmojiDrawable animatedEmoji;

        public TopicChip(Context context) {
            super(context);

            setForeground(Theme.createSimpleSelectorRoundRectDrawable(
                dp(14), 0,
                Theme.multAlpha(Theme.getColor(Theme.key_windowBackgroundWhiteBlueText, resourcesProvider), .25f)
            ));
        }

        /**
         * Runs from 0 (unchecked) to 1 (checked) and drives both the circular fill and the
         * text-colour blend.
         */
        private float fill;
        private ValueAnimator animator;
        void setChecked(boolean checked, boolean animated) {
            // An animated call that would not change the state returns early, so repeated binds do
            // not restart the animation. A non-animated call always applies its state.
            if (animated && isSelected() == checked) return;

            setSelected(checked);
            if (animator != null) {
                animator.cancel();
            }
            if (!animated) {
                fill = checked ? 1f : 0f;
                updateTextColor();
                invalidate();
            } else {
                // Starts from the current fill, so reversing mid-animation continues from where it
                // was instead of jumping.
                animator = ValueAnimator.ofFloat(fill, checked ? 1f : 0f);
                animator.setDuration(280);
                animator.setInterpolator(CubicBezierInterpolator.EASE_OUT_QUINT);
                animator.addUpdateListener(a -> {
                    fill = (float) a.getAnimatedValue();
                    updateTextColor();
                    invalidate();
                });
                animator.start();
            }
        }

        private int lastRippleColor;
        /**
         * Theme updates reapply the text colour only after updateTextColor has run once.
         */
        private boolean textColorApplied;
        @Override
        public void updateColors() {
            try {
                if (textColorApplied) {
                    updateTextColor();
                }
                int rippleColor = Theme.multAlpha(Theme.getColor(Theme.key_windowBackgroundWhiteBlueText, resourcesProvider), .25f);
                // The selector drawable is recoloured only when the computed ripple colour
                // actually changes.
                if (rippleColor != lastRippleColor) {
                    Theme.setSelectorDrawableColor(getForeground(), lastRippleColor = rippleColor, true);
                }

                invalidate();
            } catch (Exception e) {
                FileLog.e(e);
            }
        }

        private void updateTextColor() {
            textColorApplied = true;
            final int textColor1 = Theme.getColor(Theme.key_windowBackgroundWhiteBlueText, resourcesProvider),
                      textColor2 = Theme.getColor(Theme.key_featuredStickers_buttonText, resourcesProvider);
            // Blends from the blue text colour to the button text colour; a fill of 0.5 gives the
            // halfway colour.
            final int textColor = ColorUtils.blendARGB(textColor1, textColor2, fill);
            if (getCurrentTextColor() != textColor)
                setTextColor(textColor);
        }

        /**
         * A touchX of -1 means no touch has been recorded yet, and onDraw then grows the circle
         * from the chip's centre.
         */
        private float touchX = -1, touchY;
        @Override
        public boolean onTouchEvent(MotionEvent e) {
            if (e.getActionMasked() == MotionEvent.ACTION_DOWN) {
                touchX = e.getX();
                touchY = e.getY();
            }
            return super.onTouchEvent(e);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            final int baseColor = Theme.getColor(Theme.key_windowBackgroundWhiteBlueText, resourcesProvider);

            bounds.set(0, 0, getWidth(), getHeight());
            clip.rewind();
            clip.addRoundRect(bounds, (float) dp(14), (float) dp(14), Path.Direction.CW);
            canvas.save();
            // Clipping to the 14dp rounded rectangle keeps both the background and the circle
            // inside the pill shape.
            canvas.clipPath(clip);

            paint.setColor(Theme.multAlpha(baseColor, .10f));
            canvas.drawRect(bounds, paint);

            if (fill > 0) {
                final float cx = this.touchX < 0 ? getWidth() / 2f : this.touchX;
                final float cy = this.touchX < 0 ? getHeight() / 2f : this.touchY;
                // r is the distance from the circle's centre to the farthest corner, so a fill of
                // 1 covers the whole chip. Example: a 100×28 chip touched at (20,10) gives
                // hypot(80,18) ≈ 82.
                final float r = (float) Math.hypot(Math.max(cx, getWidth() - cx), Math.max(cy, getHeight() - cy));
                clip.rewind();
                clip.addCircle(cx, cy, r * fill, Path.Direction.CW);
                canvas.clipPath(clip);

                paint.setColor(Theme.getColor(Theme.key_featuredStickers_addButton, resourcesProvider));
                canvas.drawRect(bounds, paint);
            }

            canvas.restore();
            // Text and the compound drawable are drawn after restore, on top of the fill and
            // outside the clip.
            super.onDraw(canvas);
        }

        @Override
        protected void onAttachedToWindow() {
            super.onAttachedToWindow();
            if (animatedEmoji != null) {
                animatedEmoji.attach();
            }
        }

        @Override
        protected void onDetachedFromWindow() {
            if (animator != null) {
                animator.cancel();
            }
            // Snaps to the final state, so a chip reattached after a cancelled animation never
            // shows a partial fill.
            fill = isSelected() ? 1f : 0f;
            updateTextColor();
            if (animatedEmoji != null) {
                animatedEmoji.detach();
            }
            super.onDetachedFromWindow();
        }

        @Override
        public void onInitializeAccessibilityNodeInfo(AccessibilityNodeInfo info) {
            super.onInitializeAccessibilityNodeInfo(info);
            // Reports the chip as a checkbox so accessibility services announce its checked state.
            info.setClassName("android.widget.CheckBox");
            info.setCheckable(true);
            info.setChecked(isSelected());
        }

        @Override
        protected boolean verifyDrawable(@NonNull Drawable who) {
            // Accepts the animated emoji so its invalidation requests redraw this chip.
            if (who == animatedEmoji) return true;
            return super.verifyDrawable(who);
        }
    }

}
