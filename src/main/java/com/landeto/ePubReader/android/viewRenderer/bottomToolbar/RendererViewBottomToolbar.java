/*
 * Base class for a renderer view's bottom toolbar. It holds the view, the view's activity captured
 * once at construction, and the root view a subclass inflates. Subclasses must call
 * setInflatedStub during setUpToolbar, because getLocationOnScreen and setVisibility both act on
 * that root. The abstract methods are the lifecycle and progress callbacks each toolbar must
 * handle.
 */
package com.landeto.ePubReader.android.viewRenderer.bottomToolbar;

import android.view.View;
import android.view.ViewStub;

import androidx.appcompat.app.AppCompatActivity;

import com.landeto.ePubReader.android.viewRenderer.viewController.RendererView;

public abstract class RendererViewBottomToolbar {

    private final AppCompatActivity mActivity;
    private final RendererView mView;

    private View mInflatedStub;

    public RendererViewBottomToolbar(RendererView view) {
        mView = view;
        // Read once here, so the view must already have its activity when the toolbar is built.
        mActivity = view.getActivity();
    }

    protected RendererView getView() {
        return mView;
    }

    protected AppCompatActivity getActivity() {
        return mActivity;
    }

    protected void setInflatedStub(View inflatedStub) {
        mInflatedStub = inflatedStub;
    }

    public void getLocationOnScreen(int[] location) {
        mInflatedStub.getLocationOnScreen(location);
    }

    public void setVisibility(int visibility) {
        mInflatedStub.setVisibility(visibility);
    }

    public abstract void setUpToolbar(ViewStub stub);

    public abstract void updateProgress();

    public abstract void onDestroy();

    public abstract void onLinkDownloadedEvent();

    public abstract void onSeekBarEntryAdded();
}
