/*
 * A checked exception that the alarm service client throws, carrying a message and, optionally,
 * the cause it wraps.
 */
package com.briberia.adapters.gsm.client;

/**
 * Failure of the alarm service client.
 */
public class ServiceException extends Exception {

    private static final long serialVersionUID = 1L;

    public ServiceException(String message) {
        super(message);
    }

    public ServiceException(String message, Throwable cause) {
        super(message, cause);
    }
}
