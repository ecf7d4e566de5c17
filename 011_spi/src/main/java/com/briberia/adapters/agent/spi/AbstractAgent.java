package com.briberia.adapters.agent.spi;

import com.briberia.commons.lang.NativeInfo;
import com.briberia.commons.lang.ServiceException;
import com.briberia.commons.lang.ServiceUtil;
import com.briberia.commons.management.MBeanUtils;
import com.briberia.monako.generic.alarms.QueuedAlarmDispatcher;

import java.io.IOException;
import java.util.Map;

import javax.management.remote.JMXServiceURL;

/**
 * Root of all agents. The launcher creates an agent and calls {@link #start(String[])} with its
 * "key=value" start parameters.
 */
public abstract class AbstractAgent {
  /** System property holding the display server's JMX URL. */
  public static final String VROOM_URL_PROPERTY = "com.briberia.adapters.vroom.jmxurl";

  private volatile boolean started;

  /**
   * Turns the "key=value" arguments into a map, adds the internal parameters, then initializes.
   */
  public void start(final String[] args) throws ServiceException {
    Map params = ServiceUtil.convertStartParam(args);
    addInternalParam(params);
    init(params);
    this.started = true;
  }

  /**
   * Hook to add parameters before init; does nothing by default.
   */
  public void addInternalParam(final Map params) throws ServiceException {
  }

  /**
   * Initializes the agent from its start parameters.
   */
  public abstract void init(Map params) throws ServiceException;

  public void stop() {
    this.started = false;
  }

  /**
   * Stops the agent and starts it again with the new arguments.
   */
  public void reload(final String[] args) throws ServiceException {
    stop();
    start(args);
  }

  public boolean isStarted() {
    return this.started;
  }

  /**
   * A started alarm dispatcher that hands the alarms to the MBean of that name on the display server.
   */
  protected QueuedAlarmDispatcher getAlarmDispatcher(final String mbeanName) throws ServiceException {
    try {
      QueuedAlarmDispatcher dispatcher = new QueuedAlarmDispatcher(getVroomURL(), mbeanName);
      dispatcher.start();
      return dispatcher;
    } catch (IOException e) {
      throw new ServiceException("Cannot reach the alarm dispatcher " + mbeanName, e);
    }
  }

  /**
   * The display server's JMX URL: the system property, else this machine's address at port 8086.
   */
  protected JMXServiceURL getVroomURL() throws IOException {
    String url = System.getProperty(VROOM_URL_PROPERTY);
    if (url != null) {
      return new JMXServiceURL(url);
    }
    return MBeanUtils.getURL(NativeInfo.getFrameIPAddress(), "8086");
  }
}
