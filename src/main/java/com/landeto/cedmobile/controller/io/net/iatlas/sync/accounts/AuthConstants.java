package com.landeto.cedmobile.controller.io.net.iatlas.sync.accounts;

/**
 * iAtlas Authentication constants that will be used by the
 * Authenticator and Activities that use AccountManager
 */
public class AuthConstants {

    /** Account type id */
    public static final String ACCOUNT_TYPE = "com.mcgraw-hill.connected";

    /** Auth token type */
	public static final String AUTHTOKEN_TYPE = "com.mcgraw-hill.connected";
	
    /**
     * These keys name values stored per account; renaming one makes values stored under the old
     * name unreadable.
     */
    public static final String PARAM_USER_PASS = "PARAM_USER_PASS";
    public static final String PARAM_SESSION_ID = "PARAM_SESSION_ID";
    public static final String PARAM_OAUTH_TOKEN = "PARAM_OAUTH_TOKEN";
    public static final String PARAM_OAUTH_TOKEN_SECRET = "PARAM_OAUTH_TOKEN_SECRET";
}
