// Stands in for the platform's slot of a frame and the card plugged in it.
package com.briberia.monako.data;

import com.briberia.commons.util.URITreeNode;
import com.briberia.monako.data.entity.AbstractData;
import com.briberia.monako.data.entity.SlotData;

public class Slot extends AbstractData implements SlotData {
  private static final long serialVersionUID = 1L;

  private final int logicalId;
  private final int hardSlotId;
  private final Card card;

  /** A slot at the URI, with the card of the id, or none when cardId is null. */
  public Slot(String uri, int logicalId, int hardSlotId, String cardId) {
    super(URITreeNode.create(uri), String.valueOf(logicalId), DataClassEnum.SLOT, null);
    this.logicalId = logicalId;
    this.hardSlotId = hardSlotId;
    this.card = cardId == null ? null : new Card(uri + "/card", cardId, this);
  }

  public int getLogicalId() {
    return logicalId;
  }

  public Integer getHardSlotId() {
    return hardSlotId;
  }

  /** The slot's id, the same as its logical id. */
  public int getSlotId() {
    return logicalId;
  }

  public boolean isCardPresent() {
    return card != null;
  }

  /** The same as the hard slot id. */
  public Integer getHardId() {
    return hardSlotId;
  }

  public String getName() {
    return "slot" + logicalId;
  }

  public String getCardId() {
    return card == null ? null : card.getId();
  }

  public Card getCard() {
    return card;
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof Slot && ((Slot) o).getURI().equals(getURI());
  }

  @Override
  public int hashCode() {
    return getURI().hashCode();
  }
}
