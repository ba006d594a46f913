/*
 * Checks how TokenUtil reads an OAuth response body. The token value is returned exactly as sent,
 * still percent-encoded, while the secret is URL-decoded. A body that lacks either field makes the
 * matching parser throw OAuthTokenException.
 */
package com.landeto.cedmobile.controller.util;

import static org.junit.Assert.assertEquals;

import com.landeto.cedmobile.model.exception.OAuthTokenException;

import org.junit.Test;

public class TokenUtilTest {
    /**
     * A form-encoded body in which %3A is an encoded colon, so decoding the secret gives
     * "S1::T1::epub".
     */
    private static final String BODY = "oauth_token=T1%3A%3Aepub&oauth_token_secret=S1%3A%3AT1%3A%3Aepub";

    @Test
    public void tokenIsTakenAsSentAndSecretIsDecoded() throws Exception {
        assertEquals("T1%3A%3Aepub", TokenUtil.parseOAuthToken(BODY));
        assertEquals("S1::T1::epub", TokenUtil.parseOAuthTokenSecret(BODY));
    }

    @Test(expected = OAuthTokenException.class)
    public void bodyWithoutTokenIsRefused() throws Exception {
        // There is no oauth_token field at all, so the token parser has nothing to return.
        TokenUtil.parseOAuthToken("error=bad");
    }

    @Test(expected = OAuthTokenException.class)
    public void bodyWithoutSecretIsRefused() throws Exception {
        TokenUtil.parseOAuthTokenSecret("oauth_token=T1");
    }
}
