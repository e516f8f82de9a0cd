/*
 * Turns torrent files, raw buffers and magnet links into Torrent objects. parse undoes gzip if
 * present and decodes the bencoded dictionary. It then gathers tracker URLs and the optional
 * fields. When an info dictionary exists, parse re-encodes it, builds a TorrentInfo with its file
 * tree, and uses the SHA-1 of those bytes as the info hash. parseMagnet builds a Torrent with no
 * info and takes the hash from the link. The byte-array parse handles an info dictionary on its
 * own, such as the metadata assembled by MetadataDownloader.
 */
package com.dalmeria.cattorrent.metainfo;

import com.google.common.collect.ImmutableList;
import com.google.common.io.BaseEncoding;
import com.google.common.io.ByteStreams;
import com.dalmeria.cattorrent.common.bencode.BEncodeParser;
import com.dalmeria.cattorrent.common.bencode.BEncoder;
import com.dalmeria.cattorrent.common.bencode.BencodeValue;
import com.dalmeria.cattorrent.common.bencode.InvalidBEncodingException;
import com.dalmeria.cattorrent.filetree.TorrentFile;
import com.dalmeria.cattorrent.filetree.TorrentNode;
import com.dalmeria.cattorrent.filetree.TorrentNodeImpl;
import com.dalmeria.cattorrent.io.BytesCodec;
import com.dalmeria.cattorrent.io.ByteBufferInputStream;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URLDecoder;
import java.nio.Buffer;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.GZIPInputStream;

public class TorrentParser {
    /**
     * Each char maps to exactly one byte in this charset, so strings convert to and from raw bytes
     * without change.
     */
    public final static Charset ISO_8859_1 = Charset.forName("ISO-8859-1");
    public final static Charset UTF_8 = Charset.forName("UTF-8");

    private TorrentInfo parseInfo(byte[] torrentInfoBytes, Map<String, BencodeValue> torrentInfo) throws InvalidBEncodingException {
        String name = torrentInfo.containsKey("name") ? torrentInfo.get("name").stringValue(UTF_8).trim() : "no name";
        // getBytes with this charset gives one byte per char, so the result is the concatenated
        // 20-byte piece hashes.
        byte[] pieceHashes = torrentInfo.get("pieces").stringValue().getBytes(ISO_8859_1);
        // Narrowed from the decoded long to int.
        int pieceLength = (int) torrentInfo.get("piece length").longValue();
        long totalLength = 0;

        List<TorrentFile> files = new ArrayList<>();
        TorrentNodeImpl parent;
        // A files list means a multi-file layout. Otherwise the info describes one file named
        // after the torrent.
        if (torrentInfo.get("files") != null) {
            parent = new TorrentNodeImpl(Collections.<String>emptyList());
            for (BencodeValue fileEntry : torrentInfo.get("files").listValue()) {
                Map<String, BencodeValue> fileInfo = fileEntry.dictValue();
                if (fileInfo == null) {
                    throw new InvalidBEncodingException("Torrent format is invalid");
                }
                List<BencodeValue> pathValue = fileInfo.get("path").listValue();
                List<String> path = new ArrayList<>(pathValue.size());
                for (BencodeValue value : pathValue) {
                    path.add(value.stringValue(UTF_8));
                }
                // The index is the position in files, so indexes run 0, 1, 2 in the order the list
                // gives them.
                TorrentFile entry = new TorrentFile(files.size(),
                        path,
                        fileInfo.get("length").longValue());
                files.add(entry);

                // All but the last path element are directories: path [a, b, c.txt] puts the file
                // node under a/b.
                addFileEntry(parent, path.subList(0, path.size() - 1), entry);
                totalLength += entry.getLength();
            }
        } else {
            TorrentFile entry = new TorrentFile(
                    files.size(),
                    ImmutableList.of(name),
                    torrentInfo.get("length").longValue()
            );
            files.add(entry);
            totalLength = torrentInfo.get("length").longValue();
            // The single file becomes the root node itself, which findEntries in TorrentInfo
            // checks for.
            parent = new TorrentNodeImpl(entry);
        }

        return new TorrentInfo(
                torrentInfoBytes,
                files,
                parent,
                name,
                pieceLength,
                totalLength,
                pieceHashes
        );
    }

