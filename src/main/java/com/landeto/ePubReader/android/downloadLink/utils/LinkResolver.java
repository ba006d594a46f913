package com.landeto.ePubReader.android.downloadLink.utils;

import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.landeto.ePubReader.android.internal.EpubNavigationHelper;
import com.landeto.ePubReader.android.internal.NavigationStatus;
import com.landeto.ePubReader.android.internal.ReaderCore;
import com.landeto.ePubReader.android.models.CFI;
import com.landeto.ePubReader.android.nativeGlue.NativeGlue;
import com.landeto.ePubReader.android.viewRenderer.utils.SeekbarHistoryMgr;

/**
 * This Helper Class handles the logic for any drefs that are encountered within the book
 */

public class LinkResolver {

    private static final String TAG = LinkResolver.class.getSimpleName();

    /**
     * Static Method used to kick off the resolution of a link
     *
     * @param url       The URL to be resolved
     * @param listener  The listener which implements the {@link OnLinkResolvedListener} to handle 4 operations:
     *                  - Launch an External Link
     *                  - Redirect the Current Book to an Intra-Chapter Link
     *                  - Redirect To a different DataSource
     *                  - Or a Link was not able to be resolved successfully, so we throw an Error Dialog
     */
    public static void processLinkClick(String url, OnLinkResolvedListener listener) {
        // Any exception during resolution is printed and swallowed, so a bad link gives no
        // listener callback at all.
        try {

            // The old scheme is checked first, so a url holding both "mheepub" and "OPS" is
            // treated as old style; a url with neither marker is ignored.
            if (url.contains("mheepub")) { // Old Style
                resolveOldMHESchemeUrl(url, listener);
            } else if (url.contains("OEBPS") || url.contains("OPS")) { // New Style
                resolveNewMHESchemeUrl(url, listener);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Resolves an old style link with the following steps:
     * - Build up the resolved URL based off of the current page's href & extracting the url parameter
     * - Resolve the built up URL as a new style link
     * Links pointing to a different chapter are not supported; a Toast is shown instead.
     */
    private static void resolveOldMHESchemeUrl(String url, OnLinkResolvedListener listener) {
        StringBuilder stringBuilder = new StringBuilder();
        // Skips "href" plus the next four characters, e.g. "href%3D.." starts the result right
        // after "href%3D"; a url with no "href" starts at index 7 instead.
        String removePrefix = url.substring(url.indexOf("href") + 8);
        String currentHref = EpubNavigationHelper.getInstance().getCurrentRelativeHref();

        // Throws when the remainder holds no "/", which processLinkClick then swallows.
        String removeSuffix = removePrefix.substring(0, removePrefix.indexOf("/"));
        if (TextUtils.isEmpty(removeSuffix) && !currentHref.contains("OPS") && !currentHref.contains("OEBPS")) {
            // INTER CHAPTER LINKS NOT SUPPORTED
            Toast.makeText(ReaderCore.getInstance().getApplicationContext(),
                    "Inter Chapter Links Not Yet Supported",
                    Toast.LENGTH_SHORT)
                    .show();
        } else {
            if (currentHref.contains("OPS")) {
                // Keeps "OPS" and the five characters after it; the OEBPS branch likewise keeps
                // "OEBPS" plus five.
                stringBuilder.append(currentHref.substring(0, currentHref.indexOf("OPS") + 8));
            } else {
                stringBuilder.append(currentHref.substring(0, currentHref.indexOf("OEBPS") + 10));
            }
            stringBuilder.append("/");
            stringBuilder.append(removePrefix);


            Log.d(TAG, "resolveNewMHESchemeUrl() created the following url " + stringBuilder);

            resolveNewMHESchemeUrl(stringBuilder.toString(), listener);
        }
    }

    private static void resolveNewMHESchemeUrl(String url, OnLinkResolvedListener listener) {
        String spinePath = extractSpinePathFromUrl(url);
        notifyListener(spinePath, listener);
    }

    /*
    * Method strips out the first part of the string
    * returns the spine path of the URL, i.e. the part after the book's relative content document base if it exists
    * */
    public static String extractSpinePathFromUrl(String url) {
        int ind;
        String contentDocumentBaseRelativeRef = NativeGlue.getRelativeContentDocumentBase(ReaderCore.getInstance().getContainerRef());
        ind = 0;
        if (url.contains(contentDocumentBaseRelativeRef)) {
            ind = url.indexOf(contentDocumentBaseRelativeRef) + contentDocumentBaseRelativeRef.length();
        }
        url = url.substring(ind);
        return url;
    }

    /**
     * Helper method in taking the SpinePath and either reloading the WebView or requesting the dataSrc to be downloaded
     *
     * @param spinePath The new spine Path
     * @param listener  Callback interface to be used
     */
    private static void notifyListener(String spinePath, OnLinkResolvedListener listener) {
        // Based on spine path, return webkit or download, update navigation and notify listener
        long cfiRef = NativeGlue.getCFIFromPath(ReaderCore.getInstance().getContainerRef(), spinePath);
        // A zero reference means the path could not be resolved in the book.
        if (cfiRef == 0) {
            listener.onThrowErrorPrompt();
            return;
        }
        NavigationStatus navStatus = EpubNavigationHelper.setCFI(new CFI(cfiRef));
        if (navStatus == NavigationStatus.FAILURE_DATA_SOURCE_UNAVAILABLE) {
            // For this status the result string carries the index of the missing data source; it
            // must parse as an int.
            int dataSrcIndex = Integer.parseInt(navStatus.getResult());
            // Guards the index before it reaches getDataSrc in the download fragment.
            if (dataSrcIndex < 0 ||
                    dataSrcIndex >= ReaderCore.getInstance().getBook().getDataSources().size()) {
                listener.onThrowErrorPrompt();
                return;
            }
            listener.onDownloadDataSrcRequest(dataSrcIndex, cfiRef);
        } else if (navStatus == NavigationStatus.SUCCESS) {
            // The history entry is added before the reload so the seekbar can return to the page
            // left behind.
            SeekbarHistoryMgr.getInstance().addSeekBarEntry();
            listener.onReloadWebViewRequest(EpubNavigationHelper.getInstance().getCurrentRelativeHref());
        }
    }
}
