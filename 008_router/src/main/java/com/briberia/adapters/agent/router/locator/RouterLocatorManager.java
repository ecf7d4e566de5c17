package com.briberia.adapters.agent.router.locator;

/**
 * Gives the factory of router locators.
 */
public final class RouterLocatorManager {

    private static final RouterLocatorFactory factory = new RouterLocatorFactory();

    private RouterLocatorManager() {
    }

    public static RouterLocatorFactory getRouterLocatorFactory() {
        return factory;
    }

    /**
     * Makes the locators.
     */
    public static class RouterLocatorFactory {

        /**
         * @return a locator that keeps looking until stopRetry()
         */
        public RouterLocator createRouterLocator(String routerName) {
            return createRouterLocator(routerName, true);
        }

        /**
         * @param retry false: the locator stops at the first find and the listener owns the client
         */
        public RouterLocator createRouterLocator(String routerName, boolean retry) {
            return new RouterLocator(routerName, retry);
        }
    }
}
