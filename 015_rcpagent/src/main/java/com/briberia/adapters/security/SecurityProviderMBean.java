package com.briberia.adapters.security;

import com.briberia.monako.dao.NotFoundException;

import java.util.Collection;

/**
 * The users, the rooms they are allowed in, and their preferences there.
 */
public interface SecurityProviderMBean {

    /**
     * The context of the user in the room.
     * 
     * @throws NotFoundException when the user is unknown or not allowed in the room.
     */
    public UserRoomContext getUserRoomContext(String userUid, String roomUuid) throws NotFoundException;

    /**
     * The ids of the users allowed in the room.
     */
    public Collection<String> getAllowedUsersInRoom(String roomUuid);
}
