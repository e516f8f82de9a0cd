/*
 * Turns each length-prefixed frame from the frame decoder into a peer wire Message for the
 * handlers after it. The 4-byte length is still at the start of each frame, so decodeMessage reads
 * it, then a type byte, then the fields for that type; extended messages carry a second id byte,
 * read in decodeExtended. Keep-alive, cancel, port and unknown types produce no output.
 */
package com.dalmeria.cattorrent.engine;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.MessageToMessageDecoder;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.dalmeria.cattorrent.messages.BitFieldMessage;
import com.dalmeria.cattorrent.messages.ChokeMessage;
import com.dalmeria.cattorrent.messages.HaveMessage;
import com.dalmeria.cattorrent.messages.InterestedMessage;
import com.dalmeria.cattorrent.messages.Message;
import com.dalmeria.cattorrent.messages.NotInterestedMessage;
import com.dalmeria.cattorrent.messages.PieceMessage;
import com.dalmeria.cattorrent.messages.RequestMessage;
import com.dalmeria.cattorrent.messages.UnchokeMessage;
import com.dalmeria.cattorrent.common.bencode.InvalidBEncodingException;
import com.dalmeria.cattorrent.extended.ExtendedHandshake;
import com.dalmeria.cattorrent.extended.MetadataMessage;
import com.dalmeria.cattorrent.extended.PeerExchangeMessage;

class PeerMessageDecoder extends MessageToMessageDecoder {

    private static final Logger log = LoggerFactory.getLogger(PeerMessageDecoder.class);

    /**
     * Reads the extended id byte that follows type 20: ids 0, 1 and 3 map to a message class, and
     * any other id returns null, so the caller adds nothing.
     */
    private Message decodeExtended(ByteBuf buf) throws IOException, InvalidBEncodingException {
        byte msgId = buf.readByte();
        Message decoded;
        switch (msgId) {
            case 0:
                decoded = new ExtendedHandshake(buf);
                break;
            case 1:
                decoded = new PeerExchangeMessage(buf);
                break;
            case 3:
                decoded = new MetadataMessage(buf);
                break;
            default:
                decoded = null;
                break;
        }

        return decoded;
    }

    /**
     * Copies the readable bytes into a new array without moving the reader index.
     * MessageToMessageDecoder releases the frame after decode returns, so piece data must not keep
     * referring to it.
     */
    private ByteBuffer toByteBuffer(ByteBuf buf) {
        byte[] bytes = new byte[buf.readableBytes()];
        buf.getBytes(buf.readerIndex(), bytes);
        return ByteBuffer.wrap(bytes);
    }

    protected void decodeMessage(ChannelHandlerContext ctx, ByteBuf msg, List<Object> out) throws Exception {
        // A frame too short to hold the length field yields nothing.
        if (msg.readableBytes() < 4)
            return;

        Message decoded;
        // Read message length.
        int length = msg.readInt();

        // KEEP ALIVE
        if (length == 0) {
            return;
        }

        // Read message type.
        byte type = msg.readByte();

        switch (type) {
            case 0:
                decoded = new ChokeMessage();
                out.add(decoded);
                break;
            case 1:
                decoded = new UnchokeMessage();
                out.add(decoded);
                break;
            case 2:
                decoded = new InterestedMessage();
                out.add(decoded);
                break;
            case 3:
                decoded = new NotInterestedMessage();
                out.add(decoded);
                break;
            case 4:
                decoded = new HaveMessage(msg.readInt());
                out.add(decoded);
                break;
            case 5:
                // The length counts the type byte, so one less is the bitfield size: a length of
                // 11 gives 10 bitfield bytes.
                decoded = new BitFieldMessage(msg, --length);
                out.add(decoded);
                break;
            case 6:
                // The three ints are read in wire order; a request has a length of 13, the type
                // byte plus 12 bytes.
                decoded = new RequestMessage(msg.readInt(), msg.readInt(), msg.readInt());
                out.add(decoded);
                break;
            case 7:
                // Two ints are read, then everything left is the block: a length of 16393 leaves
                // 16393 - 1 - 8 = 16384 data bytes.
                decoded = new PieceMessage(msg.readInt(), msg.readInt(), toByteBuffer(msg));
                out.add(decoded);
                break;
            // Nothing is read from the body here; the unread bytes are dropped when the frame is
            // released.
            case 8:
                // Cancel messages are ignored.
                break;
            case 9:
                // Port messages are ignored.
                break;
            case 20:
                // Extended message.
                decoded = decodeExtended(msg);
                if (decoded != null) {
                    out.add(decoded);
                }
                break;
            default:
                log.error("Unknown message type received {}", type);
                break;
        }
    }

    @Override
    protected void decode(ChannelHandlerContext channelHandlerContext, Object o, List list) throws Exception {
        decodeMessage(channelHandlerContext, (ByteBuf) o, list);
    }
}
