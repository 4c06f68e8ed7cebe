/*
 * Screen metrics and main-thread helpers used across the app.
 */
package org.telegram.messenger;

import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;

/**
 * Holds process-wide screen metrics and small UI, text and file helpers that reach the app through
 * ApplicationLoader's context. The metrics are captured once, when the class loads. If the context
 * is not set by then, density stays 1 and displaySize stays 0 by 0, so dp gives unscaled values
 * and getMinTabletSide gives 0. Main-thread work goes through one Handler on the main looper:
 * runOnUIThread queues to it and cancelRunOnUIThread removes from that same queue.
 */
public class AndroidUtilities {

    public static float density = 1;
    public static android.graphics.Point displaySize = new android.graphics.Point();
    public static int statusBarHeight = 0;
    public static int navigationBarHeight = 0;
    private static final Handler uiHandler = new Handler(Looper.getMainLooper());

    static {
        // Guards against the class loading before onCreate has stored the context. In this class
        // the metrics are read only here.
        if (ApplicationLoader.applicationContext != null) {
            density = ApplicationLoader.applicationContext.getResources().getDisplayMetrics().density;
            android.util.DisplayMetrics metrics = ApplicationLoader.applicationContext.getResources().getDisplayMetrics();
            displaySize.set(metrics.widthPixels, metrics.heightPixels);
        }
    }

    public static final android.graphics.RectF rectTmp = new android.graphics.RectF();
    private static final java.util.HashMap<String, Typeface> typefaces = new java.util.HashMap<>();

