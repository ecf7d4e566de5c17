package com.briberia.adapters.agent.densite.core.session;

import com.briberia.adapters.agent.densite.packets.DensitePDU;

/**
 * Told of a card's presence and of the PDUs it sends.
 */
public interface DensiteCardListener {

    /** @param session the session bound to, or null when unbound */
    void setDensiteCardSession(DensiteCardSession session);

    void handleCardPresence(boolean present);

    void handleDensiteMessage(DensitePDU pdu);
}
