package com.briberia.adapters.agent.router.locator;

import com.briberia.icontrol.routers.common.client.RouterClient;

/**
 * Told when the router a RouterLocator looks for is found.
 */
public interface RouterLocatorListener {

    /**
     * @param client the client of the router, connected; the listener may stop it when done
     */
    void routerFound(RouterClient client);
}
