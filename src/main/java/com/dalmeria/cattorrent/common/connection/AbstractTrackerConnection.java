/*
 * Base for tracker announce clients: createConnection picks an HTTP or UDP subclass from the URL's
 * scheme prefix, the constructor parses the URL into host and port, and run loops until
 * interrupted, calling the subclass's obtainPeers whenever nextRequest has passed. nextRequest is
 * shared between run and the subclass: run sets it to -1 before each announce, and the HTTP
 * subclass sets the next time when a response arrives or fails.
 */
package com.dalmeria.cattorrent.common.connection;

import com.google.common.base.Strings;
import com.dalmeria.cattorrent.common.NetworkEngine;

import io.netty.channel.EventLoopGroup;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Random;

import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class hierarchy performs announces to trackers
 */

public abstract class AbstractTrackerConnection implements Runnable {

    protected final static Logger LOGGER = LoggerFactory.getLogger(AbstractTrackerConnection.class);
    final static Random RANDOM = new Random(System.currentTimeMillis());
    long uploaded = 0;
    long downloaded = 0;
    long left = 0;
    @Nullable String trackerId = null;
    /**
     * Time in epoch milliseconds of the next announce; 0 makes the first run pass announce at
     * once, and -1 means a response has not yet set the time.
     */
    long nextRequest = 0;
    NetworkEngine networkEngine;
    protected final byte[] infoHash;
    final byte[] peerId;
    final InetSocketAddress localAddress;

    final EventLoopGroup group;

    URI uri;
    final String host;
    protected final int port;

    AbstractTrackerConnection(NetworkEngine networkEngine, String url, byte[] infoHash, byte[] peerId, InetAddress localIp, int localPort, EventLoopGroup group) throws URISyntaxException {
        this.networkEngine = networkEngine;
        this.infoHash = infoHash;
        this.peerId = peerId;
        this.localAddress = new InetSocketAddress(localIp, localPort);
        this.group = group;
        uri = new URI(url);
        // A URI without a host, such as a bare relative string, falls back to the loopback
        // address.
        host = uri.getHost() == null
                ? "127.0.0.1" : uri.getHost();
        if (uri.getPort() == -1) {
            port = 80;
        } else {
            port = uri.getPort();
        }
    }

    @Nullable
    public static AbstractTrackerConnection createConnection(NetworkEngine networkEngine, String url, byte[] infoHash, InetAddress ip, int port, EventLoopGroup group) {
        try {
            if (!Strings.isNullOrEmpty(url)) {
                if (url.toLowerCase().startsWith("http")) {
                    return new HTTPTrackerConnection(networkEngine, url, infoHash, NetworkEngine.PEER_ID, ip, port, group);
                } else if (url.toLowerCase().startsWith("udp")) {
                    return new UDPTrackerConnection(networkEngine, url, infoHash, NetworkEngine.PEER_ID, ip, port, group);
                }
            }
        } catch (URISyntaxException e) {
            LOGGER.error("Error creating trackerConnection", e);
        }
        return null;
    }

    @Override
    public void run() {
        while (true) {
            try {
                // Sleeps until the scheduled time, or polls once a second while the time is unset
                // (-1), then loops to recheck before announcing.
                if (nextRequest == -1 || nextRequest > System.currentTimeMillis()) {
                    //next request must be done after some N ms so make pause until that time
                    if (nextRequest != -1) {
                        Thread.sleep(Math.max(0L, nextRequest - System.currentTimeMillis()));
                    } else {
                        Thread.sleep(1000);
                    }
                    continue;
                }
                LOGGER.debug("Starting to get peers from " + uri);
                // Set before the call so that a time written by a response handler during
                // obtainPeers is not overwritten afterwards.
                nextRequest = -1; //wait until the response sets the next request time
                obtainPeers();
            } catch (InterruptedException e) {
                LOGGER.debug("Interrupted!");
                // Restores the interrupt flag and leaves the loop, which is the only way run ends
                // normally.
                Thread.currentThread().interrupt();
                break;
            }
        }
    }

    public void uglyReset() {
        networkEngine = null;
    }

    /**
     * Performs one announce. If nothing sets nextRequest afterwards, run keeps polling every
     * second and never announces again.
     */
    protected abstract void obtainPeers() throws InterruptedException;

    public abstract void stop();
}
