package com.briberia.adapters.gateway;

import com.briberia.adapters.security.UserRoomContext;

import java.net.URI;

/**
 * The state of one client connection that the commands see: whether a user has opened it, and the
 * user's context in the room.
 */
public interface GatewaySession {

    /**
     * The scheme of the login URIs, as in gateway://user:credential@system/room.
     */
    String MIRANDA_GATEWAY = "gateway";

    boolean isOpened();

    void setOpened(boolean opened);

    /**
     * The context of the logged-in user in the room, or null.
     */
    UserRoomContext getContext();

    void setContext(UserRoomContext context);

    /**
     * Checks the login URI: the context of its user in its room, or null when the login is
     * refused.
     */
    UserRoomContext getContextFromUri(URI uri) throws GatewayException;

    /**
     * The URI of the audio output of the logged-in user.
     */
    String getAudioOutUri() throws GatewayException;
}
