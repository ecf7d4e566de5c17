// Stands in for the platform's router library: a source mapping changed.
package com.briberia.icontrol.routers.common.commands;

public class SourceMapCommand extends BaseCommand implements RouterCommand {
  private static final long serialVersionUID = 1L;

  private final int levelId;
  private final int sourceId;

  public SourceMapCommand(int levelId, int sourceId, int type) {
    super(type);
    this.levelId = levelId;
    this.sourceId = sourceId;
  }

  public int getLevelId() {
    return levelId;
  }

  public int getSourceId() {
    return sourceId;
  }

  @Override
  String fields() {
    return "" + ", levelId=" + levelId + ", sourceId=" + sourceId;
  }
}
