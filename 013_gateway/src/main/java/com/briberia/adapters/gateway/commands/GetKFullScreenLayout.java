/*
 * Returns the XML of a named headless layout stored under a fullscreen display zone. The cdata
 * path loses a .kg2 or .xml suffix and is split on slashes. It is read as zone/layout when the
 * session has a room context, and as room/zone/layout otherwise, with the room short name resolved
 * to a UUID. The zone is found under the room, the layout under the zone, and the retrieved layout
 * bean is converted to XML.
 */
package com.briberia.adapters.gateway.commands;

import com.briberia.adapter.vroom.util.VroomConnector;
import com.briberia.adapters.gateway.Gateway;
import com.briberia.adapters.gateway.GatewayException;
import com.briberia.adapters.gateway.GatewaySession;
import com.briberia.commons.lang.ServiceException;
import com.briberia.monako.dao.BeanDAO;
import com.briberia.monako.dao.DAOManager;
import com.briberia.monako.dao.NotFoundException;
import com.briberia.monako.data.bean.BeanClassEnum;
import com.briberia.monako.data.bean.layout.HeadLessLayoutBean;
import com.briberia.monako.data.bean.layout.HeadLessLayoutBeanXmlConverter;
import com.briberia.monako.data.bean.room.FullscreenZoneBean;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public final class GetKFullScreenLayout extends
        AbstractGatewayCommand {
	 
   private static final Log log = LogFactory.getLog(GetKFullScreenLayout.class);

    private BeanDAO<FullscreenZoneBean> daoFullscreenZone;
    private BeanDAO<HeadLessLayoutBean> daoHeadLessLayout;
    /**
     * Request path set through setCdata; it must be non-null when execute runs, since endsWith is
     * called on it directly.
     */
    private String cdata;

    public GetKFullScreenLayout() {
        super();
        daoFullscreenZone = DAOManager.getFactory().getBeanDAO(
                BeanClassEnum.FULLSCREEN_ZONE);
        daoHeadLessLayout = DAOManager.getFactory().getBeanDAO(
                BeanClassEnum.HEADLESS_LAYOUT);

    }

    public String execute(Gateway gw, GatewaySession session,
            VroomConnector vroomConnector) throws GatewayException {
        // GetKFullScreenLayout
        // <room>/<DisplayZone>/<layout>.kg2
        // cdata = <room>/<DisplayZone>/<layout>[.kg2]

        String roomUUID = null;
        String zoneName;
        String layoutName = "";

        String cdata = getCdata();
        if (cdata.endsWith(".kg2")) {
            cdata = cdata.substring(0, cdata.length() - ".kg2".length());
        }
        if (cdata.endsWith(".xml")) {
            cdata = cdata.substring(0, cdata.length() - ".xml".length());
        }
        // Without a room context, "Lobby/Wall/News.kg2" becomes "Lobby/Wall/News" and splits into
        // room Lobby, zone Wall and layout News.
        String[] cdataParts = cdata.split("/");
        String fullscreenZoneUUID;

        // build according to session/parts states
        if (session.isOpened() && session.getContext() != null) {
            // room context exist. Explicit room name not allowed
            roomUUID = session.getContext().getRoomUuid();
            // With a room context the room comes from the session, so a path that also names a
            // room, which has three parts, is rejected as too many elements.
            switch (cdataParts.length) {
            case 1:
                throw new GatewayException(
                        "Received getKFullScreenLayout without zone or display");
            case 2:
                zoneName = cdataParts[0];
                layoutName = cdataParts[1];
                break;
            default:
                throw new GatewayException(
                        "Received getKFullScreenLayout with too many elements in path");
            }
        } else {
            // Without a room context any path shorter than three parts is rejected, since the room
            // short name is needed to find the room UUID.
            switch (cdataParts.length) {
            case 1:
                throw new GatewayException(
                        "Received getKFullScreenLayout without room and zone");
            case 2:
                throw new GatewayException(
                        "Received getKFullScreenLayout with room and zone, without layout");
            case 3:
                String roomName = cdataParts[0];
                zoneName = cdataParts[1];
                layoutName = cdataParts[2];
                // A lookup failure and a short name that resolves to null both produce the same
                // "Unknown room" error.
                try {
                    roomUUID = vroomConnector.getRoomsManager()
                            .lookupRoomUuidByShortName(roomName);
                } catch (ServiceException e) {
                    throw new GatewayException("Unknown room '" + roomName
                            + "'");
                }
                if (roomUUID == null) {
                    throw new GatewayException("Unknown room '" + roomName
                            + "'");
                }
                break;
            default:
                throw new GatewayException(
                        "Received getKFullScreenLayout with too many elements in path");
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

        // get layout XML
        try {
            // Layouts are stored under their zone, so the zone UUID is the parent path here. A
            // NotFoundException from this lookup or from retrieve is reported as an unknown
            // layout.
            String layoutUUID = daoHeadLessLayout.getUUID(
                    "/" + fullscreenZoneUUID, layoutName);
            HeadLessLayoutBean layoutBean = daoHeadLessLayout
                    .retrieve(layoutUUID);
            HeadLessLayoutBeanXmlConverter converter = new HeadLessLayoutBeanXmlConverter();
            return converter.toXmlString(layoutBean, false);

        } catch (NotFoundException e) {
            throw new GatewayException("Unknown layout '" + layoutName + "'");
        }
    }

    public String getCdata() {
        return cdata;
    }

    public void setCdata(String cdata) {
        this.cdata = cdata;
    }

  }
