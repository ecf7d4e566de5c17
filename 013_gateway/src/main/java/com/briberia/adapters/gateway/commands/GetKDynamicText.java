/*
 * Answers GetKDynamicText with the text of the alarm bound to a gateway address. setAddress must
 * be called before execute. execute builds the alarm URI from the address, fetches the alarm
 * through the gateway's GSM proxy and wraps its text in a kDynamicText element.
 */
package com.briberia.adapters.gateway.commands;

import com.briberia.adapter.vroom.util.VroomConnector;
import com.briberia.adapters.gateway.Gateway;
import com.briberia.adapters.gateway.GatewaySession;
import com.briberia.adapters.gateway.GatewayURIGenerator;
import com.briberia.icontrol.gsm.common.Alarm;

import java.net.URI;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public final class GetKDynamicText extends AbstractGatewayCommand {
	    
    private static final Log log = LogFactory.getLog(GetKDynamicText.class);

    private String address = null;
    private String text = null;



    
    
    public GetKDynamicText() {
        super();
    }



    public String execute(Gateway gw, GatewaySession session, VroomConnector vroomConnector) {

        // A missing address is logged as a warning and answered with a nack rather than an
        // exception.
        if (address == null) {
            log.warn("Missing parameter address");
            return "<nack/>";
        }

        // URI.create throws IllegalArgumentException if the generated string is not a valid URI.
        String uri = GatewayURIGenerator.getInstance().getURI("agent.gateway://local/", address, "text");
        Alarm alarm = gw.getGSMProxy().getAlarm(URI.create(uri));

        String dynamicText = alarm.getText();
        // A null alarm text yields an empty kDynamicText element rather than the word null.
        return "<kDynamicText>" + (dynamicText == null ? "" : dynamicText) + "</kDynamicText>";
    }



    public void setAddress(String param) {
        this.address = param;
    }



    public void setText(String value) {
        this.text = value;
    }
}
