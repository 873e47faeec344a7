/*
 * Checked failure that AAIImpl hands to onError as its clientException.
 */
package com.tencent.cloud.soe.entity;

/**
 * A failure on this side: the recorder could not start, or the server could not be reached.
 */
public class ClientException extends Exception {

  public ClientException(String message) {
    super(message);
  }

  public ClientException(Throwable cause) {
    // Takes the cause's message so that getMessage, which onError passes on, shows the underlying
    // failure.
    super(cause.getMessage(), cause);
  }
}
