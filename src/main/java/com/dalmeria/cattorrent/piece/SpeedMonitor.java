/*
 * Averages recent network throughput into the download and upload speeds stored on PeerStats.
 * start() schedules a task on the event loop that runs at once and then every second, reading the
 * last read and write throughput from the shared traffic handler's counter. The task keeps up to
 * five readings for each direction and publishes their mean after every tick. stop() cancels the
 * task and empties both windows, which sets both published speeds back to zero. An exception
 * inside a tick is posted to the event bus as a Failure instead of leaving run(), so it does not
 * end the repeating task.
 */
package com.dalmeria.cattorrent.piece;

import com.google.common.eventbus.EventBus;
import com.dalmeria.cattorrent.events.Failure;
import com.dalmeria.cattorrent.stats.PeerStats;

import io.netty.channel.EventLoopGroup;
import io.netty.handler.traffic.GlobalTrafficShapingHandler;
import io.netty.util.concurrent.ScheduledFuture;

import java.util.Deque;
import java.util.LinkedList;
import java.util.concurrent.TimeUnit;

public class SpeedMonitor {

    /**
     * Sliding window of at most five readings, oldest at the head; with readings 100, 200 and 300
     * the published download speed is 600 / 3 = 200.
     */
    private final Deque<Long> readSamples = new LinkedList<>();
    private final Deque<Long> writeSamples = new LinkedList<>();

    private ScheduledFuture<?> sampleTask;
    private final EventLoopGroup eventLoop;
    private final GlobalTrafficShapingHandler trafficHandler;
    private final EventBus eventBus;
    private final PeerStats rateStats;

    SpeedMonitor(EventLoopGroup eventLoop, GlobalTrafficShapingHandler trafficHandler, EventBus eventBus, PeerStats rateStats) {
        this.eventLoop = eventLoop;
        this.trafficHandler = trafficHandler;
        this.eventBus = eventBus;
        this.rateStats = rateStats;
    }

    /**
     * Integer mean of the window, so it truncates: readings 10 and 11 give 21 / 2 = 10. An empty
     * window publishes 0 rather than dividing by zero.
     */
    private void updateWriteRate() {
        if (writeSamples.isEmpty()) {
            rateStats.setUploadSpeed(0);
        } else {
            long total = 0;
            for (Long sample : writeSamples) {
                total += sample;
            }
            rateStats.setUploadSpeed(total / writeSamples.size());
        }
    }

    private void updateReadRate() {
        if (readSamples.isEmpty()) {
            rateStats.setDownloadSpeed(0);
        } else {
            long totalRead = 0;
            for (Long sample : readSamples) {
                totalRead += sample;
            }
            rateStats.setDownloadSpeed(totalRead / readSamples.size());
        }
    }

    public void start() {
        sampleTask = eventLoop.scheduleAtFixedRate(new Runnable() {
            @Override
            public void run() {
                try {
                    long read = trafficHandler.trafficCounter().lastReadThroughput();
                    long write = trafficHandler.trafficCounter().lastWriteThroughput();
                    // offer adds at the tail and pop removes from the head, so a sixth reading
                    // pushes out the oldest one.
                    readSamples.offer(read);
                    while (readSamples.size() > 5) {
                        readSamples.pop();
                    }
                    updateReadRate();
                    writeSamples.add(write);
                    while (writeSamples.size() > 5) {
                        writeSamples.pop();
                    }
                    updateWriteRate();
                } catch (Throwable e) {
                    eventBus.post(new Failure("?", e));
                }
            }
        }, 0, 1, TimeUnit.SECONDS);
    }

    public void stop() {
        // Does nothing if start() was never called; clearing before updating is what sets each
        // published speed to 0.
        if (sampleTask != null) {
            sampleTask.cancel(true);
            readSamples.clear();
            updateReadRate();
            writeSamples.clear();
            updateWriteRate();
        }
    }
}
