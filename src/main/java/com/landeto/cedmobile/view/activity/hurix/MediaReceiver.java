/*
 * Receives broadcasts and checks whether the action is the open-media action.
 */
package com.landeto.cedmobile.view.activity.hurix;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class MediaReceiver extends BroadcastReceiver {
    private static final String LOG_TAG = "MediaReceiver";
    /**
     * Public extra key names shared with the code that sends these broadcasts.
     */
    public static final String RESOURCE_ASSET = "RESOURCE_ASSET";
    public static final String ASSOCIATED_BOOK_ID = "ASSOCIATED_BOOK_ID";
    @Override
    public void onReceive(Context context, Intent newIntent) {

        String action = newIntent.getAction();

        // The match ignores case, so an action differing only in letter case still matches.
        if (action.equalsIgnoreCase("com.brarolix.android.connected.MediaReceiver.ACTION_OPEN_MEDIA")) {
        }
    }
}
