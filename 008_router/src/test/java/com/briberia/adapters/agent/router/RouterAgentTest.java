/*
 * Exercises the RouterAgent life cycle against the platform MBean server: start from the template,
 * save triggered by a label change, stop, reload, restart of the router manager, a failed start,
 * and storing the system graph. setUp selects the test database once for the class and sets the
 * client update frequency to 100. stopAgent restores that value after each test, because one test
 * sets it to an unparsable value, and stops any agent the test left running. Saves and rediscovery
 * are awaited with waitUntil instead of fixed sleeps.
 */
package com.briberia.adapters.agent.router;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.lang.management.ManagementFactory;
import java.util.Collections;
import java.util.concurrent.Callable;

import javax.management.MBeanServer;
import javax.management.ObjectName;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

import com.briberia.adapters.agent.router.config.RouterConfigUtil;
import com.briberia.commons.lang.ServiceException;
import com.briberia.commons.management.MBeanUtils;
import com.briberia.commons.net.URIEncoder;
import com.briberia.icontrol.routers.common.LogicalRouter;
import com.briberia.icontrol.routers.common.service.RouterManager;
import com.briberia.icontrol.routers.configurator.RouterManagerSystemGraphData;
import com.briberia.icontrol.routers.system.PhysicalRouterLevelEquipmentData;
import com.briberia.icontrol.system.config.SystemGraphData;
import com.briberia.icontrol.system.remote.RemoteSystemGraphAnalyser;
import com.briberia.monako.dao.BeanDAO;
import com.briberia.monako.dao.DAOManager;
import com.briberia.monako.data.bean.BeanClassEnum;
import com.briberia.monako.data.bean.systemgraph.SystemGraphConfigBean;

public class RouterAgentTest {

    /**
     * The agent's MBeans are checked for registration and unregistration in this server.
     */
    private static final MBeanServer mbs = ManagementFactory.getPlatformMBeanServer();

    /**
     * Agent of the current test, stopped by stopAgent; a test that stops its agent itself sets
     * this field to null.
     */
    private RouterAgent agent;

    @BeforeClass
    public static void setUp() throws Exception {
        RouterTestDatabase.useWithMasterJmx();
        System.setProperty("RouterConfigDataClientUpdateFrequence", "100");
    }

    @After
    public void stopAgent() {
        System.setProperty("RouterConfigDataClientUpdateFrequence", "100");
        if (agent != null) {
            agent.stop();
        }
    }

    /** Waits up to the milliseconds given for the condition. */
    private static void waitUntil(Callable<Boolean> condition, long millis) throws Exception {
        // Returns as soon as the condition holds or the time is up, without failing, so the
        // caller's assertions decide the outcome. With 5000 ms, for example, it checks about every
        // 50 ms, roughly a hundred times.
        for (long end = System.currentTimeMillis() + millis; !condition.call() && System.currentTimeMillis() < end; ) {
            Thread.sleep(50);
        }
    }

    private static ObjectName service(String routerName) throws Exception {
        // Appends the URI-encoded router name and a closing quote to the MBean name prefix, so a
        // name with a space, such as Router 1, still gives a valid ObjectName.
        return new ObjectName(RouterServiceJMX.ROUTER_MBEAN_NAME + URIEncoder.encodeURI(routerName) + "\"");
    }

    /** J1 and J2: the shipped template starts; a label set on a router is saved and read back at the next start. */
    @Test
    public void startSaveStopAndReload() throws Exception {
        agent = new RouterAgent();
        agent.start(new String[0]);
        assertTrue(mbs.isRegistered(new ObjectName(RemoteRouterManagerMBean.MBEAN_NAME)));
        assertTrue(mbs.isRegistered(new ObjectName(RemoteSystemGraphAnalyser.MBEAN_NAME)));
        assertTrue(mbs.isRegistered(service("Router 1")));
        assertEquals(Collections.singletonList("Router 1"), RemoteRouterManager.getInstance().getRouterNames());
        // Right after a start from the template, no frame configuration has been stored yet.
        assertNull(RouterConfigUtil.getFrameConfig());

        // The label change is expected to cause a save. The test waits up to 5 s for the stored
        // configuration, then reads source label 2 of the first level of the first router.
        RouterManager.getInstance().getLogicalRouter("Router 1").setSourceLabel(0, 2, "CAM 3");
        waitUntil(() -> RouterConfigUtil.getFrameConfig() != null, 5000);
        assertEquals("CAM 3", RouterConfigUtil.getFrameConfig().getLogicalRouters().iterator().next().getLevels()
                .iterator().next().getSourceLabels()[2]);

        agent.stop();
        assertFalse(mbs.isRegistered(new ObjectName(RemoteSystemGraphAnalyser.MBEAN_NAME)));
        assertFalse(mbs.isRegistered(service("Router 1")));
        assertTrue(RemoteRouterManager.getInstance().getRouterNames().isEmpty());

        // reload starts from the stored configuration, so the label saved above comes back while
        // the label at index 1 keeps its template value.
        agent.reload(new String[0]);
        assertTrue(mbs.isRegistered(service("Router 1")));
        LogicalRouter router = RouterManager.getInstance().getLogicalRouter("Router 1");
        assertEquals("CAM 3", router.getSourceLabels(0)[2]);
        assertEquals("SRC 2", router.getSourceLabels(0)[1]);
    }

