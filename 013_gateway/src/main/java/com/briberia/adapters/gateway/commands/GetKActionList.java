package com.briberia.adapters.gateway.commands;

import com.briberia.adapter.vroom.util.VroomConnector;
import com.briberia.adapters.gateway.Gateway;
import com.briberia.adapters.gateway.GatewayException;
import com.briberia.adapters.gateway.GatewaySession;
import com.briberia.commons.lang.ServiceException;

import java.util.Arrays;

/**
 * Lists the actions of the layout shown in the room: cdata = [room]. Reply:
 * <kActionList>action1 action2</kActionList>.
 */
public final class GetKActionList extends AbstractGatewayCommand {

    public GetKActionList() {
        super();
    }

    public String execute(Gateway gw, GatewaySession session, VroomConnector vroomConnector) throws GatewayException {
        String roomUuid = getRoomPath(session, vroomConnector, 0)[0];
        try {
            return toList("kActionList", Arrays.asList(vroomConnector.getLayoutManager().getActionList(roomUuid)));
        } catch (ServiceException e) {
            throw new GatewayException(e);
        }
    }
}
