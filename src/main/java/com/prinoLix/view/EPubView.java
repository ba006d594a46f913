package com.prinoLix.view;

import android.animation.Animator;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.ActionMode;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewPropertyAnimator;
import android.webkit.WebBackForwardList;
import android.webkit.WebHistoryItem;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.landeto.ePubReader.android.internal.AndroidJSIntfImpl;
import com.landeto.ePubReader.android.internal.ReaderCore;
import com.landeto.ePubReader.android.internal.ReaderPreferencesMgr;
import com.landeto.ePubReader.android.nativeGlue.NativeGlue;
import com.landeto.ePubReader.android.utils.FullScreenHelper;
import com.landeto.ePubReader.android.utils.FullScreenViewToggler;
import com.landeto.ePubReader.android.viewRenderer.utils.CustomActionModeCallback;
import com.landeto.ePubReader.android.viewRenderer.utils.WebViewClientEvtListener;

import java.util.Stack;

/**
 * A webview that handles automatic scrolling and appearing peek views when scrolling and clamping.
 */
public class EPubView extends WebView {

    /**
     * Listener interface that defines how to interact with an EPubView.
     */
    public interface EPubViewListener {
        /**
         * Called on a single tap or a long press; a null listener is skipped.
         */
        public void onCancelAction();
    }

    /**
     * The DataSource associated with an EPubView.
     */
    private EPubViewDataSource dataSource;

    /**
     * The Delegate associated with an EPubView.
     */
    private EPubViewDelegate delegate;

    /**
     * The previous Y value (used in scrolling and translation based calculations).
     */
    private float previousY;

    /**
     * The last vertical delta passed to overScrollBy.
     */
    private int overScrollYAmount;

    /**
     * A flag to indicate if the view is clamped.
     */
    private boolean isClamped;

    /**
     * URLs loaded into this view that may be navigated back to.
     */
    private Stack<String> allowedHistory;

    /**
     * A flag to block user from interacting with the EPubView.
     */
    private boolean shouldBlockUserInteraction;

    /**
     * The FullSreenHelper to deal with full screen toggle events possible in the EPubView.
     */
    private FullScreenHelper fullScreenHelper;

    /**
     * Event listener object for EPubView events.
     */
    private EPubViewListener listener;

    private GestureDetector gestureDetector;

    private WebViewClientEvtListener webViewClientEvtListener;

    private boolean hasRequestedSystemUIChange;

    /**
     * Constructor that calls initialize of EPubView.
     *
     * @param context The context to use.
     */
    public EPubView(final Context context) {
        super(context);
        hasRequestedSystemUIChange = false;
        initialize();
    }

