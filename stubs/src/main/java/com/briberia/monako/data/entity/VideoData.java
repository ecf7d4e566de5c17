// Stands in for the platform's video entity of a signal: its format (sub-entity "videoFormat") and its statuses (at "<URI>#<name>").
package com.briberia.monako.data.entity;

import com.briberia.commons.util.URITreeNode;
import com.briberia.monako.daq.spi.DAQManager;
import com.briberia.monako.data.Card;
import com.briberia.monako.data.Data;
import com.briberia.monako.data.DataClassEnum;
import com.briberia.monako.data.Status;
import com.briberia.monako.data.VideoFormat;
import com.briberia.monako.data.exception.DataException;
import com.briberia.monako.data.types.VideoFormats;

public class VideoData extends ProbingData {
  private static final long serialVersionUID = 1L;

  private final EntityData[] format;

  /** The card's video entity of the id, first received in the format. */
  public VideoData(Card card, String id, int signalNumber, int hardSlotId, VideoFormats format) {
    super(card, id, DataClassEnum.VIDEO, signalNumber, hardSlotId);
    this.format = new EntityData[] {new VideoFormatData(this, format)};
  }

  /** The format now received: the DAQ's current one. */
  public VideoFormat getVideoFormat() {
    try {
      Data now = DAQManager.getDAQFactory().getDAQBridge().getCurrentData(format[0].getURI());
      return now instanceof VideoFormat ? (VideoFormat) now : (VideoFormat) format[0];
    } catch (Exception e) {
      return (VideoFormat) format[0];
    }
  }

  /** The entity's status of the name: the DAQ's current one at "<URI>#<name>". */
  public Status getStatus(String name) throws DataException {
    Data now = getEntityPropertyData(name);
    if (now instanceof Status) {
      return (Status) now;
    }
    throw new DataException("No status " + name + " at " + getURI());
  }

  @Override
  public EntityData[] getSubEntityDataArray() {
    return format;
  }
}
