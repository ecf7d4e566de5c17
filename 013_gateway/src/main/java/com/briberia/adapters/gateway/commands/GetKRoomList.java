package com.briberia.adapters.gateway.commands;

import com.briberia.adapter.vroom.util.VroomConnector;
import com.briberia.adapters.gateway.Gateway;
import com.briberia.adapters.gateway.GatewayException;
import com.briberia.adapters.gateway.GatewaySession;
import com.briberia.commons.lang.ServiceException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Lists the short names of the rooms: <kRoomList>room1 room2</kRoomList>, sorted.
 */
public final class GetKRoomList extends AbstractGatewayCommand {

    public GetKRoomList() {
        super();
    }

    @SuppressWarnings("unchecked")
    public String execute(Gateway gw, GatewaySession session, VroomConnector vroomConnector) throws GatewayException {
        try {
            List<String> names = new ArrayList<String>(vroomConnector.getRoomsManager().getShortNames());
            Collections.sort(names);
            return toList("kRoomList", names);
        } catch (ServiceException e) {
            throw new GatewayException(e);
        }
    }
}
