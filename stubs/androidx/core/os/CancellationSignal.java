/*
 * Stand-in for androidx's CancellationSignal (androidx is not on Maven Central): wraps the
 * platform signal so a pending fingerprint request can be cancelled.
 */
package androidx.core.os;

public final class CancellationSignal {

    private final android.os.CancellationSignal signal = new android.os.CancellationSignal();

    public void cancel() {
        signal.cancel();
    }

    public Object getCancellationSignalObject() {
        return signal;
    }
}
