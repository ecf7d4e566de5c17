package com.briberia.adapters.gateway.commands;

import com.briberia.adapters.agent.audioout.AudioOutManagerMBean;
import com.briberia.adapters.agent.audioout.util.AudioOutFactory;
import com.briberia.adapters.gateway.GatewayException;
import com.briberia.adapters.gateway.GatewaySession;
import com.briberia.commons.lang.ServiceException;

/**
 * Root of the commands on the audio output of the logged-in user.
 */
public abstract class AbstractAudioOutCommand extends AbstractGatewayCommand {

    /**
     * Appends key="value".
     */
    protected void addKeyValue(StringBuffer buf, String key, String value) {
        buf.append(key).append("=\"").append(value).append('"');
    }

    /**
     * The audio-out manager; the session must be opened in a room.
     */
    protected static AudioOutManagerMBean getManager(GatewaySession session) throws GatewayException {
        if (!session.isOpened() || session.getContext() == null) {
            throw new GatewayException("invalid state. Session not opened in a room");
        }
        try {
            return AudioOutFactory.getInstance();
        } catch (ServiceException e) {
            throw new GatewayException("audio-out manager not available", e);
        }
    }
}
