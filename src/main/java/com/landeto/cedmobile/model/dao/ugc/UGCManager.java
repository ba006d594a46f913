/*
 * Singleton entry point that forwards cache writes and lookups to UGCCacheDAO. Writes pass the
 * application context, while lookups pass the context as given.
 */
package com.landeto.cedmobile.model.dao.ugc;

import android.app.Activity;
import android.content.Context;

public class UGCManager {

	private Activity context;

	private static UGCManager instance;

	/**
	 * Creates the instance on the first call and returns that same instance afterwards.
	 */
	public static UGCManager getInstance() {

		if(instance == null)
			instance = new UGCManager();

		return instance;
	}

	public void addUGCToCache(Context context, String uniqueId, String ugcJson) {

		UGCCacheDAO.addUGCToCache(context.getApplicationContext(), uniqueId, ugcJson);
	}

	public String lookupUGCInCache(Context context, String uniqueId) {

		return UGCCacheDAO.lookupCachedUGC(context, uniqueId);
	}
}
