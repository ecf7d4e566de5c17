// Stands in for the platform's network facts: the master interface is the one that holds the machine address.
package com.briberia.commons.net;

import java.net.InetAddress;
import java.net.NetworkInterface;

public final class NetInfo {
  private NetInfo() {
  }

  /** The interface of the machine address (com.briberia.executive.machine.inetaddress), or null. */
  public static NetworkInterface getMasterNetworkInterface() {
    try {
      String address = System.getProperty("com.briberia.executive.machine.inetaddress");
      return address == null ? null : NetworkInterface.getByInetAddress(InetAddress.getByName(address));
    } catch (Exception e) {
      return null;
    }
  }
}
