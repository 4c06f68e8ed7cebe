/*
 * The support package's LongSparseIntArray: a map of long keys to int values (here
 * the pinned chats of a folder, by dialog id, to their place).
 */
package org.telegram.messenger.support;

public class LongSparseIntArray extends java.util.TreeMap<Long, Integer> {
}
