package com.briberia.adapters.gateway.commands;

import com.briberia.adapter.vroom.util.VroomConnector;
import com.briberia.adapters.gateway.Gateway;
import com.briberia.adapters.gateway.GatewayException;
import com.briberia.adapters.gateway.GatewaySession;

/**
 * Starts, stops or resets a timer of the room: attributes timerName, trigger (start, stop or
 * reset) and, in a session without room context, room.
 */
public final class SetKTimerTrigger extends AbstractGatewayCommand {

    private String timerName;

    private String trigger;

    public SetKTimerTrigger() {
        super();
    }

    public String execute(Gateway gw, GatewaySession session, VroomConnector vroomConnector) throws GatewayException {
        if (timerName == null || trigger == null) {
            throw new GatewayException("Received setKTimerTrigger without timer name or trigger");
        }
        String roomUuid = getRoomUuid(session, vroomConnector, getRoom());
        return send(vroomConnector, manager -> manager.triggerTimer(timerName, trigger, roomUuid));
    }

    public void setTimerName(String timerName) {
        this.timerName = timerName;
    }

    public void setTrigger(String trigger) {
        this.trigger = trigger;
    }
}
