/*
 * Receives the answer of a request: the response, or the error the server gave.
 */
package org.telegram.tgnet;

public interface RequestDelegate {
    void run(TLObject response, TLRPC.TL_error error);
}
