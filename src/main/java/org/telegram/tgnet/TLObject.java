/*
 * Base of every object of the messenger's protocol: requests, replies, updates and their parts.
 */
package org.telegram.tgnet;

public abstract class TLObject {
}
