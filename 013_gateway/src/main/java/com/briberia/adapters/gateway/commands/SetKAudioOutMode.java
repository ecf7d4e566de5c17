package com.briberia.adapters.gateway.commands;

import com.briberia.adapter.vroom.util.VroomConnector;
import com.briberia.adapters.agent.audioout.VolumeControler;
import com.briberia.adapters.gateway.Gateway;
import com.briberia.adapters.gateway.GatewayException;
import com.briberia.adapters.gateway.GatewaySession;

/**
 * Sets the mode of the user's audio output: cdata = NORMAL, MUTE or ATTENUATION.
 */
public final class SetKAudioOutMode extends AbstractAudioOutCommand {

    public SetKAudioOutMode() {
        super();
    }

    public String execute(Gateway gw, GatewaySession session, VroomConnector vroomConnector) throws GatewayException {
        VolumeControler.Mode mode;
        try {
            mode = VolumeControler.Mode.valueOf(String.valueOf(getCdata()).trim().toUpperCase());
        } catch (IllegalArgumentException e) {
            throw new GatewayException("unknown audio mode '" + getCdata() + "'");
        }
        getManager(session).setMode(mode, session.getAudioOutUri());
        return ACK;
    }
}
