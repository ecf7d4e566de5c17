// Stands in for the platform's URIs of a frame model: per URI type, how many and the URI of each, from uri-bundle.properties;
// and the frame of each slot, from the DAQ equipment.
package com.briberia.monako.map.bundle;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import com.briberia.commons.lang.NativeInfo;
import com.briberia.monako.daq.spi.DAQManager;
import com.briberia.monako.data.Frame;

public final class UriBundleUtil {
  private static final String RESOURCE = "/uri-bundle.properties";
  private static UriBundleUtil instance;

  private final Properties bundle = new Properties();
  private final String frameModelId;

  public enum UriType {
    SLOT, VIDEO
  }

  private UriBundleUtil(String frameModelId) {
    this.frameModelId = frameModelId;
    try (InputStream in = UriBundleUtil.class.getResourceAsStream(RESOURCE)) {
      bundle.load(in);
    } catch (IOException | NullPointerException e) {
      throw new IllegalStateException("Cannot read " + RESOURCE, e);
    }
  }

  /** The URIs of the current frame model (NativeInfo.getFrameModelId()). */
  public static synchronized UriBundleUtil getInstance() {
    if (instance == null) {
      instance = new UriBundleUtil(NativeInfo.getFrameModelId());
    }
    return instance;
  }

  /** Forgets the URIs read, so that the next getInstance() reads those of the frame model then set. */
  public static synchronized void reset() {
    instance = null;
  }

  /** The setting of the frame model, else the one of all models. */
  private String get(UriType type, String name) {
    return bundle.getProperty(frameModelId + "." + type + "." + name, bundle.getProperty(type + "." + name));
  }

  public int getCount(UriType type) {
    String count = get(type, "count");
    return count == null ? 0 : Integer.parseInt(count.trim());
  }

  /** The URI of the index, 1 to getCount(type). */
  public String getUri(UriType type, int index) {
    if (index < 1 || index > getCount(type)) {
      throw new IllegalArgumentException("No " + type + " " + index + " on frame model " + frameModelId);
    }
    return get(type, "uri").trim().replace("{0}", String.valueOf(index)).replace("{1}", String.valueOf(index - 1));
  }

  /** The name of the frame that holds the hard slot (its id in the data URIs), or null. */
  public String getFrameId(int hardSlot) {
    try {
      for (Frame frame : DAQManager.getDAQFactory().getDAQBridge().getEquipmentData().getCluster().getFrameArray()) {
        if (frame.getSlot(hardSlot) != null) {
          return frame.getName();
        }
      }
    } catch (Exception e) {
      throw new IllegalStateException("Cannot read the frame's equipment", e);
    }
    return null;
  }
}
