package com.briberia.adapters.agent.densite.service;

import com.briberia.adapters.agent.densite.DensiteAddress;
import com.briberia.adapters.agent.densite.core.DensiteSession;
import com.briberia.adapters.agent.densite.core.DensiteSessionImpl;
import com.briberia.adapters.agent.densite.exceptions.DensiteException;
import com.briberia.adapters.agent.densite.messages.AbstractDensiteMessage;
import com.briberia.adapters.agent.densite.packets.DensiteOpcode;
import com.briberia.adapters.agent.densite.packets.DensitePDU;
import com.briberia.adapters.agent.densite.packets.DensitePDUImpl;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The card's link to the frame controller: a TCP connection, reconnected while the thread runs.
 * Each PDU received is checked, joined with its "more" continuations and handed as a message to the
 * session of its source.
 */
public class MainDensiteThread extends Thread {
    private static final Log log = LogFactory.getLog(MainDensiteThread.class);

    private static final long RECONNECT_DELAY = 2000;

    private static final Map<DensiteAddress, DensiteSessionImpl> sessions = new ConcurrentHashMap<DensiteAddress, DensiteSessionImpl>();

    private static volatile DensiteAddress ourAddress = DensiteAddress.SLOT1;

    private final String host;
    private final int port;
    private volatile boolean running = true;
    private volatile Socket socket;

    /**
     * @param host address of the frame controller
     * @param port its port
     * @param slot this card's address (slot number)
     */
    public MainDensiteThread(String host, int port, DensiteAddress slot) {
        super("MainDensiteThread " + host + ":" + port);
        this.host = host;
        this.port = port;
        ourAddress = slot;
        setDaemon(true);
    }

    /**
     * @return the session with the Densite at the address, or null while there is none
     */
    public static DensiteSession getSession(DensiteAddress address) {
        return address == null ? null : sessions.get(address);
    }

    /**
     * @return this card's address; its value is the slot number
     */
    public static DensiteAddress getOurDensiteCardId() {
        return ourAddress;
    }

    @Override
    public void run() {
        while (running) {
            try (Socket s = new Socket(host, port)) {
                socket = s;
                log.info("connected to the frame controller " + host + ":" + port);
                OutputStream out = s.getOutputStream();
                sessions.put(DensiteAddress.CTRL, new DensiteSessionImpl(DensiteAddress.CTRL.getValue(), ourAddress.getValue(), out));
                DataInputStream in = new DataInputStream(s.getInputStream());
                while (running) {
                    DensitePDUImpl pdu = readPDU(in);
                    if (pdu != null) {
                        handlePDU(pdu, out);
                    }
                }
            } catch (EOFException e) {
                log.info("the frame controller closed the link");
            } catch (IOException e) {
                if (running) {
                    log.debug("frame controller " + host + ":" + port + ": " + e.getMessage());
                }
            } finally {
                for (DensiteSessionImpl session : sessions.values()) {
                    session.close();
                }
                sessions.clear();
            }
            if (running) {
                try {
                    Thread.sleep(RECONNECT_DELAY);
                } catch (InterruptedException e) {
                    return;
                }
            }
        }
    }

    /**
     * Stops the thread and closes the link.
     */
    public void shutdown() {
        running = false;
        Socket s = socket;
        if (s != null) {
            try {
                s.close();
            } catch (IOException e) {
                // closing anyway
            }
        }
        interrupt();
    }

    /**
     * Reads up to the next framing byte, then one PDU.
     *
     * @return the PDU, or null when its checksum or header is wrong
     */
    public static DensitePDUImpl readPDU(DataInputStream in) throws IOException {
        int b;
        while ((b = in.read()) != DensitePDU.FRAMING_BYTE_VALUE) {
            if (b < 0) {
                throw new EOFException();
            }
        }
        DensitePDUImpl pdu = new DensitePDUImpl();
        byte[] raw = pdu.getBuffer().array();
        raw[DensitePDU.FRAMING_BYTE_OFFSET] = DensitePDU.FRAMING_BYTE_VALUE;
        in.readFully(raw, 1, DensitePDU.HEADER_SIZE - 1);
        in.readFully(raw, DensitePDU.HEADER_SIZE, pdu.getUnitLength() + 1);
        if (!pdu.isChecksumValid() || !pdu.isHeaderValid()) {
            log.warn("dropped invalid PDU: " + pdu);
            return null;
        }
        return pdu;
    }

    /**
     * Hands the PDU to the session of its source: its parameters start a message, or continue the
     * one of the previous PDU when that had the "more" bit; the message is processed once its last
     * PDU arrived.
     */
    static void handlePDU(DensitePDU pdu, OutputStream out) {
        DensiteAddress src = DensiteAddress.getDensiteAddress(pdu.getSrc());
        DensiteSessionImpl session = sessions.get(src);
        if (session == null) {
            session = new DensiteSessionImpl(src.getValue(), ourAddress.getValue(), out);
            sessions.put(src, session);
        }
        int opcode = pdu.getOpcode() & 0xFFFF;
        int len = pdu.getUnitLength() - 2;
        try {
            session.setPreviousMore(session.isCurrentMore());
            session.setCurrentMore(pdu.isMore());
            AbstractDensiteMessage msg = session.getPending();
            if (session.isPreviousMore() && msg != null && opcode == session.getCurrentOpcode()) {
                AbstractDensiteMessage part = DensiteOpcode.getDensiteMessage(opcode);
                part.addContent(pdu.getBuffer(), 0, 0, DensitePDU.PARAM_OFFSET + len);
                part.setLength(DensitePDU.PARAM_OFFSET + len);
                msg.addContent(part);
            } else {
                msg = DensiteOpcode.getDensiteMessage(opcode);
                msg.addContent(pdu.getBuffer(), DensitePDU.PARAM_OFFSET, 0, len);
                msg.setLength(len);
            }
            session.setCurrentOpcode(opcode);
            session.setPending(pdu.isMore() ? msg : null);
            if (!pdu.isMore()) {
                msg.process(session);
            }
        } catch (DensiteException e) {
            session.setPending(null);
            log.debug("no message for opcode 0x" + Integer.toHexString(opcode) + " from " + src + ": " + e.getMessage());
        } catch (Exception e) {
            session.setPending(null);
            log.error("failed to process opcode 0x" + Integer.toHexString(opcode) + " from " + src, e);
        }
    }
}
