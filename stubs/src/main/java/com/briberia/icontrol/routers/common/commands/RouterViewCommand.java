// Stands in for the platform's router library: a router view added or replaced (0) or removed (1).
package com.briberia.icontrol.routers.common.commands;

import com.briberia.icontrol.routers.common.RouterView;

public class RouterViewCommand extends BaseCommand implements RouterCommand {
  private static final long serialVersionUID = 1L;

  private final RouterView routerView;

  public RouterViewCommand(RouterView routerView, int type) {
    super(type);
    this.routerView = routerView;
  }

  public RouterView getRouterView() {
    return routerView;
  }

  @Override
  String fields() {
    return "" + ", routerView=" + routerView;
  }
}
