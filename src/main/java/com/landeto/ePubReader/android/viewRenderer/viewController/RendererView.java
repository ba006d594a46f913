/*
 * Declares what a renderer exposes: its hosting activity and a request to display the current
 * page.
 */
package com.landeto.ePubReader.android.viewRenderer.viewController;

import androidx.appcompat.app.AppCompatActivity;

public interface RendererView
{
    AppCompatActivity getActivity();
    void showCurrentPage();

}
