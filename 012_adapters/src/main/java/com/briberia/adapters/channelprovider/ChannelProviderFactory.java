/*
 * Process-wide singleton that holds the channel providers and sends element URIs to the one that
 * owns them. The constructor loads the provider classes by name, once, and picks the set by
 * whether XEDIT is running and whether NativeInfo reports Rainbow. Callers ask getChannelProvider
 * for the first provider whose isOwner accepts a URI, or call createChannels to delegate channel
 * creation to it.
 */
package com.briberia.adapters.channelprovider;

import com.briberia.adapters.channelmanager.ChannelManagerFactory;
import com.briberia.commons.lang.NativeInfo;
import com.briberia.monako.data.bean.channel.ChannelBean;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ChannelProviderFactory
{
    private static final Log log = LogFactory.getLog(ChannelProviderFactory.class);

    private static final String  XEDIT_ROUTER_CHANNEL_PROVIDER_CLASS    = "com.briberia.medit.plugins.system.model.XEditRouterChannelProvider";
    private static final String  KXS_ROUTER_CHANNEL_PROVIDER_CLASS      = "com.briberia.adapters.channelprovider.router.KXSRouterChannelProvider";
    private static final String  PHYSICAL_CHANNEL_PROVIDER_CLASS        = "com.briberia.medit.plugins.system.model.XEditPhysicalChannelProvider";
    private static final String  PROGRAM_CHANNEL_PROVIDER_CLASS         = "com.briberia.adapters.channelprovider.ProgramChannelProvider";

    /**
     * Created eagerly at class load, so the provider list is fixed from then on.
     */
    private static final ChannelProviderFactory instance = new ChannelProviderFactory();

    public static ChannelProviderFactory getInstance()
    {
        return instance;
    }

    /**
     * Order matters: getChannelProvider returns the first owner, so earlier entries win when
     * providers overlap.
     */
    private final List<ChannelProvider> channelProviders = new ArrayList<ChannelProvider>();

    private ChannelProviderFactory()
    {
        // The router and program providers are loaded in both modes; only the XEDIT mode adds the
        // physical provider.
        if(ChannelManagerFactory.XEDIT_IS_RUNNING)
        {
            addChannelProviderByName(XEDIT_ROUTER_CHANNEL_PROVIDER_CLASS);
            addChannelProviderByName(PHYSICAL_CHANNEL_PROVIDER_CLASS);
            addChannelProviderByName(PROGRAM_CHANNEL_PROVIDER_CLASS);
        }
        else
        {
            addChannelProviderByName(KXS_ROUTER_CHANNEL_PROVIDER_CLASS);
            if(NativeInfo.isRainbow())
            { 
                addChannelProviderByName(PROGRAM_CHANNEL_PROVIDER_CLASS);
            }
        }
    }

    private void addChannelProviderByName(String channelProviderName)
    {
        if (StringUtils.isEmpty(channelProviderName))
        {
            return;
        }

        try
        {
            // Loaded with this class's loader and created with the no-arg constructor. A class
            // that is missing or of the wrong type throws, and the throw is caught below.
            channelProviders.add((ChannelProvider)getClass().getClassLoader().loadClass(channelProviderName).newInstance());
        }
        catch (Exception e)
        {
            // Failures are only logged, so the factory still builds with the providers that did
            // load.
            log.error("Unable to initialize the channel provider: " + channelProviderName, e);
        }
    }

    public ChannelProvider getChannelProvider(String elementUri)
    {
        if (elementUri == null)
        {
            return null;
        }

        for (ChannelProvider channelProvider : channelProviders)
        {
            if (channelProvider.isOwner(elementUri))
            {
                return channelProvider;
            }
        }
        return null;
    }

    public List<ChannelBean> createChannels(String elementUri) throws Exception
    {
        ChannelProvider channelProvider = getChannelProvider(elementUri);
        if (channelProvider == null)
        {
            // An unowned or null URI yields an empty list rather than null, so callers can iterate
            // safely.
            return new ArrayList<ChannelBean>();
        }
        return channelProvider.createChannels(elementUri);
    }
}