    private ByteBuffer decompressIfGzipped(ByteBuffer byteBuffer) throws IOException {
        if (byteBuffer.remaining() < 2) {
            throw new IOException("Torrent file length is too short");
        }
        // Absolute reads at indexes 0 and 1 leave the position untouched, so an uncompressed
        // buffer is returned exactly as it came.
        byte b1 = byteBuffer.get(0);
        byte b2 = byteBuffer.get(1);
        // gzip magic bytes
        if (b1 == (byte) 0x1f && b2 == (byte) 0x8b) {
            ByteBufferInputStream is = new ByteBufferInputStream(byteBuffer);
            GZIPInputStream gis = new GZIPInputStream(is);
            byte[] bytes = ByteStreams.toByteArray(gis);
            // The inflated bytes replace the input entirely.
            return ByteBuffer.wrap(bytes);
        }
        return byteBuffer;
    }

    /**
     * Every announce-list tier is flattened into one set together with announce, so tier structure
     * and order are lost and duplicates collapse. With no trackers the result is an empty set.
     */
    private Set<String> parseAnnounceUrls(Map<String, BencodeValue> torrentDict) throws InvalidBEncodingException {
        Set<String> result = new HashSet<>();

        BencodeValue announceList = torrentDict.get("announce-list");
        if (announceList != null) {
            for (BencodeValue announce : announceList.listValue()) {
                for (BencodeValue url : announce.listValue()) {
                    result.add(url.stringValue());
                }
            }
        }

        if (torrentDict.containsKey("announce")) {
            result.add(torrentDict.get("announce").stringValue());
        }

        return result;
    }

    /**
     * Finds or creates one directory node per segment below entry, then attaches the file. Each
     * new directory's path is its parent's path plus the segment.
     */
    private void addFileEntry(TorrentNodeImpl entry, List<String> path, TorrentFile file) {
        TorrentNodeImpl curEntry = entry;
        for (String pathSegment : path) {
            TorrentNodeImpl newCurEntry = null;
            for (TorrentNode node : curEntry.getChildren()) {
                // Only directory nodes match, so a file with the same name is never treated as the
                // directory. If several directories match, the last one wins.
                if (!node.isFile() && pathSegment.equals(node.getName())) {
                    newCurEntry = (TorrentNodeImpl) node;
                }
            }
            if (newCurEntry == null) {
                newCurEntry = new TorrentNodeImpl(
                        ImmutableList.<String>builder()
                                .addAll(curEntry.getPath())
                                .add(pathSegment)
                                .build()
                );
                curEntry.addChild(newCurEntry);
            }
            curEntry = newCurEntry;
        }
        curEntry.addChild(new TorrentNodeImpl(file));
    }

    private String urlDecode(String string) throws UnsupportedEncodingException {
        return URLDecoder.decode(string, UTF_8.name());
    }

    public Torrent parseFile(File torrentFile) throws IOException, InvalidBEncodingException {
        return parseFile(torrentFile, null);
    }

    public Torrent parseFile(File torrentFile, byte[] infoHash) throws IOException, InvalidBEncodingException {
        try (RandomAccessFile torrentRaf = new RandomAccessFile(torrentFile, "r");
             FileChannel channel = torrentRaf.getChannel()) {
            // The buffer is sized from the file length cast to int and read in one call; flip then
            // makes it readable from the start.
            ByteBuffer byteBuffer = ByteBuffer.allocate((int) channel.size());
            channel.read(byteBuffer);
            ((Buffer) byteBuffer).flip();
            return parse(byteBuffer, infoHash);
        }
    }

