package com.dalmeria.cattorrent.tracker;

import com.google.common.cache.Cache;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioServerSocketChannel;
import io.netty.handler.codec.http.HttpObjectAggregator;
import io.netty.handler.codec.http.HttpServerCodec;

import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.Map;

/**
 * A small HTTP tracker: each full request goes to a TrackerConnectionHandler sharing one peer
 * table per info hash. One thread serves every connection, as the handler reads and fills that
 * table without locking. run() serves until the server channel is closed.
 */
public class TorrentTracker implements Runnable {
    private final InetSocketAddress address;
    /**
     * A plain HashMap is used because only the single event loop thread touches it.
     */
    private final Map<String, Cache<InetSocketAddress, Integer>> torrents = new HashMap<>();

    public TorrentTracker(InetSocketAddress address) {
        this.address = address;
    }

    @Override
    public void run() {
        // One thread keeps all handlers on the same thread. Raising the count would make the
        // shared map unsafe.
        EventLoopGroup group = new NioEventLoopGroup(1);
        try {
            new ServerBootstrap()
                    .group(group)
                    .channel(NioServerSocketChannel.class)
                    .childHandler(new ChannelInitializer<SocketChannel>() {
                        @Override
                        protected void initChannel(SocketChannel ch) {
                            // Every connection gets a new handler, but all of them share the same
                            // torrents map.
                            ch.pipeline()
                                    .addLast(new HttpServerCodec())
                                    .addLast(new HttpObjectAggregator(65536))
                                    .addLast(new TrackerConnectionHandler(torrents));
                        }
                    })
                    .bind(address).sync()
                    .channel().closeFuture().sync();
        } catch (InterruptedException e) {
            // The interrupt flag is restored so the thread that ran this can see it.
            Thread.currentThread().interrupt();
        } finally {
            // Runs even when bind fails, so the event loop thread is always released.
            group.shutdownGracefully();
        }
    }
}
