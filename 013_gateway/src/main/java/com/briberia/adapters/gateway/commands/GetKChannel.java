package com.briberia.adapters.gateway.commands;

import com.briberia.adapter.vroom.util.VroomConnector;
import com.briberia.adapters.gateway.Gateway;
import com.briberia.adapters.gateway.GatewayException;
import com.briberia.adapters.gateway.GatewaySession;
import com.briberia.commons.lang.ServiceException;
import com.briberia.monako.dao.DAOManager;
import com.briberia.monako.dao.DaoUrlEncoder;
import com.briberia.monako.dao.NotFoundException;
import com.briberia.monako.data.bean.BeanClassEnum;

import java.net.URI;

/**
 * Reports the channel shown by a widget of the room: cdata = [room/]widget. Reply:
 * <kChannel>channel name</kChannel>, or the channel's URI when it is not a stored channel; a nack
 * when the widget shows none.
 */
public final class GetKChannel extends AbstractGatewayCommand {

    public GetKChannel() {
        super();
    }

    public String execute(Gateway gw, GatewaySession session, VroomConnector vroomConnector) throws GatewayException {
        String[] path = getRoomPath(session, vroomConnector, 1);
        URI channel;
        try {
            channel = vroomConnector.getChannelManager().getAssignedChannel(path[1], path[0]);
        } catch (ServiceException e) {
            throw new GatewayException(e);
        }
        if (channel == null) {
            return "<nack/>";
        }
        String name = channel.toString();
        try {
            String uuid = DaoUrlEncoder.getInstance().decodeUuid(channel.toURL());
            name = DAOManager.getFactory().getBeanDAO(BeanClassEnum.CHANNEL).retrieve(uuid).getFriendlyName();
        } catch (Exception notStored) {
            // not a channel of the database: its URI is the answer
        }
        return "<kChannel>" + name + "</kChannel>";
    }
}
