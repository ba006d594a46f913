/*
 * Retrofit string body whose only change is to report an application/json MIME type to the server.
 */
package com.landeto.cedmobile.heurixUGC.models;

import retrofit.mime.TypedString;

public class TypedJsonString extends TypedString {

    // Constructor
    public TypedJsonString(String body) {
        super(body);
    }

    // Overrides Mime Type
    @Override public String mimeType() {
        return "application/json";
    }
}