    /**
     * Constructor that calls initialize of EPubView.
     *
     * @param context The context to use.
     * @param attrs A set of application defined attributes for the EPubView.
     */
    public EPubView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        initialize();
    }

    /**
     * Constructor that calls initialize of EPubView.
     *
     * @param context The context to use.
     * @param attrs A set of application defined attributes for the EPubView.
     * @param defStyle The default style applied to the EPubView.
     */
    public EPubView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        initialize();
    }

    /**
     * Constructor that calls initialize of EPubView.
     *
     * @param context The context to use.
     * @param attrs A set of application defined attributes for the EPubView.
     * @param defStyle The default style applied to the EPubView.
     * @param privateBrowsing A flag to indicate if Private Browsing should be
     * enabled or disabled on the EPubView.
     */
    public EPubView(final Context context, final AttributeSet attrs, final int defStyle, final boolean privateBrowsing) {
        super(context, attrs, defStyle, privateBrowsing);
        initialize();
    }

    /**
     * Initialises a web view with additional settings.
     */
    private void initialize() {
        // Exposed to page scripts under the global name "Android", so scripts in any page loaded
        // here can call it.
        addJavascriptInterface(new AndroidJSIntfImpl( getContext()), "Android");

        WebSettings settings = getSettings();

        settings.setJavaScriptEnabled(true);
        settings.setTextZoom(ReaderPreferencesMgr.getInstance().getTextZoom());

        // The zoom settings depend on the book open in ReaderCore when this view is built, and are
        // not re-read later.
        if (TextUtils.equals(NativeGlue.getPageLayout(ReaderCore.getInstance().getContainerRef()),
                "pre-paginated")) {
            // pre-paginated book, no reflow required, enable zooming feature
            setInitialScale(1);
            settings.setSupportZoom(true);
            settings.setUseWideViewPort(true);
            settings.setBuiltInZoomControls(true);
        } else {
            // reflowable book, disable zooming feature
            settings.setSupportZoom(false);
            settings.setUseWideViewPort(false);
            settings.setBuiltInZoomControls(false);
        }

        // Scripts in file: pages may not read other files or other origins.
        settings.setAllowUniversalAccessFromFileURLs(false);
        settings.setAllowFileAccessFromFileURLs(false);

        // Content is always fetched from its source, so edits to unpacked files show up on reload.
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        // Render priority is only set up to API 18.
        if (Build.VERSION.SDK_INT <= 18) {
            settings.setRenderPriority(WebSettings.RenderPriority.HIGH);
        }

        // Hardware layers from KitKat on, software layers below it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            setLayerType(View.LAYER_TYPE_HARDWARE, null);
        } else {
            setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }

        // Each callback dereferences webViewClientEvtListener, so setWebViewClientEvtListener must
        // be called before the first load.
        this.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView webView, String url) {
                return webViewClientEvtListener.onOverrideUrl(webView, url);
            }

            @Override
            public void onPageStarted(WebView webView, String url, Bitmap bitmap) {
                super.onPageStarted(webView, url, bitmap);
                webViewClientEvtListener.onPageStartedLoading(webView, url);
            }

            @Override
            public void onPageFinished(WebView webView, String url) {
                super.onPageFinished(webView, url);
                webViewClientEvtListener.onPageFinishedLoading(webView, url);
            }
        });

        // History starts empty, so canGoBack stays false until two URLs have been recorded.
        setAllowedHistory(new Stack<String>());
        setShouldBlockUserInteraction(false);
        // The detector sees every unblocked touch so that taps and long presses reach the
        // listener.
        gestureDetector = new GestureDetector(getContext(), new TapDetector());
    }

    /**
     * Getter method for DataSource.
     *
     * @return The EPubViewDataSource associated with this EPubView.
     */
    private EPubViewDataSource getDataSource() {
        return dataSource;
    }

    /**
     * Setter method for DataSource.
     *
     * @param dataSource The EPubViewDataSource to set for this EPubView.
     */
    public void setDataSource(final EPubViewDataSource dataSource) {
        this.dataSource = dataSource;
    }

    /**
     * Getter method for Delegate.
     *
     * @return The EPubViewDelegate associated with this EPubView.
     */
    public EPubViewDelegate getDelegate() {
        return delegate;
    }

    /**
     * Setter method for Delegate.
     *
     * @param delegate The delegate to set for this EPubView.
     */
    public void setDelegate(final EPubViewDelegate delegate) {
        this.delegate = delegate;
    }

    /**
     * Getter method for previousY.
     *
     * @return The previous Y value for this EPubView.
     */
    public float getPreviousY() {
        return previousY;
    }

    /**
     * Setter method for previousY.
     *
     * @param previousY The previous Y value for this EPubView.
     */
    private void setPreviousY(final float previousY) {
        this.previousY = previousY;
    }

    /**
     * Getter method for overScrollYAmount.
     *
     * @return The amount the view has overscrolled vertically.
     */
    public int getOverScrollYAmount() {
        return overScrollYAmount;
    }

    /**
     * Setter method for overScrollYAmount.
     *
     * @param overScrollYAmount The amount the view has overscrolled vertically.
     */
    public void setOverScrollYAmount(final int overScrollYAmount) {
        this.overScrollYAmount = overScrollYAmount;
    }

    /**
     * Getter method for isClamped.
     *
     * @return true if the view is clamped, false otherwise.
     */
    private boolean isClamped() {
        return isClamped;
    }

    /**
     * Setter method for isClamped.
     *
     * @param isClamped The state of isClamped.
     */
    private void setClamped(final boolean isClamped) {
        this.isClamped = isClamped;
    }

    public Stack<String> getAllowedHistory() {
        return allowedHistory;
    }

    private void setAllowedHistory(Stack<String> allowedHistory) {
        this.allowedHistory = allowedHistory;
    }

    /**
     * Getter method for shouldBlockUserInteraction. If true, do not handle user
     * events.
     *
     * @return true if user interaction should be blocked, false otherwise.
     */
    public boolean shouldBlockUserInteraction() {
        return shouldBlockUserInteraction;
    }

    /**
     * Setter method for shouldBlockUserInteraction.
     *
     * @param shouldBlockUserInteraction User interaction should be blocked if
     * true, unblocked otherwise.
     */
    public void setShouldBlockUserInteraction(final boolean shouldBlockUserInteraction) {
        this.shouldBlockUserInteraction = shouldBlockUserInteraction;
    }

    /**
     * Every plain load is recorded as a back target.
     */
    @Override
    public void loadUrl(String url) {
        loadUrl(url, true);
    }

    public void loadUrl(String url, boolean addHistory) {
        // Blank URLs and javascript: URLs are never pushed, so script calls do not become back
        // targets.
        if (addHistory && urlIsNotJavascript(url)) {
            getAllowedHistory().push(url);
        }
        super.loadUrl(url);
    }

    /**
     * Returns true only for a non-empty URL that does not start with "javascript:".
     */
    private boolean urlIsNotJavascript(String url) {
        boolean isJavascriptUrl = false;
        if (!TextUtils.isEmpty(url)) {
            isJavascriptUrl = !url.startsWith("javascript:");
        }
        return isJavascriptUrl;
    }

    @Override
    public boolean canGoBack() {
        // The top of the stack is the current page, so at least two entries are needed to go back.
        boolean canGoBackInAllowedHistory = getAllowedHistory().size() > 1;
        return canGoBackInAllowedHistory;
    }

    @Override
    public boolean canGoBackOrForward(int index) {
        // Only backward steps are allowed, and no more of them than the number of recorded URLs.
        return index < 0 && Math.abs(index) <= getAllowedHistory().size();
    }

    @Override
    public boolean canGoForward() {
        return false;
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        if (!isClamped()) {
            // Only unclamped scrolls are reported, so edge drags at the top or bottom do not
            // toggle full screen. setFullScreenViewToggler must have been called first.
            fullScreenHelper.registerScrollChange(t, oldt);
        }
        super.onScrollChanged(l, t, oldl, oldt);
    }

    @Override
    public void goBack() {
        if (canGoBack()) {
            WebBackForwardList list = copyBackForwardList();
            // Searches the WebView list from newest to oldest, skipping the current entry, for the
            // URL just below the top of the allowed history.
            for (int i = list.getSize() - 1; i >= 0 ; --i) {
                if (i != list.getCurrentIndex()) {
                    WebHistoryItem historyItem = list.getItemAtIndex(i);
                    if (historyItem.getUrl().equals(getAllowedHistory().get(getAllowedHistory().size() - 2))) {
                        // pop the current entry and jump to the matching
                        // history item
                        getAllowedHistory().pop();
                        // This is a relative step. Example: current index 4 and a match at index 2
                        // give goBackOrForward(-2). With no match, neither list changes.
                        goBackOrForward(i - list.getCurrentIndex());
                        break;
                    }
                }
            }
        }
    }

    public void scrollToBottom() {
        // The largest int covers any content height.
        scrollTo(0, Integer.MAX_VALUE);
    }

    /**
     * Handler for the default onTouchEvent.  Handles pull to refresh by peek
     * views and handles the tap detector for cancelling a selection.
     *
     * @param e The MotionEvent that occured.
     *
     * @return true if handled here.
     */
    @Override
    public boolean onTouchEvent(final MotionEvent e) {
        boolean eventHandled = false;

        if (shouldBlockUserInteraction()) {
            eventHandled = true;
        } else {
            // Detect short taps and call delegate if ready.
            gestureDetector.onTouchEvent(e);

            switch (e.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    // Raw screen Y is used, so moving the view with setY does not distort the drag
                    // delta.
                    setPreviousY(e.getRawY());
                    break;

                case MotionEvent.ACTION_MOVE:
                    if (isClamped()) {
                        // A positive Y means the top peek view is exposed and a negative Y means
                        // the bottom one is. At Y == 0 the drag falls through to normal WebView
                        // scrolling.
                        if (getY() > 0) {
                            // Calculate the new position.
                            final float newY = getNewPositionForEvent(e);

                            // Last y is a scroll to the top peek view.
                            // Allow it to be seen while dragging down the top peek view.
                            if (newY <= getDataSource().getPreviousPeekAView().getHeight()) {
                                // Clamping at 0 stops a drag on the top side from crossing over to
                                // the bottom side.
                                setY(Math.max(newY, 0));
                            }
                            // Consuming the move keeps the content from scrolling while the view
                            // itself is being dragged.
                            eventHandled = true;
                        } else if (getY() < 0) {

                            // Calculate the new position.
                            final float newY = getNewPositionForEvent(e);

                            // Last y is a scroll to the bottom peek view.
                            // Allow it to be seen while dragging up the bottom peek view.
                            if (newY >= -getDataSource().getNextPeekAView().getHeight()) {
                                setY(Math.min(newY, 0));
                            }
                            eventHandled = true;
                        }
                    }
                    break;

                case MotionEvent.ACTION_UP:
                    // Only acts when the view is translated and a delegate is set.
                    if (getY() != 0 && getDelegate() != null) {

                        final  float scrolledValue = getY();
                        boolean handled = false;
                        boolean up = false;
                        boolean down = false;
                        // get ready to snap to previous or next page.
                        if (scrolledValue < 0 && isBottomPeekAViewOpen(0.850)) {
                            // snap to next page
                            handled = getDelegate().onNavigateNext(this);
                            if (!handled) {
                                down = true;
                            }
                        }
                        else if (isTopPeekAViewOpen(0.850)) {
                            // snap to previous page
                            handled = getDelegate().onNavigatePrevious(this);
                            if (!handled) {
                                up = true;
                            }
                        }

                        // When the delegate handled navigation, the view is left where it is.
                        if (!handled) {
                            // keep the peek view open, or snap back to original position.
                            if (up || down) {
                                // If the delegate refuses to navigate, the peek view is snapped
                                // fully open instead of back shut.
                                snapOpen(up);

                            } else {
                                snapShut();
                            }
                        }
                    }
                    break;
                default:
                    break;
            }
        }
        // While blocked, every event is consumed and never reaches WebView.
        return eventHandled || super.onTouchEvent(e);
    }

    private float getNewPositionForEvent(MotionEvent e) {
        float newY = getY();
        float currentY = e.getRawY();

        if (currentY != getPreviousY()) {
            // The view moves half the finger distance. Example: a 40 px finger move shifts the
            // view 20 px.
            double frictionCoefficient = 0.5f;
            float dY = currentY - getPreviousY();

            newY = (float) (getY() + (dY * frictionCoefficient));
            // previousY only advances when the finger actually moved.
            setPreviousY(currentY);
        }
        return newY;
    }

    /**
     * Open means Y is within (1 - threshold) × height of the full peek height.
     */
    private boolean isTopPeekAViewOpen(double threshold) {
        double height = getDataSource().getPreviousPeekAView().getHeight();
        double absoluteHeightThresholdToDisplayTheView = (1 - threshold) * height;
        return height + absoluteHeightThresholdToDisplayTheView >= getY()
                && getY() >= height - absoluteHeightThresholdToDisplayTheView;
    }

    private boolean isBottomPeekAViewOpen(double threshold) {
        double height = getDataSource().getNextPeekAView().getHeight();
        double absoluteHeightThresholdToDisplayTheView = (1 - threshold) * height;
        return height + absoluteHeightThresholdToDisplayTheView >= -getY()
                && -getY() >= height - absoluteHeightThresholdToDisplayTheView;
    }

    /**
     * Handles detection of when we could display the next/previous views on scroll.
     *
     * @param scrollX
     * @param scrollY
     * @param clampedX
     * @param clampedY
     */
    @Override
    protected void onOverScrolled(int scrollX, int scrollY, boolean clampedX, boolean clampedY) {
        super.onOverScrolled(scrollX, scrollY, clampedX, clampedY);
        // The clamped flag is updated on every overscroll and gates both drag handling and
        // full-screen reporting.
        setClamped(clampedY);

        if (isClamped()) {
            // When the view fills its parent, the direction comes from the last overScrollBy
            // delta: negative means past the top. Otherwise scrollY == 0 means the top edge.
            if (ePubViewIsSameHeightAsParent()) {
                if (getOverScrollYAmount() < 0) {
                    // Each clamped callback nudges the view 4 px, up to the peek height.
                    didOverScrollToPrevious(4);
                } else if (getOverScrollYAmount() > 0) {
                    didOverScrollToNext(4);
                }
            } else {
                if (scrollY == 0) {
                    didOverScrollToPrevious(4);
                } else {
                    didOverScrollToNext(4);
                }
            }
        }
    }

    /**
     * Snaps the view closed.
     */
    public void snapShut() {
        // Input is reported as not ready before the view slides back.
        getDelegate().readyForInput(this, false);

        ViewPropertyAnimator ani = this.animate();
        // The view's animator is reused, so clearing the listener stops a pending snapOpen
        // listener from later reporting ready.
        ani.setDuration(300)
                .translationY(0)
                .setListener(null);
    }

    /**
     * Snaps the view open depending on the parameters.
     *
     * @param isPreviousToCurrent If true, opens the top (previous) peek view;
     * otherwise, opens the bottom (next) peek view.
     */
    public void snapOpen(final boolean isPreviousToCurrent) {
        final EPubView ePubView = this;
        final EPubViewDataSource dataSource = getDataSource();

        View previousPeekAView;

        if (isPreviousToCurrent) {
            previousPeekAView = dataSource.getPreviousPeekAView();
        } else {
            previousPeekAView = dataSource.getNextPeekAView();
        }

        // Positive translation exposes the top view and negative translation exposes the bottom
        // one, each by its full height.
        int translateY = isPreviousToCurrent ? previousPeekAView.getHeight() : -previousPeekAView.getHeight();

        ViewPropertyAnimator ani = this.animate();
        ani.setDuration(300)
                .translationY(translateY)
                .setListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        // Ready is reported only when the animation ends, not when it is
                        // cancelled.
                        getDelegate().readyForInput(ePubView, true);
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {
                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {
                    }
                });
    }

    /**
     *
     * @param scroll
     *            , the distance to move the view by
     */
    private void didOverScrollToPrevious(final int scroll) {
        final float currentPosition = getY();
        float newY = currentPosition + scroll;

        // Movement stops once the next step would exceed the peek height. The peek view is made
        // visible on first use.
        if (Math.abs(newY) <= getDataSource().getPreviousPeekAView().getHeight()) {
            if (getDataSource().getPreviousPeekAView().getVisibility() ==  View.INVISIBLE) {
                getDataSource().getPreviousPeekAView().setVisibility(View.VISIBLE);
            }
            setY(newY);
        }
    }

    private void didOverScrollToNext(final int scroll) {
        final float currentPosition = getY();
        float newY = currentPosition - scroll;

        if (Math.abs(newY) <= getDataSource().getNextPeekAView().getHeight()) {
            if (getDataSource().getNextPeekAView().getVisibility() ==  View.INVISIBLE) {
                getDataSource().getNextPeekAView().setVisibility(View.VISIBLE);
            }
            setY(newY);
        }
    }

    /**
     * Checks if the measured height of this view is the same as it's parent's
     * measured height.
     *
     * @return true if this view is the same size as it's parent, false
     * otherwise.
     */
    private boolean ePubViewIsSameHeightAsParent() {
        // Requires the view to be attached to a View parent.
        return this.getMeasuredHeight() == ((View) getParent()).getMeasuredHeight();
    }

    @Override
    protected boolean overScrollBy(int deltaX, int deltaY,
                                   int scrollX, int scrollY,
                                   int scrollRangeX, int scrollRangeY,
                                   int maxOverScrollX, int maxOverScrollY,
                                   boolean isTouchEvent) {
        // Recorded before super, because super calls onOverScrolled, which reads this delta.
        setOverScrollYAmount(deltaY);
        return super.overScrollBy(deltaX, deltaY, scrollX, scrollY,
                                  scrollRangeX, scrollRangeY,
                                  maxOverScrollX, maxOverScrollY,
                                  isTouchEvent);
    }

    @Override
    public ActionMode startActionMode(ActionMode.Callback callback) {
        // The given callback is ignored. A dummy mode from CustomActionModeCallback is returned
        // instead.
        return createDummyActionMode();
    }

    @Override
    public ActionMode startActionMode(ActionMode.Callback callback, int type) {
        return createDummyActionMode();
    }

    private ActionMode createDummyActionMode() {
        if (getParent() == null) {
            // Returns null while the view is detached.
            return null;
        }
        CustomActionModeCallback customActionModeCallback = new CustomActionModeCallback();
        return customActionModeCallback.dummyActionMode();
    }

    /**
     * Set the class handling full screen events for this EPubView.
     *
     * @param helper The FullScreenViewToggler.
     */
    public void setFullScreenViewToggler(FullScreenViewToggler helper) {
        // Each call replaces the helper with a new one bound to this view.
        fullScreenHelper = new FullScreenHelper(helper, this);
    }

    public void setListener(EPubViewListener listener) {
        this.listener = listener;
    }

    private class TapDetector extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onDown(final MotionEvent e) {
            return super.onDown(e);
        }

        /**
         * Detects a tap and cancels any selection.
         */
        @Override
        public boolean onSingleTapUp(final MotionEvent e) {
            Log.d("TouchEvent", "onSingleTapUp at CustomView.java");
            if (listener != null) {
                listener.onCancelAction();
            }
            return super.onSingleTapUp(e);
        }

        /**
         * Detects a long press and cancels any selection.
         */
        @Override
        public void onLongPress(final MotionEvent e) {
            Log.d("TouchEvent", "onLongPress at CustomView.java");
            if (listener != null) {
                listener.onCancelAction();
            }
            super.onLongPress(e);
        }
    }

    public void setWebViewClientEvtListener(WebViewClientEvtListener webViewClientEvtListener) {
        this.webViewClientEvtListener = webViewClientEvtListener;
    }
}
