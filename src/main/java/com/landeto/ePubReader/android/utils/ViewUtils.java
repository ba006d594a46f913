/*
 * Provides static screen-size helpers for an activity, and maps highlight colour names to colour
 * resources. The full-screen width and height come from the display's real metrics, which include
 * areas such as the system bars. The action-bar height comes from the activity's theme.
 */
package com.landeto.ePubReader.android.utils;

import android.app.Activity;
import android.util.DisplayMetrics;
import android.util.TypedValue;

import com.example.readerlib.R;

public class ViewUtils {

    public static int getFullScreenHeight(Activity activity) {
        return getRealMetrics(activity).heightPixels;
    }

    public static int getFullScreenWidth(Activity activity) {
        return getRealMetrics(activity).widthPixels;
    }

    public static int getActionBarHeight(Activity activity) {
        TypedValue tv = new TypedValue();
        // resolveAttribute returns false when the theme defines no actionBarSize, and the method
        // then returns 0. A resolved value is converted to pixels with the display density: 56dp
        // at density 2.0 gives 112.
        if (activity.getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true)) {
            return TypedValue.complexToDimensionPixelSize(tv.data, activity.getResources().getDisplayMetrics());
        }
        return 0;
    }

    private static DisplayMetrics getRealMetrics(Activity activity) {
        DisplayMetrics metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getRealMetrics(metrics);
        return metrics;
    }

    /**
     * The highlight colour names that annotations carry ("yellow-highlight", ...).
     */
    public static class HighlightColors {

        /**
         * Any name other than the three checked, including null, falls back to yellow. The
         * comparisons are exact and case-sensitive, so "Green-highlight" also gives yellow.
         */
        public static int toResourceId(String colorName) {
            if ("green-highlight".equals(colorName)) {
                return R.color.highlight_green;
            } else if ("blue-highlight".equals(colorName)) {
                return R.color.highlight_blue;
            } else if ("pink-highlight".equals(colorName)) {
                return R.color.highlight_pink;
            }
            return R.color.highlight_yellow;
        }
    }
}
