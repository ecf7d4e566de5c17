package com.briberia.adapters.gateway;

import com.briberia.adapter.gsmplugin.jmx.GSMProxyMBean;
import com.briberia.adapter.vroom.util.VroomConnector;

/**
 * The gateway as its commands see it: the alarm proxy and the display server they read from, and
 * the alarm dispatch they write to.
 */
public interface Gateway {

    /**
     * The alarm proxy, or null while it is not reached.
     */
    GSMProxyMBean getGSMProxy();

    VroomConnector getVroomConnector();

    /**
     * Sets the state and text of the alarm "name" at uri, under the gateway's alarm path.
     */
    void dispatch(String uri, String name, int alarmState, String alarmText, int type);
}
