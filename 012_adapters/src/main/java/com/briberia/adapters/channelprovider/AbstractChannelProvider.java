/*
 * Generates channels from a template for every video URI that a subclass finds under an element
 * URI. createChannels takes the stored template from ChannelManagerFactory, or the subclass
 * default, and skips videos that already back a channel. It then builds each channel with
 * createChannel and stores the new ones in one addChannels call. Every path, name and item value
 * comes from generateChannelItem, which swaps the template's video_1 URI prefix for the new video
 * URI inside each template value.
 */
package com.briberia.adapters.channelprovider;

import com.briberia.adapters.channelmanager.AbstractChannelManager;
import com.briberia.adapters.channelmanager.ChannelManagerFactory;
import com.briberia.monako.data.bean.channel.ChannelBean;
import com.briberia.monako.data.bean.channel.ChannelItemBean;

import java.awt.Color;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public abstract class AbstractChannelProvider implements ChannelProvider
{
    private static final Log log = LogFactory.getLog(AbstractChannelProvider.class);

    public abstract List<String> getVideoUriList(String elementUri);

    public abstract ChannelBean getDefaultTemplate();

    /**
     * Fallback name used by createChannel when the template yields no friendly name; returning
     * null leaves the name unset.
     */
    public String generateChannelName(String videoUri)
    {
        return null;
    }

    /**
     * Fallback path used by createChannel when the template yields no path or only "/"; returning
     * null leaves the path unset.
     */
    public String generateChannelPath(String videoUri)
    {
        return null;
    }

    /**
     * Returns only the channels created in this call, which may be an empty list, and never the
     * ones skipped as existing.
     */
    public List<ChannelBean> createChannels(String elementUri) throws Exception
    {
        boolean setChannelAsTemplate = false;

        ChannelBean template = ChannelManagerFactory.getInstance().getChannelTemplate(this);
        if (template == null)
        {
            template = getDefaultTemplate();
            // The first channel built from the default template is flagged as a template, so the
            // default is kept with the stored channels.
            setChannelAsTemplate = true;
        }

        List<ChannelBean> createdChannels = new ArrayList<ChannelBean>();

        if (log.isDebugEnabled())
        {
            log.debug("Getting video URIs for: " + elementUri + " ...");
        }
        List<String> videoUris = getVideoUriList(elementUri);

        if (log.isDebugEnabled())
        {
            log.debug("Generating channels for: " + elementUri + " ...");
        }
        // A null list from the subclass means the element is not understood, so nothing is created
        // or stored.
        if (videoUris == null)
        {
            return createdChannels;
        }

        for (String videoUri : videoUris)
        {
            // Deduplicates on the video_1 URI: a video that already backs a stored channel gets no
            // second channel.
            if (ChannelManagerFactory.getInstance().doesChannelExistWithVideo1Uri(videoUri) == false)
            {
                ChannelBean channel = createChannel(template, videoUri);
                if (channel == null)
                {
                    continue;
                }

                if (setChannelAsTemplate)
                {
                    channel.setTemplate(true);
                    // Cleared at once so that only the first successful channel is flagged; a null
                    // result from createChannel does not use up the flag.
                    setChannelAsTemplate = false;
                }

                createdChannels.add(channel);
            }
            else if (log.isDebugEnabled())
            {
                log.debug("The channel already exist with video: " + videoUri + ".");
            }
        }

        // The manager is called only when there is something to add, so an empty batch is never
        // stored.
        if (createdChannels.size() != 0)
        {
            if (log.isDebugEnabled())
            {
                log.debug("Channels generated for: " + elementUri + ".");
            }
            ChannelManagerFactory.getInstance().addChannels(createdChannels);
        }
        else if (log.isDebugEnabled())
        {
            log.debug("No channels generated for: " + elementUri + ".");
        }

        return createdChannels;
    }

    /**
     * Returns null when the template has no video_1 item, since every derived value is built
     * against that URI.
     */
    public ChannelBean createChannel(ChannelBean template, String videoUri)
    {
        if (template == null)
        {
            return null;
        }
        if (videoUri == null)
        {
            return null;
        }
        String templateVideoUri = getVideo1Uri(template);
        if (templateVideoUri == null)
        {
            return null;
        }

        ChannelBean newChannel = new ChannelBean();

        // The template path URI is rewritten for the new video, and its friendly name becomes the
        // display path.
        if (StringUtils.isEmpty(template.getPathUri()) == false)
        {
            String pathUri = generateChannelItem(templateVideoUri, videoUri, template.getPathUri());
            if (pathUri != null)
            {
                newChannel.setPathUri(pathUri);
                String path = ChannelManagerFactory.getInstance().getFriendlyNameForUri(pathUri);
                if (path != null)
                {
                    newChannel.setPath(path);
                }
            }
        }

        // An empty path or the root "/" counts as no path, so the subclass fallback is tried.
        if (StringUtils.isEmpty(newChannel.getPath()) || "/".equals(newChannel.getPath()))
        {
            String path = generateChannelPath(videoUri);
            if (path != null)
            {
                newChannel.setPath(path);
            }
        }

        if (StringUtils.isEmpty(template.getNameUri()) == false)
        {
            String nameUri = generateChannelItem(templateVideoUri, videoUri, template.getNameUri());
            if (nameUri != null)
            {
                newChannel.setNameUri(nameUri);
                String name = ChannelManagerFactory.getInstance().getFriendlyNameForUri(nameUri);
                if (name != null)
                {
                    // Resolved names are passed through the channel manager's name filter before
                    // they are stored.
                    name = AbstractChannelManager.filterChannelName(name);
                    newChannel.setFriendlyName(name);
                }
            }
        }

        if (StringUtils.isEmpty(newChannel.getFriendlyName()))
        {
            String name = generateChannelName(videoUri);
            if (name != null)
            {
                newChannel.setFriendlyName(name);
            }
        }

        // Each template level is copied, including video_1 itself; a level whose value cannot be
        // mapped is left out of the new channel.
        for (ChannelItemBean item : template.getChannelItems())
        {
            String levelId = item.getLevelId();
            String itemValue = generateChannelItem(template, videoUri, levelId);
            if (itemValue != null)
            {
                newChannel.addChannelItem(new ChannelItemBean(levelId, itemValue));
            }
        }

        return newChannel;
    }

    /**
     * The channel's own video_1 URI is the target, so re-applying a template keeps the channel's
     * video. A null levelId applies every template level. Existing items are overwritten and
     * missing ones are added. The channel is saved, and true returned, only when at least one
     * value was produced.
     */
    public boolean updateChannelWithTemplate(ChannelBean template, ChannelBean channel, String levelId) throws Exception
    {
        String videoUri = getVideo1Uri(channel);
        if (channel == null)
        {
            return false;
        }

        boolean updated = false;
        for (ChannelItemBean templateItem : template.getChannelItems())
        {
            String currentLevelId = templateItem.getLevelId();
            if (levelId != null && levelId.equals(currentLevelId) == false)
            {
                continue;
            }

            String itemValue = generateChannelItem(template, videoUri, currentLevelId);
            if (itemValue != null)
            {
                ChannelItemBean channelItem = channel.getChannelItem(currentLevelId);
                if (channelItem == null)
                {
                    channel.addChannelItem(new ChannelItemBean(currentLevelId, itemValue));
                }
                else
                {
                    channelItem.setValue(itemValue);
                }

                updated = true;
            }
        }

        if (updated)
        {
            ChannelManagerFactory.getInstance().updateChannel(channel);
            return true;
        }

        return false;
    }

    /**
     * Maps one template level onto videoUri; returns null if the template lacks video_1 or that
     * level.
     */
    public String generateChannelItem(ChannelBean template, String videoUri, String levelId)
    {
        String templateVideoUri = getVideo1Uri(template);
        if (templateVideoUri == null)
        {
            return null;
        }

        ChannelItemBean templateItem = template.getChannelItem(levelId);
        if (templateItem == null)
        {
            return null;
        }

        String templateUri = templateItem.getValue();

        return generateChannelItem(templateVideoUri, videoUri, templateUri);
    }

    private String getVideo1Uri(ChannelBean channel)
    {
        if (channel == null)
        {
            return null;
        }

        ChannelItemBean videoItem = channel.getChannelItem(VIDEO1_LEVEL_ID);
        if (videoItem == null)
        {
            return null;
        }

        String videoUri = videoItem.getValue();

        return videoUri;
    }

    /**
     * The template value is normalized before matching and the result is de-normalized afterwards.
     * Up to 2 trailing segments may be dropped while searching for a common prefix.
     */
    public String generateChannelItem(String templateVideoUri, String videoUri, String templateUri)
    {
        templateUri = UriNormalizer.normalizeValue(templateUri);
        String value = generateChannelItem(templateVideoUri, videoUri, templateUri, 2);
        value = UriNormalizer.deNormalizeValue(value);
        return value;
    }

    // Replaces the template video prefix with the given video URI, dropping trailing
    // path segments from both until a common prefix is found or the count runs out.
    private String generateChannelItem(String templateVideoUri, String videoUri, String templateUri, int removableSegmentCount)
    {
        if (StringUtils.isEmpty(templateVideoUri))
        {
            return null;
        }
        if (StringUtils.isEmpty(videoUri))
        {
            return null;
        }
        if (StringUtils.isEmpty(templateUri))
        {
            return null;
        }

        if (templateUri.startsWith(templateVideoUri))
        {
            // The text after the matched prefix (a sub-path or "#fragment") is kept and appended
            // to the video URI.
            return videoUri + templateUri.substring(templateVideoUri.length());
        }

        if (removableSegmentCount > 0)
        {
            return generateChannelItem(removeLastSegment(templateVideoUri),
                    removeLastSegment(videoUri), templateUri, removableSegmentCount-1);
        }
        return null;
    }

    private String removeLastSegment(String uri)
    {
        if (uri == null)
        {
            return null;
        }
        int lastSlashIndex = uri.lastIndexOf('/');
        if (lastSlashIndex == -1)
        {
            return null;
        }
        String answer = uri.substring(0, lastSlashIndex);
        if (answer.endsWith(":/"))
        {
            return null;
        }
        if (answer.endsWith(":"))
        {
            return null;
        }
        return answer;
    }

    /**
     * Default colour; subclasses override it to tell providers apart.
     */
    public Color getProviderColor()
    {
        return Color.WHITE;
    }
}
