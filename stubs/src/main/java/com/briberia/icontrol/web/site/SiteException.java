// Stands in for the platform's site failure.
package com.briberia.icontrol.web.site;

public class SiteException extends Exception {
  private static final long serialVersionUID = 1L;

  public SiteException(String message, Throwable cause) {
    super(message, cause);
  }
}
