// Stands in for the platform's Jini service base: attributes, proxy, published state and its listeners.
package com.briberia.icontrol.service;

import com.briberia.commons.lang.NativeInfo;

import java.io.IOException;
import java.rmi.NoSuchObjectException;
import java.rmi.Remote;
import java.rmi.RemoteException;
import java.rmi.server.UnicastRemoteObject;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import net.jini.core.discovery.LookupLocator;
import net.jini.core.entry.Entry;
import net.jini.discovery.LookupDiscoveryManager;
import net.jini.lease.LeaseRenewalManager;
import net.jini.lookup.JoinManager;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Joins the lookup services named by the setting {@value #LOCATORS_PROPERTY} (comma-separated
 * jini:// URLs, default the lookup service of this machine), without multicast. The service object is
 * exported over RMI while it is joined, so its proxy calls back into it. Its attributes are kept by the
 * ServiceAttributesDAO class named by {@value #ATTRIBUTES_DAO_PROPERTY} (constructor taking the proxy
 * token): the stored ones replace the defaults of the same class at the next join.
 */
public abstract class MTServiceV1 implements Remote {
  private static final Log log = LogFactory.getLog(MTServiceV1.class);
  public static final String LOCATORS_PROPERTY = "com.briberia.icontrol.service.lookupLocators";
  public static final String ATTRIBUTES_DAO_PROPERTY = "com.briberia.icontrol.service.attributesDAO";

  protected String proxyToken;
  protected TokenHandler tokenHandler = new TokenHandler();
  protected Entry[] defaultServiceAttributes;
  protected ServiceStateTable ServiceStateTable = new ServiceStateTable();
  /** Where the attributes are kept; none keeps them in memory only. */
  protected ServiceAttributesDAO serviceAttributesDAO;

  private final CopyOnWriteArrayList<ServiceStateListener> proxyListeners =
      new CopyOnWriteArrayList<ServiceStateListener>();
  private LookupDiscoveryManager discovery;
  private JoinManager joinManager;

  public MTServiceV1() throws RemoteException {
  }

  public abstract Object getProxy();

  public abstract Object getServiceDataObject();

  /** Exports the service and registers the proxy with its attributes (the stored ones first) in the lookup services. */
  public synchronized void joinJiniCommunity(Entry[] attrs, Object proxy) {
    stopCommand();
    String daoClass = System.getProperty(ATTRIBUTES_DAO_PROPERTY);
    if (daoClass != null && proxyToken != null) {
      try {
        serviceAttributesDAO = (ServiceAttributesDAO) Class.forName(daoClass).getConstructor(String.class)
            .newInstance(proxyToken);
      } catch (Exception e) {
        log.error("Cannot make the attribute store " + daoClass, e);
      }
    }
    PersistentData stored = serviceAttributesDAO == null ? null : serviceAttributesDAO.readServiceAttributes();
    Entry[] attributes = replaceByClass(attrs, stored == null ? null : stored.attrs);
    try {
      UnicastRemoteObject.exportObject(this, 0);
      String machine = NativeInfo.getFrameIPAddress();
      String[] urls = System.getProperty(LOCATORS_PROPERTY, "jini://" + machine).split(",");
      LookupLocator[] locators = new LookupLocator[urls.length];
      for (int i = 0; i < urls.length; i++) {
        locators[i] = new LookupLocator(urls[i].trim());
      }
      discovery = new LookupDiscoveryManager(new String[0], locators, null);
      joinManager = new JoinManager(proxy, attributes, serviceID -> log.info("Service " + proxyToken + " is " + serviceID),
          discovery, new LeaseRenewalManager());
      log.info("Service " + proxyToken + " joins " + Arrays.toString(urls) + " with " + attributes.length + " attributes");
    } catch (IOException e) {
      log.error("Service " + proxyToken + " cannot join", e);
    }
  }

  /** The entries, those of a class found in the replacements taken from there. */
  private static Entry[] replaceByClass(Entry[] entries, Entry[] replacements) {
    List<Entry> result = new ArrayList<Entry>();
    for (Entry entry : entries == null ? new Entry[0] : entries) {
      boolean replaced = false;
      for (Entry other : replacements == null ? new Entry[0] : replacements) {
        replaced |= other.getClass() == entry.getClass();
      }
      if (!replaced) {
        result.add(entry);
      }
    }
    result.addAll(Arrays.asList(replacements == null ? new Entry[0] : replacements));
    return result.toArray(new Entry[0]);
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

  /** Leaves the lookup services (the registrations are cancelled) and unexports the service. */
  public synchronized void stopCommand() {
    if (joinManager != null) {
      joinManager.terminate();
      discovery.terminate();
      joinManager = null;
      log.info("Service " + proxyToken + " stopped");
    }
    try {
      UnicastRemoteObject.unexportObject(this, true);
    } catch (NoSuchObjectException e) {
      // not exported
    }
  }

  protected boolean writeServiceAttributes(PersistentData state) {
    return serviceAttributesDAO == null || serviceAttributesDAO.writeServiceAttributes(state);
  }

  /** Replaces the attributes that match a template's class with the given ones in the lookup services, and keeps them. */
  public void modifyLookupAttributes(Entry[] templates, Entry[] attrs) throws RemoteException {
    JoinManager joined = joinManager;
    if (joined != null) {
      joined.modifyAttributes(templates, attrs);
    }
    PersistentData state = new PersistentData();
    state.attrs = attrs;
    writeServiceAttributes(state);
  }
}
