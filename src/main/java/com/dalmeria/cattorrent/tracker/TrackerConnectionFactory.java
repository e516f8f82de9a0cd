/*
 * Builds a tracker client from an announce URI by its scheme prefix, compared case-insensitively:
 * URIs starting with "http" (which includes "https") get an HttpTrackerConnection, and those
 * starting with "udp" get a UdpTracker. Every client receives PeerManager.peerId as its peer id. A
 * null or empty URI, an unknown scheme or a URISyntaxException (which is logged) all return null,
 * so callers have to check the result.
 */
package com.dalmeria.cattorrent.tracker;

import com.google.common.base.Strings;

import com.dalmeria.cattorrent.piece.PeerManager;

import io.netty.channel.EventLoopGroup;

import java.net.InetAddress;
import java.net.URISyntaxException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TrackerConnectionFactory {

    private static final Logger logger = LoggerFactory.getLogger(TrackerConnectionFactory.class);

    public static TrackerClient create(PeerManager manager, String announceUri, byte[] infoHash, InetAddress localAddr, int port, EventLoopGroup eventLoop) {
        try {
            if (!Strings.isNullOrEmpty(announceUri)) {
                if (announceUri.toLowerCase().startsWith("http")) {
                    return new HttpTrackerConnection(manager, announceUri, infoHash, PeerManager.peerId, localAddr, port, eventLoop);
                } else if (announceUri.toLowerCase().startsWith("udp")) {
                    return new UdpTracker(manager, announceUri, infoHash, PeerManager.peerId, localAddr, port, eventLoop);
                }
            }
        } catch (URISyntaxException e) {
            logger.error("Error creating trackerConnection", e);
            return null;
        }
        return null;
    }
}
