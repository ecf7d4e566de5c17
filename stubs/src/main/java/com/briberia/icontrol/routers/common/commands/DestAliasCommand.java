// Stands in for the platform's router library: new aliases of a destination.
package com.briberia.icontrol.routers.common.commands;

public class DestAliasCommand extends BaseCommand implements RouterCommand {
  private static final long serialVersionUID = 1L;

  private final int levelId;
  private final int destId;
  private final String[] destAliases;

  public DestAliasCommand(int levelId, int destId, String[] destAliases, int type) {
    super(type);
    this.levelId = levelId;
    this.destId = destId;
    this.destAliases = destAliases;
  }

  public int getLevelId() {
    return levelId;
  }

  public int getDestId() {
    return destId;
  }

  public String[] getDestAliases() {
    return destAliases;
  }

  @Override
  String fields() {
    return "" + ", levelId=" + levelId + ", destId=" + destId + ", destAliases=" + java.util.Arrays.toString(destAliases);
  }
}
