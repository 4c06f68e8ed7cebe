/*
 * Supplies the CommonApis.Natives implementation. get() returns an installed test instance when
 * present; otherwise it returns a new object whose methods pass their pointer arguments unchanged
 * to the matching GEN_JNI static entry points.
 */
package org.solvitra;

class CommonApisJni implements CommonApis.Natives {

    private static JniTestInstanceHolder sOverride;

    public static CommonApis.Natives get() {
        if (sOverride != null && sOverride.value != null) {
            return (CommonApis.Natives) sOverride.value;
        }

        return new CommonApisJni();
    }

    public static void setInstanceForTesting(CommonApis.Natives instance) {
        // The holder is created on first use, and setting null later brings back the real
        // implementation because get() also checks value.
        if (sOverride == null) {
            sOverride = JniTestInstanceHolder.create();
        }
        sOverride.value = instance;
    }

    @Override
    public void deleteDeleterBasePtr(long ptr, long basePtr) {
        GEN_JNI.org_jni_1zero_CommonApis_deleteDeleterBasePtr(ptr, basePtr);
    }

    @Override
    public void releaseRawPtr(long ptr) {
        GEN_JNI.org_jni_1zero_CommonApis_releaseRawPtr(ptr);
    }
}
