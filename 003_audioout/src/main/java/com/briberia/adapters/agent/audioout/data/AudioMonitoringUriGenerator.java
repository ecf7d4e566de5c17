package com.briberia.adapters.agent.audioout.data;

import com.briberia.adapters.streaming.resolver.uri.StreamingUriResolverHandler;
import com.briberia.commons.util.URINode;
import com.briberia.commons.util.URITreeNode;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;

/**
 * Maps an input URI (a DAQ audio or video URI, or a router source URI not yet resolved) to the
 * audio-monitoring URI of its data, and back: the monitoring URI is the scheme, "://local/", then
 * the input URI encoded as one path segment.
 */
public final class AudioMonitoringUriGenerator {

    /** The scheme of the audio-monitoring data, the one the streaming URI resolver knows. */
    public static final String SCHEME = StreamingUriResolverHandler.AUDIO_MONITORING_SCHEME;

    private static final String PREFIX = SCHEME + "://local/";

    private static final String ENCODING = "UTF-8";

    private AudioMonitoringUriGenerator() {
    }

    public static boolean isAudioMonitoringUri(URINode uri) {
        return uri != null && uri.toString().startsWith(SCHEME + "://");
    }

    public static String getAudioMonitoringUri(String inputUri) {
        try {
            return PREFIX + URLEncoder.encode(inputUri, ENCODING);
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The input URI of the monitoring URI: the text after the authority, decoded.
     */
    public static URINode getAudioSourceUri(URINode monitoringUri) {
        String text = monitoringUri.toString();
        String encoded = text.substring(text.indexOf('/', SCHEME.length() + 3) + 1);
        try {
            return URITreeNode.create(URLDecoder.decode(encoded, ENCODING));
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
