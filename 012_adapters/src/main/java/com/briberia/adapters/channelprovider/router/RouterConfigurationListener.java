package com.briberia.adapters.channelprovider.router;

import com.briberia.icontrol.routers.common.LogicalRouter;
import com.briberia.icontrol.routers.common.service.RouterManager;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The logical router configuration of this system by router name, as the router manager holds it.
 */
public class RouterConfigurationListener
{
    /** A router source label: agent.9000://local/R#R_<level id>_<source index from 0>_SRC. */
    private static final Pattern SOURCE_LABEL_URI = Pattern.compile("agent\\.9000://local/([^/#]+)#.+_(\\d+)_(\\d+)_SRC");

    private static final RouterConfigurationListener instance = new RouterConfigurationListener();

    public static RouterConfigurationListener getInstance()
    {
        return instance;
    }

    /** The logical router of that name, or null while it is unknown. */
    public LogicalRouter getRouter(String routerName)
    {
        return RouterManager.getInstance().getLogicalRouter(routerName);
    }

    public List<String> getRouterNames()
    {
        return RouterManager.getInstance().getLogicalRouterNames();
    }

    /** The label of the router source that the URI names, or null. */
    public String getSourceLabel(String uri)
    {
        Matcher m = uri == null ? null : SOURCE_LABEL_URI.matcher(uri);
        if (m == null || !m.matches())
        {
            return null;
        }
        LogicalRouter router = getRouter(AbstractRouterChannelProvider.unescapeRouterName(m.group(1)));
        if (router == null || router.getLevelIds() == null || router.getSourceLabels() == null)
        {
            return null;
        }
        int[] levelIds = router.getLevelIds();
        int source = Integer.parseInt(m.group(3));
        for (int i = 0; i < levelIds.length && i < router.getSourceLabels().length; i++)
        {
            String[] labels = router.getSourceLabels()[i];
            if (levelIds[i] == Integer.parseInt(m.group(2)) && labels != null && source < labels.length)
            {
                return labels[source];
            }
        }
        return null;
    }
}
