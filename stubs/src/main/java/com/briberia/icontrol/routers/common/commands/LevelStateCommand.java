// Stands in for the platform's router library: a level enabled (type 0) or disabled (type 1).
package com.briberia.icontrol.routers.common.commands;

public class LevelStateCommand extends BaseCommand implements RouterCommand {
  private static final long serialVersionUID = 1L;

  private final int levelId;

  public LevelStateCommand(int levelId, int type) {
    super(type);
    this.levelId = levelId;
  }

  public int getLevelId() {
    return levelId;
  }

  @Override
  String fields() {
    return "" + ", levelId=" + levelId;
  }
}
