/*
 * Static helpers for long arithmetic, string handling and disposing of resources. floorDiv(long,
 * long) does floor division and addExact(long, long) does overflow-checked addition. The String
 * helpers trim trailing whitespace, parse a long by passing the whole string range and the radix
 * on, and repeat a string a given number of times. close(Object) closes or releases an object
 * according to its runtime type, sends executors to the shutdown-and-wait helper, and throws
 * IllegalArgumentException for any other type.
 */
package org.solvitra;

import android.content.ContentProviderClient;
import android.content.res.TypedArray;
import android.drm.DrmManagerClient;
import android.media.MediaDrm;
import android.media.MediaMetadataRetriever;
import android.os.Build;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.TimeUnit;

public final class Backports {
  public static long floorDiv(final long dividend, final long divisor) {
        final long q = dividend / divisor;
        // if the signs are different and modulo not zero, round down
        if ((dividend ^ divisor) < 0L && (q * divisor != dividend)) {
            return q - 1L;
        }
        return q;
    }
  public static long parseLong(String s, int radix) {
        return Long.parseLong(s, 0, s.length(), radix);
    }
  public static String stripTrailing(String str) {
        int len = str.length();
        int cp; // Codepoint
        // Steps backwards one code point at a time, so whitespace stored as a surrogate pair is
        // removed whole, and an all-whitespace string gives an empty result.
        while (len > 0
                && Character.isWhitespace(cp = str.codePointBefore(len))) {
            len -= Character.charCount(cp);
        }
        return str.substring(0, len);
    }
  public static String repeat(String str, int count) {
        if (count < 0) {
            throw new IllegalArgumentException("count is negative: " + count);
        }
        final int len = str.length();
        if (len == 0 || count == 0) {
            return "";
        }
        if (count == 1) {
            return str;
        }
        // Tests len*count against Integer.MAX_VALUE by division before multiplying, so the builder
        // capacity below cannot overflow; "ab" with count 3 gives "ababab".
        if (Integer.MAX_VALUE / count < len) {
            throw new OutOfMemoryError("Repeating " + len + " bytes String " + count +
                    " times will produce a String exceeding maximum size.");
        }
        StringBuilder builder = new StringBuilder(len * count);
        for (int i = 0; i < count; i++) {
            builder.append(str);
        }
        return builder.toString();
    }
  public static void close(Object obj) throws Exception {
    // The types are checked in order, so an object that is AutoCloseable is closed even if it also
    // matches a later branch.
    if (obj instanceof AutoCloseable) {
        ((AutoCloseable) obj).close();
    } else if (obj instanceof ExecutorService) {
        shutdownAndAwaitTermination((ExecutorService) obj);
    } else if (obj instanceof TypedArray) {
        ((TypedArray) obj).recycle();
    } else if (obj instanceof MediaMetadataRetriever) {
        ((MediaMetadataRetriever) obj).release();
    } else if (obj instanceof MediaDrm) {
        ((MediaDrm) obj).release();
    } else if (obj instanceof DrmManagerClient) {
        ((DrmManagerClient) obj).release();
    } else if (obj instanceof ContentProviderClient) {
        ((ContentProviderClient) obj).release();
    } else {
        throwUnsupported(obj);
    }
  }
  public static void shutdownAndAwaitTermination(ExecutorService service) {
    // The common ForkJoinPool is left running on API levels above 23.
    if (Build.VERSION.SDK_INT > 23 && service == ForkJoinPool.commonPool()) return;
    if (!service.isTerminated()) {
        service.shutdown();
        boolean interrupted = false;
        // Loops until termination. The first interrupt escalates to shutdownNow and later ones are
        // ignored. The thread's interrupt flag is restored once the loop ends.
        while (true) {
            try {
                if (service.awaitTermination(1, TimeUnit.DAYS)) {
                    break;
                }
            } catch (InterruptedException e) {
                if (!interrupted) {
                    interrupted = true;
                    service.shutdownNow();
                }
            }
        }
        if (interrupted) {
            Thread.currentThread().interrupt();
        }
    }
  }
  public static long addExact(long x, long y) {
        long r = x + y;
        // Overflow iff both arguments have the opposite sign of the result
        if (((x ^ r) & (y ^ r)) < 0) {
            throw new ArithmeticException();
        }
        return r;
    }
  public static void throwUnsupported(Object obj) {
    throw new IllegalArgumentException();
  }
}
