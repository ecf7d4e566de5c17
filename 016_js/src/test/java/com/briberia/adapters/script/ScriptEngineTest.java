/*
 * Starts a part of the program through AgentLauncher, using a temporary conf folder that holds the
 * settings, a start script and an agents.conf cut down to the display server, router, input
 * manager, calibration and audio-out agents plus the ScriptEngine. Each test then runs JavaScript
 * through the ScriptEngine singleton and checks what it caused: log lines, commands the local
 * cards executed, router crosspoints, the audio-out mapping and the room settings of the
 * LayoutManager. All tests share one launch and are never reset, so they tag everything they
 * create with ID. They measure command history from a mark taken just before their own script
 * runs.
 */
package com.briberia.adapters.script;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.briberia.adapter.vroom.server.mbeans.ChannelManager;
import com.briberia.adapter.vroom.server.mbeans.LayoutManager;
import com.briberia.adapters.agent.audioout.util.AudioOutFactory;
import com.briberia.adapters.agent.router.RouterTestDatabase;
import com.briberia.adapters.agent.spi.AgentLauncher;
import com.briberia.adapters.agent.spi.TestLaunch;
import com.briberia.adapters.inputmanager.KXDestination;
import com.briberia.adapters.inputmanager.remote.InputManagerClient;
import com.briberia.commons.util.URITreeNode;
import com.briberia.icontrol.routers.common.service.LogicalRouterImpl;
import com.briberia.icontrol.routers.common.service.RouterManager;
import com.briberia.monako.command.PCode;
import com.briberia.monako.command.spi.CommandProcessorFactory;
import com.briberia.monako.command.spi.local.LocalCommandProcessor;
import com.briberia.monako.dao.DAOManager;
import com.briberia.monako.dao.DaoUrlEncoder;
import com.briberia.monako.daq.spi.DAQBridge;
import com.briberia.monako.daq.spi.DAQManager;
import com.briberia.monako.data.GPI_Line;
import com.briberia.monako.data.PrimitiveProperty;
import com.briberia.monako.data.State;
import com.briberia.monako.data.bean.Bean;
import com.briberia.monako.data.bean.BeanClassEnum;
import com.briberia.monako.data.bean.BeanURIEncoderManager;
import com.briberia.monako.data.bean.channel.ChannelBean;
import com.briberia.monako.data.bean.channel.ChannelItemBean;
import com.briberia.monako.data.bean.channel.LevelBean;
import com.briberia.monako.data.bean.head.HeadBean;
import com.briberia.monako.data.bean.layout.HeadLessLayoutBean;
import com.briberia.monako.data.bean.layout.MultiHeadLayoutBean;
import com.briberia.monako.data.bean.room.FullscreenZoneBean;
import com.briberia.monako.data.bean.room.RoomBean;
import com.briberia.monako.data.entity.GPI_LineData;
import com.briberia.monako.data.entity.StatusPropertyData;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.mozilla.javascript.Context;

/**
 * The program as it starts, with the script engine of conf/agents.conf running a start script, the
 * display server, router, input manager, calibration and audio-out agents; each job runs a script.
 */
public class ScriptEngineTest {
  /**
   * Added to every URI, UUID and name the tests create, so beans and published data from one test
   * never match those of another.
   */
  static final String ID = UUID.randomUUID().toString();
  /**
   * Filled by the appender added in launch, one "LEVEL message" entry per event on the ScriptLog
   * logger, such as "INFO started"; it is never cleared.
   */
  static final List<String> scriptLog = new ArrayList<String>();
  /**
   * The cast needs the factory to give a LocalCommandProcessor, or class loading fails with a
   * ClassCastException; its getExecuted history lets tests see the register commands that scripts
   * cause.
   */
  static final LocalCommandProcessor cards = (LocalCommandProcessor) CommandProcessorFactory.getCommandProcessor();
  /**
   * Set once in launch and shared by every test.
   */
  static AgentLauncher launcher;
  static ScriptEngine engine;
  static DAQBridge daq;

