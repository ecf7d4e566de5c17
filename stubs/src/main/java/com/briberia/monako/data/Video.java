// Stands in for the platform's video signal of a card, at "<card URI>/av<n>", with its embedded audios; its carrier detect is the status at "<URI>#carrierDetect".
package com.briberia.monako.data;

import com.briberia.commons.util.URITreeNode;
import com.briberia.monako.daq.spi.DAQManager;
import com.briberia.monako.data.entity.AbstractData;
import com.briberia.monako.data.exception.DataException;

public class Video extends AbstractData {
  private static final long serialVersionUID = 1L;

  /** The video at the URI; its id is its signal number (from 1). */
  public Video(String uri, String id, Data parent) {
    super(URITreeNode.create(uri), id, DataClassEnum.VIDEO, parent);
  }

  /** The signal number, from 1. */
  public int getSignalNumber() {
    return Integer.parseInt(getId());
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
    try {
      Data data = DAQManager.getDAQFactory().getDAQBridge().getCurrentData(URITreeNode.create(getURI() + "#carrierDetect"));
      if (data instanceof Status) {
        return (Status) data;
      }
    } catch (Exception e) {
      throw new DataException("No carrier detect for " + getURI(), e);
    }
    throw new DataException("No carrier detect for " + getURI());
  }
}
