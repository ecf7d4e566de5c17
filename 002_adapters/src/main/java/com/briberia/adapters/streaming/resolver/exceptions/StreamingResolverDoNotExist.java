package com.briberia.adapters.streaming.resolver.exceptions;

/**
 * The database does not hold (yet) what the URI names; it may resolve after a change.
 */
public class StreamingResolverDoNotExist extends StreamingResolverException {
  private static final long serialVersionUID = 1L;

  public StreamingResolverDoNotExist(String message) {
    super(message);
  }

  public StreamingResolverDoNotExist(String message, Throwable cause) {
    super(message, cause);
  }
}
