/*
 * Checks that the agent launcher starts the agents listed in a settings folder built in a
 * temporary directory. The shipped system properties are copied there, and the shipped agent list
 * gets two extra lines: one naming a class that does not exist and one naming the recording agent.
 * The recording agent writes its start and stop into a static list that the test reads, so the
 * test can check the order of the launcher's calls. After the launch the test counts the agents
 * and connects to each listed JMX port, and after shutdown it checks that the stop was recorded
 * and that the agent list is empty.
 */
package com.briberia.adapters.agent.spi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXServiceURL;

import org.junit.Test;

import com.briberia.commons.lang.ServiceException;

public class AgentLauncherTest {
  /**
   * Filled by the agents the launcher creates and read by the test, one entry per call in the
   * order the calls are made.
   */
  static final List<String> events = new ArrayList<String>();

  public static class RecordingAgent extends AbstractAgent {
    /**
     * Records only the name parameter, so the name=one line gives the entry "start one".
     */
    public void init(Map params) throws ServiceException {
      events.add("start " + params.get("name"));
    }

    /**
     * Records the stop, then leaves the rest of stopping to the base class.
     */
    public void stop() {
      events.add("stop");
      super.stop();
    }
  }

  /** The shipped settings and agents, plus a missing class and a test agent: all but the missing one start. */
  @Test
  public void startsEveryAgentOfTheShippedSettings() throws Exception {
    Path conf = Files.createTempDirectory("conf");
    Files.copy(new File("conf/system.properties").toPath(), conf.resolve("system.properties"));
    List<String> lines = new ArrayList<String>(Files.readAllLines(new File("conf/agents.conf").toPath()));
    // A serial agent whose port is not there fails to start, and the others still start.
    long shipped = lines.stream().filter(l -> !l.trim().isEmpty() && !l.trim().startsWith("#"))
        .filter(l -> !l.contains("ComPort=") || new File(l.replaceAll(".*ComPort=(\\S+).*", "$1")).exists()).count();
    lines.add("com.briberia.NoSuchAgent a=b");
    lines.add(RecordingAgent.class.getName() + " name=one");
    Files.write(conf.resolve("agents.conf"), lines);

    AgentLauncher launcher = new AgentLauncher();
    launcher.launch(conf.toString());
    try {
      // The shipped agents that can start plus the recording agent; the NoSuchAgent line adds
      // nothing.
      assertEquals(shipped + 1, launcher.getAgents().size());
      assertEquals(List.of("start one"), events);
      // Every listed JMX port must answer with a server that holds at least one MBean.
      for (String port : AgentLauncher.JMX_PORTS) {
        try (JMXConnector c = JMXConnectorFactory.connect(
            new JMXServiceURL("service:jmx:rmi:///jndi/rmi://127.0.0.1:" + port + "/jmxrmi"))) {
          assertTrue(c.getMBeanServerConnection().getMBeanCount() > 0);
        }
      }
    } finally {
      // Runs even when an assertion fails, so the agents and their ports are released.
      launcher.shutdown();
    }
    assertEquals(List.of("start one", "stop"), events);
    assertTrue(launcher.getAgents().isEmpty());
  }
}
