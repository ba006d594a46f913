/*
 * Records the last page read for a book. On ACTION_LAST_PAGE it reads the AssetID and PageNumber
 * extras and finds the bookbag assets whose id matches. It sets each one's last accessed page as a
 * string and saves it for the last user through AssetUserDAO. The fields hold the intent, context
 * and action only for the current onReceive call.
 */
package com.brarolix.android.connected.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.landeto.cedmobile.app.AppConfig;
import com.landeto.cedmobile.model.dao.asset.AssetUserDAO;
import com.landeto.cedmobile.model.mob.AssetDetailWrapper;
import com.landeto.cedmobile.model.mob.Bookbag;

public class PageInfoReceiver extends BroadcastReceiver {
    private static final String LOG_TAG = "PageInfoReceiver";

    /** Hurix Actions **/
    public static final String ACTION_LAST_PAGE = "com.brarolix.android.connected.PageInfoReceiver.ACTION_LAST_PAGE";

    private Intent incomingIntent;
    private Context context;
    private String action;

    @Override
    public void onReceive(Context pContext, Intent pIntent) {

        context = pContext;
        incomingIntent = pIntent;
        action =  incomingIntent.getAction();
        Log.d(LOG_TAG, "Intent action: " + action);


        // Compared case-insensitively; a null action would throw here, outside the try.
        if(action.equalsIgnoreCase(ACTION_LAST_PAGE)){
            Bundle extras =  incomingIntent.getExtras();
            try {
                String assetID = extras.getString("AssetID");
                // getInt returns 0 when PageNumber is absent, so a missing page is saved as "0".
                int pageNum = extras.getInt("PageNumber");
                Log.d(LOG_TAG, "assetID and page: " + assetID + " " + pageNum);

                AssetUserDAO assetUserDAO = new AssetUserDAO(context);

                // Every matching asset in the returned list is updated, so duplicates are all
                // saved.
                for (AssetDetailWrapper asset : Bookbag.getBookBagAssets(assetID, context)) {
                    if (asset.asset.getiAtlasAsset().getAssetID().equals(assetID)) {
                        asset.asset.setLastAccessedPage(Integer.valueOf(pageNum).toString());
                        assetUserDAO.setLastAccessedPageByUserAndAsset(asset.asset, AppConfig.getLastUser());
                    }
                }

            } catch (Exception e) {
                // Any failure, such as null extras, is only logged, and assets not yet reached are
                // left unsaved.
                Log.e(LOG_TAG, LOG_TAG + " PageNumber error " + e.getMessage());
            }

        }

    }
}
