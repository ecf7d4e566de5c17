package com.briberia.adapters.gateway.commands;

import com.briberia.adapter.vroom.util.VroomConnector;
import com.briberia.adapters.gateway.Gateway;
import com.briberia.adapters.gateway.GatewayException;
import com.briberia.adapters.gateway.GatewaySession;
import com.briberia.adapters.security.UserRoomContext;

import java.net.URI;
import java.net.URISyntaxException;

/**
 * Logs a user into a room: cdata = gateway://user[:credential]@system/room. A refused login
 * leaves the session as it was.
 */
public final class OpenID extends AbstractGatewayCommand {

    public OpenID() {
        super();
    }

    public String execute(Gateway gw, GatewaySession session, VroomConnector vroomConnector) throws GatewayException {
        if (getCdata() == null) {
            throw new GatewayException("Received openID without login URI");
        }
        UserRoomContext context;
        try {
            context = session.getContextFromUri(new URI(getCdata()));
        } catch (URISyntaxException e) {
            throw new GatewayException("invalid login URI", e);
        }
        if (context == null) {
            return "<nack/>";
        }
        session.setContext(context);
        session.setOpened(true);
        return ACK;
    }
}
