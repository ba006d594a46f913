/*
 * Extends WebView with its own history of loaded pages and a vertical pull gesture that shows a
 * "previous" or "next" peek view when the content is overscrolled at its top or bottom. loadUrl
 * records non-script URLs on a stack, and canGoBack and goBack use that stack instead of the
 * WebView's full list. overScrollBy records the scroll direction, and onOverScrolled uses it to
 * shift the view a few pixels toward a peek view. onTouchEvent then lets the user drag the shifted
 * view and, on release, either hands navigation to the delegate or animates the view back to rest.
 */
package com.landeto.clo.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebBackForwardList;
import android.webkit.WebView;

import java.util.Stack;

@SuppressWarnings("deprecation")
public class EPubView2 extends WebView {

    /**
     * Gives the peek views whose heights limit every drag and overscroll offset; it must be set
     * before the view can be overscrolled or dragged, because those paths call it without a null
     * check.
     */
    private EPubViewDataSource dataSource;

    /**
     * Asked to navigate when a peek view is released while mostly open; while it is null, a
     * release leaves the view at its shifted position.
     */
    private EPubViewDelegate delegate;

    /**
     * Holds the clampedY flag from the latest onOverScrolled call; ACTION_MOVE only drags the view
     * while it is true.
     */
    private boolean isClamped;

    /**
     * Latest vertical delta passed to overScrollBy; a negative value means the top and a positive
     * one the bottom when the view is as tall as its parent.
     */
    private int overScrollYAmount;

    /**
     * Raw screen Y of the last touch point used, so each move is measured from the previous one.
     */
    private float previousY;

    private boolean shouldBlockUserInteraction;

    /**
     * URLs loaded with history enabled, newest on top; back navigation only returns to pages on
     * this stack.
     */
    private Stack<String> allowedHistory;

    public EPubView2(Context context) {
        super(context);
        initialize();
    }

    public EPubView2(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize();
    }

    public EPubView2(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initialize();
    }

    public EPubView2(Context context, AttributeSet attrs, int defStyleAttr, boolean privateBrowsing) {
        super(context, attrs, defStyleAttr, privateBrowsing);
        initialize();
    }

    /**
     * Every constructor calls this, so each instance starts with an empty history and with touches
     * allowed.
     */
    private void initialize() {
        setAllowedHistory(new Stack<String>());
        setShouldBlockUserInteraction(false);
    }

    private EPubViewDataSource getDataSource() {
        return dataSource;
    }

    public void setDataSource(EPubViewDataSource dataSource) {
        this.dataSource = dataSource;
    }

    public EPubViewDelegate getDelegate() {
        return delegate;
    }

    public void setDelegate(EPubViewDelegate delegate) {
        this.delegate = delegate;
    }

    private float getPreviousY() {
        return previousY;
    }

    private void setPreviousY(float previousY) {
        this.previousY = previousY;
    }

    public int getOverScrollYAmount() {
        return overScrollYAmount;
    }

    public void setOverScrollYAmount(int overScrollYAmount) {
        this.overScrollYAmount = overScrollYAmount;
    }

    private boolean isClamped() {
        return isClamped;
    }

    private void setClamped(boolean clamped) {
        this.isClamped = clamped;
    }

    public Stack<String> getAllowedHistory() {
        return allowedHistory;
    }

    private void setAllowedHistory(Stack<String> urlHistory) {
        this.allowedHistory = urlHistory;
    }

    public boolean shouldBlockUserInteraction() {
        return shouldBlockUserInteraction;
    }

    public void setShouldBlockUserInteraction(boolean shouldBlockUserInteraction) {
        this.shouldBlockUserInteraction = shouldBlockUserInteraction;
    }

    @Override
    public void loadUrl(String url) {
        loadUrl(url, true);
    }

    /**
     * javascript: URLs are never pushed, so injected scripts such as scrollToBottom add no back
     * entries; with addToHistory false the page loads but is not tracked.
     */
    public void loadUrl(String url, boolean addToHistory) {
        if (addToHistory && urlIsNotJavascript(url)) {
            getAllowedHistory().push(url);
        }
        super.loadUrl(url);
    }

