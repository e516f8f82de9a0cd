/*
 * Models a BitTorrent metainfo file: it parses bencoded bytes (gunzipping them first if they start
 * with the gzip magic bytes), builds a partial torrent from a magnet link, and can write itself
 * back out. Parsing fills the tracker list, comment and creator, then hands the info dictionary to
 * parseInfo and hashes it. A torrent built without an info dictionary stays partial until the info
 * bytes arrive in 16 KiB blocks through putMetadataBlock. Once all blocks are in and their SHA-1
 * matches the info hash, parseInfo runs on them and the torrent becomes complete.
 */
package com.dalmeria.cattorrent.common;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.io.ByteStreams;
import com.dalmeria.cattorrent.common.bencode.BEncodeParser;
import com.dalmeria.cattorrent.common.bencode.BEncodeValue;
import com.dalmeria.cattorrent.common.bencode.BEncodeWriter;
import com.dalmeria.cattorrent.common.bencode.InvalidBEncodingException;
import com.dalmeria.cattorrent.common.utils.DigestUtils;
import com.dalmeria.cattorrent.common.utils.StringUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds parsed metainfo; fields filled by parseInfo (name, pieces, files, size, singleFile) stay
 * unset for partial torrents until metadata arrives.
 */
public class Torrent implements Serializable {

    private static final int DEFAULT_PIECE_LENGTH = 512 * 1024;
    private static final String ANNOUNCE = "announce";
    private static final String ANNOUNCE_LIST = "announce-list";
    private static final String CREATED_BY = "created by";
    private static final String CREATION_DATE = "creation date";
    private static final String COMMENT = "comment";
    private static final String INFO = "info";
    private static final String NAME = "name";
    private static final String FILES = "files";
    private static final String PIECE_LENGTH = "piece length";
    private static final String PIECES = "pieces";
    private static final String PATH = "path";
    private static final String LENGTH = "length";
    private static final byte GZIP_FIRST_MAGIC_BYTE = 0x1f;
    private static final byte GZIP_SECOND_MAGIC_BYTE = (byte) 0x8b;
    private static final short GZIP_MAGIC_NUM = 0x1f8b;
    private static final String MAGNET = "magnet:?";
    private static final String DEFAULT_CREATED_BY = "CatTorrent";
    public static final Charset ISO_CHARSET = Charset.forName("ISO-8859-1");
    public static final Charset UTF_CHARSET = Charset.forName("UTF-8");

    public static final int INFO_HASH_LENGTH = 20;
    public static final int PEER_ID_LENGTH = 20;
    public static final int PIECE_HASH_LENGTH = 20;

    private static final Logger LOGGER = LoggerFactory.getLogger(Torrent.class);
    /**
     * Set when the object is built, not read from the input; saveTorrent writes it as the creation
     * date.
     */
    private final Date creationDate = new Date();
    /**
     * Stays at the 512 KiB default until parseInfo reads the real piece length.
     */
    private int pieceLength = DEFAULT_PIECE_LENGTH;

    /**
     * Raw input bytes kept for save; after gzip detection these are the decompressed bytes, and
     * the magnet constructor sets them to an empty array.
     */
    private final byte[] original;
    private final List<String> announce;
    @Nullable
    private final String comment;
    @Nullable
    private final String createdBy;
    private final byte[] infoHash;
    private boolean isPartial;
    @Nullable
    private String name;
    @Nullable
    private String pieces;
    private boolean singleFile;
    @Nullable
    private List<TorrentFile> files;
    private long size;

    @Nullable
    private String infoHashString;
    /**
     * Buffer the info dictionary is assembled into from 16 KiB blocks, sized once by
     * suggestMetadataSize or the first putMetadataBlock call.
     */
    private byte metadata[];
    /**
     * Round-robin cursor used by getNextMetadataBlockIndex.
     */
    private int nextMetadataBlock;

