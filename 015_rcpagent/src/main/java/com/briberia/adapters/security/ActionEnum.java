package com.briberia.adapters.security;

/**
 * What a user may be permitted to do in a room.
 */
public enum ActionEnum {

    /**
     * Use the room through the gateway.
     */
    GATEWAYACCESS,

    /**
     * Log in, with the user's credential.
     */
    LOGIN
}
