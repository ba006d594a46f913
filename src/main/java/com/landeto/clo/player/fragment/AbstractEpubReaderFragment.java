/*
 * Hosts an ePub page in a web view and moves between book sections with a slide animation.
 * onCreateView inflates the layout, and Views.initialize wires the web view: this fragment as its
 * data source and delegate, an injector client carrying three asset scripts, the chrome client,
 * subclass settings and every module as a JavaScript interface. onViewCreated then loads the
 * DESTINATION argument. When the view asks for the next or previous section, doNavigation overlays
 * a screenshot, blocks touches and loads the new file. onPageFinished reports analytics and calls
 * ePubViewDidFinishLoad, which animates the page in and removes the overlay, with
 * currentNavigationAction carrying the direction between them.
 */
package com.landeto.clo.player.fragment;

import analytics.AnalyticsDispatchEvent;
import analytics.AnalyticsEnums;

import android.animation.Animator;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.landeto.clo.utils.AssetsUtil;
import com.brianjmelton.wvinjector.WebViewInjectorClient;
import com.landeto.clo.R;
import com.landeto.clo.player.api.module.EPubModule;
import com.landeto.clo.player.api.module.feature.font.FontModule;
import com.landeto.clo.player.fragment.datasource.MHEEPubReaderDataSource;
import com.landeto.clo.player.fragment.datasource.MHEEPubReaderInfiniteScrollDataSource;
import com.landeto.clo.player.fragment.webview.client.DefaultWebChromeClient;
import com.landeto.clo.utils.BackButtonEnabled;
import com.landeto.clo.utils.FileUtils;
import com.landeto.clo.view.EPubView2;
import com.landeto.clo.view.EPubViewDataSource;
import com.landeto.clo.view.EPubViewDelegate;
import com.landeto.otto.EventBus;
import com.landeto.otto.event.LoadExternalUrlEvent;
import com.landeto.otto.event.PageFinishedEvent;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashSet;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Read an ePub
 */
