// Stands in for the platform's text status of a device, e.g. a card's firmware version: a status whose state has a name (its text).
package com.briberia.monako.data;

import com.briberia.commons.util.URINode;
import com.briberia.commons.util.URITreeNode;
import com.briberia.monako.data.entity.AbstractData;

public class TextStatusData extends AbstractData implements EntityProperty, Status {
  private static final long serialVersionUID = 1L;

  private final String text;
  private final StatusState state;

  /** A text status at the normal level. */
  public TextStatusData(URINode uri, String text) {
    this(uri, StatusState.LEVEL_NORMAL, text);
  }

  public TextStatusData(String uri, StatusState state, String stateName) {
    this(URITreeNode.create(uri), state, stateName);
  }

  private TextStatusData(URINode uri, StatusState state, String text) {
    super(uri, uri.toString(), DataClassEnum.STATUS, null);
    this.text = text;
    this.state = state;
  }

  public String getText() {
    return text;
  }

  public String getStateName() {
    return text;
  }

  public int getStateValue() {
    return state.getValue();
  }

  public StatusState getStatusState() {
    return state;
  }
}
