package com.dalmeria.cattorrent.engine;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dalmeria.cattorrent.dht.model.Node;
import com.dalmeria.cattorrent.extended.ExtendedHandshake;
import com.dalmeria.cattorrent.extended.PeerExchangeMessage;
import com.dalmeria.cattorrent.messages.HandshakeMessage;
import com.dalmeria.cattorrent.metainfo.Torrent;
import com.dalmeria.cattorrent.metainfo.TorrentParser;
import com.dalmeria.cattorrent.model.Condition;
import com.dalmeria.cattorrent.model.TorrentState;
import com.dalmeria.cattorrent.piece.TorrentSession;
import com.dalmeria.cattorrent.storage.HierarchicalUri;
import com.dalmeria.cattorrent.storage.SqliteTorrentStore;
import com.dalmeria.cattorrent.storage.StorageManager;

import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Peers found without a tracker: DHT get_peers through aria2c nodes, and ut_pex, on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class DhtPexTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private Swarm swarm;
    private SqliteTorrentStore store;
    private TorrentClient client;

    @Before
    public void setUp() throws Exception {
        swarm = new Swarm(tmp.newFolder());
        store = new SqliteTorrentStore(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() {
        if (client != null) client.stop();
        swarm.close();
        System.clearProperty("cattorrent.dht.bootstrap");
        System.clearProperty("cattorrent.without.dht");
    }

    private TorrentSession add(Torrent torrent, File dir, boolean dht) throws Exception {
        System.setProperty("cattorrent.without.dht", "" + !dht);
        client = new TorrentClient(InetAddress.getByAddress(new byte[4]), false, Swarm.freePort(), 0, 5,
                new StorageManager(RuntimeEnvironment.getApplication()), store);
        client.start(EnumSet.noneOf(Condition.class));
        return client.addTorrent(torrent, HierarchicalUri.fromFile(dir), null, false);
    }

    private static int freeUdpPort() throws Exception {
        try (DatagramSocket s = new DatagramSocket(0)) {
            return s.getLocalPort();
        }
    }

    /** aria2c seeding with DHT on, announcing itself to the DHT node at entryPort (0: none). */
    private File aria2(String name, File torrent, File data, int dhtPort, int entryPort) throws Exception {
        File log = new File(swarm.dir, name + "-dht.log");
        List<String> command = new ArrayList<>(Arrays.asList("aria2c", "--enable-dht=true",
                "--dht-listen-port=" + dhtPort, "--dht-file-path=" + new File(swarm.dir, name + ".dht"),
                "--log=" + log, "--log-level=info", "--bt-enable-lpd=false", "--listen-port=" + Swarm.freePort(),
                "--seed-ratio=0", "--bt-seed-unverified", "-d", data.getPath(), torrent.getPath()));
        if (entryPort != 0) command.add("--dht-entry-point=127.0.0.1:" + entryPort);
        swarm.run(name, command.toArray(new String[0]));
        return log;
    }

    @Test
    public void torrentWithoutTrackerDownloadsFromPeersFoundByDhtAndNodesAreKept() throws Exception {
        File seedDir = tmp.newFolder();
        File torrentFile = swarm.torrent(Swarm.content(seedDir), "http://127.0.0.1:1/announce");
        Torrent torrent = new TorrentParser().parseFile(torrentFile);
        int nodePort = freeUdpPort();
        aria2("node", torrentFile, seedDir, nodePort, 0);
        File seederDir = tmp.newFolder();
        Swarm.content(seederDir);
        File seederLog = aria2("seeder", torrentFile, seederDir, freeUdpPort(), nodePort);
        Swarm.await("seeder announced to the node", () -> read(seederLog).contains("response announce_peer"));

        System.setProperty("cattorrent.dht.bootstrap", "127.0.0.1:" + nodePort);
        downloads(torrent, seedDir);
        client.stop();
        client = null;
        Set<Integer> saved = new HashSet<>();
        for (Node n : store.getPeers()) saved.add(n.getAddress().getPort());
        assertTrue(saved.toString(), saved.contains(nodePort));

        // No bootstrap node named: the nodes saved on stop are loaded on start and find the peers.
        store.discard(torrent.getInfoHashString());
        System.setProperty("cattorrent.dht.bootstrap", "");
        downloads(torrent, seedDir);
    }

    private void downloads(Torrent torrent, File seedDir) throws Exception {
        File dir = tmp.newFolder();
        TorrentSession session = add(torrent, dir, true);
        Swarm.await("download through DHT", () -> session.getState() == TorrentState.SEEDING);
        assertTrue(Swarm.sameContent(seedDir, dir));
    }

    private static String read(File f) {
        try {
            return new String(Files.readAllBytes(f.toPath()), "ISO-8859-1");
        } catch (Exception e) {
            return "";
        }
    }

    @Test(timeout = 60_000)
    public void peerLearnedThroughPexIsConnectedTo() throws Exception {
        Torrent torrent = new TorrentParser().parseFile(swarm.torrent(Swarm.content(tmp.newFolder()),
                "http://127.0.0.1:1/announce"));
        add(torrent, tmp.newFolder(), false);
        Swarm.await("engine listening", () -> {
            try (Socket s = new Socket("127.0.0.1", client.getPort())) {
                return true;
            } catch (IOException e) {
                return false;
            }
        });
        try (ServerSocket learned = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
             Socket known = new Socket("127.0.0.1", client.getPort())) { // an inbound peer
            byte[] ourId = "-XX0001-pexpexpexpex".getBytes("ISO-8859-1");
            known.getOutputStream().write(new HandshakeMessage(torrent.getInfoHashBytes(), ourId).encode());
            new DataInputStream(known.getInputStream()).readFully(new byte[68]);
            known.getOutputStream().write(new ExtendedHandshake(InetAddress.getLoopbackAddress(), 1, 0).encode());
            known.getOutputStream().write(new PeerExchangeMessage(Arrays.asList(
                    new InetSocketAddress("127.0.0.1", learned.getLocalPort())), 1).encode()); // our ut_pex id
            try (Socket s = learned.accept()) {
                byte[] handshake = new byte[68];
                new DataInputStream(s.getInputStream()).readFully(handshake);
                assertEquals(19, handshake[0]);
                assertArrayEquals(torrent.getInfoHashBytes(), Arrays.copyOfRange(handshake, 28, 48));
            }
        }
    }
}
