/*
 * Stand-in for a D8 desugar backport that a build tool writes: Long.parseLong over a part of a
 * string, which this JDK has.
 */
package org.telegram.messenger;

public final class MessagesController$$ExternalSyntheticBackport1 {
    private MessagesController$$ExternalSyntheticBackport1() {}

    public static long m(String s, int beginIndex, int endIndex, int radix) {
        return Long.parseLong(s, beginIndex, endIndex, radix);
    }
}
