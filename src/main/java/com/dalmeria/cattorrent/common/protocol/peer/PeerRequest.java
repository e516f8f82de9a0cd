/*
 * Peer-wire requests that report their message kind as well as encoding themselves.
 */
package com.dalmeria.cattorrent.common.protocol.peer;

public interface PeerRequest extends Request {
    RequestType getType();
}
