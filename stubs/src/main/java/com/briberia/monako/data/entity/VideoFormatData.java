// Stands in for the platform's video format entity of a signal, with its status properties.
package com.briberia.monako.data.entity;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.briberia.commons.util.URITreeNode;
import com.briberia.monako.data.DataClassEnum;
import com.briberia.monako.data.Status;
import com.briberia.monako.data.VideoFormat;

public class VideoFormatData extends AbstractData implements VideoFormat {
  private static final long serialVersionUID = 1L;

  private final String formatName;
  private final Map<String, Status> statuses = new ConcurrentHashMap<String, Status>();

  public VideoFormatData(String uri, String formatName) {
    super(URITreeNode.create(uri), "videoFormat", DataClassEnum.VIDEO_FORMAT, null);
    this.formatName = formatName;
  }

  public String getCurrentFormatName() {
    return formatName;
  }

  public void setStatus(String name, Status status) {
    statuses.put(name, status);
  }

  /** The status property of the name, or null. */
  public Status getStatus(String name) {
    return statuses.get(name);
  }
}
