/*
 * Saves a router configuration and system graph through RouterAgent, then launches the test
 * program with a frame of two cards. The test drives the KX logical router and checks each
 * crosspoint in several places: the internal router manager over JMX, R1's status, the KX status
 * table in the database, and again after a restart of the router agent. Helpers create channel
 * beans, poll for results that arrive asynchronously, and read one router card output.
 */
package com.briberia.adapters.agent.router;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.function.Supplier;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import javax.management.JMX;
import javax.management.ObjectName;
import javax.management.remote.JMXConnectorFactory;

import org.junit.Test;

import com.briberia.adapters.agent.router.monitorwall.MonitorWallEquipment;
import com.briberia.adapters.agent.router.monitorwall.MonitorWallEquipmentData;
import com.briberia.adapters.agent.routercard.driver.Crosspoint;
import com.briberia.adapters.agent.routercard.driver.Destination;
import com.briberia.adapters.agent.routercard.driver.InternalRouterManagerMBean;
import com.briberia.adapters.agent.routercard.driver.Source;
import com.briberia.adapters.agent.routercard.equipment.KXIRuntimeEquipment;
import com.briberia.adapters.agent.routercard.equipment.KXORouterRuntimeEquipment;
import com.briberia.adapters.agent.spi.AgentLauncher;
import com.briberia.adapters.agent.spi.TestLaunch;
import com.briberia.commons.management.MBeanUtils;
import com.briberia.icontrol.routers.common.LogicalRouter;
import com.briberia.icontrol.routers.common.service.RouterManager;
import com.briberia.icontrol.routers.configurator.LogicalLevelData;
import com.briberia.icontrol.routers.configurator.LogicalRouterData;
import com.briberia.icontrol.routers.configurator.PhysicalPortData;
import com.briberia.icontrol.routers.configurator.RouterManagerData;
import com.briberia.icontrol.routers.configurator.RouterManagerSystemGraphData;
import com.briberia.icontrol.routers.system.PhysicalRouterLevelEquipmentData;
import com.briberia.icontrol.system.config.EquipmentData;
import com.briberia.icontrol.system.config.LinkData;
import com.briberia.icontrol.system.config.SystemGraphData;
import com.briberia.monako.dao.BeanDAO;
import com.briberia.monako.dao.DAOManager;
import com.briberia.monako.data.bean.BeanClassEnum;
import com.briberia.monako.data.bean.channel.ChannelBean;
import com.briberia.monako.data.bean.channel.ChannelItemBean;
import com.briberia.monako.data.bean.channel.LevelBean;
import com.briberia.monako.data.bean.router.KXRouterStatusTableBean;

/**
 * The program with the router agent, the input manager, the calibration agents and the internal router
 * manager: router R1 (level 0, outputs cabled to the videos av1 and av2 of the input card in hard slot 1)
 * and the KX router, whose sources are two channels and whose destinations are the outputs of the router
 * card in hard slot 4 and the first output of the monitor wall.
 */
public class KXRouterTest {

    /**
     * The input card in hard slot 1; channels name its videos as CARD + "/avN".
     */
    static final String CARD = "miranda.monako.daq://local/data/master/1/card";

    /**
     * The router card in hard slot 4, whose OUT.0 and OUT.1 are KX destinations.
     */
    static final String ROUTER_CARD = "miranda.monako.daq://local/data/master/4/card";

    /**
     * The UUID of R1's physical level equipment, used in R1's mappings and in the graph links.
     */
    static final String R1_LEVEL = "PhysicalRouterLevel.local.0";

    /**
     * Stores a channel with a random UUID. When videoLevel is not null, the channel gets one item
     * naming the video; otherwise it has no item. The UUID is returned to serve as a port ID.
     */
    private static String channel(String videoLevel, String video) {
        ChannelBean channel = new ChannelBean();
        channel.setUUID(UUID.randomUUID().toString());
        if (videoLevel != null) {
            channel.addChannelItem(new ChannelItemBean(videoLevel, video));
        }
        DAOManager.getFactory().getBeanDAO(BeanClassEnum.CHANNEL).create(channel);
        return channel.getUUID();
    }

