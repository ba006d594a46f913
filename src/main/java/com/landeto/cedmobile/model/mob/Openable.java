package com.landeto.cedmobile.model.mob;

import android.app.Activity;

/**
 * Something that can be opened from an Activity.
 *
 */
public interface Openable
{
	/**
	 * Called with the Activity that does the opening.
	 */
	void open(Activity activity);
}
