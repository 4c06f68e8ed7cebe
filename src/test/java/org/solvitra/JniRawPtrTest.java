/*
 * The JNI pointer runtime: a raw pointer's release() frees it through the native CommonApis once.
 */
package org.solvitra;

import org.junit.Test;

import java.util.ArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

public class JniRawPtrTest {

    @Test
    public void releaseFreesOnceAndBlocksLaterUse() {
        ArrayList<Long> freed = new ArrayList<>();
        // The fake natives record each pointer handed to releaseRawPtr, so the test can count
        // native frees.
        CommonApisJni.setInstanceForTesting(new CommonApis.Natives() {
            @Override
            public void deleteDeleterBasePtr(long ptr, long basePtr) {
            }

            @Override
            public void releaseRawPtr(long ptr) {
                freed.add(ptr);
            }
        });
        JniRawPtr<?> ptr = JniZeroInternal.createRawPtr(42);
        assertEquals(42, JniZeroInternal.getNativePtr(ptr));
        ptr.release();
        // The second release must not reach the natives again: freed holds exactly one entry, 42.
        ptr.release();
        assertEquals(1, freed.size());
        assertEquals(42L, (long) freed.get(0));
        // After release the address can no longer be read, and asking for it throws
        // IllegalStateException.
        assertThrows(IllegalStateException.class, () -> JniZeroInternal.getNativePtr(ptr));
        // A zero address gives no wrapper at all.
        assertNull(JniZeroInternal.createRawPtr(0));
    }
}
