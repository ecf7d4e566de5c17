// Stands in for the platform's slot numbering: hard slot ids to logical ones, from the frame's equipment.
package com.briberia.monako.command.dictionary.util;

import com.briberia.monako.daq.spi.DAQManager;
import com.briberia.monako.data.Frame;
import com.briberia.monako.data.Slot;

public class SlotIdUtil {
  /** The logical id of the slot with the hard id in the equipment, or -1 when no slot has it. */
  public int getLogicalSlotId(int hardSlotId) {
    try {
      for (Frame frame : DAQManager.getDAQFactory().getDAQBridge().getEquipmentData().getCluster().getFrameArray()) {
        Slot slot = frame.getSlot(hardSlotId);
        if (slot != null) {
          return slot.getLogicalId();
        }
      }
    } catch (Exception e) {
      throw new IllegalStateException("No equipment", e);
    }
    return -1;
  }
}
