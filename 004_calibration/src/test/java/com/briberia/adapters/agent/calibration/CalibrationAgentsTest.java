/*
 * Runs the calibration agents through TestLaunch and drives them from outside: with a JMX proxy of
 * CalibrationMBean over the RMI connector, with CalibrationClient over TCP, and by publishing
 * slots and properties on the DAQ bridge. Results are read from two shared places: the
 * LocalCommandProcessor's history of executed pcodes and the calibration beans in the DAO. Each
 * test takes a mark on the history first and looks only at later commands. Saves and replays land
 * after calls return, so effects are polled with await. launch() waits for the startup replays of
 * both CARD slots.
 */
package com.briberia.adapters.agent.calibration;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import javax.management.JMX;
import javax.management.ObjectName;
import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXServiceURL;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.briberia.adapters.agent.calibration.CalibrationMBean.CalibrationAction;
import com.briberia.adapters.agent.calibration.comm.CalibrationClient;
import com.briberia.adapters.agent.spi.AgentLauncher;
import com.briberia.adapters.agent.spi.TestLaunch;
import com.briberia.commons.util.URITreeNode;
import com.briberia.monako.command.PCode;
import com.briberia.monako.command.dictionary.PCodeHelper;
import com.briberia.monako.command.dictionary.SaveCardConfig;
import com.briberia.monako.command.dictionary.SetDeviceRegister;
import com.briberia.monako.command.dictionary.SlotPCode;
import com.briberia.monako.command.spi.CommandProcessorFactory;
import com.briberia.monako.command.spi.local.LocalCommandProcessor;
import com.briberia.monako.dao.BeanDAO;
import com.briberia.monako.dao.DAOManager;
import com.briberia.monako.daq.spi.DAQBridge;
import com.briberia.monako.daq.spi.DAQManager;
import com.briberia.monako.data.PrimitiveProperty;
import com.briberia.monako.data.Slot;
import com.briberia.monako.data.bean.BeanClassEnum;
import com.briberia.monako.data.bean.BinaryHolder;
import com.briberia.monako.data.bean.calibration.CalibrationBean;
import com.briberia.store.StoreFactory;

/**
 * The calibration agents as the program starts them: frame "master" with card CARD (2 heads) in
 * logical slots 2 (hard 1) and 4 (hard 3), and a router card in slot 3 (hard 2).
 */
public class CalibrationAgentsTest {
  /**
   * Built from nanoTime, so bean keys ending in CARD are new on each run.
   */
  static final String CARD = "7" + System.nanoTime() % 100000000;
  static final String ROOT = "miranda.monako.daq://local/data/master/";
  static AgentLauncher launcher;
  static JMXConnector jmx;
  static CalibrationMBean agent;
  /**
   * The cast relies on the launch supplying the local processor, whose executed history and
   * getLastPCode the tests read.
   */
  static LocalCommandProcessor cards = (LocalCommandProcessor) CommandProcessorFactory.getCommandProcessor();
  static BeanDAO<CalibrationBean> dao = DAOManager.getFactory().getBeanDAO(BeanClassEnum.CALIBRATION);
  static DAQBridge daq;

  @BeforeClass
  public static void launch() throws Exception {
    // Each frame entry reads logical slot:hard slot:card model. Two heads make every replay end
    // with SAVE_CARD_CONFIG for Head_no 0 and then 1. Only the controls marked resetable have
    // their defaults sent when a card is inserted.
    launcher = TestLaunch.launch(List.of("uri=miranda.monako.daq://local", "frames=master",
        "frame.master=1:0:50,2:1:" + CARD + ",3:2:32,4:3:" + CARD, "card." + CARD + ".heads=2",
        "card." + CARD + ".controls=SET_DEVICE_REGISTER DeviceId=238 RegisterId=64 Value=5 resetable;"
            + "SET_DEVICE_REGISTER DeviceId=238 RegisterId=65 Value=7 resetable;"
            + "SET_DEVICE_REGISTER DeviceId=150 RegisterId=4 Value=96000"), ".calibration.");
    jmx = JMXConnectorFactory.connect(new JMXServiceURL("service:jmx:rmi:///jndi/rmi://127.0.0.1:8084/jmxrmi"));
    agent = JMX.newMBeanProxy(jmx.getMBeanServerConnection(), new ObjectName(CalibrationMBean.MBEAN_NAME),
        CalibrationMBean.class);
    daq = DAQManager.getDAQFactory().getDAQBridge();
    // Mark 0 scans the whole history, since nothing else has been sent yet.
    awaitReplays(0);
  }

  /** Waits until the calibrations of both CARD slots have been sent, the last head's config last. */
  static void awaitReplays(int mark) throws InterruptedException {
    // Hard slots 1 and 3 hold CARD. A replay counts as done once the Head_no=1 save appears,
    // because the last head's config is sent last.
    for (int hardSlot : new int[] {1, 3}) {
      await("the calibrations of hard slot " + hardSlot,
          () -> sentTo(hardSlot, mark).contains("SAVE_CARD_CONFIG DestinationSlotId=" + hardSlot + " Head_no=1"));
    }
  }

