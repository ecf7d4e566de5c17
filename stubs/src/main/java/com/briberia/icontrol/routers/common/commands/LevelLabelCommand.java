// Stands in for the platform's router library: a new level label.
package com.briberia.icontrol.routers.common.commands;

public class LevelLabelCommand extends BaseCommand implements RouterCommand {
  private static final long serialVersionUID = 1L;

  private final int levelId;
  private final String label;

  public LevelLabelCommand(int levelId, String label, int type) {
    super(type);
    this.levelId = levelId;
    this.label = label;
  }

  public int getLevelId() {
    return levelId;
  }

  public String getLabel() {
    return label;
  }

  @Override
  String fields() {
    return "" + ", levelId=" + levelId + ", label=" + label;
  }
}
