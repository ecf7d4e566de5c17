// Stands in for the platform's router library: new source labels of a level (null ids: the whole row).
package com.briberia.icontrol.routers.common.commands;

public class SourceLabelCommand extends BaseCommand implements RouterCommand {
  private static final long serialVersionUID = 1L;

  private final int level;
  private final int[] sourceIds;
  private final String[] labels;

  public SourceLabelCommand(int level, int[] sourceIds, String[] labels, int type) {
    super(type);
    this.level = level;
    this.sourceIds = sourceIds;
    this.labels = labels;
  }

  public int getLevel() {
    return level;
  }

  public int[] getSourceIds() {
    return sourceIds;
  }

  public String[] getLabels() {
    return labels;
  }

  @Override
  String fields() {
    return "" + ", level=" + level + ", sourceIds=" + java.util.Arrays.toString(sourceIds) + ", labels=" + java.util.Arrays.toString(labels);
  }
}
