// Stands in for the platform's router manager: physical routers, the system graph and the logical routers with their services.
package com.briberia.icontrol.routers.common.service;

import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Timer;
import java.util.TimerTask;
import java.util.TreeMap;
import java.util.TreeSet;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import com.briberia.icontrol.routers.common.LogicalRouter;
import com.briberia.icontrol.routers.common.SyncRouterConfigurationImporter;
import com.briberia.icontrol.routers.configurator.LogicalRouterData;
import com.briberia.icontrol.routers.configurator.PhysicalRouterData;
import com.briberia.icontrol.routers.configurator.RouterManagerData;
import com.briberia.icontrol.system.Output;
import com.briberia.icontrol.system.SystemGraph;
import com.briberia.monako.data.spi.local.LocalURIEncoder;

/**
 * The service of each logical router is made from the class named by -Dcom.briberia.RouterServiceClass
 * (constructor taking the LogicalRouter, then init(managerName, routerName); stopService() at stop).
 */
public class RouterManager {
  private static final Log log = LogFactory.getLog(RouterManager.class);
  public static final String SERVICE_CLASS_PROPERTY = "com.briberia.RouterServiceClass";

  public interface SaveListener {
    void save(RouterManagerData data);
  }

  public interface UpdateDataListener {
    void update(RouterManagerData data);
  }

  private static RouterManager instance;

  private String name = "RouterManager";
  private final Map frameTypes = new TreeMap();
  private final List<PhysicalRouterData> physicalRouters = new ArrayList<PhysicalRouterData>();
  /** By name: those of the configuration (LogicalRouterImpl) and those added as they are. */
  private final Map<String, LogicalRouter> logicalRouters = new LinkedHashMap<String, LogicalRouter>();
  private final Map<String, Object> services = new LinkedHashMap<String, Object>();
  private SystemGraph systemGraph;
  private final SystemGraph.SourceChangedListener graphListener = this::sourceChanged;
  private volatile boolean started;
  private volatile boolean dataChanged;
  private volatile SaveListener saveListener;
  private volatile UpdateDataListener updateDataListener;
  private Timer sender;

  public static synchronized RouterManager getInstance() {
    if (instance == null) {
      instance = new RouterManager();
    }
    return instance;
  }

  public synchronized String getRouterManagerName() {
    return name;
  }

  public synchronized void setRouterManagerName(String name) {
    this.name = name;
  }

  /** The file name (without extension) the configuration is saved under. */
  public synchronized String getConfigName() {
    return name;
  }

  public URI getRouterManagerAlarmURI() {
    return LocalURIEncoder.getInstance().encodeURIDeviceId("9000", getRouterManagerName());
  }

  public synchronized void addFrameTypes(RouterManagerData data) {
    frameTypes.putAll(data.getFrameTypes());
  }

  /** The physical routers are devices on their ports; the manager keeps their configuration. */
  public synchronized void addPhysicalRouters(RouterManagerData data) {
    physicalRouters.addAll(data.getPhysicalRouters());
  }

  public synchronized SystemGraph getSystemGraph() {
    return systemGraph;
  }

  public synchronized void setSystemGraph(SystemGraph graph) {
    if (systemGraph != null) {
      systemGraph.removeSourceChangedListener(graphListener);
    }
    systemGraph = graph;
    if (graph != null) {
      graph.addSourceChangedListener(graphListener);
    }
  }

  private void sourceChanged(Output output) {
    for (LogicalRouterImpl router : getLogicalRouters()) {
      router.sourceChanged(output, false);
    }
  }

  /** Makes each logical router (of the class its data names), loads and inits it; started, it gets its service. */
  public synchronized void addLogicalRouters(RouterManagerData data) throws Exception {
    for (LogicalRouterData item : data.getLogicalRouters()) {
      String className = item.getClassName() == null ? LogicalRouterImpl.class.getName() : item.getClassName();
      LogicalRouterImpl router = (LogicalRouterImpl) Class.forName(className).getDeclaredConstructor().newInstance();
      router.load(item, systemGraph);
      logicalRouters.put(router.getRouterName(), router);
      router.init();
      if (started) {
        startService(router);
      }
    }
  }

  /** A router made elsewhere, known by its name until the manager stops. */
  public synchronized void addLogicalRouter(LogicalRouter router) {
    logicalRouters.put(router.getRouterName(), router);
  }

  /** The logical router of that name, or null. */
  public synchronized LogicalRouter getLogicalRouter(String routerName) {
    return routerName == null ? null : logicalRouters.get(routerName);
  }

  public synchronized List<String> getLogicalRouterNames() {
    return new ArrayList<String>(logicalRouters.keySet());
  }

