/*
 * Screen that shows one book's details inside a BookDetailFragment, with a toolbar whose up button
 * acts as back. On first creation it passes the book from its launch intent to the fragment; it
 * registers with the Otto bus in onCreate and unregisters in onDestroy, so its @Subscribe handlers
 * get download failure events only while it exists. Those handlers drop the failed item from the
 * downloading set kept by BaseDownloaderActivity and alert the user; orientation changes are
 * reported to Analytics.
 */
package com.landeto.cedmobile.view.activity;

import analytics.Analytics;
import analytics.AnalyticsDispatchEvent;
import analytics.AnalyticsEnums;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.widget.Toolbar;
import androidx.navigation.ActivityNavigator;

import com.landeto.cedmobile.R;
import com.landeto.cedmobile.model.mob.CEPBookVO;
import com.landeto.cedmobile.view.activity.base.BaseDownloaderActivity;
import com.landeto.cedmobile.view.fragment.bookbag.BookDetailFragment;
import com.landeto.downloaderlibrary.events.DownloadNoAccessEvent;
import com.landeto.downloaderlibrary.events.DownloadUnauthorizedEvent;
import com.landeto.downloaderlibrary.utils.BusProvider;
import com.squareup.otto.Subscribe;

import java.util.List;

public class BookDetailActivity extends BaseDownloaderActivity implements BookDetailFragment.BookDetailFragmentBinder {

    private static final String LOG_TAG = "BookDetailActivity";

    private List<CEPBookVO> mBooks;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_book_detail);

        // Must be matched by the unregister in onDestroy, otherwise the bus keeps a reference to
        // the finished activity and keeps calling its handlers.
        BusProvider.getInstance().getBus().register(this);

        final Toolbar toolbar = (Toolbar) findViewById(R.id.tool_bar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setIcon(R.drawable.logo_connected_new_2x);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // On recreation the fragment manager restores the existing fragment, so adding it again
        // here would stack a duplicate.
        if (savedInstanceState == null) {
            Bundle arguments = new Bundle();
            // The book is taken from the launch intent's "ARG_BOOK" extra and handed to the
            // fragment under the same key.
            arguments.putSerializable("ARG_BOOK", (CEPBookVO) getIntent().getSerializableExtra("ARG_BOOK"));
            BookDetailFragment fragment = new BookDetailFragment();
            fragment.setArguments(arguments);
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.book_detail_container, fragment, "BookDetailFragment")
                    .commit();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        // The up arrow goes through onBackPressed so it gets the same pop animation as the
        // hardware back key.
        if (android.R.id.home == menuItem.getItemId()) {
            onBackPressed();
            return true;
        } else {
            return super.onOptionsItemSelected(menuItem);
        }
    }


    // Otto Events
    @Subscribe
    public void onDownloadUnauthorizedEvent(DownloadUnauthorizedEvent downloadUnauthorizedEvent) {
        // Make sure that we are downloading it so that we can update the UI accordingly
        if (isDownloading(downloadUnauthorizedEvent.getIdentifier())) {
            removeFromDownloading(downloadUnauthorizedEvent.getIdentifier());
        }
        // Unlike the no-access handler, the alert here is shown even when the id was not in the
        // downloading set.
        alertUser(getString(R.string.alert_auth_error_title), getString(R.string.alert_auth_sso_error_body));
    }

    @Subscribe
    public void onDownloadNoAccessEvent(DownloadNoAccessEvent downloadNoAccessEvent) {
        // Make sure that we are downloading it so that we can update the UI accordingly
        if (isDownloading(downloadNoAccessEvent.getIdentifier())) {
            removeFromDownloading(downloadNoAccessEvent.getIdentifier());
            // This alert is shown only for items this activity was downloading, so no-access
            // events for other downloads stay silent.
            alertUser(getString(R.string.resource_unavailable_title), getString(R.string.resource_unavailable_msg));
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Applies the navigation pop animations as the pending transition of the finishing
        // activity, which has to happen after super.onBackPressed starts the finish.
        ActivityNavigator.applyPopAnimationsToPendingTransition(this);
    }

    @Override
    protected void onDestroy() {
        //Unregister from otto events
        BusProvider.getInstance().getBus().unregister(this);
        // Unregistering before super.onDestroy stops events from reaching an activity being torn
        // down.
        super.onDestroy();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Reads the orientation from the current resources rather than newConfig, and reports it
        // as "Landscape" or "Portrait".
        String orientation = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE ? "Landscape" : "Portrait";
        Analytics.trackEvent(new AnalyticsDispatchEvent(AnalyticsEnums.AnalyticsEvent.ORIENTATION_CHANGED, orientation, null));
    }

}
