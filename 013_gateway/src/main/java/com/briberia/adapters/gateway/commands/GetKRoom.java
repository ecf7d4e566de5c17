package com.briberia.adapters.gateway.commands;

import com.briberia.adapter.vroom.server.mbeans.RoomsManagerMBean;
import com.briberia.adapter.vroom.util.VroomConnector;
import com.briberia.adapters.gateway.Gateway;
import com.briberia.adapters.gateway.GatewayException;
import com.briberia.adapters.gateway.GatewaySession;
import com.briberia.commons.lang.ServiceException;

/**
 * Reports the short name of the room the session is opened in: <kRoom>room</kRoom>.
 */
public final class GetKRoom extends AbstractGatewayCommand {

    public GetKRoom() {
        super();
    }

    public String execute(Gateway gw, GatewaySession session, VroomConnector vroomConnector) throws GatewayException {
        if (!session.isOpened() || session.getContext() == null) {
            throw new GatewayException("invalid state. No room context");
        }
        String roomUuid = session.getContext().getRoomUuid();
        try {
            RoomsManagerMBean roomsManager = vroomConnector.getRoomsManager();
            for (Object name : roomsManager.getShortNames()) {
                if (roomUuid.equals(roomsManager.lookupRoomUuidByShortName((String) name))) {
                    return "<kRoom>" + name + "</kRoom>";
                }
            }
        } catch (ServiceException e) {
            throw new GatewayException(e);
        }
        throw new GatewayException("the session's room is gone");
    }
}
