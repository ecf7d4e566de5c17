package com.briberia.adapters.gateway.commands;

import com.briberia.adapter.vroom.util.VroomConnector;
import com.briberia.adapters.gateway.Gateway;
import com.briberia.adapters.gateway.GatewayException;
import com.briberia.adapters.gateway.GatewaySession;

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
        return send(vroomConnector, manager -> manager.setAlarmGroupEnabled(path[1], enabled, path[0]));
    }
}
