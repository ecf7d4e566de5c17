// Stands in for the platform's router library: a destination mapping changed.
package com.briberia.icontrol.routers.common.commands;

public class DestMapCommand extends BaseCommand implements RouterCommand {
  private static final long serialVersionUID = 1L;

  private final int levelId;
  private final int destId;

  public DestMapCommand(int levelId, int destId, int type) {
    super(type);
    this.levelId = levelId;
    this.destId = destId;
  }

  public int getLevelId() {
    return levelId;
  }

  public int getDestId() {
    return destId;
  }

  @Override
  String fields() {
    return "" + ", levelId=" + levelId + ", destId=" + destId;
  }
}
