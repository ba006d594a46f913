/*
 * Serializable abstract factory that creates the bottom toolbar for a given renderer view.
 */
package com.landeto.ePubReader.android.viewRenderer.bottomToolbar;

import com.landeto.ePubReader.android.viewRenderer.viewController.RendererView;

import java.io.Serializable;

public abstract class RendererViewBottomToolbarFactory implements Serializable {
    public abstract RendererViewBottomToolbar createBottomToolbar(RendererView view);
}
