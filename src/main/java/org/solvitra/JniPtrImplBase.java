/*
 * Shared base for JNI pointer wrappers. It holds the native address and leaves checked access to
 * subclasses through getNativePtr(). Equality and hashing use the address alone, so two wrappers
 * over the same pointer compare equal.
 */
package org.solvitra;

/** Base implementation of smart pointer wrappers */
abstract class JniPtrImplBase<T extends JniTypeToken> implements JniPtr<T> {
    /**
     * These static hooks stay null unless assigned elsewhere, and JniRawPtrImpl skips tracker
     * creation or the release call while they are null.
     */
    static RawPtrReleaser sRawPtrReleaser;
    static TrackerFactory sTrackerFactory;

    long mNativePtr;

    interface TrackerFactory {
        Tracker create(Object obj, String msg);
    }

    interface Tracker {
        void destroy();
    }

    // Releases a raw native pointer
    interface RawPtrReleaser {
        void release(long ptr);
    }

    JniPtrImplBase(long nativePtr) {
        mNativePtr = nativePtr;
    }

    abstract long getNativePtr();

    @Override
    public boolean equals(Object obj) {
        return obj instanceof JniPtrImplBase && mNativePtr == ((JniPtrImplBase<?>) obj).mNativePtr;
    }

    @Override
    public int hashCode() {
        return Long.hashCode(mNativePtr);
    }
}