    public Torrent(ByteBuffer torrent, byte[] providedInfoHash) throws IOException, InvalidBEncodingException {
        // At least two bytes are needed to test for the gzip magic pair below.
        if (torrent.remaining() < 2) {
            throw new InvalidBEncodingException("Torrent file length is too short");
        }
        Map<String, BEncodeValue> parsed;
        byte first = torrent.get(0);
        byte second = torrent.get(1);
        ByteBuffer input;
        if (first == GZIP_FIRST_MAGIC_BYTE && second == GZIP_SECOND_MAGIC_BYTE) {
            // Decompresses the whole backing array, so the buffer's position is ignored here.
            GZIPInputStream gzipInputStream = new GZIPInputStream(new ByteArrayInputStream(torrent.array()));
            byte[] bytes = ByteStreams.toByteArray(gzipInputStream);
            input = ByteBuffer.wrap(bytes);
            original = bytes;
        } else {
            input = torrent;
            original = input.array();
        }
        try {
            // Any parse failure falls back to an empty map; the torrent then has no info
            // dictionary and needs providedInfoHash, or the constructor throws.
            parsed = BEncodeParser.parse(input);
        } catch (IOException | InvalidBEncodingException | BufferUnderflowException e) {
            LOGGER.error("Error parsing torrent file, creating empty one", e);
            parsed = Collections.emptyMap();
        }
        announce = Lists.newArrayList();
        Collection<String> announceList = extractAnnounceList(parsed.get(ANNOUNCE_LIST));
        announce.addAll(announceList);
        // The single announce key is used only when announce-list yields no trackers at all.
        if (announce.isEmpty() && parsed.containsKey(ANNOUNCE)) {
            announce.add(parsed.get(ANNOUNCE).getString());
        }
        // A missing comment or creator becomes an empty string, not null, so saveTorrent still
        // writes the key.
        comment = parsed.containsKey(COMMENT) ? parsed.get(COMMENT).getString(UTF_CHARSET) : "";
        createdBy = parsed.containsKey(CREATED_BY) ? parsed.get(CREATED_BY).getString(UTF_CHARSET) : "";
        if (parsed.containsKey(INFO)) {
            Map<String, BEncodeValue> info = parsed.get(INFO).getMap();
            parseInfo(info);
            // The hash is SHA-1 over the info dictionary as BEncodeWriter encodes it again, not
            // over a slice of the input bytes.
            infoHash = getHash(info);
            isPartial = false;
        } else {
            if (providedInfoHash == null) {
                throw new IOException("No infohash provided");
            }
            infoHash = providedInfoHash;
            isPartial = true;
        }
    }

    /**
     * Builds a partial torrent from a magnet link's fields; with no info dictionary, name and
     * trackers are all that is known.
     */
    public Torrent(List<String> announce, String name, byte[] infoHash) {
        this.announce = announce;
        this.name = name;
        this.infoHash = infoHash;
        this.isPartial = true;
        comment = null;
        createdBy = null;
        pieces = null;
        singleFile = false;
        files = null;
        size = 0;

        // An empty array makes save fall through to saveTorrent.
        original = new byte[0];
    }

    public static Torrent load(String torrentFilePath) throws IOException, InvalidBEncodingException {
        return load(torrentFilePath, null);
    }

    /**
     * Reads the whole file into one heap buffer; its length is cast to int, so the file must fit
     * in a Java array.
     */
    public static Torrent load(String torrentFilePath, @Nullable byte[] providedInfoHash) throws IOException, InvalidBEncodingException {
        try (
                RandomAccessFile aFile = new RandomAccessFile
                        (torrentFilePath, "r");
                FileChannel inChannel = aFile.getChannel()) {
            ByteBuffer buff = ByteBuffer.allocate((int) (inChannel.size()));
            inChannel.read(buff);
            // Moves the position back to zero so the constructor sees every byte as remaining.
            buff.rewind();
            return new Torrent(buff, providedInfoHash);
        }
    }

