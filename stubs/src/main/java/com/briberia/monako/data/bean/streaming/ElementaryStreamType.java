// Stands in for the platform's kinds of elementary stream, with the short name that streaming URIs use as type.
package com.briberia.monako.data.bean.streaming;

public enum ElementaryStreamType {
  MPEG2_VIDEO("video"), H264_VIDEO("video"), MPEG_AUDIO("audio"), AC3_AUDIO("audio"), DVB_SUBTITLING("dvb");

  private final String shortName;

  ElementaryStreamType(String shortName) {
    this.shortName = shortName;
  }

  public String getShortName() {
    return shortName;
  }
}
