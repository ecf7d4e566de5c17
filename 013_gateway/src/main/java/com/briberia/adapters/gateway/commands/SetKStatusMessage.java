package com.briberia.adapters.gateway.commands;

import com.briberia.adapter.vroom.util.VroomConnector;
import com.briberia.adapters.gateway.Gateway;
import com.briberia.adapters.gateway.GatewayException;
import com.briberia.adapters.gateway.GatewaySession;

/**
 * Sets the status of an address, with its message: attributes address, status (the state, a
 * number) and text.
 */
public final class SetKStatusMessage extends AbstractGatewayCommand {

    private String address;

    private String status;

    private String text;

    public SetKStatusMessage() {
        super();
    }

    public String execute(Gateway gw, GatewaySession session, VroomConnector vroomConnector) throws GatewayException {
        int state;
        try {
            state = Integer.parseInt(String.valueOf(status).trim());
        } catch (NumberFormatException e) {
            throw new GatewayException("invalid status '" + status + "'");
        }
        gw.dispatch(getAlarmUri(address, "status"), "status", state, text == null ? "" : text, TEXT_ALARM);
        return ACK;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public void setText(String text) {
        this.text = text;
    }
}
