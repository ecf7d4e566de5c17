package com.briberia.adapters.streaming.resolver.exceptions;

/**
 * A stream type that has no inputs of its own (only audio, video and dvb have).
 */
public class StreamingResolverUnknownType extends StreamingResolverException {
  private static final long serialVersionUID = 1L;

  public StreamingResolverUnknownType(String message) {
    super(message);
  }
}
