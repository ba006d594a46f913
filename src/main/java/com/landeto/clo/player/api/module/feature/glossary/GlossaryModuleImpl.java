/*
 * Shows a glossary popover for a tapped term, loading the book's glossary file lazily. The first
 * tap starts a parse through GlossaryParser. On success the map is stored, the ready flag is set
 * and the same tap is replayed. The replayed tap looks up the term by the link's fragment and
 * opens a popover with its HTML. Parse failures and unknown terms produce an alert instead. The
 * path helpers turn the spine's glossary href into a file path by joining the content-folder
 * prefix with the WebView's current URL.
 */
package com.landeto.clo.player.api.module.feature.glossary;

import analytics.AnalyticsDispatchEvent;
import analytics.AnalyticsEnums;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.res.Resources;
import android.net.Uri;
import android.text.Html;
import android.text.Spanned;
import android.webkit.JavascriptInterface;

import com.landeto.clo.R;
import com.landeto.clo.player.api.module.popover.PopoverModuleImpl;
import com.landeto.otto.EventBus;
import com.landeto.otto.event.ConfigurationChangedEvent;
import com.squareup.otto.Subscribe;

import java.io.IOException;
import java.util.Map;

import nl.siegmann.epublib.domain.Resource;
import nl.siegmann.epublib.domain.SpineReference;

public class GlossaryModuleImpl extends PopoverModuleImpl {

    /**
     * Term definitions keyed by the full dt id, prefix included. Only a successful parse sets
     * this.
     */
    private Map<String, GlossaryDefinition> definitions;
    /**
     * Stays false after a failed parse, so the next tap retries the parse.
     */
    private boolean isGlossaryReady = false;

    public GlossaryModuleImpl(Activity context) throws IOException {
        super(context, "Glossary");
        EventBus.getInstance().register(this);
    }

    @Override
    public void close() {
        EventBus.getInstance().unregister(this);
        super.close();
    }

    @SuppressWarnings("unused")
    @Subscribe
    public void onConfigurationChangedEvent(ConfigurationChangedEvent e) {
        maybeDismissPopover();
    }

    // Javascript API
    @JavascriptInterface
    public void onGlossaryItemPressed(final String location, final String url, final float documentWidth, final float documentHeight) {
        // The glossary term id is the url's fragment
        final String id = Uri.parse(url).getFragment();
        if (!isGlossaryReady) {
            // If the glossary data isn't ready, retrieve it
            dataSource.getWebView().post(new Runnable() {
                @Override
                public void run() {
                    // The listener runs on the parser's thread. The flag is set before the
                    // replayed call, so that call takes the lookup branch.
                    GlossaryParser.parseGlossaryAsync(fullGlossaryPath(), new GlossaryParser.GlossaryParserCompleteListener() {
                        @Override
                        public void onGlossaryParseComplete(Map<String, GlossaryDefinition> glossary) {
                            definitions = glossary;
                            isGlossaryReady = true;
                            // Reissue the call now that the definitions have been loaded
                            onGlossaryItemPressed(location, url, documentWidth, documentHeight);
                        }

                        @Override
                        public void onGlossaryParseError(Exception e) {
                            handleParseException(e);
                            glossaryTermDoesNotExist(id);
                        }
                    });
                }
            });

        } else {
            Position glossaryPosition = getPopoverPosition(location, documentWidth, documentHeight);

            // The analytics id drops the first four characters of the fragment, while the map
            // lookup uses the whole fragment.
            String glossaryId = id.substring(4);
            GlossaryDefinition definition = definitions.get(id);
            if (definition == null) {
                glossaryTermDoesNotExist(id);
            } else {
                initializePopover(glossaryPosition, getGlossaryPath(), definition.toHtml());
                trackAnalyticsEvent(new AnalyticsDispatchEvent(AnalyticsEnums.AnalyticsEvent.SECTION_GLOSSARY_LINK, glossaryId, null));
            }
        }
    }

    // Private Methods
    private void initializePopover(final Position glossaryPosition, String glossaryPath, final String html) {
        // Posted to the WebView so the popover is built on the UI thread, even when the call
        // arrives from the parser thread.
        getDataSource().getWebView().post(new Runnable() {
            @Override
            public void run() {
                initPopoverWebView(fullGlossaryPath(), html);
                addToUnderlay(glossaryPosition);
            }
        });
    }

    private void handleParseException(Exception e) {
        e.printStackTrace();
        isGlossaryReady = false;
    }

    private String fullGlossaryPath() {
        String glossaryPath = getGlossaryPath();
        String webViewUrl = dataSource.getWebView().getUrl();

        // Join the web view url up to the last shared segment with the rest
        // of the glossary path, starting at the first segment missing from the url.
        String[] segments = glossaryPath.split("/");
        String fullPath = "";
        int start = 0;
        for (int i = 0; i < segments.length; i++) {
            if (webViewUrl.indexOf(segments[i] + "/") == -1 && fullPath.isEmpty()) {
                fullPath = webViewUrl.substring(0, start) + "/" + glossaryPath.substring(glossaryPath.indexOf(segments[i]));
            } else {
                start = webViewUrl.indexOf(segments[i]) + segments[i].length();
            }
        }
        return fullPath.replace("file://", "");
    }

    /**
     * Returns the first spine href containing glossary.xhtml, prefixed with the folder of the OPF
     * file, or null when none matches.
     */
    private String getGlossaryPath() {
        for (SpineReference reference : dataSource.getBook().getSpine().getSpineReferences()) {
            String href = reference.getResource().getHref();
            if (href.contains("glossary.xhtml")) {
                String href2 = reference.getResource().getHref();
                String prepend = getRelativeContentFolderPath();
                return prepend + href2;
            }
        }
        return null;
    }
    
    /**
     * For OPF href OPS/content.opf with no title, the name found at index 4 is content.opf and the
     * prefix is OPS/. An OPF at the root gives an empty prefix.
     */
    private String getRelativeContentFolderPath() {
        // Use the relative path of the .opf file to the content folder as the prefix
        Resource opfResource = dataSource.getBook().getOpfResource();
        String href = opfResource.getHref();
        // The resource title, when set, stands in for the file name; if it is absent from the
        // href, the name after the last slash is used.
        int nameIndex = href.indexOf(opfResource.getTitle() != null ? opfResource.getTitle() : "content.opf");
        String title = nameIndex >= 0 ? href.substring(nameIndex) : href.substring(href.lastIndexOf('/') + 1);
        String relativeContentFolder = href.substring(0, href.lastIndexOf(title));
        return relativeContentFolder;
    }


    private void glossaryTermDoesNotExist(String glossaryKey) {
        Resources resources = context.getResources();
        String message = String.format(resources.getString(R.string.alert_open_fail_glossary), "<b>" + glossaryKey.substring(4) + "</b>");
        final Spanned messageSpan = Html.fromHtml(message);

        // Posted to the WebView because this can be reached from the parser thread, and the dialog
        // must be shown on the UI thread.
        getDataSource().getWebView().post(new Runnable() {
            @Override
            public void run() {
                new AlertDialog.Builder(context)
                .setTitle(R.string.alert_open_fail_with_title)
                .setMessage(messageSpan)
                .setPositiveButton(R.string.alert_ok, null)
                .show();
            }
        });
    }
}
