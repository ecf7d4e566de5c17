package com.briberia.adapters.gateway.commands;

import com.briberia.adapter.gsmplugin.jmx.GSMProxyMBean;
import com.briberia.adapter.vroom.util.VroomConnector;
import com.briberia.adapters.gateway.Gateway;
import com.briberia.adapters.gateway.GatewayException;
import com.briberia.adapters.gateway.GatewaySession;
import com.briberia.icontrol.gsm.common.Alarm;

import java.net.URI;

/**
 * Reports what the clients have set at an address: attribute address. Reply:
 * <parameterInfo>address="A" text="dynamic text" status="2" message="status message"</parameterInfo>,
 * with only the parts that are set; a nack when none is.
 */
public final class GetParameterInfo extends AbstractGatewayCommand {

    private String address;

    public GetParameterInfo() {
        super();
    }

    public String execute(Gateway gw, GatewaySession session, VroomConnector vroomConnector) throws GatewayException {
        GSMProxyMBean proxy = gw.getGSMProxy();
        if (proxy == null) {
            throw new GatewayException("alarm proxy not available");
        }
        Alarm text = proxy.getAlarm(URI.create(getAlarmUri(address, "text")));
        Alarm status = proxy.getAlarm(URI.create(getAlarmUri(address, "status")));
        if (text == null && status == null) {
            return "<nack/>";
        }
        StringBuffer buf = new StringBuffer("<parameterInfo>address=\"").append(address).append('"');
        if (text != null) {
            buf.append(" text=\"").append(text.getText()).append('"');
        }
        if (status != null) {
            buf.append(" status=\"").append(status.getState()).append("\" message=\"").append(status.getText())
                    .append('"');
        }
        return buf.append("</parameterInfo>").toString();
    }

    public void setAddress(String address) {
        this.address = address;
    }
}
