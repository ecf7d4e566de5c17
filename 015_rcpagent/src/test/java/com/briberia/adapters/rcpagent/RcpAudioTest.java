package com.briberia.adapters.rcpagent;

import static com.briberia.adapters.rcpagent.RcpFixture.*;
import static org.junit.Assert.assertEquals;

import com.briberia.adapters.agent.audioout.AudioOutManagerMBean;
import com.briberia.adapters.agent.audioout.VolumeControler.Mode;
import com.briberia.adapters.rcpagent.emulator.PanelStandIn;
import com.briberia.monako.data.bean.room.RoomBean;

import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The panel's audio keys, with volume support on, reach the audio output manager (003) through
 * AudioOutFactory for the user's output.
 */
public class RcpAudioTest {
  /** Head 0 of the output card in logical slot 1 of conf/equipment.properties. */
  static final String OUT = "miranda.monako.daq://local/data/master/0/card/head:0/port:Analog%20AES%20Audio%20Out";

  @BeforeClass
  public static void start() throws Exception {
    System.setProperty("com.briberia.adapters.rcpagent.volumesupported", "true");
    launch(".calibration.", ".audioout.");
  }

  @AfterClass
  public static void stop() {
    shutdown();
  }

  @Test
  public void audioKeysAssignTheSourceAndSetTheVolumeAndModesOfTheUsersOutput() throws Exception {
    RoomBean room = room(TWO_HEADS);
    String user = user(room, Map.of("audioOut", OUT));
    AudioOutManagerMBean manager = mbean(AudioOutManagerMBean.MBEAN_NAME, AudioOutManagerMBean.class);
    try (PanelStandIn panel = login(room, user)) {
      // the audio of the source on the user's head (200: the card of logical slot 2)
      panel.key(132);
      assertEquals("lcd Audio assigned", panel.await("lcd"));
      assertEquals("miranda.monako.daq://local/data/master/1/card/av1/ea1",
          manager.getCurrentAudioMonitoringMapping().get(OUT));
      int volume = manager.getVolume(OUT);
      panel.key(128);
      await("volume up", () -> volume(manager) == Math.min(120000, volume + 3750));
      panel.key(130);
      panel.await("lcd Audio Level           MUTE");
      assertEquals(Mode.MUTE, manager.getMode(OUT));
      // -20 dB is no toggle while muted
      panel.key(131);
      panel.key(130);
      await("unmuted", () -> Mode.NORMAL == manager.getMode(OUT));
      panel.key(131);
      await("-20 dB", () -> Mode.ATTENUATION == manager.getMode(OUT));
      String bars = "lcd Audio Level     " + "#".repeat((volume(manager) * 16 + 60000) / 120000);
      await("the volume shown", () -> panel.getReceived().contains(bars.trim()));
    }
  }

  static int volume(AudioOutManagerMBean manager) {
    try {
      return manager.getVolume(OUT);
    } catch (Exception e) {
      throw new IllegalStateException(e);
    }
  }
}
