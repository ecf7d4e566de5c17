package com.briberia.adapters.agent.densite.core.session;

import com.briberia.adapters.agent.densite.exceptions.DensiteCardNotPresentException;
import com.briberia.adapters.agent.densite.exceptions.DensiteMessageNotHandledException;
import com.briberia.adapters.agent.densite.messages.DensiteMessage;
import com.briberia.adapters.agent.densite.packets.DensiteOpcode;
import com.briberia.adapters.agent.densite.packets.DensitePDU;

import java.io.IOException;
import java.net.InetAddress;

/**
 * The session with the card of one slot, reached through a Densite CPU.
 */
public interface DensiteCardSession {

    /** @return the address of the CPU */
    InetAddress getInetAddress();

    /** @return the slot address of the card */
    int getDensiteAddress();

    /** @return the device id the card reported, 0 while it is not known or the card is absent */
    int getDeviceId();

    /**
     * Sends the command and waits for its ACK (5 s at most).
     *
     * @throws DensiteMessageNotHandledException on a NACK (its code) or no answer (code 0xFF)
     * @throws DensiteCardNotPresentException if the card is absent; nothing is sent
     */
    void sendCommand(DensiteOpcode opcode) throws DensiteMessageNotHandledException, IOException, DensiteCardNotPresentException;

    void sendCommand(DensiteOpcode opcode, byte[] params) throws DensiteMessageNotHandledException, IOException, DensiteCardNotPresentException;

    void sendCommand(DensiteMessage message) throws DensiteMessageNotHandledException, IOException, DensiteCardNotPresentException;

    void bindListener(DensiteCardListener listener);

    void unbindListener(DensiteCardListener listener);

    /** Called by the CPU session when its link comes up or goes down. */
    void handleConnectionStatus(boolean cpuConnected);

    /** Called by the CPU session for each PDU of this card (and each frame status). */
    void handleMessageReceived(DensitePDU pdu);

    /** Stops the session's threads. */
    void clean();
}
