/*
 * Tests the router configuration helpers: the static port tables looked up by frame type and hard
 * slot, the search for a free ID, and the merge of per-slot router configurations into one. The
 * merge test first stores a slot configuration as XML in a RouterConfigBean in the per-class test
 * schema, so that getMergedConfig can read it back. The last test gives a slot configuration to
 * mergeRouterConfig directly and needs no database.
 */
package com.briberia.adapters.agent.router.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;

import org.junit.Test;

import com.briberia.adapters.agent.router.RouterTestDatabase;
import com.briberia.icontrol.routers.configurator.LogicalLevelData;
import com.briberia.icontrol.routers.configurator.LogicalRouterData;
import com.briberia.icontrol.routers.configurator.PhysicalLevelData;
import com.briberia.icontrol.routers.configurator.PhysicalPortData;
import com.briberia.icontrol.routers.configurator.PhysicalRouterData;
import com.briberia.icontrol.routers.configurator.RouterManagerData;
import com.briberia.monako.dao.DAOManager;
import com.briberia.monako.data.bean.BeanClassEnum;
import com.briberia.monako.data.bean.router.RouterConfigBean;

public class RouterConfigUtilTest {

    /** J13: ports by frame type and slot. */
    @Test
    public void portMappings() {
        assertEquals(Arrays.asList("Output_EXP_A"), RouterConfigUtil.getPortIDs("3", 26));
        assertEquals("Port_2", RouterConfigUtil.getPortID("x2", "5", 10));
        assertEquals("Port 2", RouterConfigUtil.getPortName("x2", "5", 10));
        assertEquals(new TreeSet<Integer>(Arrays.asList(10, 11)), RouterConfigUtil.getPortMappings("13").keySet());
        assertTrue(RouterConfigUtil.getPortMappings("99").isEmpty());
        // The lowest ID not in the list is returned: 0 and 1 are taken and so is 3, so the answer
        // is 2, whatever the order of the list.
        assertEquals(2, RouterConfigUtil.findUnusedID(new ArrayList<Integer>(Arrays.asList(3, 0, 1))));
        try {
            // Slot 10 of frame type 5 has ports 1 and 2 only, so asking for x3 must throw, and the
            // message must name the hard slot.
            RouterConfigUtil.getPortID("x3", "5", 10);
            fail("port 3 of a two-port slot");
        } catch (RuntimeException e) {
            assertTrue(e.getMessage().contains("hardSlotID 10"));
        }
    }

    /** J13: a two-port slot merges as two routers, one a port, with distinct level and router IDs. */
    @Test
    public void mergedConfigOfTwoPorts() throws Exception {
        // Points the DAO at this class's own schema before any bean is stored; the call returns at
        // once if the schema was already created.
        RouterTestDatabase.use();
        RouterManagerData slot = new RouterManagerData("Slot 10");
        PhysicalRouterData physical = new PhysicalRouterData("Serial router", "generic", "serial");
        physical.getLevels().add(new PhysicalLevelData(0, 4, 4));
        slot.getPhysicalRouters().add(physical);
        LogicalRouterData logical = new LogicalRouterData(0, "Router A", null, 1, 1);
        LogicalLevelData level = new LogicalLevelData(0, 1, 1);
        level.setEquipmentUUIDs(new String[] {"PhysicalRouterLevel.local.0"});
        level.setSourceMappings(new PhysicalPortData[] {new PhysicalPortData("PhysicalRouterLevel.local.0", "IN.0")});
        level.setDestMappings(new PhysicalPortData[] {new PhysicalPortData("PhysicalRouterLevel.local.0", "OUT.0")});
        logical.getLevels().add(level);
        slot.getLogicalRouters().add(logical);
        StringWriter xml = new StringWriter();
        slot.saveConfig(new PrintWriter(xml));
        RouterConfigBean bean = new RouterConfigBean();
        // The bean ID is derived from hard slot 10, the slot that frame type 5 maps to two ports,
        // so the merge reads this one configuration for both ports.
        bean.setUUID(RouterConfigBean.getUID("10"));
        bean.getText().setString(xml.toString());
        DAOManager.getFactory().getBeanDAO(BeanClassEnum.ROUTER_CONFIG).create(bean);

        // Both ports of the slot get a copy of the one stored router, so two physical and two
        // logical routers come back.
        RouterManagerData merged = RouterConfigUtil.getMergedConfig(RouterConfigUtil.getPortMappings("5"), "Routers");

        Map<String, Integer> levelByPort = new TreeMap<String, Integer>();
        for (PhysicalRouterData router : merged.getPhysicalRouters()) {
            // Keys each merged physical router by its port property and keeps the ID of its first
            // level, so the assertions below need distinct port names and distinct level IDs.
            levelByPort.put(router.getPortProperties().get("port"), router.getLevels().iterator().next().getLevelId());
        }
        assertEquals(new TreeSet<String>(Arrays.asList("Port_1", "Port_2")), levelByPort.keySet());
        assertEquals(new TreeSet<Integer>(Arrays.asList(0, 1)), new TreeSet<Integer>(levelByPort.values()));
        List<Integer> routerIds = new ArrayList<Integer>();
        List<String> equipment = new ArrayList<String>();
        for (LogicalRouterData router : merged.getLogicalRouters()) {
            routerIds.add(router.getRouterId());
            LogicalLevelData mergedLevel = router.getLevels().iterator().next();
            // Joins the level's first equipment UUID with the equipment of its first output, so
            // one string checks that both references were renumbered together: local.0 for one
            // port and local.1 for the other.
            equipment.add(mergedLevel.getEquipmentUUIDs()[0] + " " + mergedLevel.getDestMappings()[0].getEquipmentUID());
        }
        Collections.sort(routerIds);
        assertEquals(Arrays.asList(0, 1), routerIds);
        Collections.sort(equipment);
        assertEquals(Arrays.asList("PhysicalRouterLevel.local.0 PhysicalRouterLevel.local.0",
                "PhysicalRouterLevel.local.1 PhysicalRouterLevel.local.1"), equipment);
    }

    /** Two logical routers of one slot with the unset ID -1 end with distinct IDs. */
    @Test
    public void unsetRouterIDsOfOneSlotBecomeDistinct() {
        RouterManagerData slot = new RouterManagerData("Slot 10");
        slot.getLogicalRouters().add(new LogicalRouterData(-1, "Router A", null, 1, 1));
        slot.getLogicalRouters().add(new LogicalRouterData(-1, "Router B", null, 1, 1));
        // One slot configuration, on COM1, goes straight to the merge, so no stored bean is
        // involved.
        RouterManagerData merged = RouterConfigUtil.mergeRouterConfig(
                Arrays.asList(new RouterConfigUtil.KXRouterConfig("COM1", slot)), "Routers");
        List<Integer> routerIds = new ArrayList<Integer>();
        for (LogicalRouterData router : merged.getLogicalRouters()) {
            routerIds.add(router.getRouterId());
        }
        Collections.sort(routerIds);
        // Two routers that both start at -1 must end as 0 and 1; sorting first makes the check
        // independent of the order in which the merge returns them.
        assertEquals(Arrays.asList(0, 1), routerIds);
    }
}
