// Stands in for the platform's command processor and the frame's cards: decodes and logs each pcode, keeps the last per key, reports crosspoint changes, and what a router card's outputs show when its crosspoints are bound, to the DAQ.
package com.briberia.monako.command.spi.local;

import java.nio.ByteBuffer;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import com.briberia.monako.command.PCode;
import com.briberia.monako.command.PCodeScript;
import com.briberia.monako.command.dictionary.PCodeHelper;
import com.briberia.monako.command.dictionary.SetXPoint;
import com.briberia.monako.command.dictionary.SlotPCode;
import com.briberia.monako.command.spi.CommandExecutorException;
import com.briberia.monako.command.spi.CommandProcessor;
import com.briberia.monako.daq.spi.DAQBridge;
import com.briberia.monako.daq.spi.DAQManager;
import com.briberia.monako.data.Card;
import com.briberia.monako.data.Control;
import com.briberia.monako.data.Data;
import com.briberia.monako.data.Frame;
import com.briberia.monako.data.Slot;
import com.briberia.monako.data.XPoint;

public class LocalCommandProcessor implements CommandProcessor {
  private static final Log log = LogFactory.getLog(LocalCommandProcessor.class);
  /** Number of pcodes kept in the history. */
  static final int HISTORY = 1000;

  private final Map<String, PCode> last = new ConcurrentHashMap<String, PCode>();
  private final Deque<PCode> executed = new ArrayDeque<PCode>();
  /** No input: what a router card shows on an output it was never given. */
  private static final List<Integer> NONE = List.of(-1, -1);
  /** The input each router card shows per output; used on the reports thread only. */
  private final Map<Card, Map<Integer, List<Integer>>> shown = new WeakHashMap<Card, Map<Integer, List<Integer>>>();
  /** The cards report on their own thread, after the command, in order. */
  private final ExecutorService reports = Executors.newSingleThreadExecutor(r -> {
    Thread t = new Thread(r, "Card reports");
    t.setDaemon(true);
    return t;
  });

  public void execute(PCode pcode) throws CommandExecutorException {
    execute(pcode.getBinary());
  }

  /** The cards receive bytes: the buffer is decoded whole first, so a malformed one runs nothing. */
  public void execute(ByteBuffer binary) throws CommandExecutorException {
    PCode[] pcodes;
    try {
      pcodes = PCodeHelper.reverseBinary(binary);
    } catch (Exception e) {
      throw new CommandExecutorException("Cards refuse the pcodes: " + e.getMessage(), e);
    }
    for (PCode pcode : pcodes) {
      run(pcode);
    }
  }

  public void execute(PCodeScript script) throws CommandExecutorException {
    for (PCode pcode : script.getPcodeList()) {
      execute(pcode);
    }
  }

  public void close() {
  }

  private void run(PCode pcode) {
    log.info("Card in slot " + ((SlotPCode) pcode).getDestinationSlotId() + " <- " + pcode.toCommandLineString());
    last.put(pcode.getKey(), pcode);
    synchronized (executed) {
      executed.addLast(pcode);
      if (executed.size() > HISTORY) {
        executed.removeFirst();
      }
    }
    if (pcode instanceof SetXPoint) {
      SetXPoint x = (SetXPoint) pcode;
      reports.execute(() -> reportXPoint(x, false));
    }
  }

  /**
   * The router card in the hard slot reports what each of its outputs (those of its SET_XPOINT
   * controls) shows, none included, as the DAQ gives a card's current data: when it is inserted and at
   * the start, as its crosspoints are bound.
   */
  public void reportOutputs(int hardSlotId) {
    reports.execute(() -> {
      try {
        for (Control control : DAQManager.getDAQFactory().getDAQBridge().getControls(hardSlotId)) {
          if (control.getPseudoCodeTemplate() instanceof SetXPoint) {
            reportXPoint((SetXPoint) control.getPseudoCodeTemplate(), true);
          }
        }
      } catch (Exception e) {
        log.error("Cannot report the outputs of the card in hard slot " + hardSlotId, e);
      }
    });
  }

  /**
   * A router card reports a crosspoint that changes as an XPoint at its card's crosspoint URI, or, when
   * asked what it shows, the output's input whatever it is; a card just inserted shows no input on any
   * output.
   */
  private void reportXPoint(SetXPoint x, boolean shows) {
    try {
      DAQBridge daq = DAQManager.getDAQFactory().getDAQBridge();
      for (Frame frame : daq.getEquipmentData().getCluster().getFrameArray()) {
        Slot slot = frame.getSlot((int) x.getDestinationSlotId());
        Data now = slot == null ? null : daq.getCurrentData(slot.getURI());
        if (now instanceof Slot && ((Slot) now).getCard() != null) {
          Card card = ((Slot) now).getCard();
          Map<Integer, List<Integer>> outputs = shown.computeIfAbsent(card, c -> new HashMap<>());
          List<Integer> before = outputs.getOrDefault((int) x.getOutput_ID(), NONE);
          List<Integer> input = shows ? before : List.of((int) x.getInput_device_ID(), (int) x.getInput_ID());
          outputs.put((int) x.getOutput_ID(), input);
          if (shows || !input.equals(before)) {
            daq.publish(new XPoint(card, x.getOutput_ID(), input.get(0), input.get(1)), null);
          }
        }
      }
    } catch (Exception e) {
      log.error("Cannot report " + x, e);
    }
  }

  /** The last pcode run under the key (PCode.getKey()), or null. */
  public PCode getLastPCode(String key) {
    return last.get(key);
  }

  /** The pcodes run, oldest first (the last HISTORY of them). */
  public List<PCode> getExecuted() {
    synchronized (executed) {
      return new ArrayList<PCode>(executed);
    }
  }
}
