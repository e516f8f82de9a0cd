package com.dalmeria.cattorrent.engine;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dalmeria.cattorrent.extended.ExtendedHandshake;
import com.dalmeria.cattorrent.extended.MetadataMessage;
import com.dalmeria.cattorrent.messages.HandshakeMessage;
import com.dalmeria.cattorrent.metainfo.Torrent;
import com.dalmeria.cattorrent.metainfo.TorrentParser;
import com.dalmeria.cattorrent.model.Condition;
import com.dalmeria.cattorrent.model.RequestStatus;
import com.dalmeria.cattorrent.model.TorrentState;
import com.dalmeria.cattorrent.peer.TorrentConfig;
import com.dalmeria.cattorrent.piece.TorrentSession;
import com.dalmeria.cattorrent.storage.HierarchicalUri;
import com.dalmeria.cattorrent.priority.PriorityExecutor;
import com.dalmeria.cattorrent.storage.StorageManager;
import com.dalmeria.cattorrent.storage.SqliteTorrentStore;
import com.dalmeria.cattorrent.tracker.TrackerResponse;
import com.google.common.util.concurrent.ThreadFactoryBuilder;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.BitSet;
import java.util.EnumSet;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * engine/TorrentClient built as TorrentService builds it, against opentracker, aria2c and
 * TrackerServer on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public class EngineTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private Swarm swarm;
    private SqliteTorrentStore store;
    private TorrentClient client;
    private File seedDir, downloadDir;

    @Before
    public void setUp() throws Exception {
        System.setProperty("cattorrent.without.dht", "true"); // no DHT routers off loopback
        swarm = new Swarm(tmp.newFolder());
        seedDir = tmp.newFolder();
        downloadDir = tmp.newFolder();
        store = new SqliteTorrentStore(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() {
        if (client != null) client.stop();
        swarm.close();
    }

    private void startClient() throws Exception {
        client = new TorrentClient(InetAddress.getByAddress(new byte[4]), false, Swarm.freePort(), 0, 5,
                new StorageManager(RuntimeEnvironment.getApplication()), store);
        client.start(EnumSet.noneOf(Condition.class));
    }

    /** mktorrent over the content, opentracker allowing it, aria2c seeding seedDir. */
    private Torrent seededTorrent(String announce, File seederData) throws Exception {
        File torrentFile = swarm.torrent(Swarm.content(seedDir), announce);
        Torrent torrent = new TorrentParser().parseFile(torrentFile);
        swarm.opentracker(torrent.getInfoHashString());
        swarm.aria2(torrentFile, seederData, true);
        Swarm.await("seeder announced", () -> swarm.trackerPeers() > 0);
        return torrent;
    }

    private TorrentSession downloadToSeeding(Torrent torrent) throws Exception {
        startClient();
        TorrentSession session = client.addTorrent(torrent, HierarchicalUri.fromFile(downloadDir), null, false);
        Swarm.await("seeding", () -> session.getState() == TorrentState.SEEDING);
        assertTrue(Swarm.sameContent(seedDir, downloadDir));
        Swarm.await("stored state", () -> stored(session) == TorrentState.SEEDING);
        return session;
    }

    private TorrentState stored(TorrentSession session) {
        try {
            return store.getEntry(session.getName()).getState();
        } catch (Exception e) {
            return null;
        }
    }

    @Test
    public void downloadsMultiFileTorrentViaHttpTracker() throws Exception {
        downloadToSeeding(seededTorrent("http://127.0.0.1:" + swarm.httpPort + "/announce", seedDir));
    }

    @Test
    public void incompleteTorrentTellsTheTrackerWhatIsLeft() throws Exception {
        try (ServerSocket tracker = new ServerSocket(0)) {
            tracker.setSoTimeout(30_000);
            Torrent torrent = new TorrentParser().parseFile(swarm.torrent(Swarm.content(seedDir),
                    "http://127.0.0.1:" + tracker.getLocalPort() + "/announce"));
            startClient();
            client.addTorrent(torrent, HierarchicalUri.fromFile(downloadDir), null, false);
            try (Socket announce = tracker.accept()) {
                String request = new BufferedReader(new InputStreamReader(announce.getInputStream())).readLine();
                assertTrue(request, request.contains("&left=" + torrent.getTotalLength() + "&"));
            }
        }
    }

    @Test
    public void downloadsMultiFileTorrentViaUdpTrackerAndRemovesIt() throws Exception {
        TorrentSession session = downloadToSeeding(seededTorrent("udp://127.0.0.1:" + swarm.udpPort + "/announce", seedDir));
        assertEquals(RequestStatus.OK, session.getTrackers().get(0).getStatus());
        client.removeTorrent(session.getName(), false);
        assertTrue(store.listKeys().isEmpty()); // not restored on the next start
    }

    @Test
    public void magnetFetchesInfoFromPeerThenDownloads() throws Exception {
        String announce = "http://127.0.0.1:" + swarm.httpPort + "/announce";
        Torrent torrent = seededTorrent(announce, seedDir);
        Torrent magnet = new TorrentParser().parseMagnet("magnet:?xt=urn:btih:" + torrent.getInfoHashString()
                + "&tr=" + URLEncoder.encode(announce, "UTF-8"));
        assertTrue(magnet.hasNoInfo());
        downloadToSeeding(magnet);
    }

    @Test
    public void metadataDataMessageAndHandshakeCarryTheMetadataSize() throws Exception {
        byte[] frame = new MetadataMessage(1, 1, new byte[] {7, 8, 9}, 16387, 3).encode();
        ByteBuf buf = Unpooled.wrappedBuffer(frame);
        assertEquals(frame.length - 4, buf.readInt()); // the prefix counts the piece bytes too
        MetadataMessage data = new MetadataMessage(buf.skipBytes(2));
        assertEquals(16387, data.getTotalSize()); // the whole metadata, not this piece
        assertArrayEquals(new byte[] {7, 8, 9}, data.getData());
        byte[] handshake = new ExtendedHandshake(InetAddress.getLoopbackAddress(), 6881, 16387).encode();
        assertTrue(new String(handshake, "ISO-8859-1").contains("13:metadata_sizei16387e"));
    }

    @Test
    public void pieceWithBadDataIsNotCountedAndIsRequestedAgain() throws Exception {
        File bad = tmp.newFolder();
        Swarm.content(bad);
        File a = new File(bad, "multi/a.bin");
        flipByte(a); // corrupt piece 1 at the seeder
        Torrent torrent = seededTorrent("http://127.0.0.1:" + swarm.httpPort + "/announce", bad);
        startClient();
        TorrentSession session = client.addTorrent(torrent, HierarchicalUri.fromFile(downloadDir), null, false);
        int pieces = torrent.getPieceCount();
        Swarm.await("all other pieces", () -> session.getPieceManager().getBitfield().cardinality() == pieces - 1);
        Thread.sleep(1000);
        assertFalse(session.getPieceManager().getBitfield().get(1));
        assertEquals(TorrentState.DOWNLOADING, session.getState());
        flipByte(a); // in place: aria2c keeps the file open
        Swarm.await("seeding", () -> session.getState() == TorrentState.SEEDING);
        assertTrue(Swarm.sameContent(seedDir, downloadDir));
    }

    private static void flipByte(File file) throws Exception {
        try (RandomAccessFile raf = new RandomAccessFile(file, "rw")) {
            raf.seek(40_000);
            int b = raf.read();
            raf.seek(40_000);
            raf.write(~b);
        }
    }

    @Test
    public void trackerServerAnswersWithEarlierPeersCompactAndBadRequestWith400() throws Exception {
        swarm.trackerServer();
        swarm.getBytes("/announce?peer_id=x&port=1", 400);
        byte[] infoHash = new byte[20];
        assertTrue(peers(announce(infoHash, 1111)).isEmpty());
        assertEquals(Set.of(new InetSocketAddress("127.0.0.1", 1111)), peers(announce(infoHash, 2222)));
    }

    private static String announce(byte[] infoHash, int port) {
        StringBuilder query = new StringBuilder("/announce?peer_id=-XX0001-000000000000&compact=1&port=" + port + "&info_hash=");
        for (byte b : infoHash) query.append(String.format("%%%02X", b));
        return query.toString();
    }

    private Set<SocketAddress> peers(String announce) {
        try {
            return new TrackerResponse(Unpooled.wrappedBuffer(swarm.getBytes(announce, 200))).getPeers();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    @Test
    public void priorityExecutorQueuesAPlainRunnableWhileBusy() throws Exception {
        PriorityExecutor executor = new PriorityExecutor(1, new ThreadFactoryBuilder().setDaemon(true).build());
        CountDownLatch busy = new CountDownLatch(1), ran = new CountDownLatch(1);
        executor.submit(() -> { busy.await(); return null; });
        executor.execute(ran::countDown);
        busy.countDown();
        assertTrue(ran.await(10, TimeUnit.SECONDS));
        executor.shutdown();
    }

    @Test
    public void restoredCompleteTorrentSeedsToAria2ViaTrackerServer() throws Exception {
        swarm.trackerServer();
        File torrentFile = swarm.torrent(Swarm.content(seedDir), "http://127.0.0.1:" + swarm.httpPort + "/announce");
        Torrent torrent = new TorrentParser().parseFile(torrentFile);
        BitSet all = new BitSet();
        all.set(0, torrent.getPieceCount());
        BitSet files = new BitSet();
        files.set(0, Swarm.FILES.length);
        store.putEntry(torrent.getInfoHashString(), new TorrentConfig(HierarchicalUri.fromFile(seedDir), TorrentState.SEEDING, files, false));
        store.saveTorrent(torrent);
        store.setBitfield(torrent.getInfoHashString(), all);
        // aria2c announces first (it tries an obfuscated handshake before a plain one, which an
        // inbound connection answers only after a timeout), so the engine dials it
        Process aria2 = swarm.aria2(torrentFile, downloadDir, false);
        String probe = announce(torrent.getInfoHashBytes(), 1);
        Swarm.await("aria2c announced", () -> peers(probe).size() > 1);
        startClient();
        TorrentSession session = client.getEngine(torrent.getInfoHashString());
        assertEquals(TorrentState.SEEDING, session.getState());
        Swarm.await("announce", () -> session.getTrackers().get(0).getStatus() == RequestStatus.OK);
        // announced with the port it listens on, not 0
        assertTrue(peers(probe).contains(new InetSocketAddress("127.0.0.1", client.getPort())));
        assertTrue(aria2.waitFor(90, TimeUnit.SECONDS));
        assertEquals(0, aria2.exitValue());
        assertTrue(Swarm.sameContent(seedDir, downloadDir));
        try (Socket peer = new Socket("127.0.0.1", client.getPort())) { // and a peer dialing in
            peer.setSoTimeout(30_000);
            DataInputStream in = new DataInputStream(peer.getInputStream());
            peer.getOutputStream().write(new HandshakeMessage(torrent.getInfoHashBytes(), "-XX0001-000000000001".getBytes()).encode());
            byte[] reply = new byte[68];
            in.readFully(reply);
            assertArrayEquals(torrent.getInfoHashBytes(), Arrays.copyOfRange(reply, 28, 48));
            peer.getOutputStream().write(new byte[] {0, 0, 0, 1, 2}); // interested
            for (byte[] m = {}; m.length == 0 || m[0] != 1; in.readFully(m)) { // until unchoke
                m = new byte[in.readInt()];
            }
        }
    }
}
