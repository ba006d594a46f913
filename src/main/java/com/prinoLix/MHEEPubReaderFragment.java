/*
 * Shows EPUB chapters in a WebView and turns bus events into JavaScript calls on the page. It also
 * keeps one set of Firebase annotation listeners per page and drives the audio-sync media overlay.
 * loadUrlWithCheck runs on resume and when a data-source transaction finishes.
 * onPageStartedLoading rebuilds the Firebase listeners, and each page-finished event re-evaluates
 * the media overlay. MediaSyncManager events highlight the playing elements and can advance to the
 * next page with playback continuing. The JavaScript executor is created lazily and dropped in
 * onDestroyView, while two flags decide when a prepared player starts on its own.
 */
package com.prinoLix;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.prinoLix.datasource.MHEEPubReaderInfiniteScrollDataSource;
import com.prinoLix.events.OnPageFinishedLoading;
import com.example.readerlib.R;
import com.firebase.client.DataSnapshot;
import com.firebase.client.FirebaseError;
import com.firebase.client.ValueEventListener;
import com.google.gson.Gson;
import com.landeto.ePubReader.android.audioSync.core.MediaSyncManager;
import com.landeto.ePubReader.android.audioSync.events.InitializeJavaScriptListenersForAudioSync;
import com.landeto.ePubReader.android.audioSync.events.OnCurrentMediaSeqParPlayFinished;
import com.landeto.ePubReader.android.audioSync.events.OnCurrentMediaSeqPlayFinished;
import com.landeto.ePubReader.android.audioSync.events.OnCurrentMediaSeqPlayStarted;
import com.landeto.ePubReader.android.audioSync.events.OnMediaPlayerPreparationComplete;
import com.landeto.ePubReader.android.audioSync.events.OnUpdateMediaSyncButtonUI;
import com.landeto.ePubReader.android.events.AsyncReturnLocationRespEvent;
import com.landeto.ePubReader.android.events.DismissJSContextMenuEvent;
import com.landeto.ePubReader.android.events.LinkDownloadCompletedWithFragOpenEvent;
import com.landeto.ePubReader.android.events.OnWebViewScaleToHeightOrWidthEvent;
import com.landeto.ePubReader.android.events.ScreenViewEvent;
import com.landeto.ePubReader.android.events.ShowJSContextMenuEvent;
import com.landeto.ePubReader.android.firebase.FirebaseListenerContainer;
import com.landeto.ePubReader.android.internal.EpubNavigationHelper;
import com.landeto.ePubReader.android.internal.ReaderCore;
import com.landeto.ePubReader.android.models.Book;
import com.landeto.ePubReader.android.models.DataSourceContainer;
import com.landeto.ePubReader.android.models.FirebaseContext;
import com.landeto.ePubReader.android.nativeGlue.NativeGlue;
import com.landeto.ePubReader.android.toc.events.TocItemClickedEvent;
import com.landeto.ePubReader.android.utils.BusProvider;
import com.landeto.ePubReader.android.utils.JSUtils;
import com.landeto.ePubReader.android.viewRenderer.utils.AnnotationsPopupManager;
import com.landeto.ePubReader.android.viewRenderer.utils.JavaScriptExecutor;
import com.landeto.ePubReader.android.viewRenderer.utils.WebViewJSExecutor;
import com.mikhaellopez.circularprogressbar.CircularProgressBar;
import com.squareup.otto.Subscribe;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class MHEEPubReaderFragment extends AbstractEpubReaderFragment implements EPubModuleDataSource {

    /**
     * Used as the log tag for every Log call in this class.
     */
    public static final String FRAGMENT_TAG = "MHEEPubReaderFragment";
    /**
     * Set true in onCreate; while true, onMediaPlayerPreparationComplete starts playback as soon
     * as the player is prepared, whatever the autoplay flag says.
     */
    private boolean isThisFirstPageOfMediaSyncEpub;
    /**
     * Starts false and becomes true only after a finished media sequence successfully navigates to
     * the next page, so the next page's overlay setup and player preparation resume playback.
     */
    private boolean shouldAutoPlayMediaSyncOnThisPage;
    /**
     * Bound to the current WebView by getJavaScriptExecutor and set to null in onDestroyView, so a
     * recreated view gets a new executor.
     */
    private JavaScriptExecutor javaScriptExecutor;
    /**
     * Replaced on every page start by setupFirebaseListeners and torn down in onDestroyView; its
     * annotation and widget subscribers stay registered on the bus in between.
     */
    private FirebaseListenerContainer listenerContainer;

    /**
     * Overlay toggle: while playing it does a full stop (JS listeners, highlight and manager
     * reset) rather than a pause; otherwise it asks the manager to play. Until setupMediaOverlay
     * has created a manager, taps do nothing.
     */
    private View.OnClickListener mediaOverLayButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(final View v) {
            if (mediaSyncManager != null) {
                if (mediaSyncManager.getState() ==
                        MediaSyncManager.State.PLAYING) {
                    stopAndResetAudioSync();
                } else {
                    mediaSyncManager.requestPlaying();
                }
            }
        }
    };

    /**
     * Play/pause button: the icon is swapped at once to show what the next tap will do, a play
     * icon after pausing and a pause icon after requesting playback.
     */
    private View.OnClickListener playPauseButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(final View v) {
            if (mediaSyncManager != null) {

                if (mediaSyncManager.getState() ==
                        MediaSyncManager.State.PLAYING) {
                    mediaSyncManager.requestPause();
                    views.mediaOverLayPlayPauseButton.setImageDrawable(
                            ContextCompat.getDrawable(getContext(), R.drawable.audio_sync_play));
                } else {
                    mediaSyncManager.requestPlaying();
                    views.mediaOverLayPlayPauseButton.setImageDrawable(
                            ContextCompat.getDrawable(getContext(), R.drawable.audio_sync_pause));
                }
            }
        }
    };


    /**
     * Both flags are set before super.onCreate, so a new fragment starts with autoplay off and
     * treats its first media-synced page as the first.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        setHasOptionsMenu(true);
        shouldAutoPlayMediaSyncOnThisPage = false;
        isThisFirstPageOfMediaSyncEpub = true;
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume; loadUrlWithCheck skips loading when the WebView already shows the
        // current href, so resuming does not reload the same chapter.
        loadUrlWithCheck();
        BusProvider.post(new ScreenViewEvent(ScreenViewEvent.ScreenName.READER_VIEW));
    }

    @Override
    public void onDestroyView() {
        // Undoes the bus registration made in setupFirebaseListeners and stops Firebase callbacks
        // before the base class tears the view down.
        if (listenerContainer != null) {
            BusProvider.unregister(listenerContainer.getAnnotationListener().getEventSubscriber());
            BusProvider.unregister(listenerContainer.getWidgetListener().getEventSubscriber());
            listenerContainer.stopListeningForFirebaseEvents();
        }

        // Cleared so that the first getJavaScriptExecutor call after the view is recreated binds
        // to the new WebView, not the destroyed one.
        javaScriptExecutor = null;
        super.onDestroyView();
    }

    /**
     * Runs at each page start. It removes the previous container (Firebase first, then the bus),
     * resets the book's Firebase context and builds a new container keyed by the current CFI
     * reference, so only one set of listeners is active at a time.
     */
    private void setupFirebaseListeners() {
        //remove old firebase listeners
        if (listenerContainer != null) {
            listenerContainer.stopListeningForFirebaseEvents();
            BusProvider.unregister(listenerContainer.getAnnotationListener().getEventSubscriber());
            BusProvider.unregister(listenerContainer.getWidgetListener().getEventSubscriber());
            listenerContainer = null;
        }

        final Book book = ReaderCore.getInstance().getBook();
        // The reset comes before getFirebaseContext, so the container receives the freshly reset
        // context.
        book.resetFireBaseContext();
        final FirebaseContext firebaseCtx = book.getFirebaseContext();

        //setup firebase listeners which listen for changes to this epub book

        long cfiRef = EpubNavigationHelper.getInstance().getCurrentCfiRef();
        // The value listener pushes each snapshot into the page's annotation module and then
        // reapplies the search highlight; onCancelled only logs.
        listenerContainer = FirebaseListenerContainer.getInstance(cfiRef, null, firebaseCtx, new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                //if there's no data provided, don't bother invoking the update
                if (snapshot == null) {
                    return;
                }

                // Each guard logs and returns without touching the page; the isListening check
                // drops callbacks that arrive after the handler has stopped listening.
                if (listenerContainer.getAnnotationListener() == null) {
                    Log.e(FRAGMENT_TAG, "Null annotation listener encountered");
                    return;
                }

                if (listenerContainer.getAnnotationListener().getFirebaseHandler() == null) {
                    Log.e(FRAGMENT_TAG, "Null annotation listener firebase handler instance encountered");
                    return;
                }

                if (!listenerContainer.getAnnotationListener().getFirebaseHandler().isListening()) {
                    Log.e(FRAGMENT_TAG, "Value Listener Invoked while handler is not listening");
                    return;
                }

                // Gson turns the snapshot's generic value into a JSON string so it can be rebuilt
                // as a JSONObject; if that value is not a JSON object, the JSONException is caught
                // and only the search highlight call below runs.
                final String jsonVal = new Gson().toJson(snapshot.getValue());

                //data in a JS compatible wrapper
                try {
                    final JSONObject jsonObject = new JSONObject(jsonVal);
                    getJavaScriptExecutor().executeJS(
                            JSUtils.buildJSCall("window.AnnotationModule.updateAnnotations", jsonObject), null);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // Runs even when the annotation update failed, so search highlighting is reapplied
                // after annotations repaint.
                getJavaScriptExecutor().executeJS(JSUtils.buildJSCall("window.SearchModule.highlightSearchTerm"), null);
            }

            @Override
            public void onCancelled(FirebaseError firebaseError) {
                //simply log the cancellation
                Log.d(FRAGMENT_TAG, "onCancelled: " + firebaseError.getMessage());
            }
        }, getJavaScriptExecutor());
        // Both subscribers are registered only after the container exists, matching the unregister
        // calls at teardown and in the next rebuild.
        BusProvider.register(listenerContainer.getAnnotationListener().getEventSubscriber());
        BusProvider.register(listenerContainer.getWidgetListener().getEventSubscriber());
    }

    /**
     * The overlay class name comes from NativeGlue for the open container, so the JS removes
     * exactly the class that addAudioHighlight applied.
     */
    private void removeAudioSyncHighlight() {
        final String ele = NativeGlue.getMediaOverlayClass(ReaderCore.getInstance()
                .getContainerRef());
        executeJavaScript(JSUtils.buildJSCall("window.AudioSyncModule.removeAudioHighlight", ele));
    }

    /**
     * Removes every click listener that onInitJSListenersEvent attached to audio-synced elements.
     */
    private void removeAudioListeners() {
        executeJavaScript(JSUtils.buildJSCall("window.AudioSyncModule.clearAllElementsOfListening"));
    }

    /**
     * we need to check
     * 1) if any chapter is available and the book has a current data source
     * 2) if current page url already matches the current href
     * 3) if url is empty i.e. if no nav event is fired yet or
     * a chapter with no or blank href reference is parsed
     */
    private void loadUrlWithCheck() {
        // Shows the cover background when there is nothing to load or the WebView already shows
        // the current href; otherwise it blanks the background and loads the href. The chapter,
        // href and data-source tests come first, so the URL comparison runs only when there is a
        // real href to compare.
        if (!ReaderCore.getInstance().getBook().isAnyChapterAvailable() ||
                TextUtils.isEmpty(EpubNavigationHelper.getInstance().getCurrentRelativeHref()) ||
                ReaderCore.getInstance().getBook().getCurrentDataSource() == null ||
                TextUtils.equals(views.ePubView.getUrl(),
                        EpubNavigationHelper.getInstance().getCurrentRelativeHref())) {
            setCoverBackground();
        } else {
            setBlankBackground();
            views.ePubView.loadUrl(EpubNavigationHelper.getInstance().getCurrentRelativeHref());
        }
    }

    /**
     * Callers rely on a WebView existing, because getJavaScriptExecutor returns null when there is
     * neither a cached executor nor a WebView.
     */
    private void executeJavaScript(final String jsCall) {
        getJavaScriptExecutor().executeJS(jsCall, null);
    }

    /**
     * Lazily creates the executor for the current WebView; the cached one is reused until
     * onDestroyView clears it.
     */
    private JavaScriptExecutor getJavaScriptExecutor() {
        if (javaScriptExecutor == null && getWebView() != null) {
            javaScriptExecutor = new WebViewJSExecutor(getWebView());
        }
        return javaScriptExecutor;
    }

    /**
     * Listeners are rebuilt before the base handling, so each new page listens at its own CFI
     * reference.
     */
    @Override
    public void onPageStartedLoading(WebView view, String url) {

        setupFirebaseListeners();
        super.onPageStartedLoading(view, url);
    }

    @Override
    public final WebView getWebView() {
        return views.ePubView;
    }

    /**
     * The top container stands for previous-page navigation; the transaction callbacks use the
     * same mapping for PREV.
     */
    @Override
    public View getPreviousPeekAView() {
        return views.topPeekAViewContainer;
    }

    /**
     * The bottom container stands for next-page navigation and is also the fallback for any action
     * other than PREV in the transaction callbacks.
     */
    @Override
    public View getNextPeekAView() {
        return views.bottomPeekAViewContainer;
    }

    /**
     * JavaScript must be on, because annotations, search, audio sync, fixed-layout scaling and
     * selection clearing all run through executeJS.
     */
    @Override
    protected void onInitializeWebViewSettings(WebSettings webSettings) {
        webSettings.setJavaScriptEnabled(true);
    }


    /**
     * First makes sure the current href is loaded. If a navigation is pending and its peek view is
     * visible, it hides the download UI, shows a screenshot, asks the data source for the next or
     * previous section path and loads it with user interaction blocked.
     */
    @Override
    public void onTransactionFinished(DataSourceContainer status) {

        loadUrlWithCheck();

        if (currentNavigationAction == NavigationAction.NONE) {
            return;
        }
        View navView;

        if (currentNavigationAction == NavigationAction.PREV) {
            navView = views.topPeekAViewContainer;
        } else {
            navView = views.bottomPeekAViewContainer;
        }

        if (navView != null && navView.getVisibility() == View.VISIBLE) {
            ImageView mDownloadOfflineIcon = navView.findViewById(R.id.epub_peek_a_view_download_icon);
            RelativeLayout mProgressBarContainer = navView.findViewById(R.id.sdk_download_progress_bar_container);
            TextView mDownloadChapterTitle = navView.findViewById(R.id.epub_peek_a_view_download_chapter_title);
            RelativeLayout peekViewContainer = navView.findViewById(R.id.epub_peek_a_view_container);
            peekViewContainer.setBackgroundColor(ContextCompat.getColor(ReaderCore.getInstance().getApplicationContext(),
                    R.color.ReaderSecondaryColor));
            mDownloadOfflineIcon.setVisibility(View.INVISIBLE);
            mProgressBarContainer.setVisibility(View.INVISIBLE);
            mDownloadChapterTitle.setVisibility(View.INVISIBLE);
            views.ePubView.snapShut();
            showScreenShot();
            // The data source must be an MHEEPubReaderInfiniteScrollDataSource; any other type
            // throws ClassCastException here.
            final MHEEPubReaderInfiniteScrollDataSource ds =
                    (MHEEPubReaderInfiniteScrollDataSource) getDataSource();

            // Any action other than NEXT, which here can only be PREV, loads the previous section.
            if (currentNavigationAction == NavigationAction.NEXT) {
                filePath = ds.getNextSectionPath(this);
            } else {
                filePath = ds.getPreviousSectionPath(this);
            }
            views.ePubView.setShouldBlockUserInteraction(true);
            views.ePubView.loadUrl(filePath, false);
        }
    }


    /**
     * Puts the visible peek view back in its idle look: progress hidden, download icon and chapter
     * title shown again.
     */
    @Override
    public void onTransactionCancelled(DataSourceContainer status) {
        if (currentNavigationAction == NavigationAction.NONE) {
            return;
        }
        View navView;

        if (currentNavigationAction == NavigationAction.PREV) {
            navView = views.topPeekAViewContainer;
        } else {
            navView = views.bottomPeekAViewContainer;
        }
        if (navView != null && navView.getVisibility() == View.VISIBLE) {
            ImageView mDownloadOfflineIcon = navView.findViewById(R.id.epub_peek_a_view_download_icon);
            RelativeLayout mProgressBarContainer = navView.findViewById(R.id.sdk_download_progress_bar_container);
            TextView mDownloadChapterTitle = navView.findViewById(R.id.epub_peek_a_view_download_chapter_title);
            mProgressBarContainer.setVisibility(View.INVISIBLE);
            mDownloadOfflineIcon.setVisibility(View.VISIBLE);
            mDownloadChapterTitle.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Unlike the two callbacks above, there is no NONE check here, so any action other than PREV
     * updates the bottom peek view.
     */
    @Override
    public void onTransactionInProgress(DataSourceContainer status) {
        View navView;

        if (currentNavigationAction == NavigationAction.PREV) {
            navView = views.topPeekAViewContainer;
        } else {
            navView = views.bottomPeekAViewContainer;
        }
        if (navView != null && navView.getVisibility() == View.VISIBLE) {
            ImageView mDownloadOfflineIcon = navView.findViewById(R.id.epub_peek_a_view_download_icon);
            RelativeLayout mProgressBarContainer = navView.findViewById(R.id.sdk_download_progress_bar_container);
            CircularProgressBar mProgress = navView.findViewById(R.id.progress_bar);
            mProgressBarContainer.setVisibility(View.VISIBLE);
            mDownloadOfflineIcon.setVisibility(View.INVISIBLE);

            // Shows the transaction's progress on the circular bar while the download icon is
            // hidden.
            mProgress.setProgress(status.getTransactionProgress());
        }
    }

    /**
     * 1) we have to check if the book has a media overlay
     * 2) if the current page has audio sync metadata
     * 3) If 1 and 2 are true show MEDIA OVERLAY
     * else hide Media OVERLAY
     */
    private void setupMediaOverlay() {
        boolean doesContain = NativeGlue.hasMediaOverlay(ReaderCore.getInstance().getContainerRef())
                && MediaSyncManager.doesCurrentPageHaveAudioSyncMetaData();

        // On the first media page the manager is only created. On later pages the previous page's
        // playback is stopped and reset, and playback resumes only if the autoplay flag is set.
        // For example, when a sequence ends on page 3 and navigation reaches page 4, the flag is
        // true and page 4's load resets and requests playing.
        if (doesContain) {
            if (mediaSyncManager == null) {
                mediaSyncManager = new MediaSyncManager();
            } else {
                stopAndResetAudioSync();
                if (shouldAutoPlayMediaSyncOnThisPage) {
                    mediaSyncManager.requestPlaying();
                }
            }
        }
        // The overlay controls are shown or hidden in every case, whether or not a manager was
        // just created.
        showMediaSyncUI(doesContain);
    }

    /**
     * Wires the toggle, play/pause and stop buttons, or hides both panels when the page has no
     * audio sync.
     */
    private void showMediaSyncUI(boolean doesContain) {
        if (doesContain) {
            views.mediaOverlayContainer.setVisibility(View.VISIBLE);
            views.mediaOverlayContainer.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.White));
            views.mediaOverlayToggleViewButton.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.media_overlay_inactive));
            views.mediaOverlayToggleViewButton.setOnClickListener(mediaOverLayButtonClickListener);
            views.mediaSyncBottomControlPanel.setVisibility(View.VISIBLE);
            views.mediaSyncBottomControlPanel.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.White));
            views.mediaOverLayPlayPauseButton.setOnClickListener(playPauseButtonClickListener);
            views.mediaOverLayStopButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Stop acts only while playing; a paused session is left as it is.
                    if (mediaSyncManager.getState() ==
                            MediaSyncManager.State.PLAYING) {
                        stopAndResetAudioSync();
                    }
                }
            });
        } else {
            views.mediaOverlayContainer.setVisibility(View.GONE);
            views.mediaSyncBottomControlPanel.setVisibility(View.GONE);
        }
    }

    /**
     * JS listeners and highlights are removed before the manager is reset, and the manager must
     * already exist.
     */
    private void stopAndResetAudioSync() {
        // Stop JS Listeners
        removeAudioListeners();
        // Remove Highlight
        removeAudioSyncHighlight();

        mediaSyncManager.reset();
    }

    /**
     * true gives active styling with a pause icon while audio plays; false gives inactive styling
     * with a play icon. It is driven by OnUpdateMediaSyncButtonUI events.
     */
    protected void toggleMediaSyncButtonPlayView(boolean enablePlay) {
        if (enablePlay) {
            views.mediaOverlayToggleViewButton.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.media_overlay_active));
            views.mediaOverlayContainer.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.ACS_DarkGrey));
            views.mediaOverLayPlayPauseButton.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.audio_sync_pause));
        } else {
            views.mediaOverlayToggleViewButton.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.media_overlay_inactive));
            views.mediaOverlayContainer.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.White));
            views.mediaOverLayPlayPauseButton.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.audio_sync_play));
        }
    }

    /**
     * Hands a native location response back to the JS caller identified by the async ID; if the
     * response is not a JSON object, the exception is logged and no reply is sent.
     */
    @Subscribe
    public void onAsyncReturnResponseEvent(final AsyncReturnLocationRespEvent asyncReturnLocationRespEvent) {
        try {
            executeJavaScript(JSUtils.buildJSCall("asyncReturn.response", asyncReturnLocationRespEvent.getAsyncReturnID(),
                    new JSONObject(asyncReturnLocationRespEvent.getJsonResponse())));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Only the X offset is rescaled. For example, scale 1.5, offsetY 5 and offsetX 10 send (1.5,
     * 5, 9.8, -22.9) to the fixed-layout module.
     */
    @Subscribe
    public void onWebViewScaleHeightOrWidthEvent(final OnWebViewScaleToHeightOrWidthEvent scaleToHeightOrWidthEvent) {
        double scaleValue = scaleToHeightOrWidthEvent.getScaleValue();
        double scrollDivFactor = scaleToHeightOrWidthEvent.getOffsetY();
        double xScrollDivFactor = scaleToHeightOrWidthEvent.getOffsetX();
        xScrollDivFactor = 0.98 * xScrollDivFactor;
        double scaledOffsetX = (-scaleToHeightOrWidthEvent.getOffsetX() * 2.29);
        executeJavaScript(JSUtils.buildJSCall("window.FixedLayoutModule.setScaleAndOffset", scaleValue, scrollDivFactor, xScrollDivFactor, scaledOffsetX));
    }

    @Subscribe
    public void onLinkDownloadedEvent(LinkDownloadCompletedWithFragOpenEvent event) {
        // An empty resolved URL is ignored, so the current page stays loaded.
        if (!TextUtils.isEmpty(event.getResolvedURl())) {
            views.ePubView.loadUrl(event.getResolvedURl());
        }
    }

    /**
     * Highlights the element whose id has started playing, using the container's media overlay
     * class.
     */
    @Subscribe
    public void onCurrentMediaSequencePlayStarted(final OnCurrentMediaSeqPlayStarted seqPlayStarted) {
        final String ele = NativeGlue.getMediaOverlayClass(ReaderCore.getInstance()
                .getContainerRef());
        executeJavaScript(
                JSUtils.buildJSCall("window.AudioSyncModule.addAudioHighlight",
                        seqPlayStarted.getId(), ele));
    }

    /**
     * Clears click listeners and highlights when a par element finishes, before any next element
     * is highlighted.
     */
    @Subscribe
    public void onCurrentMediaSeqParPlayFinished(final OnCurrentMediaSeqParPlayFinished playFinished) {
        //Remove all the listeners
        removeAudioListeners();
        //Remove all the highlighted syncs
        removeAudioSyncHighlight();
    }

    /**
     * When a whole sequence ends, it tries to move to the next page. On success it sets the
     * autoplay flag and restarts the manager; if there is no next page, audio is stopped and
     * cleaned up.
     */
    @Subscribe
    public void onCurrentMediaSeqPlayFinished(final OnCurrentMediaSeqPlayFinished finished) {
        if (doNavigation(NavigationAction.NEXT)) {
            shouldAutoPlayMediaSyncOnThisPage = true;
            mediaSyncManager.reset();
            mediaSyncManager.requestPlaying();
        } else {
            stopAndResetAudioSync();
        }
    }

    /**
     * The player starts by itself on the first media page, or on a page reached by autoplay;
     * otherwise it waits for a button tap.
     */
    @Subscribe
    public void onMediaPlayerPreparationComplete(final OnMediaPlayerPreparationComplete complete) {
        if (isThisFirstPageOfMediaSyncEpub) {
            mediaSyncManager.startPlaying();
        } else if (shouldAutoPlayMediaSyncOnThisPage) {
            mediaSyncManager.startPlaying();
        }
    }

    @Subscribe
    public void onUpdateMediaSyncButtonUI(final OnUpdateMediaSyncButtonUI buttonUI) {
        toggleMediaSyncButtonPlayView(buttonUI.isEnablePlay());
    }


    /**
     * Makes each listed element id listen for clicks in the page; a null or empty list does
     * nothing.
     */
    @Subscribe
    public void onInitJSListenersEvent(final InitializeJavaScriptListenersForAudioSync jsListenersForAudioSync) {
        //Set up addClickToAudio Listeners for Page
        if (jsListenersForAudioSync.getElementsIds() != null && !jsListenersForAudioSync.getElementsIds()
                .isEmpty()) {
            Iterator<String> iterator = jsListenersForAudioSync.getElementsIds().iterator();
            while (iterator.hasNext()) {
                final String next = iterator.next();
                executeJavaScript(JSUtils.buildJSCall
                        ("window.AudioSyncModule.makeElementListenForClick", next));

            }
        }
    }

    @Subscribe
    public void onPageFinishedLoading(final OnPageFinishedLoading loading) {
        // The media overlay is re-evaluated after each page load, so autoplay and the visible
        // controls follow the new page.
        setupMediaOverlay();

    }

    @Subscribe
    public void onTOCItemClicked(final TocItemClickedEvent tocItemClickedEvent) {
        // A table-of-contents jump resets any existing manager; nothing happens if audio sync was
        // never set up.
        if (mediaSyncManager != null) {
            mediaSyncManager.reset();
        }
    }

    @Subscribe
    public void onShowJSContextMenu(final ShowJSContextMenuEvent contextMenuEvent) {
        // The popup opens only when the popup manager allows it and the request carries a
        // selection.
        if (AnnotationsPopupManager.getInstance().shouldShowPopup() &&
                contextMenuEvent.getRequestProps() != null &&
                contextMenuEvent.getRequestProps().getSelection() != null) {

            AnnotationsPopupManager.getInstance()
                    .launchAnnotationsPopupFromFlexibleLayoutBook(getResources()
                                    .getDisplayMetrics(),
                            contextMenuEvent.getRequestProps());
        }
    }

    /**
     * Clears the page's text selection by removing its ranges through the executor.
     */
    @Subscribe
    public void onDismissJSContextMenu(final DismissJSContextMenuEvent dismissJSContextMenuEvent) {
        //Dismiss Context Menu
        getJavaScriptExecutor()
                .executeJS("var selection = window.getSelection();" +
                        "for(var i = 0; i < selection.rangeCount; i++)" +
                        " {selection.removeRange(selection.getRangeAt(i));" +
                        "}", null);
    }


    /**
     * Holds argument key constants. DESTINATION is FQN joined directly to "DESTINATION" with no
     * separator, so the key ends in "ARGSDESTINATION".
     */
    public static class ARGS {

        private static final String FQN = "com.landeto.clo.player2.fragment.MheEpubReaderFragment.ARGS";

        public static final String DESTINATION = FQN + "DESTINATION";

    }

}