    /**
     * Returns null, and logs, when the prefix is wrong or no xt=urn:btih: parameter is present.
     */
    public static Torrent fromMagnet(String magnetLink) throws UnsupportedEncodingException {
        Torrent torrent = null;
        // The prefix test ignores case, while substring uses the prefix length, which is the same
        // in either case.
        if (!magnetLink.toLowerCase().startsWith(MAGNET)) {
            LOGGER.error("Magnet link should start with magnet:?");
        } else {
            String[] parameters = magnetLink.substring(MAGNET.length()).split("&");
            List<String> announceList = new ArrayList<>();
            String name = null;
            String infoHash = null;
            for (String s : parameters) {
                String[] keyValue = s.split("=");
                // Parameters without exactly one '=' are skipped, so a value that itself contains
                // '=' is dropped.
                if (keyValue.length == 2) {
                    if (keyValue[0].equals("xt") && keyValue[1].startsWith("urn:btih:")) {
                        infoHash = keyValue[1].substring("urn:btih:".length());
                    } else if (keyValue[0].equals("tr")) {
                        // Tracker URLs are URL-decoded as UTF-8; the dn name is stored as given.
                        String decoded = URLDecoder.decode(keyValue[1], "UTF-8");
                        announceList.add(decoded);
                    } else if (keyValue[0].equals("dn")) {
                        name = keyValue[1];
                    }
                }
            }
            if (infoHash != null) {
                // The hash text is read as hex, so "0a1b…" of 40 characters gives the 20-byte
                // hash.
                torrent = new Torrent(announceList, name, StringUtils.hexStringToByteArray(infoHash));
            }
        }
        return torrent;
    }


    /**
     * Fills name, pieces, pieceLength, files, size and singleFile from an info dictionary; pieces
     * and piece length are read without presence checks.
     */
    private void parseInfo(Map<String, BEncodeValue> info) throws InvalidBEncodingException {
        // A missing name becomes "no name", which also serves as the file path in single-file
        // mode.
        name = info.containsKey(NAME) ? info.get(NAME).getString(UTF_CHARSET) : "no name";
        pieces = info.get(PIECES).getString();
        pieceLength = (int) info.get(PIECE_LENGTH).getLong();
        files = Lists.newArrayList();
        long allFilesSize = 0;
        if (info.get(FILES) != null) {
            singleFile = false;
            // Each entry must be a dictionary with path and length; an entry that is not a
            // dictionary throws.
            for (BEncodeValue file : info.get(FILES).getList()) {
                Map<String, BEncodeValue> valueMap = file.getMap();
                if (valueMap == null) {
                    throw new InvalidBEncodingException("Torrent format is invalid");
                }
                StringBuilder builder = new StringBuilder();
                // Path segments are joined with the platform separator, e.g. ["dir","a.txt"] gives
                // dir/a.txt on Unix.
                for (BEncodeValue entry : valueMap.get(PATH).getList()) {
                    if (builder.length() > 0) {
                        builder.append(File.separator);
                    }
                    builder.append(entry.getString(UTF_CHARSET));
                }
                TorrentFile tf = new TorrentFile(builder.toString(), valueMap.get(LENGTH).getLong());
                files.add(tf);
                allFilesSize += tf.getLength();
            }
            // Size is the sum of file lengths, e.g. files of 100 and 250 bytes give 350.
            size = allFilesSize;
        } else {
            singleFile = true;
            TorrentFile tf = new TorrentFile(name, info.get(LENGTH).getLong());
            files.add(tf);
            size = info.get(LENGTH).getLong();
        }
    }