    private boolean urlIsNotJavascript(String url) {
        return !url.startsWith("javascript:");
    }

    @Override
    public boolean canGoForward() {
        return false;
    }

    /**
     * The top entry is the current page, so going back needs at least one entry beneath it.
     */
    @Override
    public boolean canGoBack() {
        return getAllowedHistory().size() > 1;
    }

    /**
     * Only negative steps count: with three entries, -3 is allowed, while -4 and any positive
     * value are not.
     */
    @Override
    public boolean canGoBackOrForward(int steps) {
        return steps < 0 && Math.abs(steps) <= getAllowedHistory().size();
    }

    /**
     * Searches the WebView's list from newest to oldest, skipping the current entry, for the
     * nearest URL that matches the second entry from the top of the stack. It then pops the top
     * and jumps there in one step, so untracked pages in between are skipped. If nothing matches,
     * neither the stack nor the page changes.
     */
    @Override
    public void goBack() {
        if (canGoBack()) {
            WebBackForwardList history = copyBackForwardList();
            for (int i = history.getSize() - 1; i >= 0; i--) {
                if (i != history.getCurrentIndex() && history.getItemAtIndex(i).getUrl()
                        .equals(getAllowedHistory().get(getAllowedHistory().size() - 2))) {
                    getAllowedHistory().pop();
                    // Example: list [A, B, C] with current index 2 and stack [A, C]; A is found at
                    // index 0, so the jump is 0 - 2 = -2 and B is skipped.
                    goBackOrForward(i - history.getCurrentIndex());
                    break;
                }
            }
        }
    }

    public void scrollToBottom() {
        this.loadUrl("javascript:" + "window.scrollTo(0,document.body.scrollHeight);");
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        boolean consumed = false;

        // Blocking consumes every event, so the WebView itself never scrolls or handles taps.
        if (shouldBlockUserInteraction()) {
            consumed = true;
        }

        else {
            switch (ev.getAction()) {
                case MotionEvent.ACTION_DOWN: {
                    setPreviousY(ev.getRawY());
                    break;
                }
                case MotionEvent.ACTION_MOVE: {
                    // Drags are only taken over while clamped and already shifted; at Y exactly 0
                    // the move passes through to the WebView.
                    if (isClamped()) {
                        if (getY() > 0) {
                            float newY = getNewPositionForEvent(ev);
                            if (newY <= getDataSource().getPreviousPeekAView().getHeight()) {
                                // A move past the peek view's height is ignored, and the clamp at
                                // 0 stops a drag from carrying the view past rest into the
                                // opposite side.
                                setY(Math.max(newY, 0));
                            }
                            consumed = true;
                        }
                        else if (getY() < 0) {
                            float newY = getNewPositionForEvent(ev);
                            if (newY >= -getDataSource().getNextPeekAView().getHeight()) {
                                setY(Math.min(newY, 0));
                            }
                            consumed = true;
                        }
                    }
                    break;
                }
                case MotionEvent.ACTION_UP: {
                    float y = getY();
                    // If the view was released more than 85% into the bottom peek, onNavigateNext
                    // runs; otherwise, if the top peek is open, onNavigatePrevious runs. The view
                    // snaps back unless the called method returns true, and it also snaps back
                    // when no peek view is open enough.
                    if (y != 0 && getDelegate() != null) {
                        boolean snapshot =
                                (y < 0 && isBottomPeekAViewOpen(0.85)) ? !getDelegate()
                                        .onNavigateNext(this) : (isTopPeekAViewOpen(0.85)) ? !getDelegate()
                                        .onNavigatePrevious(this) : true;
                        if (snapshot) {
                            snapShut();
                        }
                    }
                    break;
                }
            }
        }

        return consumed || super.onTouchEvent(ev);
    }

    /**
     * The view moves at half the finger's speed: with a previous Y of 100 and a raw Y of 140, the
     * change is 40, so the view moves 20 down.
     */
    private float getNewPositionForEvent(MotionEvent ev) {
        float newY = getY();
        float currentY = ev.getRawY();
        if (currentY != getPreviousY()) {
            double change = currentY - getPreviousY();
            newY = (float) (getY() + (0.5f * change));
            setPreviousY(currentY);
        }
        return newY;
    }

