/*
 * Answers GetKCurrentFullScreenLayout with the name of the layout now shown on a fullscreen
 * display zone. The request path in cdata loses a .kg2 or .xml suffix and is split on slashes.
 * With a room context in the session the path must name only the zone; otherwise it names room and
 * zone, and the room short name is resolved to a UUID. The zone UUID is then found under the room,
 * and the layout manager gives the current layout name, which is returned without its leading path
 * segment.
 */
package com.briberia.adapters.gateway.commands;

import com.briberia.adapter.vroom.VroomException;
import com.briberia.adapter.vroom.util.VroomConnector;
import com.briberia.adapters.gateway.Gateway;
import com.briberia.adapters.gateway.GatewayException;
import com.briberia.adapters.gateway.GatewaySession;
import com.briberia.commons.lang.ServiceException;
import com.briberia.monako.dao.BeanDAO;
import com.briberia.monako.dao.DAOManager;
import com.briberia.monako.dao.NotFoundException;
import com.briberia.monako.data.bean.BeanClassEnum;
import com.briberia.monako.data.bean.room.FullscreenZoneBean;

import java.net.URL;

public final class GetKCurrentFullScreenLayout extends
        AbstractGatewayCommand {
    private BeanDAO<FullscreenZoneBean> daoFullscreenZone;
    /**
     * Request path set through setCdata; it must be non-null before execute runs, since execute
     * calls endsWith on it without a check.
     */
    private String cdata;

    public GetKCurrentFullScreenLayout() {
        super();
        daoFullscreenZone = DAOManager.getFactory().getBeanDAO(
                BeanClassEnum.FULLSCREEN_ZONE);
    }

    public String execute(Gateway gw, GatewaySession session,
            VroomConnector vroomConnector) throws GatewayException {
        // GetKCurrentFullScreenLayout
        // <room>/<DisplayZone>
        // cdata = <room>/<DisplayZone>[.kg2]

        URL layoutUrl = null;
        String roomUUID = null;
        String zoneName;
        String layoutName = "";

        String cdata = getCdata();
        // Each suffix is removed at most once and .kg2 is tested first, so "Wall.xml.kg2" becomes
        // "Wall" but "Wall.kg2.xml" becomes "Wall.kg2".
        if (cdata.endsWith(".kg2")) {
            cdata = cdata.substring(0, cdata.length() - ".kg2".length());
        }
        if (cdata.endsWith(".xml")) {
            cdata = cdata.substring(0, cdata.length() - ".xml".length());
        }
        // String.split drops trailing empty strings, so "Lobby/" yields one part exactly like
        // "Lobby", while "/Wall" yields an empty first part.
        String[] cdataParts = cdata.split("/");
        String fullscreenZoneUUID;

        try {
            // build according to session/parts states
            if (session.isOpened() && session.getContext() != null) {
                // room context exist. Explicit room name not allowed
                roomUUID = session.getContext().getRoomUuid();
                switch (cdataParts.length) {
                case 1:
                    zoneName = cdataParts[0];
                    break;
                default:
                    throw new GatewayException(
                            "Received GetKCurrentFullScreenLayout with too many elements in path");
                }
            } else {
                // Without a room context the room must come from the path, so a single part is
                // rejected before any lookup is made.
                switch (cdataParts.length) {
                case 1:
                    throw new GatewayException(
                            "Received GetKCurrentFullScreenLayout with room only. Missing zone");
                case 2:
                    String roomName = cdataParts[0];
                    zoneName = cdataParts[1];
                    roomUUID = vroomConnector.getRoomsManager()
                            .lookupRoomUuidByShortName(roomName);
                    // A null UUID means the short name matched no room.
                    if (roomUUID == null) {
                        throw new GatewayException("Unknown room '" + roomName
                                + "'");
                    }
                    break;
                default:
                    throw new GatewayException(
                            "Received GetKCurrentFullScreenLayout with too many elements in path");
                }
            }

            // Get zone UUID
            try {
                // Zones are stored under their room, so the parent path is the room UUID with a
                // leading slash.
                fullscreenZoneUUID = daoFullscreenZone.getUUID("/" + roomUUID,
                        zoneName);
            } catch (NotFoundException e) {
                throw new GatewayException("Unknown zone '" + zoneName + "'");
            }

            // get current layout name
            layoutName = vroomConnector.getLayoutManager()
                    .getCurrentFullScreenLayoutName(
                            roomUUID,
                            fullscreenZoneUUID);

        } catch (com.briberia.commons.lang.ServiceException e) {
            // Any ServiceException from the room lookup, zone lookup or layout query is reported
            // as an unknown room, and any VroomException simply as "Unknown".
            throw new GatewayException("Unknown room ");
        } catch (com.briberia.adapter.vroom.VroomException e) {
            throw new GatewayException("Unknown");
        }
        if (layoutName != null) {
            // The name is cut after the first slash found from index 1, so "/abc/Main" becomes
            // "Main". A name with no slash after its first character, such as "/Main", is kept
            // whole because indexOf returns -1 and substring(0) is applied.
            int indexOfSlash = layoutName.indexOf('/', 1);
            layoutName = layoutName.substring(indexOfSlash + 1);
            return new StringBuffer("<kCurrentFullScreenLayout>").append(
                    "name=\"").append(layoutName).append(".kg2").append("\"")
                    .append("</kCurrentFullScreenLayout>").toString();
        }
        // A null current layout name is answered with a nack instead of an exception.
        return "<nack/>";
    }

    public String getCdata() {
        return cdata;
    }

    public void setCdata(String cdata) {
        this.cdata = cdata;
    }

}
