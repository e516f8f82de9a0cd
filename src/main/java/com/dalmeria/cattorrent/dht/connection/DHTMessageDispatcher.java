/*
 * Sends DHT queries (ping, find_node, get_peers) as bencoded UDP datagrams over a single Netty
 * channel and routes each reply back to the worker that asked. Every request records its Session
 * and DhtWorker under one SessionId in two concurrent maps. DHTMessageHandler looks up the request
 * type through getMessageType, then calls a response method that removes both entries and hands
 * the parsed reply to the worker. If no reply has claimed the session after 5 seconds, the query
 * is sent once more, and a FailRunnable 5 seconds later reports failure. init must run before any
 * request, because the requests use the event loop and channel it sets.
 */
package com.dalmeria.cattorrent.dht.connection;

import com.google.common.collect.ImmutableMap;
import com.dalmeria.cattorrent.common.bencode.BEncodeValue;
import com.dalmeria.cattorrent.common.bencode.BEncodeWriter;
import com.dalmeria.cattorrent.common.bencode.InvalidBEncodingException;
import com.dalmeria.cattorrent.dht.engine.DhtEngine;
import com.dalmeria.cattorrent.dht.engine.DhtWorker;
import com.dalmeria.cattorrent.dht.model.Key;
import com.dalmeria.cattorrent.dht.model.Node;
import com.dalmeria.cattorrent.dht.model.RequestType;
import com.dalmeria.cattorrent.dht.model.Session;
import com.dalmeria.cattorrent.dht.model.SessionId;
import com.dalmeria.cattorrent.dht.protocol.FindNodeResponse;
import com.dalmeria.cattorrent.dht.protocol.GetPeersResponse;
import com.dalmeria.cattorrent.dht.protocol.PingResponse;

