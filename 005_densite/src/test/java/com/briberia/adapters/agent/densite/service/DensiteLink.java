package com.briberia.adapters.agent.densite.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.briberia.adapters.agent.densite.config.ConfigFactory;
import com.briberia.devices.densite.DensiteFrameController;
import com.briberia.devices.densite.DensiteFrameController.Pdu;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

/**
 * Test link: the Densite agent as conf/agents.conf starts it, in slot 3, connected to the frame
 * controller stand-in; the frame settings are a copy in target/.
 */
class DensiteLink {
    static final int SLOT = 3;

    final DensiteFrameController ctrl;
    final DensiteService agent = new DensiteService();

    DensiteLink(String... extraParams) throws Exception {
        File settings = new File("target/densite-frame-" + System.nanoTime() + ".properties");
        Files.copy(Paths.get("conf/frame.properties"), settings.toPath(), StandardCopyOption.REPLACE_EXISTING);
        System.setProperty(ConfigFactory.FILE_PROPERTY, settings.getPath());
        ctrl = new DensiteFrameController(0);
        String[] params = new String[3 + extraParams.length];
        params[0] = "host=127.0.0.1";
        params[1] = "port=" + ctrl.getPort();
        params[2] = "slot=" + SLOT;
        System.arraycopy(extraParams, 0, params, 3, extraParams.length);
        agent.start(params);
        awaitConnected();
    }

    /** Waits until the card is connected to the controller. */
    void awaitConnected() throws Exception {
        for (int i = 0; i < 100 && !ctrl.isConnected(); i++) {
            Thread.sleep(50);
        }
        assertTrue(ctrl.isConnected());
    }

    /** Sends the opcode from the controller to the card. */
    void send(int opcode, int... params) throws Exception {
        byte[] p = new byte[params.length];
        for (int i = 0; i < p.length; i++) {
            p[i] = (byte) params[i];
        }
        ctrl.send(0, SLOT, opcode, p);
    }

    /** The next packet of the card with the opcode. */
    Pdu expect(int opcode) throws Exception {
        Pdu pdu = ctrl.receive(opcode, 3000);
        assertNotNull("no packet 0x" + Integer.toHexString(opcode), pdu);
        assertEquals(SLOT, pdu.src);
        return pdu;
    }

    /** The next packet of the card that is not unsolicited (sent to 24); it must have the opcode. */
    Pdu next(int opcode) throws Exception {
        Pdu pdu;
        do {
            pdu = ctrl.receive(3000);
        } while (pdu != null && pdu.dest == 24);
        assertNotNull("no packet 0x" + Integer.toHexString(opcode), pdu);
        assertEquals(pdu.toString(), opcode, pdu.opcode);
        return pdu;
    }

    void close() throws Exception {
        agent.stop();
        ctrl.close();
    }
}
