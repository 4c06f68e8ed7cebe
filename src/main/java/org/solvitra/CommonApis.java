/*
 * Native calls shared by all generated bindings: freeing raw pointers and deleter base pointers.
 */
package org.solvitra;

final class CommonApis {
    private CommonApis() {}

    interface Natives {
        void deleteDeleterBasePtr(long ptr, long basePtr);

        void releaseRawPtr(long ptr);
    }
}
