package com.dalmeria.cattorrent.tracker;

import java.io.UnsupportedEncodingException;
import java.net.URI;

/**
 * HTTP tracker announce query (BEP 3): the announce path and its own query (passkeys stay), then
 * info_hash and peer_id percent-encoded byte by byte, port, transfer counters, compact,
 * no_peer_id, numwant, event and, once the tracker gave one, trackerid.
 */
public class TrackerRequest {
    private final URI announce;
    private final byte[] infoHash;
    private final byte[] peerId;
    private final int port;
    private final long uploaded;
    private final long downloaded;
    private final long left;
    private final boolean compact;
    private final boolean noPeerId;
    private final int numWant;
    private final String trackerId;

    public TrackerRequest(URI announce, byte[] infoHash, byte[] peerId, int port, long uploaded, long downloaded,
                          long left, boolean compact, boolean noPeerId, int numWant, String trackerId) {
        this.announce = announce;
        this.infoHash = infoHash;
        this.peerId = peerId;
        this.port = port;
        this.uploaded = uploaded;
        this.downloaded = downloaded;
        this.left = left;
        this.compact = compact;
        this.noPeerId = noPeerId;
        this.numWant = numWant;
        this.trackerId = trackerId;
    }

    private static String percentEncode(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 3);
        for (byte b : bytes) {
            sb.append(String.format("%%%02X", b & 0xFF));
        }
        return sb.toString();
    }

    public String toRequestPath() throws UnsupportedEncodingException {
        StringBuilder sb = new StringBuilder();
        String path = announce.getRawPath();
        sb.append(path == null || path.isEmpty() ? "/" : path);
        sb.append('?');
        if (announce.getRawQuery() != null) {
            sb.append(announce.getRawQuery()).append('&');
        }
        sb.append("info_hash=").append(percentEncode(infoHash))
                .append("&peer_id=").append(percentEncode(peerId))
                .append("&port=").append(port)
                .append("&uploaded=").append(uploaded)
                .append("&downloaded=").append(downloaded)
                .append("&left=").append(left)
                .append("&compact=").append(compact ? 1 : 0)
                .append("&no_peer_id=").append(noPeerId ? 1 : 0)
                .append("&numwant=").append(numWant)
                .append("&event=started");
        if (trackerId != null) {
            sb.append("&trackerid=").append(java.net.URLEncoder.encode(trackerId, "ISO-8859-1"));
        }
        return sb.toString();
    }
}
