// Stands in for the platform's router library: a destination group category added (0) or removed (1).
package com.briberia.icontrol.routers.common.commands;

public class GroupCatCommand extends BaseCommand implements RouterCommand {
  private static final long serialVersionUID = 1L;

  private final String categoryName;

  public GroupCatCommand(String categoryName, int type) {
    super(type);
    this.categoryName = categoryName;
  }

  public String getCategoryName() {
    return categoryName;
  }

  @Override
  String fields() {
    return "" + ", categoryName=" + categoryName;
  }
}
