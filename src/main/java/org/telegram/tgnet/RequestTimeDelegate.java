/*
 * Gets the answer of a proxy check: the time it took in ms, or a value <= 0 when it failed.
 */
package org.telegram.tgnet;

public interface RequestTimeDelegate {
    void run(long time);
}
