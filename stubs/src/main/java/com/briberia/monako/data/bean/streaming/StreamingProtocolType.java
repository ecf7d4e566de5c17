// Stands in for the platform's transport protocols of a received stream, with their URL scheme.
package com.briberia.monako.data.bean.streaming;

public enum StreamingProtocolType {
  UDP("udp"), RTP("rtp");

  private final String urlScheme;

  StreamingProtocolType(String urlScheme) {
    this.urlScheme = urlScheme;
  }

  public String getUrlScheme() {
    return urlScheme;
  }
}
