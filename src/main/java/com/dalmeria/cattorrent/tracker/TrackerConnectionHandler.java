/*
 * Answers HTTP tracker announces: the query is parsed and checked for a 20-character info_hash and
 * a port from 0 to 65535, then the sender gets a shuffled sample of the peers known for that hash.
 * Peers live in the shared map, one Guava cache per hex hash, and the sender is added only after
 * its reply is written, so a first announce does not list the sender itself.
 */
package com.dalmeria.cattorrent.tracker;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.common.collect.Lists;
import com.dalmeria.cattorrent.io.BytesCodec;

import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.handler.codec.http.DefaultFullHttpResponse;
import io.netty.handler.codec.http.FullHttpRequest;
import io.netty.handler.codec.http.HttpResponse;
import io.netty.handler.codec.http.HttpResponseStatus;
import io.netty.handler.codec.http.HttpVersion;

import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * Executed for each client connected to tracker.
 */
class TrackerConnectionHandler extends SimpleChannelInboundHandler<FullHttpRequest> {
    private final Map<String, Cache<InetSocketAddress, Integer>> torrents;
    /**
     * ISO-8859-1 turns each percent-escaped byte into exactly one char, so a raw 20-byte hash
     * decodes to a string of length 20.
     */
    public static final String ISO_ENCODING = "ISO-8859-1";

    TrackerConnectionHandler(Map<String, Cache<InetSocketAddress, Integer>> torrents) {
        this.torrents = torrents;

    }

    @Override
    protected void channelRead0(ChannelHandlerContext ctx, FullHttpRequest request) throws Exception {
        URI uri = new URI(request.getUri());
        Map<String, String> parameters = splitQuery(uri);

        String infoHash = parameters.get("info_hash");
        // A missing or non-numeric port becomes -1, which the range check below rejects with 400.
        int port = parseIntOrDefault(parameters.get("port"), -1);

        if (infoHash == null || infoHash.length() != 20 || !parameters.containsKey("port")
                || port < 0 || port > 65535) {
            ctx.writeAndFlush(new DefaultFullHttpResponse(HttpVersion.HTTP_1_1, HttpResponseStatus.BAD_REQUEST));
            ctx.close();
        } else {
            // Pairs the connection's source IP with the announced port rather than the socket's
            // own source port.
            InetAddress address = ((InetSocketAddress) ctx.channel().remoteAddress()).getAddress();
            InetSocketAddress peerAddress = new InetSocketAddress(address, port);

            // Re-encoding as ISO-8859-1 recovers the raw hash bytes that form the hex map key.
            String hexHash = BytesCodec.toHex(infoHash.getBytes(StandardCharsets.ISO_8859_1));

            Cache<InetSocketAddress, Integer> peersCache = torrents.get(hexHash);
            // A hash seen for the first time gets a cache of at most 10,000 peers, each expiring
            // an hour after its last put.
            if (peersCache == null) {
                peersCache = CacheBuilder.newBuilder()
                        .maximumSize(10_000)
                        .expireAfterWrite(3600, TimeUnit.SECONDS)
                        .build();
                torrents.put(hexHash, peersCache);
            }

            Collection<InetSocketAddress> filteredPeers;


            if (peersCache.asMap().size() > 0) {
                ArrayList<InetSocketAddress> peers = Lists.newArrayList(peersCache.asMap().keySet());
                Collections.shuffle(peers);
                // numwant falls back to 50 when absent, unparsable or below 1; e.g. numwant=0
                // gives 50, numwant=10 gives 10.
                int numWant;
                if (parameters.containsKey("numwant")) {
                    numWant = parseIntOrDefault(parameters.get("numwant"), 50);
                } else {
                    numWant = 50;
                }
                if (numWant < 1) {
                    numWant = 50;
                }

                // For example, 120 peers with numWant 50 yields a random 50, while 30 peers yields
                // all 30.
                filteredPeers = peers.subList(0, numWant >= peers.size() ? peers.size() : numWant);
            } else {
                filteredPeers = Collections.emptyList();
            }

            TrackerResponse response = new TrackerResponse(filteredPeers);
            HttpResponse httpResponse = new DefaultFullHttpResponse(HttpVersion.HTTP_1_1, HttpResponseStatus.OK,
                    response.toTransmit());
            ctx.writeAndFlush(httpResponse);
            ctx.close();

            // Putting an address already present resets its one-hour expiry.
            peersCache.put(peerAddress, 0);

        }

    }

    private static int parseIntOrDefault(String value, int defaultValue) {
        if (value == null) {
            return defaultValue;
        }
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    private Map<String, String> splitQuery(URI uri) throws UnsupportedEncodingException {
        Map<String, String> queryPairs = new HashMap<>();
        String rawQuery = uri.getRawQuery();

        if (rawQuery != null) {
            String[] pairs = rawQuery.split("&");

            for (String pair : pairs) {
                int idx = pair.indexOf("=");
                String key = idx > 0 ? URLDecoder.decode(pair.substring(0, idx), ISO_ENCODING) : pair;
                // For example, a=1&b&c= maps a to 1 and both b and c to null; a pair starting with
                // = is kept whole as an undecoded key, and later duplicates overwrite earlier
                // ones.
                queryPairs.put(key, idx > 0 && pair.length() > idx + 1 ? URLDecoder.decode(pair.substring(idx + 1), ISO_ENCODING) : null);
            }
        }
        return queryPairs;
    }


}
