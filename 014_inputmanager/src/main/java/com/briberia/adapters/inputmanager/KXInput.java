package com.briberia.adapters.inputmanager;

/**
 * A video input of the frame, wired to an output (destination) of a logical router level, and the
 * destination it is assigned to, if any.
 */
public class KXInput {

    private final String uri;
    private final String logicalRouterName;
    private final int logicalRouterLevelId;
    private final int logicalRouterDestinationId;
    private KXDestination destination;

    public KXInput(String uri, String logicalRouterName, int logicalRouterLevelId, int logicalRouterDestinationId) {
        this.uri = uri;
        this.logicalRouterName = logicalRouterName;
        this.logicalRouterLevelId = logicalRouterLevelId;
        this.logicalRouterDestinationId = logicalRouterDestinationId;
    }

    public String getUri() {
        return uri;
    }

    public String getLogicalRouterName() {
        return logicalRouterName;
    }

    public int getLogicalRouterLevelId() {
        return logicalRouterLevelId;
    }

    public int getLogicalRouterDestinationId() {
        return logicalRouterDestinationId;
    }

    public KXDestination getDestination() {
        return destination;
    }

    public void setDestination(KXDestination destination) {
        this.destination = destination;
    }

    /** True when the input is wired to the given router output. */
    public boolean isWiredTo(String routerName, int levelId, int destinationId) {
        return isWiredTo(routerName, levelId) && logicalRouterDestinationId == destinationId;
    }

    public boolean isWiredTo(String routerName, int levelId) {
        return logicalRouterName.equals(routerName) && logicalRouterLevelId == levelId;
    }

    @Override
    public String toString() {
        return uri + " <-- " + logicalRouterName + "/LV" + logicalRouterLevelId + "/DEST" + logicalRouterDestinationId;
    }
}
