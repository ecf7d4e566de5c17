package com.briberia.adapters.agent.audioout;

import com.briberia.adapters.agent.audioout.cascade.CascadeAudioEvent;
import com.briberia.commons.lang.ServiceException;
import com.briberia.commons.management.Pokable;

import java.util.Map;

import javax.management.NotificationEmitter;

import org.apache.commons.lang.ClassUtils;

/**
 * AudioOutManager is the component responsible for :<br>
 * - the mapping between soft Audio uri and hard audio sources
 * - volume administration
 *  
 */
public interface AudioOutManagerMBean extends NotificationEmitter, Pokable {

    /**
     * The domain is this interface's package name, so moving the interface changes the name that
     * AudioMonitoringDataService looks the MBean up by.
     */
    public static final String MBEAN_NAME = ClassUtils.getPackageName(AudioOutManagerMBean.class)
            + ":name=AudioOutManager";

    public static final int MINIMAL_VOLUME_INCREMENT = 1;
    
    /**
     * Attribute name of the AttributeChangeNotification sent when an output's monitoring source
     * changes; listeners take the attribute type as the output URI and the old and new values as
     * input URIs.
     */
    public static final String OUTPUT_MONITORING_ATTRIBUTE_TAG = "OutputMapping";

    /**
     * Assigns the given audio source to the given audio output.
     * @param destinationOutputUri
     * @param audioSourceUri
     */
    public void assignAudioOut(String destinationOutputUri, String audioSourceUri) throws ServiceException;
    
    /**
     * Async service to set/remove/change all audio links resulting from referenced cascade connection/disconnection
     * @param request
     */
    public void handleCascadeAudioEvent(CascadeAudioEvent request);
    
    /**
     * @param relative tells whether we change the volume with an offset or switch to an explicit new volume
     * @param outputUri the audio output logical uri
     * @param volume
     * @throws ServiceException
     */
    public int changeVolume(boolean relative, String outputUri, int volume) throws ServiceException;
    
    public int getVolume(String outputUri) throws ServiceException;
    
    public void setMode(VolumeControler.Mode mode, String outputUri);
    
    public VolumeControler.Mode getMode(String outputUri);
    
    /**
     * Tell the URI of the audio output that is played in the given room if you are authorized to get access to it for this room
     * @param requestingUserUri
     * @param roomUri
     */
    public String getOutputUriForUserInRoom(String requestingUserUri, String roomUri);
    
    /**
     * Get the audio source data of the given audio output
     * @param outputUri
     * @param userUri
     */
    public AudioSource getAudioOutData(String outputUri, String userUri) throws ServiceException;
    
    /**
     * Get the current mapping between each monitoring OUT URI and its associated audio IN URI.
     */
    public Map<String, String> getCurrentAudioMonitoringMapping();
}
