package com.briberia.adapters.gateway.commands;

import com.briberia.adapter.vroom.util.VroomConnector;
import com.briberia.adapters.gateway.Gateway;
import com.briberia.adapters.gateway.GatewayException;
import com.briberia.adapters.gateway.GatewaySession;
import com.briberia.monako.dao.DaoUrlEncoder;
import com.briberia.monako.data.bean.BeanClassEnum;

/**
 * Shows a layout of the room: cdata = [room/]layout[.kg2].
 */
public final class SetKCurrentLayout extends AbstractGatewayCommand {

    public SetKCurrentLayout() {
        super();
    }

    public String execute(Gateway gw, GatewaySession session, VroomConnector vroomConnector) throws GatewayException {
        String[] path = getRoomPath(session, vroomConnector, 1);
        String layoutUuid = getChildUuid(BeanClassEnum.LAYOUT, path[0], path[1]);
        return send(vroomConnector, manager -> manager.loadLayout(
                DaoUrlEncoder.getInstance().encodeBeanUrl(BeanClassEnum.LAYOUT, layoutUuid).toString(), path[0]));
    }
}