    private static void saveConfiguration() throws Exception {
        LevelBean video = new LevelBean();
        video.setUUID(UUID.randomUUID().toString());
        video.setDataType("video");
        DAOManager.getFactory().getBeanDAO(BeanClassEnum.LEVEL).create(video);

        RouterManagerData config = new RouterManagerData("Routers");
        LogicalRouterData r1 = new LogicalRouterData(0, "R1", null, 8, 2);
        LogicalLevelData level = new LogicalLevelData(0, 8, 2);
        // The 8 sources map to IN.0 to IN.7 of R1's physical level.
        level.setSourceMappings(IntStream.range(0, 8).mapToObj(i -> new PhysicalPortData(R1_LEVEL, "IN." + i))
                .toArray(PhysicalPortData[]::new));
        level.setDestMappings(new PhysicalPortData[] {new PhysicalPortData(R1_LEVEL, "OUT.0"), new PhysicalPortData(R1_LEVEL, "OUT.1")});
        r1.getLevels().add(level);
        config.getLogicalRouters().add(r1);
        LogicalRouterData kx = new LogicalRouterData(1, "KX Router", LogicalRouterImpl.class.getName(), 3, 3);
        LogicalLevelData kxLevel = new LogicalLevelData(0, 3, 3);
        // KX sources are three channels. Source 0 shows R1's source 3, source 1 has no video, and
        // source 2 shows av2 of the input card.
        kxLevel.setSourceMappings(new PhysicalPortData[] {new PhysicalPortData(MonitorWallEquipment.UUID,
            channel(video.getUUID(), "agent.9000://local/R1/level0/source3/video")), new PhysicalPortData(MonitorWallEquipment.UUID, channel(null, null)),
            new PhysicalPortData(MonitorWallEquipment.UUID, channel(video.getUUID(), CARD + "/av2"))});
        // KX destinations 0 and 1 are the router card outputs; destination 2 is the monitor wall's
        // OUT.0.
        kxLevel.setDestMappings(new PhysicalPortData[] {new PhysicalPortData(ROUTER_CARD, "OUT.0"), new PhysicalPortData(ROUTER_CARD, "OUT.1"),
            new PhysicalPortData(MonitorWallEquipment.UUID, "OUT.0")});
        kx.getLevels().add(kxLevel);
        config.getLogicalRouters().add(kx);

        SystemGraphData graph = new SystemGraphData();
        // The physical level 0 of "local", with 8 inputs and 2 outputs, whose UUID is R1_LEVEL.
        graph.getEquipment().add(new PhysicalRouterLevelEquipmentData("local", 0, 8, 2));
        EquipmentData inputCard = new EquipmentData(CARD, KXIRuntimeEquipment.TYPE);
        inputCard.setProperty("slot", 1);
        inputCard.setProperty("inputs", 8);
        EquipmentData routerCard = new EquipmentData(ROUTER_CARD, KXORouterRuntimeEquipment.TYPE);
        routerCard.setProperty("slot", 4);
        routerCard.setProperty("outputs", 2);
        graph.getEquipment().addAll(Arrays.asList(inputCard, routerCard, new MonitorWallEquipmentData(2)));
        // R1's OUT.0 is cabled to port:v1 and OUT.1 to port:v2, so routing through R1 output 0
        // reaches av1.
        graph.getLinks().add(new LinkData(R1_LEVEL, "OUT.0", CARD, "port:v1"));
        graph.getLinks().add(new LinkData(R1_LEVEL, "OUT.1", CARD, "port:v2"));
        new RouterAgent().save(new RouterManagerSystemGraphData(config, graph, null));
    }

    /**
     * Polls up to 300 times, 50 ms apart (about 15 s), then returns the last value, so a failing
     * assertEquals shows what was seen.
     */
    private static <T> T await(Supplier<T> value, T expected) throws InterruptedException {
        for (int i = 0; i < 300 && !expected.equals(value.get()); i++) {
            Thread.sleep(50);
        }
        return value.get();
    }

    /** The source at output 1 of the router card, as the internal router manager holds it. */
    private static String cardSource(InternalRouterManagerMBean manager) {
        Crosspoint crosspoint = manager.getCrosspoint(new Destination(4, 1));
        // "none" stands for both no crosspoint and no source, and serves as an expected value
        // below.
        return crosspoint == null || crosspoint.getSource() == null ? "none" : crosspoint.getSource().toString();
    }

