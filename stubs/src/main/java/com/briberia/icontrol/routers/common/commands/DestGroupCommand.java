// Stands in for the platform's router library: a destination group added (0) or removed (1).
package com.briberia.icontrol.routers.common.commands;

import com.briberia.icontrol.routers.common.DestGroup;

public class DestGroupCommand extends BaseCommand implements RouterCommand {
  private static final long serialVersionUID = 1L;

  private final String category;
  private final DestGroup destGroup;

  public DestGroupCommand(String category, DestGroup destGroup, int type) {
    super(type);
    this.category = category;
    this.destGroup = destGroup;
  }

  public String getCategory() {
    return category;
  }

  public DestGroup getDestGroup() {
    return destGroup;
  }

  @Override
  String fields() {
    return "" + ", category=" + category + ", destGroup=" + destGroup;
  }
}
