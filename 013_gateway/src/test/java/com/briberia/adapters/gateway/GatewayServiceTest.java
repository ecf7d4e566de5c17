package com.briberia.adapters.gateway;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.lang.management.ManagementFactory;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.List;
import java.util.Map;

import javax.management.MBeanServer;
import javax.management.ObjectName;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.briberia.adapter.vroom.server.mbeans.LayoutManager;
import com.briberia.adapters.agent.spi.AgentLauncher;
import com.briberia.commons.lang.ServiceException;
import com.briberia.monako.dao.BeanDAO;
import com.briberia.monako.dao.DAOManager;
import com.briberia.monako.dao.NotFoundException;
import com.briberia.monako.data.bean.Bean;
import com.briberia.monako.data.bean.BeanClassEnum;
import com.briberia.monako.data.bean.channel.ChannelBean;
import com.briberia.monako.generic.alarms.AlarmDispatcherMBean;

/**
 * The gateway as conf/ starts it, with the display server and alarm stand-ins, over the rooms, layouts and users the
 * program ships (rooms-data.sql): room Studio with layouts Main and Quad and the zone Wall.
 */
public class GatewayServiceTest {
    static final String RUN = String.valueOf(System.nanoTime() % 100000000);
    static final String LOGIN = "<openID>gateway://%s@system1/%s</openID>";
    static final MBeanServer server = ManagementFactory.getPlatformMBeanServer();
    static AgentLauncher launcher;

    @BeforeClass
    public static void launch() throws Exception {
        launcher = GatewayFixture.launch(List.of(), ".vroom.", ".gsmplugin.", ".gateway.");
    }

    @AfterClass
    public static void shutdown() {
        launcher.shutdown();
    }

    /** G1-G4: the agent's MBean, one reply a line, stop closing the sessions and the port, start needing a port. */
    @Test
    public void startsServesAndStops() throws Exception {
        GatewayService gateway = (GatewayService) GatewayService.getInstance();
        ObjectName name = new ObjectName(GatewayServiceMBean.MBEAN_NAME);
        try (GatewayFixture client = new GatewayFixture()) {
            assertEquals("<kRoomList>", client.send("<getKRoomList></getKRoomList>").substring(0, 11));
            assertEquals(GatewayFixture.PORT, server.getAttribute(name, "Port"));
            assertEquals(Boolean.TRUE, server.getAttribute(name, "Started"));
            GatewayFixture.await("one session", () -> gateway.getActiveCount() == 1 ? gateway : null);
            assertEquals(1, server.getAttribute(name, "ActiveCount"));
            try {
                gateway.init(Map.of("port", "5556"));
                fail("started twice");
            } catch (ServiceException e) {
                assertEquals("Already started", e.getMessage());
            }

            gateway.stop();
            assertNull(client.in.readLine());
            assertFalse(server.isRegistered(name));
            assertEquals(0, gateway.getActiveCount());
            try (ServerSocket free = new ServerSocket()) {
                free.bind(new InetSocketAddress("127.0.0.1", GatewayFixture.PORT));
            }
        }
        try {
            gateway.init(Map.of());
            fail("no port");
        } catch (ServiceException e) {
            assertEquals("XMLGateway must get a port param", e.getMessage());
        }
        gateway.start(new String[] {"port=" + GatewayFixture.PORT});
        try (GatewayFixture client = new GatewayFixture()) {
            assertTrue(client.await("<getKRoomList></getKRoomList>").contains("Studio"));
        }
    }

    /** G5: a line the parser cannot take, an unknown command and a failing one get a nack; the next line is served. */
    @Test
    public void badLinesGetANack() throws Exception {
        try (GatewayFixture client = new GatewayFixture()) {
            assertTrue(client.send("<getKRoomList></getKRoomList>").startsWith("<kRoomList>"));
            assertEquals("<nack/>", client.send("getKRoomList"));
            assertEquals("<nack/>", client.send("<noSuchCommand></noSuchCommand>"));
            assertEquals("<nack/>", client.send("<getKLayout></getKLayout>"));
            assertEquals("<nack/>", client.send("<getKLayout>set a=\"</getKLayout>"));
            assertEquals("<nack/>", client.send("<noSuchCommand></noSuchCommand>"));
            assertTrue(client.send("<getKRoomList></getKRoomList>").startsWith("<kRoomList>"));
        }
    }

