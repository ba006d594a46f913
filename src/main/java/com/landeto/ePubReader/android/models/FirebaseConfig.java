/*
 * Static settings read by FirebaseContext.getFirebaseToken: a preset token is used first, and
 * otherwise secret signs a new one.
 */
package com.landeto.ePubReader.android.models;

public class FirebaseConfig {
    public static String baseURL = "url";
    public static String token;
    public static String secret;
}
