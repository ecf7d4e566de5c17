/*
 * Starts the calibration and router-card agents in one process with a simulated frame. It then
 * drives the internal router manager through a remote JMX proxy and checks three things: what
 * reaches the cards through the local command processor, which notifications arrive, and what the
 * DAO stores. Card insertion and removal, and video format changes, are simulated by publishing
 * data on the DAQ bridge. Every test shares the static fields, so most tests read notifications
 * only after a mark they take, and any test that removes the router card puts it back before it
 * ends.
 */
package com.briberia.adapters.agent.routercard.driver;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import javax.management.JMX;
import javax.management.ObjectName;
import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXServiceURL;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.briberia.adapters.agent.calibration.CalibrationMBean;
import com.briberia.adapters.agent.calibration.CalibrationServerAgent;
import com.briberia.adapters.agent.spi.AgentLauncher;
import com.briberia.adapters.agent.spi.TestLaunch;
import com.briberia.commons.util.URITreeNode;
import com.briberia.monako.command.PCode;
import com.briberia.monako.command.dictionary.PCodeHelper;
import com.briberia.monako.command.dictionary.SetXPoint;
import com.briberia.monako.command.spi.CommandExecutorException;
import com.briberia.monako.command.spi.CommandProcessor;
import com.briberia.monako.command.spi.CommandProcessorFactory;
import com.briberia.monako.command.spi.local.LocalCommandProcessor;
import com.briberia.monako.dao.BeanDAO;
import com.briberia.monako.dao.DAOManager;
import com.briberia.monako.daq.spi.DAQBridge;
import com.briberia.monako.daq.spi.DAQManager;
import com.briberia.monako.data.Card;
import com.briberia.monako.data.Slot;
import com.briberia.monako.data.XPoint;
import com.briberia.monako.data.bean.BeanClassEnum;
import com.briberia.monako.data.bean.calibration.CalibrationBean;
import com.briberia.monako.data.entity.VideoData;
import com.briberia.monako.data.entity.VideoFormatData;
import com.briberia.monako.data.types.VideoFormats;

/**
 * The manager as the program starts it beside the calibration agents: an input card (videos 1 to 8, 1080i) in hard
 * slot 3 and the router card (id 32) in hard slot 4, logical slot 5. Each test uses its own outputs and inputs.
 */
public class InternalRouterManagerTest {
  /**
   * This is the DAQ URI of hard slot 4, where the router card sits; publishing a Slot under it
   * inserts or removes the card.
   */
  static final String ROUTER_SLOT = "miranda.monako.daq://local/data/master/4";
  /** The router card output whose stored crosspoint the card agent replays (a control of the card). */
  static final int REPLAYED = 16 + (int) (System.nanoTime() % 100);
  static AgentLauncher launcher;
  static JMXConnector jmx;
  static InternalRouterManagerMBean manager;
  /**
   * Filled from the JMX notification thread, so the list is synchronized, and notifiedSince locks
   * it while walking a sub-list.
   */
  static final List<Crosspoint> notified = Collections.synchronizedList(new ArrayList<Crosspoint>());
  /**
   * The command processor that the agents send card pcodes to; it keeps the last pcode per key and
   * every executed pcode, so tests can read what reached the card.
   */
  static LocalCommandProcessor cards = (LocalCommandProcessor) CommandProcessorFactory.getCommandProcessor();
  static DAQBridge daq;
  static Card inputCard;

  @BeforeClass
  public static void launch() throws Exception {
    // The master frame gets input card 75, with eight video entities v1 to v8 in 1080i, and router
    // card 32, with a crosspoint entity and a stored SET_XPOINT control for the REPLAYED output;
    // the last two arguments select the calibration and router-card agents.
    launcher = TestLaunch.launch(List.of("uri=miranda.monako.daq://local", "frames=master",
        "frame.master=1:0:50,4:3:75,5:4:32", "card.75.video.format=_1080i_59_94Hz", "card.75.entities="
            + IntStream.rangeClosed(1, 8).mapToObj(n -> "v" + n + ":video:" + n + ":0").collect(Collectors.joining(",")),
        "card.32.entities=xpoint:x_point:0:0", "card.32.controls=SET_XPOINT Output_ID=" + REPLAYED),
        ".calibration.", ".routercard.");
    // Reaches the manager the way a remote client would, so arguments and results go through
    // serialization.
    jmx = JMXConnectorFactory.connect(new JMXServiceURL("service:jmx:rmi:///jndi/rmi://127.0.0.1:8084/jmxrmi"));
    ObjectName name = new ObjectName(InternalRouterManagerMBean.MBEAN_NAME);
    manager = JMX.newMBeanProxy(jmx.getMBeanServerConnection(), name, InternalRouterManagerMBean.class);
    // Records each notification's own copy of the crosspoint.
    jmx.getMBeanServerConnection().addNotificationListener(name,
        (n, handback) -> notified.add(((CrosspointChangeNotification) n).getCrosspoint()), null, null);
    daq = DAQManager.getDAQFactory().getDAQBridge();
    // Reads the input card once, so that setFormat can publish new formats for its video entities.
    inputCard = ((Slot) daq.getCurrentData(URITreeNode.create("miranda.monako.daq://local/data/master/3"))).getCard();
  }

