package com.briberia.adapters.agent.router.config;

import com.briberia.icontrol.routers.configurator.LogicalLevelData;
import com.briberia.icontrol.routers.configurator.LogicalRouterData;
import com.briberia.icontrol.routers.configurator.RouterManagerData;
import com.briberia.icontrol.system.config.SystemGraphData;
import com.briberia.monako.sam.hat.spi.EquipmentPhysicalConfiguration;

/**
 * For a configuration stored before the system graph existed: finds the internal router (the logical
 * router named "KX Router") and reports its logical router and level IDs, which the control
 * protocols use as matrix and level. Without one, both IDs are 0.
 */
public class InternalRouterLegacyConfigHandler {

    private static final String INTERNAL_ROUTER_NAME = "KX Router";

    private final RouterManagerData config;

    private int routerID = 0;

    private int levelID = 0;

    public InternalRouterLegacyConfigHandler(RouterManagerData config, SystemGraphData systemGraphData) {
        this.config = config;
    }

    /**
     * @param equipment the frame's cards; the internal router's IDs come from the configuration
     */
    public void updateConfigWithInternalRouter(EquipmentPhysicalConfiguration equipment) {
        for (LogicalRouterData router : config.getLogicalRouters()) {
            if (INTERNAL_ROUTER_NAME.equals(router.getName()) && !router.getLevels().isEmpty()) {
                LogicalLevelData level = router.getLevels().iterator().next();
                routerID = router.getRouterId();
                levelID = level.getLevelId();
            }
        }
    }

    public int getRouterID() {
        return routerID;
    }

    public int getLevelID() {
        return levelID;
    }
}
