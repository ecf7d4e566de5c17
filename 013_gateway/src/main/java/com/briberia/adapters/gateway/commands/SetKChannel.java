package com.briberia.adapters.gateway.commands;

import com.briberia.adapter.vroom.VroomException;
import com.briberia.adapter.vroom.util.VroomConnector;
import com.briberia.adapters.gateway.Gateway;
import com.briberia.adapters.gateway.GatewayException;
import com.briberia.adapters.gateway.GatewaySession;
import com.briberia.commons.lang.ServiceException;
import com.briberia.monako.dao.DaoUrlEncoder;
import com.briberia.monako.data.bean.BeanClassEnum;

import java.net.URISyntaxException;
import java.net.MalformedURLException;

/**
 * Shows a channel in a widget of the room: attributes widget, channel (a channel name) and, in a
 * session without room context, room.
 */
public final class SetKChannel extends AbstractGatewayCommand {

    private String widget;

    private String channel;

    public SetKChannel() {
        super();
    }

    public String execute(Gateway gw, GatewaySession session, VroomConnector vroomConnector) throws GatewayException {
        if (widget == null || channel == null) {
            throw new GatewayException("Received setKChannel without widget or channel");
        }
        String roomUuid = getRoomUuid(session, vroomConnector, getRoom());
        String channelUuid = getChannel(channel).getUUID();
        try {
            vroomConnector.getChannelManager().assignChannel(
                    DaoUrlEncoder.getInstance().encodeBeanUrl(BeanClassEnum.CHANNEL, channelUuid).toURI(), widget,
                    roomUuid);
        } catch (MalformedURLException | URISyntaxException | ServiceException | VroomException e) {
            throw new GatewayException(e);
        }
        return ACK;
    }

    public void setWidget(String widget) {
        this.widget = widget;
    }

    public void setChannel(String channel) {
        this.channel = channel;
    }
}
