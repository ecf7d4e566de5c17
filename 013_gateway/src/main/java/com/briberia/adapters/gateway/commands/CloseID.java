package com.briberia.adapters.gateway.commands;

import com.briberia.adapter.vroom.util.VroomConnector;
import com.briberia.adapters.gateway.Gateway;
import com.briberia.adapters.gateway.GatewaySession;

/**
 * Logs the user out: the session has no room context any more.
 */
public final class CloseID extends AbstractGatewayCommand {

    public CloseID() {
        super();
    }

    public String execute(Gateway gw, GatewaySession session, VroomConnector vroomConnector) {
        session.setOpened(false);
        session.setContext(null);
        return ACK;
    }
}
