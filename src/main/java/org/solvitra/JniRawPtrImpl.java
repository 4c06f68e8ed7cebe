/*
 * Concrete raw pointer wrapper. getNativePtr() rejects use after release, and release() acts only
 * once: it destroys the tracker, zeroes the stored address, then hands the old address to the
 * static releaser if one is installed.
 */
package org.solvitra;

/**
 * Implementation of JniRawPtr that notifies its tracker and the raw pointer releaser on release.
 */
class JniRawPtrImpl<T extends JniTypeToken> extends JniPtrImplBase<T> implements JniRawPtr<T> {
    final Tracker mTracker;

    JniRawPtrImpl(long nativePtr) {
        this(nativePtr, null);
    }

    JniRawPtrImpl(long nativePtr, String msg) {
        super(nativePtr);
        // A tracker is created only if a TrackerFactory is installed when this object is built;
        // installing one later does not affect existing instances.
        mTracker = sTrackerFactory != null ? sTrackerFactory.create(this, msg) : null;
    }

    @Override
    public long getNativePtr() {
        if (mNativePtr == 0) {
            throw new IllegalStateException(
                    "Safe JNI Pointer violation: Attempted to use a JniRawPtr after it has already"
                            + " been released.");
        }
        return mNativePtr;
    }

    @Override
    public void release() {
        if (mNativePtr != 0) {
            if (mTracker != null) {
                mTracker.destroy();
            }
            // The address is copied and cleared before the releaser runs, so a second release()
            // finds 0 and does nothing.
            long ptrToRelease = mNativePtr;
            mNativePtr = 0;

            if (sRawPtrReleaser != null) {
                sRawPtrReleaser.release(ptrToRelease);
            }
        }
    }
}
