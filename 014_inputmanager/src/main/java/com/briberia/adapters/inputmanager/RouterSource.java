/*
 * Parses a logical router source URI once, in the constructor, into the router name, level number
 * and source number, and keeps them with the URI. A null URI, a URI that does not match the
 * pattern, or a level or source too large for an int makes the constructor throw
 * InvalidRouterURIException. Every instance that exists therefore holds a matching URI and its
 * parsed parts.
 */
package com.briberia.adapters.inputmanager;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A source of a logical router, named by a URI of the form
 * agent.9000://(local|a.b.c.d)/&lt;router&gt;/level&lt;N&gt;/source&lt;N&gt;/video...
 */
public class RouterSource {

    private static final Pattern ROUTER_URI = Pattern.compile("agent.9000://(?:local|\\d+\\.\\d+\\.\\d+\\.\\d+)/(.*?)/level(\\d+)/source(\\d+)/video(.*)");

    private final String uri;
    private final String logicalRouterName;
    private final int logicalRouterLevelId;
    private final int logicalRouterSourceId;

    public RouterSource(String uri) throws InvalidRouterURIException {
        // A null URI leaves the matcher null and takes the same exception path as a URI that does
        // not match, so no NullPointerException escapes.
        Matcher matcher = (uri == null) ? null : ROUTER_URI.matcher(uri);
        if (matcher == null || !matcher.matches()) {
            throw new InvalidRouterURIException("Not a router source URI: " + uri);
        }
        this.uri = uri;
        this.logicalRouterName = matcher.group(1);
        // The groups hold only digits, so parseInt can fail only on overflow, such as a level of
        // 99999999999.
        try {
            this.logicalRouterLevelId = Integer.parseInt(matcher.group(2));
            this.logicalRouterSourceId = Integer.parseInt(matcher.group(3));
        } catch (NumberFormatException e) {
            throw new InvalidRouterURIException("Level or source out of range: " + uri);
        }
    }

    public String getUri() {
        return uri;
    }

    public String getLogicalRouterName() {
        return logicalRouterName;
    }

    public int getLogicalRouterLevelId() {
        return logicalRouterLevelId;
    }

    public int getLogicalRouterSourceId() {
        return logicalRouterSourceId;
    }

    @Override
    public String toString() {
        return logicalRouterName + "/LV" + logicalRouterLevelId + "/SRC" + logicalRouterSourceId;
    }

    public static class InvalidRouterURIException extends Exception {
        private static final long serialVersionUID = 1L;

        public InvalidRouterURIException(String message) {
            super(message);
        }
    }
}
