/*
 * Stand-in for the generated JNI entry points of the native library, which is not part of this
 * tree. It keeps what native code would keep: the class loader it is given and the pointers
 * released.
 */
package org.solvitra;

import java.util.HashSet;

public final class GEN_JNI {
    private static final HashSet<Long> released = new HashSet<>();
    private static ClassLoader classLoader;

    private GEN_JNI() {}

    public static synchronized void org_jni_1zero_CommonApis_deleteDeleterBasePtr(long ptr, long basePtr) {
        released.add(ptr);
        released.add(basePtr);
    }

    public static synchronized void org_jni_1zero_CommonApis_releaseRawPtr(long ptr) {
        released.add(ptr);
    }

    public static synchronized void org_jni_1zero_JniZero_setJniClassLoader(ClassLoader loader) {
        classLoader = loader;
    }
}
