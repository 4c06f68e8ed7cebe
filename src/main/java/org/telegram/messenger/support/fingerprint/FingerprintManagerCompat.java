/*
 * The support package's FingerprintManagerCompat: passes the calls on to the
 * platform FingerprintManager (none below API 23 or without the service), so a device's sensor,
 * or the host's simulated one, answers.
 */
package org.telegram.messenger.support.fingerprint;

import android.content.Context;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.Handler;

import androidx.core.os.CancellationSignal;

/**
 * FingerprintManager is deprecated on newer API levels; the wrapper still uses it directly.
 */
@SuppressWarnings("deprecation")
public final class FingerprintManagerCompat {

    /**
     * Null below API 23 or when the system has no such service; every method checks it first.
     */
    private final FingerprintManager manager;

    private FingerprintManagerCompat(Context context) {
        manager = Build.VERSION.SDK_INT >= 23 ? context.getSystemService(FingerprintManager.class) : null;
    }

    /**
     * Builds a new wrapper on each call; nothing is cached.
     */
    public static FingerprintManagerCompat from(Context context) {
        return new FingerprintManagerCompat(context);
    }

    /**
     * Gives false when there is no manager, so callers treat a missing service like missing
     * hardware.
     */
    public boolean isHardwareDetected() {
        return manager != null && manager.isHardwareDetected();
    }

    public boolean hasEnrolledFingerprints() {
        return manager != null && manager.hasEnrolledFingerprints();
    }

    /**
     * With no manager it returns without calling the callback. The crypto argument is not passed
     * on (null goes to the platform), and the androidx cancellation signal is unwrapped to the
     * platform one.
     */
    public void authenticate(CryptoObject crypto, int flags, CancellationSignal cancel, AuthenticationCallback callback, Handler handler) {
        if (manager == null) {
            return;
        }
        manager.authenticate(null, cancel != null ? (android.os.CancellationSignal) cancel.getCancellationSignalObject() : null, flags,
                new FingerprintManager.AuthenticationCallback() {
                    @Override
                    public void onAuthenticationError(int errorCode, CharSequence errString) {
                        callback.onAuthenticationError(errorCode, errString);
                    }

                    @Override
                    public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {
                        // The platform result is replaced by an empty AuthenticationResult, so any
                        // crypto object it held is dropped.
                        callback.onAuthenticationSucceeded(new AuthenticationResult());
                    }

                    @Override
                    public void onAuthenticationFailed() {
                        callback.onAuthenticationFailed();
                    }
                }, handler);
    }

    /** No crypto is used by the app; callers pass null. */
    public static final class CryptoObject {
    }

    public static final class AuthenticationResult {
    }

    /**
     * Each method is an empty default, so a subclass overrides only the events it needs; platform
     * help messages are not forwarded to it.
     */
    public abstract static class AuthenticationCallback {

        public void onAuthenticationError(int errMsgId, CharSequence errString) {
        }

        public void onAuthenticationSucceeded(AuthenticationResult result) {
        }

        public void onAuthenticationFailed() {
        }
    }
}
