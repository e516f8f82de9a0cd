/*
 * Checked exception for state store operations, built from either a message or an underlying
 * cause.
 */
package com.dalmeria.cattorrent.client.state;

public class StateManipulationException extends Exception {
  public StateManipulationException(String message) {
    super(message);
  }

  public StateManipulationException(Throwable cause) {
    super(cause);
  }
}
