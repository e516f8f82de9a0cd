/*
 * Waits for a remote peer's handshake reply on an outgoing channel and, if its info hash is one
 * the network engine serves, switches the channel to a registered PeerConnection. The handler then
 * leaves the pipeline and forwards a copy of the read bytes. It then sends our bitfield and, when
 * the peer supports it, an extended handshake.
 */
package com.dalmeria.cattorrent.client;

import com.google.common.eventbus.EventBus;
import com.dalmeria.cattorrent.common.NetworkEngine;
import com.dalmeria.cattorrent.common.connection.PeerConnection;
import com.dalmeria.cattorrent.common.protocol.peer.HandshakeRequest;
import com.dalmeria.cattorrent.common.utils.StringUtils;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelPipeline;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.handler.traffic.ChannelTrafficShapingHandler;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class OutboundHandshakeHandler extends SimpleChannelInboundHandler {
    private static final Logger LOGGER = LoggerFactory.getLogger(OutboundHandshakeHandler.class);
    private boolean handshakeDone = false;
    private final NetworkEngine networkEngine;
    private final EventBus eventBus;

    public OutboundHandshakeHandler(NetworkEngine networkEngine, EventBus eventBus) {
        // Auto-release is off because the finally block below releases the buffer itself; leaving
        // it on would release it twice.
        super(false);
        this.networkEngine = networkEngine;
        this.eventBus = eventBus;
    }

    @Override
    protected synchronized void channelRead0(ChannelHandlerContext ctx, Object msg) throws Exception {
        ByteBuf buf = (ByteBuf) msg;
        if (handshakeDone) {
            super.channelRead(ctx, msg);
        } else {
            try {
                HandshakeRequest handshakeRequest = new HandshakeRequest(buf);
                // Unlike the inbound side, no peer id check is made and no handshake is sent here;
                // an unknown info hash just has its buffer released.
                if (networkEngine.isOurInfoHash(handshakeRequest.getInfoHash())) {
                    handshakeDone = true;

                    ChannelTrafficShapingHandler trafficShapingHandler = new ChannelTrafficShapingHandler(1000);
                    PeerConnection peerConnection = new PeerConnection(networkEngine, StringUtils.byteArrayToHexString(handshakeRequest.getInfoHash()), ctx,
                        trafficShapingHandler, eventBus);
                    networkEngine.registerConnection(ctx.channel().remoteAddress(), peerConnection);

                    ChannelPipeline pipeline = ctx.pipeline();

                    // The shaper goes to the head; the shared counter was already added there when
                    // the channel was built, so the shaper now comes before it.
                    pipeline.addFirst("channelTrafficCounter", trafficShapingHandler);
                    pipeline.addLast("peerConnection", peerConnection);
                    pipeline.remove(this);

                    ByteBuf out = ((ByteBuf) msg).copy();
                    ctx.fireChannelRead(out);
                    peerConnection.sendBitField();
                    if (handshakeRequest.supportExtended()) {
                        peerConnection.sendExtendedHandshake();
                    }
                }
            } finally {
                buf.release();
            }
        }
    }

    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) throws Exception {
        LOGGER.debug("Handshake failed: ", cause);
        ctx.close();
    }
}
