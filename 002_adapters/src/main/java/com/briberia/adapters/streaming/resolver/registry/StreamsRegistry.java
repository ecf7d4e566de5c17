package com.briberia.adapters.streaming.resolver.registry;

import com.briberia.adapters.streaming.resolver.data.StreamingSourceDescriptor;
import com.briberia.adapters.streaming.resolver.data.StreamingTypes;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Registry for StreamingSourceDescriptor objects
 *
 */
public class StreamsRegistry
{
    private final Log log = LogFactory.getLog(StreamsRegistry.class);

    /**
     * Singleton
     */
    private static final StreamsRegistry fINSTANCE = new StreamsRegistry();

    /**
     * @return the StreamsRegistry singleton object
     */
    public static final StreamsRegistry getInstance()
    {
        return fINSTANCE;
    }

    /**
     * Outer key is the streaming type name followed directly by the slot id, for example "dvb" and
     * slot 3 give "dvb3". The inner map is keyed by streaming URL. Every lookup must build the
     * outer key the same way.
     */
    private Map<String, Map<String, StreamingSourceDescriptor>> streamDescriptors = new HashMap<String, Map<String, StreamingSourceDescriptor>>();
    /**
     * Every descriptor created by getStreamingSourceDescriptor is entered here with a count of 0.
     * activateStream and deactivateStream unbox this count, so they expect descriptors obtained
     * from this registry.
     */
    private Map<StreamingSourceDescriptor, Integer> activeRefCounts = new HashMap<StreamingSourceDescriptor, Integer>(); // stream active reference counter

    /**
     * Private ctor.
     */
    private StreamsRegistry()
    {
    }

    /**
     * Returns the cached descriptor for this URL, type and slot. On the first request it creates
     * one and registers it with an active count of 0. Returns null when streamingType is not a
     * StreamingType constant name.
     */
    synchronized public StreamingSourceDescriptor getStreamingSourceDescriptor(String streamingURL, String streamingType, int slotId)
    {
        final Map<String, StreamingSourceDescriptor> urls = streamDescriptors.get(streamingType + slotId);
        if (urls != null)
        {
            StreamingSourceDescriptor streamingSourceDescriptor = urls.get(streamingURL);
            if (streamingSourceDescriptor == null)
            {
                try {
                    // valueOf matches constant names exactly and throws IllegalArgumentException
                    // for unknown names. That exception is caught below, so nothing is registered.
                    final StreamingTypes.StreamingType streamType = StreamingTypes.StreamingType.valueOf(streamingType);
                    streamingSourceDescriptor = new StreamingSourceDescriptor(streamingURL, streamType, slotId);
                    urls.put(streamingURL, streamingSourceDescriptor);
                    activeRefCounts.put(streamingSourceDescriptor, new Integer(0));
                } catch (IllegalArgumentException e) {
                    log.warn("Un-supported StreamingType [" + streamingType + "] for streaming URL: [" + streamingURL + "]");
                }
            }
            return streamingSourceDescriptor;
        } else
        {
            final Map<String, StreamingSourceDescriptor> allUrls = new HashMap<String, StreamingSourceDescriptor>(0);
            // The new map is stored before the lookup, so later calls with the same type and slot
            // take the first branch even if no descriptor was created.
            streamDescriptors.put(streamingType + slotId, allUrls);
            StreamingSourceDescriptor streamingSourceDescriptor = allUrls.get(streamingURL);
            if (streamingSourceDescriptor == null)
            {
                try {
                    final StreamingTypes.StreamingType streamType = StreamingTypes.StreamingType.valueOf(streamingType);
                    streamingSourceDescriptor = new StreamingSourceDescriptor(streamingURL, streamType, slotId);
                    allUrls.put(streamingURL, streamingSourceDescriptor);
                    activeRefCounts.put(streamingSourceDescriptor, new Integer(0));
                } catch (IllegalArgumentException e) {
                    log.warn("Un-supported StreamingType [" + streamingType + "] for streaming URL: [" + streamingURL + "]");
                }
            }
            return streamingSourceDescriptor;
        }
    }

    /**
     * Removes the descriptor from the registry of known streaming URLs
     */
    synchronized public void removeStreamingSourceDescriptor(StreamingSourceDescriptor streamingSourceDescriptor)
    {
        // Rebuilds the same type-name-plus-slot key that was used when the descriptor was created.
        // The descriptor's entry in activeRefCounts is left as it is.
        final Map<String, StreamingSourceDescriptor> urls = streamDescriptors.get(streamingSourceDescriptor.getStreamingType().name() + streamingSourceDescriptor.getSlotId());
        if (urls != null)
        {
            urls.remove(streamingSourceDescriptor.getStreamingURL());
        }
    }

