package com.briberia.adapters.agent.snmp.daq;

import com.briberia.monako.data.Data;

/**
 * A data of the cache and when it was read.
 */
public class CachedData {

    private final Data data;
    private final long timestamp;

    public CachedData(Data data, long timestamp) {
        this.data = data;
        this.timestamp = timestamp;
    }

    public Data getData() {
        return data;
    }

    public long getTimestamp() {
        return timestamp;
    }
}
