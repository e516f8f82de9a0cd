/*
 * Turns each length-framed peer message into a request object. The frame still holds its 4-byte
 * length, then a one-byte type id selects the message, whose fields are read in wire order.
 * Extended messages (type 20) carry a second id byte, which a helper handles. Keep-alives, cancel,
 * port and unknown types produce nothing.
 */
package com.dalmeria.cattorrent.client;

import com.dalmeria.cattorrent.common.bencode.InvalidBEncodingException;
import com.dalmeria.cattorrent.common.protocol.peer.BitFieldRequest;
import com.dalmeria.cattorrent.common.protocol.peer.ChokeRequest;
import com.dalmeria.cattorrent.common.protocol.peer.HaveRequest;
import com.dalmeria.cattorrent.common.protocol.peer.InterestedRequest;
import com.dalmeria.cattorrent.common.protocol.peer.NotInterestedRequest;
import com.dalmeria.cattorrent.common.protocol.peer.PeerRequest;
import com.dalmeria.cattorrent.common.protocol.peer.PieceRequest;
import com.dalmeria.cattorrent.common.protocol.peer.RequestRequest;
import com.dalmeria.cattorrent.common.protocol.peer.UnChokeRequest;
import com.dalmeria.cattorrent.common.protocol.peer.extended.HandshakeExtendedRequest;
import com.dalmeria.cattorrent.common.protocol.peer.extended.MetadataExtendedRequest;
import com.dalmeria.cattorrent.common.protocol.peer.extended.PexExtendedRequest;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.MessageToMessageDecoder;

import java.io.IOException;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class PeerRequestDecoder extends MessageToMessageDecoder<ByteBuf> {
    private static final Logger LOGGER = LoggerFactory.getLogger(PeerRequestDecoder.class);

    @Override
    protected void decode(ChannelHandlerContext ctx, ByteBuf in, List<Object> out) throws Exception {
        // Input shorter than the 4-byte prefix yields no message.
        if (in.readableBytes() >= 4) {
            int messageLength = in.readInt();
            // A zero length is a keep-alive with no type byte, so nothing is emitted.
            if (messageLength == 0) {
                return;
            }
            byte messageTypeId = in.readByte();
            switch (messageTypeId) {
                case 0: //choke
                    out.add(new ChokeRequest());
                    break;
                case 1: //unchoke
                    out.add(new UnChokeRequest());
                    break;
                case 2: //interested
                    out.add(new InterestedRequest());
                    break;
                case 3: //not interested
                    out.add(new NotInterestedRequest());
                    break;
                case 4: //have
                    out.add(new HaveRequest(in.readInt()));
                    break;
                case 5: //bitfield
                    // The length counts the type byte, so there is one fewer bitfield byte: a
                    // frame length of 3 gives 2 bitfield bytes.
                    out.add(new BitFieldRequest(in, messageLength - 1));
                    break;
                case 6: //request
                    // Java evaluates arguments left to right, so the three ints are taken in their
                    // wire order.
                    out.add(new RequestRequest(in.readInt(), in.readInt(), in.readInt()));
                    break;
                case 7: //piece
                    // After index and begin, the rest of the frame is the block; it is copied
                    // because the decoder's input is released once decode returns.
                    out.add(new PieceRequest(in.readInt(), in.readInt(), in.copy()));
                    break;
                // Cancel and port messages are dropped without producing any request.
                case 8: //cancel
                    break;
                case 9: //dht port
                    break;
                case 20: // extended
                    PeerRequest e = decodeExtendedRequest(in);
                    if (e != null) {
                        out.add(e);
                    }
                    break;
                default:
                    LOGGER.error("Unknown message type received {}", messageTypeId);
            }
        }
    }

    /**
     * Reads the extended message id that follows type 20 and builds the matching request from the
     * rest of the frame. The ids 0, 1 and 3 are fixed here, and any other id returns null, so the
     * caller adds nothing.
     */
    private PeerRequest decodeExtendedRequest(ByteBuf in) throws IOException, InvalidBEncodingException {
        PeerRequest e;
        byte b = in.readByte();
        switch (b) {
            case 0: //handshake request
                e = new HandshakeExtendedRequest(in);
                break;
            case 1: // pex request
                e = new PexExtendedRequest(in);
                break;
            case 3: // metadata request
                 e = new MetadataExtendedRequest(in);
                break;
            default:
                e = null;
        }
        return e;
    }
}
