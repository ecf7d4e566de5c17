/*
 * Message built by the server's RemoteDestination callbacks and executed on the client by the
 * CommandProcessor. execute hands it to InputManagerClient.handle, which checks it and then calls
 * deliverTo on the matching destination. The connection's socket id comes from the Command base
 * class.
 */
package com.briberia.adapters.inputmanager.remote.command.message;

import com.briberia.adapters.inputmanager.KXDestination;
import com.briberia.adapters.inputmanager.remote.InputManagerClient;

/**
 * Server to client: what became of a destination's request. An error is set, or else the input is
 * assigned (resolvedUri set) or unassigned (resolvedUri null).
 */
public class DestinationEvent extends Command {

    private static final long serialVersionUID = 1L;

    private final String destinationId;
    private final String requestedUri;
    private final String resolvedUri;
    private final KXDestination.ErrorStatus error;

    public DestinationEvent(String destinationId, String requestedUri, String resolvedUri, KXDestination.ErrorStatus error) {
        this.destinationId = destinationId;
        this.requestedUri = requestedUri;
        this.resolvedUri = resolvedUri;
        this.error = error;
    }

    public String getDestinationId() {
        return destinationId;
    }

    public String getRequestedUri() {
        return requestedUri;
    }

    public String getResolvedUri() {
        return resolvedUri;
    }

    public KXDestination.ErrorStatus getError() {
        return error;
    }

    /** Calls the destination's callback. */
    public void deliverTo(KXDestination destination) {
        // The error is checked first, so it wins even when resolvedUri is set. With no error and a
        // null resolvedUri, for example, the destination hears onInputUnassigned.
        if (error != null) {
            destination.onError(error);
        } else if (resolvedUri != null) {
            destination.onInputAssigned(requestedUri, resolvedUri);
        } else {
            destination.onInputUnassigned(requestedUri);
        }
    }

    @Override
    public void execute() {
        // Runs where the event is received, so it reaches that side's client singleton and creates
        // it if it does not exist yet.
        InputManagerClient.getInstance().handle(this);
    }

    @Override
    public String toString() {
        return super.toString() + " destination=" + destinationId + " requestedUri=" + requestedUri + " resolvedUri=" + resolvedUri + " error=" + error;
    }
}
