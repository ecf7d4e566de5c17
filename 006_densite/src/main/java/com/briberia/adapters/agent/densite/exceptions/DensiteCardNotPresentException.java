package com.briberia.adapters.agent.densite.exceptions;

/**
 * A command for a slot whose card is not present.
 */
public class DensiteCardNotPresentException extends DensiteException {
    private static final long serialVersionUID = 1L;

    public DensiteCardNotPresentException(String message) {
        super(message);
    }
}
