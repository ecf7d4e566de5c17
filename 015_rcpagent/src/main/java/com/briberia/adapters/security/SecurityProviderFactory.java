package com.briberia.adapters.security;

/**
 * Gives the security provider of this program.
 */
public final class SecurityProviderFactory {

    private static final SecurityProviderMBean instance = new SecurityProvider();

    private SecurityProviderFactory() {
    }

    public static SecurityProviderMBean getInstance() {
        return instance;
    }
}
