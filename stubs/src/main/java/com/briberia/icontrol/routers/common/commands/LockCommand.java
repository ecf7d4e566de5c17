// Stands in for the platform's router library: a lock set (0) or removed (1).
package com.briberia.icontrol.routers.common.commands;

import com.briberia.icontrol.routers.common.Lock;

public class LockCommand extends BaseCommand implements RouterCommand {
  private static final long serialVersionUID = 1L;

  private final Lock lock;

  public LockCommand(Lock lock, int type) {
    super(type);
    this.lock = lock;
  }

  public Lock getLock() {
    return lock;
  }

  @Override
  String fields() {
    return "" + ", lock=" + lock;
  }
}