    /**
     * With a height of 200 and a tolerance of 0.85, t is 30, so the peek view counts as open for Y
     * from 170 to 230.
     */
    private boolean isTopPeekAViewOpen(double tolerance) {
        double t = getDataSource().getPreviousPeekAView().getHeight() * (1.0 - tolerance);
        return getY() <= t + getDataSource().getPreviousPeekAView().getHeight() && getY()
                >= getDataSource().getPreviousPeekAView().getHeight() - t;
    }

    /**
     * Mirrors the top check with -Y, so a height of 200 counts as open for Y from -230 to -170.
     */
    private boolean isBottomPeekAViewOpen(double tolerance) {
        double t = getDataSource().getNextPeekAView().getHeight() * (1.0 - tolerance);
        return -getY() <= t + getDataSource().getNextPeekAView()
                .getHeight() && -getY() >= getDataSource().getNextPeekAView().getHeight() - t;
    }

    @Override
    protected void onOverScrolled(int scrollX, int scrollY, boolean clampedX, boolean clampedY) {
        // Each clamped callback shifts the view 4 pixels toward one peek view. When the view fills
        // its parent, scrollY cannot tell top from bottom, so the sign of the last delta decides,
        // and a delta of zero moves nothing. Otherwise scrollY of 0 means the top.
        super.onOverScrolled(scrollX, scrollY, clampedX, clampedY);

        setClamped(clampedY);

        if (isClamped()) {
            if (ePubViewIsSameHeightAsParent()) {
                if (getOverScrollYAmount() < 0) {
                    // Top
                    didOverScrollToPrevious(4);
                }
                else if (getOverScrollYAmount() > 0) {
                    // Bottom
                    didOverScrollToNext(4);
                }
            }
            else {
                if (scrollY == 0) {
                    // Top
                    didOverScrollToPrevious(4);
                }
                else {
                    // Bottom
                    didOverScrollToNext(4);
                }
            }
        }
    }

    /**
     * Animates the translation back to 0 over 300 ms and removes any listener left from an earlier
     * animation.
     */
    private void snapShut() {
        this.animate().setDuration(300).translationY(0).setListener(null);
    }

    /**
     * Each call moves the view down while the offset stays within the peek view's height: with a
     * height of 200, the fiftieth call reaches 200 and the next one, at 204, is refused.
     */
    private void didOverScrollToPrevious(int scrollY) {
        float newY = getY() + scrollY;
        if (Math.abs(newY) <= getDataSource().getPreviousPeekAView().getHeight()) {
            // Only INVISIBLE is switched to VISIBLE; a peek view that is GONE stays hidden while
            // the view moves.
            if (getDataSource().getPreviousPeekAView().getVisibility() == INVISIBLE) {
                getDataSource().getPreviousPeekAView().setVisibility(VISIBLE);
            }
            setY(newY);
        }
    }

    private void didOverScrollToNext(int scrollY) {
        float newY = getY() - scrollY;
        if (Math.abs(newY) <= getDataSource().getNextPeekAView().getHeight()) {
            if (getDataSource().getNextPeekAView().getVisibility() == INVISIBLE) {
                getDataSource().getNextPeekAView().setVisibility(VISIBLE);
            }
            setY(newY);
        }
    }

    private boolean ePubViewIsSameHeightAsParent() {
        // The parent is cast to View, so this fails if the view is attached to a parent that is
        // not a View.
        return getMeasuredHeight() == ((View)getParent()).getMeasuredHeight();
    }

    @Override
    protected boolean overScrollBy(int deltaX, int deltaY, int scrollX, int scrollY, int scrollRangeX,
            int scrollRangeY, int maxOverScrollX, int maxOverScrollY, boolean isTouchEvent) {

        // Recorded before calling super, so onOverScrolled can read the direction of the latest
        // scroll attempt.
        setOverScrollYAmount(deltaY);

        return super.overScrollBy(deltaX, deltaY, scrollX, scrollY, scrollRangeX, scrollRangeY, maxOverScrollX,
                maxOverScrollY, isTouchEvent);
    }
}