  @BeforeClass
  public static void launch() throws Exception {
    RouterTestDatabase.use();
    // The appender is added before the launch so that it also records the lines the start script
    // logs while the engine starts.
    Logger.getLogger("ScriptLog").addAppender(new AppenderSkeleton() {
      protected void append(LoggingEvent event) {
        scriptLog.add(event.getLevel() + " " + event.getMessage());
      }

      public void close() {
      }

      public boolean requiresLayout() {
        // No layout is needed, since append builds its own text from the event's level and
        // message.
        return false;
      }
    });
    // router R1 (level 0, 8 sources, 2 destinations), its outputs cabled to the frame inputs av1 and av2
    RouterTestDatabase.saveRouterR1("miranda.monako.daq://local/data/master/1/card", 2);
    // The launcher reads this folder in place of conf/.
    Path conf = Files.createTempDirectory("conf");
    // Passes this JVM's database URL on to the agents so they read the beans the tests store, and
    // sets the input manager's reconnectDelay to 300.
    TestLaunch.writeSettings(conf, List.of(DAOManager.URL_PROPERTY + "=" + System.getProperty(DAOManager.URL_PROPERTY),
        "com.briberia.adapters.inputmanager.reconnectDelay=300"));
    // The second call logs at a level named 'loud', which the engine does not know; the test
    // expects it as a WARN with the text "[Unknown level 'loud'] - x".
    Files.write(conf.resolve("start.js"), List.of("KXNavigator.log('started');", "KXNavigator.log('loud', 'x');"));
    List<String> agents = new ArrayList<String>();
    // Reads conf/agents.conf relative to the working directory, so the test must run from the
    // module folder; lines matching none of these checks are dropped.
    for (String line : Files.readAllLines(new File("conf/agents.conf").toPath())) {
      if (line.contains(".vroom.") || line.contains("RouterAgent") || line.contains("inputmanager")
          || line.contains("CalibrationServerAgent") || line.contains("audioout")) {
        agents.add(line);
      } else if (line.startsWith(ScriptEngine.class.getName())) {
        // The engine's own line and its arguments are replaced, keeping the class but pointing its
        // script setting at the temporary start.js.
        agents.add(ScriptEngine.class.getName() + " script=" + conf.resolve("start.js"));
      }
    }
    Files.write(conf.resolve("agents.conf"), agents);
    launcher = new AgentLauncher();
    launcher.launch(conf.toString());
    engine = ScriptEngine.getInstance();
    // Tests publish on this bridge directly to feed data to the scripts.
    daq = DAQManager.getDAQFactory().getDAQBridge();
  }

  @AfterClass
  public static void shutdown() {
    launcher.shutdown();
  }

  /**
   * Runs a script with the source name "test" and no head, turning the result into a string by
   * JavaScript rules; for example, the number 42 gives "42".
   */
  static String eval(String script) {
    return Context.toString(engine.eval(script, "test", null));
  }

  static void await(String what, BooleanSupplier condition) throws InterruptedException {
    // Checks the condition before each 50 ms sleep, so a condition that is already true returns at
    // once; after 15 s the assertion fails and names what was awaited.
    for (long end = System.currentTimeMillis() + 15000; !condition.getAsBoolean(); Thread.sleep(50)) {
      assertTrue("Timed out waiting for " + what, System.currentTimeMillis() < end);
    }
  }

  /** The command lines run by the cards since the history had mark entries. */
  static List<String> sentSince(int mark) {
    List<String> sent = new ArrayList<String>();
    List<PCode> executed = cards.getExecuted();
    // The mark must not exceed the history size; since the history only grows, a mark taken just
    // before a script leaves only the commands executed after it.
    for (PCode p : executed.subList(mark, executed.size())) {
      // The command-line form is what the tests compare with literals such as "SET_DEVICE_REGISTER
      // ... Value=1".
      sent.add(p.toCommandLineString());
    }
    return sent;
  }

  @Test
  public void startScriptLogsToTheScriptLog() throws Exception {
    // Awaited rather than read at once, since the start script's lines may be logged after launch
    // returns.
    await("the start script", () -> scriptLog.size() >= 2);
    // Only the first two entries are compared, because later scripts add more.
    assertEquals(List.of("INFO started", "WARN [Unknown level 'loud'] - x"), scriptLog.subList(0, 2));
  }

  @Test
  public void headEvalRunsTheScriptOnTheHeadAndRethrowsItsFailure() {
    HeadBean head = new HeadBean("master", 100, null, null);
    // Head.eval sends '6 * 7' to the head's display and gives back its result, 42; a throw there
    // comes back as a script exception the caller can catch, so e is "boom".
    assertEquals("42", Context.toString(engine.eval("Head.eval('6 * 7')", "test", head)));
    assertEquals("caught boom", Context.toString(
        engine.eval("try { Head.eval('throw \"boom\"') } catch (e) { 'caught ' + e }", "test", head)));
  }

