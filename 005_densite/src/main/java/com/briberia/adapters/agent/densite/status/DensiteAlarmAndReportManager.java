/*
 * Tracks alarm URIs by severity level and drives an LED and a GPI output from them. Callers add,
 * update or remove a URI, and the URI's mapping from DensiteStatusMapperRegistry turns its
 * StatusState into one severity bin and an optional report flag. After each change, updateLED
 * picks the winning bin, and setState/setColor send an EnableLED pcode through the command
 * processor. updateGPI sends SET_GPI to the controller session when the report set changes between
 * empty and non-empty. The bins, the locator and the report map are all guarded by locking
 * alarmBins, and a non-null override color replaces the severity color on the LED.
 */
package com.briberia.adapters.agent.densite.status;

import com.briberia.adapters.agent.densite.DensiteAddress;
import com.briberia.adapters.agent.densite.core.DensiteSession;
import com.briberia.adapters.agent.densite.packets.DensiteOpcode;
import com.briberia.adapters.agent.densite.packets.DensitePDU;
import com.briberia.adapters.agent.densite.service.MainDensiteThread;
import com.briberia.commons.util.URINode;
import com.briberia.monako.command.dictionary.EnableLED;
import com.briberia.monako.command.spi.CommandProcessor;
import com.briberia.monako.command.spi.CommandProcessorFactory;
import com.briberia.monako.command.spi.PCodeFactory;
import com.briberia.monako.data.StatusState;

