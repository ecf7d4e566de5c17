package com.briberia.adapters.gateway.commands;

import com.briberia.adapter.vroom.util.VroomConnector;
import com.briberia.adapters.gateway.Gateway;
import com.briberia.adapters.gateway.GatewayException;
import com.briberia.adapters.gateway.GatewaySession;
import com.briberia.commons.lang.ServiceException;

/**
 * Reports the volume of the user's audio output, in the manager's units:
 * <kAudioOutVolume>96000</kAudioOutVolume>.
 */
public final class GetKAudioOutVolume extends AbstractAudioOutCommand {

    public GetKAudioOutVolume() {
        super();
    }

    public String execute(Gateway gw, GatewaySession session, VroomConnector vroomConnector) throws GatewayException {
        try {
            return "<kAudioOutVolume>" + getManager(session).getVolume(session.getAudioOutUri()) + "</kAudioOutVolume>";
        } catch (ServiceException e) {
            throw new GatewayException(e);
        }
    }
}