    /** J3 and J7: after the router manager reloads, the command handler serves the router again within 5 s. */
    @Test
    public void commandHandlerServesTheRouterAgainAfterAReload() throws Exception {
        agent = new RouterAgent();
        agent.start(new String[0]);
        JMXRouterCommandHandler handler = new JMXRouterCommandHandler();
        // The command handler serves Router 1 under matrix ID 0; the wait allows up to 10 s for
        // the first discovery.
        waitUntil(() -> handler.getLogicalRouter(0) != null, 10000);
        // another client of the router (a panel's, say) keeps its connection while the router is away
        RouterClientJMX other = new RouterClientJMX("Router 1", MBeanUtils.getURL("127.0.0.1", "8086").toString());
        other.init();
        // Only the manager is stopped, not the agent. The wait ends once neither the other client
        // nor the handler sees the router, or after 5 s.
        RouterManager.getInstance().stop();
        waitUntil(() -> !other.isServiceFound() && handler.getLogicalRouter(0) == null, 5000);
        agent.loadRouterManagerFromDBAndRestart();
        waitUntil(() -> handler.getLogicalRouter(0) != null, 5000);
        // The null check turns a missing router into a failed equality instead of a
        // NullPointerException.
        assertEquals("Router 1", handler.getLogicalRouter(0) == null ? null : handler.getLogicalRouter(0).getRouterName());
        handler.dispose();
        other.stop();
    }

    /** J1: a failed start leaves the manager stopped, and stopping the agent then is safe. */
    @Test
    public void stopAfterFailedStart() throws Exception {
        // An unparsable frequency makes start throw a ServiceException caused by
        // NumberFormatException; stopAgent sets the value back afterwards.
        System.setProperty("RouterConfigDataClientUpdateFrequence", "often");
        agent = new RouterAgent();
        try {
            agent.start(new String[0]);
            fail("started");
        } catch (ServiceException e) {
            assertTrue(e.getCause() instanceof NumberFormatException);
        }
        assertFalse(RouterManager.getInstance().isStarted());
        // Two stops after the failed start show that repeated stops are tolerated; the field is
        // cleared so that stopAgent does not stop the agent a third time.
        agent.stop();
        agent.stop();
        agent = null;
    }

    /** J2 and J3: the system graph saved with the configuration is the one loaded back. */
    @Test
    public void systemGraphSavedAndLoaded() throws Exception {
        SystemGraphData graph = new SystemGraphData();
        // One physical router level whose UUID is expected to be PhysicalRouterLevel, local and 4
        // joined by dots, and whose outputs property is expected to be 8, the last constructor
        // argument.
        graph.getEquipment().add(new PhysicalRouterLevelEquipmentData("local", 4, 16, 8));
        new RouterAgent().save(new RouterManagerSystemGraphData(RouterConfigUtil.getDefaultConfig(), graph, null));

        SystemGraphData loaded = RouterAgent.loadSystemGraphData();
        assertEquals(1, loaded.getEquipment().size());
        assertEquals("PhysicalRouterLevel.local.4", loaded.getEquipment().get(0).getUUID());
        assertEquals(8, loaded.getEquipment().get(0).getIntProperty("outputs", 0));
        // The default configuration saved together with the graph has a single level, level 0, on
        // its first router.
        assertArrayEquals(new int[] {0}, RouterConfigUtil.getFrameConfig().getLogicalRouters().iterator().next()
                .getLevels().stream().mapToInt(l -> l.getLevelId()).toArray());

        BeanDAO<SystemGraphConfigBean> dao = DAOManager.getFactory().getBeanDAO(BeanClassEnum.SYSTEM_GRAPH_CONFIG);
        SystemGraphConfigBean bean = dao.retrieve("SystemGraphConfig");
        // Stored text that is not a graph makes loading return null instead of throwing, and
        // deleting the stored bean does the same.
        bean.getText().setString("<NotAGraph/>");
        dao.update(bean);
        assertNull(RouterAgent.loadSystemGraphData());
        dao.delete("SystemGraphConfig");
        assertNull(RouterAgent.loadSystemGraphData());
    }
}
