// Stands in for the platform's resolutions of the display heads: the names come from the settings, the choice per head is kept and observers are told.
package com.briberia.adapter.vroom.resolution;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.briberia.commons.observer.Subject;

public class ResolutionManager extends Subject {
  /** Comma-separated friendly names of the resolutions; the first is each head's start value. */
  public static final String NAMES_PROPERTY = "com.briberia.adapter.vroom.resolution.names";

  private static ResolutionManager instance;

  private final List<String> names;
  private final Map<Integer, String> current = new ConcurrentHashMap<Integer, String>();
  private final Map<Integer, Boolean> automatic = new ConcurrentHashMap<Integer, Boolean>();

  private ResolutionManager() {
    names = Arrays.asList(System.getProperty(NAMES_PROPERTY, "1920x1080@60,1280x1024@60").split("\\s*,\\s*"));
  }

  public static synchronized ResolutionManager getInstance() {
    if (instance == null) {
      instance = new ResolutionManager();
    }
    return instance;
  }

  /** A copy of the friendly names, which the caller may change. */
  public List<String> getResolutionsFriendlyNames() {
    return new ArrayList<String>(names);
  }

  public String getResolutionFriendlyName(int head) {
    return current.getOrDefault(head, names.get(0));
  }

  public void setResolutionFromFriendlyName(int head, String name) {
    if (!names.contains(name)) {
      throw new IllegalArgumentException("Unknown resolution " + name);
    }
    current.put(head, name);
    notifyObservers();
  }

  public boolean isAutomaticResolutionDetection(int head) {
    return automatic.getOrDefault(head, Boolean.FALSE);
  }

  public void setAutomaticResolutionDetection(int head, boolean on) {
    automatic.put(head, on);
    notifyObservers();
  }

  /** The resolution that the head's input reports: none is detected here. */
  public String getDetectedResolutionFriendly(int head) {
    return null;
  }
}
