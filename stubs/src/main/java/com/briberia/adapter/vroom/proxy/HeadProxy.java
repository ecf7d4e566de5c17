// Stands in for the display server's proxy of a head: its area from its resolution, and what it shows of the user
// input and commands it got (pointers, typed text, keys, toggles, open dialogs), kept in memory.
package com.briberia.adapter.vroom.proxy;

import com.briberia.adapter.vroom.proxy.mbeans.HeadProxyMBean;
import com.briberia.adapter.vroom.resolution.ResolutionManager;
import com.briberia.adapter.vroom.server.mbeans.LayoutManager;
import com.briberia.monako.daq.spi.DAQManager;
import com.briberia.monako.daq.spi.local.LocalDAQBridge;
import com.briberia.monako.data.Slot;

import java.awt.Rectangle;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class HeadProxy implements HeadProxyMBean {
  private static final Log log = LogFactory.getLog(HeadProxy.class);
  private static final Pattern SIZE = Pattern.compile("(\\d+)x(\\d+)");

  private final String frameName;
  private final int headId;
  private final Map<String, String> state = new TreeMap<String, String>();

  public HeadProxy(String frameName, int headId) {
    this.frameName = frameName;
    this.headId = headId;
  }

  /** The resolution of the head (ResolutionManager, by head id), e.g. 1920x1080@60, from (0, 0). */
  public HeadInfo getHeadInfo() {
    Matcher size = SIZE.matcher(ResolutionManager.getInstance().getResolutionFriendlyName(headId));
    if (!size.find()) {
      throw new IllegalStateException("No size in the resolution of head " + headId);
    }
    return new HeadInfo(new Rectangle(Integer.parseInt(size.group(1)), Integer.parseInt(size.group(2))));
  }

  /** The user's pointer at x,y, and the last click with its buttons. */
  public synchronized void mouseEvent(int x, int y, int buttons, int userHash) {
    set("pointer." + userHash, x + "," + y);
    if (buttons != 0) {
      set("click." + userHash, x + "," + y + "," + buttons);
    }
  }

  /** Adds the character to the text typed on the head. */
  public synchronized void charEvent(char typedChar) {
    String typed = state.get("typed");
    set("typed", (typed == null ? "" : typed) + typedChar);
  }

  public void keyEvent(int keyCode, byte modifiers) {
    set("key", keyCode + "," + modifiers);
  }

  public void hidePopup(int userHash) {
    set("popup." + userHash, "hidden");
  }

  /** The source is the first audio of the first video input of the card that drives the head. */
  public String triggerAudioMonitoringSourceSelection() {
    set("dialog", "audioMonitoringSource");
    try {
      Slot slot = ((LocalDAQBridge) DAQManager.getDAQFactory().getDAQBridge()).getSlotData(headId / 100);
      return slot.getCard().getURI() + "/av1/ea1";
    } catch (Exception e) {
      log.warn("No card drives head " + headId, e);
      return null;
    }
  }

  public synchronized void unlatchStatus() {
    String times = state.get("unlatch");
    set("unlatch", String.valueOf(times == null ? 1 : Integer.parseInt(times) + 1));
  }

  public void triggerLoadLayoutSelection() {
    set("dialog", "loadLayout");
  }

  public void triggerSaveLayoutSelection() {
    set("dialog", "saveLayout");
  }

  public void triggerSourceSelection(int userHash) {
    set("dialog", "source." + userHash);
  }

  public void toggleFullScreen(int userHash) {
    toggle("fullScreen." + userHash);
  }

  public void toggleSafeArea() {
    toggle("safeArea");
  }

  public void toggleAspectRatio() {
    toggle("aspectRatio");
  }

  public void toggleUnderScan() {
    toggle("underScan");
  }

  /** What the head shows, by name (pointer.USER, click.USER, typed, key, popup.USER, dialog, toggles, unlatch). */
  public synchronized Map<String, String> getState() {
    return new TreeMap<String, String>(state);
  }

  /** A toggle changes how the head shows its part of the room's layout. */
  private void toggle(String name) {
    synchronized (this) {
      set(name, String.valueOf(!Boolean.parseBoolean(state.get(name))));
    }
    LayoutManager.getInstance().headChanged(frameName + ":" + headId);
  }

  private synchronized void set(String name, String value) {
    state.put(name, value);
    log.debug("Head " + frameName + ":" + headId + ": " + name + " = " + value);
  }
}
