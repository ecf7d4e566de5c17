package com.briberia.adapters.gateway.commands;

import com.briberia.adapter.vroom.util.VroomConnector;
import com.briberia.adapters.agent.audioout.VolumeControler;
import com.briberia.adapters.gateway.Gateway;
import com.briberia.adapters.gateway.GatewayException;
import com.briberia.adapters.gateway.GatewaySession;

/**
 * Reports the mode of the user's audio output: <kAudioOutMode>NORMAL|MUTE|ATTENUATION</kAudioOutMode>.
 */
public final class GetKAudioOutMode extends AbstractAudioOutCommand {

    public GetKAudioOutMode() {
        super();
    }

    public String execute(Gateway gw, GatewaySession session, VroomConnector vroomConnector) throws GatewayException {
        VolumeControler.Mode mode = getManager(session).getMode(session.getAudioOutUri());
        if (mode == null) {
            throw new GatewayException("unknown audio output " + session.getAudioOutUri());
        }
        return "<kAudioOutMode>" + mode.name() + "</kAudioOutMode>";
    }
}
