// Stands in for the platform's head (video output) of a card, at "<card URI>/head:<number>"; its id is its number (from 0).
package com.briberia.monako.data;

import com.briberia.commons.util.URITreeNode;
import com.briberia.monako.data.entity.AbstractData;
import com.briberia.monako.data.entity.HeadData;

public class Head extends AbstractData implements HeadData {
  private static final long serialVersionUID = 1L;

  public Head(Card card, int number) {
    super(URITreeNode.create(card.getURI() + "/head:" + number), String.valueOf(number), DataClassEnum.HEAD, card);
  }

  /** The signal number: the head number plus one. */
  public int getSignalNumber() {
    return Integer.parseInt(getId()) + 1;
  }
}
