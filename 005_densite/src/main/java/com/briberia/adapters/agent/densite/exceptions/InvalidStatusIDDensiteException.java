package com.briberia.adapters.agent.densite.exceptions;

/**
 * A status id or status level that the status mapping does not know.
 */
public class InvalidStatusIDDensiteException extends DensiteException {
    private static final long serialVersionUID = 1L;

    public InvalidStatusIDDensiteException(String message) {
        super(message);
    }

}
