package com.briberia.adapters.agent.densite.core;

import com.briberia.adapters.agent.densite.messages.AbstractDensiteMessage;
import com.briberia.adapters.agent.densite.messages.AbstractGatewayMessage;
import com.briberia.adapters.agent.densite.packets.DensiteOpcode;
import com.briberia.adapters.agent.densite.packets.DensitePDU;
import com.briberia.adapters.agent.densite.packets.DensitePDUImpl;

import java.io.IOException;
import java.io.OutputStream;

/**
 * A session with one remote Densite over the link to the frame controller. Messages go out as
 * PDUs from this card's address to the given remote; a message longer than one PDU is split, the
 * "more" bit set on every PDU but the last.
 */
public class DensiteSessionImpl implements DensiteSession {

    private final int remote;
    private final int local;
    private final OutputStream out;
    private volatile boolean closed;

    private boolean previousMore;
    private boolean currentMore;
    private int currentOpcode;
    private AbstractDensiteMessage pending;

    /**
     * @param remote address of the remote Densite
     * @param local address of this card
     * @param out the link, shared by every session
     */
    public DensiteSessionImpl(int remote, int local, OutputStream out) {
        this.remote = remote;
        this.local = local;
        this.out = out;
    }

    public int getRemote() {
        return remote;
    }

    public void sendACK() throws IOException {
        sendMsg(DensitePDU.REPLY, DensiteOpcode.ACK.getValue(), null);
    }

    public void sendNACK(int code) throws IOException {
        sendMsg(DensitePDU.REPLY, DensiteOpcode.NACK.getValue(), new byte[] { (byte) code });
    }

    public void sendMsg(int remote, int opCode, byte[] msg) throws IOException {
        sendMsg(remote, opCode, msg, 0, msg == null ? 0 : msg.length);
    }

    public void sendMsg(int remote, DensiteOpcode opCode, byte[] msg) throws IOException {
        sendMsg(remote, opCode.getValue(), msg);
    }

    public void sendMsg(int remote, int opCode, byte[] msg, int msgLength) throws IOException {
        sendMsg(remote, opCode, msg, 0, msgLength);
    }

    public void sendMsg(int remote, int opCode, byte[] msg, int index, int msgLength) throws IOException {
        if (closed) {
            throw new IOException("session with " + this.remote + " is closed");
        }
        byte[] params = msg == null ? new byte[0] : msg;
        int sent = 0;
        synchronized (out) {
            do {
                int len = Math.min(DensitePDU.MAX_PARAM_LENGTH, msgLength - sent);
                DensitePDUImpl pdu = new DensitePDUImpl(local, remote, opCode);
                try {
                    pdu.setParam(params, index + sent, len);
                } catch (Exception e) {
                    throw new IOException("cannot build PDU", e);
                }
                sent += len;
                pdu.setMore(sent < msgLength);
                pdu.setChecksum();
                out.write(pdu.getBuffer().array(), 0, pdu.getTotalLen());
            } while (sent < msgLength);
            out.flush();
        }
    }

    public void sendShowCursor(int headingCursorNumber) {
        try {
            sendMsg(0, DensiteOpcode.DISPLAY_SHOW_CUR.getValue(), new byte[] { (byte) headingCursorNumber });
        } catch (IOException e) {
            // the link is down; the cursor comes back with the next redraw
        }
    }

    public boolean isPreviousMore() {
        return previousMore;
    }

    public void setPreviousMore(boolean previousMore) {
        this.previousMore = previousMore;
    }

    public boolean isCurrentMore() {
        return currentMore;
    }

    public void setCurrentMore(boolean currentMore) {
        this.currentMore = currentMore;
    }

    public int getCurrentOpcode() {
        return currentOpcode;
    }

    public void setCurrentOpcode(int currentOpcode) {
        this.currentOpcode = currentOpcode;
    }

    /**
     * @return the message whose PDUs are still arriving, or null
     */
    public AbstractDensiteMessage getPending() {
        return pending;
    }

    public void setPending(AbstractDensiteMessage pending) {
        this.pending = pending;
    }

    public void close() {
        closed = true;
        AbstractGatewayMessage.closeGWSession(this);
    }

    @Override
    public String toString() {
        return "Densite session " + local + " -> " + remote;
    }
}
