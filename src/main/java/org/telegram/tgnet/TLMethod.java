/*
 * A request to the server; R is the type of its answer.
 */
package org.telegram.tgnet;

public abstract class TLMethod<R extends TLObject> extends TLObject {
}