import io.netty.bootstrap.Bootstrap;
import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.buffer.UnpooledByteBufAllocator;
import io.netty.channel.Channel;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelOption;
import io.netty.channel.ChannelPipeline;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.socket.DatagramChannel;
import io.netty.channel.socket.DatagramPacket;
import io.netty.channel.socket.nio.NioDatagramChannel;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nullable;
import javax.annotation.concurrent.GuardedBy;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DHTMessageDispatcher {

  private static final Logger LOGGER = LoggerFactory.getLogger(DHTMessageDispatcher.class);

  /**
   * Pending requests by SessionId; an entry stays only until a reply or the failure task removes
   * it, and the scheduled resend checks it to decide whether to send again.
   */
  private final Map<SessionId, Session> sessionRegistry = new ConcurrentHashMap<>();
  /**
   * The worker to notify for each pending request, kept under the same key as its session and
   * removed alongside it, so whichever path removes it first is the only one that notifies the
   * worker.
   */
  private final Map<SessionId, DhtWorker> workerRegistry = new ConcurrentHashMap<>();

  /**
   * Set in init and used to schedule the resend and failure tasks; it stays null until init runs.
   */
  private EventLoopGroup eventLoop;
  /**
   * Assigned in init and read by the send methods and stop, all under channelMux.
   */
  @GuardedBy("channelMux")
  private Channel channel;

  private final Object channelMux = new Object(); 

  /**
   * This node's own id, sent as the "id" argument of every query.
   */
  private final Key id;

  public DHTMessageDispatcher(Key id) {
    this.id = id;
  }

  /**
   * Builds a NIO datagram Bootstrap whose pipeline holds one DHTMessageHandler bound back to this
   * dispatcher, binds UDP port 5881 and blocks until the bind completes; an interrupt while
   * waiting is only logged, leaving channel unset.
   */
  public void init(EventLoopGroup eventLoopGroup) {
    this.eventLoop = eventLoopGroup;

    try {
      Bootstrap b = new Bootstrap();
      b.group(eventLoopGroup)
       .channel(NioDatagramChannel.class)
       .option(ChannelOption.ALLOCATOR, UnpooledByteBufAllocator.DEFAULT)
       .handler(new ChannelInitializer<DatagramChannel>(){

        @Override
        protected void initChannel(DatagramChannel ch) throws Exception {
          ChannelPipeline p = ch.pipeline();
          // The handler keeps a reference to this dispatcher so decoded replies can be matched
          // through getMessageType and delivered through the response methods.
          p.addLast(new DHTMessageHandler(DHTMessageDispatcher.this));
        }
      });

      synchronized(channelMux) {
        // sync() waits for the bind, so the channel is ready to send once init returns.
        channel = b.bind(5881).sync().channel(); 
      }

    } catch (InterruptedException e) {
      LOGGER.error("Error initing DHT Dispatcher", e);
    } 
  }

  /**
   * Closes the bound channel under the same lock the send methods take.
   */
  public void stop() {
    synchronized(channelMux) {
      channel.close();
    } 
  }

  /**
   * Takes a fresh transaction id from DhtEngine, sends the ping, registers the session and worker,
   * and schedules the single resend; the returned SessionId is the key the worker is later given
   * with the reply or failure.
   */
  public SessionId requestPing(Node node, DhtWorker worker) 
      throws IOException, InvalidBEncodingException, InterruptedException {
    final String transactionId = DhtEngine.getTransactionId();

  
    Session session = new Session(node, transactionId, RequestType.PING);

    sendPingRequest(node, transactionId);

    // Both maps are filled under the same key, because the response methods and FailRunnable each
    // remove from both.
    final SessionId sessionId = session.createId();
    sessionRegistry.put(sessionId, session);
    workerRegistry.put(sessionId, worker);

    // After 5000 ms, if the session is still registered, the same transaction id is resent so a
    // reply to either copy matches, and failure is scheduled for 10000 ms after the request; a
    // reply in between leaves FailRunnable nothing to remove.
    eventLoop.schedule(new Runnable() {
      @Override
      public void run() {
        if (sessionRegistry.containsKey(sessionId)) {
          try {
            sendPingRequest(node, transactionId);
            eventLoop.schedule(new FailRunnable(sessionId, session, worker), 5000L, TimeUnit.MILLISECONDS);
          }
          catch (IOException | InvalidBEncodingException e) {
            LOGGER.error("Ping Resend failed", e);
          }
        }
      }
    }, 5000L, TimeUnit.MILLISECONDS);

    return sessionId;

  }

  /**
   * Works like requestPing, but the query carries a target key and the session is typed FIND_NODE
   * so the reply is parsed as a node list.
   */
  public SessionId requestFindNode(final Key hash, final Node node, final DhtWorker worker) throws IOException, InvalidBEncodingException {
    final String transactionId = DhtEngine.getTransactionId();

    sendFindNodeRequest(hash, node, transactionId);

    final Session session = new Session(node, transactionId, RequestType.FIND_NODE);

    final SessionId sessionId = session.createId();
    sessionRegistry.put(sessionId, session);
    workerRegistry.put(sessionId, worker);

    eventLoop.schedule(new Runnable() {
      @Override
      public void run() {
        if (sessionRegistry.containsKey(sessionId)) {
          try {
            sendFindNodeRequest(hash, node, transactionId);
            eventLoop.schedule(new FailRunnable(sessionId, session, worker), 5000L, TimeUnit.MILLISECONDS);
          }
          catch (IOException | InvalidBEncodingException e) {
            LOGGER.error("FindNode Resend failed", e);
          }
        }
      }
    }, 5000L, TimeUnit.MILLISECONDS);

    return sessionId;
  }

  /**
   * Works like requestPing, but the query carries an info hash and the session is typed GET_PEERS
   * so the reply is parsed for nodes, peers and a token.
   */
  public SessionId requestGetPeers(final Key hash, final Node node, final DhtWorker worker) throws IOException, InvalidBEncodingException, InterruptedException {
    final String transactionId = DhtEngine.getTransactionId();

    sendGetPeersRequest(hash, node, transactionId);

    Session session = new Session(node, transactionId, RequestType.GET_PEERS);

    final SessionId sessionId = session.createId();
    sessionRegistry.put(sessionId, session);
    workerRegistry.put(sessionId, worker);

    eventLoop.schedule(new Runnable() {
      @Override
      public void run() {
        if (sessionRegistry.containsKey(sessionId)) {
          try {
            sendGetPeersRequest(hash, node, transactionId);
            eventLoop.schedule(new FailRunnable(sessionId, session, worker), 5000L, TimeUnit.MILLISECONDS);
          }
          catch (IOException | InvalidBEncodingException e) {
            LOGGER.error("FindNode Resend failed", e);
          }
        }
      }
    }, 5000L, TimeUnit.MILLISECONDS);

    return sessionId;
  }

  /**
   * Builds the query dictionary t (transaction id), y="q", q="ping", a={id}, bencodes it and wraps
   * the bytes in a ByteBuf addressed to the node.
   */
  private void sendPingRequest(Node node, String transactionId) 
      throws IOException, InvalidBEncodingException {
    Map<String, BEncodeValue> map = new HashMap<>();
    map.put("t", new BEncodeValue(transactionId));
    map.put("y", new BEncodeValue("q"));
    map.put("q", new BEncodeValue("ping"));
    map.put("a", new BEncodeValue(ImmutableMap.<String, BEncodeValue>builder()
        .put("id", new BEncodeValue(id.getIdString()))
        .build()));
    ByteBuf byteBuf = Unpooled.wrappedBuffer(BEncodeWriter.writeOut(map));
    LOGGER.debug("Ping node sent to {}", node.getSocketAddress());
    synchronized(channelMux) {
      channel.writeAndFlush(new DatagramPacket(byteBuf, node.getSocketAddress()));
    }
  }

  private void sendFindNodeRequest(Key hash, Node node, String transactionId) throws IOException, InvalidBEncodingException {
    Map<String, BEncodeValue> map = new HashMap<>();
    map.put("t", new BEncodeValue(transactionId));
    map.put("y", new BEncodeValue("q"));
    // The wire query name comes from RequestType.FIND_NODE.toString(), so it depends on that
    // enum's string form rather than a literal.
    map.put("q", new BEncodeValue(RequestType.FIND_NODE.toString()));
    map.put("a", new BEncodeValue(ImmutableMap.<String, BEncodeValue>builder()
        .put("id", new BEncodeValue(id.getIdString()))
        .put("target", new BEncodeValue(hash.getIdString()))
        .build()));

    ByteBuf byteBuf = Unpooled.wrappedBuffer(BEncodeWriter.writeOut(map));
    LOGGER.debug("Find node {} sent to {}", hash, node.getSocketAddress());
    synchronized(channelMux) {
      channel.writeAndFlush(new DatagramPacket(byteBuf, node.getSocketAddress()));
    }

  }

  /**
   * Same layout as the ping query, with q="get_peers" and the hash sent as "info_hash".
   */
  private void sendGetPeersRequest(Key hash, Node node, String transactionId) throws IOException, InvalidBEncodingException {
    Map<String, BEncodeValue> map = new HashMap<>();
    map.put("t", new BEncodeValue(transactionId));
    map.put("y", new BEncodeValue("q"));
    map.put("q", new BEncodeValue("get_peers"));
    map.put("a", new BEncodeValue(ImmutableMap.<String, BEncodeValue>builder()
        .put("id", new BEncodeValue(id.getIdString()))
        .put("info_hash", new BEncodeValue(hash.getIdString()))
        .build()));

    ByteBuf byteBuf = Unpooled.wrappedBuffer(BEncodeWriter.writeOut(map));
    LOGGER.debug("Get peers {} sent to {}", hash, node.getSocketAddress());
    synchronized(channelMux) {
      channel.writeAndFlush(new DatagramPacket(byteBuf, node.getSocketAddress()));
    }
  }

  /**
   * Returns the type of a pending request, or null when the key was never registered or its
   * request has already been answered or failed; the handler drops replies that get null.
   */
  @Nullable
  RequestType getMessageType(SessionId sessionId) {
    Session session = sessionRegistry.get(sessionId);

    return session != null ? session.getRequestType() : null;
  }

  /**
   * Removing the session first means getMessageType already reports null for a duplicate reply; a
   * missing worker means the failure task or an earlier reply already claimed this key, so it is
   * only logged.
   */
  void responsePing(SessionId sessionId, PingResponse pingResponse) {
    sessionRegistry.remove(sessionId);
    final DhtWorker dhtWorker = workerRegistry.remove(sessionId);
    if (dhtWorker == null) {
      LOGGER.error("Message from {} is unexpectable", sessionId.getAddress());
    } else {
      dhtWorker.responsePing(sessionId, pingResponse);
    }
  }

  /**
   * Same claim-then-deliver steps as responsePing, delivering to the worker's get_peers callback.
   */
  void responseGetPeers(SessionId sessionId, GetPeersResponse getPeersResponse) {
    sessionRegistry.remove(sessionId);
    final DhtWorker dhtWorker = workerRegistry.remove(sessionId);
    if (dhtWorker == null) {
      LOGGER.error("Message from {} is unexpectable", sessionId.getAddress());
    } else {
      dhtWorker.responseGetPeers(sessionId, getPeersResponse);
    }
  }

  /**
   * Same claim-then-deliver steps as responsePing, delivering to the worker's find_node callback.
   */
  void responseFindNode(SessionId sessionId, FindNodeResponse findNodeResponse) {
    sessionRegistry.remove(sessionId);
    final DhtWorker dhtWorker = workerRegistry.remove(sessionId);        
    if (dhtWorker == null) {
      LOGGER.error("Message from {} is unexpectable", sessionId.getAddress());
    } else {
      dhtWorker.responseFindNode(sessionId, findNodeResponse);
    }

  }

  /**
   * Final step of a request's lifecycle, scheduled only after the resend; it tells the worker that
   * the node did not answer.
   */
  private class FailRunnable implements Runnable {

    private final SessionId sessionId;
    private final Session session;
    private final DhtWorker dhtWorker;

    FailRunnable(SessionId sessionId, Session session, DhtWorker dhtWorker) {
      this.sessionId = sessionId;
      this.session = session;
      this.dhtWorker = dhtWorker;
    }

    @Override
    public void run() {
      // A null result means a reply already took the session or its worker, so the worker is
      // not told of a failure.
      if (sessionRegistry.remove(sessionId) != null && workerRegistry.remove(sessionId) != null) {
        // The node is taken from the stored session, so the worker learns which node failed to
        // answer.
        dhtWorker.fail(sessionId, session.getNode());
        LOGGER.debug("Peer request timeout {}", sessionId.getAddress());
      }
    }
  }
}
