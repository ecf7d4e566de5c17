/*
 * Builds the kLayoutList reply from the layout manager's names. With a room context it asks only
 * for the session room's layouts. Otherwise it walks every room short name, resolves each one to a
 * UUID and prefixes that room's layouts with the short name. Names are first gathered in a list,
 * then each is written with a .kg2 suffix.
 */
package com.briberia.adapters.gateway.commands;

import com.briberia.adapter.vroom.server.mbeans.LayoutManagerMBean;
import com.briberia.adapter.vroom.server.mbeans.RoomsManagerMBean;
import com.briberia.adapter.vroom.util.VroomConnector;
import com.briberia.adapters.gateway.Gateway;
import com.briberia.adapters.gateway.GatewayException;
import com.briberia.adapters.gateway.GatewaySession;
import com.briberia.commons.lang.ServiceException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

/**
 * Get list of layouts for the session's room, or for all rooms.
 * Reply: <kLayoutList><filename1>.kg2 <filename2>.kg2 ...</kLayoutList>
 */
public final class GetKLayoutList extends
        AbstractGatewayCommand {

    public GetKLayoutList() {
        super();
    }

    public String execute(Gateway gw, GatewaySession session, VroomConnector vroomConnector) throws GatewayException {
    	
        try {
            // gets layout list
            StringBuffer buf = new StringBuffer("<kLayoutList>");
            List list = new ArrayList();
            LayoutManagerMBean layoutManager = vroomConnector.getLayoutManager();
    
            if (session.isOpened() && session.getContext() != null) {
                // setup special for a given room
                String[] layouts = layoutManager.getLayoutList(session.getContext().getRoomUuid());
                for (int i = 0; i < layouts.length; i++) {
                    String layout = layouts[i];
                    // Each name loses everything up to the first slash after index 0, so
                    // "/abc/Main" becomes "Main"; with no such slash, indexOf gives -1 and the
                    // name is kept whole.
                    int indexOfSlash = layout.indexOf('/', 1);
                    layout = layout.substring(indexOfSlash + 1);
                    list.add(layout);
                }
            } else {
                // get rooms list
                RoomsManagerMBean roomsManager = vroomConnector.getRoomsManager();
                Collection roomNames = roomsManager.getShortNames();
                Iterator iter = roomNames.iterator();
                while (iter.hasNext()) {
                    String roomName = (String) iter.next();
                    String roomUUID = roomsManager.lookupRoomUuidByShortName(roomName);
                    String[] layouts = layoutManager.getLayoutList(roomUUID);
                    for (int i = 0; i < layouts.length; i++) {
                        String layout = layouts[i];
                        int indexOfSlash = layout.indexOf('/', 1);
                        layout = layout.substring(indexOfSlash + 1);
                        // Names here carry the room short name, such as "Lobby/Main", the
                        // room/layout form GetKLayout expects without a room context.
                        list.add(roomName + "/" + layout);
                    }
                }
            }
            for (int i = 0; i < list.size(); i++) {
                buf.append(list.get(i)).append(".kg2");
                // The space is skipped after the last entry, so ["A","B"] gives "A.kg2 B.kg2" and
                // an empty list gives an empty kLayoutList element.
                if (i + 1 != list.size()) {
                    buf.append(" ");
                }
            }
            buf.append("</kLayoutList>");
            return buf.toString();
		} catch (ServiceException e) {
		    // A ServiceException from either manager is wrapped as the cause of a
		    // GatewayException.
		    throw new GatewayException(e);
		}
   }
}
