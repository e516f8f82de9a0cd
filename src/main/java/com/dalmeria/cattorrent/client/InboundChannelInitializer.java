/*
 * Sets up each accepted peer channel so the handshake, which has no length prefix, is parsed
 * before framing begins; once the handshake handler removes itself, bytes flow into the length
 * framer and the message decoder.
 */
package com.dalmeria.cattorrent.client;

import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelPipeline;
import io.netty.channel.socket.SocketChannel;
import io.netty.handler.codec.LengthFieldBasedFrameDecoder;
import io.netty.handler.codec.bytes.ByteArrayEncoder;
import io.netty.handler.timeout.ReadTimeoutHandler;

import java.util.concurrent.TimeUnit;

class InboundChannelInitializer extends ChannelInitializer<SocketChannel> {
    private final TorrentClient client;

    public InboundChannelInitializer(TorrentClient client) {
        this.client = client;
    }

    @Override
    public void initChannel(SocketChannel ch) throws Exception {
        ChannelPipeline p = ch.pipeline();

        p.addLast("timeoutHandler", new ReadTimeoutHandler(10, TimeUnit.SECONDS));
        p.addLast("bytesEncoder", new ByteArrayEncoder());
        p.addLast("handshakeHandler", new InboundHandshakeHandler(client));

        // The length is the 4 bytes at offset 0 and the prefix is kept, so the decoder reads it
        // again.
        p.addLast("lengthFrameDecoder", new LengthFieldBasedFrameDecoder(65535, 0, 4));
        p.addLast("peerRequestDecoder", new PeerRequestDecoder());
    }
}
