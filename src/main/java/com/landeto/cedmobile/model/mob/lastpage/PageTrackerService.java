/*
 * Records the last read page of an asset on the IntentService worker thread. A caller sends an
 * intent with ACTION_SAVE_PAGE plus the asset id and page extras; onHandleIntent writes the pair
 * into the AssetHistory singleton, whose updateLastPage persists it to disk.
 */
package com.landeto.cedmobile.model.mob.lastpage;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

/**
 * Service for tracking the last read page of assets.
 */
public class PageTrackerService extends IntentService {

    private static final String LOG_TAG = "PageTrackerService";
    /**
     * Action and extra keys are prefixed with the full class name so they cannot clash with keys
     * used by other components.
     */
    public static final String ACTION_SAVE_PAGE = PageTrackerService.class.getName() + "ACTION_SAVE_PAGE";
    public static final String EXTRA_ASSET_ID = PageTrackerService.class.getName() + "EXTRA_SAVE_PAGE_ASSET_ID";
    public static final String EXTRA_PAGE_NUM = PageTrackerService.class.getName() + "PAGE_NUM";

    public PageTrackerService() {
        super("PageTrackerService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Intents carrying any other action are ignored.
        if (intent.getAction().equals(ACTION_SAVE_PAGE)) {
            String assetId = intent.getStringExtra(EXTRA_ASSET_ID);
            // A missing page extra falls back to 0, and that 0 is then stored as the last page.
            Integer pageNum = intent.getIntExtra(EXTRA_PAGE_NUM, 0);

            AssetHistory history = AssetHistory.getInstance();
            Log.i(LOG_TAG, "Updating page info for: " + assetId + " (" + pageNum + ")");
            history.updateLastPage(assetId, pageNum);
        }
    }
}
