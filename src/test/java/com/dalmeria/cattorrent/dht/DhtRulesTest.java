package com.dalmeria.cattorrent.dht;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dalmeria.cattorrent.dht.engine.DhtEngine;
import com.dalmeria.cattorrent.dht.model.Node;
import com.dalmeria.cattorrent.dht.model.NodeId;
import com.dalmeria.cattorrent.dht.model.NodeTree;

import io.netty.channel.nio.NioEventLoopGroup;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

/** Routing-table and lookup rules of the DHT, and a query nobody answers. */
public class DhtRulesTest {
    private final NodeId local = new NodeId();

    /** A node whose id first differs from the local id at bit {@code distance} (1-based). */
    private Node node(int distance, int n) {
        byte[] id = local.toByteArray();
        id[(distance - 1) / 8] ^= (byte) (0x80 >>> ((distance - 1) % 8));
        id[19] ^= (byte) n; // n < 128 keeps the first difference where it is for distance < 153
        return new Node(new NodeId(id), new InetSocketAddress("127.0.0.1", 2000 + n));
    }

    @Test
    public void fullBucketSplitsForNearNodesAndSendsFarOnesToReplacements() {
        NodeTree tree = new NodeTree(local, new DhtDispatcher(local));
        try {
            for (int i = 0; i < 32; i++) tree.addNode(node(1, i));
            assertEquals("NodeTree{32(0)}", tree.toString());
            Node near = node(100, 0);
            tree.addNode(near); // the full last bucket splits; the far nodes move out
            tree.addNode(node(1, 32)); // their bucket is full: a replacement
            assertEquals("NodeTree{0(0),32(1),1(0)}", tree.toString());
            assertTrue(tree.findClosest(near.getId()).contains(near));
            int all = 0;
            for (Node ignored : tree.allNodes()) all++;
            assertEquals(34, all);
        } finally {
            tree.shutdown();
        }
    }

    @Test
    public void lookupOrdersCandidatesClosestFirst() {
        Node far = node(3, 1), mid = node(40, 2), near = node(150, 3);
        List<Node> nodes = new ArrayList<>(Arrays.asList(mid, far, near));
        Collections.sort(nodes, new DistanceComparator(local));
        assertEquals(Arrays.asList(near, mid, far), nodes);
    }

    @Test(timeout = 30_000)
    public void unansweredQueryTimesOutAndBootstrapEnds() throws Exception {
        NioEventLoopGroup group = new NioEventLoopGroup(1);
        try (DatagramSocket silent = new DatagramSocket(0)) {
            System.setProperty("cattorrent.dht.bootstrap", "127.0.0.1:" + silent.getLocalPort());
            DhtDispatcher dispatcher = new DhtDispatcher(local);
            dispatcher.start(group, 0);
            long start = System.currentTimeMillis();
            new BootstrapTask(local, new DhtEngine(local, null, null), dispatcher, Collections.emptyList()).run();
            assertTrue(System.currentTimeMillis() - start >= 9_000); // query, resend at 5 s, timeout at 10 s
            DatagramPacket query = new DatagramPacket(new byte[1500], 1500);
            silent.receive(query);
            assertTrue(new String(query.getData(), 0, query.getLength(), "ISO-8859-1").contains("find_node"));
            dispatcher.close();
        } finally {
            System.clearProperty("cattorrent.dht.bootstrap");
            group.shutdownGracefully();
        }
    }
}
