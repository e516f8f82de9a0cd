/*
 * Waits for the remote peer's handshake on a connection this side opened. When its info hash
 * matches the expected one, it hands the channel over to a PeerConnection and removes itself, so
 * later bytes go straight to the frame decoder and PeerMessageDecoder.
 */
package com.dalmeria.cattorrent.engine;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.SimpleChannelInboundHandler;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.dalmeria.cattorrent.messages.HandshakeMessage;
import com.dalmeria.cattorrent.factory.PeerRegistry;
import com.dalmeria.cattorrent.tracker.PeerConnection;

class OutgoingHandshakeHandler extends SimpleChannelInboundHandler {

    private static final Logger log = LoggerFactory.getLogger(OutgoingHandshakeHandler.class);

    private boolean handshakeDone = false;
    private final String infoHash;

    OutgoingHandshakeHandler(String infoHash) {
        // Auto-release is off, so handleHandshake releases every buffer it parses in its finally
        // block.
        super(false);
        this.infoHash = infoHash;
    }

    protected synchronized void handleHandshake(ChannelHandlerContext ctx, ByteBuf msg) throws Exception {
        if (handshakeDone) {

            super.channelRead(ctx, msg);
            return;
        }

        try {
            // Get HandshakeMessage from received ByteBuf.
            HandshakeMessage handshakeMessage = new HandshakeMessage(msg);


            // On a mismatch the buffer is only released and this handler stays in place, so the
            // next read is parsed as a handshake again.
            if (infoHash.equals(handshakeMessage.getInfoHashHex())) {
                handshakeDone = true;
                // Expects the channel's REGISTRY_KEY attribute to be set before the handshake
                // arrives; if it is unset, the exception reaches exceptionCaught, which closes the
                // channel.
                PeerConnection peerConnection =
                        ctx.channel()
                                .attr(PeerRegistry.REGISTRY_KEY)
                                .get()
                                .createPeer(ctx);

                ctx.pipeline()
                    .addLast("peerConnection", peerConnection)
                    .remove(this);

                // Forwards a copy of the bytes still readable to the next handler, the frame
                // decoder, because the original buffer is released in finally.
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
        log.debug("Handshake failed: ", cause);
        ctx.close();
    }
}
