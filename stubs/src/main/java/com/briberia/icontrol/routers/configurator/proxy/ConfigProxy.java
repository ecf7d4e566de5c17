// Stands in for the platform's router library: the configurator's proxy, handing each call to its remote side.
package com.briberia.icontrol.routers.configurator.proxy;

import java.io.Serializable;
import java.rmi.RemoteException;
import java.util.Collection;
import java.util.Properties;

import com.briberia.icontrol.routers.configurator.RouterManagerData;

public class ConfigProxy implements ConfigProxy_RI, Serializable {
  private static final long serialVersionUID = 1L;

  private final ConfigProxy_RI backend;

  public ConfigProxy(ConfigProxy_RI backend) {
    this.backend = backend;
  }

  public void setRouterManagerData(RouterManagerData data) throws RemoteException {
    backend.setRouterManagerData(data);
  }

  public Collection<RouterImportPreviewData> getRouterImportPreview(Properties routerProperties)
      throws RemoteException {
    return backend.getRouterImportPreview(routerProperties);
  }

  public RouterManagerData getImportOfRouterConfigData(Properties routerProperties,
      Collection<RouterImportPreviewData> levelsToImport) throws RemoteException {
    return backend.getImportOfRouterConfigData(routerProperties, levelsToImport);
  }
}
