/*
 * Concrete ePub reader that turns on JavaScript, acts as the data source for its modules and ties
 * them to the fragment lifecycle. Modules join through addModule and are closed on detach; the
 * fragment listens on the event bus only between onResume and onPause, and forwards configuration
 * changes to it.
 */
package com.landeto.clo.player.fragment;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatActivity;

import com.landeto.clo.player.api.module.EPubModule;
import com.landeto.clo.player.api.module.EPubModuleDataSource;
import com.landeto.otto.EventBus;
import com.landeto.otto.event.ConfigurationChangedEvent;

import nl.siegmann.epublib.domain.Book;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Read an ePub
 */
public class MHEEPubReaderFragment extends AbstractEpubReaderFragment implements EPubModuleDataSource {

    public static final String FRAGMENT_TAG = "MHEEPubReaderFragment";
    private static final Logger log = LoggerFactory.getLogger(MHEEPubReaderFragment.class);

    public static class ARGS {
        private static final String FQN = "com.landeto.clo.player2.fragment.MheEpubReaderFragment.ARGS";
        /**
         * Argument key read in onViewCreated for the first URL; it is the FQN string with
         * DESTINATION appended directly.
         */
        public static final String DESTINATION = FQN + "DESTINATION";

        public static final String LARGE_TRANSACTION_ARGS = "largeTransactionArguments";

    }

    public MHEEPubReaderFragment() { }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        setHasOptionsMenu(true);
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onAttach(Activity activity) {

        super.onAttach(activity);
    }

    @Override
    public void onDetach() {

        // Each registered module is closed before the base detach runs.
        for (EPubModule module : modules) {
            module.close();
        }
        super.onDetach();
    }

    @Override
    public void onResume() {

        super.onResume();
        // Paired with unregister in onPause, so bus events reach this fragment only while it is
        // resumed.
        EventBus.getInstance().register(this);

        ((AppCompatActivity)getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public void onPause() {
        EventBus.getInstance().unregister(this);
        super.onPause();
    }


    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // The event is posted before the base class handles the change.
        EventBus.getInstance().post(new ConfigurationChangedEvent(newConfig));
        super.onConfigurationChanged(newConfig);
    }

    /**
     * The module gets this fragment as data source even when the set already holds an equal module
     * and false is returned. Call it before onCreateView, since only modules present then are
     * bound as JavaScript interfaces.
     */
    public final boolean addModule(EPubModule module) {
        module.setDataSource(this);
        return modules.add(module);
    }

            /**
             * Null until onCreateView has initialized the views.
             */
            @Override
            public final WebView getWebView() {
                return views.ePubView;
            }

            @Override
    public final Book getBook() {
        return getDataSource().getBook();
    }

    /**
     * Returns the container, not the peek view placed inside it.
     */
    @Override
    public View getPreviousPeekAView() {
        return views.topPeekAViewContainer;
    }

    @Override
    public View getNextPeekAView() {
        return views.bottomPeekAViewContainer;
    }

    @Override
    protected void onInitializeWebViewSettings(WebSettings settings) {
        // enable javascript
        settings.setJavaScriptEnabled(true);
    }



}
