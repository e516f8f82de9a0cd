package com.dalmeria.cattorrent.metainfo;

import com.dalmeria.cattorrent.common.bencode.BEncodeParser;
import com.dalmeria.cattorrent.common.bencode.BEncoder;
import com.dalmeria.cattorrent.common.bencode.BencodeValue;
import com.dalmeria.cattorrent.common.bencode.InvalidBEncodingException;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.io.BaseEncoding;
import com.google.common.primitives.Bytes;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Random;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

public class TorrentParserTest {
    private static final String TRACKER1 = "http://127.0.0.1:6969/announce";
    private static final String TRACKER2 = "udp://127.0.0.1:6970";
    private static final int PIECE = 32768;

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private static byte[] sha1(byte[] data) throws Exception {
        return MessageDigest.getInstance("SHA-1").digest(data);
    }

    private byte[] write(String path, int length) throws Exception {
        byte[] data = new byte[length];
        new Random(length).nextBytes(data);
        File file = new File(tmp.getRoot(), path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), data);
        return data;
    }

    /**
     * Makes a torrent of the file or folder with mktorrent (32 KiB pieces, two tracker tiers),
     * parses it and checks what every torrent carries; data is the content in file order.
     */
    private Torrent makeAndParse(String name, byte[] data) throws Exception {
        File torrentFile = new File(tmp.getRoot(), "out.torrent");
        Process p = new ProcessBuilder("mktorrent", "-l", "15", "-a", TRACKER1, "-a", TRACKER2,
                "-o", torrentFile.getPath(), new File(tmp.getRoot(), name).getPath())
                .redirectErrorStream(true).start();
        p.getInputStream().readAllBytes();
        assertEquals(0, p.waitFor());

        Torrent torrent = new TorrentParser().parseFile(torrentFile);

        assertEquals(name, torrent.getName());
        assertEquals(PIECE, torrent.getPieceLength());
        assertEquals(data.length, torrent.getTotalLength());
        assertEquals((data.length + PIECE - 1) / PIECE, torrent.getPieceCount());
        for (int i = 0; i < torrent.getPieceCount(); i++) {
            byte[] piece = Arrays.copyOfRange(data, i * PIECE, Math.min(data.length, (i + 1) * PIECE));
            assertArrayEquals(sha1(piece), Arrays.copyOfRange(torrent.getInfo().getPieceHashes(), i * 20, i * 20 + 20));
        }
        // "info" is the file's last key: its dictionary runs to the final 'e'
        byte[] raw = Files.readAllBytes(torrentFile.toPath());
        int start = Bytes.indexOf(raw, "4:infod".getBytes(ISO_8859_1)) + 6;
        assertArrayEquals(sha1(Arrays.copyOfRange(raw, start, raw.length - 1)), torrent.getInfoHashBytes());
        assertEquals(ImmutableSet.of(TRACKER1, TRACKER2), ImmutableSet.copyOf(torrent.getAnnounceUrls()));
        return torrent;
    }

    @Test
    public void parsesSingleFileTorrent() throws Exception {
        Torrent torrent = makeAndParse("single.bin", write("single.bin", 70000));

        assertTrue(torrent.isSingleFile());
        assertEquals(ImmutableList.of("single.bin"), torrent.getFiles().get(0).getPath());
        assertEquals(70000, torrent.getFiles().get(0).getLength());
    }

    @Test
    public void parsesMultiFileTorrent() throws Exception {
        byte[] data = Bytes.concat(write("multi/a.bin", 40000), write("multi/sub/b.bin", 30000));
        Torrent torrent = makeAndParse("multi", data);

        assertEquals(2, torrent.getFiles().size());
        assertEquals(ImmutableList.of("a.bin"), torrent.getFiles().get(0).getPath());
        assertEquals(40000, torrent.getFiles().get(0).getLength());
        assertEquals(ImmutableList.of("sub", "b.bin"), torrent.getFiles().get(1).getPath());
        assertEquals(30000, torrent.getFiles().get(1).getLength());
    }

    @Test
    public void parsesMagnetLinksWithHexAndBase32Hashes() throws Exception {
        byte[] hash = sha1("some info".getBytes(ISO_8859_1));
        String rest = "&dn=My%20Files&tr=" + URLEncoder.encode(TRACKER1, "UTF-8");
        for (String xt : new String[]{BaseEncoding.base16().encode(hash), BaseEncoding.base32().lowerCase().encode(hash)}) {
            Torrent torrent = new TorrentParser().parseMagnet("magnet:?xt=urn:btih:" + xt + rest);

            assertArrayEquals(hash, torrent.getInfoHashBytes());
            assertEquals("My Files", torrent.getName());
            assertEquals(ImmutableSet.of(TRACKER1), ImmutableSet.copyOf(torrent.getAnnounceUrls()));
            assertTrue(torrent.hasNoInfo());
        }
    }

    @Test
    public void bencodeRoundTripKeepsOrderBytesAndStopsAfterTheValue() throws Exception {
        Map<String, BencodeValue> inner = new LinkedHashMap<>();
        inner.put("z", new BencodeValue(ImmutableList.of(new BencodeValue(-5), new BencodeValue("\u00ff\u0000b"))));
        inner.put("a", new BencodeValue(ImmutableMap.of("k", new BencodeValue(ImmutableList.<BencodeValue>of()))));
        byte[] encoded = BEncoder.encode(ImmutableMap.of("list",
                new BencodeValue(ImmutableList.of(new BencodeValue(inner), new BencodeValue(42)))));
        assertEquals("d4:listld1:zli-5e3:\u00ff\u0000be1:ad1:kleeei42eee", new String(encoded, ISO_8859_1));

        // bytes after the value (a ut_metadata piece) stay in the buffer
        ByteBuffer buffer = ByteBuffer.wrap(Bytes.concat(encoded, "tail".getBytes(ISO_8859_1)));
        Map<String, BencodeValue> decoded = BEncodeParser.decode(buffer);
        assertEquals(4, buffer.remaining());
        assertArrayEquals(encoded, BEncoder.encode(decoded));
        Map<String, BencodeValue> d = decoded.get("list").asList().get(0).asMap();
        assertEquals(ImmutableList.of("z", "a"), ImmutableList.copyOf(d.keySet()));
        assertEquals(-5, d.get("z").asList().get(0).asLong());
        assertEquals("\u00ff\u0000b", d.get("z").asList().get(1).asString());
    }

    @Test
    public void rejectsMalformedInput() {
        TorrentParser parser = new TorrentParser();
        assertThrows(InvalidBEncodingException.class,
                () -> parser.parse(ByteBuffer.wrap("d4:infoi12xee".getBytes(ISO_8859_1)), null));
        // a "files" entry that is no dictionary
        assertThrows(InvalidBEncodingException.class, () -> parser.parse(ByteBuffer.wrap(
                "d4:infod5:filesli1ee4:name1:x12:piece lengthi1e6:pieces0:ee".getBytes(ISO_8859_1)), null));
    }
}
