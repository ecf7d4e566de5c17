package com.briberia.adapters.security;

import com.briberia.monako.dao.BeanDAO;
import com.briberia.monako.dao.DAOManager;
import com.briberia.monako.dao.NotFoundException;
import com.briberia.monako.data.bean.BeanClassEnum;
import com.briberia.monako.data.bean.user.UserContextBean;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.commons.beanutils.PropertyUtils;

/**
 * The security provider over the USER_CONTEXT table: a user is a UserContextBean under the path
 * "/" named by the user id; the user is allowed in a room that has a UserContextBean under the
 * path "/" + the user's bean UUID, named by the room UUID, which holds the user's preferences
 * there.
 */
public class SecurityProvider implements SecurityProviderMBean {

    private final BeanDAO<UserContextBean> dao = DAOManager.getFactory().getBeanDAO(BeanClassEnum.USER_CONTEXT);

    public UserRoomContext getUserRoomContext(String userUid, String roomUuid) throws NotFoundException {
        String roomContextUuid = dao.getUUID("/" + dao.getUUID("/", userUid), roomUuid);
        return new BeanUserRoomContext(dao.retrieve(roomContextUuid));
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
     * A user's preferences in a room: the properties of the room's UserContextBean.
     */
    static class BeanUserRoomContext implements UserRoomContext {

        private final UserContextBean preferences;

        BeanUserRoomContext(UserContextBean preferences) {
            this.preferences = preferences;
        }

        public String lookupPreference(String key) {
            try {
                Object value = PropertyUtils.getSimpleProperty(preferences, key);
                return value == null ? null : value.toString();
            } catch (Exception e) {
                // no such preference
                return null;
            }
        }
    }
}