  @AfterClass
  public static void shutdown() throws Exception {
    jmx.close();
    // after the shutdown, which stores the saves still queued
    launcher.shutdown();
    DAOManager.getFactory().getBeanDAO(BeanClassEnum.CALIBRATION).delete(storedUUID(REPLAYED));
  }

  /**
   * Polls every 20 ms and fails the test once 10 seconds pass without the condition holding.
   */
  static void await(String what, BooleanSupplier condition) throws InterruptedException {
    for (long end = System.currentTimeMillis() + 10000; !condition.getAsBoolean(); Thread.sleep(20)) {
      assertTrue("Timed out waiting for " + what, System.currentTimeMillis() < end);
    }
  }

  /** The input last sent to the router card's output, "card/input", or null. */
  static String sent(int output) {
    // Keys are built from SET_XPOINT, logical slot 5 and the output number; a disconnect reads
    // "-1/-1", and an output that was never sent reads null.
    SetXPoint x = (SetXPoint) cards.getLastPCode("SET_XPOINT.5." + output);
    return x == null ? null : x.getInput_device_ID() + "/" + x.getInput_ID();
  }

  /** The sources notified for the destination since the mark. */
  static List<Source> notifiedSince(int mark, Destination dest) {
    List<Source> sources = new ArrayList<Source>();
    synchronized (notified) {
      // Only entries added after the mark count; the mark is the list size taken before the action
      // under test.
      for (Crosspoint c : notified.subList(mark, notified.size())) {
        if (c.getDestination().equals(dest)) {
          sources.add(c.getSource());
        }
      }
    }
    return sources;
  }

  static void setFormat(int video, VideoFormats format) {
    // Entities are zero-based, so video 2 is element 1 of the array.
    daq.publish(new VideoFormatData((VideoData) inputCard.getEntityDataArray()[video - 1], format), null);
  }

  static SetXPoint xpoint(int output, int inputCard, int input) throws Exception {
    // DestinationSlotId is the router card's hard slot 4; input card -1 with input -1 makes the
    // disconnect pcode.
    return (SetXPoint) PCodeHelper.parse(
        "SET_XPOINT DestinationSlotId=4 Output_ID=" + output + " Input_device_ID=" + inputCard + " Input_ID=" + input);
  }

  static String storedUUID(int output) {
    // Uses the same key as sent(), tied to card id 32, and names the calibration bean that stores
    // the card's crosspoint.
    return CalibrationBean.getBeanUUID("SET_XPOINT.5." + output, "32");
  }

  static Slot routerSlot(String cardId) {
    // A null card id publishes the slot as empty, which removes the router card; "32" inserts it
    // again.
    return new Slot(ROUTER_SLOT, 5, 4, cardId);
  }

  @Test
  public void connectSetsConfirmsAndNotifiesTheCrosspointAndMinusOneDisconnects() throws Exception {
    Destination dest = new Destination(4, 0);
    Source source = new Source(3, 6);
    // Taken before connect, so notifications from earlier tests are ignored.
    int mark = notified.size();
    manager.connect(source, dest);
    assertEquals("3/6", sent(0));
    assertEquals(source, manager.getCrosspoint(dest).getSource());
    boolean listed = false;
    for (Crosspoint c : manager.getCrosspoints()) {
      listed |= c.getDestination().equals(dest) && source.equals(c.getSource());
    }
    assertTrue(listed);
    // The notification arrives asynchronously, unlike the sent pcode and the manager state checked
    // above.
    await("the notification", () -> notifiedSince(mark, dest).contains(source));

    // Input card -1 means no source: the card gets -1/-1 and the crosspoint's source becomes null,
    // whatever the input number is.
    manager.connect(-1, 6, 4, 0);
    assertEquals("-1/-1", sent(0));
    assertNull(manager.getCrosspoint(dest).getSource());
  }

