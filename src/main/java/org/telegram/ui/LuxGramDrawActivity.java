/*
 * Provides a full-screen finger-drawing canvas that, when the done action is tapped, renders the
 * strokes to a PNG in the cache directory and sends it as a photo to the dialog given to the
 * constructor. createView builds the canvas and a bottom toolbar whose color dots and width
 * buttons write selectedColor and selectedWidth. DrawingView reads those indices only when a new
 * stroke starts, so changing them never restyles strokes already drawn. sendDrawing snapshots the
 * view on the UI thread, writes the file on a background queue, then returns to the UI thread to
 * send and close the fragment. Undo and clear act only on the stroke list held by DrawingView.
 */
package org.telegram.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

import org.telegram.messenger.AccountInstance;
import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.ApplicationLoader;
import org.telegram.messenger.FileLog;
import org.telegram.messenger.LocaleController;
import org.telegram.messenger.R;
import org.telegram.messenger.SendMessagesHelper;
import org.telegram.messenger.Utilities;
import org.telegram.ui.ActionBar.ActionBar;
import org.telegram.ui.ActionBar.BaseFragment;
import org.telegram.ui.ActionBar.Theme;
import org.telegram.ui.Components.LayoutHelper;

public class LuxGramDrawActivity extends BaseFragment {

    /**
     * Palette of ARGB ints; selectedColor indexes it, and colorDots is sized to match so each dot
     * maps to exactly one entry.
     */
    private static final int[] COLORS = new int[]{
            0xFFF2B33C, 0xFFE85D4A, 0xFF7B4BD6, 0xFF1FA98F, 0xFF222222, 0xFFFFFFFF
    };
    /**
     * Stroke widths in dp, converted to pixels with AndroidUtilities.dp when a stroke begins; with
     * the default selectedWidth of 1, a new stroke is dp(11) pixels wide.
     */
    private static final int[] WIDTHS = new int[]{5, 11, 22};

    /**
     * Target chat for the drawing, passed unchanged to prepareSendingPhoto when sending.
     */
    private final long dialogId;
    private DrawingView drawingView;
    /**
     * Index into COLORS used by the next stroke; it starts at the first entry.
     */
    private int selectedColor = 0;
    private int selectedWidth = 1;
    /**
     * Filled in createView; updateToolSelection skips null slots, so calling it before the views
     * exist does nothing harmful.
     */
    private final View[] colorDots = new View[COLORS.length];
    private final TextView[] widthButtons = new TextView[WIDTHS.length];

    public LuxGramDrawActivity(long dialogId) {
        this.dialogId = dialogId;
    }

    /** The canvas keeps to portrait (on phones) while this screen is open. */
    private OrientationController.Request portraitLock;

    @Override
    public boolean onFragmentCreate() {
        OrientationController orientation = OrientationController.of(getParentActivity());
        portraitLock = orientation != null ? orientation.requestPortrait() : null;
        return super.onFragmentCreate();
    }

    @Override
    public void onFragmentDestroy() {
        if (portraitLock != null) {
            portraitLock.release();
        }
        super.onFragmentDestroy();
    }

    @Override
    public View createView(Context context) {
        actionBar.setBackButtonImage(R.drawable.ic_ab_back);
        actionBar.setAllowOverlayTitle(true);
        actionBar.setTitle(LocaleController.getString(R.string.LuxGramDrawTitle));
        // Menu item id 1 is the done button, routed to sendDrawing by the click handler below,
        // while id -1 is the back button.
        actionBar.createMenu().addItem(1, R.drawable.ic_ab_done);
        actionBar.setActionBarMenuOnItemClick(new ActionBar.ActionBarMenuOnItemClick() {
            @Override
            public void onItemClick(int id) {
                if (id == -1) {
                    finishFragment();
                } else if (id == 1) {
                    sendDrawing();
                }
            }
        });

        FrameLayout frameLayout = new FrameLayout(context);
        frameLayout.setBackgroundColor(0xFFFFFFFF);
        fragmentView = frameLayout;

        drawingView = new DrawingView(context);
        drawingView.setBackgroundColor(0xFFFFFFFF);
        // The canvas fills the frame and the toolbar is added after it, so the toolbar is drawn on
        // top of the lower part of the drawing area.
        frameLayout.addView(drawingView, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.MATCH_PARENT));

