/*
 * Answers an incoming peer handshake and turns the channel into a live peer connection. The first
 * read is parsed as a handshake. If its info hash names a torrent this client runs, a reply is
 * sent and a PeerConnection is registered with that torrent's network engine. The traffic handlers
 * and the connection are then put into the pipeline, and this handler removes itself. Bytes that
 * came with the handshake are passed on, followed by our bitfield and, when the peer offers it, an
 * extended handshake.
 */
package com.dalmeria.cattorrent.client;

import com.dalmeria.cattorrent.common.NetworkEngine;
import com.dalmeria.cattorrent.common.TorrentEngine;
import com.dalmeria.cattorrent.common.connection.PeerConnection;
import com.dalmeria.cattorrent.common.protocol.peer.HandshakeRequest;
import com.dalmeria.cattorrent.common.protocol.peer.Request;
import com.dalmeria.cattorrent.common.utils.StringUtils;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.handler.traffic.ChannelTrafficShapingHandler;

import java.util.Arrays;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class InboundHandshakeHandler extends ChannelInboundHandlerAdapter {
    private static final Logger LOGGER = LoggerFactory.getLogger(InboundHandshakeHandler.class);
    /**
     * Set once the pipeline is switched over; until then every read is treated as a handshake.
     */
    private final AtomicBoolean handshakeDone = new AtomicBoolean();
    private final TorrentClient client;

    public InboundHandshakeHandler(TorrentClient client) {
        this.client = client;
    }

    @Override
    public void channelRead(ChannelHandlerContext ctx, Object msg) throws Exception {
        ByteBuf buf = (ByteBuf) msg;
        if (handshakeDone.get()) {
            super.channelRead(ctx, msg);
        } else {
            try {
                HandshakeRequest handshakeRequest = new HandshakeRequest(buf);
                // A peer id equal to ours means the connection reached this client itself, so it
                // is closed.
                if (Arrays.equals(handshakeRequest.getPeerId(), NetworkEngine.PEER_ID)) {
                    ctx.close();
                    return;
                }

                final String hexInfoHash = StringUtils.byteArrayToHexString(handshakeRequest.getInfoHash());

                TorrentEngine torrentEngine = client.getEngine(hexInfoHash);
                // With no matching torrent nothing is answered; the buffer is still released
                // below.
                if (torrentEngine != null) {
                    Request peerHandshake = new HandshakeRequest(torrentEngine.getInfoHash(), NetworkEngine.PEER_ID);
                    ctx.write(peerHandshake.toTransmit());
                    ctx.flush();

                    ChannelTrafficShapingHandler trafficShapingHandler = new ChannelTrafficShapingHandler(1000);
                    PeerConnection peerConnection = new PeerConnection(torrentEngine.getNetworkEngine(), hexInfoHash, ctx,
                            trafficShapingHandler, torrentEngine.getEventBus());
                    torrentEngine.getNetworkEngine().registerConnection(ctx.channel().remoteAddress(), peerConnection);

                    // Both go to the head, so the shared counter ends up before the per-channel
                    // shaper, whose check interval is 1000 ms.
                    ctx.pipeline().addFirst("channelTrafficCounter", trafficShapingHandler);
                    ctx.pipeline().addFirst("trafficCounter", torrentEngine.getNetworkEngine().getCounter());
                    ctx.pipeline().addLast("peerConnection", peerConnection);

                    ctx.pipeline().remove(this);
                    handshakeDone.set(true);

                    LOGGER.info("Handshake with {} done", ctx.channel().remoteAddress());
                    // A copy is fired because the original is released in the finally block;
                    // firing from this context still reaches the framer after this handler's
                    // removal.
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
        LOGGER.info("Handshake failed: ", cause);
        ctx.close();
    }
}
