/*
 * Decodes each incoming UDP datagram as a bencoded dictionary and turns replies to this node's
 * queries into response objects for DHTMessageDispatcher. Only messages with "t", "y" and "r"
 * whose "y" is neither "q" nor "e" are processed; anything else is dropped without a log. The
 * sender address and transaction id rebuild the SessionId, the dispatcher says which query type it
 * answers, and that picks the parsing path. Compact node and peer strings are turned back into
 * bytes with ISO_CHARSET before the addresses and ports are read.
 */
package com.dalmeria.cattorrent.dht.connection;

import com.dalmeria.cattorrent.common.Torrent;
import com.dalmeria.cattorrent.common.bencode.BEncodeParser;
import com.dalmeria.cattorrent.common.bencode.BEncodeValue;
import com.dalmeria.cattorrent.common.bencode.InvalidBEncodingException;
import com.dalmeria.cattorrent.dht.model.Key;
import com.dalmeria.cattorrent.dht.model.Node;
import com.dalmeria.cattorrent.dht.model.Peer;
import com.dalmeria.cattorrent.dht.model.RequestType;
import com.dalmeria.cattorrent.dht.model.SessionId;
import com.dalmeria.cattorrent.dht.protocol.FindNodeResponse;
import com.dalmeria.cattorrent.dht.protocol.GetPeersResponse;
import com.dalmeria.cattorrent.dht.protocol.PingResponse;

import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.channel.socket.DatagramPacket;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DHTMessageHandler extends SimpleChannelInboundHandler<DatagramPacket>{

  private static final Logger LOGGER = LoggerFactory.getLogger(DHTMessageHandler.class);

  private final DHTMessageDispatcher dispatcher;

  public DHTMessageHandler(DHTMessageDispatcher dispatcher) {
    this.dispatcher = dispatcher;
  }

  @Override
  protected void channelRead0(ChannelHandlerContext ctx, DatagramPacket msg) throws Exception {

    // The whole packet is parsed as the top-level dictionary; parse exceptions leave channelRead0
    // and go to the Netty pipeline.
    Map<String, BEncodeValue> map = BEncodeParser.parse(BEncodeParser.toNioBuffer(msg.content()));
    if (map.containsKey("t") && map.containsKey("y") && map.containsKey("r")) {
      String transactionId = map.get("t").getString();
      boolean isQuery = map.get("y").toString().equals("q");
      boolean isError = map.get("y").toString().equals("e");

      if (!isQuery && !isError) {
        // This key must equal the one the dispatcher built from the session when the query was
        // sent, or the reply is reported as unexpected.
        SessionId sessionId = new SessionId(msg.sender(), transactionId);
        RequestType messageType = dispatcher.getMessageType(sessionId);
        if (messageType == null) {
          LOGGER.error("Message from {} is unexpectable", msg.sender());
        } else {
          Map<String, BEncodeValue> response = map.get("r").getMap();
          String id = response.get("id").toString();
          switch(messageType) {
          case PING:
            dispatcher.responsePing(sessionId, new PingResponse(new Key(id)));
            break;

          case FIND_NODE:
            responseFindNode(sessionId, response, id);
            break;

          case GET_PEERS:
            responseGetPeers(sessionId, response, id,
                response.containsKey("token") ? response.get("token").toString() : null);
            break;
          }

        }
      }
    }
  }

  /**
   * Both "nodes" and "values" are optional, and a missing one is passed as null, not as an empty
   * list.
   */
  private void responseGetPeers(SessionId sessionId, Map<String, BEncodeValue> response, String id, String token)
      throws InvalidBEncodingException {
    List<Node> nodes = null;
    if (response.containsKey("nodes")) {
      String nodesCompact = response.get("nodes").toString();
      nodes = parseNodes(nodesCompact);
    }

    List<Peer> peers = null;
    if (response.containsKey("values")) {
      List<BEncodeValue> peersCompact = response.get("values").getList();
      peers = parsePeers(peersCompact);
    }
    GetPeersResponse getPeersResponse = new GetPeersResponse(new Key(id), token, nodes, peers);

    dispatcher.responseGetPeers(sessionId, getPeersResponse);
  }

  /**
   * A reply without "nodes" is not forwarded, so the pending session ends through the dispatcher's
   * failure task instead.
   */
  private void responseFindNode(SessionId sessionId, Map<String, BEncodeValue> response, String id) {
    if (response.containsKey("nodes")) {
      String nodesCompact = response.get("nodes").toString();
      List<Node> nodes = parseNodes(nodesCompact);
      FindNodeResponse findNodeResponse = new FindNodeResponse(new Key(id), nodes);
      dispatcher.responseFindNode(sessionId, findNodeResponse);
    }
  }


  // Each compact node entry is 26 bytes: 20-byte id, 4-byte IPv4 address, 2-byte port
  private List<Node> parseNodes(String nodesCompact) {
    // The string must split into whole 26-character entries: 52 characters give 2 nodes, while 53
    // throw and the whole reply is dropped.
    if (nodesCompact.length() % 26 > 0) {
      throw new IllegalStateException("Invalid nodels length");
    }
    List<Node> nodes = new ArrayList<>(nodesCompact.length()/26);
    for (int i=0; i<nodesCompact.length()/26; i++) {
      // For i=1, start=26: id is characters 26–45, address 46–49 and port 50–51.
      int start = i*26;
      String id = nodesCompact.substring(start, start+20);
      byte[] address = nodesCompact.substring(start+20, start+20+4).getBytes(BEncodeValue.ISO_CHARSET);
      byte[] port    = nodesCompact.substring(start+20+4, start+20+4+2).getBytes(BEncodeValue.ISO_CHARSET);
      try {
        InetAddress inetAddress = InetAddress.getByAddress(address);
        int portNum = fromByteArray(port);
        InetSocketAddress socketAddress = new InetSocketAddress(inetAddress, portNum);
        nodes.add(new Node(new Key(id), socketAddress));
      } catch (UnknownHostException e) {
        // An entry whose address cannot be built is printed and skipped, so the list can be
        // shorter than length/26.
        e.printStackTrace();
      }
    }
    return nodes;
  }

  /**
   * Each value holds a 4-byte IPv4 address followed by a 2-byte port; characters past the sixth
   * are ignored, and a shorter value makes substring throw an exception not caught here.
   */
  private List<Peer> parsePeers(List<BEncodeValue> peersCompact) {
    List<Peer> peers = new ArrayList<>(peersCompact.size());
    for (BEncodeValue value : peersCompact) {
      try {
        String valueString = value.getString(Torrent.ISO_CHARSET);
        byte[] address = valueString.substring(0, 4).getBytes(BEncodeValue.ISO_CHARSET);
        byte[] port = valueString.substring(4,6).getBytes(BEncodeValue.ISO_CHARSET);

        InetAddress inetAddress = InetAddress.getByAddress(address);
        int portNum = fromByteArray(port);
        InetSocketAddress socketAddress = new InetSocketAddress(inetAddress, portNum);

        peers.add(new Peer(socketAddress));
      } catch (UnknownHostException | InvalidBEncodingException e) {
        e.printStackTrace();
      }
    }
    return peers;
  }

  // Reads a big-endian unsigned 16-bit value
  int fromByteArray(byte[] bytes) {
    // Masking with 0xFF stops sign extension: for bytes {0x1A, 0xE1}, 0xE1 is -31 as a Java byte
    // but 225 after masking, giving 26*256 + 225 = 6881.
    return ((bytes[0] & 0xFF) << 8) |
        (bytes[1] & 0xFF);
  }
}
