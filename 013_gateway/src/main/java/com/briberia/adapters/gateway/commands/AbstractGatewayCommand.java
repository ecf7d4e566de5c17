package com.briberia.adapters.gateway.commands;

import com.briberia.adapter.vroom.server.mbeans.LayoutManagerMBean;
import com.briberia.adapter.vroom.util.VroomConnector;
import com.briberia.adapters.gateway.Command;
import com.briberia.adapters.gateway.GatewayException;
import com.briberia.adapters.gateway.GatewaySession;
import com.briberia.adapters.gateway.GatewayURIGenerator;
import com.briberia.commons.lang.ServiceException;
import com.briberia.monako.dao.BeanDAO;
import com.briberia.monako.dao.DAOManager;
import com.briberia.monako.dao.NotFoundException;
import com.briberia.monako.data.bean.BeanClassEnum;
import com.briberia.monako.data.bean.channel.ChannelBean;

import java.util.Collection;

import org.apache.commons.lang.StringUtils;

/**
 * Root of the command beans. Digester creates them by their public no-argument constructor and
 * sets their properties from the attributes of the element; a plain body arrives as "cdata".
 */
public abstract class AbstractGatewayCommand implements Command {

    /**
     * The reply of a command that was carried out and has nothing to report.
     */
    protected static final String ACK = "<ack/>";

    /**
     * The base of the URIs of the alarms that the gateway's clients set.
     */
    protected static final String GATEWAY_URI = "agent.gateway://local/";

    /**
     * The type of an alarm that carries a text.
     */
    protected static final int TEXT_ALARM = 4;

    private String cdata;

    private String room;

    public AbstractGatewayCommand() {
    }

    public String getCdata() {
        return cdata;
    }

    public void setCdata(String cdata) {
        this.cdata = cdata;
    }

    public String getRoom() {
        return room;
    }

    /**
     * The short name of the room, for a session without room context.
     */
    public void setRoom(String room) {
        this.room = room;
    }

    /**
     * The room the command is for: the session's room, else the room of the short name.
     */
    protected static String getRoomUuid(GatewaySession session, VroomConnector vroomConnector, String roomName)
            throws GatewayException {
        if (session.isOpened() && session.getContext() != null) {
            return session.getContext().getRoomUuid();
        }
        if (StringUtils.isEmpty(roomName)) {
            throw new GatewayException("no room given in a session without room context");
        }
        String roomUuid;
        try {
            roomUuid = vroomConnector.getRoomsManager().lookupRoomUuidByShortName(roomName);
        } catch (ServiceException e) {
            throw new GatewayException(e);
        }
        if (roomUuid == null) {
            throw new GatewayException("Unknown room '" + roomName + "'");
        }
        return roomUuid;
    }

    /**
     * Reads the cdata "[room/]name1/.../nameN", without a ".kg2" or ".xml" end: the room's UUID, then
     * the N names. The room is given only in a session without room context.
     */
    protected String[] getRoomPath(GatewaySession session, VroomConnector vroomConnector, int names)
            throws GatewayException {
        String path = StringUtils.removeEnd(StringUtils.removeEnd(StringUtils.defaultString(cdata), ".kg2"), ".xml");
        String[] parts = path.length() == 0 ? new String[0] : path.split("/");
        boolean roomContext = session.isOpened() && session.getContext() != null;
        if (parts.length != (roomContext ? names : names + 1)) {
            throw new GatewayException(getClass().getSimpleName() + " needs " + names + " name(s)"
                    + (roomContext ? "" : " after the room") + ": '" + path + "'");
        }
        String[] result = new String[names + 1];
        result[0] = getRoomUuid(session, vroomConnector, roomContext ? null : parts[0]);
        System.arraycopy(parts, parts.length - names, result, 1, names);
        return result;
    }

    /**
     * The UUID of the bean named friendlyName under the bean of parentUuid.
     */
    protected static String getChildUuid(BeanClassEnum type, String parentUuid, String friendlyName)
            throws GatewayException {
        try {
            return DAOManager.getFactory().getBeanDAO(type).getUUID("/" + parentUuid, friendlyName);
        } catch (NotFoundException e) {
            throw new GatewayException("Unknown " + type.getTableName() + " '" + friendlyName + "'", e);
        }
    }

    /**
     * The URI of the gateway's alarm of the address, named by its leaf ("text" or "status").
     */
    protected static String getAlarmUri(String address, String leaf) throws GatewayException {
        if (address == null) {
            throw new GatewayException("Missing parameter address");
        }
        return GatewayURIGenerator.getInstance().getURI(GATEWAY_URI, address, leaf);
    }

    /**
     * The channel of the friendly name.
     */
    protected static ChannelBean getChannel(String name) throws GatewayException {
        BeanDAO<ChannelBean> dao = DAOManager.getFactory().getBeanDAO(BeanClassEnum.CHANNEL);
        try {
            return dao.retrieve(dao.getUUIDForFriendlyName(name));
        } catch (NotFoundException e) {
            throw new GatewayException("Unknown channel '" + name + "'", e);
        }
    }

    /**
     * A request to the display server's layout manager.
     */
    protected interface LayoutRequest {
        void send(LayoutManagerMBean layoutManager) throws Exception;
    }

    /**
     * Sends the request to the layout manager: an ack, or a GatewayException when it fails.
     */
    protected static String send(VroomConnector vroomConnector, LayoutRequest request) throws GatewayException {
        try {
            request.send(vroomConnector.getLayoutManager());
        } catch (Exception e) {
            throw new GatewayException(e);
        }
        return ACK;
    }

    /**
     * The element of the tag holding the items, separated by spaces.
     */
    protected static String toList(String tag, Collection<String> items) {
        return "<" + tag + ">" + StringUtils.join(items, ' ') + "</" + tag + ">";
    }
}
