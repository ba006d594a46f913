/*
 * Builds Firebase settings for one book from LTI launch parameters. The base URL, user id and
 * roles come from the LTIContext map, and subclasses turn them into versioned paths for
 * annotations, reading state and widget data. Each path segment goes through sanitizePathValue,
 * which replaces characters not allowed in keys with @@name@@ tokens. Auth uses a preset token
 * from FirebaseConfig or an HS256 JWT whose payload is getAuthFields, and
 * compareExistingAuthWithContext decides whether an existing session can be reused.
 */
package com.landeto.ePubReader.android.models;

import android.text.TextUtils;

import com.firebase.client.AuthData;

import io.jsonwebtoken.Claims;
import io.jsonwebtoken.Jwts;
import io.jsonwebtoken.SignatureAlgorithm;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public abstract class FirebaseContext {

    /**
     * Keys looked up in the LTI params and in an existing auth map.
     */
    public interface FIREBASE_CONTEXT_CONSTANTS {
        public static final String FIREBASE_URL_KEY = "firebaseBaseUrl";
        public static final String USER_ID_KEY = "user_id";
        public static final String ROLES_KEY = "roles";
        public static final String CONTEXT_LABEL_KEY = "context_label";
        public static final String UID_KEY = "uid";
    }

    /**
     * Built once when the class loads and shared by every sanitizePathValue call.
     */
    private final static Map<String, String> ILLEGAL_CHAR_REPLACEMENTS = buildIllegalCharMap();

    private final String url;
    private final String userId;
    private final String roles;
    private final String bookId;

    public FirebaseContext(LTIContext ltiContext, String bookId) {
        HashMap<String,String> params = ltiContext.getParams();
        // The URL and user id must be present, or toString() throws a NullPointerException; roles
        // stays null when absent.
        this.url = params.get(FIREBASE_CONTEXT_CONSTANTS.FIREBASE_URL_KEY).toString();
        this.userId = params.get(FIREBASE_CONTEXT_CONSTANTS.USER_ID_KEY).toString();
        this.roles = params.get(FIREBASE_CONTEXT_CONSTANTS.ROLES_KEY);
        this.bookId = bookId;
    }

    public String getUrl() {
        return url;
    }

    public FBAuthFields getAuthFields() {
        // Only the user id is sanitized here; the book id is sanitized when each path is built.
        return new FBAuthFields(sanitizePathValue(userId), roles, bookId);
    }

    /**
     * Returns null when neither a token nor a secret is set.
     */
    public String getFirebaseToken(){
        String token = FirebaseConfig.token;
        if(token == null && FirebaseConfig.secret != null) {
            token = generateFirebaseToken(FirebaseConfig.secret);
        }

        return token;
    }

    /**
     * Payload: "d" holds the FBAuthFields object, "v" is 0, and issued-at is now. The secret's
     * bytes in the platform default charset sign it.
     */
    private String generateFirebaseToken(String secret){
        Claims claims = Jwts.claims();
        claims.put("d", getAuthFields());
        claims.put("v", new Integer(0));
        claims.setIssuedAt(new Date());

        String token = Jwts.builder().setClaims(claims).signWith(SignatureAlgorithm.HS256, secret.getBytes()).setHeaderParam("typ", "JWT").compact();
        return token;
    }

    public abstract String getAnnotationsURLString();

    public abstract String getAnnotationsPageURLStringForLocation(long cfi);

    public abstract String getStateUrlString();

    public abstract String getWidgetDataURLString();

    /**
     * Reuses an existing auth only if its uid and context label match and it has not expired.
     * Roles are not compared, and an absent roles entry is tolerated.
     */
    public static boolean compareExistingAuthWithContext(AuthData existingAuth, FBAuthFields currentFields) {
        Map existingAuthMap = existingAuth.getAuth();
        if(existingAuthMap == null
                || existingAuthMap.get(FirebaseContext.FIREBASE_CONTEXT_CONSTANTS.UID_KEY) == null
                || existingAuthMap.get(FirebaseContext.FIREBASE_CONTEXT_CONSTANTS.CONTEXT_LABEL_KEY) == null) {
            return false;
        }

        String uid = existingAuthMap.get(FirebaseContext.FIREBASE_CONTEXT_CONSTANTS.UID_KEY).toString();
        String roles = String.valueOf(existingAuthMap.get(FirebaseContext.FIREBASE_CONTEXT_CONSTANTS.ROLES_KEY));
        String contextLabel = existingAuthMap.get(FirebaseContext.FIREBASE_CONTEXT_CONSTANTS.CONTEXT_LABEL_KEY).toString();

        // getExpires is in seconds and Date takes milliseconds, so 3600 becomes 3,600,000.
        Date expiryDate = new Date(existingAuth.getExpires() * 1000L);

        // The uid is compared in its "user:" prefixed form from FBAuthFields.
        if(TextUtils.equals(currentFields.getUid(), uid)
                && TextUtils.equals(currentFields.getContext_label(), contextLabel)
                && expiryDate.after(new Date())) {
            return true;
        } else {
            return false;
        }
    }

    /**
    Translate any invalid characters to valid characters within each field in path.
    @param path String to translate to valid key string
    @return a valid key string.
    */
    public static String sanitizePathValue(String path) {
        // Null or empty input is returned as is. No replacement contains a character that another
        // key matches, so HashMap iteration order does not change the result; "a.b/c" becomes
        // "a@@period@@b@@forward-slash@@c".
        if (!TextUtils.isEmpty(path)) {
            for (String key : ILLEGAL_CHAR_REPLACEMENTS.keySet()) {
                path = path.replace(key, ILLEGAL_CHAR_REPLACEMENTS.get(key));
            }
        }
        return path;
    }

    private static Map<String, String> buildIllegalCharMap() {
        Map<String, String> map = new HashMap<>();
        map.put(".", "@@" + "period" + "@@");
        map.put("[", "@@" + "open-bracket" + "@@");
        map.put("]", "@@" + "close-bracket" + "@@");
        map.put("/", "@@" + "forward-slash" + "@@");
        map.put("$", "@@" + "dollar-sign" + "@@");
        map.put("#", "@@" + "hash" + "@@");
        return map;
    }

}
