package com.briberia.adapters.agent.densite.core.session;

import com.briberia.adapters.agent.densite.DensiteAddress;
import com.briberia.adapters.agent.densite.packets.DensiteOpcode;
import com.briberia.adapters.agent.densite.packets.DensitePDU;
import com.briberia.adapters.agent.densite.packets.DensitePDUImpl;
import com.briberia.adapters.agent.densite.service.MainDensiteThread;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Logger;

/**
 * TCP client of a Densite CPU. It keeps one card session per slot, connects while any session is
 * open (reconnecting after a loss), and hands each PDU read to the card sessions: ACK, NACK and
 * other PDUs to the session of their source, frame status to every session.
 */
public class DensiteCpuSession {

    private static final Logger log = Logger.getLogger(DensiteCpuSession.class);

    private static final long RECONNECT_DELAY = 2000;
    private static final long DEVICE_ID_TIMEOUT = 5000;

    private final InetAddress address;
    private final int port;
    private final Map<Integer, DensiteCardSession> sessions = new ConcurrentHashMap<Integer, DensiteCardSession>();
    private final Object deviceIdLock = new Object();
    private volatile Integer cpuDeviceId;
    private volatile Socket socket;
    private Thread reader;

    public DensiteCpuSession(InetAddress address, int port) {
        this.address = address;
        this.port = port;
    }

    /**
     * @return the session with the card of the slot, opened on first use
     */
    public synchronized DensiteCardSession getCardSession(int densiteAddress) {
        DensiteCardSession session = sessions.get(densiteAddress);
        if (session == null) {
            session = new DensiteCardSessionImpl(this, densiteAddress);
            sessions.put(densiteAddress, session);
        }
        if (reader == null) {
            reader = new Thread(this::run, toString() + " reader");
            reader.setDaemon(true);
            reader.start();
        }
        return session;
    }

    public InetAddress getInetAddress() {
        return address;
    }

    /**
     * Sends a PDU from the raw address to the slot; params may be null.
     */
    public void sendCommand(int addr, int opcode, byte[] params) throws IOException {
        Socket s = socket;
        if (s == null) {
            throw new IOException(this + " is not connected");
        }
        DensitePDUImpl pdu = new DensitePDUImpl(DensitePDU.RAW, addr, opcode);
        byte[] p = params == null ? new byte[0] : params;
        try {
            pdu.setParam(p, 0, p.length);
        } catch (Exception e) {
            throw new IOException("cannot build PDU", e);
        }
        pdu.setChecksum();
        OutputStream out = s.getOutputStream();
        synchronized (out) {
            out.write(pdu.getBuffer().array(), 0, pdu.getTotalLen());
            out.flush();
        }
    }

    public boolean isConnected() {
        Socket s = socket;
        return s != null && !s.isClosed();
    }

    /**
     * Closes the card's session; the link closes with the last one.
     */
    public synchronized void close(DensiteCardSession session) {
        sessions.remove(session.getDensiteAddress());
        session.clean();
        if (sessions.isEmpty()) {
            Thread r = reader;
            reader = null;
            dropLink();
            if (r != null) {
                r.interrupt();
            }
        }
    }

    /**
     * A card session had no answer from the CPU: the link is dropped and made again.
     */
    public void notifyCommunicationProblem(DensiteCardSession session) {
        log.warn(session + " has no answer from the CPU; reconnecting");
        dropLink();
    }

    /**
     * @return the device id the CPU reports in its DEV_ID
     * @throws IOException if it does not answer in time
     */
    public int getCPUDeviceId() throws IOException {
        synchronized (deviceIdLock) {
            if (cpuDeviceId == null) {
                sendCommand(DensiteAddress.CTRL.getValue(), DensiteOpcode.GET_DEV_ID.getValue(), null);
                try {
                    deviceIdLock.wait(DEVICE_ID_TIMEOUT);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
            if (cpuDeviceId == null) {
                throw new IOException(this + " did not give its device id");
            }
            return cpuDeviceId;
        }
    }

    /**
     * Asks the card to send its unsolicited messages (SET_COMM_STATE on).
     */
    public void enableUnsolicitedMessages(int addr) {
        try {
            sendCommand(addr, DensiteOpcode.SET_COMM_STATE.getValue(), new byte[] { 1 });
        } catch (IOException e) {
            log.warn("cannot enable the unsolicited messages of slot " + addr, e);
        }
    }

    @Override
    public String toString() {
        return "Densite CPU " + address.getHostAddress() + ":" + port;
    }

    private void dropLink() {
        Socket s = socket;
        if (s != null) {
            try {
                s.close();
            } catch (IOException e) {
                // closing anyway
            }
        }
    }

    private void run() {
        while (Thread.currentThread() == reader) {
            try (Socket s = new Socket(address, port)) {
                synchronized (this) {
                    if (Thread.currentThread() != reader) {
                        return;
                    }
                    socket = s;
                }
                cpuDeviceId = null;
                for (DensiteCardSession session : sessions.values()) {
                    session.handleConnectionStatus(true);
                }
                DataInputStream in = new DataInputStream(s.getInputStream());
                while (Thread.currentThread() == reader) {
                    DensitePDUImpl pdu = MainDensiteThread.readPDU(in);
                    if (pdu != null) {
                        deliver(pdu);
                    }
                }
            } catch (IOException e) {
                log.debug(this + ": " + e.getMessage());
            } finally {
                boolean current;
                synchronized (this) {
                    current = Thread.currentThread() == reader;
                    if (current) {
                        socket = null;
                    }
                }
                if (current) {
                    for (DensiteCardSession session : sessions.values()) {
                        session.handleConnectionStatus(false);
                    }
                }
            }
            try {
                Thread.sleep(RECONNECT_DELAY);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    private void deliver(DensitePDU pdu) {
        int opcode = pdu.getOpcode() & 0xFFFF;
        int src = pdu.getSrc() & 0xFF;
        if (opcode == DensiteOpcode.DEV_ID.getValue() && src == DensiteAddress.CTRL.getValue()) {
            byte[] p = pdu.getParams();
            synchronized (deviceIdLock) {
                cpuDeviceId = p.length >= 2 ? ((p[0] & 0xFF) << 8) | (p[1] & 0xFF) : 0;
                deviceIdLock.notifyAll();
            }
        }
        DensiteCardSession session = sessions.get(src);
        boolean frameStatus = opcode == DensiteOpcode.FRAME_STATUS.getValue() || opcode == DensiteOpcode.FRAME_STATUS2.getValue();
        boolean answer = opcode == DensiteOpcode.ACK.getValue() || opcode == DensiteOpcode.NACK.getValue();
        if (frameStatus || (session == null && answer)) {
            // each session reads its own slot; an answer goes to the session waiting for one
            for (DensiteCardSession each : sessions.values()) {
                each.handleMessageReceived(pdu);
            }
        } else if (session != null) {
            session.handleMessageReceived(pdu);
        }
    }
}
