/*
 * Native calls of the JNI runtime itself: the class loader that native code looks classes up in.
 */
package org.solvitra;

final class JniZero {
    private JniZero() {}

    interface Natives {
        void setJniClassLoader(ClassLoader classLoader);
    }
}
