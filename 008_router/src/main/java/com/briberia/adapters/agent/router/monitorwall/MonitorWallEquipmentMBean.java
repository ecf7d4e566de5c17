package com.briberia.adapters.agent.router.monitorwall;

import com.briberia.commons.management.Pokable;

/**
 * The monitor wall: which channel each output (OUT.n) shows. Each change is told as a
 * ChannelAssignmentNotification.
 */
public interface MonitorWallEquipmentMBean extends Pokable {

    String MBEAN_NAME = "com.briberia.adapters.agent.router.monitorwall:name=MonitorWallEquipment";

    /**
     * @param channelUUID the channel to show, null to show none
     * @param destinationID the output, OUT.n
     */
    void connect(String channelUUID, String destinationID);

    /**
     * @return the channel the output shows, null for none
     */
    String getChannelUUID(String destinationID);
}
