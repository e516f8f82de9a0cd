/*
 * A wire message that reports its MessageType in addition to encoding itself.
 */
package com.dalmeria.cattorrent.messages;

public interface Message extends Encodable {
    MessageType getType();
}
