/*
 * Holds the shared names and setup calls for the bookbag sync. These are the broadcast action and
 * extra key that SyncAdapter uses to announce assets needing updates, and, in Book, the content
 * authority and URI that are synced. Book.initialize sets an account up for automatic and hourly
 * periodic syncs, and Book.syncNow asks for an immediate one. When no account exists, that failure
 * goes to the event bus as an OnAuthFailed event through reportErrorToBus.
 */
package com.landeto.cedmobile.controller.io.net.iatlas.sync.adapter;

import android.accounts.Account;
import android.content.ContentResolver;
import android.content.Context;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.landeto.cedmobile.app.App;
import com.landeto.cedmobile.controller.io.net.iatlas.sync.accounts.AccountUtil;
import com.landeto.cedmobile.controller.receivers.OnAuthFailed;
import com.landeto.cedmobile.controller.util.DevUtil;
import com.landeto.cedmobile.model.exception.NoRegisteredUserException;
import com.landeto.downloaderlibrary.utils.BusProvider;

public class SyncUtils {

    private static final String LOG_TAG = "SyncUtils";

    public static IntentFilter getBookUpdateIntentFilter() {
        return new IntentFilter(BOOK_UPDATE_ACTION);
    }

    public final static String BOOK_UPDATE_ACTION = "com.landeto.cedmobile.controller.io.net.iatlas.sync.adapter.bookupdate";
    public final static String ASSETS_TO_UPDATE_KEY = "ASSETS_TO_UPDATE_KEY";

    public static class Book {
        private static final String LOG_TAG = "SyncUtils.Book";

        private static final long SYNC_FREQUENCY = 60 * 60; // 1 hour (in seconds)
        private static final String CONTENT_AUTHORITY = "com.landeto.cedmobile.controller.net.iatlas.sync.provider";

        // Path of the bookbag content under the provider
        private static final String PATH_BOOKBAG = "bookbag";

        // Base URI of the sync adapter's content provider
        public static final Uri BASE_CONTENT_URI = Uri.parse("content://" + CONTENT_AUTHORITY);
        public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon().appendPath(PATH_BOOKBAG).build();

        /**
         * Helper method to have the sync adapter sync immediately
         */
        public static void syncNow() {
            final Bundle bundle = new Bundle();
            // MANUAL makes the framework ignore the account's sync settings and backoff, and
            // EXPEDITED moves the request to the front of the sync queue.
            bundle.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true);
            bundle.putBoolean(ContentResolver.SYNC_EXTRAS_EXPEDITED, true);
            try {
                ContentResolver.requestSync(AccountUtil.getAccount(), CONTENT_AUTHORITY, bundle);
            } catch (NoRegisteredUserException e) {
                reportErrorToBus(App.getContext(), "No Registered User");
                DevUtil.logE(e);
            }
        }

        /**
         * Initialize the sync adapter
         */
        public static void initialize(Account account) {
            // Marks the account as syncable for the authority, turns on automatic sync, and
            // schedules the periodic run. Periodic syncs only run while the first two settings are
            // on.
            ContentResolver.setIsSyncable(account, CONTENT_AUTHORITY, 1);
            ContentResolver.setSyncAutomatically(account, CONTENT_AUTHORITY, true);
            ContentResolver.addPeriodicSync(account, CONTENT_AUTHORITY, new Bundle(), SYNC_FREQUENCY);
        }
    }

    /**
     * Logs the message and posts it to the shared bus as an OnAuthFailed event, for whatever
     * subscribes to that event.
     */
    public static void reportErrorToBus(Context context, String errorMessage) {
        Log.e(LOG_TAG, "[reportErrorToBus] reporting error to bus: " + errorMessage);
        BusProvider.getInstance().postEventToBus(new OnAuthFailed(errorMessage));
    }
}
