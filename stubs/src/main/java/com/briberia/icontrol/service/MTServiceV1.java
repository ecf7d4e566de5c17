// Stands in for the platform's Jini service base: attributes, proxy, published state and its listeners.
package com.briberia.icontrol.service;

import java.rmi.Remote;
import java.rmi.RemoteException;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import net.jini.core.entry.Entry;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public abstract class MTServiceV1 implements Remote {
  private static final Log log = LogFactory.getLog(MTServiceV1.class);

  protected String proxyToken;
  protected TokenHandler tokenHandler = new TokenHandler();
  protected Entry[] defaultServiceAttributes;
  protected ServiceStateTable ServiceStateTable = new ServiceStateTable();
  /** Where the attributes are kept; none keeps them in memory only. */
  protected ServiceAttributesDAO serviceAttributesDAO;

  private final CopyOnWriteArrayList<ServiceStateListener> proxyListeners =
      new CopyOnWriteArrayList<ServiceStateListener>();
  private Entry[] attributes;
  private Object joinedProxy;

  public MTServiceV1() throws RemoteException {
  }

  public abstract Object getProxy();

  public abstract Object getServiceDataObject();

  /** Publishes the proxy with its attributes. */
  public void joinJiniCommunity(Entry[] attrs, Object proxy) {
    attributes = attrs;
    joinedProxy = proxy;
    log.info("Service " + proxyToken + " joined with " + (attrs == null ? 0 : attrs.length) + " attributes");
  }

  public Entry[] getAttributes() {
    return attributes;
  }

  public Object getJoinedProxy() {
    return joinedProxy;
  }

  public void addServiceStateListener(ServiceStateListener listener) {
    proxyListeners.add(listener);
  }

  public void removeServiceStateListener(ServiceStateListener listener) {
    proxyListeners.remove(listener);
  }

  /** Tells the proxies' listeners each entry of the state table. */
  public void notifyProxyListeners() {
    for (Map.Entry<Integer, Object> e : ServiceStateTable.snapshot().entrySet()) {
      for (ServiceStateListener listener : proxyListeners) {
        listener.serviceStateChanged(e.getKey(), e.getValue());
      }
    }
  }

  /** Leaves the community. */
  public void stopCommand() {
    joinedProxy = null;
    log.info("Service " + proxyToken + " stopped");
  }

  protected boolean writeServiceAttributes(PersistentData state) {
    if (state != null) {
      attributes = state.attrs;
    }
    return serviceAttributesDAO == null || serviceAttributesDAO.writeServiceAttributes(state);
  }

  /** Replaces the attributes that match a template's class with the given ones, and keeps them. */
  public void modifyLookupAttributes(Entry[] templates, Entry[] attrs) throws RemoteException {
    PersistentData state = new PersistentData();
    state.attrs = attrs;
    writeServiceAttributes(state);
  }
}