  @Test
  public void dsiGivesProbingDataOnly() {
    String uri = "miranda.monako.daq://local/data/master/3/card/av1#" + ID;
    // The status property at uri carries 30, which getValue reads back; the primitive property
    // goes to uri + "m".
    daq.publish(new StatusPropertyData(URITreeNode.create(uri), null, 30), null);
    daq.publish(new PrimitiveProperty(URITreeNode.create(uri + "m"), 5, ""), null);
    assertEquals(uri + " 30", eval("var d = DSI.getData('" + uri + "'); d.getURI() + ' ' + d.getValue()"));
    // Only probing data is handed out, so the primitive property at uri + "m" and the
    // never-published uri + "x" both give null.
    assertEquals("true true", eval("(DSI.getData('" + uri + "m') == null) + ' ' + (DSI.getData('" + uri + "x') == null)"));
  }

  @Test
  public void channelManagerReadsChannelsAndLevelsFromTheDatabase() throws Exception {
    LevelBean level = new LevelBean();
    level.setUUID("level-" + ID);
    level.setFriendlyName("Audio " + ID);
    DAOManager.getFactory().getBeanDAO(BeanClassEnum.LEVEL).create(level);
    ChannelBean channel = new ChannelBean();
    channel.setUUID("channel-" + ID);
    channel.setFriendlyName("CAM " + ID);
    // The item links the channel to source3 on this level, which the script finds by the level's
    // friendly name.
    channel.addChannelItem(new ChannelItemBean(level.getUUID(), "agent.9000://local/R1/level0/source3"));
    DAOManager.getFactory().getBeanDAO(BeanClassEnum.CHANNEL).create(channel);
    String uri = BeanURIEncoderManager.getURIEncoder().getBeanURI(BeanClassEnum.CHANNEL, channel.getUUID()).toString();
    assertEquals("CAM " + ID + " agent.9000://local/R1/level0/source3", eval("var c = ChannelManager.getChannel('" + uri
        + "'); c.getName() + ' ' + c.getItem(ChannelManager.getLevelId('Audio " + ID + "'))"));
    // An unknown channel URI and an unknown level name both give null rather than an error.
    assertEquals("true true", eval("(ChannelManager.getChannel('" + uri + "x') == null) + ' '"
        + " + (ChannelManager.getLevelId('none " + ID + "') == null)"));
  }

  static GPI_LineData gpi(String uri, boolean on) {
    // The flag picks ON_STATUS or OFF_STATUS as the line's current status; the tests expect the 2
    // and the 5 back as DestinationSlotId and DeviceId in the register commands.
    return new GPI_LineData(uri, new State("output", 1), GPI_Line.OFF_STATUS, on ? GPI_Line.ON_STATUS : GPI_Line.OFF_STATUS, 2, 5);
  }

  @Test
  public void gpiLatchAndPulseReachTheCalibrationAgent() throws Exception {
    String uri = "miranda.monako.daq://local/data/master/2/card/gpi/" + ID;
    // The line is published, off, before any script acts on it.
    daq.publish(gpi(uri, false), null);
    String on = "SET_DEVICE_REGISTER DestinationSlotId=2 DeviceId=5 RegisterId=2 Value=1";
    String off = "SET_DEVICE_REGISTER DestinationSlotId=2 DeviceId=5 RegisterId=2 Value=0";
    int mark = cards.getExecuted().size();
    // A latch 'on' with duration '0' should write Value=1 once.
    eval("GPIManager.changeValue('" + uri + "', 'latch', 'on', '0')");
    await("the latched line", () -> sentSince(mark).contains(on));
    // A new mark, so that the latch's Value=1 cannot satisfy the checks on the pulse.
    int pulse = cards.getExecuted().size();
    // A pulse 'off' for '1000' writes Value=0 at once and restores Value=1 later; the 200 ms check
    // shows the restore is not sent early.
    eval("GPIManager.changeValue('" + uri + "', 'pulse', 'off', '1000')");
    await("the pulse", () -> sentSince(pulse).contains(off));
    Thread.sleep(200);
    assertTrue(!sentSince(pulse).contains(on));
    await("the end of the pulse", () -> sentSince(pulse).contains(on));
  }

