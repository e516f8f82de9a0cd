/*
 * Estimates seconds remaining from the average rate since the last reset. tick accumulates
 * amounts, and calcETA divides the remaining amount by the amount per whole elapsed second.
 */
package com.dalmeria.cattorrent.common.utils;

import java.util.concurrent.atomic.AtomicLong;

public class ETACalculator {
    private long previousUpdateTime;
    private AtomicLong currentCounter = new AtomicLong(0);

    public ETACalculator() {
        reset();
    }

    public void reset() {
        previousUpdateTime = System.currentTimeMillis() / 1000L;
        currentCounter.set(0L);
    }

    public synchronized void tick(long amount) {
        currentCounter.addAndGet(amount);
    }

    public long calcETA(long remaining) {
        final long noEta = 0;

        final long total = currentCounter.get();
        final long time = System.currentTimeMillis() / 1000L - previousUpdateTime;

        // Whole seconds with integer division: 5000 over 10 s gives a rate of 500, so remaining
        // 20000 yields 40. Within the first second, or while the rate rounds to 0, the result is
        // 0, meaning no estimate.
        final long rate = (time > 0 ? total / time : 0);

        return rate > 0 ? remaining / rate : noEta;
    }
}
