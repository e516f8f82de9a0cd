/*
 * Computes the SHA-1 hash of a whole byte array with a fresh MessageDigest per call, so calls
 * share no state; an unavailable algorithm becomes IllegalStateException.
 */
package com.dalmeria.cattorrent.io;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Sha1Digest {

  public static byte[] sha1(byte[] buffer) {
    final MessageDigest sha1Digest;
    try {
      sha1Digest = MessageDigest.getInstance("SHA-1");
      sha1Digest.update(buffer);
      return sha1Digest.digest();
    } catch (NoSuchAlgorithmException e) {
      throw new IllegalStateException(e);
    }
  }

}
