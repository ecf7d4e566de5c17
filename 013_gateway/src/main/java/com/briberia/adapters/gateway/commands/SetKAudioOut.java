package com.briberia.adapters.gateway.commands;

import com.briberia.adapter.vroom.util.VroomConnector;
import com.briberia.adapters.gateway.Gateway;
import com.briberia.adapters.gateway.GatewayException;
import com.briberia.adapters.gateway.GatewaySession;
import com.briberia.adapters.gateway.SourceUriGenerator;
import com.briberia.commons.lang.ServiceException;
import com.briberia.monako.dao.DAOManager;
import com.briberia.monako.dao.NotFoundException;
import com.briberia.monako.data.bean.BeanClassEnum;
import com.briberia.monako.data.bean.channel.ChannelItemBean;

/**
 * Sends a source to the user's audio output. The source is, by the first attribute given: Uri, a
 * source URI; Channel with Level, the channel's item on the level (a level name); Type="EMBEDDED"
 * with Input, Group and AES, an audio embedded in an input; Type="AUDIOCARD" with Input, a
 * discrete audio. These are the keys that getKAudioOut reports.
 */
public final class SetKAudioOut extends AbstractAudioOutCommand {

    private String type;

    private String input;

    private String group;

    private String aes;

    private String channel;

    private String level;

    private String uri;

    public SetKAudioOut() {
        super();
    }

    public String execute(Gateway gw, GatewaySession session, VroomConnector vroomConnector) throws GatewayException {
        String source;
        if (uri != null) {
            source = uri;
        } else if (channel != null) {
            ChannelItemBean item;
            try {
                item = getChannel(channel).getChannelItem(
                        DAOManager.getFactory().getBeanDAO(BeanClassEnum.LEVEL).getUUIDForFriendlyName(level));
            } catch (NotFoundException e) {
                throw new GatewayException("Unknown level '" + level + "'", e);
            }
            if (item == null || item.getValue() == null) {
                throw new GatewayException("channel '" + channel + "' has no source on level '" + level + "'");
            }
            source = item.getValue();
        } else if ("EMBEDDED".equals(type)) {
            source = SourceUriGenerator.getURI(input, group, aes, true);
        } else if ("AUDIOCARD".equals(type)) {
            source = SourceUriGenerator.getURI(input, null, null, false);
        } else {
            throw new GatewayException("no audio source given");
        }
        try {
            getManager(session).assignAudioOut(source, session.getAudioOutUri());
        } catch (ServiceException e) {
            throw new GatewayException(e);
        }
        return ACK;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setInput(String input) {
        this.input = input;
    }

    public void setGroup(String group) {
        this.group = group;
    }

    public void setAes(String aes) {
        this.aes = aes;
    }

    public void setChannel(String channel) {
        this.channel = channel;
    }

    public void setLevel(String level) {
        this.level = level;
    }

    public void setUri(String uri) {
        this.uri = uri;
    }
}