    /** G14: a login opens the session's room (plain and MD5 credentials); others are refused; closeID ends it. */
    @Test
    public void loginOpensTheRoom() throws Exception {
        try (GatewayFixture client = new GatewayFixture()) {
            assertEquals("<nack/>", client.send("<getKRoom></getKRoom>"));
            assertEquals("<ack/>", client.send(String.format(LOGIN, "guest:guest", "Studio")));
            assertEquals("<kRoom>Studio</kRoom>", client.send("<getKRoom></getKRoom>"));
            assertTrue(client.send("<getKLayoutList></getKLayoutList>").startsWith("<kLayoutList>Main.kg2 Quad.kg2"));
            assertEquals("<ack/>", client.send("<closeID></closeID>"));
            assertEquals("<nack/>", client.send("<getKRoom></getKRoom>"));

            assertEquals("<ack/>", client.send(String.format(LOGIN, "operator:operator", "Studio")));
            assertEquals("<nack/>", client.send(String.format(LOGIN, "guest:guest", "Control")));
            assertEquals("<nack/>", client.send(String.format(LOGIN, "guest:guest", "NoRoom")));
            assertEquals("<nack/>", client.send(String.format(LOGIN, "guest:guest", "Studio").replace("system1", "other")));
            assertEquals("<nack/>", client.send("<openID>other://guest:guest@system1/Studio</openID>"));
            assertEquals("<nack/>", client.send(String.format(LOGIN, "guest:wrong", "Studio")));
            assertEquals("<kRoom>Studio</kRoom>", client.send("<getKRoom></getKRoom>"));
        }
    }

    /** G6-G10: the present commands answer from the shipped rooms and layouts; an unknown layout gets a nack. */
    @Test
    public void layoutsAreReadByName() throws Exception {
        try (GatewayFixture client = new GatewayFixture()) {
            assertTrue(client.send("<getKLayoutList></getKLayoutList>").contains("Studio/Main.kg2 Studio/Quad.kg2"));
            assertEquals("<MultiHeadLayoutBean actions=\"ShowClock SwapSources\" roomUUID=\"room-studio\"/>",
                    client.send("<getKLayout>Studio/Main.kg2</getKLayout>"));
            assertEquals("<nack/>", client.send("<getKLayout>Studio/Nothing.kg2</getKLayout>"));
            assertEquals("<HeadLessLayoutBean/>", client.send("<getKFullScreenLayout>Studio/Wall/Single.kg2</getKFullScreenLayout>"));
            assertEquals("<HeadThumbnailBean image=\"iVBORw0KGgo=\"/>",
                    client.send("<getKFullScreenLayoutThumbnail>Studio/Wall/Single</getKFullScreenLayoutThumbnail>"));
            assertEquals("<kFullScreenLayoutList>Single.kg2 Split.kg2</kFullScreenLayoutList>",
                    client.send("<getKFullScreenLayoutList>Studio/Wall</getKFullScreenLayoutList>"));
        }
    }

    /** Showing and saving layouts, full-screen layouts and channels changes what the getters report. */
    @Test
    public void layoutsAreShownAndSaved() throws Exception {
        BeanDAO<Bean> layouts = DAOManager.getFactory().getBeanDAO(BeanClassEnum.LAYOUT);
        BeanDAO<ChannelBean> channels = DAOManager.getFactory().getBeanDAO(BeanClassEnum.CHANNEL);
        ChannelBean channel = new ChannelBean();
        channel.setFriendlyName("Camera " + RUN);
        channels.create(channel);
        try (GatewayFixture client = new GatewayFixture()) {
            assertEquals("<ack/>", client.send("<setKCurrentLayout>Studio/Quad.kg2</setKCurrentLayout>"));
            assertEquals("<kCurrentLayout>name=\"Quad.kg2\"</kCurrentLayout>", client.send("<getKCurrentLayout>Studio</getKCurrentLayout>"));
            assertEquals("<nack/>", client.send("<setKCurrentLayout>Studio/Nothing</setKCurrentLayout>"));

            assertEquals("<nack/>", client.send("<getKCurrentFullScreenLayout>Studio/Wall</getKCurrentFullScreenLayout>"));
            assertEquals("<ack/>", client.send("<setKCurrentFullScreenLayout>Studio/Wall/Split.kg2</setKCurrentFullScreenLayout>"));
            assertEquals("<kCurrentFullScreenLayout>name=\"Split.kg2\"</kCurrentFullScreenLayout>",
                    client.send("<getKCurrentFullScreenLayout>Studio/Wall</getKCurrentFullScreenLayout>"));
            assertEquals("<ack/>", client.send("<setKHideFullScreenLayout>Studio/Wall</setKHideFullScreenLayout>"));
            assertEquals("<nack/>", client.send("<getKCurrentFullScreenLayout>Studio/Wall</getKCurrentFullScreenLayout>"));

            assertEquals("<ack/>", client.send("<setKChannel>set room=\"Studio\" widget=\"Tile1\" channel=\"Camera " + RUN
                    + "\"</setKChannel>"));
            assertEquals("<kChannel>Camera " + RUN + "</kChannel>", client.send("<getKChannel>Studio/Tile1</getKChannel>"));
            assertEquals("<nack/>", client.send("<setKChannel>set room=\"Studio\" widget=\"Tile1\" channel=\"none\"</setKChannel>"));

            assertEquals("<ack/>", client.send("<setKCurrentLayout>Studio/Main</setKCurrentLayout>"));
            assertEquals("<ack/>", client.send("<setKSaveLayout>Studio/Saved" + RUN + ".kg2</setKSaveLayout>"));
            assertEquals("<kCurrentLayout>name=\"Saved" + RUN + ".kg2\"</kCurrentLayout>",
                    client.send("<getKCurrentLayout>Studio</getKCurrentLayout>"));
            assertEquals("<MultiHeadLayoutBean actions=\"ShowClock SwapSources\" roomUUID=\"room-studio\"/>",
                    client.send("<getKLayout>Studio/Saved" + RUN + "</getKLayout>"));
        } finally {
            channels.delete(channel.getUUID());
            try {
                layouts.delete(layouts.getUUID("/room-studio", "Saved" + RUN));
            } catch (NotFoundException e) {
                // not saved
            }
        }
    }

