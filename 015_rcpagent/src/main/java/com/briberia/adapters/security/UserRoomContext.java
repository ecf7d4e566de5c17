package com.briberia.adapters.security;

import com.briberia.commons.observer.Observer;

/**
 * A user in a room, with the user's preferences there. Its observers are told when a preference
 * changes.
 */
public interface UserRoomContext {

    /**
     * The user's preference of the key in the room (e.g. "audioOut"), or null if it is not set.
     */
    public String lookupPreference(String key);

    /**
     * Stores the user's preference of the key in the room (null removes it) and tells the
     * observers.
     */
    public void savePreference(String key, String value);

    public void attach(Observer observer);

    public void detach(Observer observer);

    public String getUserUid();

    public String getRoomUuid();

    /**
     * Whether the user may do the action in the room: LOGIN with the credential that the user's
     * context holds (preference "credentials", plain or MD5); any other action when the user's
     * preference "permissions" in the room lists it.
     */
    public boolean isPermitted(ActionEnum action, String credential);
}
