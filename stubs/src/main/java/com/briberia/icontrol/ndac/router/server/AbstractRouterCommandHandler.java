// Stands in for the platform's router control protocols: hands router changes on to the connected protocol servers.
package com.briberia.icontrol.ndac.router.server;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import com.briberia.icontrol.ndac.router.common.RouterCommandHandler;
import com.briberia.icontrol.routers.common.LogicalRouter;
import com.briberia.icontrol.routers.common.commands.CrosspointCommand;

public abstract class AbstractRouterCommandHandler implements RouterCommandHandler {
  /** Told of what the handler hands on: a protocol server answering its panels. */
  public interface StatusListener {
    void initialStatus(LogicalRouter router);

    void crosspointChanged(LogicalRouter router, CrosspointCommand cmd);

    void labelsUpdated(LogicalRouter router);
  }

  private final List<StatusListener> statusListeners = new CopyOnWriteArrayList<StatusListener>();

  public abstract LogicalRouter getLogicalRouter(int matrixID);

  public void addStatusListener(StatusListener listener) {
    statusListeners.add(listener);
  }

  public void removeStatusListener(StatusListener listener) {
    statusListeners.remove(listener);
  }

  public void dispose() {
    statusListeners.clear();
  }

  protected void sendInitialStatus(LogicalRouter router) {
    for (StatusListener listener : statusListeners) {
      listener.initialStatus(router);
    }
  }

  protected void crosspointChanged(LogicalRouter router, CrosspointCommand cmd) {
    for (StatusListener listener : statusListeners) {
      listener.crosspointChanged(router, cmd);
    }
  }

  protected void sourceLabelsUpdated(LogicalRouter router) {
    for (StatusListener listener : statusListeners) {
      listener.labelsUpdated(router);
    }
  }

  protected void destLabelsUpdated(LogicalRouter router) {
    for (StatusListener listener : statusListeners) {
      listener.labelsUpdated(router);
    }
  }
}
