package com.briberia.adapters.agent.kayak;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.briberia.monako.generic.alarms.AlarmService;

import org.junit.Test;

public class ProtocolLayerTest {
  /** An emulating layer sends to an agent layer over a line in memory; the agent's cache takes the values. */
  @Test
  public void emulatorSidePutsReportsOnTheLineThatTheAgentTakes() throws Exception {
    Wire toAgent = new Wire();
    Wire toEmulator = new Wire();
    AsynchronousExchangeLayer emulatorLine = new AsynchronousExchangeLayer(toAgent, null);
    AsynchronousExchangeLayer agentLine = new AsynchronousExchangeLayer(toEmulator, null);
    toAgent.connect(agentLine);
    toEmulator.connect(emulatorLine);
    ProtocolLayer.emulateSwitcher = true;
    ProtocolLayer emulator = new ProtocolLayer(new DataCache("emu://", new AlarmService()), emulatorLine);
    ProtocolLayer.emulateSwitcher = false;
    DataCache cache = new DataCache("agent://", new AlarmService());
    ProtocolLayer agent = new ProtocolLayer(cache, agentLine);
    for (int i = 0; i < 50 && agent.getState() != ProtocolState.PROVISIONED; i++) {
      Thread.sleep(100);
    }
    assertEquals(ProtocolState.PROVISIONED, agent.getState());
    assertEquals(ProtocolState.IDLE, emulator.getState());

    emulator.sendCrosspointStatusReport(3, 1, 44);
    emulator.sendInputNameResponse(44, "REPLAY", true);
    emulator.sendInputNameResponse(44, "RPL", false);
    emulator.sendTallyOutResponse(10, 2, 1, true);
    // The ACK goes out before the frame is handled, so the last one may still be on its way.
    for (int i = 0; i < 50 && !cache.getTally(10, 2, 1); i++) {
      Thread.sleep(100);
    }

    assertEquals(44, cache.getCrosspoint(3, 1));
    assertEquals("REPLAY", cache.getSourceLongName(44));
    assertEquals("RPL", cache.getSourceShortName(44));
    assertTrue(cache.getTally(10, 2, 1));
    assertFalse(cache.getTally(15, 2, 1));
    agent.stop();
  }

  /** A provisioning request NACKed once (bad checksum on the line) ends in a new handshake and full provisioning. */
  @Test
  public void provisioningNackedOnceIsRetried() throws Exception {
    Wire toAgent = new Wire();
    Wire toEmulator = new Wire() {
      private int frames;
      private int index;
      private int length;

      @Override
      public void sendRawData(int data) {
        if (index == 0 && data != 2) { // a lone ACK or NACK
          super.sendRawData(data);
          return;
        }
        if (index == 1) {
          length = data;
        }
        if (index > 1 && index == length + 2) { // checksum byte; spoil the one of the second frame
          super.sendRawData(++frames == 2 ? data ^ 1 : data);
          index = 0;
          return;
        }
        super.sendRawData(data);
        index++;
      }
    };
    AsynchronousExchangeLayer emulatorLine = new AsynchronousExchangeLayer(toAgent, null);
    AsynchronousExchangeLayer agentLine = new AsynchronousExchangeLayer(toEmulator, null);
    toAgent.connect(agentLine);
    toEmulator.connect(emulatorLine);
    ProtocolLayer.emulateSwitcher = true;
    new ProtocolLayer(new DataCache("emu://", new AlarmService()), emulatorLine);
    ProtocolLayer.emulateSwitcher = false;
    ProtocolLayer agent = new ProtocolLayer(new DataCache("agent://", new AlarmService()), agentLine);
    for (int i = 0; i < 100 && agent.getState() != ProtocolState.PROVISIONED; i++) {
      Thread.sleep(100);
    }
    assertEquals(ProtocolState.PROVISIONED, agent.getState());
    agent.stop();
  }
}
