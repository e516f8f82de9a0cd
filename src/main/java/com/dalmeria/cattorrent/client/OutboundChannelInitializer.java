/*
 * Sets up each outgoing peer channel with the network engine's shared traffic counter first from
 * the start, then a read timeout, the byte-array encoder and the handshake handler. The length
 * framer and the message decoder come last. The handshake handler gets the engine and the event
 * bus so it can build the PeerConnection once a reply arrives.
 */
package com.dalmeria.cattorrent.client;

import com.google.common.eventbus.EventBus;
import com.dalmeria.cattorrent.common.NetworkEngine;

import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelPipeline;
import io.netty.channel.socket.SocketChannel;
import io.netty.handler.codec.LengthFieldBasedFrameDecoder;
import io.netty.handler.codec.bytes.ByteArrayEncoder;
import io.netty.handler.timeout.ReadTimeoutHandler;

import java.util.concurrent.TimeUnit;

public class OutboundChannelInitializer extends ChannelInitializer<SocketChannel> {

    private final NetworkEngine networkEngine;
    private final EventBus eventBus;

    public OutboundChannelInitializer(NetworkEngine networkEngine, EventBus eventBus) {
        this.networkEngine = networkEngine;
        this.eventBus = eventBus;
    }

    @Override
    public void initChannel(SocketChannel ch) throws Exception {
        ChannelPipeline p = ch.pipeline();
        p.addLast("trafficCounter", networkEngine.getCounter());
        // No read for 10 seconds raises a timeout and closes the channel.
        p.addLast("timeoutHandler", new ReadTimeoutHandler(10, TimeUnit.SECONDS));
        p.addLast("bytesEncoder", new ByteArrayEncoder());
        p.addLast("handshakeHandler", new OutboundHandshakeHandler(networkEngine, eventBus));
        p.addLast("lengthFrameDecoder", new LengthFieldBasedFrameDecoder(65535, 0, 4));
        p.addLast("peerRequestDecoder", new PeerRequestDecoder());
    }
}
