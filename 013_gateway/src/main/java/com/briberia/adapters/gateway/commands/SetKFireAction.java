package com.briberia.adapters.gateway.commands;

import com.briberia.adapter.vroom.util.VroomConnector;
import com.briberia.adapters.gateway.Gateway;
import com.briberia.adapters.gateway.GatewayException;
import com.briberia.adapters.gateway.GatewaySession;

/**
 * Fires an action of the layout shown in the room: cdata = [room/]action.
 */
public final class SetKFireAction extends AbstractGatewayCommand {

    public SetKFireAction() {
        super();
    }

    public String execute(Gateway gw, GatewaySession session, VroomConnector vroomConnector) throws GatewayException {
        String[] path = getRoomPath(session, vroomConnector, 1);
        return send(vroomConnector, manager -> manager.fireAction(path[1], path[0]));
    }
}
