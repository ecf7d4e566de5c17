package com.briberia.adapters.gateway.commands;

import com.briberia.adapter.vroom.util.VroomConnector;
import com.briberia.adapters.gateway.Gateway;
import com.briberia.adapters.gateway.GatewayException;
import com.briberia.adapters.gateway.GatewaySession;

/**
 * Toggles the aspect ratio of a widget of the room: cdata = [room/]widget.
 */
public final class SetKToggleAspectRatio extends AbstractGatewayCommand {

    public SetKToggleAspectRatio() {
        super();
    }

    public String execute(Gateway gw, GatewaySession session, VroomConnector vroomConnector) throws GatewayException {
        String[] path = getRoomPath(session, vroomConnector, 1);
        return send(vroomConnector, manager -> manager.toggleAspectRatio(path[1], path[0]));
    }
}
