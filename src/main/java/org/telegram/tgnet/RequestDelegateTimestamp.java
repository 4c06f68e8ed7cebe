/*
 * Receives the answer of a request with the time it was received.
 */
package org.telegram.tgnet;

public interface RequestDelegateTimestamp {
    void run(TLObject response, TLRPC.TL_error error, long responseTime);
}
