package com.landeto.otto.event;

import android.content.res.Configuration;

/**
 * Events can be posted on the @link {EventBus} to indicate the
 * configuration has changed; carries the new configuration.
 */
public class ConfigurationChangedEvent {
    /**
     * Holds the configuration passed in; the object is not copied, so later changes to it are
     * visible to subscribers.
     */
    private final Configuration configuration;

    public ConfigurationChangedEvent(Configuration configuration) {
        this.configuration = configuration;
    }

    public Configuration getNewConfiguration() {
        return configuration;
    }

    @Override
    public String toString() {
        return "ConfigurationChangedEvent [configuration=" + configuration + "]";
    }


}
