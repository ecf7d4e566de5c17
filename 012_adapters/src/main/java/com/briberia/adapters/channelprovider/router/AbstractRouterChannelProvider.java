package com.briberia.adapters.channelprovider.router;

import com.briberia.adapters.channelmanager.ChannelManagerFactory;
import com.briberia.adapters.channelprovider.AbstractChannelProvider;
import com.briberia.adapters.channelprovider.ChannelProvider;
import com.briberia.adapters.channelprovider.UriNormalizer;
import com.briberia.monako.data.bean.channel.ChannelBean;
import com.briberia.monako.data.bean.channel.ChannelItemBean;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public abstract class AbstractRouterChannelProvider extends AbstractChannelProvider
{
    private static final Log log = LogFactory.getLog(AbstractRouterChannelProvider.class);

    public static final String KX_ROUTER_NAME = "KX Router";
    /**
     * Group 1 is the router name (no "/" or "#"), group 2 the level number, group 3 the source
     * number; the deeper groups are optional.
     */
    private static final Pattern ownedUriPattern = Pattern.compile("agent.9000://local/([^/#]+)(?:/level(\\d+)(?:/source(\\d+)(?:/video)?)?)?");
    private static final String VIDEO_URI_FORMAT = "agent.9000://local/%s/level%s/source%s/video";

    private static final String DEFAULT_TEMPLATE_PATH = "";
    /**
     * The name URI and text_1 share one value, so a channel's name and first text item point at
     * the same resource.
     */
    private static final String DEFAULT_TEMPLATE_NAME =  "agent.9000://local/Router#Router_0_0_SRC";
    private static final String DEFAULT_TEMPLATE_VIDEO1 =  "agent.9000://local/Router/level0/source1/video";
    /**
     * Audio and timecode sit under the video_1 URI, so prefix substitution maps them onto each new
     * video directly.
     */
    private static final String DEFAULT_TEMPLATE_AUDIO1 =  "agent.9000://local/Router/level0/source1/video/ea1";
    private static final String DEFAULT_TEMPLATE_TEXT1 =  "agent.9000://local/Router#Router_0_0_SRC";
    private static final String DEFAULT_TEMPLATE_TIMECODE1 =  "agent.9000://local/Router/level0/source1/video/tc";

    private static final Color PROVIDER_COLOR = new Color(100, 200, 255);

    /**
     * Returns the router's levels; a null result yields no video URIs.
     */
    public abstract List<Integer> getLevelIds(String routerName);

    public abstract int getSourceCount(String routerName);

    @Override
    public boolean isOwner(String elementUri)
    {
        if (elementUri == null)
        {
            return false;
        }
        Matcher ownedUriMatcher = ownedUriPattern.matcher(elementUri);

        if (!ownedUriMatcher.matches())
        {
            return false;
        }

        String escapedRouterName = ownedUriMatcher.group(1);

        String routerName = unescapeRouterName(escapedRouterName);
        // The router name is compared after unescaping, so "KX%20Router" is also rejected.
        if(KX_ROUTER_NAME.equals(routerName))
        {
            return false;
        }

        return true;
    }

    @Override
    public ChannelBean getDefaultTemplate()
    {
        ChannelBean defaultTemplate = new ChannelBean();

        defaultTemplate.setNameUri(DEFAULT_TEMPLATE_NAME);

        defaultTemplate.addChannelItem(new ChannelItemBean(ChannelProvider.VIDEO1_LEVEL_ID, DEFAULT_TEMPLATE_VIDEO1));
        defaultTemplate.addChannelItem(new ChannelItemBean(ChannelProvider.AUDIO1_LEVEL_ID, DEFAULT_TEMPLATE_AUDIO1));
        defaultTemplate.addChannelItem(new ChannelItemBean(ChannelProvider.TEXT1_LEVEL_ID, DEFAULT_TEMPLATE_TEXT1));
        defaultTemplate.addChannelItem(new ChannelItemBean(ChannelProvider.TIMECODE1_LEVEL_ID, DEFAULT_TEMPLATE_TIMECODE1));

        return defaultTemplate;
    }

    @Override
    public List<String> getVideoUriList(String elementUri)
    {
        Matcher matcher = ownedUriPattern.matcher(elementUri);
        if (matcher.matches())
        {
            String escapedRouterName = matcher.group(1);
            String routerName = unescapeRouterName(escapedRouterName);
            String levelString = matcher.group(2);
            String sourceString = matcher.group(3);
            if (levelString == null)
            {
                return getVideoUriListForRouter(routerName);
            }
            // Parsing and reformatting strips leading zeros, so "level03" becomes "level3" in the
            // generated URI.
            int levelId = Integer.parseInt(levelString);
            if (sourceString == null)
            {
                return getVideoUriListForLevel(routerName, levelId);
            }
            int sourceId = Integer.parseInt(sourceString);
            // The escaped name from the input is reused, so the URI keeps %20 for spaces.
            return Arrays.asList(String.format(VIDEO_URI_FORMAT, escapedRouterName, levelId, sourceId));
        }
        else
        {
            // Returns null rather than an empty list; createChannels treats null as "no channels".
            log.error("Not owner of the given element URI: " + elementUri);
            return null;
        }
    }

    private List<String> getVideoUriListForLevel(String routerName, int levelId)
    {
        String escapedRouterName = escapeRouterName(routerName);

        int sourceCount = getSourceCount(routerName);

        List<String> videoUris = new ArrayList<String>(sourceCount);
        // Sources are numbered from 1 to sourceCount; a count of 0 or less gives an empty list.
        // Example: count 3 on level 2 of "My Router" gives ".../My%20Router/level2/source1/video"
        // up to "source3".
        for (int sourceId = 1; sourceId <= sourceCount; sourceId++)
        {
            videoUris.add(String.format(VIDEO_URI_FORMAT, escapedRouterName, levelId, sourceId));
        }
        return videoUris;
    }

    private List<String> getVideoUriListForRouter(String routerName)
    {
        List<String> videoUris = new ArrayList<String>();

        List<Integer> levelIds = getLevelIds(routerName);
        if(levelIds != null)
        {
            for (int levelId : levelIds)
            {
                videoUris.addAll(getVideoUriListForLevel(routerName, levelId));
            }
        }
        return videoUris;
    }

    public static String escapeRouterName(String routerName)
    {
        if (routerName == null)
        {
            return null;
        }
        // Only spaces are escaped; the pattern is a plain literal, so no regex characters are
        // involved.
        return routerName.replaceAll(" ", "%20");
    }

    public static String unescapeRouterName(String routerName)
    {
        if (routerName == null)
        {
            return null;
        }
        return routerName.replaceAll("%20", " ");
    }

    @Override
    public String generateChannelName(String videoUri)
    {
        if (videoUri == null)
        {
            return null;
        }
        // The name comes from the "#label" resource under the video URI; an empty lookup returns
        // null, leaving the channel unnamed.
        String normalizedLabelUri = videoUri + "#label";
        String labelUri = UriNormalizer.deNormalizeValue(normalizedLabelUri);
        String name = ChannelManagerFactory.getInstance().getFriendlyNameForUri(labelUri);
        if (StringUtils.isEmpty(name))
        {
            return null;
        }
        return name;
    }

    @Override
    public Color getProviderColor()
    {
        return PROVIDER_COLOR;
    }
}
