/*
 * Returns the stored thumbnail XML for a headless layout on a fullscreen display zone. Path
 * parsing and the room, zone and layout lookups follow the same scheme as GetKFullScreenLayout:
 * zone/layout with a room context, room/zone/layout without one. Once the layout bean is
 * retrieved, its thumbnail is found under the layout's UUID by a friendly name built from
 * LAYOUT_THUMBNAIL_FRIENDLYNAME_PREFIX. That thumbnail is retrieved and written out with the fast
 * thumbnail XML converter.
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
import com.briberia.monako.data.bean.layout.HeadThumbnailBean;
import com.briberia.monako.data.bean.layout.HeadThumbnailBeanFastXmlConverter;
import com.briberia.monako.data.bean.room.FullscreenZoneBean;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public final class GetKFullScreenLayoutThumbnail extends
        AbstractGatewayCommand {

    private static final Log log = LogFactory.getLog(GetKFullScreenLayoutThumbnail.class);
    /**
     * Joined with a slash to a layout's friendly name, this prefix forms the friendly name under
     * which the layout's thumbnail is stored.
     */
    public static final String LAYOUT_THUMBNAIL_FRIENDLYNAME_PREFIX = "Layout";

    private BeanDAO<FullscreenZoneBean> daoFullscreenZone;
    private BeanDAO<HeadLessLayoutBean> daoHeadLessLayout;
    private BeanDAO<HeadThumbnailBean> daoThumbnail;
    /**
     * Request path set through setCdata; it must be non-null when execute runs, since endsWith is
     * called on it directly.
     */
    private String cdata;

    public GetKFullScreenLayoutThumbnail() {
        super();
        daoFullscreenZone = DAOManager.getFactory().getBeanDAO(
                BeanClassEnum.FULLSCREEN_ZONE);
        daoHeadLessLayout = DAOManager.getFactory().getBeanDAO(
                BeanClassEnum.HEADLESS_LAYOUT);
        daoThumbnail = DAOManager.getFactory().getBeanDAO(
                BeanClassEnum.HEADTHUMBNAIL_BEAN);

    }

    public String execute(Gateway gw, GatewaySession session,
            VroomConnector vroomConnector) throws GatewayException {
        // GetKFullScreenLayoutThumbnail
        // <room>/<DisplayZone>/<layout>.kg2
        // cdata = <room>/<DisplayZone>/<layout>[.kg2]

        // The thumbnail XML is taken as stored in the database.

        String roomUUID = null;
        String zoneName;
        String layoutName = "";

        String cdata = getCdata();
        // Each suffix is removed at most once with .kg2 tested first, so "Wall/News.xml.kg2"
        // becomes "Wall/News" but "Wall/News.kg2.xml" keeps ".kg2".
        if (cdata.endsWith(".kg2")) {
            cdata = cdata.substring(0, cdata.length() - ".kg2".length());
        }
        if (cdata.endsWith(".xml")) {
            cdata = cdata.substring(0, cdata.length() - ".xml".length());
        }
        // String.split drops trailing empty strings, so "Wall/News/" still yields two parts.
        String[] cdataParts = cdata.split("/");
        String fullscreenZoneUUID;

        // build according to session/parts states
        if (session.isOpened() && session.getContext() != null) {
            // room context exist. Explicit room name not allowed
            roomUUID = session.getContext().getRoomUuid();
            // With a room context the room comes from the session, so only zone/layout is accepted
            // and a three-part path is rejected.
            switch (cdataParts.length) {
            case 1:
                throw new GatewayException(
                        "Received getKFullScreenLayoutThumbnail without zone or display");
            case 2:
                zoneName = cdataParts[0];
                layoutName = cdataParts[1];
                break;
            default:
                throw new GatewayException(
                        "Received getKFullScreenLayoutThumbnail with too many elements in path");
            }
        } else {
            // Without a room context one or two parts are rejected with distinct messages. Three
            // parts give room, zone and layout, and the room short name must resolve to a UUID.
            switch (cdataParts.length) {
            case 1:
                throw new GatewayException(
                        "Received getKFullScreenLayoutThumbnail without room and zone");
            case 2:
                throw new GatewayException(
                        "Received getKFullScreenLayoutThumbnail with room and zone, without layout");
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
                        "Received getKFullScreenLayoutThumbnail with too many elements in path");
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

        // get layout bean
        try {
            // Layouts are stored under their zone, so the zone UUID is the parent path; the layout
            // bean is needed for both its friendly name and its UUID.
            String layoutUUID = daoHeadLessLayout.getUUID(
                    "/" + fullscreenZoneUUID, layoutName);
            HeadLessLayoutBean layoutBean = daoHeadLessLayout
                    .retrieve(layoutUUID);

            // Get thumbnail bean
            String friendlyName = LAYOUT_THUMBNAIL_FRIENDLYNAME_PREFIX + "/"
                    + layoutBean.getFriendlyName();
            String path = "/" + layoutBean.getUUID();
            String thumbnailUUID = daoThumbnail.getUUID(path, friendlyName);
            HeadThumbnailBean thumbnailBean = daoThumbnail
                    .retrieve(thumbnailUUID);
            HeadThumbnailBeanFastXmlConverter converter = new HeadThumbnailBeanFastXmlConverter();
            return converter.toXmlString(thumbnailBean, false);

        } catch (NotFoundException e) {
            // A NotFoundException from the layout lookups or the thumbnail lookups is reported as
            // an unknown layout, so a missing thumbnail reads the same as a missing layout.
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
