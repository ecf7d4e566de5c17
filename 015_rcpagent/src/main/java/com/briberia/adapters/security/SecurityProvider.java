package com.briberia.adapters.security;

import com.briberia.commons.observer.Subject;
import com.briberia.monako.dao.BeanDAO;
import com.briberia.monako.dao.DAOManager;
import com.briberia.monako.dao.NotFoundException;
import com.briberia.monako.data.bean.BeanClassEnum;
import com.briberia.monako.data.bean.user.UserContextBean;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;

/**
 * The security provider over the USER_CONTEXT table: a user is a UserContextBean under the path
 * "/" named by the user id; the user is allowed in a room that has a UserContextBean under the
 * path "/" + the user's bean UUID, named by the room UUID, which holds the user's preferences
 * and permitted actions there; the user's own bean holds the credential. All agents share one context per user and room, so each sees the others' changes.
 */
public class SecurityProvider implements SecurityProviderMBean {

    private final BeanDAO<UserContextBean> dao = DAOManager.getFactory().getBeanDAO(BeanClassEnum.USER_CONTEXT);

    /** By the UUID of the user's bean in the room. */
    private final Map<String, BeanUserRoomContext> contexts = new HashMap<String, BeanUserRoomContext>();

    public synchronized UserRoomContext getUserRoomContext(String userUid, String roomUuid) throws NotFoundException {
        String roomContextUuid = dao.getUUID("/" + dao.getUUID("/", userUid), roomUuid);
        BeanUserRoomContext context = contexts.get(roomContextUuid);
        if (context == null) {
            context = new BeanUserRoomContext(roomContextUuid, userUid, roomUuid);
            contexts.put(roomContextUuid, context);
        }
        return context;
    }

    public Collection<String> getAllowedUsersInRoom(String roomUuid) {
        List<String> users = new ArrayList<String>();
        try {
            for (UserContextBean user : dao.retrieveFromPath("/")) {
                try {
                    dao.getUUID("/" + user.getUUID(), roomUuid);
                    users.add(user.getFriendlyName());
                } catch (NotFoundException e) {
                    // not allowed in this room
                }
            }
        } catch (NotFoundException e) {
            // no user
        }
        return users;
    }

    /**
     * A user's preferences in a room: those of the room's UserContextBean, read as stored now.
     */
    class BeanUserRoomContext extends Subject implements UserRoomContext {

        private final String uuid;
        private final String userUid;
        private final String roomUuid;

        BeanUserRoomContext(String uuid, String userUid, String roomUuid) {
            this.uuid = uuid;
            this.userUid = userUid;
            this.roomUuid = roomUuid;
        }

        public String lookupPreference(String key) {
            try {
                return dao.retrieve(uuid).getPreference(key);
            } catch (NotFoundException e) {
                // the user left the room
                return null;
            }
        }

        public void savePreference(String key, String value) {
            try {
                synchronized (this) {
                    UserContextBean preferences = dao.retrieve(uuid);
                    preferences.setPreference(key, value);
                    dao.update(preferences);
                }
                notifyObservers();
            } catch (NotFoundException e) {
                throw new IllegalStateException("User " + userUid + " left room " + roomUuid, e);
            }
        }

        public String getUserUid() {
            return userUid;
        }

        public String getRoomUuid() {
            return roomUuid;
        }

        public boolean isPermitted(ActionEnum action, String credential) {
            if (action != ActionEnum.LOGIN) {
                String permissions = StringUtils.defaultString(lookupPreference("permissions"));
                return ArrayUtils.contains(StringUtils.split(permissions), action.name());
            }
            try {
                String stored = dao.retrieve(dao.getUUID("/", userUid)).getPreference("credentials");
                return MessageDigest.isEqual(String.valueOf(credential).getBytes(StandardCharsets.UTF_8),
                        StringUtils.defaultString(stored).getBytes(StandardCharsets.UTF_8));
            } catch (NotFoundException e) {
                // the user is gone
                return false;
            }
        }
    }
}
