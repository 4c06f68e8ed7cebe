/*
 * Keeps a decoy PIN as a salted SHA-256 hex string in a private preferences file, and shows a
 * full-screen dialog built from a LuxGramDecoyView. Callers check input with matches, which needs
 * both a stored PIN and an equal hash. activate marks a decoy session, onAppPaused ends it, and
 * onResumed then dismisses the dialog when no session is active. showDecoy and hideDecoy share the
 * single decoyDialog field, so only one decoy dialog is tracked at a time.
 */
package org.telegram.messenger;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.Window;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import org.telegram.ui.LuxGramDecoyView;

public final class LuxGramDecoy {

    private static final String PREF_FILE = "luxgram_decoy";
    private static final String KEY_PIN = "decoy_pin_hash";

    /**
     * Volatile so a value written by activate or onAppPaused is seen by any thread that reads
     * isSessionActive.
     */
    private static volatile boolean sessionActive;

    private LuxGramDecoy() {}

    private static SharedPreferences prefs() {
        return ApplicationLoader.applicationContext.getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE);
    }

    /**
     * A missing or empty stored hash counts as no PIN, and so does any error while reading
     * preferences.
     */
    public static boolean hasPin() {
        try {
            return !TextUtils.isEmpty(prefs().getString(KEY_PIN, null));
        } catch (Throwable e) {
            return false;
        }
    }

    /**
     * Only the hash is kept, written asynchronously through apply; a null pin becomes the text
     * "null" through string concatenation in sha256.
     */
    public static void setPin(String pin) {
        try {
            prefs().edit().putString(KEY_PIN, sha256(pin)).apply();
        } catch (Throwable e) {
            FileLog.e(e);
        }
    }

    public static void clearPin() {
        try {
            prefs().edit().remove(KEY_PIN).apply();
        } catch (Throwable e) {
            FileLog.e(e);
        }
    }

    /**
     * Returns false when nothing is stored or reading fails; otherwise the result depends only on
     * whether the two hex strings are equal.
     */
    public static boolean checkPin(String pin) {
        try {
            String stored = prefs().getString(KEY_PIN, null);
            return stored != null && stored.equals(sha256(pin));
        } catch (Throwable ignore) {
            return false;
        }
    }

    /**
     * The null check runs before hashing, so a null input is rejected instead of being compared as
     * the text "null".
     */
    public static boolean matches(String input) {
        return input != null && hasPin() && checkPin(input);
    }

    // Salted SHA-256, hex encoded
    private static String sha256(String value) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256")
                    .digest((value + ":luxgram_decoy").getBytes(StandardCharsets.UTF_8));
            // Each byte becomes two lowercase hex digits, high nibble first; masking with 0xF
            // drops sign extension, so byte 0xAB (-85) gives 'a' then 'b', and the 32-byte digest
            // becomes 64 characters.
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                sb.append(Character.forDigit((b >> 4) & 0xF, 16));
                sb.append(Character.forDigit(b & 0xF, 16));
            }
            return sb.toString();
        } catch (Throwable e) {
            FileLog.e(e);
            return "";
        }
    }

    public static void activate() {
        sessionActive = true;
    }

    public static boolean isSessionActive() {
        return sessionActive;
    }

    /**
     * Once this clears the flag, the next onResumed dismisses the decoy unless activate runs in
     * between.
     */
    public static void onAppPaused() {
        sessionActive = false;
    }

    public static void onResumed(Activity activity) {
        if (!sessionActive) {
            hideDecoy();
        }
    }

    private static Dialog decoyDialog;

    /**
     * Returns early for a missing or finishing activity, or when the tracked dialog is already
     * showing, so repeated calls never stack dialogs; a tracked dialog that is not showing is
     * dismissed through hideDecoy first.
     */
    public static void showDecoy(Activity activity) {
        try {
            if (activity == null || activity.isFinishing()) {
                return;
            }
            if (decoyDialog != null && decoyDialog.isShowing()) {
                return;
            }
            hideDecoy();

            final LuxGramDecoyView decoyView = new LuxGramDecoyView(activity);
            Dialog d = new Dialog(activity, android.R.style.Theme_Black_NoTitleBar);
            d.setContentView(decoyView);
            // Because the dialog cannot be cancelled, only the key listener below decides what
            // back does; other keys return false and keep their default handling.
            d.setCancelable(false);
            // Back leaves an open fake chat, otherwise sends the app to background
            d.setOnKeyListener((dialog, keyCode, event) -> {
                // Acting only on ACTION_UP makes one back press trigger one action instead of one
                // each for down and up.
                if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
                    try {
                        if (decoyView.isInChatState()) {
                            decoyView.goBackToList();
                        } else {
                            activity.moveTaskToBack(true);
                        }
                    } catch (Throwable t) {
                        FileLog.e(t);
                    }
                    return true;
                }
                return false;
            });
            try {
                Window w = d.getWindow();
                if (w != null) {
                    // -1 is MATCH_PARENT for width and height, which stretches the window over the
                    // whole screen.
                    w.setLayout(-1, -1);
                }
            } catch (Throwable ignore) {}
            // The field is assigned before show, so hideDecoy can still reach the dialog if show
            // throws.
            decoyDialog = d;
            d.show();
        } catch (Throwable e) {
            FileLog.e(e);
        }
    }

    public static void hideDecoy() {
        try {
            Dialog d = decoyDialog;
            // The field is cleared before dismiss, so a failing dismiss still leaves no tracked
            // dialog and the next showDecoy builds a new one.
            decoyDialog = null;
            if (d != null) {
                try {
                    d.dismiss();
                } catch (Throwable ignore) {}
            }
        } catch (Throwable e) {
            FileLog.e(e);
        }
    }

    /**
     * One immutable row of the fake list: a display name, an ARGB colour, a time label and the
     * message lines in order.
     */
    public static final class FakeChat {
        public final String name;
        public final int color;
        public final String time;
        public final String[] thread;

        public FakeChat(String name, int color, String time, String[] thread) {
            this.name = name;
            this.color = color;
            this.time = time;
            this.thread = thread;
        }
    }

    /**
     * A new array is built on every call, so changes a caller makes to it never reach later calls.
     */
    public static FakeChat[] fakeChats() {
        return new FakeChat[] {
                new FakeChat("مامان", 0xFF8E6BB8, "۱۴:۳۲",
                        new String[] {
                                "سلام عزیزم، شام چی بپزم؟",
                                "هرچی راحتی مامان",
                                "پس کوکو سبزی می‌زنم"
                        }),
                new FakeChat("شرکت آریا", 0xFF5B8DB8, "۱۱:۰۵",
                        new String[] {
                                "فردا جلسه ساعت ۱۰ حتماً باشید",
                                "چشم، پیگیری می‌کنم"
                        }),
                new FakeChat("پیک رحیمی", 0xFF6BAF7E, "دیروز",
                        new String[] {
                                "بسته رو تحویل دادم ممنون",
                                "ممنون از شما"
                        }),
                new FakeChat("گروه خانواده", 0xFFB85B6B, "دیروز",
                        new String[] {
                                "سلام خوبید؟",
                                "سلام، ممنون شما خوبید؟",
                                "الحمدلله"
                        }),
                new FakeChat("بانک ملت", 0xFF9A7B4F, "شنبه",
                        new String[] {
                                "مانده حساب شما: ۲,۴۵۰,۰۰۰ تومان"
                        }),
                new FakeChat("آرایشگاه نیلوفر", 0xFF7E8DA8, "پنجشنبه",
                        new String[] {
                                "نوبت شما برای شنبه ساعت ۵ رزرو شد"
                        })
        };
    }
}