  @Test
  public void unconfirmedCrosspointFailsAfterElevenSendsAndAnAbsentCardAtOnce() throws Exception {
    long start = System.currentTimeMillis();
    try {
      // Hard slot 9 holds no card, so the failure must come at once, within a second.
      manager.connect(3, 1, 9, 0);
      fail("no card in hard slot 9");
    } catch (CrosspointFailedException e) {
      assertTrue(System.currentTimeMillis() - start < 1000);
    }
    daq.publish(routerSlot(null), null);
    try {
      start = System.currentTimeMillis();
      manager.connect(3, 1, 4, 8);
      fail("the removed card does not confirm");
    } catch (CrosspointFailedException e) {
      // Eleven unconfirmed sends take at least 11 * 5 * 33 = 1815 ms.
      assertTrue(System.currentTimeMillis() - start >= 11 * 5 * 33);
    } finally {
      // Reinserts the card even on failure, because later tests need it.
      daq.publish(routerSlot("32"), null);
    }
  }

  @Test
  public void onlySetXPointIsExecutedAndABufferStopsAtTheFirstRefusal() throws Exception {
    PCode save = PCodeHelper.parse("SAVE_CARD_CONFIG DestinationSlotId=4 Head_no=0");
    CommandProcessor remote = JMX.newMBeanProxy(jmx.getMBeanServerConnection(),
        new ObjectName(InternalRouterManagerMBean.MBEAN_NAME), CommandProcessor.class);
    try {
      remote.execute(save);
      fail("SAVE_CARD_CONFIG refused");
    } catch (CommandExecutorException e) {
    }
    ByteArrayOutputStream buffer = new ByteArrayOutputStream();
    // Puts three pcodes back to back in one binary buffer: a crosspoint on output 5, the refused
    // save, then a crosspoint on output 7.
    for (PCode p : new PCode[] {xpoint(5, 3, 1), save, xpoint(7, 3, 1)}) {
      buffer.writeBytes(p.getBinary().array());
    }
    Object local = null;
    for (Object agent : launcher.getAgents()) {
      // Finds the manager object itself among the launched agents; if several match, the last one
      // wins.
      local = agent instanceof InternalRouterManager ? agent : local;
    }
    try {
      ((InternalRouterManager) local).execute(ByteBuffer.wrap(buffer.toByteArray()));
      fail("SAVE_CARD_CONFIG refused");
    } catch (CommandExecutorException e) {
      // Output 5 was set before the refusal and output 7 never was, so processing stopped at the
      // save.
      assertEquals("3/1", sent(5));
      assertNull(sent(7));
    }
  }

  /** Output 1 shows (3,1); (3,2) turns analog, then is asked for, then turns digital again. */
  @Test
  public void nonRouteableSourceIsSentAsUnknownAndResentWhenItsFormatChanges() throws Exception {
    Destination dest = new Destination(4, 1);
    Source source = new Source(3, 2);
    // Output 1 first shows a routeable source, so the later switch to Unknown is a real change on
    // the card.
    manager.connect(3, 1, 4, 1);
    await("(3,1) told", () -> notifiedSince(0, dest).contains(new Source(3, 1)));
    setFormat(2, VideoFormats.NTSC);
    int mark = notified.size();
    manager.connect(source, dest);
    // The analog source is not sent: the card gets Unknown, while the manager still reports and
    // notifies the requested source.
    assertEquals("-1/-1", sent(1));
    assertEquals(source, manager.getCrosspoint(dest).getSource());
    await("the notification", () -> !notifiedSince(mark, dest).isEmpty());
    assertEquals(source, notifiedSince(mark, dest).get(0));

    setFormat(2, VideoFormats._1080i_59_94Hz);
    // Once back in 1080i, the source becomes routeable and is sent without a new connect; PAL then
    // makes the manager send Unknown again.
    await("the source resent", () -> "3/2".equals(sent(1)));
    setFormat(2, VideoFormats.PAL);
    await("Unknown resent", () -> "-1/-1".equals(sent(1)));
    assertEquals(source, manager.getCrosspoint(dest).getSource());
  }

