package com.briberia.adapters.security;

/**
 * A user in a room, with the user's preferences there.
 */
public interface UserRoomContext {

    /**
     * The user's preference of the key in the room (e.g. "audioOut"), or null if it is not set.
     */
    public String lookupPreference(String key);
}
