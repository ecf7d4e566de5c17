// Stands in for the display server's answer of a head that failed to carry out a message: the failure.
package com.briberia.adapter.vroom.message;

public class ThrowableResult extends Result {
  private static final long serialVersionUID = 1L;

  private final Throwable wrappingException;

  public ThrowableResult(Throwable wrappingException) {
    this.wrappingException = wrappingException;
  }

  public Throwable getWrappingException() {
    return wrappingException;
  }

  @Override
  public String toString() {
    return "Failed: " + wrappingException;
  }
}
