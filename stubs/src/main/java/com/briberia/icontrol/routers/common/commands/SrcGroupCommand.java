// Stands in for the platform's router library: a source group added (0) or removed (1).
package com.briberia.icontrol.routers.common.commands;

import com.briberia.icontrol.routers.common.SrcGroup;

public class SrcGroupCommand extends BaseCommand implements RouterCommand {
  private static final long serialVersionUID = 1L;

  private final String category;
  private final SrcGroup srcGroup;

  public SrcGroupCommand(String category, SrcGroup srcGroup, int type) {
    super(type);
    this.category = category;
    this.srcGroup = srcGroup;
  }

  public String getCategory() {
    return category;
  }

  public SrcGroup getSrcGroup() {
    return srcGroup;
  }

  @Override
  String fields() {
    return "" + ", category=" + category + ", srcGroup=" + srcGroup;
  }
}