    public Torrent parseMagnet(String magnetUrl) throws MalformedURLException {
        if (!magnetUrl.toLowerCase().startsWith("magnet:?")) {
            throw new MalformedURLException("Magnet link should start with magnet:?");
        }
        // Skips the 8-character magnet:? prefix and splits the parameters on &.
        String[] additionalData = magnetUrl.substring(8).split("&");
        String infoHashHex = null;
        Set<String> announceList = new HashSet<>();
        String displayName = null;

        for (String additionalDatum : additionalData) {
            String[] elements = additionalDatum.split("=");
            // A parameter must split into exactly two parts, so a value containing = is dropped.
            // Unknown keys are ignored.
            if (elements.length == 2) {
                switch (elements[0]) {
                    case "dn":
                        try {
                            // A display name that fails to decode is kept raw, while a tracker URL
                            // that fails rejects the whole link.
                            displayName = urlDecode(elements[1]);
                        } catch (Exception e) {
                            displayName = elements[1];
                        }
                        break;
                    case "xt":
                        if (elements[1].startsWith("urn:btih:")) {
                            // Keeps what follows the 9-character urn:btih: prefix; other xt values
                            // leave the hash unset. A later btih entry replaces an earlier one.
                            infoHashHex = elements[1].substring(9);
                        }
                        break;
                    case "tr":
                        try {
                            announceList.add(urlDecode(elements[1]));
                        } catch (Exception e) {
                            throw new MalformedURLException(e.getMessage());
                        }
                        break;
                }
            }
        }

        if (infoHashHex == null) {
            throw new MalformedURLException("InfoHash is missing in URL: " + magnetUrl);
        }

        byte[] infoHash;
        // Both forms give 20 bytes: 40 hex digits at 4 bits each, or 32 base32 characters at 5
        // bits each, 160 bits.
        if (infoHashHex.length() == 40) {
            infoHash = BytesCodec.fromHex(infoHashHex);
        } else if (infoHashHex.length() == 32) {
            try {
                infoHash = BaseEncoding.base32().decode(infoHashHex.toUpperCase());
            } catch (IllegalArgumentException e) {
                throw new MalformedURLException(String.format("InfoHash has invalid content(%s) Link: %s", e.getMessage(), magnetUrl));
            }
        } else {
            throw new MalformedURLException("InfoHash has invalid length in URL: " + magnetUrl);
        }

        Calendar c = Calendar.getInstance();
        c.setTime(new Date());
        c.clear(Calendar.MILLISECOND); // Truncate milliseconds since bencode encoding/decoding doesn't preserve them.
        Date creationDate = c.getTime();
        // No info yet. The display name is passed as the comment, which Torrent.getName falls back
        // to.
        return new Torrent(null, infoHash, announceList, creationDate, "CatTorrent", displayName);
    }

    public Torrent parse(ByteBuffer torrentBuf, byte[] infoHash) throws IOException, InvalidBEncodingException {
        torrentBuf = decompressIfGzipped(torrentBuf);
        Map<String, BencodeValue> torrentDict;
        try {
            torrentDict = BEncodeParser.decode(torrentBuf);
        } catch (BufferUnderflowException e) {
            throw new IOException(e);
        }

        Set<String> announceUrls = parseAnnounceUrls(torrentDict);

        // A missing comment or author becomes an empty string, while a missing date stays null.
        // The date is stored in seconds and multiplied by 1000 into milliseconds.
        String comment = torrentDict.containsKey("comment") ? torrentDict.get("comment").stringValue(UTF_8) : "";
        String createdBy = torrentDict.containsKey("created by") ? torrentDict.get("created by").stringValue(UTF_8) : "";
        Date creationDate = torrentDict.containsKey("creation date") ? new Date(torrentDict.get("creation date").longValue() * 1000L) : null;
        TorrentInfo info = null;
        if (torrentDict.containsKey("info")) {
            Map<String, BencodeValue> torrentInfo = torrentDict.get("info").dictValue();
            // The info hash is the SHA-1 of the info dictionary as re-encoded here, and it
            // replaces any hash the caller passed in.
            byte[] torrentInfoBytes = BEncoder.encode(torrentInfo);
            info = parseInfo(torrentInfoBytes, torrentInfo);
            infoHash = info.getInfoHash();
        }

        // A hash from the caller matters only when the input has no info dictionary.
        if (infoHash == null) {
            throw new IOException("No infohash provided");
        }

        return new Torrent(info, infoHash, announceUrls, creationDate, createdBy, comment);
    }

    TorrentInfo parse(byte[] infoData) throws InvalidBEncodingException, IOException {
        // The given bytes are stored as the info's raw bytes and are also decoded to read its
        // fields.
        return parseInfo(infoData, BEncodeParser.decode(ByteBuffer.wrap(infoData)));
    }
}
