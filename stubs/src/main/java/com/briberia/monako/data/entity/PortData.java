// Stands in for the platform's port entity: a named port of a head, at "<head URI>/port:<name>".
package com.briberia.monako.data.entity;

import com.briberia.commons.util.URITreeNode;
import com.briberia.monako.data.DataClassEnum;
import com.briberia.monako.data.Head;
import com.briberia.monako.data.Port;

public class PortData extends AbstractData implements Port {
  private static final long serialVersionUID = 1L;

  /** The port of the name, written as in a URI (%20 for a space). */
  public PortData(Head head, String name) {
    super(URITreeNode.create(head.getURI() + "/port:" + name), name, DataClassEnum.PORT, head);
  }

  public int getHardSlotId() {
    return getHardSlotIdAbove();
  }
}
