/*
 * Returns the XML of a multi-head layout found by room and friendly name. The cdata path loses a
 * .kg2 or .xml suffix. With a room context, the whole path is the friendly name under the session
 * room. Otherwise, the text before the first slash is a room short name resolved to a UUID, and
 * the rest is the friendly name. A missing layout yields a nack, while DAO, DAO manager and
 * service failures become GatewayExceptions.
 */
package com.briberia.adapters.gateway.commands;

import com.briberia.adapter.vroom.util.VroomConnector;
import com.briberia.adapters.gateway.Gateway;
import com.briberia.adapters.gateway.GatewayException;
import com.briberia.adapters.gateway.GatewaySession;
import com.briberia.commons.lang.ServiceException;
import com.briberia.monako.dao.BeanDAO;
import com.briberia.monako.dao.DAOException;
import com.briberia.monako.dao.DAOManager;
import com.briberia.monako.dao.DAOManagerException;
import com.briberia.monako.dao.NotFoundException;
import com.briberia.monako.data.bean.BeanClassEnum;
import com.briberia.monako.data.bean.layout.MultiHeadLayoutBean;
import com.briberia.monako.data.bean.layout.MultiHeadLayoutBeanXmlConverter;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * GetKLayout command: <room>/<layout>
 */
public final class GetKLayout extends AbstractGatewayCommand {
    /**
     * Request path set through setCdata; it must be non-null when execute runs, since endsWith is
     * called on it directly.
     */
    private String cdata;
    private static final Log log = LogFactory.getLog(GetKLayout.class);

    public GetKLayout() {
        super();
    }

    public String execute(Gateway gw, GatewaySession session,
            VroomConnector vroomConnector) throws GatewayException {

        String cdata = getCdata();
        if (cdata.endsWith(".kg2")) {
            cdata = cdata.substring(0, cdata.length() - ".kg2".length());
        }
        if (cdata.endsWith(".xml")) {
            cdata = cdata.substring(0, cdata.length() - ".xml".length());
        }

        try {
            // Get Layout monako node and its XML
            String path = null;
            String friendlyName = null;

            if (session.isOpened() && session.getContext() != null) {
                // layout name must be without room
                String roomUUID = session.getContext().getRoomUuid();
                path = "/" + roomUUID;
                // The whole stripped path becomes the friendly name, so any slashes in it stay
                // part of the name.
                friendlyName = cdata;
            } else {
                // Only the first slash splits the path, so "Lobby/Main/Alt" gives room "Lobby" and
                // friendly name "Main/Alt", while a leading slash gives an empty room name.
                int separatorPos = cdata.indexOf("/");
                if (separatorPos == -1) {
                    throw new GatewayException(
                            "Received GetKLayout without room in a session without room context");
                }
                String roomName = cdata.substring(0, separatorPos);
                String roomUUID = vroomConnector.getRoomsManager()
                        .lookupRoomUuidByShortName(roomName);
                if (roomUUID == null) {
                    throw new GatewayException("Unknown room '" + roomName
                            + "'");
                }
                path = "/" + roomUUID;
                friendlyName = cdata.substring(separatorPos + 1);
            }

            // The layout DAO is obtained on each call, and the retrieved bean is cast to
            // MultiHeadLayoutBean for the converter.
            BeanDAO daoLayout = DAOManager.getFactory().getBeanDAO(
                    BeanClassEnum.LAYOUT);
            String uuid = daoLayout.getUUID(path, friendlyName);
            MultiHeadLayoutBean layoutBean = (MultiHeadLayoutBean)daoLayout.retrieve(uuid);
            MultiHeadLayoutBeanXmlConverter converter = new MultiHeadLayoutBeanXmlConverter();
            return converter.toXmlString(layoutBean, false);

        } catch (NotFoundException e) {
            // The warning quotes the path after suffix stripping, because the local cdata declared
            // above shadows the field.
            log.warn("Requested layout '" + cdata + "' could not be found.");
            return "<nack/>";
        } catch (DAOException e) {
            throw new GatewayException(e);
        } catch (DAOManagerException e) {
            throw new GatewayException(e);
        } catch (ServiceException e) {
            throw new GatewayException(e);
        }
    }

    public String getCdata() {
        return cdata;
    }

    public void setCdata(String cdata) {
        this.cdata = cdata;
    }
}
