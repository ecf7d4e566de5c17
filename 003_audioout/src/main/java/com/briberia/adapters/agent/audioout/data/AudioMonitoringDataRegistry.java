package com.briberia.adapters.agent.audioout.data;

import com.briberia.commons.util.URITreeNode;
import com.briberia.monako.data.entity.AudioMonitoringData;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The audio-monitoring data of this program, one per monitoring URI, shared by the data service's
 * threads and the JMX notification threads.
 */
public class AudioMonitoringDataRegistry {

    private static final AudioMonitoringDataRegistry instance = new AudioMonitoringDataRegistry();

    private final Map<String, AudioMonitoringData> data = new ConcurrentHashMap<String, AudioMonitoringData>();

    private AudioMonitoringDataRegistry() {
    }

    public static AudioMonitoringDataRegistry getInstance() {
        return instance;
    }

    /**
     * The data of the monitoring URI, made empty on first use.
     */
    public AudioMonitoringData getAudioMonitoringData(String monitoringUri) {
        return data.computeIfAbsent(monitoringUri, uri -> new AudioMonitoringDataImpl(URITreeNode.create(uri)));
    }

    /**
     * The data of the monitoring URI, or null if it was never asked for.
     */
    public AudioMonitoringData retrieveAudioMonitoringData(String monitoringUri) {
        return data.get(monitoringUri);
    }
}
