// Stands in for the platform's audio signal of a card: embedded in a video ("<video URI>/ea<n>") or discrete ("<card URI>/au<n>").
package com.briberia.monako.data;

import com.briberia.commons.util.URITreeNode;
import com.briberia.monako.data.entity.AbstractData;

public class Audio extends AbstractData {
  private static final long serialVersionUID = 1L;

  /** The audio at the URI under its video or card; its id is its signal number (from 1). */
  public Audio(String uri, String id, Data parent) {
    super(URITreeNode.create(uri), id, DataClassEnum.AUDIO, parent);
  }

  /** The signal number, from 1. */
  public int getSignalNumber() {
    return Integer.parseInt(getId());
  }

  public int getHardSlotId() {
    return getHardSlotIdAbove();
  }
}
