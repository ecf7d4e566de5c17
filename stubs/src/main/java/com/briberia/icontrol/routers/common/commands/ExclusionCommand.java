// Stands in for the platform's router library: an exclusion set (0) or removed (1).
package com.briberia.icontrol.routers.common.commands;

import com.briberia.icontrol.routers.common.Exclusion;

public class ExclusionCommand extends BaseCommand implements RouterCommand {
  private static final long serialVersionUID = 1L;

  private final Exclusion exclusion;

  public ExclusionCommand(Exclusion exclusion, int type) {
    super(type);
    this.exclusion = exclusion;
  }

  public Exclusion getExclusion() {
    return exclusion;
  }

  @Override
  String fields() {
    return "" + ", exclusion=" + exclusion;
  }
}
