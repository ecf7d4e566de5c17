/*
 * Drives the slot 1 card session against a local frame controller playing the Densite CPU,
 * checking card presence, the device id, and three command outcomes: NACK, answer, and no answer.
 * open() scripts the controller's replies, opens the CPU session over loopback and binds a
 * listener that queues every presence flag and PDU in arrival order. Each test then polls that
 * queue in sequence. close() removes the slot's only session, which drops the CPU link.
 */
package com.briberia.adapters.agent.densite.core.session;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;

import com.briberia.adapters.agent.densite.exceptions.DensiteMessageNotHandledException;
import com.briberia.adapters.agent.densite.packets.DensiteOpcode;
import com.briberia.adapters.agent.densite.packets.DensitePDU;
import com.briberia.devices.densite.DensiteFrameController;

import java.net.InetAddress;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;

/**
 * A slot's session through the frame CPU (the frame controller stand-in plays the CPU).
 */
public class DensiteCardSessionTest {
    /**
     * Presence flags and PDUs share one queue so that their order is kept, and a poll expecting a
     * Boolean fails if a PDU comes first.
     */
    private final BlockingQueue<Object> events = new LinkedBlockingQueue<Object>();
    private DensiteFrameController cpu;
    private DensiteCpuSession cpuSession;

    private final DensiteCardListener listener = new DensiteCardListener() {
        public void setDensiteCardSession(DensiteCardSession session) {
        }

        public void handleCardPresence(boolean present) {
            events.add(present);
        }

        public void handleDensiteMessage(DensitePDU pdu) {
            events.add(pdu);
        }
    };

    /** The CPU answers its DEV_ID with the device id, and the card in slot 1 its GET_DEV_ID. */
    private DensiteCardSession open(int cpuDeviceId, byte[] frameStatusReply) throws Exception {
        cpu = new DensiteFrameController(0);
        cpu.answer(0x12, new byte[] { -1, 0x00, 0x00 }, new byte[] { 0, 0x00, 0x13, 0x00, (byte) cpuDeviceId }, new byte[] { 1, 0x00, 0x13, 0x00, 0x6F });
        cpu.answer(0x3C, frameStatusReply);
        cpu.answer(0x43, frameStatusReply);
        cpuSession = new DensiteCpuSession(InetAddress.getLoopbackAddress(), cpu.getPort());
        DensiteCardSession session = cpuSession.getCardSession(1);
        session.bindListener(listener);
        // The first event must report the card absent, before any frame status has been read; the
        // wait bounds how long that may take.
        assertEquals(false, events.poll(1, TimeUnit.SECONDS));
        return session;
    }

    @After
    public void close() throws Exception {
        // getCardSession returns the slot 1 session already open rather than a new one, and
        // removing the last session closes the link and stops the reader thread.
        cpuSession.close(cpuSession.getCardSession(1));
        cpu.close();
    }

    @Test
    public void frameStatusThenDevIdMakeTheCardPresentAndCommandsGetTheirAnswer() throws Exception {
        // ETH2 CPU (device id 0x1C): FRAME_STATUS, slot 1 present and ready
        DensiteCardSession session = open(0x1C, new byte[] { 0, 0x00, 0x3D, 0, 0, 0, 0, 1, 0, 0, 1 });
        assertEquals(true, events.poll(8, TimeUnit.SECONDS));
        // 111 is 0x6F, the last byte of the slot 1 reply scripted in open().
        assertEquals(111, session.getDeviceId());
        assertNotNull(cpu.receive(0xC, 2000));

        cpu.answer(0x10, new byte[] { -1, 0x00, 0x01, 0x05 });
        try {
            session.sendCommand(DensiteOpcode.GET_COMM_TEST);
            fail("NACKed");
        } catch (DensiteMessageNotHandledException e) {
            // The NACK code is the last byte of the reply scripted for 0x10 just above.
            assertEquals(5, e.getNackCode());
        }

        cpu.answer(0x10, new byte[] { -1, 0x00, 0x00 }, new byte[] { -1, 0x00, 0x11, 0x07 });
        session.sendCommand(DensiteOpcode.GET_COMM_TEST, new byte[] { 7 });
        DensitePDU echo = (DensitePDU) events.poll(2, TimeUnit.SECONDS);
        assertEquals(0x11, echo.getOpcode());

        // 0x10 is given no reply here, so the command gets no ACK and must fail with code 0xFF.
        cpu.answer(0x10);
        long start = System.currentTimeMillis();
        try {
            session.sendCommand(DensiteOpcode.GET_COMM_TEST);
            fail("not answered");
        } catch (DensiteMessageNotHandledException e) {
            assertEquals((byte) 0xFF, e.getNackCode());
            // The measured 5000 ms, within 500 either way, matches the 5 s that sendCommand waits
            // for its ACK.
            assertEquals(5000, System.currentTimeMillis() - start, 500);
        }
    }

    @Test
    public void frameStatus2WithOneDeviceGivesPresence() throws Exception {
        // other CPU: FRAME_STATUS2 with one device, slot 1 present (1) and ready (2)
        DensiteCardSession session = open(0x01, new byte[] { 0, 0x00, 0x44, 0, 0, 1, 0, 1, 3 });
        assertEquals(true, events.poll(8, TimeUnit.SECONDS));
        assertEquals(111, session.getDeviceId());
    }
}