import java.io.IOException;
import java.lang.reflect.Array;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class DensiteAlarmAndReportManager {

  /**
   * Eager singleton whose constructor already sends LED commands through the command processor
   * when the class is initialized.
   */
  private static DensiteAlarmAndReportManager fINSTANCE = new DensiteAlarmAndReportManager();
  private Log log = LogFactory.getLog(DensiteAlarmAndReportManager.class);

  // alarm may be from different sources. must maintain reverse mapping to manage them.
  private Map<URINode, DensiteSeverityLevel>[] alarmBins; // bins are used to manage the different kind of alarms.
  private Map<URINode, Integer> binLocator; // index is used to map alarm to a specific bin
  /**
   * URIs whose mapping asks for reporting and whose state qualified; only the key set is used, and
   * GPI is on while it is non-empty.
   */
  private Map<URINode, Boolean> reports;

  public static DensiteAlarmAndReportManager getInstance() {
    return fINSTANCE;
  }

  private PCodeFactory pcodeFactory = PCodeFactory.getInstance();
  private CommandProcessor cp = CommandProcessorFactory.getCommandProcessor();

  private DensiteStatusMapperRegistry mappings;
  /**
   * Bin i is read back as severities[i] in updateLED, so each level's getIndex() must match its
   * position in this array.
   */
  private DensiteSeverityLevel[] severities = DensiteSeverityLevel.values();

  public static enum DensiteLEDColor {
    green, yellow, yellowBlink, red, redBlink

  };

  private static boolean gpiState = false;
  /**
   * Starts at major rather than normal, so the constructor's setState(normal) passes the equality
   * check and actually pushes the normal color after setOverrideColor(null) has sent the major
   * one.
   */
  private DensiteSeverityLevel state = DensiteSeverityLevel.major;
  private DensiteLEDColor color; // current color state of the leds
  /**
   * While non-null, severity changes still update state but leave the LED alone.
   */
  private DensiteLEDColor overrideColor = null;

  private DensiteAlarmAndReportManager() {
    mappings = DensiteStatusMapperRegistry.getInstance();
    setOverrideColor(null);
    setState(DensiteSeverityLevel.normal);

    // bins creation.
    alarmBins = (Map<URINode, DensiteSeverityLevel>[]) Array.newInstance(HashMap.class, severities.length);
    // One map per severity level; the array is built through reflection because Java cannot create
    // a generic array directly.
    for (int i = 0; i < severities.length; ++i) {
      alarmBins[i] = new HashMap<URINode, DensiteSeverityLevel>();
    }
    binLocator = new HashMap<URINode, Integer>();
    reports = new HashMap<URINode, Boolean>();

  }

  /**
   * No-op when the level is unchanged, so repeated updates at the same severity send no LED
   * command.
   */
  private void setState(DensiteSeverityLevel state) {
    if (state.equals(this.state)) {
      return;
    }
    this.state = state;
    if (overrideColor == null) {
      setColor(mapState2Color(state));
    }
  }

  /**
   * Null returns the LED to the color of the current severity state; a non-null color is sent at
   * once and holds until cleared with null.
   */
  public void setOverrideColor(DensiteLEDColor overrideColor) {
    this.overrideColor = overrideColor;
    if (overrideColor == null) {
      setColor(mapState2Color(state));
    } else {
      setColor(overrideColor);
    }
  }

  /**
   * The color is recorded before sending, so getColor reflects the request even if execute throws,
   * which is only logged. Plain and blinking variants share a pcode color and differ only in blink
   * count and speed.
   */
  private void setColor(DensiteLEDColor color) {
    this.color = color;

    int blinkSpeed = 0;
    int pcodeColor = 0;
    int blinkCount = 0;

    switch (color) {
      case green: {
        pcodeColor = 1;
        break;
      }
      case yellow: {
        pcodeColor = 3;
        break;
      }
      case yellowBlink: {
        pcodeColor = 3;
        blinkCount = 255;
        blinkSpeed = 7;
        break;
      }
      case red: {
        pcodeColor = 2;
        break;
      }
      case redBlink: {
        pcodeColor = 2;
        blinkCount = 255;
        blinkSpeed = 7;
        break;
      }
    }

    EnableLED pcode = (EnableLED) pcodeFactory.newPCode(EnableLED.class);
    pcode.setDestinationSlotId((byte) 0);
    pcode.setLED_Id((byte) 3);

    pcode.setBlink_count((byte) blinkCount);
    pcode.setBlink_speed((byte) blinkSpeed);
    pcode.setColor((byte) pcodeColor);

    try {
      cp.execute(pcode);
    } catch (Exception ex) {
      log.error(ex);
    }
  }

  /**
   * normal maps to green, minor to yellow, major to red and critical to redBlink; any other level
   * falls back to green, and yellowBlink is never produced here.
   */
  private DensiteLEDColor mapState2Color(DensiteSeverityLevel state) {
    DensiteLEDColor result;

    switch (state) {
      case normal: {
        result = DensiteLEDColor.green;
        break;
      }
      case minor: {
        result = DensiteLEDColor.yellow;
        break;
      }
      case major: {
        result = DensiteLEDColor.red;
        break;
      }
      case critical: {
        result = DensiteLEDColor.redBlink;
        break;
      }
      default: {
        result = DensiteLEDColor.green;
      }
    }
    return result;
  }

  /**
   * Files the URI into the bin of its computed severity and, if the report rule holds, into
   * reports. It does not clear an earlier entry, which is why updateManagedAlarm removes first.
   * LED and GPI are recomputed after the lock is released.
   */
  public void addManagedAlarm(URINode uri, StatusState state) {

    DensiteStatusMapping mapping = mappings.getMapping(uri);
    DensiteSeverityLevel target = computeLEDContribution(state, mapping);
    Boolean report = computeGPIContribution(state, mapping);

    synchronized (alarmBins) {
      alarmBins[target.getIndex()].put(uri, target);
      binLocator.put(uri, target.getIndex());
      if (report) {
        reports.put(uri, report);
      }
    }

    updateLED();
    updateGPI();
  }

  /**
   * GPI is 1 while any URI is reported and 0 otherwise. A message goes out only when this differs
   * from gpiState, and gpiState is stored before sending whether or not a session exists.
   */
  private void updateGPI() {
    synchronized (alarmBins) {
      boolean newState = reports.size() > 0;
      if (newState == gpiState) {
        return;
      } else {
        gpiState = newState;

        byte s[] = new byte[1];
        s[0] = (byte) (gpiState ? 1 : 0);

        DensiteSession session = MainDensiteThread.getSession(DensiteAddress.CTRL);
        if (session != null) {
          try {
            session.sendMsg(DensitePDU.NON_SOLICITATED, DensiteOpcode.SET_GPI.getValue(), s);
          } catch (IOException e) {
            log.warn("could not update densite controler");
          }
        }
      }
    }
  }

  private void updateLED() {
    synchronized (alarmBins) {
      // Scans from the last bin down, so the last non-empty level in values() order wins; e.g.
      // with four levels and bins 0 and 2 non-empty, bin 2 is reached first and severities[2]
      // becomes the state.
      for (int i = severities.length - 1; i >= 0; --i) {
        if (alarmBins[i].size() > 0) {
          setState(severities[i]);
          return;
        }
      }
      // Reached only when every bin is empty; since each add files the URI somewhere, this means
      // no alarms are managed.
      setState(severities[0]);
    } // bins
  }

  /**
   * Only StatusState values 20, 25 and 30 take the mapping's severity; any other value, or a
   * disabled mapping, lands in the normal bin. E.g. value 25 with a mapping set to minor gives
   * minor, and value 10 gives normal.
   */
  private DensiteSeverityLevel computeLEDContribution(StatusState state, DensiteStatusMapping mapping) {
    DensiteSeverityLevel result = DensiteSeverityLevel.normal;

    if (mapping.isEnable()) {
      // only these state values raise the mapped severity level
      DensiteSeverityLevel level = mapping.getSeverityLevel();
      switch (state.getValue()) {
        case 20:
        case 25:
        case 30:
          result = level;
          break;
      }
    }
    return result;
  }

  /**
   * Same value rule as the LED contribution, but the mapping must also ask for reporting.
   */
  private boolean computeGPIContribution(StatusState state, DensiteStatusMapping mapping) {
    boolean result = false; // good is the default state.

    if (mapping.isEnable() && mapping.isReport()) {
      switch (state.getValue()) {
        case 20:
        case 25:
        case 30:
          result = true;
          break;
      }
    }
    return result;
  }

  public void removeManagedAlarm(URINode uri) {
    removeManagedAlarmLocal(uri);
    updateLED();
    updateGPI();
  }

  /*
   * sharable functions to other removal functions
   */
  private void removeManagedAlarmLocal(URINode uri) {
    synchronized (alarmBins) {
      // binLocator keeps its entry after removal, so a later remove finds the old index and the
      // map remove simply finds nothing.
      Integer bin = binLocator.get(uri);
      if (bin != null) {
        alarmBins[bin].remove(uri);
      } else {
        log.warn("alarm is not managed: " + uri.getURIString());
      }
      // Cleared even for an unknown URI; removing a missing key leaves the map unchanged.
      reports.remove(uri);
    }
  }

  /*
   * Update the led status to a alarm which is already added to the alarm managed, but has changed.
   */
  public void updateManagedAlarm(URINode uri, StatusState state) {
    // Removing first keeps the URI from lingering in its previous bin when its severity changes.
    removeManagedAlarmLocal(uri);
    addManagedAlarm(uri, state);
  }

  public void updateManagedAlarm(URINode uri) {
    removeManagedAlarmLocal(uri);
    // Re-evaluates with the last state the dispatcher recorded in handle; normal, as init()
    // registered it, while no data has arrived.
    StatusState state = DensiteStatusDispatcher.getInstance().getStatusState(uri);
    addManagedAlarm(uri, state != null ? state : StatusState.LEVEL_NORMAL);
  }

  /**
   * Any name valueOf rejects, including null, yields null instead of an exception.
   */
  public String[] getUrisInLevel(String level) {
    try {
      return getUrisInLevel(DensiteSeverityLevel.valueOf(level));
    } catch (Exception e) {
      return null;
    }
  }

  /**
   * Copies the URI strings under the lock, so the returned array is unaffected by later bin
   * changes; an empty bin gives an empty array.
   */
  public String[] getUrisInLevel(DensiteSeverityLevel level) {
    synchronized (alarmBins) {
      Map<URINode, DensiteSeverityLevel> alarms = alarmBins[level.getIndex()];
      Set<URINode> k = alarms.keySet();
      String[] uris = new String[k.size()];
      int i = 0;
      for (URINode node : k)
        uris[i++] = node.getURIString();
      return uris;
    }
    
  }

  public boolean getGpiState() {
    return gpiState;
  }

  public DensiteSeverityLevel getState() {
    return state;
  }

  public DensiteLEDColor getColor() {
    return color;
  }

  public DensiteLEDColor getOverrideColor() {
    return overrideColor;
  }

}
