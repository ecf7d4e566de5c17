package com.briberia.adapters.streaming.resolver.exceptions;

/**
 * The URI or the source's kind can never be streamed (a table, a descriptor, an ASI source, ...).
 */
public class StreamingResolverUnsupported extends StreamingResolverException {
  private static final long serialVersionUID = 1L;

  public StreamingResolverUnsupported(String message) {
    super(message);
  }
}
