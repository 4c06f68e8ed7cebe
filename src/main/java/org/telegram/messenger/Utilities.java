/*
 * Shared background queues, the app's random source and small callback types.
 */
package org.telegram.messenger;

import java.security.SecureRandom;

public class Utilities {

    public static final SecureRandom random = new SecureRandom();
    public static final DispatchQueue globalQueue = new DispatchQueue("globalQueue");

    public interface Callback<T> {
        void run(T arg);
    }

    public interface CallbackReturn<A, R> {
        R run(A arg);
    }
}
