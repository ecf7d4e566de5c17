// Stands in for the platform's text status of a device, e.g. a card's firmware version.
package com.briberia.monako.data;

import com.briberia.commons.util.URINode;
import com.briberia.monako.data.entity.AbstractData;

public class TextStatusData extends AbstractData implements EntityProperty {
  private static final long serialVersionUID = 1L;

  private final String text;

  public TextStatusData(URINode uri, String text) {
    super(uri, uri.toString(), DataClassEnum.STATUS, null);
    this.text = text;
  }

  public String getText() {
    return text;
  }
}
