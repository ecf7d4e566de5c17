/*
 * Data service exposing audio monitoring data and keeping it in step with the AudioOutManager
 * MBean. The first instance creates and starts a static connector to that MBean; every instance
 * registers itself as connector listener and notification listener. When the MBean is found the
 * whole output-to-input mapping is rebuilt from its snapshot; after that each OutputMapping
 * attribute-change notification moves one output from its old monitoring data to its new one. Data
 * objects come from AudioMonitoringDataRegistry, and each change is marked with setChanged before
 * notifyListeners.
 */
package com.briberia.adapters.agent.audioout.dsi;

import com.briberia.adapters.agent.audioout.AudioOutManagerMBean;
import com.briberia.adapters.agent.audioout.data.AudioMonitoringDataRegistry;
import com.briberia.adapters.agent.audioout.data.AudioMonitoringUriGenerator;
import com.briberia.commons.management.MBeanConnectorListener;
import com.briberia.commons.management.NotificationEmitterMBeanConnector;
import com.briberia.commons.util.URINode;
import com.briberia.monako.data.Data;
import com.briberia.monako.data.DataClassEnum;
import com.briberia.monako.data.DataListener;
import com.briberia.monako.data.entity.AudioMonitoringData;
import com.briberia.monako.dsi.spi.DataServiceException;
import com.briberia.monako.dsi.spi.DataServiceInterface;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.management.AttributeChangeNotification;
import javax.management.Notification;
import javax.management.NotificationListener;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class AudioMonitoringDataService implements DataServiceInterface, MBeanConnectorListener<AudioOutManagerMBean>,
        NotificationListener {

    private static final Log log = LogFactory.getLog(AudioMonitoringDataService.class);

    /** Connector to the AudioOutManager MBean, shared by all instances. */
    private static NotificationEmitterMBeanConnector<AudioOutManagerMBean> connector;

    /**
     * Mapping between an AudioOutput URI and the AudioMonitoringData that this output is related to. Only add to this
     * Map if (AudioMonitoringData != null).
     */
    private Map<String, AudioMonitoringData> mapping = new HashMap<String, AudioMonitoringData>();

    /**
     * The connector targets the host named by a system property on port 8084; later instances
     * reuse the started connector and only add themselves as listeners.
     */
    public AudioMonitoringDataService() {
        if (AudioMonitoringDataService.connector == null) {
            AudioMonitoringDataService.connector = new NotificationEmitterMBeanConnector(System
                    .getProperty("com.briberia.executive.machine.inetaddress"), "8084", AudioOutManagerMBean.MBEAN_NAME,
                    AudioOutManagerMBean.class);
            AudioMonitoringDataService.connector.start();
        }
        AudioMonitoringDataService.connector.addMBeanConnectorListener(this);
        AudioMonitoringDataService.connector.addNotificationListener(this);
    }

    /**
     * The listener is called once at once with the current data, so it does not wait for the next
     * mapping change to learn the state.
     */
    public void bindListener(URINode monitoringUri, DataListener listener, DataClassEnum dataClass)
            throws DataServiceException {
        assert dataClass == null || dataClass == DataClassEnum.AUDIO_MONITORING;
        AudioMonitoringData data = AudioMonitoringDataRegistry.getInstance().getAudioMonitoringData(
                monitoringUri.toString());
        data.addListener(listener);
        listener.handle(data, null);
    }

    public Data getCurrentData(URINode monitoringUri) throws DataServiceException {
        return getData(monitoringUri);
    }

    /**
     * This lookup may yield null, which unBindListener checks for before removing the listener.
     */
    public Data getData(URINode monitoringUri) throws DataServiceException {
        return AudioMonitoringDataRegistry.getInstance().retrieveAudioMonitoringData(monitoringUri.toString());
    }

    public Data getData(URINode uri, DataClassEnum dataClass) throws DataServiceException {
        return getData(uri);
    }

    public Data getData(DataListener listener, URINode monitoringUri) throws DataServiceException {
        return getData(monitoringUri);
    }

    public boolean isUriSupported(URINode monitoringUri) {
        return AudioMonitoringUriGenerator.isAudioMonitoringUri(monitoringUri);
    }

    public void unBindListener(URINode monitoringUri, DataListener listener) throws DataServiceException {
        AudioMonitoringData data = AudioMonitoringDataRegistry.getInstance().retrieveAudioMonitoringData(
                monitoringUri.toString());
        if (data != null) {
            data.removeListener(listener);
        }
    }

    /**
     * Full resync: every data reached through the old mapping is emptied, the mapping is rebuilt
     * from the MBean snapshot, and the changed set makes each data notify once with its final
     * state. Example: old {out1 to inA} and new {out1 to inB} leave inA's data empty and inB's
     * data holding out1, each notified once.
     */
    public void mbeanFound(AudioOutManagerMBean mbean) {
        if (log.isDebugEnabled()) {
            log.debug("AudioMonitoringDataService - AudioOutManager MBean has been found!");
        }
        Map<String, String> newMapping = mbean.getCurrentAudioMonitoringMapping();
        Set<AudioMonitoringData> changedData = new HashSet<AudioMonitoringData>();
        // Clear all the Audio Monitoring Data List of Associated Output
        for (AudioMonitoringData data : mapping.values()) {
            data.getAssociatedOutputs().clear();
            data.setChanged();
            changedData.add(data);
        }
        // Clear the mapping we had
        mapping.clear();
        // Now add the new Mapping
        for (String outputUri : newMapping.keySet()) {
            String inputUri = newMapping.get(outputUri);
            String audioMonitoringUri = AudioMonitoringUriGenerator.getAudioMonitoringUri(inputUri);
            AudioMonitoringData data = AudioMonitoringDataRegistry.getInstance().getAudioMonitoringData(
                    audioMonitoringUri);
            data.getAssociatedOutputs().add(outputUri);
            mapping.put(outputUri, data);
            data.setChanged();
            changedData.add(data);
        }
        // Push the notification to all concerned listeners
        for (AudioMonitoringData data : changedData) {
            data.notifyListeners();
        }
    }

    /**
     * Only logs; the mapping and data keep their last known state until the next mbeanFound
     * resync.
     */
    public void mbeanLost() {
        if (log.isDebugEnabled()) {
            log.debug("AudioMonitoringDataService - AudioOutManager MBean has been lost!");
        }
    }

    /**
     * Other attribute names are ignored; for OutputMapping the attribute type field carries the
     * output URI and the old and new values carry input URIs.
     */
    public void handleNotification(Notification notification, Object handback) {
        assert (notification instanceof AttributeChangeNotification);
        AttributeChangeNotification notif = (AttributeChangeNotification) notification;
        if (notif.getAttributeName().equals(AudioOutManagerMBean.OUTPUT_MONITORING_ATTRIBUTE_TAG)) {
            // We received a new AudioOutput binding with AudioMonitoring Data change
            String outputUri = notif.getAttributeType();
            String newInputUri = (String) notif.getNewValue();
            String oldInputUri = (String) notif.getOldValue();

            if (log.isDebugEnabled()) {
                log.debug("AudioMonitoringDataService - Received JMX Notification for outputURI='" + outputUri
                        + "' oldInputURI='" + oldInputUri + "' newInputURI='" + newInputUri + "'");
            }

            // Remove from old Audio Monitoring Data
            AudioMonitoringData oldData = mapping.remove(outputUri);
            // The MBean reports a previous input but nothing was bound locally, so that input's
            // data is looked up so the output is still removed from it.
            if (oldData == null && oldInputUri != null) {
                log.warn("OutOfSync - The monitoring output [" + outputUri + "] was bound to [" + oldInputUri
                        + "] but locally we had no bind. Will resync.");
                String oldAudioMonitoringUri = AudioMonitoringUriGenerator.getAudioMonitoringUri(oldInputUri);
                oldData = AudioMonitoringDataRegistry.getInstance().getAudioMonitoringData(oldAudioMonitoringUri);
            } else if (oldData != null && oldInputUri == null) {
                log.warn("OutOfSync - The monitoring output [" + outputUri
                        + "] was bound to nothing but locally we were bound to [" + oldData.getInputSourceUri()
                        + "]. Will resync.");
            }
            // Removal is notified before the addition below; if old and new input are the same,
            // the output is removed and re-added, which moves it to the end and makes it the last
            // associated output.
            if (oldData != null) {
                oldData.getAssociatedOutputs().remove(outputUri);
                oldData.setChanged();
                oldData.notifyListeners();
            }

            // Add To new Audio Monitoring Data
            String newAudioMonitoringUri = AudioMonitoringUriGenerator.getAudioMonitoringUri(newInputUri);
            AudioMonitoringData newData = AudioMonitoringDataRegistry.getInstance().getAudioMonitoringData(
                    newAudioMonitoringUri);
            newData.getAssociatedOutputs().add(outputUri);
            newData.setChanged();
            // Recording the new data here lets the next notification for this output find it
            // through mapping.remove.
            mapping.put(outputUri, newData);
            newData.notifyListeners();
        }
    }

}
