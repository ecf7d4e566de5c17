// Stands in for the platform's service library: builds the long ID (token) of a service.
package com.briberia.icontrol.service;

public class TokenHandler {
  /** ip/port/rack/frame/slot/name. */
  public String createToken(String name, byte rack, byte frame, short slot, String port, String ip) {
    return ip + "/" + port + "/" + rack + "/" + frame + "/" + slot + "/" + name;
  }
}
