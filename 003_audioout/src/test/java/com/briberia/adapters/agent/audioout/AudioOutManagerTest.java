/*
 * Starts the calibration, router, input manager and audio-out agents once through AudioOutFixture,
 * stores a user context with two room contexts under it, then drives the AudioOutManager through
 * its JMX proxy. Each check first takes the length of the card command history as a mark. It then
 * polls, with await for up to 15 s, for the pcodes sent after that mark to a hard slot. Tests
 * share one manager and database, so mappings and volumes set in one test stay in place for the
 * tests that run after it.
 */
package com.briberia.adapters.agent.audioout;

import static com.briberia.adapters.agent.audioout.AudioOutFixture.IN_SLOT;
import static com.briberia.adapters.agent.audioout.AudioOutFixture.S;
import static com.briberia.adapters.agent.audioout.AudioOutFixture.S2;
import static com.briberia.adapters.agent.audioout.AudioOutFixture.hard;
import static com.briberia.adapters.agent.audioout.AudioOutFixture.await;
import static com.briberia.adapters.agent.audioout.AudioOutFixture.cards;
import static com.briberia.adapters.agent.audioout.AudioOutFixture.in;
import static com.briberia.adapters.agent.audioout.AudioOutFixture.out;
import static com.briberia.adapters.agent.audioout.AudioOutFixture.sent;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.management.AttributeChangeNotification;
import javax.management.Notification;
import javax.management.NotificationListener;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.briberia.adapters.agent.audioout.VolumeControler.Mode;
import com.briberia.adapters.agent.audioout.data.AudioMonitoringDataImpl;
import com.briberia.adapters.agent.audioout.data.AudioMonitoringUriGenerator;
import com.briberia.adapters.agent.audioout.util.AudioOutFactory;
import com.briberia.adapters.agent.spi.AgentLauncher;
import com.briberia.adapters.inputmanager.remote.InputManagerClient;
import com.briberia.commons.lang.ServiceException;
import com.briberia.commons.util.URITreeNode;
import com.briberia.monako.command.dictionary.SetAudioMonitoringSource;
import com.briberia.monako.command.dictionary.SetDeviceRegister;
import com.briberia.monako.dao.BeanDAO;
import com.briberia.monako.dao.DAOManager;
import com.briberia.monako.daq.spi.DAQManager;
import com.briberia.monako.data.Audio;
import com.briberia.monako.data.Card;
import com.briberia.monako.data.Data;
import com.briberia.monako.data.DataClassEnum;
import com.briberia.monako.data.DataListener;
import com.briberia.monako.data.Video;
import com.briberia.monako.data.bean.BeanClassEnum;
import com.briberia.monako.data.bean.user.UserContextBean;
import com.briberia.monako.data.types.VideoFormats;
import com.briberia.monako.dsi.spi.DSIManager;

/**
 * The manager as the program runs it (AudioOutAgent after the calibration agents), driven over JMX
 * as the other agents do, through AudioOutFactory.
 */
public class AudioOutManagerTest {
    /**
     * Suffixed with the fixture's RUN value so the context names differ from one run to the next.
     */
    static final String USER = "user" + AudioOutFixture.RUN;
    static final String ROOM = "room" + AudioOutFixture.RUN;
    static final String OTHER_ROOM = "other" + ROOM;
    static final BeanDAO<UserContextBean> users = DAOManager.getFactory().getBeanDAO(BeanClassEnum.USER_CONTEXT);
    static AgentLauncher launcher;
    static AudioOutManagerMBean manager;

    @BeforeClass
    public static void launch() throws Exception {
        // Only agents whose class name contains one of these strings are started.
        launcher = AudioOutFixture.launch(new String[] {".calibration.", "RouterAgent", "InputManagerServer", ".audioout."});
        // A JMX proxy at the machine address from the fixture's settings, port 8084; every call
        // below goes over it as another agent's call would.
        manager = AudioOutFactory.getInstance();
        // The user listens to head 1 of slot S+2, and to head 0 in ROOM; OTHER_ROOM keeps no output.
        String user = store("/", USER, out(S2, 1));
        // store returns the new bean's UUID; the path "/" plus that UUID places the room contexts
        // under the user's context.
        store("/" + user, ROOM, out(S2, 0));
        // A null audio output means this room has none, so lookups for it fall back to the user's
        // own output.
        store("/" + user, OTHER_ROOM, null);
    }

