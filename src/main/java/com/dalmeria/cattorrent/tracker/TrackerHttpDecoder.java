/*
 * Turns complete HTTP tracker responses in a Netty pipeline into TrackerResponse objects for the
 * next handler. decode delegates to handleResponse, which parses only replies with status 200.
 */
package com.dalmeria.cattorrent.tracker;

import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.MessageToMessageDecoder;
import io.netty.handler.codec.http.FullHttpResponse;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TrackerHttpDecoder extends MessageToMessageDecoder<FullHttpResponse>{


    private static final Logger LOGGER = LoggerFactory.getLogger(TrackerHttpDecoder.class);

    protected void handleResponse(final ChannelHandlerContext ctx,
                                  final FullHttpResponse msg, final List<Object> out) throws Exception{
        // Any other status, redirects included, is logged and the channel closed, and nothing is
        // added to out.
        if(msg.status().code() != 200){
            LOGGER.error("Tracker responded {} code", msg.status().code());
            ctx.close();
            return;
        }

        // MessageToMessageDecoder releases msg after decode returns, so its content is valid only
        // while this constructor runs.
        out.add(new TrackerResponse(msg.content()));

    }

    @Override
    protected void decode(final ChannelHandlerContext ctx, final FullHttpResponse msg, final List out) throws Exception {
        handleResponse(ctx, msg, out);
    }
}
