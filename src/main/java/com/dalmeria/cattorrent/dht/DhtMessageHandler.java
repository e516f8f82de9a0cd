/*
 * Decodes incoming UDP datagrams as bencoded DHT messages and turns replies into typed responses
 * for the DhtDispatcher. Netty calls channelRead0, which passes the packet to handlePacket.
 * handlePacket checks the top-level keys, asks the dispatcher which query the transaction
 * answered, and routes ping, find_node and get_peers replies back to it. parseNodes, parsePeers
 * and readPort unpack compact node and peer strings by treating each char of a bencoded string as
 * one raw byte.
 */
package com.dalmeria.cattorrent.dht;

import com.dalmeria.cattorrent.common.bencode.BEncodeParser;
import com.dalmeria.cattorrent.common.bencode.BencodeValue;
import com.dalmeria.cattorrent.common.bencode.InvalidBEncodingException;
import com.dalmeria.cattorrent.dht.model.Node;
import com.dalmeria.cattorrent.dht.model.NodeId;
import com.dalmeria.cattorrent.dht.model.Peer;
import com.dalmeria.cattorrent.dht.model.QueryType;
import com.dalmeria.cattorrent.dht.model.SessionId;
import com.dalmeria.cattorrent.dht.protocol.FindNodeResponse;
import com.dalmeria.cattorrent.dht.protocol.GetPeersResponse;
import com.dalmeria.cattorrent.dht.protocol.PingResponse;
import com.dalmeria.cattorrent.metainfo.TorrentParser;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.channel.socket.DatagramPacket;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DhtMessageHandler extends SimpleChannelInboundHandler {

    private static final Logger LOG = LoggerFactory.getLogger(DhtMessageHandler.class);

    /**
     * Supplies the query type for each sender and transaction id, and receives every decoded
     * response.
     */
    private final DhtDispatcher dispatcher;

    DhtMessageHandler(DhtDispatcher dispatcher) {
        this.dispatcher = dispatcher;
    }

    /**
     * Reads a big-endian unsigned 16-bit port from the first two bytes. Masking with 0xFF stops
     * sign extension, so bytes 0x1A, 0xE1 give 26 * 256 + 225 = 6881 instead of a negative value.
     */
    private int readPort(byte[] buf) {
        return (buf[0] & 0xFF) << 8 |
                buf[1] & 0xFF;
    }

    /**
     * Splits compact node info into 26-char records: 20 chars of node id, 4 of IPv4 address and 2
     * of port. A 52-char string yields two nodes, the second taken from chars 26 to 46, 46 to 50
     * and 50 to 52. A 53-char string leaves remainder 1 and is rejected, and an empty string gives
     * an empty list.
     */
    private List<Node> parseNodes(String nodes) {
        if (nodes.length() % 26 > 0) {
            throw new IllegalStateException("Invalid nodels length");
        }
        List<Node> nodeList = new ArrayList<>(nodes.length() / 26);
        for (int i = 0; i < nodes.length() / 26; i++) {
            int id_start = i * 26;
            int id_end = id_start + 20;
            String nodeId = nodes.substring(id_start, id_end);

            int address_end = id_end + 4;
            // Offsets count chars as bytes, so this holds only when BencodeValue.CHARSET maps each
            // char to exactly one byte.
            byte[] addressBytes = nodes.substring(id_end, address_end)
                    .getBytes(BencodeValue.CHARSET);

            byte[] portBytes = nodes.substring(address_end, address_end + 2)
                    .getBytes(BencodeValue.CHARSET);

            // An address that InetAddress rejects skips only this record; the rest are still
            // returned.
            try {
                InetAddress inetAddress = InetAddress.getByAddress(addressBytes);
                int port = readPort(portBytes);

                InetSocketAddress address = new InetSocketAddress(inetAddress, port);

                nodeList.add(new Node(new NodeId(nodeId), address));
            } catch (UnknownHostException e1) {
                e1.printStackTrace();
            }
        }

        return nodeList;
    }

    /**
     * Each value is a compact peer entry: 4 chars of IPv4 address followed by 2 chars of
     * big-endian port. Entries that fail to decode are printed and skipped, so the list can be
     * shorter than the input.
     */
    private List<Peer> parsePeers(List<BencodeValue> values) {
        List<Peer> peers = new ArrayList<>(values.size());
        for (BencodeValue bv : values) {
            try {
                String contactInfo = bv.asString(TorrentParser.ISO_8859_1);

                byte[] address = contactInfo.substring(0, 4).getBytes(BencodeValue.CHARSET);
                byte[] port = contactInfo.substring(4, 6).getBytes(BencodeValue.CHARSET);

                InetAddress inetAddress = InetAddress.getByAddress(address);
                int iPort = readPort(port);
                InetSocketAddress socketAddress = new InetSocketAddress(inetAddress, iPort);
                peers.add(new Peer(socketAddress));
            } catch (UnknownHostException e1) {
                e1.printStackTrace();
            } catch (InvalidBEncodingException e1) {
                e1.printStackTrace();
            }
        }

        return peers;
    }

    private void handleFindNode(SessionId sessionId, Map<String, BencodeValue> response,
                                                       String id)
            throws InvalidBEncodingException {
        // Without a "nodes" key nothing is reported to the dispatcher for this session.
        if (response.containsKey("nodes")) {
            String nodes = response.get("nodes").asString();
            List<Node> mappedNodes = parseNodes(nodes);

            FindNodeResponse nodesResult = new FindNodeResponse(new NodeId(id), mappedNodes);

            dispatcher.handleFindNodeResponse(sessionId, nodesResult);
        }
    }

    private void handleGetPeers(SessionId sessionId, Map<String, BencodeValue> response,
                                                       String id,
                                                       String token)
            throws InvalidBEncodingException {
        // Either list stays null when its key is absent, so consumers of GetPeersResponse must
        // accept null nodes or peers.
        List<Node> nodes = null;
        List<Peer> peers = null;
        if (response.containsKey("nodes")) {
            nodes = parseNodes(response.get("nodes").asString());
        }

        if (response.containsKey("values")) {
            peers = parsePeers(response.get("values").asList());
        }

        GetPeersResponse getPeersResponse = new GetPeersResponse(new NodeId(id), token, nodes, peers);
        dispatcher.handleGetPeersResponse(sessionId, getPeersResponse);
    }

    protected void handlePacket(ChannelHandlerContext ctx, DatagramPacket msg) throws IOException,
            InvalidBEncodingException{
        ByteBuf buffer = msg.content();
        Map<String, BencodeValue> parsedEntity = BEncodeParser.toMap(BEncodeParser.readObject(buffer));

        //basic validation
        if (!parsedEntity.containsKey("t") ||
                !parsedEntity.containsKey("y") ||
                !parsedEntity.containsKey("r")) {
            // Messages lacking "t", "y" or "r" are dropped without logging, so only packets
            // carrying an "r" dictionary reach the routing below.
            return;
        }

        String transactionId = parsedEntity.get("t").asString();

        boolean isQuery = parsedEntity.get("y").asString().equals("q");
        boolean isError = parsedEntity.get("y").asString().equals("e");

        if (isQuery) {
            //TODO: handle queries
        } else if (isError) {
            //TODO: log etc
        } else {
            // A reply is matched to its query only when both the sender address and the
            // transaction id agree, so one id from two hosts names two different sessions.
            SessionId sessionId = new SessionId(msg.sender(), transactionId);
            QueryType responseFor = dispatcher.getQueryType(sessionId);
            //undefined transaction id
            if (responseFor == null) {
                // Replies for which the dispatcher reports no query type end here and are not
                // passed on.
                LOG.error("Message from {} is unexpectable", msg.sender());
                return;
            }

            //TODO: handle error

            Map<String, BencodeValue> response = parsedEntity.get("r").asMap();
            // The responder's id becomes the NodeId of the typed response built below, and NodeId
            // requires it to be 20 chars long.
            String id = response.get("id").asString();

            switch (responseFor) {
                case PING:
                    dispatcher.handlePingResponse(sessionId, new PingResponse(new NodeId(id)));
                    break;
                case FIND_NODE:
                    handleFindNode(sessionId, response, id);
                    break;
                case GET_PEERS:
                    // The token is optional; a get_peers reply without one still reaches the
                    // dispatcher, with a null token.
                    String token = null;
                    if (response.containsKey("token")) {
                        token = response.get("token").asString();
                    }
                    handleGetPeers(sessionId, response, id, token);
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    protected void channelRead0(ChannelHandlerContext channelHandlerContext, Object o) throws Exception {
        // The cast assumes the channel delivers only DatagramPacket objects; any other message
        // fails with ClassCastException.
        handlePacket(channelHandlerContext, (DatagramPacket) o);
    }
}
