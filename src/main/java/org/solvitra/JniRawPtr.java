/*
 * Interface for native pointer wrappers that are freed by an explicit release() call.
 * createForTesting builds a JniRawPtrImpl whose release() destroys any tracker and zeroes the
 * address, but never calls the static raw pointer releaser.
 */
package org.solvitra;

/**
 * A smart pointer wrapper interface for Native Pointers whose lifecycle is managed manually
 * through release().
 */
public interface JniRawPtr<T extends JniTypeToken> extends JniPtr<T> {
    public static <T extends JniTypeToken> JniRawPtr<T> createForTesting(long nativePtr) {
        return new JniRawPtrImpl<T>(nativePtr) {
            @Override
            public void release() {
                if (mNativePtr != 0) {
                    if (mTracker != null) {
                        mTracker.destroy();
                    }
                    mNativePtr = 0;
                }
            }
        };
    }

    void release();
}
