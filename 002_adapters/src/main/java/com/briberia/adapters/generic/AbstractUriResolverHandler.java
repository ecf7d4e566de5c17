package com.briberia.adapters.generic;

import com.briberia.commons.lang.NativeInfo;
import com.briberia.commons.util.URINode;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * Resolves the URIs of some schemes between their local form (authority "local") and the form seen
 * from other machines. A handler made with schemes registers itself with {@link UriResolver} for them.
 */
public abstract class AbstractUriResolverHandler {

	/** Schemes handled; empty for any. */
	protected final Set<String> supportedSchemes = new HashSet<String>();

	/** Authorities that name this machine. */
	protected final Set<String> supportedAuthorities = new HashSet<String>();

	/** The address of this machine. */
	protected String localAuthority;

	public AbstractUriResolverHandler() {
		this(new String[0]);
	}

	public AbstractUriResolverHandler(String[] schemes) {
		supportedSchemes.addAll(Arrays.asList(schemes));
		localAuthority = NativeInfo.getFrameIPAddress();
		supportedAuthorities.add(UriResolver.LOCAL);
		supportedAuthorities.add(localAuthority);
		for (String scheme : schemes) {
			UriResolver.registerHandler(scheme, this);
		}
	}

	public abstract URINode getResolvedURI(URI uri) throws URISyntaxException, IllegalArgumentException;

	public abstract URINode getUnresolvedURI(URI uri) throws URISyntaxException, IllegalArgumentException;

	public abstract void addListener(UriResolverListener listener);

	public abstract void removeListener(UriResolverListener listener);
}
