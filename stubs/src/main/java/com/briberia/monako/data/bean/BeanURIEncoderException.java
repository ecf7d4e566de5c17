// Stands in for the platform's failure to make the URI of a bean.
package com.briberia.monako.data.bean;

public class BeanURIEncoderException extends Exception {
  private static final long serialVersionUID = 1L;

  public BeanURIEncoderException(String message, Throwable cause) {
    super(message, cause);
  }
}
