// Stands in for the platform's video formats: analog or not, and the encoding (0 none or unknown, 1 composite, 2 SD, 3 HD, 4 3G).
package com.briberia.monako.data.types;

public enum VideoFormats {
  UNKNOWN(false, 0), NTSC(true, 1), PAL(true, 1), _525i_59_94Hz(false, 2), _625i_50Hz(false, 2),
  _720p_50Hz(false, 3), _720p_59_94Hz(false, 3), _1080i_50Hz(false, 3), _1080i_59_94Hz(false, 3),
  _1080p_50Hz(false, 4), _1080p_59_94Hz(false, 4);

  private final boolean analog;
  private final int encoding;

  VideoFormats(boolean analog, int encoding) {
    this.analog = analog;
    this.encoding = encoding;
  }

  public boolean isAnalog() {
    return analog;
  }

  public int getEncoding() {
    return encoding;
  }
}
