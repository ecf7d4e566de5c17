package com.briberia.adapters.inputmanager.remote.command.message;

import com.briberia.adapters.inputmanager.Priority;
import com.briberia.adapters.inputmanager.remote.InputManagerServer;

/**
 * Client to server: a destination asks for a router source, or (with no URI) withdraws its request.
 */
public class DestinationRequest extends Command {

    private static final long serialVersionUID = 1L;

    private final String destinationId;
    private final String requestedUri;
    private final Priority priority;

    public DestinationRequest(String destinationId, String requestedUri, Priority priority) {
        this.destinationId = destinationId;
        this.requestedUri = requestedUri;
        this.priority = priority;
    }

    public String getDestinationId() {
        return destinationId;
    }

    /** The router source URI, or null when the destination is removed. */
    public String getRequestedUri() {
        return requestedUri;
    }

    public Priority getPriority() {
        return priority;
    }

    @Override
    public void execute() {
        InputManagerServer.getInstance().handle(this);
    }

    @Override
    public String toString() {
        return super.toString() + " destination=" + destinationId + " requestedUri=" + requestedUri + " priority=" + priority;
    }
}
