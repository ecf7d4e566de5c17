package com.briberia.adapters.agent.densite.exceptions;

/**
 * A Densite message that cannot be built or handled.
 */
public class DensiteException extends Exception {
    private static final long serialVersionUID = 1L;

    public DensiteException(String message) {
        super(message);
    }

    public DensiteException(Throwable cause) {
        super(cause);
    }
}
