/*
 * Puts the opening of selected chats behind a numeric PIN, with an optional fingerprint prompt.
 * Persistent state lives in SharedPreferences: a hex digest of the PIN and the locked dialog ids
 * stored as strings. The in-memory sessionUnlocked set records chats opened since the last
 * onAppPaused. maybeLock is the entry point: it checks isLocked and the session set, then after a
 * delay calls showGate. showGate shows a non-cancellable dialog where the Done button, the
 * keyboard action key or a recognised fingerprint call unlockSession and dismiss it, and the close
 * button finishes the chat fragment. setPin and checkPin both go through sha256, so a stored
 * digest and an entered PIN compare as equal hex strings.
 */
package org.telegram.messenger;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.GradientDrawable;
import android.text.InputType;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.os.CancellationSignal;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HashSet;
import java.util.Set;

import org.telegram.messenger.support.fingerprint.FingerprintManagerCompat;
import org.telegram.ui.ActionBar.AlertDialog;
import org.telegram.ui.ActionBar.BaseFragment;

/**
 * App-lock for selected chats. Stores a salted SHA-256 hash of the PIN and the set of locked
 * dialog ids in SharedPreferences {@code luxgram_privacy}. A locked chat can only be opened once
 * the correct PIN (or fingerprint) is given this session; {@link #onAppPaused} re-locks every chat.
 * With no PIN set, unlocking is not required.
 */
public final class LuxGramChatLock {

    /**
     * Preference file shared by the PIN digest and the locked-dialog set.
     */
    private static final String PREF_FILE = "luxgram_privacy";
    /**
     * Stores the hex digest from sha256, never the raw PIN.
     */
    private static final String KEY_PIN = "chat_lock_pin";
    /**
     * String set of dialog ids written in decimal form by String.valueOf.
     */
    private static final String KEY_DIALOGS = "chat_lock_dialogs";

    /** Chats the user has unlocked in the current session. */
    private static final HashSet<Long> sessionUnlocked = new HashSet<>();

    /**
     * No instances; all state is static.
     */
    private LuxGramChatLock() {
    }

