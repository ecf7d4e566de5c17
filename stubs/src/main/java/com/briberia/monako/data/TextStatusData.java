// Stands in for the platform's text status of a device, e.g. a card's firmware version: a status whose state has a name (its text).
package com.briberia.monako.data;

import com.briberia.commons.util.URINode;

public class TextStatusData extends Status implements EntityProperty, TextStatus {
  private static final long serialVersionUID = 1L;

  private final String text;

  /** A text status at the normal level. */
  public TextStatusData(URINode uri, String text) {
    this(uri.toString(), StatusState.LEVEL_NORMAL, text);
  }

  public TextStatusData(String uri, StatusState state, String stateName) {
    super(uri, null, state.getValue());
    this.text = stateName;
  }

  public String getText() {
    return text;
  }

  public String getStateName() {
    return text;
  }
}
