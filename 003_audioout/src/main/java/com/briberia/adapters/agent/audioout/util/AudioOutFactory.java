package com.briberia.adapters.agent.audioout.util;

import com.briberia.adapters.agent.audioout.AudioOutManagerMBean;
import com.briberia.commons.lang.ServiceException;
import com.briberia.commons.management.JmxConnectionManager;
import com.briberia.commons.management.MBeanUtils;

/**
 * Gives the AudioOutManager of this machine to the other agents: a JMX proxy of its MBean at the
 * machine address, port 8084.
 */
public final class AudioOutFactory {

    /** Bounds the wait for the JMX connection, in ms. */
    static final int CONNECT_TIMEOUT = 5000;

    private AudioOutFactory() {
    }

    /**
     * @throws ServiceException when the JMX server or the manager cannot be reached.
     */
    public static AudioOutManagerMBean getInstance() throws ServiceException {
        return getInstance(System.getProperty("com.briberia.executive.machine.inetaddress"));
    }

    /**
     * The AudioOutManager of the frame at the address (a cascaded frame's, for one).
     */
    public static AudioOutManagerMBean getInstance(String host) throws ServiceException {
        String url;
        try {
            url = MBeanUtils.getURL(host, "8084").toString();
        } catch (Exception e) {
            throw new ServiceException(e);
        }
        return (AudioOutManagerMBean) JmxConnectionManager.getInstance().getMBeanProxy(url,
                AudioOutManagerMBean.MBEAN_NAME, AudioOutManagerMBean.class, CONNECT_TIMEOUT);
    }
}
