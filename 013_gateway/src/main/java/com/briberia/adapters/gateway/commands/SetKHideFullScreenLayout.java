package com.briberia.adapters.gateway.commands;

import com.briberia.adapter.vroom.util.VroomConnector;
import com.briberia.adapters.gateway.Gateway;
import com.briberia.adapters.gateway.GatewayException;
import com.briberia.adapters.gateway.GatewaySession;
import com.briberia.monako.data.bean.BeanClassEnum;

/**
 * Hides the full-screen layout of a zone of the room: cdata = [room/]zone.
 */
public final class SetKHideFullScreenLayout extends AbstractGatewayCommand {

    public SetKHideFullScreenLayout() {
        super();
    }

    public String execute(Gateway gw, GatewaySession session, VroomConnector vroomConnector) throws GatewayException {
        String[] path = getRoomPath(session, vroomConnector, 1);
        String zoneUuid = getChildUuid(BeanClassEnum.FULLSCREEN_ZONE, path[0], path[1]);
        return send(vroomConnector, manager -> manager.hideFullscreen(zoneUuid, path[0]));
    }
}
