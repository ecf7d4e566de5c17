package com.briberia.adapters.gateway.commands;

import com.briberia.adapter.vroom.util.VroomConnector;
import com.briberia.adapters.gateway.Gateway;
import com.briberia.adapters.gateway.GatewayException;
import com.briberia.adapters.gateway.GatewaySession;
import com.briberia.monako.dao.DaoUrlEncoder;
import com.briberia.monako.data.bean.BeanClassEnum;

/**
 * Shows a full-screen layout in a zone of the room: cdata = [room/]zone/layout[.kg2].
 */
public final class SetKCurrentFullScreenLayout extends AbstractGatewayCommand {

    public SetKCurrentFullScreenLayout() {
        super();
    }

    public String execute(Gateway gw, GatewaySession session, VroomConnector vroomConnector) throws GatewayException {
        String[] path = getRoomPath(session, vroomConnector, 2);
        String zoneUuid = getChildUuid(BeanClassEnum.FULLSCREEN_ZONE, path[0], path[1]);
        String layoutUuid = getChildUuid(BeanClassEnum.HEADLESS_LAYOUT, zoneUuid, path[2]);
        return send(vroomConnector, manager -> manager.showFullscreen(
                DaoUrlEncoder.getInstance().encodeBeanUrl(BeanClassEnum.HEADLESS_LAYOUT, layoutUuid), zoneUuid, null,
                path[0]));
    }
}
