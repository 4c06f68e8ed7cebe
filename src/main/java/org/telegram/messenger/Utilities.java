/*
 * Shared background queues, the app's random source and small callback types.
 */
package org.telegram.messenger;

import java.security.SecureRandom;

public class Utilities {

    public static final SecureRandom random = new SecureRandom();
    public static final DispatchQueue globalQueue = new DispatchQueue("globalQueue");

    /** Blurs the (mutable) bitmap in place: a box blur of the radius run twice each way. */
    public static void stackBlurBitmap(android.graphics.Bitmap bitmap, int radius) {
        int w = bitmap.getWidth(), h = bitmap.getHeight();
        int[] pixels = new int[w * h], line = new int[Math.max(w, h)];
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
        for (int pass = 0; pass < 4; pass++) {
            boolean rows = pass % 2 == 0;
            int count = rows ? h : w, length = rows ? w : h;
            for (int i = 0; i < count; i++) {
                for (int j = 0; j < length; j++) {
                    line[j] = pixels[rows ? i * w + j : j * w + i];
                }
                for (int j = 0; j < length; j++) {
                    int a = 0, r = 0, g = 0, b = 0, n = 0;
                    // The window is clamped at the edges and n counts the samples actually taken,
                    // e.g. radius 2 at j = 0 averages 3 pixels, not 5.
                    for (int k = Math.max(0, j - radius); k <= Math.min(length - 1, j + radius); k++, n++) {
                        // The unsigned shift gives alpha as 0 to 255; a signed shift would make it
                        // negative for opaque pixels.
                        a += line[k] >>> 24;
                        r += (line[k] >> 16) & 0xff;
                        g += (line[k] >> 8) & 0xff;
                        b += line[k] & 0xff;
                    }
                    // Integer division truncates each channel's average.
                    pixels[rows ? i * w + j : j * w + i] = (a / n) << 24 | (r / n) << 16 | (g / n) << 8 | b / n;
                }
            }
        }
        bitmap.setPixels(pixels, 0, w, 0, 0, w, h);
    }

    /** The MD5 of the string's UTF-8 bytes, as 32 lowercase hex digits. */
    public static String MD5(String md5) {
        try {
            byte[] digest = java.security.MessageDigest.getInstance("MD5").digest(md5.getBytes(java.nio.charset.StandardCharsets.UTF_8));
            // BigInteger with signum 1 reads the digest as positive, and %032x pads it with
            // leading zeros to 32 digits.
            return String.format("%032x", new java.math.BigInteger(1, digest));
        } catch (java.security.NoSuchAlgorithmException e) {
            // Every Java platform must provide MD5, so this is not expected to happen.
            throw new IllegalStateException(e);
        }
    }

    public interface Callback<T> {
        void run(T arg);
    }

    public interface Callback2<T, T2> {
        void run(T arg, T2 arg2);
    }

    public interface Callback3<T, T2, T3> {
        void run(T arg, T2 arg2, T3 arg3);
    }

    /**
     * NaN passes through unchanged, because both Math.min and Math.max return NaN for it.
     */
    public static float clamp01(float value) {
        return Math.max(0f, Math.min(1f, value));
    }

    public interface CallbackReturn<A, R> {
        R run(A arg);
    }
}
