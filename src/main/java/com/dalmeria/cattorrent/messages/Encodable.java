/*
 * Anything that can be serialised to a byte array for sending, with I/O errors allowed to
 * propagate.
 */
package com.dalmeria.cattorrent.messages;

import java.io.IOException;

public interface Encodable {
    byte[] encode() throws IOException;
}
