package com.landeto.ePubReader.android.utils;

import android.os.Handler;
import android.view.View;
import android.view.ViewConfiguration;

/**
 * Turns scroll deltas into full-screen UI toggles, allowing one request at a time until the system
 * reports a visibility change.
 */
public class FullScreenHelper implements View.OnSystemUiVisibilityChangeListener {
    private final int touchSlop;

    private final FullScreenViewToggler fullScreenViewToggler;

    private boolean hasRequestedSystemUIChange = false;
    private static final int REQUEST_SYSTEM_CHANGE_DELAY = 500;

    public FullScreenHelper(FullScreenViewToggler fullScreenViewToggler, View view) {
        this.fullScreenViewToggler = fullScreenViewToggler;
        view.setOnSystemUiVisibilityChangeListener(this);
        // Scroll steps at or below this platform touch slop are treated as jitter and ignored.
        this.touchSlop = ViewConfiguration.get(view.getContext()).getScaledTouchSlop();
    }

    /**
     * Registers the position change of the webview, and hides or shows the status bar as necessary
     * @param oldScrollPosition old position that the webview has scrolled to
     * @param newScrollPosition next position that the webview has scrolled to
     */
    public void registerScrollChange(int oldScrollPosition, int newScrollPosition) {
        // Old minus new, so scrolling back toward the top gives a positive amount and scrolling
        // down a negative one.
        registerScrollChange(oldScrollPosition - newScrollPosition);
    }

    /**
     * Registers the position change of the webview, and hides or shows the status bar as necessary
     * @param scrollAmount the amount the webview has scrolled
     */
    public void registerScrollChange(int scrollAmount) {
        if (Math.abs(scrollAmount) <= touchSlop) {
            return;
        }

        // Once a request is sent, further scrolls are ignored until onSystemUiVisibilityChange
        // clears the flag after its delay.
        if (!hasRequestedSystemUIChange && fullScreenViewToggler != null) {
            // A request is made only if the state would actually change; otherwise the flag stays
            // clear.
            if (scrollAmount > 0 && !fullScreenViewToggler.isFullScreen()) {
                hasRequestedSystemUIChange = true;
                fullScreenViewToggler.showFullScreenUI();
            } else if (scrollAmount < 0 && fullScreenViewToggler.isFullScreen()) {
                hasRequestedSystemUIChange = true;
                fullScreenViewToggler.hideFullScreenUI();
            }
        }
    }

    @Override
    public void onSystemUiVisibilityChange(int visibility) {
        // Add a slight delay before allowing the webview to
        // request another system UI change
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // If the system never reports a change, this never runs and scrolling stops
                // toggling.
                hasRequestedSystemUIChange = false;
            }
        }, REQUEST_SYSTEM_CHANGE_DELAY);
    }
}
