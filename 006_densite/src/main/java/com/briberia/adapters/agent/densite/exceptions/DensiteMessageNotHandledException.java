package com.briberia.adapters.agent.densite.exceptions;

/**
 * A command that the card NACKed (with the card's code) or did not answer in time (code 0xFF).
 */
public class DensiteMessageNotHandledException extends DensiteException {
    private static final long serialVersionUID = 1L;

    private final byte nackCode;

    public DensiteMessageNotHandledException(String message, byte nackCode) {
        super(message);
        this.nackCode = nackCode;
    }

    public byte getNackCode() {
        return nackCode;
    }
}
