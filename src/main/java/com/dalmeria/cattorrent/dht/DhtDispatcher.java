/*
 * Sends DHT ping, find_node and get_peers queries as bencoded UDP datagrams over a Netty channel
 * and routes the replies to per-query listeners. Each query registers a Session and its listener
 * under one SessionId in two concurrent maps. DhtMessageHandler, built in start with this
 * dispatcher, feeds replies to the handle methods, which remove both entries and notify the
 * listener. A query still pending after 5 seconds is sent again, and 5 seconds later FailRunnable
 * reports a timeout. start must run before any query, since the query methods schedule on the
 * group it stores.
 */
package com.dalmeria.cattorrent.dht;

import com.google.common.collect.ImmutableMap;
import com.dalmeria.cattorrent.common.bencode.BEncoder;
import com.dalmeria.cattorrent.common.bencode.BencodeValue;
import com.dalmeria.cattorrent.common.bencode.InvalidBEncodingException;
import com.dalmeria.cattorrent.dht.protocol.FindNodeResponse;
import com.dalmeria.cattorrent.dht.protocol.GetPeersResponse;
import com.dalmeria.cattorrent.dht.protocol.PingResponse;
import com.dalmeria.cattorrent.dht.engine.DhtEngine;
import com.dalmeria.cattorrent.dht.engine.DhtListener;
import com.dalmeria.cattorrent.dht.model.Node;
import com.dalmeria.cattorrent.dht.model.NodeId;
import com.dalmeria.cattorrent.dht.model.QueryType;
import com.dalmeria.cattorrent.dht.model.Session;
import com.dalmeria.cattorrent.dht.model.SessionId;

