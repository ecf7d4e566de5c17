package com.briberia.adapters.gateway.commands;

import com.briberia.adapter.vroom.util.VroomConnector;
import com.briberia.adapters.gateway.Gateway;
import com.briberia.adapters.gateway.GatewayException;
import com.briberia.adapters.gateway.GatewaySession;

/**
 * Sets the dynamic text of an address: attributes address and text. getKDynamicText reads it
 * back from the same alarm.
 */
public final class SetKDynamicText extends AbstractGatewayCommand {

    private String address;

    private String text;

    public SetKDynamicText() {
        super();
    }

    public String execute(Gateway gw, GatewaySession session, VroomConnector vroomConnector) throws GatewayException {
        gw.dispatch(getAlarmUri(address, "text"), "text", 0, text == null ? "" : text, TEXT_ALARM);
        return ACK;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public void setText(String text) {
        this.text = text;
    }
}