    private static SharedPreferences prefs() {
        return ApplicationLoader.applicationContext.getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE);
    }

    public static boolean hasPin() {
        try {
            // A missing or empty value counts as no PIN, and a read error does too. Either way
            // isLocked returns false for every chat.
            return !TextUtils.isEmpty(prefs().getString(KEY_PIN, null));
        } catch (Throwable t) {
            return false;
        }
    }

    public static void setPin(String pin) {
        try {
            // Replaces any earlier digest; chats already in sessionUnlocked stay unlocked.
            prefs().edit().putString(KEY_PIN, sha256(pin)).apply();
        } catch (Throwable t) {
            FileLog.e(t);
        }
    }

    public static boolean checkPin(String pin) {
        try {
            String stored = prefs().getString(KEY_PIN, null);
            // Returns false when no PIN was ever stored; otherwise it compares the digest of the
            // entered text with the stored one.
            return stored != null && stored.equals(sha256(pin));
        } catch (Throwable t) {
            return false;
        }
    }

    private static String sha256(String pin) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            // A fixed suffix is appended to the PIN and the result is UTF-8 encoded before
            // hashing. Changing the suffix or the encoding would make every stored PIN stop
            // matching.
            byte[] dig = md.digest((pin + ":luxgram").getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : dig) {
                // Each byte becomes two lowercase hex digits, high nibble first. The & 0xf masks
                // away sign extension: byte -1 gives (b >> 4) & 0xf = 15 and b & 0xf = 15, so
                // "ff". The 32 digest bytes give 64 characters.
                sb.append(Character.forDigit((b >> 4) & 0xf, 16));
                sb.append(Character.forDigit(b & 0xf, 16));
            }
            return sb.toString();
        } catch (Throwable t) {
            FileLog.e(t);
            return "";
        }
    }

    public static Set<String> lockedDialogIds() {
        try {
            // The set returned by getStringSet must not be modified in place, so callers that edit
            // it copy it first, as toggleLocked does.
            return prefs().getStringSet(KEY_DIALOGS, new HashSet<>());
        } catch (Throwable t) {
            return new HashSet<>();
        }
    }

    public static boolean isLocked(long did) {
        // No PIN means no chat is locked, whatever ids are stored. A dialog id of 0 is never
        // locked.
        return hasPin() && did != 0 && lockedDialogIds().contains(String.valueOf(did));
    }

    public static void toggleLocked(long did, boolean lock) {
        try {
            // Edits a copy and writes a new set instance back. Adding an id that is already
            // present, or removing one that is absent, leaves the set unchanged.
            Set<String> ids = new HashSet<>(lockedDialogIds());
            String key = String.valueOf(did);
            if (lock) {
                ids.add(key);
            } else {
                ids.remove(key);
            }
            prefs().edit().putStringSet(KEY_DIALOGS, ids).apply();
        } catch (Throwable t) {
            FileLog.e(t);
        }
    }

    public static int lockedCount() {
        // Counts stored ids even when no PIN is set, so it can be larger than the number of chats
        // isLocked reports.
        return lockedDialogIds().size();
    }

    /** Mark a chat as unlocked for this session (called after a correct PIN entry). */
    public static void unlockSession(long did) {
        // Ids stay here until onAppPaused clears the set; they are never saved to preferences.
        sessionUnlocked.add(did);
    }

    /** Re-lock everything when the app goes to the background. */
    public static void onAppPaused() {
        sessionUnlocked.clear();
    }

    /** If {@code did} is locked and not yet unlocked this session, present the PIN gate. */
    public static void maybeLock(BaseFragment fragment, long did) {
        try {
            if (fragment == null || fragment.getParentActivity() == null) return;
            // Returns quietly for unlocked chats, for chats already opened this session, and when
            // no PIN exists.
            if (!isLocked(did) || sessionUnlocked.contains(did)) return;
            // Defer the gate so it shows on top of the opened chat.
            AndroidUtilities.runOnUIThread(() -> {
                try {
                    showGate(fragment, did);
                } catch (Throwable t2) {
                    FileLog.e(t2);
                }
            }, 350);
        } catch (Throwable t) {
            FileLog.e(t);
        }
    }

    private static void showGate(BaseFragment fragment, long did) {
        Activity activity = fragment.getParentActivity();
        AlertDialog.Builder builder = new AlertDialog.Builder(activity, fragment.getResourceProvider());
        builder.setTitle(LocaleController.getString(R.string.LuxGramChatLockTitle));
        builder.setMessage(LocaleController.getString(R.string.LuxGramChatLockEnter));

        EditText input = new EditText(activity);
        input.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
        // Asks for a numeric keypad with masked digits.
        input.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        input.setMaxLines(1);
        int pad = AndroidUtilities.dp(20);
        int vpad = pad / 2;
        input.setPadding(pad, vpad, pad, vpad);
        input.setTextColor(0xFFF7F0DF);
        input.setHintTextColor(0x99B9AD95);
        GradientDrawable ibg = new GradientDrawable();
        ibg.setCornerRadius(AndroidUtilities.dp(12));
        ibg.setColor(0x1AFFFFFF);
        ibg.setStroke(AndroidUtilities.dp(1), 0x59F4D27A);
        input.setBackground(ibg);

        final TextView status = new TextView(activity);
        status.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
        status.setTextColor(0xFFB9AD95);
        status.setGravity(Gravity.CENTER);

        LinearLayout box = new LinearLayout(activity);
        box.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams lp1 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp1.setMargins(0, AndroidUtilities.dp(10), 0, 0);
        box.addView(input, lp1);
        LinearLayout.LayoutParams lp2 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp2.setMargins(0, AndroidUtilities.dp(10), 0, 0);
        box.addView(status, lp2);

        // The holder adds an 8 dp margin around the input-and-status column inside the dialog.
        FrameLayout holder = new FrameLayout(activity);
        FrameLayout.LayoutParams flp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP);
        flp.setMargins(AndroidUtilities.dp(8), AndroidUtilities.dp(8), AndroidUtilities.dp(8), AndroidUtilities.dp(8));
        holder.addView(box, flp);
        builder.setView(holder);

        builder.setPositiveButton(LocaleController.getString(R.string.Done), (dialog, which) -> {
            try {
                // Trimming means surrounding spaces do not cause a mismatch. A wrong PIN clears
                // the field and shows the error in the status line.
                if (checkPin(input.getText().toString().trim())) {
                    unlockSession(did);
                    dialog.dismiss();
                } else if (LuxGramDecoy.matches(input.getText().toString().trim())) {
                    // The decoy PIN leaves the chat and shows the fake chat list instead.
                    dialog.dismiss();
                    fragment.finishFragment();
                    LuxGramDecoy.activate();
                    LuxGramDecoy.showDecoy(activity);
                } else {
                    input.setText("");
                    status.setText(LocaleController.getString(R.string.LuxGramChatLockWrong));
                }
            } catch (Throwable t) {
                FileLog.e(t);
            }
        });
        builder.setNegativeButton(LocaleController.getString(R.string.LuxGramChatLockClose), (dialog, which) -> {
            try {
                // Closing the gate finishes the chat fragment itself, so the locked chat is left
                // rather than shown.
                fragment.finishFragment();
            } catch (Throwable t) {
                FileLog.e(t);
            }
        });

        AlertDialog dialog = builder.create();
        // Non-cancellable, so back presses and outside taps cannot dismiss it; only a button or an
        // unlock closes it.
        dialog.setCancelable(false);
        dialog.show();

        // --- fingerprint (OS prompt) alongside the PIN; whichever the user satisfies first unlocks ---
        final CancellationSignal[] cancelRef = new CancellationSignal[1];
        // Cancelling on any dismiss stops the system fingerprint listener once the PIN unlocks or
        // the chat is closed.
        dialog.setOnDismissListener(d -> {
            try {
                CancellationSignal c = cancelRef[0];
                if (c != null) {
                    c.cancel();
                }
            } catch (Throwable ignored) { }
        });
        try {
            FingerprintManagerCompat fm = FingerprintManagerCompat.from(ApplicationLoader.applicationContext);
            // Without sensor hardware or enrolled fingerprints the gate is PIN-only and the status
            // line starts empty.
            if (fm.isHardwareDetected() && fm.hasEnrolledFingerprints()) {
                status.setText(LocaleController.getString(R.string.LuxGramChatLockFpHint));
                cancelRef[0] = new CancellationSignal();
                // Authenticates with no crypto object, flags 0 and no handler. Each callback posts
                // to the UI thread before touching views or the session set.
                fm.authenticate(null, 0, cancelRef[0], new FingerprintManagerCompat.AuthenticationCallback() {
                    @Override
                    public void onAuthenticationSucceeded(FingerprintManagerCompat.AuthenticationResult result) {
                        AndroidUtilities.runOnUIThread(() -> {
                            unlockSession(did);
                            try {
                                dialog.dismiss();
                            } catch (Throwable ignored) { }
                        });
                    }

                    @Override
                    public void onAuthenticationError(int errMsgId, CharSequence errString) {
                        AndroidUtilities.runOnUIThread(() -> {
                            try {
                                // Shows the system's error text, using an empty string when it is
                                // null.
                                status.setText(errString == null ? "" : errString.toString());
                            } catch (Throwable ignored) { }
                        });
                    }

                    @Override
                    public void onAuthenticationFailed() {
                        AndroidUtilities.runOnUIThread(() -> {
                            try {
                                // Called when a fingerprint is read but not recognised; the system
                                // keeps listening, so the user can retry or enter the PIN.
                                status.setText(LocaleController.getString(R.string.LuxGramChatLockWrong));
                            } catch (Throwable ignored) { }
                        });
                    }
                }, null);
            }
        } catch (Throwable t) {
            FileLog.e(t);
        }

        // The keyboard's action key submits the PIN as well.
        input.setOnEditorActionListener((v, actionId, event) -> {
            try {
                if (checkPin(input.getText().toString().trim())) {
                    unlockSession(did);
                    dialog.dismiss();
                } else if (LuxGramDecoy.matches(input.getText().toString().trim())) {
                    // The decoy PIN leaves the chat and shows the fake chat list instead.
                    dialog.dismiss();
                    fragment.finishFragment();
                    LuxGramDecoy.activate();
                    LuxGramDecoy.showDecoy(activity);
                } else {
                    input.setText("");
                    status.setText(LocaleController.getString(R.string.LuxGramChatLockWrong));
                }
            } catch (Throwable t) {
                FileLog.e(t);
            }
            return true;
        });
    }
}
