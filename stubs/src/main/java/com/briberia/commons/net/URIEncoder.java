// Stands in for the platform's URI encoder: percent-encodes all but letters, digits and "-._~".
package com.briberia.commons.net;

import java.nio.charset.StandardCharsets;

public final class URIEncoder {
  private URIEncoder() {
  }

  public static String encodeURI(String text) {
    StringBuilder out = new StringBuilder();
    for (byte b : text.getBytes(StandardCharsets.UTF_8)) {
      char c = (char) (b & 0xff);
      if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || "-._~".indexOf(c) >= 0) {
        out.append(c);
      } else {
        out.append('%').append(String.format("%02X", b & 0xff));
      }
    }
    return out.toString();
  }
}
