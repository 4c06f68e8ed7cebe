/*
 * Supplies the JniZero.Natives implementation. get() returns an installed test instance when
 * present; otherwise it returns a new JniZeroJni whose setJniClassLoader passes the loader to the
 * GEN_JNI entry point.
 */
package org.solvitra;

class JniZeroJni implements JniZero.Natives {

    private static JniTestInstanceHolder sOverride;

    public static JniZero.Natives get() {
        if (sOverride != null && sOverride.value != null) {
            return (JniZero.Natives) sOverride.value;
        }

        return new JniZeroJni();
    }

    public static void setInstanceForTesting(JniZero.Natives instance) {
        // The holder is created on the first call, and setting null afterwards makes get() build
        // real instances again.
        if (sOverride == null) {
            sOverride = JniTestInstanceHolder.create();
        }
        sOverride.value = instance;
    }

    @Override
    public void setJniClassLoader(ClassLoader classLoader) {
        GEN_JNI.org_jni_1zero_JniZero_setJniClassLoader(classLoader);
    }
}
