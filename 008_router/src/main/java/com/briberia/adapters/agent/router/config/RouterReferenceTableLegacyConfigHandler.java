/*
 * Walks every level of every physical router in the configuration. For each level whose equipment
 * UUID the system graph lacks, it adds a PhysicalRouterLevelEquipment sized with that level's
 * inputs and outputs. Levels already in the graph are left untouched, so a second run adds
 * nothing.
 */
package com.briberia.adapters.agent.router.config;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import com.briberia.icontrol.routers.configurator.PhysicalLevelData;
import com.briberia.icontrol.routers.configurator.PhysicalRouterData;
import com.briberia.icontrol.routers.configurator.RouterManagerData;
import com.briberia.icontrol.routers.system.PhysicalRouterLevelEquipment;
import com.briberia.icontrol.routers.system.PhysicalRouterLevelEquipmentData;
import com.briberia.icontrol.system.SystemGraph;

/**
 * A system graph stored before some physical router was configured lacks the equipment of its levels:
 * this adds them, so the logical levels mapped onto them can route.
 */
public class RouterReferenceTableLegacyConfigHandler {

    private static final Log log = LogFactory.getLog(RouterReferenceTableLegacyConfigHandler.class);

    private final RouterManagerData config;

    private final SystemGraph systemGraph;

    public RouterReferenceTableLegacyConfigHandler(RouterManagerData config, SystemGraph systemGraph) {
        this.config = config;
        this.systemGraph = systemGraph;
    }

    public void loadLegacyRouterReferenceTable() {
        for (PhysicalRouterData router : config.getPhysicalRouters()) {
            for (PhysicalLevelData level : router.getLevels()) {
                // The key is built only from "local" and the level ID. A second physical router
                // with a level of the same ID finds the equipment the first one added, and the
                // first router's sizes stay.
                String uuid = PhysicalRouterLevelEquipmentData.getEquipmentUUID("local", level.getLevelId());
                // Checking before adding keeps equipment that is already present, with its own
                // sizes, instead of replacing it.
                if (systemGraph.getEquipment(uuid) == null) {
                    log.info("Adding the equipment of level " + level.getLevelId() + " of " + router.getName());
                    systemGraph.addEquipment(new PhysicalRouterLevelEquipment(new PhysicalRouterLevelEquipmentData(
                            "local", level.getLevelId(), level.getInputs(), level.getOutputs())));
                }
            }
        }
    }
}
