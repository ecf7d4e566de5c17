/*
 * Checks what AudioOutManager does at start and when cascade events arrive. launch() stores four
 * calibration pcodes as beans of card OUT, takes a mark on the shared cards history, and starts
 * the manager. It then registers a JDK proxy under the manager's MBean name, whose
 * handleCascadeAudioEvent records each event in forwarded. The tests read the manager's mapping,
 * volumes and modes, and compare the commands in the cards history after a mark. The static fields
 * carry this state from launch() into both tests.
 */
package com.briberia.adapters.agent.audioout;

import static com.briberia.adapters.agent.audioout.AudioOutFixture.OUT;
import static com.briberia.adapters.agent.audioout.AudioOutFixture.IN_SLOT;
import static com.briberia.adapters.agent.audioout.AudioOutFixture.S;
import static com.briberia.adapters.agent.audioout.AudioOutFixture.hard;
import static com.briberia.adapters.agent.audioout.AudioOutFixture.await;
import static com.briberia.adapters.agent.audioout.AudioOutFixture.cards;
import static com.briberia.adapters.agent.audioout.AudioOutFixture.in;
import static com.briberia.adapters.agent.audioout.AudioOutFixture.out;
import static com.briberia.adapters.agent.audioout.AudioOutFixture.sent;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Proxy;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.management.MBeanNotificationInfo;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.briberia.adapters.agent.audioout.VolumeControler.Mode;
import com.briberia.adapters.agent.audioout.cascade.CascadeAudioEvent;
import com.briberia.adapters.agent.audioout.cascade.CascadeAudioEvent.EventType;
import com.briberia.adapters.agent.spi.AgentLauncher;
import com.briberia.commons.management.MBeanUtils;
import com.briberia.monako.command.PCode;
import com.briberia.monako.command.dictionary.PCodeHelper;
import com.briberia.monako.command.dictionary.SetAudioMonitoringSource;
import com.briberia.monako.dao.DAOManager;
import com.briberia.monako.data.bean.BeanClassEnum;
import com.briberia.monako.data.bean.BinaryHolder;
import com.briberia.monako.data.bean.calibration.CalibrationBean;
import com.briberia.monako.data.bean.head.HeadBean;

/**
 * A manager started by hand after the calibration agents, over calibration beans stored before,
 * on a frame whose heads of slot S span a wall with frame "wall2": head 0 is shown by master then
 * wall2, head 1 by wall2 then master. wall2's manager is a recorder at this machine's address.
 */
public class AudioOutRestoreAndCascadeTest {
    /**
     * Ids of heads 0 and 1 of slot S, used both as head property keys and as the head ids of each
     * frame:head pair in launch().
     */
    static final int HEAD0 = HeadBean.getHeadID(S, 0);
    static final int HEAD1 = HeadBean.getHeadID(S, 1);
    /**
     * A copy-on-write list, because the proxy adds events on whichever thread calls it while the
     * test thread polls the list in await.
     */
    static final List<CascadeAudioEvent> forwarded = new CopyOnWriteArrayList<CascadeAudioEvent>();
    static AgentLauncher launcher;
    static AudioOutManager manager;
    static boolean registered;
    /**
     * Size of the cards history just before the manager starts, so the first test sees only the
     * commands that start() sent.
     */
    static int mark;

    @BeforeClass
    public static void launch() throws Exception {
        // Each head property lists frame:head pairs in chain order, which puts master ahead of
        // wall2 for head 0 and behind it for head 1.
        launcher = AudioOutFixture.launch(new String[] {".calibration."}, "frame.wall2=127.0.0.1",
                "head." + HEAD0 + "=master:" + HEAD0 + ",wall2:" + HEAD0,
                "head." + HEAD1 + "=wall2:" + HEAD1 + ",master:" + HEAD1);
        // Head 0 monitors embedded audio 3 of video 2 of the card in hard slot S+21 at volume 50000.
        // Device 152 and register 40 are not volumes.
        store("SET_AUDIO_MONITORING_SOURCE DestinationSlotId=" + (hard(S))
                + " Head_no=0 Source_slot_id=" + (hard(IN_SLOT)) + " Source_type=0 Source_video_id=1 Source_aes_id=2");
        // Device 150 register 4 is the DAC volume that VolumeControlerImpl writes for head 0, so
        // this value becomes head 0's restored volume.
        store("SET_DEVICE_REGISTER DestinationSlotId=" + (hard(S)) + " DeviceId=150 RegisterId=4 Value=50000");
        // The restore must skip these two registers: otherwise head 0 would not keep 50000, and
        // head 1 would get a mode instead of null.
        store("SET_DEVICE_REGISTER DestinationSlotId=" + (hard(S)) + " DeviceId=152 RegisterId=4 Value=60000");
        store("SET_DEVICE_REGISTER DestinationSlotId=" + (hard(S)) + " DeviceId=151 RegisterId=40 Value=7");
        // Taken after the stores, since storing beans goes through the DAO and executes nothing on
        // the cards.
        mark = cards.getExecuted().size();
        manager = new AudioOutManager();
        manager.start();
        // Read before the proxy is registered under the same name, so it reflects the manager's
        // own registration in start().
        registered = MBeanUtils.isRegistered(AudioOutManagerMBean.MBEAN_NAME);
        Object wall2 = Proxy.newProxyInstance(AudioOutManagerMBean.class.getClassLoader(),
                new Class<?>[] {AudioOutManagerMBean.class}, (proxy, method, args) -> {
                    if (method.getName().equals("handleCascadeAudioEvent")) {
                        forwarded.add((CascadeAudioEvent) args[0]);
                    }
                    // getNotificationInfo answers an empty array; every other call,
                    // handleCascadeAudioEvent included, returns null.
                    return method.getName().equals("getNotificationInfo") ? new MBeanNotificationInfo[0] : null;
                });
        MBeanUtils.registerMBean(wall2, AudioOutManagerMBean.MBEAN_NAME, AudioOutManagerMBean.class);
    }

