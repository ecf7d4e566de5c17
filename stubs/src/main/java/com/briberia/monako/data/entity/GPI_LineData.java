// Stands in for the platform's GPI line entity: its direction and its in and out levels.
package com.briberia.monako.data.entity;

import com.briberia.commons.util.URITreeNode;
import com.briberia.monako.data.DataClassEnum;
import com.briberia.monako.data.State;
import com.briberia.monako.data.StatusState;

public class GPI_LineData extends AbstractData {
  private static final long serialVersionUID = 1L;

  private final StatePropertyData direction;
  private final StatusState inState;
  private final StatusState outState;

  public GPI_LineData(String uri, State direction, StatusState inState, StatusState outState) {
    super(URITreeNode.create(uri), uri.substring(uri.lastIndexOf('/') + 1), DataClassEnum.PORT, null);
    this.direction = new StatePropertyData(direction);
    this.inState = inState;
    this.outState = outState;
  }

  public StatePropertyData getDirectionState() {
    return direction;
  }

  public StatusState getInState() {
    return inState;
  }

  public StatusState getOutState() {
    return outState;
  }
}
