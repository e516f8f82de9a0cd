package com.dalmeria.cattorrent.engine;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.SimpleChannelInboundHandler;

import java.util.Arrays;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.dalmeria.cattorrent.messages.HandshakeMessage;
import com.dalmeria.cattorrent.factory.PeerRegistry;
import com.dalmeria.cattorrent.piece.PeerManager;
import com.dalmeria.cattorrent.piece.TorrentSession;
import com.dalmeria.cattorrent.tracker.PeerConnection;

/**
 * Handles the first message on an incoming connection and then hands the channel over to a
 * PeerConnection.
 */
class IncomingHandshakeHandler extends SimpleChannelInboundHandler {

    private static final Logger log = LoggerFactory.getLogger(IncomingHandshakeHandler.class);

    private final AtomicBoolean handshakeDone = new AtomicBoolean();
    private final TorrentClient manager;

    IncomingHandshakeHandler(TorrentClient manager) {
        // Automatic release is disabled because handleHandshake releases msg itself in finally.
        super(false);
        this.manager = manager;
    }

    protected void handleHandshake(ChannelHandlerContext ctx, ByteBuf msg) throws Exception {
        // Once the handshake is done, messages are passed on unchanged.
        if (handshakeDone.get()) {

            super.channelRead(ctx, msg);
            return;
        }

        // msg is always released in the finally block, so anything passed downstream must be a
        // copy.
        try {
            // Get HandshakeMessage from received ByteBuf.
            HandshakeMessage handshakeMessage = new HandshakeMessage(msg);

            // Check if its source is ourselves.
            if (Arrays.equals(handshakeMessage.getPeerId(), PeerManager.peerId)) {
                // Connections to ourselves, detected by our own peer id, are closed without a
                // reply.
                ctx.close();
                return;
            }

            // Get torrent with requested info hash.
            TorrentSession engine = manager.getEngine(handshakeMessage.getInfoHashHex());
            // A handshake for an unknown info hash gets no reply, and the channel stays open.
            if (engine != null) {
                // Reply with local handshake message.
                ctx.write(new HandshakeMessage(engine.getInfoHash(), PeerManager.peerId).encode());
                ctx.flush();

                // Create new connection instance.
                PeerConnection peerConnection = new PeerConnection(
                        engine.getPieceManager(),
                        engine.getTorrentInfo(),
                        ctx,
                        engine.getEventBus(),
                        manager.getPort()
                );

                // Register new connection with register; handlers (PEX) find the registry
                // through this channel attribute, as on outgoing channels.
                ctx.channel().attr(PeerRegistry.REGISTRY_KEY).set(engine.getPeerManager().getConnectionPool());
                engine.getPeerManager().connect(ctx.channel().remoteAddress(), peerConnection);

                // Add connection handlers and remove this handshake handler.
                ctx
                        .pipeline()
                        .addFirst("trafficCounter", engine.getPeerManager().getTrafficShaper())
                        .addLast("peerConnection", peerConnection)
                        .remove(this);

                // After handshake was done, there is no need to decode ByteBufs.
                handshakeDone.set(true);
                log.info("Handshake with {} done", ctx.channel().remoteAddress());

                // Release handled message, base handlers will receive only copy.
                ctx.fireChannelRead(msg.copy());

                // Send BitField message.
                peerConnection.sendBitField();

                // Check for extensions support.
                if (handshakeMessage.supportsExtensions()) {
                    // Send extended handshake.
                    peerConnection.sendExtendedHandshake();
                }

            }
        } finally {
            // Just release received ByteBuf.
            msg.release();
        }
    }

    @Override
    protected void channelRead0(ChannelHandlerContext ctx, Object msg) throws Exception {
        handleHandshake(ctx, (ByteBuf) msg);
    }

    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) throws Exception {
        log.info("Handshake failed: ", cause);
        ctx.close();
    }
}
