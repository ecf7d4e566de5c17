package com.briberia.adapters.agent.densite.config;

import com.briberia.adapters.vroom.config.ConfigurationFacade;

/**
 * Gives the frame's configuration, kept in the settings file named by the system property
 * {@link #FILE_PROPERTY} (conf/frame.properties by default).
 */
public final class ConfigFactory {
    public static final String FILE_PROPERTY = "com.briberia.adapters.agent.densite.config.file";

    private static ConfigurationFacade instance;

    private ConfigFactory() {
    }

    public static synchronized ConfigurationFacade getInstance() {
        if (instance == null) {
            instance = new FileConfiguration(System.getProperty(FILE_PROPERTY, "conf/frame.properties"));
            instance.init();
        }
        return instance;
    }
}
