/*
 * Marker type that a JniPtr is parameterised with, so that pointers to different native types
 * can't be mixed up at compile time.
 */
package org.solvitra;

public interface JniTypeToken {
}
