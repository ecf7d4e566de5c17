package com.briberia.adapters.agent.densite.exceptions;

/**
 * A message that no class handles, or that failed while being built.
 */
public class UnknownDensiteException extends DensiteException {
    private static final long serialVersionUID = 1L;

    public UnknownDensiteException(String message) {
        super(message);
    }

    public UnknownDensiteException(Throwable cause) {
        super(cause);
    }
}
