// Stands in for the platform's settings of a multicast stream: the group address, and the senders it takes (include) or refuses (exclude).
package com.briberia.monako.data.bean.streaming.configbean;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class MulticastConfigBean extends NetworkStreamConfigBean {
  private static final long serialVersionUID = 1L;

  private boolean includeMode = true;
  private List<String> sources = new ArrayList<String>();

  public boolean isIncludeMode() {
    return includeMode;
  }

  public void setIncludeMode(boolean includeMode) {
    this.includeMode = includeMode;
  }

  /** The sender addresses of the filter; empty for none. */
  public List<String> getSources() {
    return sources;
  }

  /** The sources are stored as one attribute, comma-separated. */
  @Override
  protected void writeAttributes(Map<String, String> attributes) {
    super.writeAttributes(attributes);
    attributes.put("sources", String.join(",", sources));
  }

  @Override
  protected void readAttributes(Map<String, String> attributes) {
    super.readAttributes(attributes);
    String text = attributes.getOrDefault("sources", "");
    sources = text.isEmpty() ? new ArrayList<String>() : new ArrayList<String>(Arrays.asList(text.split(",")));
  }
}