    /**
     * announce-list is a list of tiers, each a list of URLs; tiers are flattened in order into one
     * list.
     */
    private Collection<String> extractAnnounceList(@Nullable BEncodeValue announceList) throws InvalidBEncodingException {
        List<String> trackers;
        if (announceList == null) {
            trackers = Collections.emptyList();
        } else {
            trackers = Lists.newArrayList();
            for (BEncodeValue announce : announceList.getList()) {
                for (BEncodeValue trackerUrl : announce.getList()) {
                    trackers.add(trackerUrl.getString());
                }
            }
        }
        return trackers;
    }

    /**
     * Writes the stored input bytes unchanged when there are any; otherwise builds fresh output
     * with saveTorrent.
     */
    public void save(OutputStream outputStream) throws IOException, InvalidBEncodingException {
        if (original != null && original.length > 0) {
            outputStream.write(original);
        } else {
            saveTorrent(outputStream);
        }
    }

    /**
     * Rebuilds a metainfo dictionary from fields; info is included only when metadata bytes have
     * been collected.
     */
    public void saveTorrent(OutputStream outputStream) throws IOException, InvalidBEncodingException {
        Map<String, BEncodeValue> torrentMap = Maps.newHashMap();
        if (!this.announce.isEmpty()) {
            // The first tracker doubles as the single announce value.
            torrentMap.put(ANNOUNCE, new BEncodeValue(this.announce.get(0)));

            ImmutableList.Builder<BEncodeValue> builder = ImmutableList.builder();
            for (String tracker : this.announce) {
                // Each tracker goes into its own one-element tier, e.g. [a, b] becomes [[a], [b]].
                builder.add(new BEncodeValue(ImmutableList.of(new BEncodeValue(tracker))));
            }
            BEncodeValue announceList = new BEncodeValue(builder.build());
            torrentMap.put(ANNOUNCE_LIST, announceList);
        }
        if (comment != null) {
            torrentMap.put(COMMENT, new BEncodeValue(comment));
        }
        // Bencoded creation dates are in seconds, so milliseconds are divided by 1000.
        torrentMap.put(CREATION_DATE, new BEncodeValue(creationDate.getTime() / 1000));
        if (createdBy != null) {
            torrentMap.put(CREATED_BY, new BEncodeValue(createdBy));
        } else {
            torrentMap.put(CREATED_BY, new BEncodeValue(DEFAULT_CREATED_BY));
        }
        if (metadata != null && metadata.length > 0) {
            // The assembled metadata is parsed again so it can be nested as a dictionary.
            Map<String, BEncodeValue> info = BEncodeParser.parse(ByteBuffer.wrap(metadata));
            torrentMap.put(INFO, new BEncodeValue(info));
        }
        BEncodeWriter.writeOut(outputStream, torrentMap);
    }

    private Map<String, BEncodeValue> generateInfo() {
        Map<String, BEncodeValue> info = Maps.newHashMap();
        info.put(NAME, new BEncodeValue(name));
        info.put(PIECE_LENGTH, new BEncodeValue(DEFAULT_PIECE_LENGTH));
        info.put(PIECES, new BEncodeValue(pieces));
        List<BEncodeValue> filesList = Lists.newArrayList();
        for (TorrentFile file : files) {
            Map<String, BEncodeValue> fileInfo = Maps.newHashMap();
            fileInfo.put(LENGTH, new BEncodeValue(file.getLength()));
            List<String> pathElements = Arrays.asList(file.getPath().split("/"));
            List<BEncodeValue> pathElementsValue = Lists.newArrayList();
            for (String pieceOfPath : pathElements) {
                pathElementsValue.add(new BEncodeValue(pieceOfPath));
            }
            fileInfo.put(PATH, new BEncodeValue(pathElementsValue));
            filesList.add(new BEncodeValue(fileInfo));
        }
        info.put(FILES, new BEncodeValue(filesList));
        return info;
    }

    public Collection<String> getTrackers() {
        return announce;
    }

    private byte[] getHash(Map<String, BEncodeValue> info) throws IOException, InvalidBEncodingException {
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        BEncodeWriter.writeOut(os, info);
        return DigestUtils.sha1(os.toByteArray());
    }

