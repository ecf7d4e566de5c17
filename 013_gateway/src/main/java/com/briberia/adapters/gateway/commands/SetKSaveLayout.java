package com.briberia.adapters.gateway.commands;

import com.briberia.adapter.vroom.VroomException;
import com.briberia.adapter.vroom.server.mbeans.LayoutManagerMBean;
import com.briberia.adapter.vroom.util.VroomConnector;
import com.briberia.adapters.gateway.Gateway;
import com.briberia.adapters.gateway.GatewayException;
import com.briberia.adapters.gateway.GatewaySession;
import com.briberia.commons.lang.ServiceException;
import com.briberia.monako.dao.DAOManager;
import com.briberia.monako.dao.DaoUrlEncoder;
import com.briberia.monako.data.bean.BeanClassEnum;
import com.briberia.monako.data.bean.layout.MultiHeadLayoutBean;

import java.net.MalformedURLException;

/**
 * Saves what the room shows as a layout of the room: cdata = [room/]layout[.kg2]. A layout of that
 * name is replaced; else a new one is made.
 */
public final class SetKSaveLayout extends AbstractGatewayCommand {

    public SetKSaveLayout() {
        super();
    }

    public String execute(Gateway gw, GatewaySession session, VroomConnector vroomConnector) throws GatewayException {
        String[] path = getRoomPath(session, vroomConnector, 1);
        try {
            LayoutManagerMBean layoutManager = vroomConnector.getLayoutManager();
            if (layoutManager.getCurrentLayoutUrl(path[0]) == null) {
                throw new GatewayException("the room shows no layout to save");
            }
            String layoutUuid;
            try {
                layoutUuid = getChildUuid(BeanClassEnum.LAYOUT, path[0], path[1]);
            } catch (GatewayException unknown) {
                MultiHeadLayoutBean layout = new MultiHeadLayoutBean();
                layout.setFriendlyName(path[1]);
                layout.setPath("/" + path[0]);
                layout.setRoomUUID(path[0]);
                layoutUuid = DAOManager.getFactory().getBeanDAO(BeanClassEnum.LAYOUT).create(layout).getUUID();
            }
            layoutManager.saveLayout(
                    DaoUrlEncoder.getInstance().encodeBeanUrl(BeanClassEnum.LAYOUT, layoutUuid).toString(), path[0]);
        } catch (MalformedURLException | ServiceException | VroomException e) {
            throw new GatewayException(e);
        }
        return ACK;
    }
}
