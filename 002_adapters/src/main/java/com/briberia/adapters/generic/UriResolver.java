package com.briberia.adapters.generic;

import com.briberia.commons.lang.NativeInfo;
import com.briberia.commons.util.URINode;
import com.briberia.commons.util.URITreeNode;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Resolves a URI of this system through the handler registered for its scheme; without one, the
 * authority "local" (or none) becomes the address of this machine.
 */
public class UriResolver {

	static final String LOCAL = "local";

	private static final Map<String, AbstractUriResolverHandler> handlers = new ConcurrentHashMap<String, AbstractUriResolverHandler>();

	/** Schemes this resolver takes; empty for any. */
	private final Set<String> schemes;

	public UriResolver() {
		this(new String[0]);
	}

	public UriResolver(String[] schemes) {
		this.schemes = new HashSet<String>(Arrays.asList(schemes));
	}

	static void registerHandler(String scheme, AbstractUriResolverHandler handler) {
		handlers.put(scheme, handler);
	}

	public URINode getResolvedURI(URI uri) throws URISyntaxException {
		AbstractUriResolverHandler handler = handler(uri);
		if (handler != null) {
			return handler.getResolvedURI(uri);
		}
		if (!isKxUri(uri) || !isLocal(uri.getHost())) {
			return URITreeNode.create(uri.toString());
		}
		return withHost(uri, NativeInfo.getFrameIPAddress());
	}

	public URINode getUnresolvedURI(URI uri) throws URISyntaxException {
		AbstractUriResolverHandler handler = handler(uri);
		if (handler != null) {
			return handler.getUnresolvedURI(uri);
		}
		if (!isKxUri(uri) || !NativeInfo.getFrameIPAddress().equals(uri.getHost())) {
			return URITreeNode.create(uri.toString());
		}
		return withHost(uri, LOCAL);
	}

	/**
	 * A URI of this system: a dotted scheme and an authority that is "local" or an IPv4 address.
	 */
	public static boolean isKxUri(URI uri) {
		String scheme = uri.getScheme();
		String host = uri.getHost();
		return scheme != null && scheme.indexOf('.') > 0
				&& (isLocal(host) || host.matches("\\d{1,3}(\\.\\d{1,3}){3}"));
	}

	/**
	 * The class of device that the URI names: the last part of its scheme.
	 */
	public static String getDeviceClassFromUri(URI uri) {
		String scheme = uri.getScheme();
		return scheme == null ? null : scheme.substring(scheme.lastIndexOf('.') + 1);
	}

	private AbstractUriResolverHandler handler(URI uri) {
		if (!schemes.isEmpty() && !schemes.contains(uri.getScheme())) {
			throw new IllegalArgumentException("Scheme not handled here: " + uri);
		}
		return uri.getScheme() == null ? null : handlers.get(uri.getScheme());
	}

	private static boolean isLocal(String host) {
		return host == null || host.length() == 0 || LOCAL.equals(host);
	}

	private static URINode withHost(URI uri, String host) throws URISyntaxException {
		String path = uri.getRawPath() == null || uri.getRawPath().length() == 0 ? "/" : uri.getRawPath();
		String text = uri.getScheme() + "://" + host + path
				+ (uri.getRawQuery() == null ? "" : "?" + uri.getRawQuery())
				+ (uri.getRawFragment() == null ? "" : "#" + uri.getRawFragment());
		return URITreeNode.create(new URI(text).toString());
	}
}
