// Stands in for the platform's head (video output) of a card; its id is its number.
package com.briberia.monako.data;

import com.briberia.commons.util.URITreeNode;
import com.briberia.monako.data.entity.AbstractData;

public class Head extends AbstractData {
  private static final long serialVersionUID = 1L;

  public Head(Card card, int number) {
    super(URITreeNode.create(card.getURI() + "/head" + number), String.valueOf(number), DataClassEnum.HEAD, card);
  }
}
