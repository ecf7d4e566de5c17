// Stands in for the platform's command processor and the frame's cards: decodes and logs each pcode, keeps the last per key, reports crosspoint changes to the DAQ.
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
      reports.execute(() -> reportXPoint(x));
    }
  }

  /**
   * A router card reports a crosspoint that changes as an XPoint at its card's crosspoint URI; a card
   * just inserted shows no input on any output.
   */
  private void reportXPoint(SetXPoint x) {
    try {
      DAQBridge daq = DAQManager.getDAQFactory().getDAQBridge();
      for (Frame frame : daq.getEquipmentData().getCluster().getFrameArray()) {
        Slot slot = frame.getSlot((int) x.getDestinationSlotId());
        Data now = slot == null ? null : daq.getCurrentData(slot.getURI());
        if (now instanceof Slot && ((Slot) now).getCard() != null) {
          Card card = ((Slot) now).getCard();
          List<Integer> input = List.of((int) x.getInput_device_ID(), (int) x.getInput_ID());
          List<Integer> before = shown.computeIfAbsent(card, c -> new HashMap<>()).put((int) x.getOutput_ID(), input);
          if (!input.equals(before == null ? NONE : before)) {
            daq.publish(new XPoint(card, x.getOutput_ID(), x.getInput_device_ID(), x.getInput_ID()), null);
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
