/*
 * Checks Environment's name lookup and how it builds an endpoint. fromString matches names
 * regardless of case and throws IllegalArgumentException for an unknown name. dev's endpoint is
 * built from the host and scheme system properties. The property test saves both properties and
 * restores them, so other tests in the same JVM keep their values.
 */
package com.landeto.cedmobile.controller.io.net.iatlas.sync;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class EnvironmentTest {

    @Test
    public void fromStringIgnoresCase() {
        assertEquals(Environment.qar, Environment.fromString("QAR"));
        assertEquals(Environment.prod, Environment.fromString("prod"));
    }

    @Test(expected = IllegalArgumentException.class)
    public void unknownNameIsRefused() {
        Environment.fromString("staging");
    }

    @Test
    public void settingPointsTheEnvironmentElsewhere() {
        // Capture the current values, which may be null, so the finally block can put them back as
        // they were.
        String host = System.getProperty(Environment.HOST_PROPERTY);
        String scheme = System.getProperty(Environment.SCHEME_PROPERTY);
        try {
            System.setProperty(Environment.HOST_PROPERTY, "localhost:8080");
            System.setProperty(Environment.SCHEME_PROPERTY, "http");
            // With scheme "http" and host "localhost:8080", the expected endpoint is the scheme,
            // then "://", then the host.
            assertEquals("http://localhost:8080", Environment.dev.getEndpoint());
        } finally {
            restore(Environment.HOST_PROPERTY, host);
            restore(Environment.SCHEME_PROPERTY, scheme);
        }
    }

    /**
     * System.setProperty rejects a null value, so a property that was absent before the test is
     * cleared instead of set.
     */
    private static void restore(String key, String value) {
        if (value == null) {
            System.clearProperty(key);
        } else {
            System.setProperty(key, value);
        }
    }
}
