// Stands in for the platform's URIs of a frame model: per URI type, how many and the URI of each, from uri-bundle.properties.
package com.briberia.monako.map.bundle;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public final class UriBundleUtil {
  private static final String RESOURCE = "/uri-bundle.properties";
  private static UriBundleUtil instance;

  private final Properties bundle = new Properties();

  public enum UriType {
    SLOT, VIDEO
  }

  private UriBundleUtil() {
    try (InputStream in = UriBundleUtil.class.getResourceAsStream(RESOURCE)) {
      bundle.load(in);
    } catch (IOException | NullPointerException e) {
      throw new IllegalStateException("Cannot read " + RESOURCE, e);
    }
  }

  public static synchronized UriBundleUtil getInstance() {
    if (instance == null) {
      instance = new UriBundleUtil();
    }
    return instance;
  }

  public int getCount(UriType type) {
    String count = bundle.getProperty(type + ".count");
    return count == null ? 0 : Integer.parseInt(count.trim());
  }

  /** The URI of the index, 1 to getCount(type): TYPE.uri with {0} the index and {1} the index less one. */
  public String getUri(UriType type, int index) {
    if (index < 1 || index > getCount(type)) {
      return null;
    }
    return bundle.getProperty(type + ".uri").trim().replace("{0}", String.valueOf(index)).replace("{1}", String.valueOf(index - 1));
  }
}
