/*
 * Converts between JniPtr wrappers and raw addresses, mapping null to 0 and 0 to null. Any
 * non-null wrapper passed in must extend JniPtrImplBase, or the cast fails.
 */
package org.solvitra;

public final class JniZeroInternal {
    private JniZeroInternal() {}

    public static long getNativePtr(JniPtr<?> jniPtr) {
        if (jniPtr == null) {
            return 0;
        }
        return ((JniPtrImplBase<?>) jniPtr).getNativePtr();
    }

    public static JniRawPtr<?> createRawPtr(long nativePtr) {
        if (nativePtr == 0) {
            return null;
        }
        return new JniRawPtrImpl<>(nativePtr);
    }
}
