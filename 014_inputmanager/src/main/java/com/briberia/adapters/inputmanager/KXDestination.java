package com.briberia.adapters.inputmanager;

/**
 * A destination that asks the input manager for a router source. The input manager routes the
 * source to one of the frame's inputs and tells the destination which input it got.
 */
public abstract class KXDestination {

    public enum ErrorStatus {
        /** The router is not found, not ready, or refused the crosspoint. */
        ROUTER_CONTROL_ERROR,
        /** The router output wired to the input is locked. */
        DESTINATION_LOCKED
    }

    private volatile RouterSource routerSource;

    public void setRequestedRouterUri(String uri) throws RouterSource.InvalidRouterURIException {
        routerSource = new RouterSource(uri);
    }

    public String getRequestedRouterUri() {
        RouterSource source = routerSource;
        return (source == null) ? null : source.getUri();
    }

    public RouterSource getRouterSource() {
        return routerSource;
    }

    public Priority getPriority() {
        return Priority.NORMAL;
    }

    /** The requested source is routed to the input named by resolvedURI. */
    public abstract void onInputAssigned(String requestedURI, String resolvedURI);

    /** The input that was assigned no longer carries the requested source. */
    public abstract void onInputUnassigned(String requestedURI);

    public abstract void onError(ErrorStatus errorStatus);

    @Override
    public String toString() {
        return getClass().getSimpleName() + " requestedURI=" + getRequestedRouterUri() + " priority=" + getPriority();
    }
}