    static String store(String path, String name, String audioOut) {
        UserContextBean bean = new UserContextBean();
        bean.setPath(path);
        bean.setFriendlyName(name);
        bean.setAudioOut(audioOut);
        // The UUID of the bean as the DAO created it.
        return users.create(bean).getUUID();
    }

    @AfterClass
    public static void shutdown() {
        launcher.shutdown();
    }

    /** Head, source slot, type, video and aes of the first monitoring command for the head since mark. */
    static String awaitMonitoring(int hardSlot, int head, int mark) throws InterruptedException {
        List<String> sent = new ArrayList<String>();
        // Entries are added only on the pass that returns true, because a false pass leaves the
        // list empty, so the result comes from one scan.
        await("the monitoring source", () -> {
            for (SetAudioMonitoringSource p : sent(SetAudioMonitoringSource.class, hardSlot, mark)) {
                if (p.getHead_no() == head) {
                    sent.add(p.getHead_no() + " " + p.getSource_slot_id() + " " + p.getSource_type() + " "
                            + p.getSource_video_id() + " " + p.getSource_aes_id());
                }
            }
            return !sent.isEmpty();
        });
        // The first matching command since mark, formatted as "head slot type video aes", for
        // example "1 22 0 1 2" for ea3 of av2.
        return sent.get(0);
    }

    @Test
    public void assigningDaqAndRouterSourcesSendsTheMonitoringCommandAndTellsTheMappingChange() throws Exception {
        // Notifications arrive on a JMX thread while the test reads the list, hence a
        // copy-on-write list.
        List<Notification> told = new CopyOnWriteArrayList<Notification>();
        NotificationListener listener = (n, h) -> told.add(n);
        manager.addNotificationListener(listener, null, null);
        String output = out(S, 1);

        // Only pcodes appended after this length count as caused by the next call.
        int mark = cards.getExecuted().size();
        manager.assignAudioOut(in("av2/ea3"), output);
        // Embedded audio 3 of video 2 of the card in hard slot S+21: video and aes counted from 0.
        assertEquals("1 " + hard(IN_SLOT) + " 0 1 2", awaitMonitoring(hard(S), 1, mark));
        await("the notification", () -> !told.isEmpty());
        AttributeChangeNotification change = (AttributeChangeNotification) told.get(0);
        assertEquals(AudioOutManagerMBean.OUTPUT_MONITORING_ATTRIBUTE_TAG, change.getAttributeName());
        // The changed output's URI travels as the notification's attribute type, and the input as
        // its new value.
        assertEquals(output, change.getAttributeType());
        assertEquals(in("av2/ea3"), change.getNewValue());

        // A video is heard through its first audio; a discrete audio is sent 128 above.
        mark = cards.getExecuted().size();
        manager.assignAudioOut(in("av1"), output);
        assertEquals("1 " + hard(IN_SLOT) + " 0 0 0", awaitMonitoring(hard(S), 1, mark));
        // The mapping keeps the expanded URI av1/ea1, not the av1 that was asked for.
        assertEquals(in("av1/ea1"), manager.getCurrentAudioMonitoringMapping().get(output));
        mark = cards.getExecuted().size();
        manager.assignAudioOut(in("au2"), output);
        // Discrete audio 2 is index 1, sent as 128 + 1 = 129, with video -1 because it belongs to
        // no video.
        assertEquals("1 " + hard(IN_SLOT) + " 0 -1 129", awaitMonitoring(hard(S), 1, mark));
        await("the notifications", () -> told.size() == 3);
        // Three notifications so far (ea3, av1, au2); the third's old value is the expanded av1
        // URI.
        assertEquals(in("av1/ea1"), ((AttributeChangeNotification) told.get(2)).getOldValue());
        manager.removeNotificationListener(listener);

        // A router source is heard on the frame input the input manager routes it to: R1's output 0 feeds video 1.
        mark = cards.getExecuted().size();
        manager.assignAudioOut("agent.9000://local/R1/level0/source3/video1", output);
        assertEquals("1 " + hard(IN_SLOT) + " 0 0 0", awaitMonitoring(hard(S), 1, mark));
        // The mapping records the frame input the router source was resolved to, not the router
        // URI.
        assertEquals(in("av1/ea1"), manager.getCurrentAudioMonitoringMapping().get(output));

        try {
            // An empty input URI is refused, and the ServiceException reaches the caller through
            // the proxy.
            manager.assignAudioOut("", output);
            fail("an empty source is refused");
        } catch (ServiceException e) {
            // expected
        }
    }

