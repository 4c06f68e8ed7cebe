/*
 * Shared base for JNI pointer wrappers. It holds the native address and leaves checked access to
 * subclasses through getNativePtr(). Equality and hashing use the address alone, so two wrappers
 * over the same pointer compare equal.
 */
package org.solvitra;

/** Base implementation of smart pointer wrappers */
abstract class JniPtrImplBase<T extends JniTypeToken> implements JniPtr<T> {
    /**
     * The releaser frees through the native CommonApis; the tracker hook stays null unless
     * assigned elsewhere, and JniRawPtrImpl skips tracker creation while it is null.
     */
    static RawPtrReleaser sRawPtrReleaser = ptr -> CommonApisJni.get().releaseRawPtr(ptr);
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
