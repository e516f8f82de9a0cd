/*
 * Checked exception carrying only a message that describes a protocol error.
 */
package com.dalmeria.cattorrent.common.protocol;

public class ProtocolException extends Exception {
	public ProtocolException(String message)
	{
		super(message);
	}
}
