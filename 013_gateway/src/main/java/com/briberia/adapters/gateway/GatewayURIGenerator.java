package com.briberia.adapters.gateway;

import java.net.URI;
import java.net.URISyntaxException;

/**
 * Builds the URIs of the alarms that the gateway's clients set by address.
 */
public final class GatewayURIGenerator {

    private static final GatewayURIGenerator instance = new GatewayURIGenerator();

    private GatewayURIGenerator() {
    }

    public static GatewayURIGenerator getInstance() {
        return instance;
    }

    /**
     * The alarm URI of the address under base: base + address + "/" + leaf, where the characters
     * that a URI path cannot hold are quoted. For example ("agent.gateway://local/", "Studio 1",
     * "text") gives "agent.gateway://local/Studio%201/text".
     */
    public String getURI(String base, String address, String leaf) {
        URI baseUri = URI.create(base);
        try {
            return new URI(baseUri.getScheme(), baseUri.getAuthority(), baseUri.getPath() + address + "/" + leaf,
                    null, null).toString();
        } catch (URISyntaxException e) {
            throw new IllegalArgumentException("invalid address '" + address + "'", e);
        }
    }
}
