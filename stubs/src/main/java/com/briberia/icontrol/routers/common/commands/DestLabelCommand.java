// Stands in for the platform's router library: new destination labels of a level (null ids: the whole row).
package com.briberia.icontrol.routers.common.commands;

public class DestLabelCommand extends BaseCommand implements RouterCommand {
  private static final long serialVersionUID = 1L;

  private final int levelId;
  private final int[] destIds;
  private final String[] labels;

  public DestLabelCommand(int levelId, int[] destIds, String[] labels, int type) {
    super(type);
    this.levelId = levelId;
    this.destIds = destIds;
    this.labels = labels;
  }

  public int getLevelId() {
    return levelId;
  }

  public int[] getDestIds() {
    return destIds;
  }

  public String[] getLabels() {
    return labels;
  }

  @Override
  String fields() {
    return "" + ", levelId=" + levelId + ", destIds=" + java.util.Arrays.toString(destIds) + ", labels=" + java.util.Arrays.toString(labels);
  }
}