import io.netty.bootstrap.Bootstrap;
import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.buffer.UnpooledByteBufAllocator;
import io.netty.channel.Channel;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelOption;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.socket.DatagramChannel;
import io.netty.channel.socket.DatagramPacket;
import io.netty.channel.socket.nio.NioDatagramChannel;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DhtDispatcher {
	private static final Logger log = LoggerFactory.getLogger(DhtDispatcher.class);

	/**
	 * Sessions awaiting a reply. The resend and timeout tasks check for presence here, and
	 * getQueryType reads this map to tell what a reply answers.
	 */
	private final Map<SessionId, Session> pendingRequests = new ConcurrentHashMap<>();
	/**
	 * Listener for each pending session. Whichever removes it first, a reply handler or
	 * FailRunnable, is the one that notifies it, so each listener hears at most one outcome per
	 * session.
	 */
	private final Map<SessionId, DhtListener> pendingListeners = new ConcurrentHashMap<>();
	/**
	 * Guards reads and writes of channel across start, close and the send methods.
	 */
	private final Object lock = new Object();
	private final NodeId nodeId;
	/**
	 * Null until start binds, and sends made before that are dropped without error.
	 */
	private Channel channel;
	/**
	 * Set by start; the query methods schedule their resends and timeouts on it.
	 */
	private EventLoopGroup group;

	public DhtDispatcher(NodeId nodeId) {
		this.nodeId = nodeId;
	}

	/**
	 * Builds a query dict with transaction id t, type y=q, query name q and arguments a holding
	 * our id and the target, then sends it to the node.
	 */
	private void sendFindNode(final NodeId target, final Node node, String transactionId) throws IOException, InvalidBEncodingException {
		Map<String, BencodeValue> findNodeMap = new HashMap<>();
		findNodeMap.put("t", new BencodeValue(transactionId));
		findNodeMap.put("y", new BencodeValue("q"));
		findNodeMap.put("q", new BencodeValue(QueryType.FIND_NODE.toString()));
		findNodeMap.put("a", new BencodeValue(ImmutableMap.<String, BencodeValue>builder()
				.put("id", new BencodeValue(nodeId.asString()))
				.put("target", new BencodeValue(target.asString()))
				.build()));
		// Encoding happens outside the lock; only the channel access is guarded.
		ByteBuf buffer = Unpooled.wrappedBuffer(BEncoder.encode(findNodeMap));
		log.debug("Find node {} sent to {}", target, node.getAddress());
		synchronized (lock) {
			if (channel != null) {
				channel.writeAndFlush(new DatagramPacket(buffer, node.getAddress()));
			}

		}
	}

	/**
	 * Same message layout as find_node, with only our id as the argument.
	 */
	private void sendPing(final Node node, final String transactionId) throws IOException, InvalidBEncodingException {
		Map<String, BencodeValue> pingMap = new HashMap<>();
		pingMap.put("t", new BencodeValue(transactionId));
		pingMap.put("y", new BencodeValue("q"));
		pingMap.put("q", new BencodeValue("ping"));
		pingMap.put("a", new BencodeValue(ImmutableMap.<String, BencodeValue>builder()
				.put("id", new BencodeValue(nodeId.asString()))
				.build()));
		ByteBuf buffer = Unpooled.wrappedBuffer(BEncoder.encode(pingMap));
		log.debug("Ping node sent to {}", node.getAddress());
		synchronized (lock) {
			if (channel != null) {
				channel.writeAndFlush(new DatagramPacket(buffer, node.getAddress()));
			}

		}
	}

	/**
	 * The target id goes under info_hash rather than target.
	 */
	private void sendGetPeers(final NodeId target, final Node node, String transactionId) throws IOException, InvalidBEncodingException {
		Map<String, BencodeValue> getPeersMap = new HashMap<>();
		getPeersMap.put("t", new BencodeValue(transactionId));
		getPeersMap.put("y", new BencodeValue("q"));
		getPeersMap.put("q", new BencodeValue("get_peers"));
		getPeersMap.put("a", new BencodeValue(ImmutableMap.<String, BencodeValue>builder()
				.put("id", new BencodeValue(nodeId.asString()))
				.put("info_hash", new BencodeValue(target.asString()))
				.build()));
		ByteBuf buffer = Unpooled.wrappedBuffer(BEncoder.encode(getPeersMap));
		log.debug("Get peers {} sent to {}", target, node.getAddress());
		synchronized (lock) {
			if (channel != null) {
				channel.writeAndFlush(new DatagramPacket(buffer, node.getAddress()));
			}

		}
	}

	/**
	 * Returns null once the session has been answered or has timed out, or if it never existed.
	 */
	QueryType getQueryType(SessionId sessionId) {
		Session request = pendingRequests.get(sessionId);
		return request != null ? request.getQueryType() : null;
	}

	/**
	 * Returns the SessionId that callers use to match the listener callback. For a silent node the
	 * query is sent at 0 s, resent at 5 s and timed out at 10 s. A reply at any point before the
	 * timeout removes the session, so the later tasks do nothing.
	 */
	public SessionId findNode(final NodeId target, final Node node, final DhtListener listener) throws IOException, InvalidBEncodingException {
		// The session is registered before the query is sent, so a very fast reply finds its
		// entry.
		final String transactionId = DhtEngine.generateTransactionId();
		final Session request = new Session(node, transactionId, QueryType.FIND_NODE);
		final SessionId sessionId = request.toSessionId();
		pendingRequests.put(sessionId, request);
		pendingListeners.put(sessionId, listener);
		sendFindNode(target, node, transactionId);
		// The resend only goes out while the session is still pending, and only then is the
		// timeout scheduled, so an early reply also prevents the timeout.
		group.schedule(new Runnable() {
			@Override
			public void run() {
				if (pendingRequests.containsKey(sessionId)) {
					try {
						sendFindNode(target, node, transactionId);
						group.schedule(new FailRunnable(sessionId, request, listener), 5000L, TimeUnit.MILLISECONDS);
					} catch (IOException | InvalidBEncodingException e) {
						log.error("FindNode Resend failed", e);
					}
				}
			}
		}, 5000L, TimeUnit.MILLISECONDS);
		return sessionId;
	}

	/**
	 * Same register, send, resend and timeout sequence as findNode, but with a ping query.
	 */
	public SessionId ping(Node node, final DhtListener listener) throws IOException, InvalidBEncodingException {
		final String transactionId = DhtEngine.generateTransactionId();
		final Session request = new Session(node, transactionId, QueryType.PING);
		final SessionId sessionId = request.toSessionId();
		pendingRequests.put(sessionId, request);
		pendingListeners.put(sessionId, listener);
		sendPing(node, transactionId);
		group.schedule(new Runnable() {
			@Override
			public void run() {
				if (pendingRequests.containsKey(sessionId)) {
					try {
						sendPing(node, transactionId);
						group.schedule(new FailRunnable(sessionId, request, listener), 5000L, TimeUnit.MILLISECONDS);
					} catch (IOException | InvalidBEncodingException e) {
						log.error("Ping Resend failed", e);
					}
				}
			}
		}, 5000L, TimeUnit.MILLISECONDS);
		return sessionId;
	}

	/**
	 * Only closes the channel; the event loop group belongs to the caller and is not shut down
	 * here.
	 */
	public void close() {
		synchronized (lock) {
			if (channel != null) {
				channel.close();
			}
		}
	}

	/**
	 * A reply with no matching listener, because it was already answered, timed out or never sent,
	 * is logged and dropped.
	 */
	void handleFindNodeResponse(SessionId sessionId, FindNodeResponse response) {
		pendingRequests.remove(sessionId);
		DhtListener listener = pendingListeners.remove(sessionId);
		if (listener != null)
			listener.onFindNodeResponse(sessionId, response);
		else {
			log.error("Message from {} is unexpectable", sessionId.getAddress());
		}
	}

	/**
	 * Same claim-and-notify step as handleFindNodeResponse, for get_peers replies.
	 */
	void handleGetPeersResponse(SessionId sessionId, GetPeersResponse response) {
		pendingRequests.remove(sessionId);
		DhtListener listener = pendingListeners.remove(sessionId);
		if (listener != null)
			listener.onGetPeersResponse(sessionId, response);
		else {
			log.error("Message from {} is unexpectable", sessionId.getAddress());
		}
	}

	void handlePingResponse(SessionId sessionId, PingResponse response) {
		pendingRequests.remove(sessionId);
		DhtListener listener = pendingListeners.remove(sessionId);
		if (listener != null)
			listener.onPingResponse(sessionId, response);
		else {
			log.error("Message from {} is unexpectable", sessionId.getAddress());
		}
	}

	/**
	 * Stores the group first so that queries can schedule on it, then binds a UDP channel on
	 * localPort with a DhtMessageHandler that calls back into this dispatcher.
	 */
	public void start(EventLoopGroup group, int localPort) {
		this.group = group;

		try {
			Bootstrap bootstrap = new Bootstrap();
			bootstrap.group(group)
					.channel(NioDatagramChannel.class)
					.option(ChannelOption.ALLOCATOR, UnpooledByteBufAllocator.DEFAULT)
					.option(ChannelOption.SO_REUSEADDR, true)
					.handler(new ChannelInitializer<DatagramChannel>() {
						@Override
						protected void initChannel(DatagramChannel ch) {
							ch.pipeline().addLast(new DhtMessageHandler(DhtDispatcher.this));
						}
					});

			// sync blocks until the bind completes. If the thread is interrupted, channel stays
			// null and later sends are dropped.
			synchronized (lock) {
				channel = bootstrap.bind(localPort).sync().channel();
			}
		} catch (InterruptedException e) {
			log.error("Error initializing DHT Dispatcher", e);
		}
	}

	/**
	 * Same sequence as findNode, but the query is get_peers for target.
	 */
	public SessionId getPeers(final NodeId target, final Node node, final DhtListener listener) throws IOException, InvalidBEncodingException {
		final String transactionId = DhtEngine.generateTransactionId();
		final Session request = new Session(node, transactionId, QueryType.GET_PEERS);
		final SessionId sessionId = request.toSessionId();
		pendingRequests.put(sessionId, request);
		pendingListeners.put(sessionId, listener);
		sendGetPeers(target, node, transactionId);
		group.schedule(new Runnable() {
			@Override
			public void run() {
				if (pendingRequests.containsKey(sessionId)) {
					try {
						sendGetPeers(target, node, transactionId);
						group.schedule(new FailRunnable(sessionId, request, listener), 5000L, TimeUnit.MILLISECONDS);
					} catch (IOException | InvalidBEncodingException e) {
						log.error("FindNode Resend failed", e);
					}
				}
			}
		}, 5000L, TimeUnit.MILLISECONDS);
		return sessionId;
	}

	/**
	 * Final step of a query's timeline, scheduled only after the resend has gone out.
	 */
	private class FailRunnable implements Runnable {
		private final SessionId sessionId;
		private final Session request;
		private final DhtListener listener;

		FailRunnable(SessionId sessionId, Session request, DhtListener listener) {
			this.sessionId = sessionId;
			this.request = request;
			this.listener = listener;
		}

		@Override
		public void run() {
			log.debug("FailRunnable executed", sessionId.getAddress());
			// Removing with a null check makes this fire at most once and not after a reply was
			// handled; the reply handlers claim the listener, so it is claimed here too.
			if (pendingRequests.remove(sessionId) != null && pendingListeners.remove(sessionId) != null) {
				listener.onRequestTimeout(sessionId, request.getEndpoint());
				log.debug("Peer request timeout {}", sessionId.getAddress());
			}
		}
	}
}
