// Stands in for the display server's exception: a request it refuses, with its error code.
package com.briberia.adapter.vroom;

public class VroomException extends Exception {
  private static final long serialVersionUID = 1L;

  /** The code of a request about something the display server does not know. */
  public static final int UNKNOWN = 1;

  private final int errorCode;

  public VroomException(int errorCode, String message) {
    super(message);
    this.errorCode = errorCode;
  }

  public int getErrorCode() {
    return errorCode;
  }
}
