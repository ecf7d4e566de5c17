/*
 * Starts the agent through the launcher on one end of a socat pseudo-terminal pair, with the
 * switcher emulator on the other, and checks what the agent learns over the serial line. Setup
 * seeds the emulator with a crosspoint, a source name and a tally. It then writes agents.conf and
 * system.properties into a temporary directory from the shipped conf files, with the serial port
 * set to the agent's pty. Both tests share that one agent and poll its state, its DataCache and
 * the platform alarm MBean: one covers provisioning and a new handshake after the switcher goes
 * silent, the other covers later reports reaching the cache, the alarms and the log.
 */
package com.briberia.adapters.agent.kayak;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeTrue;

import com.briberia.adapters.agent.kayak.emulator.SwitcherStandIn;
import com.briberia.adapters.agent.spi.AgentLauncher;
import com.briberia.monako.generic.alarms.AlarmDispatcherMBean;

import java.io.File;
import java.io.StringWriter;
import java.lang.management.ManagementFactory;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.Callable;

import javax.management.JMX;
import javax.management.ObjectName;

import org.apache.log4j.Logger;
import org.apache.log4j.SimpleLayout;
import org.apache.log4j.WriterAppender;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The agent as the launcher starts it, on one end of a socat pty pair, the switcher stand-in on the other. */
public class KayakAgentTest {
  private static final String ME = "agent.kayak://local/me/";
  private static Process socat;
  private static SwitcherStandIn switcher;
  private static AgentLauncher launcher;
  private static KayakAgent agent;
  private static AlarmDispatcherMBean alarms;

  @BeforeClass
  public static void startAgentAndSwitcher() throws Exception {
    File dir = Files.createTempDirectory("kayak").toFile();
    File agentEnd = new File(dir, "agent");
    File switcherEnd = new File(dir, "switcher");
    socat = new ProcessBuilder("socat", "pty,raw,echo=0,link=" + agentEnd, "pty,raw,echo=0,link=" + switcherEnd).start();
    // socat creates the links in the background; waits up to 50 × 100 ms = 5 s for both to appear.
    for (int i = 0; i < 50 && !(agentEnd.exists() && switcherEnd.exists()); i++) {
      Thread.sleep(100);
    }
    // Without a pty pair the class is skipped, not failed.
    assumeTrue("socat made no pty pair", switcherEnd.exists());
    switcher = new SwitcherStandIn(switcherEnd.getPath());
    switcher.setCrosspoint(1, 0, 12);
    switcher.setName(12, "CAMERA12", "C12");
    switcher.setTally(10, 0, 1, true);
    switcher.start();

    // The shipped settings and agent line, pointed at this pty (by its own name, as the serial
    // library's lock file is named after it).
    String port = agentEnd.getCanonicalPath();
    // Keeps only the first shipped line that starts with the agent class name and replaces its
    // ComPort value; other agents in the file are left out.
    String line = Files.readAllLines(new File("conf/agents.conf").toPath()).stream()
        .filter(l -> l.startsWith(KayakAgent.class.getName())).findFirst().get();
    Files.write(new File(dir, "agents.conf").toPath(), List.of(line.replaceAll("ComPort=\\S+", "ComPort=" + port)));
    Files.write(new File(dir, "system.properties").toPath(), Files.readAllLines(new File("conf/system.properties")
        .toPath()).stream().map(l -> l.replaceAll("SerialPorts=\\S+", "SerialPorts=" + port)).toList());
    launcher = new AgentLauncher();
    launcher.launch(dir.getPath());
    // The written agents.conf holds that single line, so the first launched agent is the Kayak
    // one.
    agent = (KayakAgent) launcher.getAgents().get(0);
    // Alarms are read back through the dispatcher MBean in this JVM's platform server.
    alarms = JMX.newMBeanProxy(ManagementFactory.getPlatformMBeanServer(),
        new ObjectName(AlarmDispatcherMBean.MBEAN_NAME), AlarmDispatcherMBean.class);
  }

  @AfterClass
  public static void stop() {
    // launcher is set only after the switcher was started, so a skipped setup leaves both alone.
    if (launcher != null) {
      launcher.shutdown();
      switcher.stop();
    }
    if (socat != null) {
      socat.destroy();
    }
  }

