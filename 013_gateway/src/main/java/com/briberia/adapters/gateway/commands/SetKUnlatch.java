package com.briberia.adapters.gateway.commands;

import com.briberia.adapter.vroom.util.VroomConnector;
import com.briberia.adapters.gateway.Gateway;
import com.briberia.adapters.gateway.GatewayException;
import com.briberia.adapters.gateway.GatewaySession;

/**
 * Unlatches the latched statuses shown in the room: cdata = [room].
 */
public final class SetKUnlatch extends AbstractGatewayCommand {

    public SetKUnlatch() {
        super();
    }

    public String execute(Gateway gw, GatewaySession session, VroomConnector vroomConnector) throws GatewayException {
        String roomUuid = getRoomPath(session, vroomConnector, 0)[0];
        return send(vroomConnector, manager -> manager.unlatchStatus(roomUuid));
    }
}
