// Stands in for the platform's router library: a crosspoint command.
package com.briberia.icontrol.routers.common.commands;

public class CrosspointCommandImpl extends BaseCommand implements CrosspointCommand {
  private static final long serialVersionUID = 1L;

  private final int source;
  private final int dest;
  private final int level;

  public CrosspointCommandImpl(int source, int dest, int level) {
    this(source, dest, level, 0);
  }

  public CrosspointCommandImpl(int source, int dest, int level, int type) {
    super(type);
    this.source = source;
    this.dest = dest;
    this.level = level;
  }

  public int getSource() {
    return source;
  }

  public int getDest() {
    return dest;
  }

  public int getLevel() {
    return level;
  }

  @Override
  String fields() {
    return ", level=" + level + ", dest=" + dest + ", source=" + source;
  }
}
