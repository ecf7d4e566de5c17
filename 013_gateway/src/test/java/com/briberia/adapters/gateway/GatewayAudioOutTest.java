package com.briberia.adapters.gateway;

import static org.junit.Assert.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.briberia.adapters.agent.spi.AgentLauncher;
import com.briberia.monako.dao.BeanDAO;
import com.briberia.monako.dao.DAOManager;
import com.briberia.monako.data.bean.Bean;
import com.briberia.monako.data.bean.BeanClassEnum;
import com.briberia.monako.data.bean.user.UserContextBean;

/**
 * The audio-out commands with the audio-out manager as the program runs it, on a frame of the test's own: an output
 * card in logical slot S, an input card in S+1 (hard slots 20 above), S drawn at random so that runs sharing the
 * database keep apart. A user of the test listens to head 0 of the output card in room Studio.
 */
public class GatewayAudioOutTest {
    static final long RUN = System.nanoTime() % 100000000;
    static final int S = 6 + (int) (RUN % 10);
    static final String OUT = "GO" + RUN;
    static final String IN = "GI" + RUN;
    static final String ROOT = "miranda.monako.daq://local/data/master/";
    static final BeanDAO<UserContextBean> users = DAOManager.getFactory().getBeanDAO(BeanClassEnum.USER_CONTEXT);
    static final BeanDAO<Bean> calibrations = DAOManager.getFactory().getBeanDAO(BeanClassEnum.CALIBRATION);
    static AgentLauncher launcher;
    static UserContextBean user = new UserContextBean();
    static UserContextBean inRoom = new UserContextBean();

    @BeforeClass
    public static void launch() throws Exception {
        Path equipment = Files.createTempFile("equipment", ".properties");
        Files.write(equipment, List.of("uri=miranda.monako.daq://local", "frames=master",
                "frame.master=" + S + ":" + (S + 20) + ":" + OUT + "," + (S + 1) + ":" + (S + 21) + ":" + IN,
                "card." + OUT + ".heads=2", "card." + OUT + ".ports=Analog%20AES%20Audio%20Out",
                "card." + IN + ".cardware=input-card-models", "card." + IN + ".videos=2",
                "card." + IN + ".embeddedAudios=4", "card." + IN + ".audios=2", "catalog.frame=Frame"));
        launcher = GatewayFixture.launch(List.of("com.briberia.monako.daq.equipment=" + equipment,
                "com.briberia.commons.lang.NativeInfo.currentOutputCardId=" + OUT), ".calibration.", ".audioout.",
                ".vroom.", ".gateway.");
        user.setPath("/");
        user.setFriendlyName("user" + RUN);
        user.setPreference("credentials", "pw");
        users.create(user);
        inRoom.setPath("/" + user.getUUID());
        inRoom.setFriendlyName("room-studio");
        inRoom.setPreference("permissions", "GATEWAYACCESS");
        inRoom.setAudioOut(ROOT + (S - 1) + "/card/head:0/port:Analog%20AES%20Audio%20Out");
        users.create(inRoom);
    }

    @AfterClass
    public static void shutdown() {
        launcher.shutdown();
        users.delete(inRoom.getUUID());
        users.delete(user.getUUID());
        for (Bean bean : calibrations.getAllBeans()) {
            if (bean.getUUID().endsWith("." + OUT) || bean.getUUID().endsWith("." + IN)) {
                calibrations.delete(bean.getUUID());
            }
        }
    }

    /** G12: the setters change the source, volume and mode of the user's output, as the getters then report. */
    @Test
    public void settersChangeWhatTheGettersReport() throws Exception {
        try (GatewayFixture client = new GatewayFixture()) {
            assertEquals("<nack/>", client.send("<getKAudioOut></getKAudioOut>"));
            assertEquals("<ack/>", client.send("<openID>gateway://user" + RUN + ":pw@system1/Studio</openID>"));
            assertEquals("<kAudioOut>Type=\"NONE\"</kAudioOut>", client.send("<getKAudioOut></getKAudioOut>"));

            assertEquals("<ack/>", client.send("<setKAudioOut>set Type=\"EMBEDDED\" Input=\"2\" Group=\"2\" AES=\"1\"</setKAudioOut>"));
            assertEquals("<kAudioOut>Type=\"EMBEDDED\" Input=\"2\" Group=\"2\" AES=\"1\"</kAudioOut>",
                    client.send("<getKAudioOut></getKAudioOut>"));
            assertEquals("<ack/>", client.send("<setKAudioOut>set Type=\"AUDIOCARD\" Input=\"2\"</setKAudioOut>"));
            assertEquals("<kAudioOut>Type=\"AUDIOCARD\" Input=\"2\"</kAudioOut>", client.send("<getKAudioOut></getKAudioOut>"));
            assertEquals("<nack/>", client.send("<setKAudioOut>set Type=\"AUDIOCARD\" Input=\"65\"</setKAudioOut>"));

            assertEquals("<ack/>", client.send("<setKAudioOutVolume>90000</setKAudioOutVolume>"));
            assertEquals("<ack/>", client.send("<setKAudioOutVolume>-10000</setKAudioOutVolume>"));
            assertEquals("<kAudioOutVolume>80000</kAudioOutVolume>", client.send("<getKAudioOutVolume></getKAudioOutVolume>"));
            assertEquals("<ack/>", client.send("<setKAudioOutMode>MUTE</setKAudioOutMode>"));
            assertEquals("<kAudioOutMode>MUTE</kAudioOutMode>", client.send("<getKAudioOutMode></getKAudioOutMode>"));
            assertEquals("<nack/>", client.send("<setKAudioOutMode>LOUD</setKAudioOutMode>"));
        }
    }
}