  @AfterClass
  public static void shutdown() throws Exception {
    jmx.close();
    launcher.shutdown();
  }

  /**
   * Polls every 50 ms for up to 10 s. The condition is checked before each sleep, so a true
   * condition returns at once; past the deadline the assertion fails and names what was awaited.
   */
  static void await(String what, BooleanSupplier condition) throws InterruptedException {
    for (long end = System.currentTimeMillis() + 10000; !condition.getAsBoolean(); Thread.sleep(50)) {
      assertTrue("Timed out waiting for " + what, System.currentTimeMillis() < end);
    }
  }

  static PCode pcode(String line) throws Exception {
    return PCodeHelper.parse(line);
  }

  /**
   * Concatenates the pcode binaries back to back, the batch form that sendPCode decodes.
   */
  static byte[] bytes(PCode... pcodes) {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    for (PCode p : pcodes) {
      out.writeBytes(p.getBinary().array());
    }
    return out.toByteArray();
  }

  /** The command lines run on the card in the hard slot since the history had mark entries. */
  static List<String> sentTo(int hardSlot, int mark) {
    List<String> sent = new ArrayList<String>();
    List<PCode> executed = cards.getExecuted();
    for (PCode p : executed.subList(mark, executed.size())) {
      if (((SlotPCode) p).getDestinationSlotId() == hardSlot) {
        sent.add(p.toCommandLineString());
      }
    }
    return sent;
  }

  static CalibrationBean stored(String uuid) {
    // Filters by uuid and takes the first match, or null if none.
    List<CalibrationBean> beans = dao.getAllBeans("AND uuid = '" + uuid + "'");
    return beans.isEmpty() ? null : beans.get(0);
  }

  @Test
  public void sendPCodeRunsEachPCodeAndRefusesAMalformedBatchWhole() throws Exception {
    PCode a = pcode("SET_DEVICE_REGISTER DestinationSlotId=3 DeviceId=238 RegisterId=70 Value=1");
    PCode b = pcode("SET_DEVICE_REGISTER DestinationSlotId=3 DeviceId=238 RegisterId=71 Value=2");
    int mark = cards.getExecuted().size();
    // Both pcodes of the batch run, in batch order, on hard slot 3.
    agent.sendPCode(bytes(a, b));
    assertEquals(List.of(a.toCommandLineString(), b.toCommandLineString()), sentTo(3, mark));

    byte[] truncated = bytes(a, b);
    // Dropping the last byte leaves b incomplete, and the whole batch is refused: a is not run
    // again, so the count stays at the 2 from the first call.
    agent.sendPCode(java.util.Arrays.copyOf(truncated, truncated.length - 1));
    assertEquals(2, sentTo(3, mark).size());
  }

  @Test
  public void calibrationIsSentThenSavedWithTheCardConfig() throws Exception {
    PCode both = pcode("SET_DEVICE_REGISTER DestinationSlotId=3 DeviceId=150 RegisterId=6 Value=1234");
    PCode sendOnly = pcode("SET_DEVICE_REGISTER DestinationSlotId=3 DeviceId=150 RegisterId=7 Value=1");
    PCode saveOnly = pcode("SET_DEVICE_REGISTER DestinationSlotId=3 DeviceId=150 RegisterId=8 Value=2");
    int mark = cards.getExecuted().size();
    // The default action sends and saves; SEND_PCODE_ONLY only sends; SAVE_PCODE_ONLY only stores
    // the bean.
    agent.dispatchCalibration(both.getBinary().array(), CARD);
    agent.dispatchCalibration(sendOnly.getBinary().array(), CARD, CalibrationAction.SEND_PCODE_ONLY);
    agent.dispatchCalibration(saveOnly.getBinary().array(), CARD, CalibrationAction.SAVE_PCODE_ONLY);

    String save = "SAVE_CARD_CONFIG DestinationSlotId=3 Head_no=0";
    await("the card config saved", () -> sentTo(3, mark).contains(save));
    // saveOnly never reaches the card, and the config save follows the two pcodes that were sent.
    assertEquals(List.of(both.toCommandLineString(), sendOnly.toCommandLineString(), save), sentTo(3, mark));
    await("the beans", () -> stored(CalibrationBean.getBeanUUID(saveOnly.getKey(), CARD)) != null);
    // The key uses logical slot 4, the slot whose hard slot is 3, the slot DestinationSlotId=3
    // names.
    CalibrationBean bean = stored("SET_DEVICE_REGISTER.4.150.6." + CARD);
    assertEquals(1, bean.getType());
    assertArrayEquals(both.getBinary().array(), bean.getPcode().getBinaryData());
    assertEquals(null, stored(CalibrationBean.getBeanUUID(sendOnly.getKey(), CARD)));
  }