public abstract class AbstractEpubReaderFragment extends Fragment implements BackButtonEnabled, EPubViewDataSource,
        EPubViewDelegate {

    Logger log = LoggerFactory.getLogger(AbstractEpubReaderFragment.class);

    /**
     * Modules are bound to the web view only once, inside Views.initialize, so a module added
     * after the view is created is not exposed to page scripts.
     */
    protected Set<EPubModule> modules = new HashSet<>();
    protected Views views = new Views();
    /**
     * Set from outside; navigation and peek views work only when it is an infinite scroll data
     * source, while other kinds make doNavigation return false and leave both peek containers
     * empty.
     */
    protected MHEEPubReaderDataSource dataSource;

    public AbstractEpubReaderFragment() { }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }


    /**
     * Rebuilds both peek containers from the data source. A missing peek view hides its container
     * with GONE; nothing here makes it visible again, which happens in onAnimationEnd after a
     * section slide.
     */
    protected void updatePeekAViews() {
        views.topPeekAViewContainer.removeAllViews();
        View previousPeekAView = getDataSource() instanceof MHEEPubReaderInfiniteScrollDataSource
                        ? ((MHEEPubReaderInfiniteScrollDataSource) getDataSource()).previousPeekAView(this)
                        : null;
        if (previousPeekAView != null) {
            views.topPeekAViewContainer.addView(previousPeekAView);
        } else {
            views.topPeekAViewContainer.setVisibility(View.GONE);
        }

        views.bottomPeekAViewContainer.removeAllViews();
        View nextPeekAView = getDataSource() instanceof MHEEPubReaderInfiniteScrollDataSource
                ? ((MHEEPubReaderInfiniteScrollDataSource) getDataSource()).nextPeekAView(this)
                : null;

        if (nextPeekAView != null) {
            views.bottomPeekAViewContainer.addView(nextPeekAView);
        } else {
            views.bottomPeekAViewContainer.setVisibility(View.GONE);
        }
    }

    /**
     * Each module is registered under its own javascriptInterfaceName; a web view exposes
     * interfaces only to pages loaded after registration, so this must run before the first
     * loadUrl in onViewCreated.
     */
    private void bindModules() {
        for (EPubModule module : modules) {
            log.debug("Adding module: {}", module.javascriptInterfaceName);
            views.ePubView.addJavascriptInterface(module, module.javascriptInterfaceName);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.epub_fragment2, container, false);
        return views.initialize(v);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Bundle args = getArguments();
        // The fragment must be created with an arguments bundle holding the DESTINATION URL, the
        // first page this web view loads.
        views.ePubView.loadUrl(args.getString(MHEEPubReaderFragment.ARGS.DESTINATION));

        // Runs after views.initialize, so both peek containers already exist.
        updatePeekAViews();
    }

    @Override
    public boolean onBackPressed() {
        // Modules get the first chance to consume Back, and the web view's own history is used
        // only if none does; true means one of them handled it.
        EventProcessor processor = new EventProcessor();
        return processor.queryModules() || processor.queryWebView();
    }

    private class EventProcessor {
        /**
         * Stops at the first module returning true. The set is a HashSet, so with several modules
         * the order they are asked in is unspecified; with no modules the result is false.
         */
        boolean queryModules() {
            boolean response = false;
            for (EPubModule module : modules) {
                response = module.onBackPressed();
                if (response) {
                    break;
                }
            }
            return response;
        }

        boolean queryWebView() {
            if (views.ePubView.canGoBack()) {
                views.ePubView.goBack();
                return true;
            }
            return false;
        }
    }

    class Views {
        /**
         * Name under which the injector client itself is exposed to page scripts, alongside the
         * module interfaces.
         */
        final static String JS_INTERFACE = "WebViewResizer";
        RelativeLayout ePubContainer;
        EPubView2 ePubView;
        ProgressBar progressBar;
        ViewGroup topPeekAViewContainer;
        ViewGroup bottomPeekAViewContainer;

        ImageView screenShotView;

        /**
         * Order matters: the scripts are appended to the client before it is installed, and
         * settings and module interfaces are applied before onViewCreated issues the first load.
         * screenShotView stays null here and is created lazily by showScreenShot.
         */
        public View initialize(View view) {
            ePubContainer = view.findViewById(R.id.epub_container);
            ePubView = view.findViewById(R.id.epubview);

            ePubView.setDataSource(AbstractEpubReaderFragment.this);
            ePubView.setDelegate(AbstractEpubReaderFragment.this);
            // set initial peek a view
            topPeekAViewContainer = view.findViewById(R.id.top_peek_a_view);

            bottomPeekAViewContainer = view.findViewById(R.id.bottom_peek_a_view);

            WebViewInjectorClient client = onInitializeWebViewClient();
            try {
                client.appendScripts(
                        AssetsUtil.getAssetFile(getActivity(), "scripts", "config.js"),
                        AssetsUtil.getAssetFile(getActivity(), "scripts", "mhe_epub_android.js"),
                        AssetsUtil.getAssetFile(getActivity(), "scripts", "chapter_links.js")
                        );
            } catch (IOException e) {
                // A failed asset read is only printed; setup goes on and the client is installed
                // anyway.
                e.printStackTrace();
            }
            ePubView.setWebViewClient(client);
            ePubView.setWebChromeClient(onInitializeWebChromeClient());
            // expose the client to the page's scripts
            ePubView.addJavascriptInterface(client, JS_INTERFACE);

            progressBar = view.findViewById(R.id.loading_bar);

            onInitializeWebViewSettings(ePubView.getSettings());
            bindModules();
            return view;
        }
    }

    protected WebChromeClient onInitializeWebChromeClient() {
        return new DefaultWebChromeClient();
    }

    protected abstract void onInitializeWebViewSettings(WebSettings settings);

    /**
     * Override this method to provide a client which listens to navigation events.
     * @return the client used by the ePub view
     */
    protected WebViewInjectorClient onInitializeWebViewClient() {
        return new MHEWebViewInjectorClient();
    }

    /**
     * Default client: shows the progress bar while a page loads, reports section changes to
     * analytics, and decides which URLs the web view may load itself.
     */
    private class MHEWebViewInjectorClient extends WebViewInjectorClient {
        private final static boolean SHOULD_DELEGATE_LOAD_EVENTS = false;
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            log.debug("onPageStarted(view={}, url={}, favicon={})", view, url, favicon);
            super.onPageStarted(view, url, favicon);
            views.progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            log.debug("^onPageFinished(view={}, url={})", view, url);


            EventBus.getInstance().post(new PageFinishedEvent(url));

            views.progressBar.setVisibility(View.INVISIBLE);

            String TAG = url;
            if (TAG.indexOf("#") != -1) {
                TAG = TAG.substring(0, TAG.indexOf("#"));
            }

            // send tracking on the first load or when the section changes
            if (currentUrl.length() == 0) {
                // currentUrl starts empty, so only the first finished page sends the open event; a
                // later anchor jump within the same file sends nothing.
                trackAnalyticsEvent(new AnalyticsDispatchEvent(AnalyticsEnums.AnalyticsEvent.MOBILE_BOOKS_OPEN, view.getTitle().trim(), null));
            } else if (!TAG.equals(currentUrl)) {
                trackAnalyticsEvent(new AnalyticsDispatchEvent(AnalyticsEnums.AnalyticsEvent.SECTION_SECTION_LINK, view.getTitle().trim(), null));
            }
            // Stored without the anchor, so the next comparison is by file only.
            currentUrl = TAG;

            // Called while currentNavigationAction still holds the direction set by doNavigation,
            // which decides whether a slide runs.
            ePubViewDidFinishLoad();

            super.onPageFinished(view, url);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            log.debug("^shouldOverrideUrlLoading(view={}, url={})", view, url);

            boolean exists = FileUtils.exists(url);
            boolean filesystemURL = urlIsLocal(url);
            boolean returnValue = true;
            if (filesystemURL && !exists) {
                alertLocal404(url);
            } else if (urlIsLocal(url) && exists) {
                returnValue = super.shouldOverrideUrlLoading(view, url);
                if (!returnValue) {
                    views.ePubView.getAllowedHistory().add(url);
                }
            } else {
                EventBus.getInstance().post(new LoadExternalUrlEvent(url));
            }
            return returnValue;
        }

        private void alertLocal404(String url) {
            log.error("{} does not exist", url);
            Toast.makeText(getActivity(), R.string.alert_open_fail_msg, Toast.LENGTH_SHORT).show();
        }

        private boolean urlIsLocal(String url) {
            return url.startsWith("file://");
        }

        @JavascriptInterface
        public void resize(float height) {
        }
    }

    /**
     * NONE means no section slide is in progress; PREV and NEXT are set by doNavigation and go
     * back to NONE only when the slide animation ends.
     */
    private enum NavigationAction {PREV, NEXT, CLICK, NONE};
    /**
     * Byte size of the section file being loaded, read in doNavigation and used to stretch the
     * pre-slide delay for PREV.
     */
    private long loadingFileSize = 0;
    private NavigationAction currentNavigationAction = NavigationAction.NONE;

    /**
     * For NEXT or PREV, waits initialDelay ms through a y(0) property animation, then slides the
     * page in with a view animation whose listener restores the layout. For NONE it reapplies font
     * zoom instead; since the action stays PREV or NEXT until the slide ends, that branch does not
     * run right after a section slide.
     */
    private void ePubViewDidFinishLoad(){
        if (currentNavigationAction == NavigationAction.NEXT || currentNavigationAction == NavigationAction.PREV) {
            Animation animation = null;
            if (currentNavigationAction == NavigationAction.PREV) {
                animation = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_down_from_above);
                // Going back opens the previous section at its end rather than its top.
                views.ePubView.scrollToBottom();
            } else if (currentNavigationAction == NavigationAction.NEXT) {
                animation = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_up_from_below);
            }

            AnimationSet animationSet = new AnimationSet(true);
            animationSet.addAnimation(animation);
            animationSet.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                    // At slide start the new section's peek views are put in place, and the web
                    // view is raised above the screenshot overlay added by showScreenShot.
                    updatePeekAViews();

                    views.ePubContainer.bringChildToFront(views.ePubView);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                    log.debug("onAnimationRepeat");
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // Undoes what doNavigation and updatePeekAViews changed: clears the action,
                    // shows both peek containers, drops the overlay and unblocks touches.
                    currentNavigationAction = NavigationAction.NONE;
                    views.bottomPeekAViewContainer.setVisibility(View.VISIBLE);
                    views.topPeekAViewContainer.setVisibility(View.VISIBLE);
                    views.ePubContainer.removeView(views.screenShotView);
                    views.ePubView.setShouldBlockUserInteraction(false);
                }
            });

            long initialDelay = 100;
            ProgressDialog dialog = null;

            if (currentNavigationAction == NavigationAction.PREV) {
                // The delay is size/300 clamped to 100..3000 ms: a 60000 byte file gives 200,
                // 300000 gives 1000 (over 500, so a Loading dialog appears), and 1200000 gives
                // 3000. NEXT always keeps 100.
                initialDelay = Math.min(Math.max(initialDelay, loadingFileSize/300), 3000);
            }
            if (initialDelay > 500) {
                dialog = ProgressDialog.show(getActivity(), null, "Loading");
            }
            log.debug("initialDelay: " + initialDelay);

            final ProgressDialog finalDialog = dialog;

            // The y(0) animation serves as a timer; the slide starts only in its onAnimationEnd,
            // after any dialog is dismissed.
            views.ePubView.animate()
                            .y(0)
                            .setDuration(initialDelay)
                            .setListener(new Animator.AnimatorListener() {
                                @Override
                                public void onAnimationStart(Animator animation) {

                                }

                                @Override
                                public void onAnimationEnd(Animator animation) {
                                    if (finalDialog != null) {
                                        finalDialog.dismiss();
                                    }
                                    views.ePubView.startAnimation(animationSet);
                                }

                                @Override
                                public void onAnimationCancel(Animator animation) {

                                }

                                @Override
                                public void onAnimationRepeat(Animator animation) {

                                }
                            }).start();
        }

        // NONE covers ordinary loads such as the first page and followed links.
        if (currentNavigationAction == NavigationAction.NONE) {
            for ( EPubModule module : modules ) {
                if (module instanceof FontModule) {
                    ((FontModule)module).applyFontZoom();
                }
            }
        }
    }


    /**
     * Shows the container's current look as an ImageView over it, so the old page stays on screen
     * while the next file loads. The previous overlay is removed first because a view cannot be
     * added to a parent twice; the ImageView is created once, fills the container, and is reused.
     */
    private void showScreenShot() {

        views.ePubContainer.removeView(views.screenShotView);

        views.ePubContainer.setDrawingCacheEnabled(true);

        // The bitmap is taken from the drawing cache before the cache is disabled again.
        Bitmap bm = Bitmap.createBitmap(views.ePubContainer.getDrawingCache());
        views.ePubContainer.setDrawingCacheEnabled(false);

        if (views.screenShotView == null) {
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT,
                    RelativeLayout.LayoutParams.MATCH_PARENT
            );
            views.screenShotView = new ImageView(getActivity());
            views.screenShotView.setLayoutParams(layoutParams);
        }

        views.screenShotView.setImageBitmap(bm);
        views.ePubContainer.addView(views.screenShotView);
    }

    /**
     * Returns true as soon as the data source yields a path, before anything loads, since the work
     * is posted to the view's queue. Any action other than NEXT asks for the previous path.
     * Setting currentNavigationAction first makes the later onPageFinished run the slide.
     */
    private boolean doNavigation(final NavigationAction action) {
        if (getDataSource() instanceof  MHEEPubReaderInfiniteScrollDataSource) {
            final String filePath = action == NavigationAction.NEXT
                    ? ((MHEEPubReaderInfiniteScrollDataSource) getDataSource()).getNextSectionPath(this)
                    : ((MHEEPubReaderInfiniteScrollDataSource) getDataSource()).getPreviousSectionPath(this);
            if (filePath != null) {
                currentNavigationAction = action;
                views.ePubView.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            loadingFileSize = getFileSize(filePath);
                        } catch (URISyntaxException e) {
                            // A path that cannot be parsed gives size 0, which keeps the PREV
                            // delay at its 100 ms floor.
                            loadingFileSize = 0;
                            e.printStackTrace();
                        }
                        showScreenShot();
                        // Touches stay blocked until onAnimationEnd of the slide.
                        views.ePubView.setShouldBlockUserInteraction(true);
                        views.ePubView.loadUrl(filePath, false);
                    }
                });
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean onNavigateNext(EPubView2 ePubView) {
        return doNavigation(NavigationAction.NEXT);
    }

    @Override
    public boolean onNavigatePrevious(EPubView2 ePubView) {
        return doNavigation(NavigationAction.PREV);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    public void trackAnalyticsEvent(final AnalyticsDispatchEvent event) {
        // Posting through the view's queue runs the bus post on the UI thread after the current
        // callback returns; views must already be initialized.
        views.ePubView.post(new Runnable() {
            @Override
            public void run() {
                EventBus.getInstance().post(event);
            }
        });
    }

    public MHEEPubReaderDataSource getDataSource() {
        return dataSource;
    }

    public void setDataSource(MHEEPubReaderDataSource dataSource) {
        this.dataSource = dataSource;
    }

    private String currentUrl = "";

    /**
     * Returns the web view's full URL, anchor included, unlike currentUrl.
     */
    public String getCurrentLocation() {
        return views.ePubView.getUrl();
    }

    /**
     * Only the path of the URL is kept and turned into a file URI; File.length returns 0 for a
     * missing file, so such a file gets the minimum delay. A path with characters a URI rejects,
     * such as a space, throws URISyntaxException.
     */
    private long getFileSize(String location) throws URISyntaxException {
        Uri uri = Uri.parse(location);
        URI destURI = new URI("file:///" + uri.getPath());
        File file = new File(destURI);
        long size = file.length();
        log.debug("filesize: "+ size);
        return size;
    }

}
