/*
 * Builds and shows a bottom sheet about speech-to-text privacy, and supplies a reusable learn-more
 * link text. show() stacks an animated Hero banner, a title, a subtitle, three icon-and-text rows
 * made by hint() and a dismiss button inside a width-capped vertical column. Hero is a view that
 * redraws itself every frame. Each onDraw derives all motion from the uptime clock, draws
 * scrolling waveform bars and crawling words into an offscreen layer that is faded at the edges,
 * then paints pulsing blobs, orbiting motes and the mic disc on top. Only the blob state and the
 * last frame time carry over between frames.
 */
package org.telegram.ui.Dictation;

import static org.telegram.messenger.AndroidUtilities.dp;
import static org.telegram.messenger.AndroidUtilities.dpf2;
import static org.telegram.messenger.LocaleController.getString;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.PorterDuffXfermode;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.graphics.ColorUtils;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.R;
import org.telegram.ui.ActionBar.BottomSheet;
import org.telegram.ui.ActionBar.Theme;
import org.telegram.ui.Components.BlobDrawable;
import org.telegram.ui.Components.ColoredImageSpan;
import org.telegram.ui.Components.LayoutHelper;
import org.telegram.ui.Stars.StarGiftSheet;
import org.telegram.ui.Stories.recorder.ButtonWithCounterView;

/**
 * Holds only static helpers and the Hero view; it keeps no state of its own.
 */
public class SpeechPrivacySheet {

    /**
     * Uses the featured-stickers add-button color as the hero accent.
     */
    public static void show(Context context, Theme.ResourcesProvider resourcesProvider) {
        show(context, resourcesProvider, Theme.key_featuredStickers_addButton);
    }

    public static void show(Context context, Theme.ResourcesProvider resourcesProvider, int accentId) {
        // One-slot holder so the button's click lambda can reach the sheet, which is created only
        // at the end of this method; until then the slot is null, which is why the listener checks
        // it.
        final BottomSheet[] sheet = new BottomSheet[1];

        LinearLayout content = new LinearLayout(context) {
            @Override
            protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
                // Width is forced to exactly the smaller of dp(400) and the offered size, so on
                // wide screens the column stays narrow; height is left to the children.
                super.onMeasure(
                        MeasureSpec.makeMeasureSpec(Math.min(dp(400), MeasureSpec.getSize(widthMeasureSpec)), MeasureSpec.EXACTLY),
                        heightMeasureSpec
                );
            }
        };
        content.setOrientation(LinearLayout.VERTICAL);

