package com.briberia.adapters.gateway.commands;

import com.briberia.adapter.vroom.util.VroomConnector;
import com.briberia.adapters.gateway.Gateway;
import com.briberia.adapters.gateway.GatewayException;
import com.briberia.adapters.gateway.GatewaySession;

/**
 * Sets the resolution of a display (head) of the room: attributes head, resolution (as
 * "1920x1080") and, in a session without room context, room.
 */
public final class SetKResolution extends AbstractGatewayCommand {

    private String head;

    private String resolution;

    public SetKResolution() {
        super();
    }

    public String execute(Gateway gw, GatewaySession session, VroomConnector vroomConnector) throws GatewayException {
        if (head == null || resolution == null) {
            throw new GatewayException("Received setKResolution without head or resolution");
        }
        String roomUuid = getRoomUuid(session, vroomConnector, getRoom());
        return send(vroomConnector, manager -> manager.setResolution(head, resolution, roomUuid));
    }

    public void setHead(String head) {
        this.head = head;
    }

    public void setResolution(String resolution) {
        this.resolution = resolution;
    }
}
