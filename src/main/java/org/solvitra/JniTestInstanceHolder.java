/*
 * Holds the Natives instance that a test installs in place of the JNI entry points.
 */
package org.solvitra;

final class JniTestInstanceHolder {
    Object value;

    static JniTestInstanceHolder create() {
        return new JniTestInstanceHolder();
    }
}
