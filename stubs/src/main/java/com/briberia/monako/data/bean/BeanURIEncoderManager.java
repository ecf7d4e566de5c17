// Stands in for the platform's access to the bean URI encoder.
package com.briberia.monako.data.bean;

public final class BeanURIEncoderManager {
  private static final BeanURIEncoder ENCODER = new BeanURIEncoder();

  private BeanURIEncoderManager() {
  }

  public static BeanURIEncoder getURIEncoder() {
    return ENCODER;
  }
}