    /**
     * Marks a streamingSourceDescriptor as active
     * @param streamingSourceDescriptor
     * @return true if the descriptor was not marked active before false otherwise.
     */
    synchronized public boolean activateStream(StreamingSourceDescriptor streamingSourceDescriptor)
    {
        // A denied DVB activation returns false and leaves the count unchanged, which is the same
        // return value as an already active stream.
        if (!isStreamActivationAllowed(streamingSourceDescriptor)) {
            return false;
        }
        Integer count = activeRefCounts.get(streamingSourceDescriptor);
        // Only the 0 to 1 transition reports true. Each call adds one reference that a matching
        // deactivateStream releases.
        final boolean result = (count == 0) ? true : false;
        count++;
        activeRefCounts.put(streamingSourceDescriptor, count);
        log.debug("activating stream: streamingSourceDescriptor " + streamingSourceDescriptor + (result ? "new activation" : "already active"));
        return result;
    }

    /**
     * Checks if streamingSourceDescriptor can be activated according to DVB limitation of allowing only one page decoding at a time per DVB stream (source)
     * 
     * @param streamingSourceDescriptor
     * @return true if activation of the passed streamingSourceDescriptor is allowed. false otherwise
     */
    private boolean isStreamActivationAllowed(StreamingSourceDescriptor streamingSourceDescriptor)
    {
        boolean isActivationAllowed = true;
        // Only dvb descriptors are restricted. Every other type is always allowed.
        if(streamingSourceDescriptor.getStreamingType() == StreamingTypes.StreamingType.dvb)
        {
            final String urlToActivate = streamingSourceDescriptor.getStreamingURL();
            // The URL part before "/dvbSubtitling" identifies the DVB source, so two URLs that
            // differ only after it share a source. A URL without it (no page was found) is the
            // source's URL as a whole.
            final int idx = urlToActivate.indexOf("/dvbSubtitling");
            final String urlToActivateNoParams = idx == -1 ? urlToActivate : urlToActivate.substring(0, idx);

            Set<StreamingSourceDescriptor> keysSet = activeRefCounts.keySet();
            for (StreamingSourceDescriptor sd : keysSet)
            {
                if(sd.getStreamingType() != StreamingTypes.StreamingType.dvb) {
                    continue;
                }
                final String url = sd.getStreamingURL();
                // Skipping the same URL lets an already active page be activated again, which only
                // raises its count.
                if(urlToActivate.compareTo(url) == 0) {
                    continue;
                }
                final int index = url.indexOf("/dvbSubtitling");
                final String urlNoParams = index == -1 ? url : url.substring(0, index);
                if(urlToActivateNoParams.compareTo(urlNoParams) == 0) {
                    Integer count = activeRefCounts.get(sd);
                    // A sibling on the same source with a count of 0 is registered but not active,
                    // so it does not block activation.
                    if (count > 0) {
                        log.error("Only one page can be decoded per DVB stream. Request to activate URL " + urlToActivate +
                                " was denied as URL " + url + " is already decoded!");
                        isActivationAllowed = false;
                        break;
                    }
                }
            }
        }
        return isActivationAllowed;
    }


    /**
     * Un-marks a streamingSourceDescriptor as active
     * @param streamingSourceDescriptor
     * @return true if the passed streamingSourceDescriptor is no longer marked as active and false otherwise
     */
    synchronized public boolean deactivateStream(StreamingSourceDescriptor streamingSourceDescriptor)
    {
        // The count is floored at 0, so extra deactivations leave the stream inactive rather than
        // negative. Returning true means no references remain.
        Integer count = activeRefCounts.get(streamingSourceDescriptor);
        count--;
        final boolean result;
        if (count <= 0)
        {
            count = 0;
            result = true;
        } else
        {
            result = false;
        }
        activeRefCounts.put(streamingSourceDescriptor, count);
        log.debug("deactivating stream: streamingSourceDescriptor " + streamingSourceDescriptor + (result ? "last user" : "still used"));
        return result;
    }

    /**
     * Method used to check if a stream is currently active.
     * @param streamingSourceDescriptor
     * @return returns true if this stream is active false otherwise.
     */
    synchronized public boolean isStreamActive(StreamingSourceDescriptor streamingSourceDescriptor)
    {
        Integer count = activeRefCounts.get(streamingSourceDescriptor);
        // A descriptor that was never registered is reported as inactive.
        return ((count == null) || (count <= 0)) ? false : true;
    }
}
