/*
 * Assembles a torrent's info dictionary from 16 KiB pieces that may arrive out of order, copying
 * each into one shared buffer. After every piece the whole buffer is hashed, and on a match with
 * the torrent's info hash it is parsed and attached to the torrent. Both methods are synchronized
 * because they share the buffer and the index counter.
 */
package com.dalmeria.cattorrent.metainfo;

import com.dalmeria.cattorrent.common.bencode.InvalidBEncodingException;
import com.dalmeria.cattorrent.io.Sha1Digest;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Arrays;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MetadataDownloader {
    private static final Logger log = LoggerFactory.getLogger(MetadataDownloader.class);

    private final Torrent torrent;
    private byte[] metadata;
    private int nextPieceIndex = 0;

    public MetadataDownloader(Torrent torrent) {
        this.torrent = torrent;
    }

    // Metadata is transferred in 16 KiB pieces; wrap around once past the end.
    public synchronized int takeNextPieceIndex() {
        // Before the first piece arrives the size is unknown, so indexes just keep rising. With a
        // 40000-byte buffer, index 3 would start at 49152, past the last byte 39999, so the
        // counter resets and 0 is handed out.
        if (metadata != null && nextPieceIndex * 16384 > metadata.length - 1) {
            nextPieceIndex = 0;
        }
        return nextPieceIndex++;
    }

    public synchronized boolean receivePiece(ByteBuffer buffer, int pieceIndex, int metadataSize) {
        // For 40000 bytes the last valid index is 39999 / 16384 = 2. The first accepted call fixes
        // the buffer size, and later calls that give another size are refused.
        if (metadataSize <= 0 || pieceIndex < 0 || pieceIndex > (metadataSize - 1) / 16384) {
            return false;
        }
        if (metadata == null) {
            metadata = new byte[metadataSize];
        } else if (metadata.length != metadataSize) {
            return false;
        }
        int start = pieceIndex * 16384;
        int end = metadataSize - start;
        // Only the final piece is short: for index 2 of 40000 bytes, start is 32768 and 7232 bytes
        // are copied.
        int length = end < 16384 ? end : 16384;
        if (buffer.remaining() < length) {
            return false;
        }
        buffer.get(metadata, start, length);

        byte[] metadataHash = Sha1Digest.sha1(metadata);
        if (Arrays.equals(torrent.getInfoHashBytes(), metadataHash)) {
            try {
                TorrentInfo parsed = new TorrentParser().parse(metadata);
                torrent.setInfo(parsed);
                return true;
            } catch (InvalidBEncodingException | IOException e) {
                log.error("Could not parse metadata");
                return false;
            }
        }

        return false;
    }
}
