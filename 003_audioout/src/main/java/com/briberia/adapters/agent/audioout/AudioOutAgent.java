package com.briberia.adapters.agent.audioout;

import com.briberia.adapters.agent.audioout.dsi.AudioMonitoringDataService;
import com.briberia.adapters.agent.spi.AbstractAgent;
import com.briberia.commons.lang.ServiceException;
import com.briberia.monako.dsi.spi.DSIManager;

import java.util.Map;

/**
 * Agent of the audio outputs: runs the AudioOutManager (from this package, since its life cycle is
 * protected) and plugs the audio-monitoring data service into the data service.
 */
public class AudioOutAgent extends AbstractAgent {

    private AudioOutManager manager;

    private AudioMonitoringDataService monitoringService;

    public synchronized void init(Map params) throws ServiceException {
        manager = new AudioOutManager();
        manager.start();
        monitoringService = new AudioMonitoringDataService();
        DSIManager.getDSIFactory().register(monitoringService);
    }

    /**
     * Reloads the manager in place: its mapping and volumes are kept and the stored state is
     * applied again.
     */
    public synchronized void reload(String[] args) throws ServiceException {
        if (manager == null) {
            start(args);
        } else {
            manager.reload();
        }
    }

    public synchronized void stop() {
        if (manager != null) {
            DSIManager.getDSIFactory().unregister(monitoringService);
            manager.stop();
            manager = null;
        }
        super.stop();
    }
}