    /** J10: a KX crosspoint gets its router source from the input manager onto the router card, is replayed at the next start, a channel without video frees the card output, and one on a frame input gets that input of its card. */
    @Test
    public void kxCrosspointsReachTheRouterCard() throws Exception {
        RouterTestDatabase.use();
        System.setProperty("com.briberia.adapters.inputmanager.reconnectDelay", "300");
        saveConfiguration();
        // The card.75 entities string is built as eight video entities, v1 to v8.
        AgentLauncher launcher = TestLaunch.launch(List.of("uri=miranda.monako.daq://local", "frames=master",
                "frame.master=2:1:75,5:4:32", "card.75.video.format=_1080i_59_94Hz", "card.75.entities="
                        + IntStream.rangeClosed(1, 8).mapToObj(n -> "v" + n + ":video:" + n + ":0").collect(Collectors.joining(",")),
                "card.32.entities=xpoint:x_point:0:0"), ".calibration.", ".routercard.", "router.RouterAgent", "InputManagerServer");
        try {
            // A JMX proxy to the internal router manager on port 8084.
            InternalRouterManagerMBean manager = JMX.newMBeanProxy(JMXConnectorFactory.connect(MBeanUtils.getURL("127.0.0.1", "8084"))
                    .getMBeanServerConnection(), new ObjectName(InternalRouterManagerMBean.MBEAN_NAME), InternalRouterManagerMBean.class);
            // The expected source is compared as its string form.
            String av1 = new Source(1, 1).toString();

            LogicalRouter kx = RouterManager.getInstance().getLogicalRouter("KX Router");
            // Routes KX source 0 to destination 1. Channel 0 names R1's source 3, so R1 must route
            // 3 to its output 0, which is cabled to av1. The card's output 1 should then show av1.
            kx.setCrosspoints(0, 1, new int[] {0});
            assertEquals(av1, await(() -> cardSource(manager), av1));
            assertEquals(3, RouterManager.getInstance().getLogicalRouter("R1").getCrosspointStatus(0)[0]);
            assertEquals(0, kx.getCrosspointStatus(1)[0]);
            // Source 1 goes to destination 2, the wall, and destination 1 keeps source 0.
            kx.setCrosspoints(1, 2, new int[] {0});
            assertEquals(Arrays.asList(0, 1), Arrays.asList(kx.getCrosspointStatus(1)[0], kx.getCrosspointStatus(2)[0]));
            BeanDAO<KXRouterStatusTableBean> statuses = DAOManager.getFactory().getBeanDAO(BeanClassEnum.KX_ROUTER_STATUS_TABLE_BEAN);
            // Waits until the largest status at index 1 over all table beans is 0; -1 means no
            // bean exists yet.
            assertEquals(Integer.valueOf(0), await(() -> statuses.getAllBeans().stream().mapToInt(b -> b.getStatus(1)).max().orElse(-1), 0));

            // Changes the card output directly at the manager. The check after the restart can
            // therefore only pass if the router agent replays its saved crosspoint.
            manager.connect(-1, -1, 4, 1);
            RouterAgent agent = (RouterAgent) launcher.getAgents().stream().filter(a -> a instanceof RouterAgent).findFirst().get();
            agent.stop();
            agent.start(new String[0]);
            // Fetched again after the restart instead of reusing the earlier object.
            kx = RouterManager.getInstance().getLogicalRouter("KX Router");
            assertEquals(0, kx.getCrosspointStatus(1)[0]);
            assertEquals(av1, await(() -> cardSource(manager), av1));

            // Channel 1 has no video, so the card output is freed; "none" is expected right away,
            // without polling.
            kx.setCrosspoints(1, 1, new int[] {0});
            assertEquals("none", cardSource(manager));
            // The KX status still records source 1, even though nothing is routed.
            assertEquals(1, kx.getCrosspointStatus(1)[0]);

            // Channel 2 names av2 of the input card, so that card input goes straight to output 1
            // without passing through R1.
            kx.setCrosspoints(2, 1, new int[] {0});
            assertEquals(new Source(1, 2).toString(), cardSource(manager));
        } finally {
            // Shuts down in finally, so the agents stop even when an assertion fails.
            launcher.shutdown();
        }
    }
}
