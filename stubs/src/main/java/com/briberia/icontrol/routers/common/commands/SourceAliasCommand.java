// Stands in for the platform's router library: new aliases of a source.
package com.briberia.icontrol.routers.common.commands;

public class SourceAliasCommand extends BaseCommand implements RouterCommand {
  private static final long serialVersionUID = 1L;

  private final int levelId;
  private final int sourceId;
  private final String[] sourceAliases;

  public SourceAliasCommand(int levelId, int sourceId, String[] sourceAliases, int type) {
    super(type);
    this.levelId = levelId;
    this.sourceId = sourceId;
    this.sourceAliases = sourceAliases;
  }

  public int getLevelId() {
    return levelId;
  }

  public int getSourceId() {
    return sourceId;
  }

  public String[] getSourceAliases() {
    return sourceAliases;
  }

  @Override
  String fields() {
    return "" + ", levelId=" + levelId + ", sourceId=" + sourceId + ", sourceAliases=" + java.util.Arrays.toString(sourceAliases);
  }
}
