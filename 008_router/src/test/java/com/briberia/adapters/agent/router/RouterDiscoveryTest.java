/*
 * Runs a RouterManager in this JVM with router R1 (matrix 3) and checks two consumers of it over
 * JMX: the NDAC command handler and the router discovery. setUp constructs a RouterAgent without
 * starting it, loads R1 into the manager directly and starts the manager. Both tests share r1 and
 * the manager for the whole class, so a change made by one test stays visible to the other. For
 * that reason the discovery test reads the current input before setting a new one.
 */
package com.briberia.adapters.agent.router;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;


import org.junit.BeforeClass;
import org.junit.Test;

import com.briberia.icontrol.gsm.common.CrosspointListener;
import com.briberia.icontrol.gsm.common.LabelUpdateListener;
import com.briberia.icontrol.gsm.common.RouterDiscoveryListener;
import com.briberia.icontrol.gsm.common.RouterInterface;
import com.briberia.icontrol.ndac.router.server.AbstractRouterCommandHandler;
import com.briberia.icontrol.routers.common.LogicalRouter;
import com.briberia.icontrol.routers.common.commands.CrosspointCommand;
import com.briberia.icontrol.routers.common.service.LogicalRouterImpl;
import com.briberia.icontrol.routers.common.service.RouterManager;
import com.briberia.icontrol.routers.configurator.LogicalLevelData;
import com.briberia.icontrol.routers.configurator.LogicalRouterData;
import com.briberia.icontrol.routers.configurator.RouterManagerData;

/** The router manager of this machine (router R1, matrix 3) served over JMX on 8086, as the start serves it. */
public class RouterDiscoveryTest {

    /**
     * The manager's own R1. The tests check on it the effects of changes made through the clients,
     * and change it directly to see the clients report those changes.
     */
    private static LogicalRouter r1;

    @BeforeClass
    public static void setUp() throws Exception {
        RouterTestDatabase.useWithMasterJmx();
        new RouterAgent();

        RouterManager.getInstance().addLogicalRouters(config(3, "R1"));
        RouterManager.getInstance().start();
        r1 = RouterManager.getInstance().getLogicalRouter("R1");
    }

    /**
     * One router with the given ID and name, four sources, four destinations and one level 0 of
     * the same size. The ID is the matrix ID by which the handler and the discovery look routers
     * up.
     */
    private static RouterManagerData config(int id, String name) {
        RouterManagerData data = new RouterManagerData("Test");
        LogicalRouterData router = new LogicalRouterData(id, name, null, 4, 4);
        router.getLevels().add(new LogicalLevelData(0, 4, 4));
        data.getLogicalRouters().add(router);
        return data;
    }

    /**
     * Polls every 50 ms, up to 200 times, until the supplier gives a non-null value, then returns
     * its value once more; after about 10 s this may still be null.
     */
    private static <T> T await(Supplier<T> value) throws InterruptedException {
        for (int i = 0; i < 200 && value.get() == null; i++) {
            Thread.sleep(50);
        }
        return value.get();
    }

