/*
 * Wraps a string-keyed map, as filled by JSON parsing, with typed accessors for annotation
 * properties. Each value is read through toString, so non-string values still come back as text.
 */
package com.landeto.ePubReader.android.models.gson;

import android.text.TextUtils;

import java.util.HashMap;

public class Annotation extends HashMap<String, Object> {

    private String getPropAsString(String key) {
        Object value = this.get(key);
        // A missing key or a null value yields null rather than the text "null".
        return value != null ? value.toString() : null;
    }

    public String getNote() {
        return getPropAsString(ANNOTATION_KEYS.NOTE_KEY);
    }

    public String getText() {
        return getPropAsString(ANNOTATION_KEYS.TEXT_KEY);
    }

    public String getColor() {
        return getPropAsString(ANNOTATION_KEYS.COLOR_KEY);
    }

    public String getPlacemark() {
        return getPropAsString(ANNOTATION_KEYS.PLACEMARK_KEY);
    }

    public boolean isHighlighted() {
        String isHighlighted = getPropAsString(ANNOTATION_KEYS.IS_HIGHLIGHTED_KEY);

        if (TextUtils.isEmpty(isHighlighted)) {
            return false;
        } else {
            // Accepts "true" in any letter case, whether it is stored as a string or as a Boolean,
            // since Boolean.toString gives "true". A missing, empty or any other value gives
            // false.
            return isHighlighted.equalsIgnoreCase("true");
        }
    }

    public boolean hasPlacemark() {
        return !TextUtils.isEmpty(getPlacemark());
    }

    public boolean hasNote() {
        return !TextUtils.isEmpty(getNote());
    }

    /**
     * Map keys that the accessors above read.
     */
    interface ANNOTATION_KEYS {
        String TEXT_KEY = "text";
        String NOTE_KEY = "note";
        String COLOR_KEY = "color";
        String PLACEMARK_KEY = "placemarkText";
        String IS_HIGHLIGHTED_KEY = "highlight";
    }
}
