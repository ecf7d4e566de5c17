package com.briberia.adapters.generic;

import java.net.URI;
import java.util.List;

/**
 * Told when the resolved form of URIs changed.
 */
public interface UriResolverListener {
	void urisChanged(List<URI> uris);
}
