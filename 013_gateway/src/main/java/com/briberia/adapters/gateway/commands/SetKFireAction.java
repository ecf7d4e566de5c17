package com.briberia.adapters.gateway.commands;

import com.briberia.adapter.vroom.VroomException;
import com.briberia.adapter.vroom.util.VroomConnector;
import com.briberia.adapters.gateway.Gateway;
import com.briberia.adapters.gateway.GatewayException;
import com.briberia.adapters.gateway.GatewaySession;
import com.briberia.commons.lang.ServiceException;

/**
 * Fires an action of the layout shown in the room: cdata = [room/]action.
 */
public final class SetKFireAction extends AbstractGatewayCommand {

    public SetKFireAction() {
        super();
    }

    public String execute(Gateway gw, GatewaySession session, VroomConnector vroomConnector) throws GatewayException {
        String[] path = getRoomPath(session, vroomConnector, 1);
        try {
            vroomConnector.getLayoutManager().fireAction(path[1], path[0]);
        } catch (ServiceException | VroomException e) {
            throw new GatewayException(e);
        }
        return ACK;
    }
}