    /** J7: the handler serves the routers of the remote manager by matrix ID, follows their crosspoints and routers added and removed. */
    @Test
    public void commandHandlerFollowsTheRemoteManager() throws Exception {
        JMXRouterCommandHandler handler = new JMXRouterCommandHandler();
        BlockingQueue<CrosspointCommand> crosspoints = new LinkedBlockingQueue<CrosspointCommand>();
        // Only crosspoint changes are collected, into a queue the test thread drains with a
        // timeout.
        handler.addStatusListener(new AbstractRouterCommandHandler.StatusListener() {
            public void initialStatus(LogicalRouter router) {
            }

            public void crosspointChanged(LogicalRouter router, CrosspointCommand cmd) {
                crosspoints.add(cmd);
            }

            public void labelsUpdated(LogicalRouter router) {
            }
        });
        LogicalRouter served = await(() -> handler.getLogicalRouter(3));
        assertEquals("R1", served.getRouterName());
        // Routes source 2 to destination 1 on level index 0 through the served router; the change
        // must reach R1 itself.
        served.setCrosspoints(2, 1, new int[] {0});
        assertEquals(2, r1.getCrosspointStatus(1)[0]);
        // Skips commands until one of type 0, because the same change may also produce commands of
        // other types, such as the one for the source being left. A timed-out poll returns null,
        // which ends the test with an exception.
        CrosspointCommand cmd;
        do {
            cmd = crosspoints.poll(5, TimeUnit.SECONDS);
        } while (cmd.getType() != 0);
        assertEquals(Arrays.asList(2, 1), Arrays.asList(cmd.getSource(), cmd.getDest()));

        // A second router, R2 with matrix 4, is served by its own RouterServiceJMX outside the
        // manager. The handler is expected to pick it up after init and drop it after stopService.
        LogicalRouterImpl r2 = new LogicalRouterImpl();
        r2.load(config(4, "R2").getLogicalRouters().iterator().next(), null);
        RouterServiceJMX service = new RouterServiceJMX(r2);
        service.init("Test", "R2");
        assertEquals("R2", await(() -> handler.getLogicalRouter(4)).getRouterName());
        service.stopService();
        // Waits up to about 10 s for the handler to notice the removal.
        for (int i = 0; i < 200 && handler.getLogicalRouter(4) != null; i++) {
            Thread.sleep(50);
        }
        assertNull(handler.getLogicalRouter(4));
        handler.dispose();
    }

    /** J8: the discovery reports the router found, then its crosspoint and label changes. */
    @Test
    public void discoveryReportsRoutersCrosspointsAndLabels() throws Exception {
        RouterDiscoveryKx discovery = new RouterDiscoveryKx();
        BlockingQueue<RouterInterface> added = new LinkedBlockingQueue<RouterInterface>();
        BlockingQueue<int[]> changes = new LinkedBlockingQueue<int[]>();
        BlockingQueue<RouterInterface> labels = new LinkedBlockingQueue<RouterInterface>();
        discovery.addListener(new RouterDiscoveryListener() {
            public void routerAdded(RouterInterface router) {
                added.add(router);
            }

            public void routerRemoved(RouterInterface router) {
            }

            public void routerError(RouterInterface router) {
            }
        });
        discovery.addCrosspointListener(new CrosspointListener() {
            public void changeCrosspoint(RouterInterface router, int levelId, int output, int oldInput, int newInput, long timestamp) {
                changes.add(new int[] {levelId, output, oldInput, newInput});
            }
        });
        discovery.addLabelUpdateListener(new LabelUpdateListener() {
            public void destinationLabelsUpdated(RouterInterface router) {
            }

            public void sourceLabelsUpdated(RouterInterface router) {
                labels.add(router);
            }

            public void destinationAliasesUpdated(RouterInterface router) {
            }

            public void sourceAliasesUpdated(RouterInterface router) {
            }
        });
        // The first router reported is expected to be R1. The same object must be returned by name
        // and by matrix ID, and its type string reflects the 4x4 size.
        RouterKx router = (RouterKx) added.poll(10, TimeUnit.SECONDS);
        assertNotNull(router);
        assertEquals("Router 4x4", router.routerType);
        assertSame(router, discovery.getRouter("R1"));
        assertSame(router, discovery.getRouter(3));

        // Reads the current input of destination 3 on level 0 first, then sets 2 if it is 1 and 1
        // otherwise, so the change is always a real one. For example, old input 0 gives new input
        // 1, and the reported change is level 0, output 3, old 0, new 1.
        int old = r1.getCrosspointStatus(3)[0];
        r1.setCrosspoints(old == 1 ? 2 : 1, 3, new int[] {0});
        int[] change = changes.poll(5, TimeUnit.SECONDS);
        assertEquals(Arrays.asList(0, 3, old, old == 1 ? 2 : 1),
                Arrays.asList(change[0], change[1], change[2], change[3]));
        synchronized (router) { // the discovery stores the new input once its listeners are told
            assertEquals(change[3], router.statuses[0][3]);
        }

        // Source label 1 on level 0; the label listener receives the same router object, whose
        // cached sourceLabels already hold the new text.
        r1.setSourceLabel(0, 1, "CAM 2");
        assertSame(router, labels.poll(5, TimeUnit.SECONDS));
        assertEquals("CAM 2", router.sourceLabels[0][1]);
        discovery.dispose();
    }
}
