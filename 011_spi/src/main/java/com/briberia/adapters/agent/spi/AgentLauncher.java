package com.briberia.adapters.agent.spi;

import com.briberia.commons.lang.NativeInfo;
import com.briberia.commons.lang.ServiceUtil;
import com.briberia.commons.management.MBeanUtils;
import com.briberia.monako.generic.alarms.AlarmDispatcherMBean;
import com.briberia.monako.generic.alarms.AlarmService;
import com.briberia.monako.generic.calibration.CalibrationDispatcher;
import com.briberia.monako.generic.calibration.CalibrationDispatcherMBean;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.lang.management.ManagementFactory;
import java.rmi.registry.LocateRegistry;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.management.remote.JMXConnectorServer;
import javax.management.remote.JMXConnectorServerFactory;

import org.apache.log4j.Logger;

/**
 * The program's start: loads conf/system.properties into the system properties, serves the
 * platform MBean server over JMX on the ports the agents dial, then creates and starts each agent
 * listed in conf/agents.conf, and stops them in reverse order at shutdown.
 */
public final class AgentLauncher {
  private static final Logger log = Logger.getLogger(AgentLauncher.class);

  /** The JMX ports that the agents dial. */
  static final String[] JMX_PORTS = {"8084", "8086"};

  private final List<Object> agents = new ArrayList<Object>();
  private final List<JMXConnectorServer> servers = new ArrayList<JMXConnectorServer>();

  public static void main(final String[] args) throws Exception {
    String conf = args.length > 0 ? args[0] : "conf";
    final AgentLauncher launcher = new AgentLauncher();
    launcher.launch(conf);
    Runtime.getRuntime().addShutdownHook(new Thread(launcher::shutdown, "AgentLauncher shutdown"));
    log.info("Started " + launcher.agents.size() + " agents");
    // Stays up until the process is stopped; the shutdown hook then stops the agents.
    Thread.currentThread().join();
  }

  /**
   * Loads the settings, serves JMX, registers the alarm service and calibration hub, starts the agents of the folder.
   */
  public void launch(final String conf) throws Exception {
    Properties settings = new Properties();
    try (InputStream in = new FileInputStream(conf + "/system.properties")) {
      settings.load(in);
    }
    System.getProperties().putAll(settings);
    serveJmx(NativeInfo.getFrameIPAddress());
    MBeanUtils.registerMBean(new AlarmService(), AlarmDispatcherMBean.MBEAN_NAME, AlarmDispatcherMBean.class);
    MBeanUtils.registerMBean(new CalibrationDispatcher(), CalibrationDispatcherMBean.MBEAN_NAME,
        CalibrationDispatcherMBean.class);
    try (BufferedReader reader = new BufferedReader(new FileReader(conf + "/agents.conf"))) {
      String line;
      while ((line = reader.readLine()) != null) {
        line = line.trim();
        if (line.length() > 0 && !line.startsWith("#")) {
          startAgent(line);
        }
      }
    }
  }

  private void serveJmx(final String host) throws IOException {
    System.setProperty("java.rmi.server.hostname", host);
    for (String port : JMX_PORTS) {
      LocateRegistry.createRegistry(Integer.parseInt(port));
      JMXConnectorServer server = JMXConnectorServerFactory.newJMXConnectorServer(
          MBeanUtils.getURL(host, port), null, ManagementFactory.getPlatformMBeanServer());
      server.start();
      servers.add(server);
      log.info("JMX served at " + server.getAddress());
    }
  }

  /**
   * Starts the agent of one line: its class name, then its "key=value" start parameters. The class
   * is created by its getInstance() where it has one, else by its no-argument constructor; an
   * agent gets start(String[]), a service with init(Map) that with the parameters as a map, any
   * other start(), after being registered under the MBEAN_NAME of its own MBean interface (class
   * name + "MBean") where it has one. A failure is logged and the other agents still start.
   */
  void startAgent(final String line) {
    String[] words = line.split("\\s+");
    String[] params = new String[words.length - 1];
    System.arraycopy(words, 1, params, 0, params.length);
    try {
      Class<?> type = Class.forName(words[0]);
      Object agent;
      try {
        agent = type.getMethod("getInstance").invoke(null);
      } catch (NoSuchMethodException e) {
        agent = type.getDeclaredConstructor().newInstance();
      }
      if (agent instanceof AbstractAgent) {
        ((AbstractAgent) agent).start(params);
      } else if (hasInit(type)) {
        type.getMethod("init", Map.class).invoke(agent, ServiceUtil.convertStartParam(params));
      } else {
        Class<?> mbean = mbeanInterface(type);
        if (mbean != null) {
          MBeanUtils.registerMBean(agent, (String) mbean.getField("MBEAN_NAME").get(null), mbean);
        }
        type.getMethod("start").invoke(agent);
      }
      agents.add(agent);
      log.info("Started " + words[0]);
    } catch (Throwable e) {
      log.error("Cannot start the agent " + words[0], e);
    }
  }

  /** A service started by init(Map) with its start parameters, as the SNMP agent. */
  private static boolean hasInit(final Class<?> type) {
    try {
      type.getMethod("init", Map.class);
      return true;
    } catch (NoSuchMethodException e) {
      return false;
    }
  }

  /** The class's own MBean interface, or null. */
  private static Class<?> mbeanInterface(final Class<?> type) {
    for (Class<?> iface : type.getInterfaces()) {
      if (iface.getName().equals(type.getName() + "MBean")) {
        return iface;
      }
    }
    return null;
  }

  /** The agents started, in start order. */
  public List<Object> getAgents() {
    return Collections.unmodifiableList(agents);
  }

  /**
   * Stops the agents in reverse order, then the JMX servers.
   */
  public void shutdown() {
    for (int i = agents.size() - 1; i >= 0; i--) {
      Object agent = agents.get(i);
      try {
        if (agent instanceof AbstractAgent) {
          ((AbstractAgent) agent).stop();
        } else {
          agent.getClass().getMethod("stop").invoke(agent);
          Class<?> mbean = mbeanInterface(agent.getClass());
          String name = mbean == null ? null : (String) mbean.getField("MBEAN_NAME").get(null);
          if (name != null && MBeanUtils.isRegistered(name)) {
            MBeanUtils.unregisterMBean(name);
          }
        }
      } catch (Exception e) {
        log.error("Cannot stop " + agent.getClass().getName(), e);
      }
    }
    agents.clear();
    for (JMXConnectorServer server : servers) {
      try {
        server.stop();
      } catch (IOException e) {
        log.error("Cannot stop the JMX server", e);
      }
    }
    servers.clear();
  }
}
