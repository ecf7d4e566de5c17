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

  @Override
  public String toString() {
    return uri + " " + name;
  }
}
