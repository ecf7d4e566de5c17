package com.briberia.adapters.agent.snmp.daq;

import com.briberia.adapters.agent.snmp.oidmapper.OidMapperManager;
import com.briberia.monako.daq.spi.DAQManager;

/**
 * The one cache of DAQ data of the agent.
 */
public final class DAQDataCacheManager {

    private static DAQDataCache instance;

    private DAQDataCacheManager() {
    }

    public static DAQDataCache getInstance() {
        // The cache and the OID registry create each other: one lock for both keeps two threads
        // from each holding one of them.
        synchronized (OidMapperManager.class) {
            if (instance == null) {
                DAQDataCache created;
                try {
                    created = new DAQDataCacheImpl(DAQManager.getDAQFactory().getDAQBridge());
                } catch (Exception e) {
                    throw new IllegalStateException("No DAQ", e);
                }
                // The registry's handlers, made meanwhile, may have set one already: keep theirs.
                if (instance == null) {
                    instance = created;
                }
            }
            return instance;
        }
    }
}
