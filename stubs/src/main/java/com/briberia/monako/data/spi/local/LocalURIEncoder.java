// Stands in for the platform's URIs of the devices of this machine: <agent.port>://local/<device id>.
package com.briberia.monako.data.spi.local;

import java.net.URI;
import java.net.URISyntaxException;

public final class LocalURIEncoder {
  private static final LocalURIEncoder INSTANCE = new LocalURIEncoder();

  private LocalURIEncoder() {
  }

  public static LocalURIEncoder getInstance() {
    return INSTANCE;
  }

  /** agent.9000://local/R1 for port "9000" and device "R1"; the device ID is percent-encoded. */
  public URI encodeURIDeviceId(String port, String deviceId) {
    try {
      return new URI("agent." + port, "local", "/" + deviceId, null);
    } catch (URISyntaxException e) {
      throw new IllegalArgumentException("Not a device ID: " + deviceId, e);
    }
  }
}