    /** The font of an asset path, cached; the system medium font when the app ships none there. */
    public static Typeface getTypeface(String assetPath) {
        // Locking on the map makes the lookup and the insert one step, so concurrent callers
        // create each path's typeface once. A failed asset load caches the fallback under that
        // path, so the asset is not tried again.
        synchronized (typefaces) {
            Typeface typeface = typefaces.get(assetPath);
            if (typeface == null) {
                try {
                    typeface = Typeface.createFromAsset(ApplicationLoader.applicationContext.getAssets(), assetPath);
                } catch (Exception e) {
                    typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL);
                }
                typefaces.put(assetPath, typeface);
            }
            return typeface;
        }
    }

    /** Seconds as m:ss (or h:mm:ss); withHours always shows the hours. */
    public static String formatDuration(int seconds, boolean withHours) {
        // Example: 3725 seconds gives h=1, m=2, s=5, so "1:02:05". 125 seconds with withHours
        // false gives "2:05".
        int h = seconds / 3600, m = seconds / 60 % 60, s = seconds % 60;
        return h > 0 || withHours ? String.format(java.util.Locale.US, "%d:%02d:%02d", h, m, s) : String.format(java.util.Locale.US, "%d:%02d", m, s);
    }

    public static float dpf2(float value) {
        return value == 0 ? 0 : density * value;
    }

    public static float lerp(float a, float b, float f) {
        return a + f * (b - a);
    }

    public static int lerp(int a, int b, float f) {
        // The cast truncates toward zero, so lerp(0, 10, 0.55f) computes 5.5 and returns 5.
        return (int) (a + f * (b - a));
    }

    /** Whether the screen is a tablet's: its smallest width is 600dp or more. */
    public static boolean isTablet() {
        return ApplicationLoader.applicationContext.getResources().getConfiguration().smallestScreenWidthDp >= 600;
    }

    /** The shorter side of the screen, in px (the chat takes the whole screen on a tablet too). */
    public static int getMinTabletSide() {
        return Math.min(displaySize.x, displaySize.y);
    }

    public static void removeFromParent(android.view.View view) {
        if (view != null && view.getParent() instanceof android.view.ViewGroup) {
            ((android.view.ViewGroup) view.getParent()).removeView(view);
        }
    }

    public static int dp(float value) {
        if (value == 0) {
            return 0;
        }
        // Rounds up, so at density 1.5 dp(1) is ceil(1.5)=2. Negative values round toward zero:
        // dp(-1) is -1.
        return (int) Math.ceil(density * value);
    }

    public static Typeface bold() {
        return Typeface.DEFAULT_BOLD;
    }

    /** The text with each **part** shown bold (the stars dropped). */
    /** The part of str between ** marks coloured (colorKey) and, with a runnable, clickable; the marks dropped. */
    public static android.text.SpannableStringBuilder replaceSingleTag(String str, int colorKey, int type, Runnable runnable) {
        // Only the first pair of ** marks counts, and with fewer than two marks the text comes
        // back unchanged. Example: "a**bc**d" gives start 1 and end 5, and the text becomes
        // "abcd". The span runs from 1 to end-2=3, covering "bc", because removing the first marks
        // shifted everything after them left by 2.
        int start = str.indexOf("**"), end = start < 0 ? -1 : str.indexOf("**", start + 2);
        if (end < 0) {
            return new android.text.SpannableStringBuilder(str);
        }
        android.text.SpannableStringBuilder out = new android.text.SpannableStringBuilder(str.substring(0, start) + str.substring(start + 2, end) + str.substring(end + 2));
        int color = org.telegram.ui.ActionBar.Theme.getColor(colorKey);
        // With a runnable, updateDrawState only sets the colour, so the clickable part is drawn
        // without the default link styling.
        out.setSpan(runnable == null ? new android.text.style.ForegroundColorSpan(color) : new android.text.style.ClickableSpan() {
            @Override
            public void onClick(android.view.View widget) {
                runnable.run();
            }

            @Override
            public void updateDrawState(android.text.TextPaint ds) {
                ds.setColor(color);
            }
        }, start, end - 2, android.text.Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return out;
    }

    /** source with the first occurrence of what replaced by with (spans kept). */
    public static android.text.SpannableStringBuilder replaceCharSequence(String what, CharSequence source, CharSequence with) {
        android.text.SpannableStringBuilder out = new android.text.SpannableStringBuilder(source);
        // Matches against the plain text of source and replaces only the first occurrence. When
        // what is absent, an unchanged copy is returned.
        int at = source.toString().indexOf(what);
        if (at >= 0) {
            out.replace(at, at + what.length(), with);
        }
        return out;
    }

    /** The colour's perceived brightness, 0 (black) to 1 (white). */
    public static float computePerceivedBrightness(int color) {
        // The three weights sum to 1, so white gives 1, black gives 0 and pure green gives about
        // 0.715.
        return (android.graphics.Color.red(color) * 0.2126f + android.graphics.Color.green(color) * 0.7152f + android.graphics.Color.blue(color) * 0.0722f) / 255f;
    }

    public static android.text.SpannableStringBuilder replaceTags(String str) {
        android.text.SpannableStringBuilder out = new android.text.SpannableStringBuilder();
        // The -1 limit keeps trailing empty pieces, so the pieces alternate plain and bold.
        // "x**y**" splits into "x", "y" and "", and only the odd-indexed piece "y" gets the bold
        // span. With an unpaired final ** everything after it is bold.
        String[] parts = str.split("\\*\\*", -1);
        for (int i = 0; i < parts.length; i++) {
            int start = out.length();
            out.append(parts[i]);
            if (i % 2 == 1) {
                out.setSpan(new android.text.style.StyleSpan(Typeface.BOLD), start, out.length(), 0);
            }
        }
        return out;
    }

    public static void runOnUIThread(Runnable runnable) {
        runOnUIThread(runnable, 0);
    }

    public static void runOnUIThread(Runnable runnable, long delay) {
        // Runs inline only when no delay is asked and the caller is already on the main thread.
        // Otherwise the runnable is queued, so a zero delay from a background thread runs after
        // work already queued.
        if (delay == 0 && Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            uiHandler.postDelayed(runnable, delay);
        }
    }

    public static void hideKeyboard(android.view.View view) {
        if (view != null) {
            android.view.inputmethod.InputMethodManager imm = (android.view.inputmethod.InputMethodManager) view.getContext().getSystemService(android.content.Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    public static void addToClipboard(CharSequence str) {
        android.content.ClipboardManager clipboard = (android.content.ClipboardManager) ApplicationLoader.applicationContext.getSystemService(android.content.Context.CLIPBOARD_SERVICE);
        clipboard.setPrimaryClip(android.content.ClipData.newPlainText("label", str));
    }

    public static final android.view.animation.DecelerateInterpolator decelerateInterpolator = new android.view.animation.DecelerateInterpolator();

    /** Copies src over dst; false when src can't be read. */
    public static boolean copyFile(java.io.File src, java.io.File dst) throws Exception {
        // Returns false only when src does not exist. Any other failure comes out of the copy as
        // an exception.
        if (!src.exists()) {
            return false;
        }
        java.nio.file.Files.copy(src.toPath(), dst.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        return true;
    }

    public static byte[] getStringBytes(String src) {
        return src.getBytes(java.nio.charset.StandardCharsets.UTF_8);
    }

    public static void cancelRunOnUIThread(Runnable runnable) {
        // Only removes runnables still waiting in the queue. One that runOnUIThread ran inline is
        // already done.
        uiHandler.removeCallbacks(runnable);
    }

    public static void showKeyboard(android.view.View view) {
        android.view.inputmethod.InputMethodManager manager = (android.view.inputmethod.InputMethodManager) view.getContext().getSystemService(android.content.Context.INPUT_METHOD_SERVICE);
        manager.showSoftInput(view, android.view.inputmethod.InputMethodManager.SHOW_IMPLICIT);
    }
}
