package com.briberia.adapters.inputmanager;

import java.io.Serializable;

/**
 * The state of one frame input, as shown over JMX.
 */
public class InputStatus implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String inputUri;
    private final String logicalRouterName;
    private final int levelId;
    private final int destinationId;
    private final String destinationLabel;
    private final int sourceId;
    private final String sourceLabel;
    private final String requestedUri;

    public InputStatus(KXInput input, int sourceId, String destinationLabel, String sourceLabel) {
        this.inputUri = input.getUri();
        this.logicalRouterName = input.getLogicalRouterName();
        this.levelId = input.getLogicalRouterLevelId();
        this.destinationId = input.getLogicalRouterDestinationId();
        this.destinationLabel = destinationLabel;
        this.sourceId = sourceId;
        this.sourceLabel = sourceLabel;
        this.requestedUri = (input.getDestination() == null) ? null : input.getDestination().getRequestedRouterUri();
    }

    public String getInputUri() {
        return inputUri;
    }

    public String getLogicalRouterName() {
        return logicalRouterName;
    }

    public int getLevelId() {
        return levelId;
    }

    public int getDestinationId() {
        return destinationId;
    }

    public String getDestinationLabel() {
        return destinationLabel;
    }

    /** The source on the router output, as the router reports it (-1 when unknown). */
    public int getSourceId() {
        return sourceId;
    }

    public String getSourceLabel() {
        return sourceLabel;
    }

    /** The router source URI of the destination the input is assigned to, or null when it is free. */
    public String getRequestedUri() {
        return requestedUri;
    }

    public boolean isAssigned() {
        return requestedUri != null;
    }

    @Override
    public String toString() {
        return inputUri + " <-- " + logicalRouterName + "/LV" + levelId + "/DEST" + destinationId + " (" + destinationLabel + ") = SRC" + sourceId
                + " (" + sourceLabel + ")" + (isAssigned() ? " assigned to " + requestedUri : " free");
    }
}