        // The hero gets a fixed 120dp height, and all its drawing centers on the view's middle, so
        // changing this height moves every animated element.
        Hero hero = new Hero(context, resourcesProvider, accentId);
        content.addView(hero, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, 120, Gravity.CENTER_HORIZONTAL, 0, 16, 0, 10));

        TextView title = new TextView(context);
        title.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
        title.setTextColor(Theme.getColor(Theme.key_dialogTextBlack, resourcesProvider));
        title.setTypeface(AndroidUtilities.bold());
        title.setGravity(Gravity.CENTER_HORIZONTAL);
        title.setText(getString(R.string.SpeechToTextPrivacyTitle));
        content.addView(title, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT, Gravity.CENTER_HORIZONTAL, 32, 0, 32, 9));

        TextView sub = new TextView(context);
        sub.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
        sub.setTextColor(Theme.getColor(Theme.key_windowBackgroundWhiteGrayText2, resourcesProvider));
        sub.setGravity(Gravity.CENTER_HORIZONTAL);
        sub.setText(getString(R.string.SpeechToTextPrivacySubtitle));
        content.addView(sub, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT, Gravity.CENTER_HORIZONTAL, 32, 0, 32, 25));

        int textColor = Theme.getColor(Theme.key_dialogTextBlack, resourcesProvider);
        content.addView(hint(context, resourcesProvider, R.drawable.speech_privacy_lock, textColor,
                getString(R.string.SpeechToTextPrivacyFully), getString(R.string.SpeechToTextPrivacyFullyText)),
                LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT, Gravity.FILL_HORIZONTAL, 32, 0, 32, 16)
        );
        content.addView(hint(context, resourcesProvider, R.drawable.speech_privacy_cube, textColor,
                getString(R.string.SpeechToTextPrivacyModels), getString(R.string.SpeechToTextPrivacyModelsText)),
                LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT, Gravity.FILL_HORIZONTAL, 32, 0, 32, 16)
        );
        content.addView(hint(context, resourcesProvider, R.drawable.speech_privacy_download, textColor,
                getString(R.string.SpeechToTextPrivacyLanguages), getString(R.string.SpeechToTextPrivacyLanguagesText)),
                LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT, Gravity.FILL_HORIZONTAL, 32, 0, 32, 16)
        );

        ButtonWithCounterView button = new ButtonWithCounterView(context, resourcesProvider).setRound();
        button.setText(StarGiftSheet.replaceUnderstood(getString(R.string.Understood)), false);
        button.setOnClickListener(v -> {
            if (sheet[0] != null)
                sheet[0].dismiss();
        });
        content.addView(button, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, 48, 14, 18, 14, 0));

        // The width-capped column sits in a FrameLayout so it is centered horizontally when the
        // sheet is wider than dp(400).
        FrameLayout frameLayout = new FrameLayout(context);
        frameLayout.addView(content, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT, Gravity.CENTER_HORIZONTAL));
        sheet[0] = new BottomSheet.Builder(context, false, resourcesProvider)
            .setCustomView(frameLayout, Gravity.TOP | Gravity.CENTER_HORIZONTAL)
            .show();
        // Called after show(), once the sheet exists, so the navigation bar takes the dialog
        // background color.
        sheet[0].fixNavigationBarKey(Theme.key_dialogBackground);
    }

    /**
     * Returns the localized learn-more text with its tagged part colored and clickable (run fires
     * on tap), and with a '>' placeholder swapped for a small tinted arrow icon.
     */
    public static CharSequence learnMore(Runnable run) {
        SpannableStringBuilder learnMore = AndroidUtilities.replaceSingleTag(
            getString(R.string.SpeechToTextLearnMoreLink),
            Theme.key_windowBackgroundWhiteBlueText4, 0,
            run
        );
        // Single-character carrier for the arrow image span, which is drawn at dp(18) size and
        // dp(11) width and shifted dp(5) to the left.
        SpannableString arr = new SpannableString(">");
        ColoredImageSpan span = new ColoredImageSpan(R.drawable.msg_arrowright);
        span.setColorKey(Theme.key_windowBackgroundWhiteBlueText4);
        span.setSize(dp(18));
        span.setWidth(dp(11));
        span.setTranslateX(-dp(5));
        arr.setSpan(span, 0, arr.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        SpannableStringBuilder i = AndroidUtilities.replaceCharSequence(">", learnMore, arr);
        // Each clickable span is re-set from its own start to the very end of the text, so
        // everything after the link's start, including the arrow when it follows, responds to
        // taps. The second value read is the span's flags, not a position, and it is passed back
        // as flags.
        ClickableSpan[] spans = i.getSpans(0, i.length(), ClickableSpan.class);
        for (ClickableSpan s : spans) {
            int start = i.getSpanStart(s);
            int end = i.getSpanFlags(s);
            i.removeSpan(s);
            i.setSpan(s, start, i.length(), end);
        }
        return i;
    }

    /**
     * Builds one explanation row: a 24dp icon at the top left, and a bold title above gray body
     * text in a column indented 41dp, so the text clears the icon by 17dp.
     */
    private static FrameLayout hint(Context context, Theme.ResourcesProvider resourcesProvider, int res, int color, CharSequence title, CharSequence text) {
        FrameLayout layout = new FrameLayout(context);
        ImageView imageView = new ImageView(context);
        // SRC_IN keeps the icon's shape but replaces its colors with the given color.
        imageView.setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN));
        imageView.setImageResource(res);
        layout.addView(imageView, LayoutHelper.createFrame(24, 24, Gravity.TOP | Gravity.LEFT, 0, 8, 0, 0));

        LinearLayout lay = new LinearLayout(context);
        lay.setOrientation(LinearLayout.VERTICAL);
        TextView titleView = new TextView(context);
        titleView.setTextColor(Theme.getColor(Theme.key_dialogTextBlack, resourcesProvider));
        titleView.setTypeface(AndroidUtilities.bold());
        // Pixels taken from dp(14) give the same size as 14 dip.
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, dp(14));
        titleView.setText(title);
        lay.addView(titleView, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT, 0, 2.6f, 0, 0));
        TextView textView = new TextView(context);
        textView.setTextColor(Theme.getColor(Theme.key_windowBackgroundWhiteGrayText2, resourcesProvider));
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, dp(14));
        textView.setText(text);
        lay.addView(textView, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT, 0, 2.6f, 0, 0));
        layout.addView(lay, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT, Gravity.TOP | Gravity.FILL_HORIZONTAL, 41, 0, 0, 0));
        return layout;
    }

    /**
     * Animated banner; because onDraw ends by invalidating, it keeps redrawing for as long as it
     * is drawn at all.
     */
    public static class Hero extends View {
        public Hero(Context context, Theme.ResourcesProvider resourcesProvider) {
            this(context, resourcesProvider, Theme.key_featuredStickers_addButton);
        }

        /**
         * Colors are resolved once here into final fields, so a theme change after construction
         * does not reach this instance.
         */
        public Hero(Context context, Theme.ResourcesProvider resourcesProvider, int accentId) {
            super(context);
            this.accent     = Theme.getColor(accentId, resourcesProvider);
            // dayHero is true when the window background has perceived brightness of at least 0.5.
            // It selects darker words and motes, fainter blobs and no glow under the crosses.
            this.dayHero    = AndroidUtilities.computePerceivedBrightness(Theme.getColor(Theme.key_windowBackgroundWhite, resourcesProvider)) >= .5f;
            this.textColor  = Theme.getColor(Theme.key_dialogTextBlack, resourcesProvider);
            // Filled mic disc.
            circle.setColor(accent);
            wave.setStyle(Paint.Style.STROKE);
            wave.setStrokeWidth(dpf2(1.6f));
            // Waveform bar (the speech waveform left of the mic).
            bar.setColor(accent);
            bar.setStrokeCap(Paint.Cap.ROUND);
            bar.setStrokeWidth(dpf2(3f));
            // Traveling "speech-to-text" words (flow rightward away from the mic).
            wordsPaint.setTextSize(AndroidUtilities.dp(17));
            // mutate() gives this view its own drawable state, so the white filter does not tint
            // other users of the same resource.
            mic = context.getResources().getDrawable(R.drawable.input_mic_pressed).mutate();
            mic.setColorFilter(new PorterDuffColorFilter(0xffffffff, PorterDuff.Mode.SRC_IN)); // white glyph on the accent disc
            // DST_IN mask that blanks the edges so the content fades in/out.
            wordsMaskPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
        }

        // Text color for the travelling words: accent pushed toward contrast so
        // it stays legible on light and dark themes.
        private int wordsColor() {
            return dayHero
                ? ColorUtils.blendARGB(accent, 0xff000000, 0.18f)
                : ColorUtils.blendARGB(accent, 0xffffffff, 0.22f);
        }

        private final Paint circle = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint wave = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint bar = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint wordsMaskPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint dot = new Paint(Paint.ANTI_ALIAS_FLAG);
        // Fake "speech to text" words flowing rightward away from the mic.
        private final TextPaint wordsPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        private final android.graphics.Path barPath = new android.graphics.Path();
        private final Paint barStrokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        /**
         * Number of motes drawn each frame; each index has fixed random values, so this count sets
         * both density and per-frame cost.
         */
        private static final int DOTS = 96;
        /**
         * The separator is appended so that tiled copies of the demo text read as one continuous
         * strip.
         */
        private final String TEXT = getString(R.string.SpeechToTextPrivacyDemo) + " · ";
        private final Drawable mic;
        private final int accent, textColor;
        private final boolean dayHero;

        // Blobs pulsing behind the mic, driven by amplitude that follows the fake speech pattern.
        private final BlobDrawable big = new BlobDrawable(12, 0xffffffff);
        private final BlobDrawable tiny = new BlobDrawable(11, 0xffffffff);
        /**
         * Cached shaders, rebuilt when the width changes; wordsFadeW is the width they were built
         * for.
         */
        private LinearGradient wordsTint, wordsFade;
        private int wordsFadeW;
        /**
         * Uptime of the previous frame, 0 before the first; used only to feed frame deltas to the
         * blobs.
         */
        private long lastMs;
        /**
         * Speeds in dp per second: WORDS_SPEED moves the words, SPEED moves the bars and also
         * drives the blob amplitude input.
         */
        private static final float WORDS_SPEED = 55f;
        private static final float SPEED = 36.30f;

        // Quasi-random but band-limited envelope so the bars flow
        // continuously in place, like they're reacting to an endless stream of speech.
        private static float envelope(float t) {
            // Each sine is mapped to 0..1 and the weights add up to 1, so the sum stays in 0..1;
            // the final scale maps it to 0.18..1. As a result a bar is never shorter than dp(5) +
            // 0.18·dp(24), about dp(9.3), and never taller than dp(29).
            float a = (float) Math.sin(t * 0.021f) * .5f + .5f;
            float b = (float) Math.sin(t * 0.053f + 1.7f) * .5f + .5f;
            float c = (float) Math.sin(t * 0.113f + 0.4f) * .5f + .5f;
            return (.45f * a + .35f * b + .20f * c) * .82f + .18f;
        }

        @Override
        protected void onDraw(Canvas canvas) {
            int w = getWidth(), h = getHeight();
            // Nothing is drawn before layout; this return also skips invalidate(), so the frame
            // loop runs only once a draw sees a nonzero width.
            if (w <= 0) return;
            // Seconds of uptime modulo 1000, which keeps products such as scroll small. All motion
            // below is a function of this value, not of the number of frames drawn.
            float time = (SystemClock.uptimeMillis() % 1000000) / 1000f;
            float cx = w / 2f, cy = h / 2f;
            // Mic disc radius; bars, blobs and motes all measure from it.
            final float R = dp(36);
            // Continuous scroll: every phase decays by the same distance bars travel, so in
            // bar-space the pattern sits still and never resets.
            final float scroll = time * dp(SPEED);
            // Bars end where the blob starts; the words start after the blob ends.
            final float textStart = cx - R - dp(6), blobRight = cx + R + dp(10);

            // --- speech waveform: thin vertical bars flowing rightward toward the blob,
            // bending around it and breaking into motes right before it.
            int hero = canvas.saveLayer(0, 0, w, h, null); // offscreen so the final DST_IN mask cuts the canvas clean
            final float step = dp(6);
            // The first bar lies within one step left of textStart, offset by scroll mod step, and
            // bars repeat leftward until past the left edge. With step 18px and scroll 100px the
            // offset is 10, so bars sit at textStart-8, -26, -44 and so on.
            for (float bx = textStart - step + scroll % step; bx > -step; bx -= step) {
                // bx advances with scroll, so bx - scroll stays the same for a given bar. Its
                // height from envelope(phase) therefore travels with the bar instead of changing
                // as it moves.
                float phase = bx - scroll;
                float rel = textStart - bx;                                    // distance left of the blob
                // Example: a bar dp(17) left of textStart gets enter 0.5, which gives an alpha
                // factor of 0.6 and a height factor of 0.75.
                float enter = Math.max(0, Math.min(1, rel / dp(34)));          // 0 at the blob → 1 far left
                float tallen = dp(5) + dp(24) * envelope(phase);
                // Bars dim and shrink as they near the blob.
                float a = 0.2f + 0.8f * enter;
                tallen *= 0.5f + 0.5f * enter;
                bar.setAlpha((int) (255 * a));
                // Bars farther than 0.35·dp(34), about dp(11.9), from textStart are drawn as lines
                // or arcs; closer ones are replaced by motes.
                if (enter > 0.35f) {
                    // bend the bar into an arc around the mic as it nears the blob
                    float conv = Math.max(0, Math.min(1, 1f - rel / dp(30)));
                    // Smoothstep; conv is zero for bars at least dp(30) away, so bending happens
                    // only between about dp(11.9) and dp(30) from textStart. At rel = dp(15), conv
                    // is 0.5 both before and after smoothing.
                    conv = conv * conv * (3f - 2f * conv);
                    if (conv < 0.01f) {
                        canvas.drawLine(bx, cy - tallen / 2f, bx, cy + tallen / 2f, bar);
                    } else {
                        float rr = Math.max(dp(8), cx - bx);                   // arm radius
                        barPath.rewind();
                        final int SEG = 8;
                        // Nine points are each blended by conv between the straight bar at x = bx
                        // and the point at arc length ddy along a circle of radius rr around the
                        // center, measured from its leftmost point.
                        for (int s = 0; s <= SEG; s++) {
                            float f = s / (float) SEG - 0.5f;                  // -0.5..0.5
                            float ddy = f * tallen, sy = cy + ddy;
                            float tx = cx - rr * (float) Math.cos(ddy / rr);
                            float ty = cy +  rr * (float) Math.sin(ddy / rr);
                            float px = bx + (tx - bx) * conv;                  // partial convergence
                            float py = sy + (ty - cy - ddy) * conv;
                            if (s == 0) barPath.moveTo(px, py);
                            else barPath.lineTo(px, py);
                        }
                        // The shared bar paint, alpha included, is copied into a round-jointed
                        // stroke paint, so bar's own settings stay as they are for the next bar.
                        barStrokePaint.set(bar);
                        barStrokePaint.setStyle(Paint.Style.STROKE);
                        barStrokePaint.setStrokeCap(Paint.Cap.ROUND);
                        barStrokePaint.setStrokeJoin(Paint.Join.ROUND);
                        canvas.drawPath(barPath, barStrokePaint);
                    }
                } else {
                    // DISPERSE: right before the blob the bar breaks into a few
                    // little motes scattering away.
                    float blast = 1f - enter / 0.35f;                          // 1 at the blob → 0
                    float k = blast * blast * (3f - 2f * blast);               // smooth
                    // The bar's alpha is saved because each mote rescales it, and it is restored
                    // after the loop.
                    float baseR = bar.getAlpha();
                    // The mote radius starts at half the 3dp stroke and shrinks to half of that as
                    // k reaches 1, with a floor of dp(0.8).
                    float sr = Math.max(dpf2(.8f), bar.getStrokeWidth() / 2f * (1f - k * .50f));
                    for (int s = 0; s < 5; s++) {
                        // Five motes, at t2 = -1, -0.5, 0, 0.5 and 1. Signum is 0 for the middle
                        // mote, so it moves only sideways and by jitter, and it fades out
                        // completely at k = 1 while the others keep 40% of the alpha.
                        float t2 = s / 4f * 2f - 1f;                           // -1..1
                        float sgn = Math.signum(t2);
                        float speed = dp(10) + dp(6) * Math.abs(t2);
                        float jitter = (float) Math.sin(phase * 0.37f + s * 2.1f) * dp(1.5f);
                        float sy = cy + t2 * (tallen / 2f) + sgn * k * speed + jitter * k;
                        float sx = bx + dp(4) * k * (.6f + Math.abs(t2) * .4f);
                        float fa = t2 == 0 ? (1f - k) : (1f - .6f * k);        // middle mote fades fastest
                        bar.setAlpha((int) (baseR * fa));
                        canvas.drawCircle(sx, sy, sr, bar);
                    }
                    bar.setAlpha((int) baseR);
                }
            }

            // --- "speech to text" words crawling to the right of the blob ---
            if (wordsTint == null || wordsFadeW != w) {
                wordsTint = new LinearGradient(blobRight, 0, blobRight + 1, 0, wordsColor(), wordsColor() , Shader.TileMode.CLAMP);
                wordsPaint.setShader(wordsTint);
            }
            canvas.save();
            canvas.clipRect(blobRight, 0, w, h);
            float tw = wordsPaint.measureText(TEXT);
            // ascent is negative, so this baseline centers the glyph box vertically on cy.
            float ty = cy - (wordsPaint.ascent() + wordsPaint.descent()) / 2f;
            float tph = time * dp(WORDS_SPEED);
            // Tiling starts one text width, minus the scrolled remainder, left of blobRight +
            // dp(4), so the clipped strip never shows a gap. As tph grows the copies move right
            // and wrap every tw. With tw 300px and tph 450px, the first copy starts 150px left of
            // that point.
            for (float x = blobRight + dp(4) - (tw - tph % tw); x < w; x += tw)
                canvas.drawText(TEXT, x, ty, wordsPaint);
            canvas.restore();

            // --- mask the whole hero: strips fade out toward each edge, the middle stays opaque ---
            if (wordsFade == null || wordsFadeW != w) {
                // The width is recorded only here, after both width checks have run for this
                // frame.
                wordsFadeW = w;
                // Alpha rises from 0 at the left edge to full at 22% of the width, then falls back
                // to 0 from 78% on; for w = 1000 the opaque span is 220..780px.
                wordsFade = new LinearGradient(0, 0, w, 0,
                    new int[]{ 0x00000000, 0xff000000, 0xff000000, 0x00000000 },
                    new float[]{0f, .22f, .78f, 1f}, Shader.TileMode.CLAMP);
                wordsMaskPaint.setShader(wordsFade);
                wordsTint = new LinearGradient(blobRight, 0, blobRight + 1, 0, wordsColor(), wordsColor(), Shader.TileMode.CLAMP);
                wordsPaint.setShader(wordsTint);
            }
            // Drawn with DST_IN into the layer saved above, so only the bars and words get the
            // edge fade; everything after restoreToCount is drawn unmasked.
            canvas.drawRect(0, 0, w, h, wordsMaskPaint);
            canvas.restoreToCount(hero);

            long now = SystemClock.uptimeMillis();
            // Frame delta in ms for the blobs: 16 on the first frame and capped at 64, so a long
            // pause between frames feeds them at most 64 ms.
            long dt = lastMs == 0 ? 16 : Math.min(64, now - lastMs);
            lastMs = now;

            // one-time blob init + recolor (light fill over an accent disc).
            if (big.minRadius == 0) {
                // Runs while big.minRadius is 0. The radii set here are positive, so this happens
                // once, on the first drawn frame; the muted alphas are 20/32 on light backgrounds
                // and 48/72 on dark.
                tiny.minRadius = R + dp(1);  tiny.maxRadius = R + dp(1) + dp(12) * BlobDrawable.FORM_SMALL_MAX;
                big.minRadius  = R + dp(7);  big.maxRadius  = R + dp(7)  + dp(12) * BlobDrawable.FORM_BIG_MAX;
                tiny.generateBlob(); big.generateBlob();
                // muted fills so the noisy orbs stay calm behind the mic, not a pulsing flash
                big.paint.setColor(ColorUtils.setAlphaComponent(accent, dayHero ? 20 : 48));
                tiny.paint.setColor(ColorUtils.setAlphaComponent(accent, dayHero ? 32 : 72));
            }
            // amplitude follows the same envelope as the bars so the blob pulses with them
            float amp = envelope(-scroll) * 0.6f + 0.25f;
            // envelope ranges over 0.18..1, so amp stays within about 0.36..0.85.
            // envelope(-scroll) is the same height input as the bar currently passing x = 0.
            big.setValue(amp, true);
            tiny.setValue(amp, false);
            // Each frame sets the target, steps amplitude by dt, then reshapes each blob from its
            // new amplitude before drawing.
            big.updateAmplitude(dt);
            tiny.updateAmplitude(dt);
            big.update(big.amplitude, .5f);
            tiny.update(tiny.amplitude, .5f);
            // soft scale pulse on the amplitude
            canvas.save();
            // The scale grows with amplitude about the view center, so the blob swells evenly
            // around the mic disc.
            float bs = BlobDrawable.SCALE_BIG_MIN + big.amplitude * 0.5f;
            canvas.scale(bs, bs, cx, cy);
            big.draw(cx, cy, canvas, big.paint);
            canvas.restore();
            canvas.save();
            float ts = BlobDrawable.SCALE_SMALL_MIN + tiny.amplitude * 0.5f;
            canvas.scale(ts, ts, cx, cy);
            tiny.draw(cx, cy, canvas, tiny.paint);
            canvas.restore();

            for (int i = 0; i < DOTS; i++) {
                // per-particle pseudo-random values in 0..1
                float r1 = (float) (Math.abs(Math.sin(i * 78.233) * 43758.5453) % 1.0);
                float r2 = (float) (Math.abs(Math.sin(i * 12.9898 + 4.1) * 43758.5453) % 1.0);
                // Each mote runs one cycle in 2.4 to 4.0 seconds. The r2·7 s offset puts motes out
                // of step, and ph is the 0..1 position within the cycle.
                float speed = 2.4f + r1 * 1.6f;
                float t = (time + r2 * 7f) / speed;
                float ph = t - (float) Math.floor(t);
                // side chooses whether the mote sweeps above or below the blob.
                float side = r2 > .5f ? 1f : -1f;
                float x, y;
                if (ph < .55f) {
                    // BIRTH: the mote starts next to the bars, then sweeps around the
                    // blob along an arc that tightens toward its edge.
                    float p = ph / .55f;
                    float e = p * p;                                       // easeInQuad
                    // The spawn radius shrinks from up to R + dp(56) down to R + dp(4) as e goes
                    // from 0 to 1. The angle starts at π, left of center, and turns by side, with
                    // the vertical extent flattened to 62..82%.
                    float spawnR = R + dp(4) + (dp(34) + dp(18) * r1) * (1f - e);
                    float ang = 3.1415927f + (1.25f * e + .15f) * side * 3.1415927f * (.6f + r1 * .4f);
                    x = cx + spawnR * (float) Math.cos(ang);
                    y = cy - spawnR * (float) Math.sin(ang) * (.62f + r1 * .2f);
                    // blend in from the spawn point right next to the bars
                    float sx = textStart - dp(2) - dp(10) * r1;
                    float sy = cy + side * (dp(2) + dp(12) * r2);
                    // Over the first 35% of birth the position eases from a point just left of
                    // textStart to the arc point, so motes seem to come off the bars.
                    float t2 = Math.min(1f, p / .35f);
                    t2 = t2 * t2 * (3f - 2f * t2);                       // ease in AND out
                    x = sx + (x - sx) * t2;
                    y = sy + (y - sy) * t2;
                } else {
                    // FADE INTO WORDS: the mote leaves the blob edge along a short arc,
                    // then falls into the travelling words band.
                    float u = (ph - .55f) / .45f;
                    // u runs 0..1 over the last 45% of the cycle. The arc widens from R + dp(3) to
                    // R + dp(19) as its angle returns to 0, right of center. Then u² pulls the
                    // mote toward a point in the words band near blobRight, using ty from the
                    // words pass.
                    float e = 1f - (1f - u) * (1f - u);                 // easeOutQuad shapes the arc
                    float arcR = R + dp(3) + dp(16) * e;
                    float ang = side * (1f - e) * .55f * 3.1415927f;      // launch off the hero edge
                    float bx2 = cx + arcR * (float) Math.cos(ang);
                    float by2 = cy - arcR * (float) Math.sin(ang) * .7f;
                    // landing point inside the words band
                    float wx = blobRight + dp(8) + dp(26) * r1;           // landing x
                    float wy = ty - dp(6) + dp(4) * (r2 - .5f);
                    float t2 = u * u;                                              // easeInQuad toward the words
                    x = bx2 + (wx - bx2) * t2;
                    y = by2 + (wy - by2) * t2;
                }
                // life is sin(π·ph) and peaks mid-cycle; in the second stage it also falls
                // linearly to half. At ph = 0.775, u is 0.5 and life is about 0.649 × 0.75 ≈ 0.49.
                float env = (float) Math.sin(ph * Math.PI);
                float life;
                if (ph < .55f) life = env;
                else {
                    float u = (ph - .55f) / .45f;
                    life = env * (1f - .5f * u);
                }
                // per-particle color: blend between accent and a deeper/lighter shade of it
                int shade;
                if (dayHero) shade = 0xff000000;   // deepen toward near-black for contrast on light
                else         shade = 0xffffffff;   // lighten toward white for contrast on dark
                dot.setColor(dayHero ? ColorUtils.blendARGB(accent, shade, r2 * .15f)
                                      : ColorUtils.blendARGB(accent, shade, .12f + r2 * .25f));
                // only the bigger particles get a cross of lines; the small motes stay round
                boolean streak = r1 > .87f;
                // Motes with r1 above 0.87, about 13% of indices, are drawn as trembling crosses
                // with sparkle fixed at dp(1.1); the others get a radius of dp(0.5) to dp(1.1)
                // from r1.
                float sparkle = streak ? dpf2(1.1f) : dpf2(.5f) + dpf2(.6f) * r1;
                if (streak) {
                    // slight shimmer so the lines tremble instead of sitting frozen
                    float shimmer = .6f + .4f * (float) Math.sin(time * 6f + i);
                    // soft glow under each cross (trembling with it), withheld on light themes
                    if (!dayHero) {
                        dot.setAlpha((int) (70f * life * shimmer));
                        canvas.drawCircle(x, y, sparkle * 3.2f, dot);
                    }
                    // The cross lines use dot's stroke width, and the round dot below is still
                    // drawn for every mote, crosses included.
                    dot.setAlpha((int) (255 * life * shimmer));
                    dot.setStrokeWidth(dpf2(.6f));
                    float arm = sparkle * 3f * shimmer;          // modest length, fine weight
                    canvas.drawLine(x - arm, y, x + arm, y, dot);
                    canvas.drawLine(x, y - arm, x, y + arm, dot);
                }
                // Dot alpha scales with life and with a per-mote factor between 45% and 100% taken
                // from r1.
                dot.setAlpha((int) (255 * life * (.45f + r1 * .55f)));
                canvas.drawCircle(x, y, sparkle, dot);
            }

            // --- microphone disc ---
            canvas.drawCircle(cx, cy, R, circle);
            int ms = dp(30);
            // The glyph is fitted into a dp(30) square centered on the disc and drawn last, above
            // the blobs and motes.
            mic.setBounds((int) (cx - ms / 2f), (int) (cy - ms / 2f), (int) (cx + ms / 2f), (int) (cy + ms / 2f));
            mic.draw(canvas);

            // Requests the next frame every time; this is what keeps the animation running.
            invalidate();
        }
    }
}
