// Stands in for the display server's services manager: the frame's cards (from the DAQ equipment), as configuration
// and as system abstract model slots, and the slots with a router connected.
package com.briberia.adapter.vroom;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.briberia.monako.daq.spi.DAQManager;
import com.briberia.monako.daq.spi.DAQBridge;
import com.briberia.monako.data.Frame;
import com.briberia.monako.data.Slot;
import com.briberia.monako.sam.hat.spi.EquipmentPhysicalConfiguration;

public final class ServicesManager {
  /** Hard slot IDs whose card has a router connected to its serial port, comma-separated. */
  public static final String ROUTER_SLOTS_PROPERTY = "com.briberia.adapter.vroom.ServicesManager.routerSlots";
  private static final ServicesManager INSTANCE = new ServicesManager();

  private ServicesManager() {
  }

  public static ServicesManager getInstance() {
    return INSTANCE;
  }

  public EquipmentPhysicalConfiguration getConfig() {
    Map<Integer, String> cards = new HashMap<Integer, String>();
    try {
      for (Frame frame : DAQManager.getDAQFactory().getDAQBridge().getEquipmentData().getCluster().getFrameArray()) {
        for (Slot slot : frame.getSlotArray()) {
          if (slot.getCardId() != null) {
            cards.put(slot.getHardSlotId(), slot.getCardId());
          }
        }
      }
    } catch (Exception e) {
      throw new IllegalStateException("Cannot read the frame's equipment", e);
    }
    return new EquipmentPhysicalConfiguration(cards);
  }

  /** The models (com.briberia.monako.sam) of the slots with a card, as the DAQ holds them. */
  public com.briberia.monako.sam.Slot[] getSamSlots() {
    List<com.briberia.monako.sam.Slot> slots = new ArrayList<com.briberia.monako.sam.Slot>();
    try {
      DAQBridge daq = DAQManager.getDAQFactory().getDAQBridge();
      for (Frame frame : daq.getEquipmentData().getCluster().getFrameArray()) {
        for (Slot slot : frame.getSlotArray()) {
          if (slot.getCardId() != null) {
            slots.add((com.briberia.monako.sam.Slot) daq.getDataDescriptor(slot.getURI()).getSamContext());
          }
        }
      }
    } catch (Exception e) {
      throw new IllegalStateException("Cannot read the frame's equipment", e);
    }
    return slots.toArray(new com.briberia.monako.sam.Slot[0]);
  }

  public List<Integer> getSlotsWithConnectedRouter() {
    List<Integer> slots = new ArrayList<Integer>();
    for (String slot : System.getProperty(ROUTER_SLOTS_PROPERTY, "").split(",")) {
      if (!slot.trim().isEmpty()) {
        slots.add(Integer.valueOf(slot.trim()));
      }
    }
    return slots;
  }
}
