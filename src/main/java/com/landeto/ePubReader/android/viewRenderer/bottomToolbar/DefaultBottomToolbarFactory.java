/*
 * Factory that gives each renderer view a DefaultBottomToolbar as its bottom toolbar.
 */
package com.landeto.ePubReader.android.viewRenderer.bottomToolbar;

import com.landeto.ePubReader.android.viewRenderer.viewController.RendererView;

public final class DefaultBottomToolbarFactory extends RendererViewBottomToolbarFactory {

    @Override
    public RendererViewBottomToolbar createBottomToolbar(RendererView view) {
        return new DefaultBottomToolbar(view);
    }
}
