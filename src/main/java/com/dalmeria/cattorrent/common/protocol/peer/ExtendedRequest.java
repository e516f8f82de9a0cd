/*
 * Marks peer requests that are sent as extension-protocol messages.
 */
package com.dalmeria.cattorrent.common.protocol.peer;

public interface ExtendedRequest extends PeerRequest {
}
