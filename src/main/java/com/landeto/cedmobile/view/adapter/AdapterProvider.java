/*
 * Supplies a list adapter built for a given object of type T.
 */
package com.landeto.cedmobile.view.adapter;

import android.widget.BaseAdapter;

public interface AdapterProvider<T> {
	public BaseAdapter getAdapter(T object);
}
