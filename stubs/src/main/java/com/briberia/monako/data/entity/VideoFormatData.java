// Stands in for the platform's video format entity of a signal, at "<video URI>/videoFormat"; a new one is published when the format changes.
package com.briberia.monako.data.entity;

import com.briberia.monako.data.Data;
import com.briberia.monako.data.DataClassEnum;
import com.briberia.monako.data.Status;
import com.briberia.monako.data.VideoFormat;
import com.briberia.monako.data.types.VideoFormats;

public class VideoFormatData extends ProbingData implements VideoFormat {
  private static final long serialVersionUID = 1L;

  private final VideoFormats format;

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

  /** The entity's status of the name: the DAQ's current one at "<URI>#<name>", or null. */
  public Status getStatus(String name) {
    Data now = getEntityPropertyData(name);
    return now instanceof Status ? (Status) now : null;
  }
}
