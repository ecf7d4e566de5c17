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

import java.net.MalformedURLException;
import java.net.URL;

/**
 * Reports the layout shown in the room: cdata = [room]. Reply:
 * <kCurrentLayout>name="layout.kg2"</kCurrentLayout>, or a nack when the room shows none.
 */
public final class GetKCurrentLayout extends AbstractGatewayCommand {

    public GetKCurrentLayout() {
        super();
    }

    public String execute(Gateway gw, GatewaySession session, VroomConnector vroomConnector) throws GatewayException {
        String roomUuid = getRoomPath(session, vroomConnector, 0)[0];
        try {
            String url = vroomConnector.getLayoutManager().getCurrentLayoutUrl(roomUuid);
            if (url == null) {
                return "<nack/>";
            }
            String uuid = DaoUrlEncoder.getInstance().decodeUuid(new URL(url));
            String name = DAOManager.getFactory().getBeanDAO(BeanClassEnum.LAYOUT).retrieve(uuid).getFriendlyName();
            return "<kCurrentLayout>name=\"" + name + ".kg2\"</kCurrentLayout>";
        } catch (ServiceException | MalformedURLException e) {
            throw new GatewayException(e);
        } catch (NotFoundException e) {
            throw new GatewayException("the current layout is gone", e);
        }
    }
}
