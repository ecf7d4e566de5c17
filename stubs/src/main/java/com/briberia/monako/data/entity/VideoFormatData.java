// Stands in for the platform's video format entity of a signal, at "<video URI>/videoFormat", with its status properties; a new one is published when the format changes.
package com.briberia.monako.data.entity;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.briberia.monako.data.DataClassEnum;
import com.briberia.monako.data.Status;
import com.briberia.monako.data.VideoFormat;
import com.briberia.monako.data.types.VideoFormats;

public class VideoFormatData extends ProbingData implements VideoFormat {
  private static final long serialVersionUID = 1L;

  private final VideoFormats format;
  private final Map<String, Status> statuses = new ConcurrentHashMap<String, Status>();

  public VideoFormatData(VideoData video, VideoFormats format) {
    super(video, "videoFormat", DataClassEnum.VIDEO_FORMAT, video.getSignalNumber(), video.getHardSlotId());
    this.format = format;
  }

  public VideoFormats getCurrentFormat() {
    return format;
  }

  public String getCurrentFormatName() {
    return format.getName();
  }

  public void setStatus(String name, Status status) {
    statuses.put(name, status);
  }

  /** The status property of the name, or null. */
  public Status getStatus(String name) {
    return statuses.get(name);
  }
}