    /**
     * Parses a command line and saves it as a type-1 calibration bean of card OUT, keyed by the
     * pcode key, with the pcode binary in a BinaryHolder, so start() can read it back.
     */
    static void store(String line) throws Exception {
        PCode pcode = PCodeHelper.parse(line);
        CalibrationBean bean = new CalibrationBean();
        bean.setUUID(CalibrationBean.getBeanUUID(pcode.getKey(), OUT));
        bean.setType(1);
        BinaryHolder holder = new BinaryHolder();
        holder.setBinaryData(pcode.getBinary().array());
        bean.setPcode(holder);
        DAOManager.getFactory().getBeanDAO(BeanClassEnum.CALIBRATION).create(bean);
    }

    @AfterClass
    public static void shutdown() {
        launcher.shutdown();
    }

    @Test
    public void startRestoresTheStoredMappingAndVolumesWithoutSendingTheMapping() throws Exception {
        assertTrue(registered);
        // Source_video_id=1 and Source_aes_id=2 are counted from zero, which gives video 2,
        // embedded audio 3: the input av2/ea3.
        assertEquals(in("av2/ea3"), manager.getCurrentAudioMonitoringMapping().get(out(S, 0)));
        assertEquals(50000, manager.getVolume(out(S, 0)));
        assertEquals(Mode.NORMAL, manager.getMode(out(S, 0)));
        // Nothing stored for head 1 sets a volume, so it has no mode at all, not a default one.
        assertNull(manager.getMode(out(S, 1)));
        // The mapping is restored only in the manager's state: no SetAudioMonitoringSource may
        // appear among the commands sent since mark.
        for (PCode p : cards.getExecuted().subList(mark, cards.getExecuted().size())) {
            assertTrue(p.toCommandLineString(), !(p instanceof SetAudioMonitoringSource));
        }
    }

    @Test
    public void cascadeEventsSetTheCascadeInputAndASetGoesOnToTheNextFrame() throws Exception {
        // History size before the event, so sent() below picks up only the commands the event
        // caused.
        int from = cards.getExecuted().size();
        manager.handleCascadeAudioEvent(new CascadeAudioEvent(EventType.SET, S, 1));
        // Awaited rather than asserted at once, because the forwarded event may reach the proxy on
        // another thread.
        await("the forwarded set", () -> !forwarded.isEmpty());
        assertEquals("SET slot " + S + " head 1", forwarded.get(0).toString());
        // The expected input is the CascadeAudioIn port of head 1 of the card under ROOT at S - 1.
        String cascadeIn = AudioOutFixture.ROOT + (S - 1) + "/card/head:1/port:CascadeAudioIn";
        assertEquals(cascadeIn, manager.getCurrentAudioMonitoringMapping().get(out(S, 1)));
        SetAudioMonitoringSource sentSet = sent(SetAudioMonitoringSource.class, hard(S), from).get(0);
        // The cascade input port: type 1, the head in the video field.
        assertEquals(1, sentSet.getSource_type());
        // With source type 1, the video field holds the head number, here 1.
        assertEquals(1, sentSet.getSource_video_id());

        // Cleared so the size checked below counts only the events that follow.
        forwarded.clear();
        // Moving head 1 to a local input first means the await below passes only once the RESET
        // has put the cascade input back.
        manager.assignAudioOut(in("au1"), out(S, 1));
        manager.handleCascadeAudioEvent(new CascadeAudioEvent(EventType.RESET, S, 1));
        await("the reset input", () -> cascadeIn.equals(manager.getCurrentAudioMonitoringMapping().get(out(S, 1))));

        // A local change on head 0, ahead of wall2, resets wall2.
        manager.assignAudioOut(in("au1"), out(S, 0));
        // Waiting on the count lets both events land before their order is checked.
        await("the reset", () -> forwarded.size() == 2);
        assertEquals("SET slot " + S + " head 1", forwarded.get(0).toString());
        assertEquals("RESET slot " + S + " head 0", forwarded.get(1).toString());
    }
}
