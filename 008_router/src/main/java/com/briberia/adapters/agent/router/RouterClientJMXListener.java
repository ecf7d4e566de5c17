package com.briberia.adapters.agent.router;

/**
 * Told when the router service of a RouterClientJMX is found and lost.
 */
public interface RouterClientJMXListener {

    void routerFound();

    void routerLost();
}
