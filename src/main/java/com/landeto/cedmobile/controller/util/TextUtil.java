/*
 * Lower-cases the string and upper-cases its first character in the default locale, e.g. "hELLO
 * wORLD" becomes "Hello world"; empty input stays empty.
 */
package com.landeto.cedmobile.controller.util;

import java.util.Locale;

public class TextUtil {

    public static String setCaseForDisplay(String str) {
        String result;

        if (str.length() < 1) {
            result = "";
        } else {
            str = str.toLowerCase(Locale.getDefault());
            result = str.substring(0, 1).toUpperCase(Locale.getDefault()) + str.substring(1);
        }

        return result;
    }

}
