/*
 * Turns a stored equipment record into a new runtime object by comparing its type with each known
 * TYPE constant in turn. The first match decides, and a type that matches none yields null.
 */
package com.briberia.adapters.agent.router;

import com.briberia.adapters.agent.router.monitorwall.ChannelTableEquipment;
import com.briberia.adapters.agent.router.monitorwall.MonitorWallEquipment;
import com.briberia.adapters.agent.router.monitorwall.MonitorWallEquipmentData;
import com.briberia.adapters.agent.routercard.equipment.KXIRuntimeEquipment;
import com.briberia.adapters.agent.routercard.equipment.KXORouterRuntimeEquipment;
import com.briberia.icontrol.system.Equipment;
import com.briberia.icontrol.system.EquipmentFactory;
import com.briberia.icontrol.system.config.EquipmentData;

/**
 * Makes the frame's own equipment of a stored system graph: the channel table, the monitor wall, the
 * router card and the input cards.
 */
public class KXRouterRuntimeEquipmentFactory implements EquipmentFactory {

    public Equipment createEquipment(EquipmentData data) {
        if (ChannelTableEquipment.TYPE.equals(data.getType())) {
            return new ChannelTableEquipment();
        }
        if (MonitorWallEquipmentData.TYPE.equals(data.getType())) {
            // A monitor wall record without an outputs property gets 0 outputs.
            return new MonitorWallEquipment(data.getIntProperty("outputs", 0));
        }
        if (KXORouterRuntimeEquipment.TYPE.equals(data.getType())) {
            // The router card and the input cards are built from the whole record.
            return new KXORouterRuntimeEquipment(data);
        }
        if (KXIRuntimeEquipment.TYPE.equals(data.getType())) {
            return new KXIRuntimeEquipment(data);
        }
        // Null for any other type, so callers must allow for it.
        return null;
    }
}
