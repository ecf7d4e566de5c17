package com.briberia.adapters.inputmanager.router;

import com.briberia.commons.lang.NativeInfo;
import com.briberia.commons.management.MBeanConnector;
import com.briberia.icontrol.system.remote.RemoteSystemGraphAnalyser;
import com.briberia.icontrol.system.remote.RemoteSystemGraphAnalyserMBean;

/**
 * The connectors to the remote MBeans the input manager uses, started at first use.
 */
public final class MBeanConnectors {

    /** The system graph that the router agent registers, on this machine's JMX port 8086. */
    public static final MBeanConnector<RemoteSystemGraphAnalyserMBean> systemGraphConnector = new MBeanConnector<RemoteSystemGraphAnalyserMBean>(
            NativeInfo.getFrameIPAddress(), "8086", RemoteSystemGraphAnalyser.MBEAN_NAME,
            RemoteSystemGraphAnalyserMBean.class);

    static {
        systemGraphConnector.start();
    }

    private MBeanConnectors() {
    }
}
