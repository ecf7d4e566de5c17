// Stands in for the platform's facts about this machine and its frame, read from the system properties (conf/system.properties).
package com.briberia.commons.lang;

public final class NativeInfo {
  /** Prefix of the settings read here: com.briberia.commons.lang.NativeInfo.<name>. */
  static final String PREFIX = "com.briberia.commons.lang.NativeInfo.";

  private NativeInfo() {
  }

  private static String get(String name, String fallback) {
    return System.getProperty(PREFIX + name, fallback);
  }

  private static boolean is(String name) {
    return Boolean.parseBoolean(get(name, "false"));
  }

  public static String getFrameIPAddress() {
    return System.getProperty("com.briberia.executive.machine.inetaddress", "127.0.0.1");
  }

  public static String getFrameName() {
    return get("frameName", "master");
  }

  public static String getFrameModelId() {
    return System.getProperty("com.briberia.monako.konnector.FrameModelId", get("frameModelId", "2"));
  }

  public static String getCurrentOutputCardId() {
    return get("currentOutputCardId", "50");
  }

  /** The network host name of the card in the slot, or null. */
  public static String getSlotNetworkHost(int slot) {
    return get("slotNetworkHost." + slot, null);
  }

  public static boolean isRainbow() {
    return is("rainbow");
  }

  public static boolean isAXO() {
    return is("axo");
  }

  public static boolean isAXO2() {
    return is("axo2");
  }

  public static boolean isECHO() {
    return is("echo");
  }

  public static boolean isDevelopmentSystem() {
    return is("developmentSystem");
  }
}