  @Test
  public void provisionsFromTheSwitcherAndHandshakesAgainAfterALostHeartbeat() throws Exception {
    // Waits up to 15 s for the handshake and the acknowledgement of every provisioning request.
    awaitState(ProtocolState.PROVISIONED, 15);
    DataCache cache = agent.getDataCache();
    // PROVISIONED tells that every request was acknowledged; the answers follow.
    await(() -> cache.isProvisioned() && cache.getCrosspoint(1, 0) == 12);
    assertEquals("CAMERA12", cache.getSourceLongName(12));
    assertEquals("C12", cache.getSourceShortName(12));
    // Source 200 got no name in setup; this is the name the emulator reports for it.
    assertEquals("IN 200", cache.getSourceLongName(200));
    assertTrue(cache.getTally(10, 0, 1));
    // Only source 10 was lit in tally system 0, colour 1.
    assertFalse(cache.getTally(15, 0, 1));
    // Source 12 on level 1, bus 0 shows as the ME1 alarm with the source's long name.
    await(() -> "CAMERA12".equals(alarms.getText(ME + "ME1", MixingEffect.PGM_LONG_LABEL)));

    // A muted switcher answers no heartbeat, which must bring the agent back to IDLE.
    switcher.setMuted(true);
    try {
      awaitState(ProtocolState.IDLE, 15);
    } finally {
      switcher.setMuted(false);
    }
    // Once unmuted, the agent must handshake and provision again within 20 s.
    awaitState(ProtocolState.PROVISIONED, 20);
  }

  @Test
  public void reportsUpdateTheCacheAndRaiseTheLevelAlarm() throws Exception {
    awaitState(ProtocolState.PROVISIONED, 15);
    DataCache cache = agent.getDataCache();
    StringWriter log = new StringWriter();
    // Captures the ProtocolLayer log to check the error and version messages at the end.
    Logger.getLogger(ProtocolLayer.class).addAppender(new WriterAppender(new SimpleLayout(), log));

    switcher.setName(30, "GRAPHICS", "GFX");
    switcher.setCrosspoint(2, 1, 30);
    switcher.cut(2);
    // The cut on level 2 moves source 30 from bus 1 to bus 0 and leaves 0 on bus 1.
    await(() -> cache.getCrosspoint(2, 0) == 30 && cache.getCrosspoint(2, 1) == 0);
    await(() -> "GRAPHICS".equals(alarms.getText(ME + "ME2", MixingEffect.PGM_LONG_LABEL)));
    // Renaming the source on air must raise the ME2 alarm again with the new short name.
    switcher.setName(30, "TITLES", "TTL");
    await(() -> "TTL".equals(alarms.getText(ME + "ME2", MixingEffect.PGM_SHORT_LABEL)));

    switcher.setTally(300, 4, 2, true);
    await(() -> cache.getTally(300, 4, 2));
    // The tally alarm URI is the base URI + "tally/300/4/TALLY2", and state 1 means on.
    await(() -> Integer.valueOf(1).equals(alarms.getState("agent.kayak://local/tally/300/4/TALLY2", Tally.ALARM_NAME)));

    // These two messages are only logged: the error text with its code in parentheses, and the two
    // version numbers joined by " : ".
    switcher.send(Packet.constructError(9, "busy"));
    switcher.send(Packet.constructVersionResponse(3, 7));
    await(() -> log.toString().contains("busy (9)") && log.toString().contains("3 : 7"));
  }

  private static void awaitState(ProtocolState state, int seconds) throws Exception {
    // Polls every 100 ms, seconds × 10 times, then asserts, so a wrong state fails showing both
    // values.
    for (int i = 0; i < seconds * 10 && agent.getState() != state; i++) {
      Thread.sleep(100);
    }
    assertEquals(state, agent.getState());
  }

  private static void await(Callable<Boolean> condition) throws Exception {
    // Up to 100 polls of 100 ms, about 10 s, before the final check.
    for (int i = 0; i < 100 && !condition.call(); i++) {
      Thread.sleep(100);
    }
    assertTrue(condition.call());
  }
}
