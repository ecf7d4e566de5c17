// Stands in for the platform's video entity of a signal: its format and its status properties.
package com.briberia.monako.data.entity;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.briberia.commons.util.URITreeNode;
import com.briberia.monako.data.DataClassEnum;
import com.briberia.monako.data.Status;
import com.briberia.monako.data.VideoFormat;
import com.briberia.monako.data.exception.DataException;

public class VideoData extends AbstractData {
  private static final long serialVersionUID = 1L;

  private final VideoFormat format;
  private final Map<String, Status> statuses = new ConcurrentHashMap<String, Status>();

  public VideoData(String uri, VideoFormat format) {
    super(URITreeNode.create(uri), uri.substring(uri.lastIndexOf('/') + 1), DataClassEnum.VIDEO, null);
    this.format = format;
  }

  public VideoFormat getVideoFormat() {
    return format;
  }

  public void setStatus(String name, Status status) {
    statuses.put(name, status);
  }

  public Status getStatus(String name) throws DataException {
    Status status = statuses.get(name);
    if (status == null) {
      throw new DataException("No status " + name + " at " + getURI());
    }
    return status;
  }
}
