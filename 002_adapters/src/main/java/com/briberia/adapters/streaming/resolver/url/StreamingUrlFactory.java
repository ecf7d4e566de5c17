/*
 * Builds the URL that locates one elementary stream from a network configuration bean and a PID.
 * The PID overload takes protocol, address, port and multicast source filters from a unicast or
 * multicast config and rejects every other config type. It then joins them with buildStreamingUrl
 * and appendFilterInformation. The ElementaryStreamBean overload reuses that URL and, for DVB
 * subtitling streams, appends page ids read from the first DVB subtitling descriptor. The choice
 * of page ids uses a language and index taken from the URI. Callers share a single instance that
 * getInstance creates on its first call.
 */
package com.briberia.adapters.streaming.resolver.url;

import com.briberia.adapters.streaming.resolver.exceptions.StreamingResolverUnsupported;
import com.briberia.adapters.streaming.resolver.uri.StreamingUriHelper;
import com.briberia.commons.lang.NativeInfo;
import com.briberia.icontrol.asi.mpegts.BitStreamReader;
import com.briberia.icontrol.asi.mpegts.DescriptorFactory;
import com.briberia.icontrol.asi.mpegts.SubtitlingDescriptor;
import com.briberia.monako.data.bean.streaming.DescriptorBean;
import com.briberia.monako.data.bean.streaming.DescriptorDependentEsType;
import com.briberia.monako.data.bean.streaming.ElementaryStreamBean;
import com.briberia.monako.data.bean.streaming.ElementaryStreamType;
import com.briberia.monako.data.bean.streaming.StreamingProtocolType;
import com.briberia.monako.data.bean.streaming.configbean.ASIConfigBean;
import com.briberia.monako.data.bean.streaming.configbean.IControlServiceBean;
import com.briberia.monako.data.bean.streaming.configbean.MulticastConfigBean;
import com.briberia.monako.data.bean.streaming.configbean.NetworkStreamConfigBean;
import com.briberia.monako.data.bean.streaming.configbean.UnicastConfigBean;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * Factory that builds an url identifying an elementary stream.
 */
public class StreamingUrlFactory {
    private static final Logger log = Logger.getLogger(StreamingUrlFactory.class);
    /**
     * Stays null until the first getInstance call creates the shared instance.
     */
    private static StreamingUrlFactory instance = null;

    /**
     * Private constructor: class can only be instantiated within the class.
     */
    private StreamingUrlFactory() {
        super();
    }

    /**
     * @return the one and only instance of {@link StreamingUrlFactory}.
     */
    public static StreamingUrlFactory getInstance() {
        if (null == instance) {
            instance = new StreamingUrlFactory();
        }

        return instance;
    }

    /**
     * Create the streaming url using the network configuration and the PID.
     * 
     * @param networkConfig
     * @param pid
     * @return the streaming url without subpid definition.
     * @throws StreamingResolverUnsupported
     */
    public String createUrl(NetworkStreamConfigBean networkConfig, int pid) throws StreamingResolverUnsupported {
        // define default values
        String sourceAddress = networkConfig.getSourceAddress();
        int port = -1;
        // With these defaults (no filter sources), unicast URLs get no filter query, because
        // appendFilterInformation only writes one for a non-empty list.
        boolean includeFilterMode = true;
        List<String> filterSources = null;
        StreamingProtocolType protocol = null;

        if (networkConfig instanceof UnicastConfigBean) {
            UnicastConfigBean b = (UnicastConfigBean) networkConfig;

            // get adapter
            InetAddress addr = getAdapterAddress(NativeInfo.getSlotNetworkHost(networkConfig.getNetworkAdapterSlotNumber()));
            // When the slot has no host name, or the name does not resolve, the configured source
            // address is kept.
            if (null != addr) {
                sourceAddress = addr.getHostAddress();
            }

            port = b.getPort();
            protocol = b.getProtocol();
        } else if (networkConfig instanceof MulticastConfigBean) {
            MulticastConfigBean b = (MulticastConfigBean) networkConfig;
            port = b.getPort();
            protocol = b.getProtocol();
            includeFilterMode = b.isIncludeMode();
            filterSources = b.getSources();
        } else if (networkConfig instanceof ASIConfigBean) {
            // ASI and IControl sources cannot be expressed as a URL here, so the exception goes to
            // the caller.
            throw new StreamingResolverUnsupported("unsupported ASI source");
        } else if (networkConfig instanceof IControlServiceBean) {
            throw new StreamingResolverUnsupported("unsupported IControl source");
        } else {
            throw new StreamingResolverUnsupported("Unsupported NetworkStreamConfigBean type: "
                    + networkConfig.getClass());
        }

        StringBuilder sb = buildStreamingUrl(protocol, sourceAddress, port, pid);
        appendFilterInformation(sb, includeFilterMode, filterSources);

        String streamingURL = sb.toString();

        log.info("using streamingURL: " + streamingURL);

        return streamingURL;
    }