  @Test
  public void parameterCalibrationReachesTheHubAndIsStored() throws Exception {
    String uid = "gain.4." + CARD;
    agent.dispatchCalibration(uid, 1.5, "dB");
    // The DAQ value is checked at once, while the bean is awaited, since the bean is stored after
    // the call returns.
    assertEquals(1.5, ((PrimitiveProperty) daq.getCurrentData(URITreeNode.create(uid))).getValue());
    await("the bean", () -> stored(uid) != null);
    // A memory calibration is a type-2 bean, holding its value as the text "1.5" and its unit, not
    // a pcode binary.
    assertEquals(2, stored(uid).getType());
    assertEquals("1.5", stored(uid).getValue());
    assertEquals("dB", stored(uid).getUnit());
  }

  @Test
  public void toolCommandsOverTcpAreDispatched() throws Exception {
    PCode p = pcode("SET_DEVICE_REGISTER DestinationSlotId=3 DeviceId=150 RegisterId=9 Value=99");
    int mark = cards.getExecuted().size();
    // Uses the port from the system property, or 7021 by default.
    CalibrationClient client = new CalibrationClient(InetAddress.getByName("127.0.0.1"));
    client.calibrate(p.getBinary().array(), CARD);
    client.close();
    // calibrate returns once the server has dispatched the pcodes, but the pcode and the bean may
    // land later, so both are awaited.
    await("the pcode", () -> sentTo(3, mark).contains(p.toCommandLineString()));
    await("the bean", () -> stored(CalibrationBean.getBeanUUID(p.getKey(), CARD)) != null);
  }

  /** Slot 2: stored register 65 wins over its default, 64 takes its default, the other control has none. */
  @Test
  public void insertedCardGetsItsCalibrationsInKeyOrderThenTheCardConfig() throws Exception {
    // Stores 4 for register 65, whose default is 7, before the card is inserted.
    storeRegister(65, 4);
    int mark = cards.getExecuted().size();
    // An empty slot followed by CARD in logical slot 2 (hard slot 1) makes the agent see a new
    // card.
    daq.publish(new Slot(ROOT + "1", 2, 1, null), null);
    daq.publish(new Slot(ROOT + "1", 2, 1, CARD), null);
    // Four commands: the two resetable registers and the two head saves; the non-resetable
    // DeviceId=150 control is not sent.
    await("the card config", () -> sentTo(1, mark).size() == 4);
    assertEquals(List.of("SET_DEVICE_REGISTER DestinationSlotId=1 DeviceId=238 RegisterId=64 Value=5",
        "SET_DEVICE_REGISTER DestinationSlotId=1 DeviceId=238 RegisterId=65 Value=4",
        "SAVE_CARD_CONFIG DestinationSlotId=1 Head_no=0", "SAVE_CARD_CONFIG DestinationSlotId=1 Head_no=1"),
        sentTo(1, mark));
  }

  static void storeRegister(int register, int value) throws Exception {
    PCode p = pcode("SET_DEVICE_REGISTER DestinationSlotId=1 DeviceId=238 RegisterId=" + register + " Value=" + value);
    CalibrationBean bean = new CalibrationBean();
    bean.setUUID(CalibrationBean.getBeanUUID(p.getKey(), CARD));
    bean.setType(1);
    BinaryHolder holder = new BinaryHolder();
    holder.setBinaryData(p.getBinary().array());
    bean.setPcode(holder);
    // Deleted first, so the bean can be created again when this test runs more than once against
    // the same store.
    dao.delete(bean.getUUID());
    dao.create(bean);
  }

  @Test
  public void newCardModelGetsTheMemoryCalibrationsOfItsSlot() throws Exception {
    String uid = "contrast.2." + CARD;
    CalibrationBean bean = new CalibrationBean();
    bean.setUUID(uid);
    bean.setType(2);
    bean.setValue("0.25");
    bean.setUnit("%");
    dao.create(bean);
    // A different card model in logical slot 2 must still get the type-2 calibrations stored for
    // that slot.
    daq.publish(new Slot(ROOT + "1", 2, 1, "other" + CARD), null);
    await("the memory calibration", () -> daq.getCurrentData(URITreeNode.create(uid)) != null);
    assertEquals(0.25, ((PrimitiveProperty) daq.getCurrentData(URITreeNode.create(uid))).getValue());
    // Puts CARD back in the slot, so later tests see the launched equipment.
    daq.publish(new Slot(ROOT + "1", 2, 1, CARD), null);
  }

  @Test
  public void frameReferenceFormatGoesToEveryRouterCard() throws Exception {
    daq.publish(new PrimitiveProperty(URITreeNode.create(ROOT + "0/card#ref_info"), 0x1234, null), null);
    // The key names logical slot 3, the router card, whose hard slot 2 is the asserted
    // destination; the value published as ref_info is written unchanged.
    SetDeviceRegister sent = (SetDeviceRegister) cards.getLastPCode("SET_DEVICE_REGISTER.3.1.2");
    assertEquals(2, sent.getDestinationSlotId());
    assertEquals(0x1234, sent.getValue());
  }

  @Test
  public void storeReloadRestartsTheCardAgents() throws Exception {
    int mark = cards.getExecuted().size();
    // An UPDATE_ALL post to the store restarts the card agents, which replay both CARD slots again
    // after mark.
    StoreFactory.getStoreInstance().post(Map.of("UPDATE_ALL", "test"));
    awaitReplays(mark);
  }
}
