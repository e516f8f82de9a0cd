/*
 * Checked exception signalling a value the bencoder cannot serialize.
 */
package com.dalmeria.cattorrent.common.bencode;

public class InvalidBEncodingException extends Exception {
	
	public InvalidBEncodingException(String message) {
		super(message);
	}
}
