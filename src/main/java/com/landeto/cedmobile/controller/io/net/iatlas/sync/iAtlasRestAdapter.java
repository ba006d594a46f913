package com.landeto.cedmobile.controller.io.net.iatlas.sync;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.landeto.cedmobile.app.AppConfig;
import com.landeto.cedmobile.controller.io.net.iatlas.sync.accounts.AccountUtil;
import com.landeto.cedmobile.controller.io.net.retrofit.converter.mapper.CustomObjectMapper;
import com.landeto.mobileiatlasvos.service.iatlas.exception.ForbiddenException;
import com.landeto.mobileiatlasvos.service.iatlas.exception.UnauthorizedException;
import com.squareup.okhttp.OkHttpClient;

import java.io.IOException;
import java.net.CookieHandler;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import oauth.signpost.AbstractOAuthConsumer;
import retrofit.ErrorHandler;
import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.Response;
import retrofit.converter.JacksonConverter;
import se.akerfeldt.signpost.retrofit.RetrofitHttpOAuthConsumer;
import se.akerfeldt.signpost.retrofit.SigningOkClient;

/**
 * The app's single Retrofit 1 adapter for the iAtlas REST API of the selected {@link Environment}.
 * Every request is OAuth 1 signed with the consumer below; its token comes from the signed-in
 * account until a login sets a new one. {@link #destroy()} drops the adapter and its tokens.
 */
public class iAtlasRestAdapter {
    private static final String CONSUMER_KEY = "cedmobile-android";
    private static final String CONSUMER_SECRET = "cedmobile-android-secret";

    /**
     * Read and written only under the class lock of getInstance and destroy.
     */
    private static iAtlasRestAdapter instance;

    private final RestAdapter restAdapter;
    private final RetrofitHttpOAuthConsumer consumer;
    private final String endpoint;

    private iAtlasRestAdapter() {
        endpoint = AppConfig.getEnvironment().getEndpoint();
        consumer = new RetrofitHttpOAuthConsumer(CONSUMER_KEY, CONSUMER_SECRET);
        // With no account the consumer starts without a token, so requests go out unsigned by a
        // user.
        if (AccountUtil.hasAccount()) {
            consumer.setTokenWithSecret(AccountUtil.getOAuthToken(), AccountUtil.getOAuthTokenSecret());
        }
        CustomObjectMapper mapper = new CustomObjectMapper();
        // Unknown JSON fields are ignored, so fields the server adds do not break parsing.
        mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        // The client signs each request with the consumer when it is sent, so a token set on the
        // consumer later applies to the next request.
        restAdapter = new RestAdapter.Builder()
                .setEndpoint(endpoint)
                .setClient(new SigningOkClient(new OkHttpClient(), consumer))
                .setConverter(new JacksonConverter(mapper))
                .setErrorHandler(new StatusErrorHandler())
                .build();
    }

    /**
     * Created on first use. The environment and the account are read only then, so a change to
     * either needs destroy() first.
     */
    public static synchronized iAtlasRestAdapter getInstance() {
        if (instance == null) {
            instance = new iAtlasRestAdapter();
        }
        return instance;
    }

    /**
     * Drops the adapter, so the next getInstance() starts unsigned for the current environment.
     */
    public static synchronized void destroy() {
        // Services already created from the old adapter keep using it and its consumer.
        instance = null;
    }

    public <T> T create(Class<T> service) {
        return restAdapter.create(service);
    }

    /**
     * Creates the adapter if there is none yet.
     */
    public static AbstractOAuthConsumer getOAuthConsumer() {
        return getInstance().consumer;
    }

    public static String getEndpoint() {
        return getInstance().endpoint;
    }

    /**
     * @return the cookie headers ("Cookie") that the default cookie handler holds for the url.
     */
    public static Map<String, List<String>> getCookies(String url) throws IOException, URISyntaxException {
        CookieHandler handler = CookieHandler.getDefault();
        if (handler == null) {
            return Collections.emptyMap();
        }
        // An empty request-header map is passed, so only the cookies stored in the handler decide
        // the result. A malformed url throws URISyntaxException.
        return handler.get(new URI(url), new HashMap<String, List<String>>());
    }

    /**
     * Maps 401 to UnauthorizedException and 403 to ForbiddenException; callers find them as the
     * RetrofitError's cause.
     */
    static class StatusErrorHandler implements ErrorHandler {
        @Override
        public Throwable handleError(RetrofitError cause) {
            // Other statuses, and errors without a response such as network failures, pass through
            // unchanged.
            Response response = cause.getResponse();
            if (response != null && response.getStatus() == 401) {
                return new UnauthorizedException(cause.getMessage(), cause);
            }
            if (response != null && response.getStatus() == 403) {
                return new ForbiddenException(cause.getMessage(), cause);
            }
            return cause;
        }
    }
}
