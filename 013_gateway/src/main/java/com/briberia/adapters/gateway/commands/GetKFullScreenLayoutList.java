package com.briberia.adapters.gateway.commands;

import com.briberia.adapter.vroom.util.VroomConnector;
import com.briberia.adapters.gateway.Gateway;
import com.briberia.adapters.gateway.GatewayException;
import com.briberia.adapters.gateway.GatewaySession;
import com.briberia.monako.dao.DAOManager;
import com.briberia.monako.dao.NotFoundException;
import com.briberia.monako.data.bean.BeanClassEnum;
import com.briberia.monako.data.bean.layout.HeadLessLayoutBean;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Lists the full-screen layouts of a zone: cdata = [room/]zone. Reply:
 * <kFullScreenLayoutList>name1.kg2 name2.kg2</kFullScreenLayoutList>, sorted.
 */
public final class GetKFullScreenLayoutList extends AbstractGatewayCommand {

    public GetKFullScreenLayoutList() {
        super();
    }

    public String execute(Gateway gw, GatewaySession session, VroomConnector vroomConnector) throws GatewayException {
        String[] path = getRoomPath(session, vroomConnector, 1);
        String zoneUuid = getChildUuid(BeanClassEnum.FULLSCREEN_ZONE, path[0], path[1]);
        List<String> names = new ArrayList<String>();
        try {
            for (Object layout : DAOManager.getFactory().getBeanDAO(BeanClassEnum.HEADLESS_LAYOUT)
                    .retrieveFromPath("/" + zoneUuid)) {
                names.add(((HeadLessLayoutBean) layout).getFriendlyName() + ".kg2");
            }
        } catch (NotFoundException e) {
            // no layout in the zone
        }
        Collections.sort(names);
        return toList("kFullScreenLayoutList", names);
    }
}
