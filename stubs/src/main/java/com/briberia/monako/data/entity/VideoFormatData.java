// Stands in for the platform's format of a video signal, at "<video URI>/format"; a new one is published when it changes.
package com.briberia.monako.data.entity;

import com.briberia.commons.util.URITreeNode;
import com.briberia.monako.data.DataClassEnum;
import com.briberia.monako.data.Slot;
import com.briberia.monako.data.VideoFormat;
import com.briberia.monako.data.types.VideoFormats;

public class VideoFormatData extends AbstractData implements VideoFormat, EntityData {
  private static final long serialVersionUID = 1L;

  private final VideoFormats format;

  public VideoFormatData(VideoData video, VideoFormats format) {
    super(URITreeNode.create(video.getURI() + "/format"), "format", DataClassEnum.VIDEO_FORMAT, video);
    this.format = format;
  }

  public VideoFormats getCurrentFormat() {
    return format;
  }

  /** The hard slot id of the video's card. */
  public Integer getHardSlotId() {
    return ((Slot) getParent().getParent().getParent()).getHardSlotId();
  }

  public EntityData[] getSubEntityDataArray() {
    return new EntityData[0];
  }
}
