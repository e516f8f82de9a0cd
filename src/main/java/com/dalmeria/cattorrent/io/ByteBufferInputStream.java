/*
 * Exposes a ByteBuffer as an InputStream, consuming bytes from its position and advancing it; both
 * reads are synchronized on the stream.
 */
package com.dalmeria.cattorrent.io;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

public class ByteBufferInputStream extends InputStream {

  private final ByteBuffer buffer;

  public ByteBufferInputStream(ByteBuffer buffer) {
    this.buffer = buffer;
  }

  @Override
  public synchronized int read() throws IOException {
    if (!buffer.hasRemaining()) {
      return -1;
    }
    // Masking gives 0 to 255, so the byte 0xFF is not mistaken for the -1 end-of-stream value.
    return buffer.get() & 0xFF;
  }

  @Override
  public synchronized int read(byte[] bytes, int offset, int length) throws IOException {

    int readBytes = Math.min(length, buffer.remaining());
    buffer.get(bytes, offset, readBytes);
    return readBytes == 0 ? -1 : readBytes;
  }
}
