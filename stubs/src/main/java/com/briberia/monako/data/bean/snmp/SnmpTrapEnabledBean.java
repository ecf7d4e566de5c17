// Stands in for the platform's bean of a URI whose data changes send SNMP traps; its UUID is made from the URI.
package com.briberia.monako.data.bean.snmp;

import java.util.Map;

import com.briberia.commons.util.URINode;
import com.briberia.commons.util.URITreeNode;
import com.briberia.monako.data.bean.Bean;

public class SnmpTrapEnabledBean extends Bean {
  private static final long serialVersionUID = 1L;

  private URINode uri;
  private boolean enabled = true;

  public URINode getUri() {
    return uri;
  }

  /** Sets the URI and the UUID made from it. */
  public void setUri(URINode uri) {
    this.uri = uri;
    setUUID(convertUriToUuid(uri.toString()));
  }

  public boolean isEnabled() {
    return enabled;
  }

  public void setEnabled(boolean enabled) {
    this.enabled = enabled;
  }

  /** The UUID of the bean of the URI: the URI text itself, a key unique to it. */
  public static String convertUriToUuid(String uri) {
    return uri;
  }

  /** The URI of the bean of the UUID; the inverse of {@link #convertUriToUuid(String)}. */
  public static String convertUuidToUri(String uuid) {
    return uuid;
  }

  @Override
  protected void writeAttributes(Map<String, String> attributes) {
    super.writeAttributes(attributes);
    attributes.put("uri", uri == null ? null : uri.toString());
  }

  @Override
  protected void readAttributes(Map<String, String> attributes) {
    super.readAttributes(attributes);
    if (attributes.get("uri") != null) {
      uri = URITreeNode.create(attributes.get("uri"));
    }
  }
}
