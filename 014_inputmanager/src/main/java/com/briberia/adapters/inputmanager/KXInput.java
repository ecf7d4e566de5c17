package com.briberia.adapters.inputmanager;

import java.util.HashSet;
import java.util.Set;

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
    /** The sources the input manager routed here whose crosspoint event may still come. */
    private final Set<Integer> sentSources = new HashSet<Integer>();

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

    /** A source is being routed here by the input manager. */
    public void sourceSent(int sourceId) {
        sentSources.add(sourceId);
    }

    /**
     * True when a crosspoint event of the router output tells of the current destination's source,
     * or of a source the input manager routed here before (the events come late).
     */
    public boolean isOwnCrosspoint(int sourceId) {
        boolean sent = sentSources.remove(sourceId);
        return sent || (destination != null && destination.getRouterSource().getLogicalRouterSourceId() == sourceId);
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
