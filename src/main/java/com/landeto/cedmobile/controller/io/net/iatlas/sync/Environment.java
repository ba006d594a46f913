package com.landeto.cedmobile.controller.io.net.iatlas.sync;

import java.util.Locale;

/**
 * The server environments the app can talk to. Their real hosts are not known here: each one
 * holds a placeholder host. The system property {@value #HOST_PROPERTY} (host[:port]) points the
 * selected environment at another server, such as a stand-in on this machine, and
 * {@value #SCHEME_PROPERTY} and {@value #FIREBASE_PROPERTY} (with {@value #FIREBASE_SECRET_PROPERTY}) do the same for the scheme and the
 * annotation database.
 */
public enum Environment {
    dev("dev.cedmobile.invalid"),
    uat("uat.cedmobile.invalid"),
    qa("qa.cedmobile.invalid"),
    qar("qar.cedmobile.invalid"),
    perf("perf.cedmobile.invalid"),
    prod("cedmobile.invalid");

    public static final String HOST_PROPERTY = "cedmobile.host";
    public static final String SCHEME_PROPERTY = "cedmobile.scheme";
    public static final String FIREBASE_PROPERTY = "cedmobile.firebase";
    public static final String FIREBASE_SECRET_PROPERTY = "cedmobile.firebase.secret";

    private final String host;

    Environment(String host) {
        this.host = host;
    }

    /**
     * @return host[:port], without a scheme.
     */
    public String getHost() {
        // The property is read on every call. A value stored earlier, such as the REST adapter's
        // endpoint, does not follow a later change.
        return System.getProperty(HOST_PROPERTY, host);
    }

    public String getScheme() {
        return System.getProperty(SCHEME_PROPERTY, "https");
    }

    /**
     * @return the API root that the REST services are relative to.
     */
    public String getEndpoint() {
        return getScheme() + "://" + getHost();
    }

    public String getFirebaseBaseUrl() {
        return System.getProperty(FIREBASE_PROPERTY, "https://" + name() + "-annotations.cedmobile.invalid");
    }

    public String getFirebaseSecret() {
        return System.getProperty(FIREBASE_SECRET_PROPERTY, "");
    }

    /**
     * Case-insensitive lookup by name.
     *
     * @throws IllegalArgumentException when no environment has that name.
     */
    public static Environment fromString(String name) {
        if (name != null) {
            for (Environment env : values()) {
                // All names are lower case, so lower-casing the input makes the match
                // case-insensitive. Locale.US keeps the result the same whatever the device
                // locale.
                if (env.name().equals(name.toLowerCase(Locale.US))) {
                    return env;
                }
            }
        }
        throw new IllegalArgumentException("Unknown environment: " + name);
    }
}