        LinearLayout toolbar = new LinearLayout(context);
        toolbar.setOrientation(LinearLayout.VERTICAL);
        toolbar.setGravity(Gravity.CENTER);
        toolbar.setBackgroundColor(getThemedColor(Theme.key_windowBackgroundWhite));

        LinearLayout colorsRow = new LinearLayout(context);
        colorsRow.setOrientation(LinearLayout.HORIZONTAL);
        colorsRow.setGravity(Gravity.CENTER);
        for (int i = 0; i < COLORS.length; i++) {
            GradientDrawable drawable = new GradientDrawable(GradientDrawable.Orientation.TL_BR, new int[]{COLORS[i], COLORS[i]});
            drawable.setShape(GradientDrawable.OVAL);
            View dot = new View(context);
            dot.setBackgroundDrawable(drawable);
            // Copied into an effectively final local so that each lambda captures its own
            // iteration's index.
            int colorIndex = i;
            dot.setOnClickListener(v -> {
                selectedColor = colorIndex;
                updateToolSelection();
            });
            colorDots[i] = dot;
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(AndroidUtilities.dp(30), AndroidUtilities.dp(30));
            params.setMargins(AndroidUtilities.dp(9), AndroidUtilities.dp(8), AndroidUtilities.dp(9), AndroidUtilities.dp(4));
            colorsRow.addView(dot, params);
        }
        toolbar.addView(colorsRow, LayoutHelper.createLinear(LayoutHelper.WRAP_CONTENT, LayoutHelper.WRAP_CONTENT, Gravity.CENTER, 0, 6, 0, 0));

        LinearLayout widthsRow = new LinearLayout(context);
        widthsRow.setOrientation(LinearLayout.HORIZONTAL);
        widthsRow.setGravity(Gravity.CENTER);
        for (int i = 0; i < WIDTHS.length; i++) {
            TextView widthView = new TextView(context);
            widthView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
            widthView.setTextColor(getThemedColor(Theme.key_windowBackgroundWhiteBlackText));
            widthView.setPadding(AndroidUtilities.dp(16), AndroidUtilities.dp(6), AndroidUtilities.dp(16), AndroidUtilities.dp(6));
            widthView.setText(LocaleController.getString(WIDTHS[i] == WIDTHS[0] ? R.string.LuxGramDrawThin : i == 1 ? R.string.LuxGramDrawMedium : R.string.LuxGramDrawThick));
            int widthIndex = i;
            widthView.setOnClickListener(v -> {
                selectedWidth = widthIndex;
                updateToolSelection();
            });
            widthButtons[i] = widthView;
            widthsRow.addView(widthView);
            // A text view holding two spaces serves as the gap between width buttons, and one is
            // also added after the last button.
            TextView spacer = new TextView(context);
            spacer.setText("  ");
            widthsRow.addView(spacer);
        }
        toolbar.addView(widthsRow, LayoutHelper.createLinear(LayoutHelper.WRAP_CONTENT, LayoutHelper.WRAP_CONTENT, Gravity.CENTER, 0, 2, 0, 0));

        LinearLayout actions = new LinearLayout(context);
        actions.setOrientation(LinearLayout.HORIZONTAL);
        actions.setGravity(Gravity.CENTER);
        TextView undo = new TextView(context);
        undo.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
        undo.setTextColor(getThemedColor(Theme.key_windowBackgroundWhiteBlueText));
        undo.setPadding(AndroidUtilities.dp(18), AndroidUtilities.dp(8), AndroidUtilities.dp(18), AndroidUtilities.dp(8));
        undo.setText(LocaleController.getString(R.string.LuxGramDrawUndo));
        // Undo and clear only change the stroke list; the chosen color and width stay as they
        // were.
        undo.setOnClickListener(v -> drawingView.undo());
        actions.addView(undo);

