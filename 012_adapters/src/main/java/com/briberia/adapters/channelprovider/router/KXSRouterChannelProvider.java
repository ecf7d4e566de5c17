/*
 * Gives the router channel provider the level ids and the source count of a logical router, looked
 * up by name in the router configuration on every call.
 */
package com.briberia.adapters.channelprovider.router;

import com.briberia.icontrol.routers.common.LogicalRouter;

import java.util.ArrayList;
import java.util.List;

/**
 * Channel provider of the logical routers of this system, whose levels and sources come from the
 * router configuration.
 */
public class KXSRouterChannelProvider extends AbstractRouterChannelProvider
{
    public KXSRouterChannelProvider()
    {
    }

    @Override
    public List<Integer> getLevelIds(String routerName)
    {
        LogicalRouter router = RouterConfigurationListener.getInstance().getRouter(routerName);
        // An unknown router, or one without level ids, gives null rather than an empty list.
        if (router == null || router.getLevelIds() == null)
        {
            return null;
        }
        List<Integer> levelIds = new ArrayList<Integer>();
        // Copies the int array into a new boxed list, so that a caller changing the list leaves
        // the router untouched.
        for (int levelId : router.getLevelIds())
        {
            levelIds.add(levelId);
        }
        return levelIds;
    }

    @Override
    public int getSourceCount(String routerName)
    {
        LogicalRouter router = RouterConfigurationListener.getInstance().getRouter(routerName);
        // An unknown router counts as having no sources.
        return router == null ? 0 : router.getNumberOfSources();
    }
}
