/*
 * Starts a TorrentTracker bound to the port in the first argument, or 10001 when none is given.
 */
package com.dalmeria.cattorrent.tracker;

import java.net.InetSocketAddress;

public class TrackerServer {
    public static void main(String[] args) {
        int port;
        if (args.length > 0) {
            port = Integer.parseInt(args[0]);
        } else {
            port = 10001;
        }

        new TorrentTracker(new InetSocketAddress(port)).run();
    }
}