  /** The routers of the configuration. */
  public synchronized Collection<LogicalRouterImpl> getLogicalRouters() {
    List<LogicalRouterImpl> routers = new ArrayList<LogicalRouterImpl>();
    for (LogicalRouter router : logicalRouters.values()) {
      if (router instanceof LogicalRouterImpl) {
        routers.add((LogicalRouterImpl) router);
      }
    }
    return routers;
  }

  public synchronized void start() {
    if (started) {
      return;
    }
    for (LogicalRouterImpl router : getLogicalRouters()) {
      startService(router);
    }
    started = true;
    log.info("Router manager " + name + " started with " + logicalRouters.keySet());
  }

  private void startService(LogicalRouter router) {
    String serviceClass = System.getProperty(SERVICE_CLASS_PROPERTY);
    if (serviceClass == null) {
      return;
    }
    try {
      Object service = Class.forName(serviceClass).getConstructor(LogicalRouter.class).newInstance(router);
      service.getClass().getMethod("init", String.class, String.class).invoke(service, name, router.getRouterName());
      services.put(router.getRouterName(), service);
    } catch (Exception e) {
      log.error("Cannot start the service of router " + router.getRouterName(), e);
    }
  }

  public boolean isStarted() {
    return started;
  }

  /** Stops the services and routers and forgets the configuration; the graph and the update sender stay. */
  public synchronized void stop() {
    for (Map.Entry<String, Object> service : services.entrySet()) {
      try {
        service.getValue().getClass().getMethod("stopService").invoke(service.getValue());
      } catch (Exception e) {
        log.error("Cannot stop the service of router " + service.getKey(), e);
      }
    }
    services.clear();
    for (LogicalRouterImpl router : getLogicalRouters()) {
      router.stop();
    }
    logicalRouters.clear();
    physicalRouters.clear();
    frameTypes.clear();
    started = false;
  }

  public void setDataChanged(boolean changed) {
    dataChanged = changed;
  }

  public void setSaveListener(SaveListener listener) {
    saveListener = listener;
  }

  public void setUpdateDataListener(UpdateDataListener listener) {
    updateDataListener = listener;
  }

  /** Every period, when the data changed, hands the configuration to the update listener, then the save listener. */
  public synchronized void startDataUpdateSender(long period) {
    if (sender != null) {
      sender.cancel();
    }
    sender = new Timer("RouterManager data update sender", true);
    sender.schedule(new TimerTask() {
      public void run() {
        if (!dataChanged || !started) {
          return;
        }
        dataChanged = false;
        RouterManagerData data = getRouterManagerData();
        UpdateDataListener update = updateDataListener;
        SaveListener save = saveListener;
        try {
          if (update != null) {
            update.update(data);
          }
          if (save != null) {
            save.save(data);
          }
        } catch (RuntimeException e) {
          log.error("Cannot hand on the router configuration", e);
        }
      }
    }, period, period);
  }

  /** The configuration as it is now, with the routers' current labels and aliases. */
  public synchronized RouterManagerData getRouterManagerData() {
    RouterManagerData data = new RouterManagerData(name);
    data.getFrameTypes().putAll(frameTypes);
    data.setDrivers(getRegisteredDrivers());
    data.setRedundancyDrivers(getRedundancyDrivers());
    data.getPhysicalRouters().addAll(physicalRouters);
    for (LogicalRouterImpl router : getLogicalRouters()) {
      data.getLogicalRouters().add(router.getLogicalRouterData());
    }
    return data;
  }

  /** Replaces the configuration (the graph stays) and restarts when started. */
  public synchronized void loadRouterManagerData(RouterManagerData data) throws Exception {
    boolean wasStarted = started;
    stop();
    setRouterManagerName(data.getRouterManagerName());
    addFrameTypes(data);
    addPhysicalRouters(data);
    addLogicalRouters(data);
    if (wasStarted) {
      start();
    }
  }

  public void saveRouterConfig(String fileName) throws IOException {
    getRouterManagerData().saveConfig(fileName);
  }

  public SyncRouterConfigurationImporter getSyncRouterConfigurationImporter(Properties properties) {
    return new SyncRouterConfigurationImporter(properties);
  }

  /** The drivers the physical routers use. */
  public synchronized Collection getRegisteredDrivers() {
    TreeSet<String> drivers = new TreeSet<String>();
    for (PhysicalRouterData router : physicalRouters) {
      if (router.getDriver() != null) {
        drivers.add(router.getDriver());
      }
    }
    return new ArrayList<String>(drivers);
  }

  /** The drivers of routers that back up another: those with a "redundancy" port property. */
  public synchronized Collection getRedundancyDrivers() {
    TreeSet<String> drivers = new TreeSet<String>();
    for (PhysicalRouterData router : physicalRouters) {
      if (router.getPortProperties().containsKey("redundancy") && router.getDriver() != null) {
        drivers.add(router.getDriver());
      }
    }
    return new ArrayList<String>(drivers);
  }
}
