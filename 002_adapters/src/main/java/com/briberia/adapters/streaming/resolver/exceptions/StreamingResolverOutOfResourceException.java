package com.briberia.adapters.streaming.resolver.exceptions;

/**
 * Every input of the stream's type on the card is taken.
 */
public class StreamingResolverOutOfResourceException extends StreamingResolverException {
  private static final long serialVersionUID = 1L;

  public StreamingResolverOutOfResourceException(String message) {
    super(message);
  }
}
