/*
 * Singleton that keeps the reader's last location both in local preferences and in a Firebase node
 * at the book's state URL. checkCloudForLocationUpdates attaches a value listener for three
 * seconds and keeps the latest non-empty cloud value. If one arrived, it then posts a
 * ShowWhereILeftEvent through the inherited bus poster. While that window is open, isInDelay makes
 * setLastLocation ignore new locations, so neither stored value is overwritten before the cloud
 * value is reported. destroy drops the reference and the singleton, so the next getInstance builds
 * them again.
 */
package com.landeto.ePubReader.android.viewRenderer.utils;

import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import com.firebase.client.DataSnapshot;
import com.firebase.client.Firebase;
import com.firebase.client.FirebaseError;
import com.firebase.client.ValueEventListener;
import com.landeto.ePubReader.android.events.ShowWhereILeftEvent;
import com.landeto.ePubReader.android.internal.ReaderCore;
import com.landeto.ePubReader.android.internal.ReaderPreferencesMgr;
import com.landeto.ePubReader.android.utils.UIThreadEvtPoster;

/**
 * Singleton class. manages the local storage, cloud storage, and figuring out the newest location
 * 
 *
 */
public class LastReadLocationMgr extends UIThreadEvtPoster {
	
    private static LastReadLocationMgr mInstance;
    private Firebase locationFirebaseRef;
    /** Delay to remove listeners after XX milliseconds. */
    private static final long LISTENER_REMOVAL_DELAY_MILLIS = 3000l;
    /**
     * True from the moment the cloud listener is attached until the delayed removal runs.
     */
    private boolean isInDelay = false;
    private static final String TAG = LastReadLocationMgr.class
    		.getSimpleName();
    
    public static LastReadLocationMgr getInstance() {
        if (mInstance == null) {
            mInstance = new LastReadLocationMgr();
        }
        return mInstance;
    }
    
    private LastReadLocationMgr() {
    	// May be null when no book or Firebase context is loaded yet; checkCloudForLocationUpdates
    	// creates it on demand.
    	locationFirebaseRef = createLocationFirebaseRef();
    }
    
    /**
     * Returns null unless a core, a book and a Firebase context all exist; the URL is the
     * context's state URL with a trailing slash.
     */
    private Firebase createLocationFirebaseRef(){
		StringBuilder firebaseUrlSb = new StringBuilder();        
		if (ReaderCore.getInstance() != null
				&& ReaderCore.getInstance().getBook() != null
				&& ReaderCore.getInstance().getBook().getFirebaseContext() != null)
		{
			firebaseUrlSb.append(ReaderCore.getInstance().getBook().getFirebaseContext().getStateUrlString()).append("/");
			return new Firebase(firebaseUrlSb.toString()); 
		}
		return null;
    }

    

	/**
	 * Gets the cloud value of last location without changing the local value
	 */
	public void checkCloudForLocationUpdates(){
		// A one-element array lets the anonymous listener and the delayed runnable share a value
		// that a final local could not change.
		final String[] finalLastLocationCloud = new String[1];
		final ValueEventListener lastLocationUpdatesEventListener = new ValueEventListener() {

			@Override
			public void onDataChange(DataSnapshot dataSnapshot) {
				if (dataSnapshot != null) {
					String lastLocationCloud = (String) dataSnapshot.getValue();
					// On the first callback the stored value is null, and equalsIgnoreCase returns
					// false for null, so the first non-empty value is kept.
					if (!TextUtils.isEmpty(lastLocationCloud)  && (!lastLocationCloud.equalsIgnoreCase(finalLastLocationCloud[0]))){
						finalLastLocationCloud[0] = lastLocationCloud;
					}
				}
			}
			@Override
			public void onCancelled(FirebaseError firebaseError) {
				Log.e(TAG, "onCancelled() invoked");
			}
		};
		// Tries again to create the reference, since a book may have been loaded after
		// construction; with no book the method returns without checking.
		if (locationFirebaseRef == null) {
			locationFirebaseRef = createLocationFirebaseRef();
			if (locationFirebaseRef == null) {
				return;
			}
		}
		isInDelay = true;
		locationFirebaseRef.addValueEventListener(lastLocationUpdatesEventListener);
		locationFirebaseRef.keepSynced(true);
		
		// remove the listener after a delay and report the latest cloud value
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				if (locationFirebaseRef != null ) {
					locationFirebaseRef.removeEventListener(lastLocationUpdatesEventListener);
					if (!TextUtils.isEmpty(finalLastLocationCloud[0])) {
						ShowWhereILeftEvent evt = new ShowWhereILeftEvent(finalLastLocationCloud[0]);
						LastReadLocationMgr.this.postEventToBus(evt);
					}
				}
				isInDelay = false;
			}
		}, LastReadLocationMgr.LISTENER_REMOVAL_DELAY_MILLIS);
	}

    
    public static void destroy() {
    	if (mInstance != null) {
    		mInstance.clearLocationFirebaseRef();
        	mInstance.handler = null;
    		mInstance = null;
    	}
    }
    
    private void clearLocationFirebaseRef() {
    	if (locationFirebaseRef != null) {
    		locationFirebaseRef.onDisconnect();
    		locationFirebaseRef = null;
    	}
    	
	}

	public String getLastLocationLocal(){
    	return ReaderPreferencesMgr.getInstance().getLastLocationLocal();    	
    }

    
	/**
	 * Empty locations are ignored. The Firebase write runs on its own thread, and any exception it
	 * throws is only printed.
	 */
	public void setLastLocation(final String lastLoc){
    	
    	if (!isInDelay && !TextUtils.isEmpty(lastLoc)){  
    		
    		LastReadLocationMgr.getInstance();    		
    		if (locationFirebaseRef != null) {
    			new Thread(new Runnable() {
    				
    				@Override
    				public void run() {
    					try {
    						LastReadLocationMgr.this.locationFirebaseRef.setValue(lastLoc);
    					} catch (Exception e){
    						e.printStackTrace();
    					}
    					
    				}
    			}).start();
    		}
    		//always set the local value
        	ReaderPreferencesMgr.getInstance().setLastLocationLocal(lastLoc);        	
    	}
    }
}
