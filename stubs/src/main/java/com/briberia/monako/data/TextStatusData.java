// Stands in for the platform's status data whose state has a name (a text).
package com.briberia.monako.data;

import com.briberia.commons.util.URITreeNode;
import com.briberia.monako.data.entity.AbstractData;

public class TextStatusData extends AbstractData implements Status {
  private static final long serialVersionUID = 1L;

  private final StatusState state;
  private final String stateName;

  public TextStatusData(String uri, StatusState state, String stateName) {
    super(URITreeNode.create(uri), uri.substring(uri.lastIndexOf('#') + 1), DataClassEnum.STATUS, null);
    this.state = state;
    this.stateName = stateName;
  }

  public String getStateName() {
    return stateName;
  }

  public String getText() {
    return stateName;
  }

  public int getStateValue() {
    return state.getValue();
  }

  public StatusState getStatusState() {
    return state;
  }
}