        TextView clear = new TextView(context);
        clear.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
        clear.setTextColor(getThemedColor(Theme.key_text_RedRegular));
        clear.setPadding(AndroidUtilities.dp(18), AndroidUtilities.dp(8), AndroidUtilities.dp(18), AndroidUtilities.dp(8));
        clear.setText(LocaleController.getString(R.string.LuxGramDrawClear));
        clear.setOnClickListener(v -> drawingView.clearAll());
        actions.addView(clear);
        toolbar.addView(actions, LayoutHelper.createLinear(LayoutHelper.WRAP_CONTENT, LayoutHelper.WRAP_CONTENT, Gravity.CENTER, 0, 2, 0, 6));

        frameLayout.addView(toolbar, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT, Gravity.BOTTOM));
        // Applied once here so the default color and width are highlighted before any tap.
        updateToolSelection();
        return fragmentView;
    }

    /**
     * Scales the selected color dot to 1.2 and gives the selected width label the blue text color,
     * resetting all others; it runs after every tool tap.
     */
    private void updateToolSelection() {
        for (int i = 0; i < colorDots.length; i++) {
            if (colorDots[i] != null) {
                float scale = i == selectedColor ? 1.2f : 1f;
                colorDots[i].setScaleX(scale);
                colorDots[i].setScaleY(scale);
            }
        }
        for (int i = 0; i < widthButtons.length; i++) {
            if (widthButtons[i] != null) {
                widthButtons[i].setTypeface(AndroidUtilities.bold());
                widthButtons[i].setTextColor(getThemedColor(i == selectedWidth ? Theme.key_windowBackgroundWhiteBlueText : Theme.key_windowBackgroundWhiteBlackText));
            }
        }
    }

    private void sendDrawing() {
        // Returns early if the fragment is detached or createView has not run yet.
        if (getParentActivity() == null || drawingView == null) {
            return;
        }
        if (drawingView.isEmpty()) {
            Toast.makeText(getParentActivity(), LocaleController.getString(R.string.LuxGramDrawEmpty), Toast.LENGTH_SHORT).show();
            return;
        }
        // The bitmap takes the view's current size, clamped to at least 1 by 1 pixel because
        // Bitmap.createBitmap rejects zero dimensions, which a view that is not yet laid out would
        // report.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, drawingView.getWidth()), Math.max(1, drawingView.getHeight()), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // Filling white first gives the PNG an opaque background; draw then paints the view's own
        // background and its strokes on top.
        canvas.drawColor(0xFFFFFFFF);
        drawingView.draw(canvas);
        // The timestamp in the name gives each send its own cache file.
        File file = new File(ApplicationLoader.applicationContext.getCacheDir(), "luxgram_draw_" + System.currentTimeMillis() + ".png");
        // Compression and disk I/O run on the global background queue; from here on this task owns
        // the bitmap and recycles it after the write, whether or not the write succeeded.
        Utilities.globalQueue.postRunnable(() -> {
            boolean ok;
            try (FileOutputStream stream = new FileOutputStream(file)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
                ok = true;
            } catch (Exception e) {
                FileLog.e(e);
                ok = false;
            }
            bitmap.recycle();
            boolean saved = ok;
            // Switches back to the UI thread because toasts, sending and finishFragment touch the
            // UI; getParentActivity is checked again because the fragment may have been closed
            // while the file was being written.
            AndroidUtilities.runOnUIThread(() -> {
                if (!saved) {
                    if (getParentActivity() != null) {
                        Toast.makeText(getParentActivity(), LocaleController.getString(R.string.LuxGramDrawError), Toast.LENGTH_SHORT).show();
                    }
                    return;
                }
                try {
                    // Queues the PNG path as a photo to dialogId on the current account; an
                    // exception here is only logged, and the fragment still closes afterwards.
                    SendMessagesHelper.prepareSendingPhoto(AccountInstance.getInstance(currentAccount), file.getAbsolutePath(), null, dialogId, null, null, null, null, null, null, null, 0, null, true, 0, 0, null);
                    if (getParentActivity() != null) {
                        Toast.makeText(getParentActivity(), LocaleController.getString(R.string.LuxGramDrawSent), Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception e) {
                    FileLog.e(e);
                }
                finishFragment();
            });
        });
    }

    @Override
    public void onInsets(int left, int top, int right, int bottom) {
        super.onInsets(left, top, right, bottom);
        // Keep the bottom toolbar clear of the system bottom inset.
        if (fragmentView instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) fragmentView;
            if (group instanceof ScrollView && group.getChildCount() > 0 && group.getChildAt(0) instanceof ViewGroup) {
                group = (ViewGroup) group.getChildAt(0);
            }
            // Takes the larger of the existing bottom padding and the inset plus 16dp; for
            // example, a 48px inset at density 2 gives 48 + 32 = 80px. Because the toolbar has
            // bottom gravity in the frame, this padding lifts it.
            int padding = Math.max(group.getPaddingBottom(), bottom + AndroidUtilities.dp(16));
            group.setPadding(group.getPaddingLeft(), group.getPaddingTop(), group.getPaddingRight(), padding);
            group.setClipToPadding(false);
        }
    }

    @Override
    public boolean isSupportEdgeToEdge() {
        return true;
    }

    /**
     * Keeps every stroke as its own Path and Paint so that each stroke keeps the color and width
     * it started with. onDraw replays the list in order, so later strokes cover earlier ones.
     */
    private class DrawingView extends View {
        private final ArrayList<Stroke> strokes = new ArrayList<>();
        /**
         * The stroke receiving move points; it is null between gestures, so MOVE or UP events
         * without a preceding DOWN are ignored.
         */
        private Stroke currentStroke;

        DrawingView(Context context) {
            super(context);
        }

        boolean isEmpty() {
            return strokes.isEmpty();
        }

        void undo() {
            if (!strokes.isEmpty()) {
                // Removes the stroke that was added most recently.
                strokes.remove(strokes.size() - 1);
                invalidate();
            }
        }

        void clearAll() {
            strokes.clear();
            invalidate();
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    // A stroke joins the list on touch-down, so a tap without movement still
                    // counts for isEmpty. With round caps, the lineTo added on ACTION_UP at the
                    // same point draws a dot.
                    currentStroke = new Stroke();
                    currentStroke.path.moveTo(event.getX(), event.getY());
                    currentStroke.paint.setColor(COLORS[selectedColor]);
                    currentStroke.paint.setStyle(Paint.Style.STROKE);
                    currentStroke.paint.setStrokeCap(Paint.Cap.ROUND);
                    currentStroke.paint.setStrokeJoin(Paint.Join.ROUND);
                    currentStroke.paint.setStrokeWidth(AndroidUtilities.dp(WIDTHS[selectedWidth]));
                    strokes.add(currentStroke);
                    // Stops parent views from intercepting the gesture partway through a stroke.
                    getParent().requestDisallowInterceptTouchEvent(true);
                    invalidate();
                    return true;
                case MotionEvent.ACTION_MOVE:
                    if (currentStroke != null) {
                        // Historical samples batched into this event are added first and in order,
                        // so fast strokes follow the finger instead of jumping straight to the
                        // latest point.
                        int count = event.getHistorySize();
                        for (int a = 0; a < count; a++) {
                            currentStroke.path.lineTo(event.getHistoricalX(a), event.getHistoricalY(a));
                        }
                        currentStroke.path.lineTo(event.getX(), event.getY());
                        invalidate();
                    }
                    return true;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    if (currentStroke != null) {
                        currentStroke.path.lineTo(event.getX(), event.getY());
                        currentStroke = null;
                        invalidate();
                    }
                    return true;
            }
            // Returning true for every action keeps this view the target of the whole gesture.
            return true;
        }

        @Override
        protected void onDraw(Canvas canvas) {
            for (int i = 0; i < strokes.size(); i++) {
                Stroke stroke = strokes.get(i);
                canvas.drawPath(stroke.path, stroke.paint);
            }
        }

        /**
         * Pairs a path with a paint that is configured once at ACTION_DOWN; the anti-alias flag
         * smooths the stroke edges.
         */
        private class Stroke {
            final Path path = new Path();
            final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        }
    }
}
