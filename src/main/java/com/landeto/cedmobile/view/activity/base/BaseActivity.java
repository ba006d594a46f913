/*
 * Abstract AppCompatActivity base whose one helper copies a wrapper's status onto the wrapper
 * Bookbag holds for the same asset, if the wrapper has an asset and Bookbag has an entry.
 */
package com.landeto.cedmobile.view.activity.base;

import androidx.appcompat.app.AppCompatActivity;

import com.landeto.cedmobile.model.mob.AssetDetailWrapper;
import com.landeto.cedmobile.model.mob.Bookbag;

public abstract class BaseActivity extends AppCompatActivity {
    private static final String LOG_TAG = "BaseActivity";

    private static void syncBookStatusWithBookbag(AssetDetailWrapper wrapper) {
        if(wrapper.asset!=null && Bookbag.getWrapper(wrapper.asset)!=null)
            Bookbag.getWrapper(wrapper.asset).setStatus(wrapper.getStatus());
    }
}