    /**
     * Create a streaming url based on a ElementaryStreamBean.
     * 
     * @param networkConfig
     * @param elementaryStreamBean
     * @param uri
     * @return the streaming url, with the DVB subtitling page information if applicable.
     * @throws StreamingResolverUnsupported
     */
    public String createUrl(NetworkStreamConfigBean networkConfig, ElementaryStreamBean elementaryStreamBean,
            String uri) throws StreamingResolverUnsupported {
        // Any subtitling suffix below is added after this URL, including after a filter query if
        // one was written.
        String url = createUrl(networkConfig, elementaryStreamBean.getPid());

        // subtitling
        if (elementaryStreamBean.getElementaryStreamType() == ElementaryStreamType.DVB_SUBTITLING) {
            String langCode = StreamingUriHelper.getElementaryStreamLanguageFromUri(uri);
            // A negative index from the URI is raised to 0, so the first match of the language is
            // chosen.
            int langIndex = Math.max(StreamingUriHelper.getElementaryStreamPidIndexFromUri(uri), 0);
            int countLangOccurences = 0;

            // retrieve descriptors
            for (DescriptorBean b : elementaryStreamBean.getDescriptors()) {
                DescriptorDependentEsType ddType = DescriptorDependentEsType.valueOf(b.getTag());
                if (ddType == DescriptorDependentEsType.DVB_SUBTITLING) {
                    // The raw descriptor bytes are parsed again through DescriptorFactory, and the
                    // cast relies on the DVB subtitling tag yielding a SubtitlingDescriptor.
                    SubtitlingDescriptor subtitleDescriptor = (SubtitlingDescriptor) new DescriptorFactory().getDescriptor(
                            b.getTag(),
                            b.getLength(),
                            new BitStreamReader(b.getData()));
                    // With no language in the URI, the first page id and first ancillary page id
                    // of the descriptor are used.
                    if (StringUtils.isEmpty(langCode)) {
                        // evaluate subtitling based on pageid and ancillarypageid and use first available
                        url += "/dvbSubtitling;pageId=" + subtitleDescriptor.getFirstPageId() + "&ancillaryPageId="
                                + subtitleDescriptor.getFirstAncillaryPageId();
                    } else {
                        // With a language code, langIndex (pidIndex, 0 when absent) picks the
                        // zero-based occurrence of that language, compared case-insensitively.
                        // For "eng" with index 1, the second "eng" entry is used. If there is no
                        // such entry, nothing is appended.
                        for (SubtitlingDescriptor.Subtitling subtitling : subtitleDescriptor.getSubtitlings()) {
                            if (langCode.compareToIgnoreCase(subtitling.getLanguageCode()) == 0) {
                                if (countLangOccurences == langIndex) {
                                    url += "/dvbSubtitling;pageId=" + subtitling.getPageId() + "&ancillaryPageId="
                                            + subtitling.getAncillaryPageId();
                                    break;
                                }
                                // The counter only moves on entries of the requested language, so
                                // langIndex counts within that language, not across all entries.
                                countLangOccurences++;
                            }
                        }
                    }

                    // Only the first DVB subtitling descriptor is looked at, whether or not one of
                    // its entries matched.
                    break;
                }
            }

        }

        return url;
    }

    /**
     * Returns null for a blank host name or one that fails to resolve, and the caller then keeps
     * its own address.
     */
    private InetAddress getAdapterAddress(String hostname) {
        InetAddress networkAddress = null;

        if (StringUtils.isNotBlank(hostname)) {
            try {
                networkAddress = InetAddress.getByName(hostname);
            } catch (UnknownHostException e) {
                log.warn("The host " + hostname + " is not known by the system. It will be ignored.", e);
            }
        }

        return networkAddress;
    }

    /**
     * Returns an empty builder when protocol is null or the address is empty, and the PID is
     * written as a decimal number.
     */
    private StringBuilder buildStreamingUrl(StreamingProtocolType protocol, String sourceAddress, int port, int pid) {
        StringBuilder sb = new StringBuilder();

        if ((null != protocol) && !StringUtils.isEmpty(sourceAddress)) {
            // protocol
            sb.append(protocol.getUrlScheme());

            // source address
            sb.append("://");
            sb.append(sourceAddress);

            // source port
            sb.append(':');
            sb.append(port);

            // stream identifier
            sb.append("/StreamPID=");
            sb.append(pid);
        }

        return sb;
    }

    private StringBuilder appendFilterInformation(StringBuilder sb, boolean includeFilterMode,
            List<String> filterSources) {
        // createUrl always passes a builder, since buildStreamingUrl never returns null.
        if (null == sb) {
            return new StringBuilder();
        }

        // filter information
        if ((filterSources != null) && (filterSources.size() > 0)) {
            sb.append("?filtermode=");
            sb.append(includeFilterMode ? "include" : "exclude");
            sb.append("&sourcelist=");

            // iterate over sources
            int index;
            // The loop stops one element early so a comma goes only between entries. For [a, b, c]
            // it writes "a,b," and leaves index at 2.
            for (index = 0; index < filterSources.size() - 1; index++) {
                sb.append(filterSources.get(index));
                sb.append(',');
            }
            // This writes the last source. With one source the loop never runs, index stays 0 and
            // only that source is written.
            sb.append(filterSources.get(index));
        }

        return sb;
    }
}
