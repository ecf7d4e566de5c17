// Stands in for the platform's video signal of a card, at "<card URI>/av<n>", with its embedded audios: a video entity with its format and statuses (its carrier detect at "<URI>#carrierDetect").
package com.briberia.monako.data;

import com.briberia.commons.util.URITreeNode;
import com.briberia.monako.daq.spi.DAQManager;
import com.briberia.monako.data.entity.VideoData;
import com.briberia.monako.data.exception.DataException;
import com.briberia.monako.data.types.VideoFormats;

public class Video extends VideoData {
  private static final long serialVersionUID = 1L;

  /** The card's video of the signal number (from 1), first received in the format. */
  public Video(Card card, int signalNumber, VideoFormats format) {
    super(card, "av" + signalNumber, signalNumber, ((Slot) card.getParent()).getHardSlotId(), format);
  }

  /** The current embedded audio of the number (1 for the first), or null. */
  public Data getAudioData(int audioNumber) {
    try {
      return DAQManager.getDAQFactory().getDAQBridge().getCurrentData(URITreeNode.create(getURI() + "/ea" + audioNumber));
    } catch (Exception e) {
      return null;
    }
  }

  public Status getCarrierDetect() throws DataException {
    return getStatus("carrierDetect");
  }
}
