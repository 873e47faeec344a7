/*
 * Raised by AAIImpl.send on a non-200 status, with the code and reason.
 */
package com.tencent.cloud.soe.entity;

/**
 * The evaluation server answered with an HTTP error status.
 */
public class ServerException extends Exception {

  public ServerException(String message) {
    super(message);
  }
}
