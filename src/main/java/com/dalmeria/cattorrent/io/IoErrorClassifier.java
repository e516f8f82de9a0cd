/*
 * Maps an IOException to a StorageError by substring matches on its message, tried in a fixed
 * order; a null or unmatched message gives UNKNOWN.
 */
package com.dalmeria.cattorrent.io;

import com.dalmeria.cattorrent.model.StorageError;

import java.io.IOException;

public class IoErrorClassifier {

  public static StorageError classify(IOException e) {
    String msg = e.getMessage();
    if (msg == null) {
      return StorageError.UNKNOWN;
    }
    if (msg.contains("No space left on device")) {
      return StorageError.NO_SPACE;
    }
    if (msg.contains("Permission denied")) {
      return StorageError.NO_RIGHTS;
    }
    if (msg.contains("EFBIG")) {
      return StorageError.FILE_TOO_LARGE;
    }
    return StorageError.UNKNOWN;
  }
}
