/*
 * Shows a drop-down popup under an anchor view whose buttons raise or lower the WebView's text
 * zoom in steps of 10, clamped to the two ReaderPreferencesMgr limits. currentFontSize, read from
 * the WebView at construction, is the shared state: each click changes it, applies it to the
 * WebView and posts a tracking event. The dismiss listener then saves it to preferences and posts
 * the hide event. displayFontSizeWindow must run before dismissWindow, because dismissWindow
 * closes the popup that displayFontSizeWindow builds.
 */
package com.landeto.ePubReader.android.viewRenderer.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.example.readerlib.R;
import com.landeto.ePubReader.android.events.TrackedEvent;
import com.landeto.ePubReader.android.internal.ReaderPreferencesMgr;
import com.landeto.ePubReader.android.utils.BusProvider;

public class FontSizeMgr {
    private Context context;
    private View anchorView;
    private PopupWindow pw;
    /**
     * Text zoom percentage as WebSettings uses it, such as 100 for normal size.
     */
    private int currentFontSize;
    private WebView rendererView;
    private static final String EVENT_CATEGORY = "Font Adjuster";

    public FontSizeMgr(WebView webView, View anchorView) {
        this.rendererView = webView;
        context = webView.getContext();
        this.anchorView = anchorView;
        currentFontSize = rendererView.getSettings().getTextZoom();
    }

    private void persistFontSize() {
        ReaderPreferencesMgr.getInstance().saveTextZoom(currentFontSize);
    }

    /**
     * Builds a new popup on every call, so the enabled state of both buttons matches the current
     * zoom.
     */
    public void displayFontSizeWindow() {
        configureWindow();
        pw.showAsDropDown(anchorView);
        BusProvider.post(TrackedEvent.showFontAdjusterEvent);
    }

    @SuppressLint("NewApi")
    private void configureWindow() {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.adjust_webview_font_popup_window, null, false);
        final TextView zoomIn = (TextView) view.findViewById(R.id.increase_font_view);
        final TextView zoomOut = (TextView) view.findViewById(R.id.decrease_font_view);
        zoomIn.setEnabled(canZoomText(true));
        zoomOut.setEnabled(canZoomText(false));
        pw = new PopupWindow(context);
        pw.setContentView(view);
        // Being focusable and outside-touchable lets touches outside the popup close it, which
        // runs the save in the dismiss listener.
        pw.setFocusable(true);
        pw.getContentView().setFocusable(true);
        pw.setOutsideTouchable(true);
        pw.setClippingEnabled(true);

        // Elevation provides the shadow on newer devices; older ones use a shadow drawable
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            pw.setElevation(10);
            pw.setBackgroundDrawable(new ColorDrawable(Color.WHITE));
        } else {
            view.setBackground(ContextCompat.getDrawable(context, R.drawable.drop_shadow));
            pw.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }

        // Height matches the anchor; width spans the anchor's whole root view.
        pw.setHeight(anchorView.getHeight());
        pw.setWidth(anchorView.getRootView().getWidth());
        pw.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                persistFontSize();
                BusProvider.post(TrackedEvent.hideFontAdjusterEvent);
            }
        });
        zoomIn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                updateTextZoom(true);
                zoomIn.setEnabled(canZoomText(true));
                zoomOut.setEnabled(true);
            }
        });
        zoomOut.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                updateTextZoom(false);
                zoomOut.setEnabled(canZoomText(false));
                zoomIn.setEnabled(true);
            }
        });
    }

    /**
     * True while another step fits in that direction; for example, zooming in is allowed only
     * while the value is strictly below MAX_TEXT_ZOOM_IN.
     */
    private boolean canZoomText(boolean forZoomInwards) {
        if (forZoomInwards && currentFontSize < ReaderPreferencesMgr.MAX_TEXT_ZOOM_IN
                || !forZoomInwards && currentFontSize > ReaderPreferencesMgr.MAX_TEXT_ZOOM_OUT)
            return true;
        else return false;
    }

    private void updateTextZoom(boolean zoomInwards) {
        // Steps by 10, then clamps: from 100 a step in gives 110. A result at or past
        // MAX_TEXT_ZOOM_IN becomes exactly that limit, and a result at or below MAX_TEXT_ZOOM_OUT
        // becomes that limit.
        currentFontSize = (zoomInwards) ? currentFontSize + 10 : currentFontSize - 10;
        if (currentFontSize >= ReaderPreferencesMgr.MAX_TEXT_ZOOM_IN)
            currentFontSize = ReaderPreferencesMgr.MAX_TEXT_ZOOM_IN;
        if (currentFontSize <= ReaderPreferencesMgr.MAX_TEXT_ZOOM_OUT)
            currentFontSize = ReaderPreferencesMgr.MAX_TEXT_ZOOM_OUT;
        rendererView.getSettings().setTextZoom(currentFontSize);
        BusProvider.post((zoomInwards) ? TrackedEvent.increaseFontSizeEvent : TrackedEvent.decreaseFontSizeEvent);
    }

    public void dismissWindow() {
        // Dismissing fires the listener set in configureWindow, so the current zoom is saved.
        pw.dismiss();
    }
}
