package com.briberia.adapters.gateway.commands;

import com.briberia.adapter.vroom.util.VroomConnector;
import com.briberia.adapters.gateway.Gateway;
import com.briberia.adapters.gateway.GatewayException;
import com.briberia.adapters.gateway.GatewaySession;
import com.briberia.commons.lang.ServiceException;

/**
 * Enables an alarm group of the room: cdata = [room/]group.
 */
public class SetKEnableAlarmGroup extends AbstractGatewayCommand {

    private final boolean enabled;

    public SetKEnableAlarmGroup() {
        this(true);
    }

    protected SetKEnableAlarmGroup(boolean enabled) {
        super();
        this.enabled = enabled;
    }

    public String execute(Gateway gw, GatewaySession session, VroomConnector vroomConnector) throws GatewayException {
        String[] path = getRoomPath(session, vroomConnector, 1);
        try {
            vroomConnector.getLayoutManager().setAlarmGroupEnabled(path[1], enabled, path[0]);
        } catch (ServiceException e) {
            throw new GatewayException(e);
        }
        return ACK;
    }
}
