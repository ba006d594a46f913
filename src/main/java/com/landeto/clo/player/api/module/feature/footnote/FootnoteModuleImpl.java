/*
 * Shows a footnote popover when the page's JavaScript reports a tapped footnote, taking the
 * footnote file from the book's spine. onFootnoteItemPressed records analytics and hands the
 * position and path to a UI-thread task. That task loads the file into the popover web view if it
 * exists and shows an alert otherwise. The instance is registered on the event bus from
 * construction until close. Through it, the instance dismisses the popover on configuration
 * changes and, after each page load, tells the page script the footnote path.
 */
package com.landeto.clo.player.api.module.feature.footnote;

import analytics.AnalyticsDispatchEvent;
import analytics.AnalyticsEnums;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.res.Resources;
import android.os.Handler;
import android.text.Html;
import android.text.Spanned;
import android.webkit.JavascriptInterface;

import com.landeto.clo.R;
import com.landeto.clo.player.api.module.popover.PopoverModuleImpl;
import com.landeto.otto.EventBus;
import com.landeto.otto.event.ConfigurationChangedEvent;
import com.landeto.otto.event.PageFinishedEvent;
import com.squareup.otto.Subscribe;

import java.io.File;
import java.io.IOException;

import nl.siegmann.epublib.domain.Book;
import nl.siegmann.epublib.domain.SpineReference;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FootnoteModuleImpl extends PopoverModuleImpl {
    private static final Logger log = LoggerFactory.getLogger(FootnoteModuleImpl.class);

    /**
     * Script name passed to initPopoverWebView together with the footnote URL and id.
     */
    private final String footnoteScript = "footnote_look_up.js";

	public FootnoteModuleImpl(Activity context) throws IOException {
		super(context, "Footnote");
        EventBus.getInstance().register(this);
	}

	@SuppressWarnings("unused")
    @Subscribe
    public void onConfigurationChangedEvent(ConfigurationChangedEvent e) {
        maybeDismissPopover();
    }

    @Override
    public void close() {
        EventBus.getInstance().unregister(this);
        super.close();
    }

	// Javascript API

	@JavascriptInterface
	public void onFootnoteItemPressed(String location, String id, float uiWidth, float uiHeight) {
		Position footnotePosition = getPopoverPosition(location, uiWidth, uiHeight);

		// Strip off the "key-" part of the id for analytics
		String footnoteId = id.replace("key-", "");
        // Recorded before the existence check, so a tap on a missing footnote still counts. For id
        // "key-12" the reported id is "12".
        trackAnalyticsEvent(new AnalyticsDispatchEvent(AnalyticsEnums.AnalyticsEvent.SECTION_FOOTNOTE_LINK, footnoteId, null));
		initializePopover(footnotePosition, getFootnotePath(), id);
	}

	// Private Methods

	private void initializePopover(final Position footnotePosition, final String url, final String id) {
		// Reads the WebView URL and may build a dialog, so the work runs on the activity's UI
		// thread.
		context.runOnUiThread(new Runnable() {
			@Override
			public void run () {

				String curURL = dataSource.getWebView().getUrl();
				// The base is everything before the first "OPS" in the current URL; if "OPS" is
				// absent the footnote is reported as not found.
				int endIndex = curURL.indexOf("OPS");
				if (endIndex < 0) {
					footnoteDoesNotExist(id);
					return;
				}
				String baseURL = curURL.substring(0, endIndex);
				String fullURL = baseURL + url;

				String noFileURL = fullURL.replace("file://", "");
				File file = new File(noFileURL);

				if(file.exists()) {
					initPopoverWebView(fullURL, id, footnoteScript);
                    addToUnderlay(footnotePosition);
				} else {
					footnoteDoesNotExist(id);
				}
			}
		});
	}

    private void footnoteDoesNotExist(String footnoteKey) {
        Resources resources = context.getResources();
        // Drops the first four characters, matching the "key-" prefix, and bolds the rest. A key
        // shorter than four characters throws here.
        String message = String.format(resources.getString(R.string.alert_open_fail_footnote), "<b>" + footnoteKey.toString().substring(4) + "</b>");
        Spanned messageText = Html.fromHtml(message);

        new AlertDialog.Builder(context)
        .setTitle(R.string.alert_open_fail_with_title)
        .setMessage(messageText)
        .setPositiveButton(R.string.alert_ok, null)
        .show();
    } 

    private String getFootnotePath() {
        Book book = dataSource.getBook();
        if(book != null) {
            // Returns the href of the first spine item whose href contains remarks.xhtml, or null
            // when there is no book or no match.
            for(SpineReference reference : book.getSpine().getSpineReferences()) {
                String href = reference.getResource().getHref();
                if(href.contains("remarks.xhtml")) {
                    return reference.getResource().getHref();
                }
            }
        }
        return null;
    }

    private void setFootnotePathInJavascript() {
        String path = getFootnotePath();
        if(path != null) {
            executeJavaScript("javascript:mheEPub.pageController.setOptions({footnotePath:'" + path + "'});");
        }
    }

    @Subscribe
    public void onPageFinishedEvent(PageFinishedEvent e) {
        // The Handler binds to the thread delivering the event, and the setter runs 500 ms later.
        // Nothing is sent to the page when no footnote path exists.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                setFootnotePathInJavascript();
            }
        }, 500);
    }
}
