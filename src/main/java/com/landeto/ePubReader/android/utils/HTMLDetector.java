package com.landeto.ePubReader.android.utils;

import java.util.regex.Pattern;

/**
 * Tells markup from plain text (credits and captions may be either).
 */
public class HTMLDetector {

    /**
     * Needs an opening, self-closing or closing tag, or a character entity. A bare "<" as in "a <
     * b" stays plain text, and so does null.
     */
    private static final Pattern HTML_PATTERN = Pattern.compile(
            "<\\s*[a-zA-Z][a-zA-Z0-9]*(\\s[^>]*)?/?\\s*>|</\\s*[a-zA-Z][a-zA-Z0-9]*\\s*>|&(#\\d+|#x[0-9a-fA-F]+|[a-zA-Z]+);");

    public static boolean isHtml(String text) {
        return text != null && HTML_PATTERN.matcher(text).find();
    }
}
