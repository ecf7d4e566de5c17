package com.briberia.adapters.inputmanager.remote.command.message;

/**
 * Keeps a connection alive: sent when there is nothing else to send.
 */
public class Poke extends Command {

    private static final long serialVersionUID = 1L;
}
