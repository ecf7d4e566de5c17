// Stands in for the platform's router library: a salvo added (0) or removed (1).
package com.briberia.icontrol.routers.common.commands;

import com.briberia.icontrol.routers.common.Salvo;

public class SalvoCommand extends BaseCommand implements RouterCommand {
  private static final long serialVersionUID = 1L;

  private final String category;
  private final Salvo salvo;

  public SalvoCommand(String category, Salvo salvo, int type) {
    super(type);
    this.category = category;
    this.salvo = salvo;
  }

  public String getCategory() {
    return category;
  }

  public Salvo getSalvo() {
    return salvo;
  }

  @Override
  String fields() {
    return "" + ", category=" + category + ", salvo=" + salvo;
  }
}
