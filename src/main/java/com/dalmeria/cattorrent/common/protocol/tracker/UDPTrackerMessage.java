/*
 * Contract for outgoing UDP tracker messages, each encoded into a buffer by toTransmit.
 */
package com.dalmeria.cattorrent.common.protocol.tracker;

import io.netty.buffer.ByteBuf;

interface UDPTrackerMessage {
    ByteBuf toTransmit();
}
