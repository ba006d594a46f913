/*
 * Base for modules that act on an ePub WebView supplied by an EPubModuleDataSource. It runs script
 * through the WebView and scales page coordinates to WebView pixels. It also places a view above
 * or below a selection, converts dp to pixels, and posts analytics events to the event bus on the
 * UI thread. setDataSource must be called before any helper that reads dataSource, since each one
 * dereferences it. The back-press handling declines by default, and close is an empty hook.
 */
package com.landeto.clo.player.api.module;

import analytics.AnalyticsDispatchEvent;

import android.app.Activity;
import android.content.Context;
import android.util.TypedValue;
import android.webkit.WebView;

import com.landeto.clo.utils.BackButtonEnabled;
import com.landeto.clo.utils.LocationRect;
import com.landeto.clo.utils.OffsetLocation;
import com.landeto.otto.EventBus;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class EPubModule implements BackButtonEnabled {

    private static final Logger log = LoggerFactory.getLogger(EPubModule.class);

    protected final Activity context;

    /**
     * Null until setDataSource is called. Every WebView-based helper below depends on it.
     */
    protected EPubModuleDataSource dataSource;

    public final String javascriptInterfaceName;

    public EPubModule(Activity context, String javascriptInterfaceName) {
        this.context = context;
        this.javascriptInterfaceName = javascriptInterfaceName;
    }

    public final void setDataSource(EPubModuleDataSource dataSource) {
        this.dataSource = dataSource;
    }

    public final EPubModuleDataSource getDataSource() {
        return dataSource;
    }

    protected final Context getContext() {
        return context;
    }

    protected final void executeJavaScript(String javascript) {
        // WebView.loadUrl runs script only when the string is a javascript: URL.
        dataSource.getWebView().loadUrl(javascript);
    }

    public static OffsetLocation calcOffsetLocation(WebView webView, OffsetLocation offsetLocation, float pageHeight, float pageWidth) {
        // Coordinates are scaled by the WebView-to-page ratio. A top of 500 on a 1000-high page in
        // an 800-pixel-high WebView gives 400.
        double relativeTop = (offsetLocation.top / (double) pageHeight) * (double) webView.getHeight();
        double relativeLeft = (offsetLocation.left / (double) pageWidth) * (double) webView.getWidth();

        return new OffsetLocation(relativeTop, relativeLeft);
    }

    protected final OffsetLocation calculateOffsetLocation(OffsetLocation offsetLocation, float pageHeight, float pageWidth) {
        return calcOffsetLocation(getDataSource().getWebView(), offsetLocation, pageHeight, pageWidth);
    }

    protected final LocationRect calculatedRect(LocationRect rect, float pageHeight, float pageWidth) {

        // The rect is passed where an OffsetLocation is expected, so only its top and left are
        // scaled here.
        OffsetLocation offsetLocation = calculateOffsetLocation(rect, pageHeight, pageWidth);

        // Right and bottom are scaled the same way. The result is built in top, left, bottom,
        // right order.
        double relativeRight = (rect.right / (double) pageWidth) * getDataSource().getWebView().getWidth();
        double relativeBottom = (rect.bottom / (double) pageHeight) * getDataSource().getWebView().getHeight();

        return new LocationRect(offsetLocation.top, offsetLocation.left, relativeBottom, relativeRight);
    }

    protected final Position calculateViewPosition(LocationRect offsetLocation, float marginY, float spacingVerticalModes) {

        int scrollY = getDataSource().getWebView().getScrollY();

        // The position is placed above the selection in scrolled content coordinates. A top of
        // 300, marginY 50, spacing 20 and scrollY 1000 give 1230.
        float posY = (float) (offsetLocation.top - (marginY + spacingVerticalModes) + scrollY);

        // no room above the selection, place it below instead
        if (posY < scrollY) {
            // For example, a top of 60 gives 990, which is below scrollY 1000. So a bottom of 90
            // yields 90 + 20 + 1000 = 1110.
            posY = (float) (offsetLocation.bottom + spacingVerticalModes + scrollY);
        }

        // This is half the selection's width and does not depend on left. Left 100 and right 300
        // give 100.
        float posX = (float) ((offsetLocation.right - offsetLocation.left) / 2.0);

        return new Position(posX, posY);
    }

    protected float convertDpToPixels(int dp) {
        // Scales by the display density. At density 2, 16 dp gives 32 pixels.
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }

    protected void trackAnalyticsEvent(final AnalyticsDispatchEvent event) {
        // Posting to the WebView queues the dispatch on the UI thread's message queue, so
        // subscribers run there whichever thread calls this.
        dataSource.getWebView().post(new Runnable() {
            @Override
            public void run() {
                EventBus.getInstance().post(event);
            }
        });
    }

    @Override
    public boolean onBackPressed() {
        log.info("^onBackPressed()");
        log.info("^onBackPressed() : {}", Boolean.valueOf(false));
        // Returning false leaves the back press to the host. Subclasses override this to consume
        // it.
        return false;
    }

    public void close() {
    }

    /**
     * A mutable x and y pair. As a non-static inner class, it can only be created through an
     * EPubModule instance.
     */
    public class Position {
        private float x;
        private float y;

        Position(float x, float y) {
            this.setX(x);
            this.setY(y);
        }

        public float getX() {
            return x;
        }

        public void setX(float x) {
            this.x = x;
        }

        public float getY() {
            return y;
        }

        public void setY(float y) {
            this.y = y;
        }
    }
}
