package com.briberia.adapters.streaming.resolver.exceptions;

/**
 * A streaming URI that cannot be turned into a stream, or a stream that cannot be given an input.
 */
public class StreamingResolverException extends Exception {
  private static final long serialVersionUID = 1L;

  public StreamingResolverException(String message) {
    super(message);
  }

  public StreamingResolverException(String message, Throwable cause) {
    super(message, cause);
  }
}
