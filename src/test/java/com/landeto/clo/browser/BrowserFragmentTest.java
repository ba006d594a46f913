/*
 * Checks two things about the browser fragment. First, it loads the URL it receives as a
 * serialized LoadExternalUrlEvent argument into its WebView. Second, its open-external menu item
 * hands the same URL to another app through an ACTION_VIEW intent. The fragment is committed
 * synchronously into an AppCompatActivity, and the WebView and activity shadows record the loaded
 * URL and the started intent.
 */
package com.landeto.clo.browser;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatActivity;

import com.landeto.clo.R;
import com.landeto.otto.event.LoadExternalUrlEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class BrowserFragmentTest {

    @Test
    public void loadsTheLinkAndOpensItOutside() {
        ActivityController<AppCompatActivity> controller = Robolectric.buildActivity(AppCompatActivity.class);
        // The AppCompat theme is set on the activity before setup(), since AppCompat widgets need
        // such a theme when the activity is created.
        controller.get().setTheme(androidx.appcompat.R.style.Theme_AppCompat_Light_DarkActionBar);
        AppCompatActivity activity = controller.setup().get();
        String url = "http://localhost/help.html";

        BrowserFragment fragment = new BrowserFragment();
        Bundle args = new Bundle();
        args.putSerializable(BrowserFragment.ARG_LOAD_EXTERNAL_URL_EVENT, new LoadExternalUrlEvent(url));
        fragment.setArguments(args);
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();

        WebView webView = fragment.getView().findViewById(R.id.clo_browser_webview);
        assertEquals(url, shadowOf(webView).getLastLoadedUrl());
        // Selects the item directly with a RoboMenuItem carrying only the menu id, so no options
        // menu has to be inflated or shown.
        fragment.onOptionsItemSelected(new RoboMenuItem(R.id.open_external));
        Intent external = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, external.getAction());
        assertEquals(url, external.getDataString());
    }
}
