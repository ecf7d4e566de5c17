// Stands in for the platform's description of an alarm: URI, name, path in the alarm tree, device class and URI, type.
package com.briberia.icontrol.gsm.common;

import java.io.Serializable;
import java.net.URI;

public class AlarmDescriptorImpl implements AlarmDescriptor, Serializable {
  private static final long serialVersionUID = 1L;

  private final URI uri;
  private final String name;
  private final String[] path;
  private final String devClass;
  private final URI devUri;
  private final int type;
  private String sortKey;
  private String[] sortPath;

  public AlarmDescriptorImpl(URI uri, String name, String[] path, String devClass, URI devUri, int type) {
    this.uri = uri;
    this.name = name;
    this.path = path;
    this.devClass = devClass;
    this.devUri = devUri;
    this.type = type;
  }

  public URI getURI() {
    return uri;
  }

  public String getName() {
    return name;
  }

  /** The path of the alarm in the alarm tree, without its name. */
  public String[] getPath() {
    return path;
  }

  /** The key that orders the alarm among its siblings. */
  public void setSortKey(String sortKey) {
    this.sortKey = sortKey;
  }

  /** The keys that order the path's elements. */
  public void setSortPath(String[] sortPath) {
    this.sortPath = sortPath;
  }

  @Override
  public String toString() {
    return uri + " " + name;
  }
}
