/*
 * Holds the authentication fields for one user and book: a prefixed user id, the roles, the book
 * id as context id, and the fixed context label "epub".
 */
package com.landeto.ePubReader.android.models;

public class FBAuthFields {
    private String uid;
    private String roles;
    private String context_id;
    private String context_label;

    public FBAuthFields(String userId, String roles, String bookId){
        // FirebaseContext passes a user id that has already been through sanitizePathValue; "42"
        // becomes "user:42".
        this.uid = "user:"+userId;
        this.roles = roles;
        this.context_id = bookId;
        this.context_label = "epub";
    }

    public String getUid() {
        return uid;
    }

    public String getRoles() {
        return roles;
    }

    public String getContext_id() {
        return context_id;
    }

    public String getContext_label() {
        return context_label;
    }
}