    public byte[] getInfoHash() {
        return infoHash;
    }

    /**
     * The hex form is computed on first call and cached; infoHash is final, so the cache stays
     * valid.
     */
    public String getInfoHashString() {
        if (infoHashString == null) {
            infoHashString = StringUtils.byteArrayToHexString(infoHash);
        }
        return infoHashString;
    }

    public long getSize() {
        return size;
    }

    public String getPieces() {
        return pieces;
    }

    @Override
    public String toString() {
        return "Torrent{" +
                "announce=" + this.announce +
                ", creationDate=" + this.creationDate +
                ", comment='" + this.comment + '\'' +
                ", createdBy='" + this.createdBy + '\'' +
                ", name=" + this.name +
                ", files=" + this.files +
                '}';
    }

    public int getPieceLength() {
        return pieceLength;
    }

    public String getMagnetURI() {
        // Name and size are put into the URI without encoding; a magnet-built torrent reports size
        // 0 until metadata arrives.
        return MAGNET + "xt=urn:btih:" + getInfoHashString() + "&dn=" + name + "&xl=" + size;
    }

    @Nullable
    public String getName() {
        return name;
    }

    @Nullable
    public List<TorrentFile> getFiles() {
        return files;
    }

    public boolean isSingleFile() {
        return singleFile;
    }

    public boolean isPartial() {
        return isPartial;
    }

    /**
     * Returns the next block index to request and advances the cursor, wrapping to 0 once the
     * index passes the end of the buffer.
     */
    public int getNextMetadataBlockIndex() {
        // With 40000 bytes of metadata, blocks 0, 1 and 2 start at 0, 16384 and 32768; at 3,
        // offset 49152 exceeds 39999 and the cursor resets. Without a buffer the cursor only
        // increases.
        if (metadata != null && nextMetadataBlock * 16 * 1024 > metadata.length - 1) {
            nextMetadataBlock = 0;
        }
        return nextMetadataBlock++;
    }

    /**
     * Copies one block into the buffer and returns true only when the whole buffer hashes to
     * infoHash and parses as an info dictionary.
     */
    public boolean putMetadataBlock(ByteBuffer block, int index, int metadataSize) {
        boolean result = false;
        if (metadataSize <= 0 || index < 0) {
            return false;
        }
        if (metadata == null) {
            metadata = new byte[metadataSize];
        }
        // A size that differs from the buffer already allocated rejects the block and keeps the
        // buffer.
        if (metadataSize != metadata.length) {
            return false;
        }
        // metadata is exchanged in 16 KiB blocks
        long blockOffset = (long) index * 16 * 1024;
        if (blockOffset >= metadata.length) {
            return false;
        }
        int offset = (int) blockOffset;
        // Only the last block may be short, e.g. index 2 of 40000 bytes copies min(16384, 7232) =
        // 7232 bytes.
        int length = Math.min(16 * 1024, metadata.length - offset);
        if (block.remaining() < length) {
            return false;
        }
        block.get(metadata, offset, length);
        // The full buffer is hashed on every call, so a match is expected only once all blocks are
        // in.
        byte[] sha1 = DigestUtils.sha1(metadata);
        if (Arrays.equals(infoHash, sha1)) {
            try {
                parseInfo(BEncodeParser.parse(ByteBuffer.wrap(metadata)));
                isPartial = false;
                result = true;
            } catch (InvalidBEncodingException | IOException e) {
                // On a parse failure the torrent stays partial and the method returns false.
                LOGGER.error("Could not parse metadata");
            }
        }
        return result;
    }

    /**
     * Allocates the buffer only if none exists yet; later calls, and any different size passed to
     * putMetadataBlock, cannot resize it.
     */
    public void suggestMetadataSize(int metadataSize) {
        if (metadata == null && metadataSize > 0) {
            metadata = new byte[metadataSize];
        }
    }
}
