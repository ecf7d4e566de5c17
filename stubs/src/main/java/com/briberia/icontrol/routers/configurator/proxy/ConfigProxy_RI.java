// Stands in for the platform's router library: the remote side of the configurator's proxy.
package com.briberia.icontrol.routers.configurator.proxy;

import java.rmi.Remote;
import java.rmi.RemoteException;
import java.util.Collection;
import java.util.Properties;

import com.briberia.icontrol.routers.configurator.RouterManagerData;

public interface ConfigProxy_RI extends Remote {
  /** The service's current data (the router manager's configuration). */
  Object getServiceDataObject() throws RemoteException;

  void setRouterManagerData(RouterManagerData data) throws RemoteException;

  Collection<RouterImportPreviewData> getRouterImportPreview(Properties routerProperties) throws RemoteException;

  RouterManagerData getImportOfRouterConfigData(Properties routerProperties,
      Collection<RouterImportPreviewData> levelsToImport) throws RemoteException;
}