    @Test
    public void aSourceNotYetKnownIsAssignedWhenItsDataAppears() throws Exception {
        // An output heard from a router source keeps its router output through the retry below.
        int mark = cards.getExecuted().size();
        manager.assignAudioOut("agent.9000://local/R1/level0/source3/video1", out(S, 1));
        awaitMonitoring(hard(S), 1, mark);
        // Waits until the input manager reports the R1 router output as assigned, so the last
        // check can tell that it survived.
        await("the router output held", () -> InputManagerClient.getInstance().isRouterOutputAssigned("R1", 0, 0));

        String output = out(S2, 1);
        // The fixture declares two videos on the input card, so video 9 has no data yet and cannot
        // be resolved.
        String late = in("av9/ea1");
        mark = cards.getExecuted().size();
        manager.assignAudioOut(late, output);
        // The unresolved input is in the mapping at once, before any command is sent.
        assertEquals(late, manager.getCurrentAudioMonitoringMapping().get(output));
        // Gives a premature command 300 ms to show up; none of those sent may target head 1 of
        // slot S2.
        Thread.sleep(300);
        for (SetAudioMonitoringSource p : sent(SetAudioMonitoringSource.class, hard(S2), mark)) {
            assertTrue(p.getHead_no() != 1);
        }

        Data card = DAQManager.getDAQFactory().getDAQBridge().getCurrentData(URITreeNode.create(AudioOutFixture.ROOT + (IN_SLOT - 1) + "/card"));
        Video video = new Video((Card) card, 9, VideoFormats.UNKNOWN);
        // Publishing the audio of video 9 makes its data appear; the manager then resolves it and
        // sends video 8 (9 counted from 0) and aes 0.
        DAQManager.getDAQFactory().getDAQBridge().publish(new Audio(late, "1", video), null);
        assertEquals("1 " + hard(IN_SLOT) + " 0 8 0", awaitMonitoring(hard(S2), 1, mark));
        Thread.sleep(1000);
        // The retry for the late source must not release the router output held for head 1 of slot
        // S.
        assertTrue(InputManagerClient.getInstance().isRouterOutputAssigned("R1", 0, 0));
    }

    /** Waits for the DAC volume register of head 0 of slot S to be written with the value since mark. */
    static void awaitDac(int mark, int value) throws InterruptedException {
        await("the volume " + value, () -> {
            List<SetDeviceRegister> sent = sent(SetDeviceRegister.class, hard(S), mark);
            // Keeps only writes to that device and register, and the last one is compared, so a
            // later write overrides the earlier ones.
            sent.removeIf(p -> p.getDeviceId() != 150 || p.getRegistryId() != 4);
            return !sent.isEmpty() && sent.get(sent.size() - 1).getValue() == value;
        });
    }

    @Test
    public void volumeAndModeAreKeptPerOutputAndSentToTheDacRegister() throws Exception {
        String output = out(S, 0);
        manager.assignAudioOut(in("au1"), output);
        int mark = cards.getExecuted().size();
        // With false the value is absolute: 50000 is set, returned and written.
        assertEquals(50000, manager.changeVolume(false, output, 50000));
        awaitDac(mark, 50000);
        mark = cards.getExecuted().size();
        // With true the value is a step: 50000 + 80000 would be 130000, but the result is 120000.
        assertEquals(120000, manager.changeVolume(true, output, 80000));
        awaitDac(mark, 120000);
        mark = cards.getExecuted().size();
        manager.setMode(Mode.MUTE, output);
        // Mute reports 0 and writes 0, yet the level before it is kept, so NORMAL writes 120000
        // again.
        assertEquals(0, manager.getVolume(output));
        awaitDac(mark, 0);
        mark = cards.getExecuted().size();
        manager.setMode(Mode.NORMAL, output);
        awaitDac(mark, 120000);
        mark = cards.getExecuted().size();
        manager.setMode(Mode.ATTENUATION, output);
        // Attenuation gives 100000, 20000 below the kept 120000.
        assertEquals(100000, manager.getVolume(output));
        assertEquals(Mode.ATTENUATION, manager.getMode(output));
        awaitDac(mark, 100000);
        // A step is taken from the level before the attenuation, and ends it.
        mark = cards.getExecuted().size();
        // The step of -10000 applies to 120000, the level before the attenuation, giving 110000.
        assertEquals(110000, manager.changeVolume(true, output, -10000));
        assertEquals(Mode.NORMAL, manager.getMode(output));
        awaitDac(mark, 110000);

        String unknown = out(IN_SLOT, 0);
        // The input card's slot has no output known to the manager: changeVolume returns 0 and
        // getMode null, while getVolume throws.
        assertEquals(0, manager.changeVolume(false, unknown, 1000));
        assertNull(manager.getMode(unknown));
        try {
            manager.getVolume(unknown);
            fail("an unknown output has no volume");
        } catch (ServiceException e) {
            // expected
        }
    }

