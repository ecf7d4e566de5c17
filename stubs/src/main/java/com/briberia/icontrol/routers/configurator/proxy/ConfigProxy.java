// Stands in for the platform's router library: the configurator's proxy, handing each call to its remote side.
package com.briberia.icontrol.routers.configurator.proxy;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.rmi.NoSuchObjectException;
import java.rmi.RemoteException;
import java.rmi.server.RemoteObject;
import java.util.Collection;
import java.util.Properties;

import com.briberia.icontrol.routers.configurator.RouterManagerData;

/** Sent as a copy whose remote side is the RMI stub of the backend, when the backend is exported. */
public class ConfigProxy implements ConfigProxy_RI, Serializable {
  private static final long serialVersionUID = 1L;

  private transient ConfigProxy_RI backend;

  public ConfigProxy(ConfigProxy_RI backend) {
    this.backend = backend;
  }

  private void writeObject(ObjectOutputStream out) throws IOException {
    out.defaultWriteObject();
    try {
      out.writeObject(RemoteObject.toStub(backend));
    } catch (NoSuchObjectException e) {
      out.writeObject(backend);
    }
  }

  private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
    in.defaultReadObject();
    backend = (ConfigProxy_RI) in.readObject();
  }

  public Object getServiceDataObject() throws RemoteException {
    return backend.getServiceDataObject();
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
