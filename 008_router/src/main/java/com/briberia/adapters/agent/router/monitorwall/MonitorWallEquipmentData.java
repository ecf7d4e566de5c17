package com.briberia.adapters.agent.router.monitorwall;

import com.briberia.icontrol.system.config.EquipmentData;

/**
 * What the system graph keeps of the monitor wall: its number of outputs.
 */
public class MonitorWallEquipmentData extends EquipmentData {

    private static final long serialVersionUID = 1L;

    public static final String TYPE = "MonitorWall";

    public MonitorWallEquipmentData(int nbOutputs) {
        super(MonitorWallEquipment.UUID, TYPE);
        setProperty("outputs", nbOutputs);
    }
}
