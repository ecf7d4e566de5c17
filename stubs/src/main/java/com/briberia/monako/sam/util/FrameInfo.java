// Stands in for the platform's model of this machine's frames: the master frame (the equipment's first) and its slots.
package com.briberia.monako.sam.util;

import com.briberia.monako.daq.spi.DAQBridge;
import com.briberia.monako.daq.spi.DAQManager;
import com.briberia.monako.sam.Frame;
import com.briberia.monako.sam.Slot;

public final class FrameInfo {
  private static final FrameInfo INSTANCE = new FrameInfo();

  private FrameInfo() {
  }

  public static FrameInfo getDefaultInstance() {
    return INSTANCE;
  }

  public Frame getMasterFrame() {
    return new Frame(masterFrame().getName());
  }

  /** The model of the master frame's slot with the hard slot id, or null. */
  public Slot getMasterslot(Integer hardSlotId) {
    com.briberia.monako.data.Slot slot = masterFrame().getSlot(hardSlotId);
    try {
      return slot == null ? null : (Slot) daq().getDataDescriptor(slot.getURI()).getSamContext();
    } catch (Exception e) {
      throw new IllegalStateException("No model of " + slot.getURI(), e);
    }
  }

  private static com.briberia.monako.data.Frame masterFrame() {
    try {
      return daq().getEquipmentData().getCluster().getFrameArray()[0];
    } catch (Exception e) {
      throw new IllegalStateException("No equipment", e);
    }
  }

  private static DAQBridge daq() throws Exception {
    return DAQManager.getDAQFactory().getDAQBridge();
  }
}
