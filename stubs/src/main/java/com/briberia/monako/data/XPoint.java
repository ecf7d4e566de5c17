// Stands in for the platform's crosspoint report of a router card, at "<card URI>/xpoint" (input device MIN_VALUE: none).
package com.briberia.monako.data;

import com.briberia.monako.data.entity.ProbingData;

public class XPoint extends ProbingData {
  private static final long serialVersionUID = 1L;

  private final int outputId;
  private final int inputDeviceId;
  private final int inputId;

  public XPoint(Card card, int outputId, int inputDeviceId, int inputId) {
    super(card, "xpoint", DataClassEnum.X_POINT, 0, ((Slot) card.getParent()).getHardSlotId());
    this.outputId = outputId;
    this.inputDeviceId = inputDeviceId;
    this.inputId = inputId;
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
