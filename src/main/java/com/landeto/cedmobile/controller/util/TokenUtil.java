package com.landeto.cedmobile.controller.util;

import com.landeto.cedmobile.model.exception.OAuthTokenException;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

public class TokenUtil {

    /**
     * Parses an OAuth token from the given <code>response</code> by splitting on
     * "&" and "=".
     * <p/>
     * <p/>
     * Example:
     * <pre>{@code oauth_token=TOKEN_PLACEHOLDER%3A%3Aepub&oauth_token_secret=SECRET_PLACEHOLDER%3A%3ATOKEN_PLACEHOLDER%3A%3Aepub}</pre>
     * is
     * <p/>
     * {@code TOKEN_PLACEHOLDER%3A%3Aepub}.
     *
     * @param response String response of token
     * @return String oauth token
     * @throws OAuthTokenException
     */
    public static String parseOAuthToken(String response) throws OAuthTokenException {

        String result;

        String token = "oauth_token=";
        boolean containsToken = response.contains(token);

        if (containsToken) {
            result = response.split("&")[0].split("=")[1];
        } else {
            result = _throw(response, token);
        }

        return result;

    }

    /**
     * Assumes the secret is the second "&" pair and URL-decodes it. Also matching
     * "oauth_token_secret=" anywhere means a response missing that pair fails with an index error.
     */
    public static String parseOAuthTokenSecret(String response) throws OAuthTokenException {

        String result;

        String tokenSecret = "oauth_token_secret=";
        boolean containsTokenSecret = response.contains(tokenSecret);

        try {

            if (containsTokenSecret) {

                String secret = response.split("&")[1].split("=")[1];

                // The secret is URL encoded, so it has to be decoded.

                result = URLDecoder.decode(secret, "UTF-8");

            } else {
                result = _throw(response, tokenSecret);
            }

        } catch (UnsupportedEncodingException e) {

            DevUtil.logE(e);

            String message = "Wacky encoding?";

            throw new OAuthTokenException(message);

        }

        return result;

    }

    /**
     * Always throws. The String return type only lets callers assign the result.
     */
    private static String _throw(String response, String expression) throws OAuthTokenException {
        throw new OAuthTokenException("Response: " + response + " did not contain expression:\"" + expression + "\"");
    }

}
