// Stands in for the platform's crosspoint report of a router card, at "<card URI>/xpoint" (input device MIN_VALUE: none).
package com.briberia.monako.data;

import com.briberia.commons.util.URINode;
import com.briberia.commons.util.URITreeNode;
import com.briberia.monako.data.entity.AbstractData;

public class XPoint extends AbstractData {
  private static final long serialVersionUID = 1L;

  private final Integer hardSlotId;
  private final int outputId;
  private final int inputDeviceId;
  private final int inputId;

  public XPoint(Card card, int outputId, int inputDeviceId, int inputId) {
    super(uriOf(card), "xpoint", DataClassEnum.X_POINT, card);
    this.hardSlotId = ((Slot) card.getParent()).getHardSlotId();
    this.outputId = outputId;
    this.inputDeviceId = inputDeviceId;
    this.inputId = inputId;
  }

  /** Where the router card in a slot reports its crosspoints. */
  public static URINode uriOf(Card card) {
    return URITreeNode.create(card.getURI() + "/xpoint");
  }

  public Integer getHardSlotId() {
    return hardSlotId;
  }

  public int getOutputId() {
    return outputId;
  }

  public int getInputDeviceId() {
    return inputDeviceId;
  }

  public int getInputId() {
    return inputId;
  }
}
