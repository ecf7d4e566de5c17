package com.briberia.adapters.agent.densite.exceptions;

/**
 * An opcode that no DensiteOpcode constant has.
 */
public class UnknownOpcodeDensiteException extends DensiteException {
    private static final long serialVersionUID = 1L;

    public UnknownOpcodeDensiteException(String message) {
        super(message);
    }

}
