/*
 * A wrapper around a native pointer of the type that T names. JniZeroInternal reads the address.
 */
package org.solvitra;

public interface JniPtr<T extends JniTypeToken> {
}
