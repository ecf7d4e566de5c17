package com.briberia.adapters.gateway.commands;

import com.briberia.adapter.vroom.util.VroomConnector;
import com.briberia.adapters.gateway.Gateway;
import com.briberia.adapters.gateway.GatewayException;
import com.briberia.adapters.gateway.GatewaySession;
import com.briberia.commons.lang.ServiceException;

/**
 * Sets the volume of the user's audio output, in the manager's units: cdata = "96000", or a change
 * of it with a sign, as "+3750" or "-3750".
 */
public final class SetKAudioOutVolume extends AbstractAudioOutCommand {

    public SetKAudioOutVolume() {
        super();
    }

    public String execute(Gateway gw, GatewaySession session, VroomConnector vroomConnector) throws GatewayException {
        String value = String.valueOf(getCdata()).trim();
        boolean relative = value.startsWith("+") || value.startsWith("-");
        try {
            getManager(session).changeVolume(relative, session.getAudioOutUri(), Integer.parseInt(value));
        } catch (NumberFormatException e) {
            throw new GatewayException("invalid volume '" + value + "'");
        } catch (ServiceException e) {
            throw new GatewayException(e);
        }
        return ACK;
    }
}