    /** Actions, unlatch, timers, alarm groups, aspect ratio and resolution reach the display server. */
    @Test
    public void displaySettingsReachTheDisplayServer() throws Exception {
        try (GatewayFixture client = new GatewayFixture()) {
            assertEquals("<ack/>", client.send("<openID>gateway://guest:guest@system1/Studio</openID>"));
            assertEquals("<ack/>", client.send("<setKCurrentLayout>Main</setKCurrentLayout>"));
            assertEquals("<kActionList>ShowClock SwapSources</kActionList>", client.send("<getKActionList></getKActionList>"));
            assertEquals("<ack/>", client.send("<setKFireAction>ShowClock</setKFireAction>"));
            assertEquals("<nack/>", client.send("<setKFireAction>Nothing</setKFireAction>"));
            assertEquals("<ack/>", client.send("<setKUnlatch></setKUnlatch>"));
            assertEquals("<nack/>", client.send("<setKTimerTrigger>set timerName=\"T" + RUN + "\" trigger=\"start\"</setKTimerTrigger>"));
            assertEquals("<ack/>", client.send("<setKTimer>set timerName=\"T" + RUN + "\" timerMode=\"down\" presetTime=\"00:10:00\"</setKTimer>"));
            assertEquals("<ack/>", client.send("<setKTimer2>set TimerName=\"T" + RUN + "\" EndMode=\"stop\"</setKTimer2>"));
            assertEquals("<ack/>", client.send("<setKTimerTrigger>set timerName=\"T" + RUN + "\" trigger=\"start\"</setKTimerTrigger>"));
            assertEquals("<ack/>", client.send("<setKDisableAlarmGroup>Audio</setKDisableAlarmGroup>"));
            assertEquals("<ack/>", client.send("<setKToggleAspectRatio>Tile2</setKToggleAspectRatio>"));
            assertEquals("<ack/>", client.send("<setKResolution>set head=\"Left\" resolution=\"1920x1080\"</setKResolution>"));
        }
        Map<String, String> settings = LayoutManager.getInstance().getRoomSettings("room-studio");
        assertEquals("1", settings.get("action.ShowClock"));
        assertTrue(Integer.parseInt(settings.get("unlatch")) > 0);
        String timer = "timer.T" + RUN + ".";
        assertEquals(List.of("down", "00:10:00", "stop", "running"), List.of(settings.get(timer + "timerMode"),
                settings.get(timer + "presetTime"), settings.get(timer + "endMode"), settings.get(timer + "state")));
        assertEquals("disabled", settings.get("alarmGroup.Audio"));
        assertEquals("true", settings.get("aspectRatioToggled.Tile2"));
        assertEquals("1920x1080", settings.get("resolution.Left"));
    }

    /** G11: texts and statuses set by address reach the alarm service and are read back through the alarm proxy. */
    @Test
    public void textsAndStatusesReachTheAlarmService() throws Exception {
        String address = "Desk " + RUN;
        try (GatewayFixture client = new GatewayFixture()) {
            assertEquals("<nack/>", client.send("<getKDynamicText></getKDynamicText>"));
            assertEquals("<ack/>", client.send("<setKDynamicText>set address=\"" + address + "\" text=\"On &amp; air\"</setKDynamicText>"));
            assertEquals("<kDynamicText>On & air</kDynamicText>",
                    client.await("<getKDynamicText>get address=\"" + address + "\"</getKDynamicText>"));
            assertEquals("<ack/>", client.send("<setKStatusMessage>set address=\"" + address + "\" status=\"2\" text=\"late\"</setKStatusMessage>"));
            assertEquals("<nack/>", client.send("<setKStatusMessage>set address=\"" + address + "\" status=\"x\"</setKStatusMessage>"));
            AlarmDispatcherMBean alarms = javax.management.JMX.newMBeanProxy(server,
                    new ObjectName(AlarmDispatcherMBean.MBEAN_NAME), AlarmDispatcherMBean.class);
            String status = GatewayURIGenerator.getInstance().getURI("agent.gateway://local/", address, "status");
            assertEquals(Integer.valueOf(2), GatewayFixture.await("the status", () -> alarms.getState(status, "status")));
            assertEquals("<parameterInfo>address=\"" + address + "\" text=\"On & air\" status=\"2\" message=\"late\"</parameterInfo>",
                    client.send("<getParameterInfo>get address=\"" + address + "\"</getParameterInfo>"));
        }
    }
}