  /** A toggle sends the opposite of the line's out level once, and a later report of the line toggles nothing. */
  @Test
  public void toggleSendsTheOppositeOnce() throws Exception {
    String uri = "miranda.monako.daq://local/data/master/2/card/gpi/t" + ID;
    // Published on, so the toggle should write the opposite, Value=0.
    daq.publish(gpi(uri, true), null);
    int mark = cards.getExecuted().size();
    eval("GPIManager.changeValue('" + uri + "', 'latch', 'toggle', '0')");
    await("the toggle", () -> sentSince(mark).contains("SET_DEVICE_REGISTER DestinationSlotId=2 DeviceId=5 RegisterId=2 Value=0"));
    // A report that the line is now off; if this toggled the line again, Value=1 would be sent.
    daq.publish(gpi(uri, false), null);
    Thread.sleep(300);
    assertTrue(!sentSince(mark).contains("SET_DEVICE_REGISTER DestinationSlotId=2 DeviceId=5 RegisterId=2 Value=1"));
    // Exactly one Value=0 command, so the toggle ran once.
    assertEquals(1, sentSince(mark).stream().filter(p -> p.endsWith("RegisterId=2 Value=0")).count());
  }

  /** The crosspoint is set on the router, but not on an output that the input manager holds. */
  @Test
  public void connectCrosspointUnlessTheInputManagerHoldsTheOutput() throws Exception {
    LogicalRouterImpl router = (LogicalRouterImpl) RouterManager.getInstance().getLogicalRouter("R1");
    // Arguments are router, level, source and output: source 4 to output 1, read back as
    // getCrosspointStatus(1)[0] on level 0.
    eval("KXNavigator.connectCrosspoint('agent.9000://local/R1', 0, 4, 1)");
    await("the crosspoint", () -> router.getCrosspointStatus(1)[0] == 4);

    List<String> held = new ArrayList<String>();
    KXDestination destination = new KXDestination() {
      public void onInputAssigned(String requestedURI, String resolvedURI) {
        held.add(resolvedURI);
      }

      public void onInputUnassigned(String requestedURI) {
      }

      public void onError(ErrorStatus errorStatus) {
      }
    };
    // The input manager routes source3 to output 0 of R1 for this destination and then holds that
    // output.
    destination.setRequestedRouterUri("agent.9000://local/R1/level0/source3/video1");
    InputManagerClient.getInstance().addDestination(destination);
    await("the input manager", () -> !held.isEmpty() && router.getCrosspointStatus(0)[0] == 3);
    // Source 5 on the held output 0 is expected to be refused.
    eval("KXNavigator.connectCrosspoint('agent.9000://local/R1', 0, 5, 0)");
    // Source 6 to the free output 1 is awaited to show the engine has handled the calls; 300 ms
    // later output 0 must still carry 3.
    eval("KXNavigator.connectCrosspoint('agent.9000://local/R1', 0, 6, 1)");
    await("the free output", () -> router.getCrosspointStatus(1)[0] == 6);
    Thread.sleep(300);
    assertEquals(3, router.getCrosspointStatus(0)[0]);
  }

  /** Output head 0 of the card 50 in slot 1, a source of the card 10 in slot 2 (conf/equipment.properties). */
  @Test
  public void audioOutConnectionVolumeAndMode() throws Exception {
    // Quoted for splicing into scripts; the quotes are stripped for the mapping lookup.
    String out = "'miranda.monako.daq://local/data/master/0/card/head:0/port:Analog%20AES%20Audio%20Out'";
    String source = "miranda.monako.daq://local/data/master/1/card/au1";
    ChannelBean channel = new ChannelBean();
    channel.setUUID("audio-" + ID);
    channel.addChannelItem(new ChannelItemBean("audio", source));
    DAOManager.getFactory().getBeanDAO(BeanClassEnum.CHANNEL).create(channel);
    String uri = BeanURIEncoderManager.getURIEncoder().getBeanURI(BeanClassEnum.CHANNEL, channel.getUUID()).toString();
    // The script resolves the channel's item on level "audio", au1, and maps it to the output.
    eval("KXNavigator.connectAudioOut('" + uri + "', 'audio', " + out + ")");
    assertEquals(source, AudioOutFactory.getInstance().getCurrentAudioMonitoringMapping().get(out.replace("'", "")));
    // An absolute set to -6 returns -6; a relative set of 2 returns -6 + 2 = -4, which
    // getAudioVolume then reads back.
    assertEquals("-6 -4 -4", eval("KXNavigator.setAudioVolume(false, -6, " + out + ") + ' '"
        + " + KXNavigator.setAudioVolume(true, 2, " + out + ") + ' ' + KXNavigator.getAudioVolume(" + out + ")"));
    // Each mode is set and read back in turn, so the result lists what the output reported after
    // each set.
    assertEquals("-20dB MUTE NORMAL", eval("var modes = [];"
        + " ['-20dB', 'MUTE', 'NORMAL'].forEach(function (m) { KXNavigator.setAudioMode(m, " + out + ");"
        + " modes.push(KXNavigator.getAudioMode(" + out + ")); }); modes.join(' ')"));
  }

