// Stands in for the platform's video signal of a card, at "<card URI>/video<n>", with its format as sub-entity.
package com.briberia.monako.data.entity;

import com.briberia.commons.util.URITreeNode;
import com.briberia.monako.data.Card;
import com.briberia.monako.data.DataClassEnum;
import com.briberia.monako.data.types.VideoFormats;

public class VideoData extends AbstractData implements EntityData {
  private static final long serialVersionUID = 1L;

  private final int signalNumber;
  private final EntityData[] format;

  /** The card's video signal number n (from 1), first received in the format. */
  public VideoData(Card card, int signalNumber, VideoFormats format) {
    super(URITreeNode.create(card.getURI() + "/video" + signalNumber), "video" + signalNumber, DataClassEnum.VIDEO, card);
    this.signalNumber = signalNumber;
    this.format = new EntityData[] {new VideoFormatData(this, format)};
  }

  public int getSignalNumber() {
    return signalNumber;
  }

  public EntityData[] getSubEntityDataArray() {
    return format;
  }
}