  @Test
  public void encodingZeroAnd1080pAreNotRouteableUnlessEchoAndAReportedOneIsUndone() throws Exception {
    // Format UNKNOWN on video 3 and 1080p 50 Hz on video 4 both make the card get Unknown.
    setFormat(3, VideoFormats.UNKNOWN);
    manager.connect(3, 3, 4, 2);
    assertEquals("-1/-1", sent(2));
    setFormat(4, VideoFormats._1080p_50Hz);
    manager.connect(3, 4, 4, 3);
    assertEquals("-1/-1", sent(3));
    // With the echo property set, a 1080p source is sent as it is; the property is cleared in
    // finally so later tests see the default.
    System.setProperty("com.briberia.commons.lang.NativeInfo.echo", "true");
    try {
      setFormat(5, VideoFormats._1080p_59_94Hz);
      manager.connect(3, 5, 4, 4);
      assertEquals("3/5", sent(4));
    } finally {
      System.clearProperty("com.briberia.commons.lang.NativeInfo.echo");
    }
    // set on the card behind the manager's back: the manager puts it back to Unknown
    cards.execute(xpoint(9, 3, 4));
    // Setting output 9 to (3,4) directly on the card is seen by the manager, which sends Unknown
    // because video 4 is 1080p, yet still reports (3,4) as the source.
    await("Unknown resent", () -> "-1/-1".equals(sent(9)));
    assertEquals(new Source(3, 4), manager.getCrosspoint(new Destination(4, 9)).getSource());
  }

  @Test
  public void removedRouterCardIsUnboundAndAnInsertedOneBound() throws Exception {
    Card card = ((Slot) daq.getCurrentData(URITreeNode.create(ROUTER_SLOT))).getCard();
    Destination dest = new Destination(4, 6);
    // While the card is out, a crosspoint it reports is not bound, so the manager has nothing for
    // output 6.
    daq.publish(routerSlot(null), null);
    daq.publish(new XPoint(card, 6, 3, 7), null);
    assertNull(manager.getCrosspoint(dest));
    daq.publish(routerSlot("32"), null);
    // On reinsertion, the manager takes up the crosspoint that was published for the card.
    assertEquals(new Source(3, 7), manager.getCrosspoint(dest).getSource());
  }

  /** The crosspoint is saved; the card agent sends it back through the manager over JMX when the card returns. */
  @Test
  public void storedCrosspointIsReplayedOverJmxWhenTheRouterCardIsInserted() throws Exception {
    BeanDAO<CalibrationBean> dao = DAOManager.getFactory().getBeanDAO(BeanClassEnum.CALIBRATION);
    // Removes any stored bean first, so the wait below only passes on this test's own save.
    dao.delete(storedUUID(REPLAYED));
    manager.connect(3, 8, 4, REPLAYED);
    await("the stored crosspoint", () -> dao.exists(storedUUID(REPLAYED)));
    // The stored pcode must equal, byte for byte, the SET_XPOINT the manager sent.
    assertArrayEquals(xpoint(REPLAYED, 3, 8).getBinary().array(),
        dao.retrieve(storedUUID(REPLAYED)).getPcode().getBinaryData());

    daq.publish(routerSlot(null), null);
    // Counts the executed pcodes before reinsertion, so only the replay that follows is searched.
    int mark = cards.getExecuted().size();
    daq.publish(routerSlot("32"), null);
    String replay = xpoint(REPLAYED, 3, 8).toCommandLineString();
    Destination dest = new Destination(4, REPLAYED);
    await("the replay", () -> {
      List<PCode> executed = cards.getExecuted();
      return executed.subList(mark, executed.size()).stream().anyMatch(p -> p.toCommandLineString().equals(replay));
    });
    // acknowledged: the replay saves no more while the disconnect is stored
    await("the replay acknowledged", () -> manager.getCrosspoint(dest) != null
        && new Source(3, 8).equals(manager.getCrosspoint(dest).getSource()));

    // cleared while the card is out: the card returns showing none on the output, so the replay is acknowledged
    daq.publish(routerSlot(null), null);
    // Replaces the stored crosspoint with a disconnect while the card is out, so the next
    // insertion replays -1/-1.
    byte[] disconnect = xpoint(REPLAYED, -1, -1).getBinary().array();
    CalibrationServerAgent.getInstance().dispatchCalibration(disconnect, "32",
        CalibrationMBean.CalibrationAction.SAVE_PCODE_ONLY);
    await("the stored disconnect", () -> dao.getAllBeans().stream()
        .anyMatch(b -> b.getUUID().equals(storedUUID(REPLAYED)) && Arrays.equals(disconnect, b.getPcode().getBinaryData())));
    daq.publish(routerSlot("32"), null);
    await("the disconnect replayed and acknowledged",
        () -> "-1/-1".equals(sent(REPLAYED)) && manager.getCrosspoint(dest).getSource() == null);
  }
}
