// Stands in for the platform's classes of live data, with the numbers the code switches on.
package com.briberia.monako.data;

public enum DataClassEnum {
  AUDIO(10), VIDEO(20), DVB(88), PORT(110), HEAD(120), CARD(130), SLOT(140), AUDIO_MONITORING(150),
  PROPERTY(160), X_POINT(170), VIDEO_FORMAT(180), STATUS(190), GPI_LINE(200);

  private final int value;

  DataClassEnum(int value) {
    this.value = value;
  }

  public int getValue() {
    return value;
  }

  public String getName() {
    return name().toLowerCase();
  }
}
