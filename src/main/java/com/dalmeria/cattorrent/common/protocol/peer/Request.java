/*
 * Shared contract: every request can encode itself into the bytes to send.
 */
package com.dalmeria.cattorrent.common.protocol.peer;

import java.io.IOException;

public interface Request {

    byte[] toTransmit() throws IOException;

}
