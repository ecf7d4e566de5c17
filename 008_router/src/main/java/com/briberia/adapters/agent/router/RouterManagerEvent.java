/*
 * Holds one router name and one flag. isRouterAdded and isRouterRemoved read that same flag, so
 * exactly one of them is true for any event.
 */
package com.briberia.adapters.agent.router;

import java.io.Serializable;

/**
 * A router service added to or removed from the RemoteRouterManager.
 */
public class RouterManagerEvent implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String routerName;

    private final boolean added;

    public RouterManagerEvent(String routerName, boolean added) {
        this.routerName = routerName;
        this.added = added;
    }

    public boolean isRouterAdded() {
        return added;
    }

    public boolean isRouterRemoved() {
        return !added;
    }

    public String getRouterName() {
        return routerName;
    }
}
