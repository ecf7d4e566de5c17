/*
 * Checks how BackwardCompatibilityManager rewrites pcodes for the cards in hard slots 1 and 2. The
 * manager is a singleton, so the firmware versions that cardInserted records in one test stay with
 * it for the others. Each test passes convertPcode a pcode, a boolean and the card id CARD, and
 * compares the result as command lines. The last test also stores a legacy calibration bean under
 * CARD, which the conversion reads back.
 */
package com.briberia.adapters.agent.calibration;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import com.briberia.commons.util.URITreeNode;
import com.briberia.monako.command.PCode;
import com.briberia.monako.command.dictionary.PCodeHelper;
import com.briberia.monako.command.dictionary.SetDeviceRegister;
import com.briberia.monako.dao.DAOManager;
import com.briberia.monako.daq.spi.DAQBridge;
import com.briberia.monako.daq.spi.DAQManager;
import com.briberia.monako.data.Slot;
import com.briberia.monako.data.TextStatusData;
import com.briberia.monako.data.bean.BeanClassEnum;
import com.briberia.monako.data.bean.BinaryHolder;
import com.briberia.monako.data.bean.calibration.CalibrationBean;

/** The shipped equipment: hard slots 1 and 2 hold cards of model 10. */
public class BackwardCompatibilityManagerTest {
  /**
   * Built from nanoTime, so beans stored under CARD get a new key on each run.
   */
  static final String CARD = "8" + System.nanoTime() % 100000000;
  final BackwardCompatibilityManager bcm = BackwardCompatibilityManager.getInstance();

  /**
   * Turns pcodes into command lines so that whole results compare as string lists.
   */
  static List<String> lines(PCode[] pcodes) {
    List<String> lines = new ArrayList<String>();
    for (PCode p : pcodes) {
      lines.add(p.toCommandLineString());
    }
    return lines;
  }

  /**
   * Publishes the card's boot_version status for the card in the hard slot of frame 0, then
   * returns that slot, so cardInserted can read the firmware version from the DAQ.
   */
  static Slot slotWithFirmware(int hardSlot, String version) throws Exception {
    DAQBridge daq = DAQManager.getDAQFactory().getDAQBridge();
    Slot slot = daq.getEquipmentData().getCluster().getFrameArray()[0].getSlot(hardSlot);
    daq.publish(new TextStatusData(URITreeNode.create(slot.getCard().getURI() + "#boot_version"), version), null);
    return slot;
  }

  @Test
  public void headPictureBecomesDeviceRegistersUpToFirmware1048() throws Exception {
    bcm.cardInserted(slotWithFirmware(1, "1048"));
    // 0x419 is 1049 in decimal, one past 1048, so the pcode for slot 2 must come back unchanged.
    bcm.cardInserted(slotWithFirmware(2, "0x419"));
    PCode old = PCodeHelper.parse("SET_HEAD_B_C_G DestinationSlotId=1 HeadNo=1 GreenBrightness=10 GreenContrast=20");
    // For HeadNo=1 the picture values go to device 151: brightness 10 to register 1 and contrast
    // 20 to register 2, one register write per value.
    assertEquals(List.of("SET_DEVICE_REGISTER DestinationSlotId=1 DeviceId=151 RegisterId=1 Value=10",
        "SET_DEVICE_REGISTER DestinationSlotId=1 DeviceId=151 RegisterId=2 Value=20"),
        lines(bcm.convertPcode(old, true, CARD)));
    PCode recent = PCodeHelper.parse("SET_HEAD_B_C_G DestinationSlotId=2 HeadNo=1 GreenBrightness=10 GreenContrast=20");
    assertEquals(List.of(recent.toCommandLineString()), lines(bcm.convertPcode(recent, true, CARD)));
  }

  @Test
  public void userNumberOfHitsAboveFiveIsResetToFive() throws Exception {
    String register = "SET_DEVICE_REGISTER DestinationSlotId=1 DeviceId=238 RegisterId=70 Value=";
    // Register 70 is clipped only when the boolean is true: 9 becomes 5, 3 stays 3, and with false
    // 9 stays 9.
    assertEquals(5, value(bcm.convertPcode(PCodeHelper.parse(register + 9), true, CARD)));
    assertEquals(3, value(bcm.convertPcode(PCodeHelper.parse(register + 3), true, CARD)));
    assertEquals(9, value(bcm.convertPcode(PCodeHelper.parse(register + 9), false, CARD)));
  }

  static int value(PCode[] pcodes) {
    // Also asserts that the conversion returned exactly one pcode.
    assertEquals(1, pcodes.length);
    return ((SetDeviceRegister) pcodes[0]).getValue();
  }

  /** Auto format: the stored legacy black register of input 2 (18) fills the zones, which are clipped. */
  @Test
  public void autoFormatZoneTakesLegacyValuesAndAddsRegisters() throws Exception {
    PCode legacy = PCodeHelper.parse("SET_DEVICE_REGISTER DestinationSlotId=1 DeviceId=238 RegisterId=18 Value=33");
    CalibrationBean bean = new CalibrationBean();
    bean.setUUID(CalibrationBean.getBeanUUID(legacy.getKey(), CARD));
    bean.setType(1);
    bean.setPcode(new BinaryHolder());
    bean.getPcode().setBinaryData(legacy.getBinary().array());
    // Stored under CARD's key, because convertPcode with CARD looks up the legacy register there.
    DAOManager.getFactory().getBeanDAO(BeanClassEnum.CALIBRATION).create(bean);

    PCode zone = PCodeHelper.parse("SET_BLACK_FREEZE_ZONE DestinationSlotId=1 InputNo=2 VideoFormat=0"
        + " Zone1HPixStop=5000 Zone1VLnStop=700 Zone1Black=1 Zone1Freeze=4");
    List<String> converted = lines(bcm.convertPcode(zone, false, CARD));
    // The stored legacy register is sent first, with its stored value 33.
    assertEquals("SET_DEVICE_REGISTER DestinationSlotId=1 DeviceId=238 RegisterId=18 Value=33", converted.get(0));
    // Register 34 carries 4, the value Zone1Freeze was given.
    assertEquals("SET_DEVICE_REGISTER DestinationSlotId=1 DeviceId=238 RegisterId=34 Value=4", converted.get(1));
    // Zone1HPixStop 5000 is clipped to 1919 while 700 is kept, Zone1VLnStart comes out as 0, and
    // Zone1Black 1 is replaced by the stored 33.
    assertEquals(true, converted.get(2).contains(" Zone1HPixStop=1919 Zone1VLnStart=0 Zone1VLnStop=700 Zone1Black=33"));
    assertEquals(3, converted.size());
  }
}