    @Test
    public void aUserHearsTheOutputOfTheRoomElseTheirOwn() throws Exception {
        assertEquals(out(S2, 0), manager.getOutputUriForUserInRoom(USER, ROOM));
        assertEquals(out(S2, 1), manager.getOutputUriForUserInRoom(USER, OTHER_ROOM));
        // OTHER_ROOM has no output and the unknown room has no context, so both fall back to the
        // user's own head 1.
        assertEquals(out(S2, 1), manager.getOutputUriForUserInRoom(USER, "no" + ROOM));
        // An unknown user has no context at all, so no output is found.
        assertNull(manager.getOutputUriForUserInRoom("no" + USER, ROOM));

        manager.assignAudioOut(in("av2/ea4"), out(S2, 0));
        // Takes ROOM's output, head 0 of S2, and returns its resolved source: av2/ea4 gives video
        // 1 and audio 3, both counted from 0.
        AudioSource source = manager.getAudioOutData(USER, ROOM);
        assertEquals(hard(IN_SLOT), source.getSourceHardSlotId());
        assertEquals(1, source.getVideoSignal());
        assertEquals(3, source.getAudioSignal());
        assertTrue(source.isEmbedded());
        try {
            manager.getAudioOutData("no" + USER, ROOM);
            fail("a user without output");
        } catch (ServiceException e) {
            // expected
        }
    }

    @Test
    public void monitoringDataFollowTheOutputsOfTheirInput() throws Exception {
        String output = out(S2, 0);
        String input = in("au2");
        List<Set<String>> told = new CopyOnWriteArrayList<Set<String>>();
        DataListener listener = new DataListener() {
            public void handle(Data data, Object context) {
                // Copies the outputs at each notification, so later changes to the data do not
                // alter the recorded sets.
                told.add(Set.copyOf(((AudioMonitoringDataImpl) data).getAssociatedOutputs()));
            }

            public void handleDataLoss(Data data) {
            }
        };
        DSIManager.getDSIFactory().getDataService().bindListener(
                URITreeNode.create(AudioMonitoringUriGenerator.getAudioMonitoringUri(input)), listener,
                DataClassEnum.AUDIO_MONITORING);
        AudioMonitoringDataImpl data = (AudioMonitoringDataImpl) DSIManager.getDSIFactory().getDataService()
                .getData(URITreeNode.create(AudioMonitoringUriGenerator.getAudioMonitoringUri(input)));
        // The data maps its monitoring URI back to the input it was made from.
        assertEquals(input, data.getInputSourceUri());

        manager.assignAudioOut(input, output);
        // Only the latest notified set counts, since the assignment can cause more than one
        // notification.
        await("the output on the input's data", () -> told.get(told.size() - 1).contains(output));
        // Outputs are also kept per room context: this output belongs to ROOM, so OTHER_ROOM sees
        // none.
        assertEquals(Set.of(output), data.getAssociatedOutputs(ROOM));
        assertTrue(data.getAssociatedOutputs(OTHER_ROOM).isEmpty());

        manager.assignAudioOut(in("au1"), output);
        // Moving the output to au1 takes it off au2's data, which the next notification shows.
        await("the output gone from the input's data", () -> !told.get(told.size() - 1).contains(output));
        assertFalse(data.getAssociatedOutputs().contains(output));
    }
}