  /**
   * Gives the bean the UUID as both its UUID and friendly name, stores it under path, and returns
   * its encoded bean URL, the form the scripts take.
   */
  static String store(BeanClassEnum type, Bean bean, String uuid, String path) throws Exception {
    bean.setUUID(uuid);
    bean.setPath(path);
    bean.setFriendlyName(uuid);
    DAOManager.getFactory().getBeanDAO(type).create(bean);
    return DaoUrlEncoder.getInstance().encodeBeanUrl(type, uuid).toString();
  }

  /** The display server shows in the room the layout, channel, full screen and border colours of the scripts. */
  @Test
  public void displayServerJobs() throws Exception {
    String room = "room-" + ID;
    String zone = "zone-" + ID;
    // The room sits at "/", the layout and zone under the room, and the headless layout under the
    // zone.
    store(BeanClassEnum.ROOM, new RoomBean(), room, "/");
    String layout = store(BeanClassEnum.LAYOUT, new MultiHeadLayoutBean(), "layout-" + ID, "/" + room);
    store(BeanClassEnum.FULLSCREEN_ZONE, new FullscreenZoneBean(), zone, "/" + room);
    String full = store(BeanClassEnum.HEADLESS_LAYOUT, new HeadLessLayoutBean(), "full-" + ID, "/" + zone);
    // Closes the script's string argument and adds the room as the last argument, giving "',
    // 'room-ID')".
    String to = "', '" + room + "')";
    eval("KXNavigator.loadDocument('" + room + "', '" + layout + "')");
    assertEquals(layout, LayoutManager.getInstance().getCurrentLayoutUrl(room));

    eval("KXNavigator.assignChannel('pgm', 'monako.bean://local/channel/c" + ID + to);
    assertEquals("monako.bean://local/channel/c" + ID, ChannelManager.getInstance().getAssignedChannel("pgm", room).toString());
    eval("KXNavigator.assignChannel('pgm', 'monako.bean://local/channel/c" + ID + "', 'nowhere')"); // only logged

    // The settings keep the headless layout under "fullscreen.<zone>" and the channel under
    // "fullscreen.<zone>.channel".
    eval("KXNavigator.showFullscreen('" + room + "', '" + zone + "', '" + full + "', 'monako.bean://local/channel/f')");
    Map<String, String> settings = LayoutManager.getInstance().getRoomSettings(room);
    assertEquals(full, settings.get("fullscreen." + zone));
    assertEquals("monako.bean://local/channel/f", settings.get("fullscreen." + zone + ".channel"));
    eval("KXNavigator.hideFullscreen('" + room + "', '" + zone + "')");
    // Hiding removes the zone's key.
    assertEquals(null, LayoutManager.getInstance().getRoomSettings(room).get("fullscreen." + zone));

    // Two calls in one script; a colour from a channel is kept as the channel and item names
    // joined by "/", so "CAM 1/Tally".
    eval("KXNavigator.setVideoBorderColor('pgm', 'red" + to + "; KXNavigator.setVideoBorderColorFromChannel('pvw', 'CAM 1', 'Tally" + to);
    settings = LayoutManager.getInstance().getRoomSettings(room);
    assertEquals("red CAM 1/Tally", settings.get("borderColor.pgm") + " " + settings.get("borderColor.pvw"));
  }
}
