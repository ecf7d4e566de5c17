package com.briberia.adapters.gateway.commands;

import com.briberia.adapter.vroom.util.VroomConnector;
import com.briberia.adapters.gateway.Gateway;
import com.briberia.adapters.gateway.GatewayException;
import com.briberia.adapters.gateway.GatewaySession;

/**
 * Sets a timer of the room: attributes timerName, startTime, presetTime, timerMode and, in a
 * session without room context, room. A setting not given is left as it is.
 */
public class SetKTimer extends AbstractGatewayCommand {

    private String timerName;

    private String startTime;

    private String presetTime;

    private String timerMode;

    /**
     * Given only by setKTimer2.
     */
    protected String endMode;

    public SetKTimer() {
        super();
    }

    public String execute(Gateway gw, GatewaySession session, VroomConnector vroomConnector) throws GatewayException {
        if (timerName == null) {
            throw new GatewayException("Received " + getClass().getSimpleName() + " without timer name");
        }
        String roomUuid = getRoomUuid(session, vroomConnector, getRoom());
        return send(vroomConnector, manager -> manager.setTimer(timerName, startTime, presetTime, timerMode, endMode,
                roomUuid));
    }

    public void setTimerName(String timerName) {
        this.timerName = timerName;
    }

    public void setStartTime(String startTime) {
        this.startTime = startTime;
    }

    public void setPresetTime(String presetTime) {
        this.presetTime = presetTime;
    }

    public void setTimerMode(String timerMode) {
        this.timerMode = timerMode;
    }
}
