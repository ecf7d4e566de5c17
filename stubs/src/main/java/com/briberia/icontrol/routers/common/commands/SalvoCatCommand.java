// Stands in for the platform's router library: a salvo category added (0) or removed (1).
package com.briberia.icontrol.routers.common.commands;

public class SalvoCatCommand extends BaseCommand implements RouterCommand {
  private static final long serialVersionUID = 1L;

  private final String catName;

  public SalvoCatCommand(String catName, int type) {
    super(type);
    this.catName = catName;
  }

  public String getCatName() {
    return catName;
  }

  @Override
  String fields() {
    return "" + ", catName=" + catName;
  }
}
