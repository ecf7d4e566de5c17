/*
 * Data entity for one monitored audio input: it holds, in insertion order, the output URIs
 * currently playing that input and counts as monitored while that set is non-empty. The input URI
 * is derived from the monitoring URI once, at construction. Room-filtered queries ask the security
 * provider for the users allowed in a room, read each user's audioOut preference, and keep only
 * associated outputs that appear among those preferences. The enable and disable hooks do nothing
 * and the four entity/probing flags all return false.
 */
package com.briberia.adapters.agent.audioout.data;

import com.briberia.adapters.security.SecurityProviderFactory;
import com.briberia.adapters.security.SecurityProviderMBean;
import com.briberia.adapters.security.UserRoomContext;
import com.briberia.commons.util.URINode;
import com.briberia.monako.dao.NotFoundException;
import com.briberia.monako.data.DataCategories;
import com.briberia.monako.data.DataClassEnum;
import com.briberia.monako.data.entity.AbstractData;
import com.briberia.monako.data.entity.AudioMonitoringData;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class AudioMonitoringDataImpl extends AbstractData implements AudioMonitoringData {

    private static final Log log = LogFactory.getLog(AudioMonitoringDataImpl.class);

    private final String inputAudioUri;

    /**
     * LinkedHashSet keeps insertion order, which the "last" lookups rely on; re-adding an existing
     * URI does not move it.
     */
    private Set<String> associatedOutputs = new LinkedHashSet<String>();

    private static final SecurityProviderMBean security = SecurityProviderFactory.getInstance();

    protected AudioMonitoringDataImpl(URINode auri) {
        super(auri, DataClassEnum.AUDIO_MONITORING, DataCategories.USER, auri.toString(), auri.toString(), null);
        this.inputAudioUri = AudioMonitoringUriGenerator.getAudioSourceUri(auri).toString();
    }

    public boolean isMonitored() {
        return !associatedOutputs.isEmpty();
    }

    /**
     * Returns the live set, which callers modify in place before calling setChanged and
     * notifyListeners.
     */
    public Set<String> getAssociatedOutputs() {
        return associatedOutputs;
    }

    /**
     * Example: allowed users with audioOut preferences out1 and out3, associated set {out1, out2,
     * out3}, gives {out1, out3} in the associated set's order.
     */
    public Set<String> getAssociatedOutputs(String roomUUID) {
        
        Set<String> roomMonitoredOutput = new LinkedHashSet<String>();
        
        List<String> usedOutputs = new ArrayList<String>();
        Collection<String> users = security.getAllowedUsersInRoom(roomUUID);
        for (String user : users) {
            try {
                UserRoomContext ctx = security.getUserRoomContext(user, roomUUID);
                String audioOutput = ctx.lookupPreference("audioOut");
                usedOutputs.add(audioOutput);                
            } catch (NotFoundException e) {
                log.warn("We cannot retrieve the UserRoomContext for user " + user + "  and room " + roomUUID + ".", e);
            }
        }
        
        for (String output : associatedOutputs) {
            if (usedOutputs.contains(output)) {
                roomMonitoredOutput.add(output);
            }
        }
        
        return roomMonitoredOutput;
    }

    /**
     * Walks to the end of the ordered set, so {out1, out2} gives out2; an empty set gives null.
     */
    public String getLastAssociatedOutput() {
        Iterator<String> itr = associatedOutputs.iterator();
        String lastOutputUri = null;
        while (itr.hasNext()) {
            lastOutputUri = itr.next();
        }
        return lastOutputUri;
    }

    /**
     * Same walk over the room-filtered set, so this can return an earlier output than
     * getLastAssociatedOutput, or null when no allowed user's preference matches.
     */
    public String getLastAssociatedOutput(String roomUUID) {
        Iterator<String> itr = this.getAssociatedOutputs(roomUUID).iterator();
        String lastOutputUri = null;
        while (itr.hasNext()) {
            lastOutputUri = itr.next();
        }
        return lastOutputUri;
    }

    public String getInputSourceUri() {
        return inputAudioUri;
    }

    public void disable() {
    }

    public void enable() {
    }

    public boolean isProbingData() {
        return false;
    }

    public boolean isEntity() {
        return false;
    }

    public boolean isEntityProperty() {
        return false;
    }

    public boolean isProbingProperty() {
        return false;
    }

}
