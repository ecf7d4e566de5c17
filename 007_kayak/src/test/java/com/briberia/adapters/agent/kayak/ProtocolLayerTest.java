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
}
