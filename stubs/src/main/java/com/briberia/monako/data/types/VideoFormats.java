// Stands in for the platform's video formats: name, analog or not, and the encoding (0 none or unknown, 1 composite, 2 SD, 3 HD, 4 3G).
package com.briberia.monako.data.types;

public enum VideoFormats {
  UNKNOWN("unknown", false, 0), NTSC("NTSC", true, 1), PAL("PAL", true, 1), _525i_59_94Hz("525i59.94", false, 2),
  _625i_50Hz("625i50", false, 2), _720p_50Hz("720p50", false, 3), _720p_59_94Hz("720p59.94", false, 3),
  _1080i_50Hz("1080i50", false, 3), _1080i_59_94Hz("1080i59.94", false, 3), _1080p_50Hz("1080p50", false, 4),
  _1080p_59_94Hz("1080p59.94", false, 4);

  private final String name;
  private final boolean analog;
  private final int encoding;

  VideoFormats(String name, boolean analog, int encoding) {
    this.name = name;
    this.analog = analog;
    this.encoding = encoding;
  }

  public String getName() {
    return name;
  }

  public boolean isAnalog() {
    return analog;
  }

  public int getEncoding() {
    return encoding;
  }
}
