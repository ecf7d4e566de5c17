// Stands in for the platform's router library: the type every command carries.
package com.briberia.icontrol.routers.common.commands;

import java.io.Serializable;

/** Each command class implements RouterCommand itself, so its own class is the type its handlers are found by. */
abstract class BaseCommand implements Serializable {
  private static final long serialVersionUID = 1L;

  private final int type;

  BaseCommand(int type) {
    this.type = type;
  }

  public int getType() {
    return type;
  }

  @Override
  public String toString() {
    return getClass().getSimpleName() + "[type=" + type + fields() + "]";
  }

  String fields() {
    return "";
  }
}
