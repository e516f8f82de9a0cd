package com.dalmeria.cattorrent.io;

import java.util.concurrent.atomic.AtomicLong;

public class RateMeter {

  /**
   * Whole seconds, so elapsed time under one second gives no rate.
   */
  private long startTime;

  private final AtomicLong bytesTransferred = new AtomicLong(0L);

  public RateMeter() {
    reset();
  }

  public final void reset() {
    startTime = System.currentTimeMillis() / 1000;
    bytesTransferred.set(0);
  }

  public synchronized void add(long bytes) {
    bytesTransferred.addAndGet(bytes);
  }

  // Estimated seconds needed for the given amount at the average rate since the last reset; 0 if unknown.
  public long timeToTransfer(long bytes) {
    long transferred = bytesTransferred.get();
    long endTime = System.currentTimeMillis() / 1000;
    long rate = 0;
    long elapsed = endTime - startTime;

    if (elapsed > 0) {
      rate = transferred / elapsed;
    }
    // Integer division: 1000 bytes at 300 bytes per second gives 3, not 3.33.
    return rate > 0 ? bytes / rate : 0;
  }
}
