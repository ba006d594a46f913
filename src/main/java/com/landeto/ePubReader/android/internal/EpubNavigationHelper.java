/*
 * Tracks the reader's current position as a native CFI reference and turns a requested CFI into a
 * local server URL for display. setCFI checks that the CFI's package has been fetched and builds
 * the URL from the server address, a hash of the package's expanded path, the CFI's relative path
 * and an optional search or annotation query. It then calls updateLocation, which posts a
 * PageNavigationEvent with the previous and new CFI strings, records seek-bar history unless a
 * back traversal was flagged, and stores the new CFI, spine index and URL. All of this state lives
 * on one shared instance plus the static back-traversal flag.
 */
package com.landeto.ePubReader.android.internal;

import android.net.Uri;
import android.text.TextUtils;

import com.example.readerlib.R;
import com.landeto.ePubReader.android.events.CfiFrameEvent;
import com.landeto.ePubReader.android.events.PageNavigationEvent;
import com.landeto.ePubReader.android.models.CFI;
import com.landeto.ePubReader.android.models.DataSourceContainer;
import com.landeto.ePubReader.android.models.TransactionState;
import com.landeto.ePubReader.android.nativeGlue.NativeGlue;
import com.landeto.ePubReader.android.nativeGlue.SafeNative;
import com.landeto.ePubReader.android.utils.BusProvider;
import com.landeto.ePubReader.android.utils.Constants;
import com.landeto.ePubReader.android.viewRenderer.utils.SeekbarHistoryMgr;

import java.io.File;

public class EpubNavigationHelper {

    private static final String TAG = "EpubNavigationHelper";

    public static final String SEARCH_URL_PARAM_TERM = "searchTerm=";
    public static final String SEARCH_URL_PARAM_OCCURENCE = "searchOccurrence=";

    private static final String ANNOTATION_URL_PARAM_STRING = "?annotation=";

    private static final EpubNavigationHelper instance = new EpubNavigationHelper();

    //  This is the last CFI navigated to.
    private long currentCfiRef;
    private String currentRelativeHref;

    //  Derived from the current CFI ref.
    private int currentSpineIndex;

    private String launchCFI;

    /**
     * Static, set through setIsTraversingBack before a navigation and cleared at the end of
     * updateLocation, so it affects only the next location update.
     */
    private static boolean isTraversingBack;

    public static EpubNavigationHelper getInstance(){
        return instance;
    }

    public void updateLocation(final long frameCfi, String pathToNavigate, final DataSourceContainer dataSourceContainer){

        // Must run before setCurrentCfiRef below, because the event reads the stored CFI as the
        // previous location before it is overwritten.
        sendPageNavigationEvent(frameCfi);

        if(!isTraversingBack){
            SeekbarHistoryMgr.getInstance().addSeekBarEntry();
        }

        if(dataSourceContainer != null){
            ReaderCore.getInstance().getBook().setCurrentDataSrc(dataSourceContainer);
        }

        // An invalid ref leaves the stored CFI and spine index unchanged, while the href below is
        // still updated when non-empty.
        if(CFI.isValidCFI(frameCfi)) {
            instance.setCurrentCfiRef(frameCfi);
        }

        // updateNavigationState passes the full server URL here, so that URL is what
        // getCurrentRelativeHref returns afterwards.
        if (!TextUtils.isEmpty(pathToNavigate)) {
            instance.setCurrentRelativeHref(pathToNavigate);
        }

        isTraversingBack = false;

    }

    public static void updateLocationData(CfiFrameEvent frameEvent) {

        EpubNavigationHelper helper = EpubNavigationHelper.getInstance();
        long frameCfi = helper.getCurrentCfiRef();


        // The literal "none" is set here directly, unlike sendPageNavigationEvent, which takes it
        // from string resources; the current CFI is filled only if the stored ref is valid.
        frameEvent.setPreviousFrameCfi("none");
        helper.setCfiStringForNavEvent(frameCfi,frameEvent,true);
    }

    private void sendPageNavigationEvent(final long newCfiRef){

        boolean hasCurrentDataSource = ReaderCore.getInstance().getBook().getCurrentDataSource() != null;


        PageNavigationEvent event = new PageNavigationEvent();

        // With no data source there is no earlier location, so the previous CFI is the localized
        // none text.
        if(!hasCurrentDataSource) {
            event.setPreviousFrameCfi(ReaderCore.getInstance().getApplicationContext().getString(R.string.none));
        }
        else {
            long prevCFI = EpubNavigationHelper.getInstance().getCurrentCfiRef();
            setCfiStringForNavEvent(prevCFI,event,false);
        }

        setCfiStringForNavEvent(newCfiRef,event,true);

        BusProvider.post(event);

    }

    private void setCfiStringForNavEvent(long cfi, CfiFrameEvent frameEvent, boolean newCfi){
        String cfiString;
        long cfiRef = cfi;
        // An invalid ref leaves the event field unset rather than writing an empty string.
        if(CFI.isValidCFI(cfiRef)) {
            cfiString = NativeGlue.getStringRepCFI(cfiRef);
            if(newCfi) {
                frameEvent.setCurrentFrameCfi(cfiString);
            }
            else {
                frameEvent.setPreviousFrameCfi(cfiString);
            }
        }
    }


    public void resetNavigationState(){
        ReaderCore.getInstance().getBook().setCurrentDataSrc(null);
        // isValidCFI below treats 0 as no CFI, so this marks the position as empty.
        instance.currentCfiRef = 0;
        instance.setCurrentRelativeHref(null);
        isTraversingBack = false;
    }

    public long getCurrentCfiRef() {
        return instance.currentCfiRef;
    }

    public void setCurrentCfiRef(long currentCfiRef) {
        instance.currentCfiRef = currentCfiRef;
        long currentCFI = currentCfiRef;
        // The spine index is derived natively each time the CFI is set, keeping currentSpineIndex
        // in step with currentCfiRef.
        int spineIndex = SafeNative.getSpineFromCfi(currentCFI);
        this.setCurrentSpineIndex(spineIndex);
    }

    public static NavigationStatus setCFI(CFI cfi){
        return instance.updateNavigationState(cfi);
    }

    private NavigationStatus updateNavigationState(CFI cfi){
        NavigationStatus status = NavigationStatus.SUCCESS;
        long cfiRef = cfi.getCfiRef();

        // Failures are checked in order: invalid ref, no package for the location, package not
        // fetched or still downloading, then an empty relative path. Only success reaches
        // updateLocation and changes the stored state.
        if(!CFI.isValidCFI(cfiRef))
            return NavigationStatus.FAILURE_ERROR;
        StringBuilder url = new StringBuilder();

        long containerRef = ReaderCore.getInstance().getContainerRef();

        url.append(Constants.getLocalHostWithPort());

        int pkgIndex = NativeGlue.getPkgIndexForLocation(containerRef, cfi.getCfiRef());
        if (pkgIndex == -1) {
            return NavigationStatus.FAILURE_ERROR;
        }

        final DataSourceContainer containerAtPkgIndex = ReaderCore.getInstance().getBook().getDataSrc(pkgIndex);

        // For the two unavailable cases the result carries the package index as a string, so the
        // caller knows which package to fetch or wait for.
        if (containerAtPkgIndex.getTransactionState() == TransactionState.NOT_STARTED) {
            status = NavigationStatus.FAILURE_DATA_SOURCE_UNAVAILABLE;
            status.setResult(String.valueOf(containerAtPkgIndex.getPackageIndex()));
            return status;
        }

        if (containerAtPkgIndex.getTransactionState() == TransactionState.PROCESSING) {
            status = NavigationStatus.FAILURE_DATA_SOURCE_DOWNLOADING;
            status.setResult(String.valueOf(containerAtPkgIndex.getPackageIndex()));
            return status;
        }


        // The hash of the expanded folder path becomes the first URL path segment, giving
        // host:port, then the hash, a separator and the CFI's relative path.
        url.append(containerAtPkgIndex.getExpandedFileAbsPath().hashCode());

        url.append(File.separator);

        String relativeUrl;
        StringBuilder relativeUrlBuilder = new StringBuilder();

        relativeUrl = NativeGlue.getPathFromCfi(containerRef, cfi.getCfiRef());
        if (TextUtils.isEmpty(relativeUrl)) {
            return NavigationStatus.FAILURE_ERROR;
        }

        // Example: search result index 2 for the term "a b" appends
        // ?searchOccurrence=2&searchTerm=a%20b to the relative path.
        if (cfi.getSearchItem() != null) {
            relativeUrlBuilder.append("?");
            relativeUrlBuilder.append(SEARCH_URL_PARAM_OCCURENCE);
            relativeUrlBuilder.append(Integer.toString(cfi.getSearchItem().getSearchResultIdx()));
            relativeUrlBuilder.append("&");
            relativeUrlBuilder.append(SEARCH_URL_PARAM_TERM);
            relativeUrlBuilder.append(Uri.encode(cfi.getSearchItem().getTerm()));

            relativeUrl = relativeUrl.concat(relativeUrlBuilder.toString());
            relativeUrlBuilder.setLength(0);
        }

        if (!TextUtils.isEmpty(cfi.getAnnotationHtmlId())) {
            // The annotation parameter brings its own "?" and is appended after any search query
            // already added.
            relativeUrl = relativeUrl.concat(ANNOTATION_URL_PARAM_STRING).concat(cfi.getAnnotationHtmlId());
        }

        url.append(relativeUrl);

        status.setResult(url.toString());
        // Passes the URL just built as the navigated path and the package's container so it
        // becomes the book's current data source.
        instance.updateLocation(cfi.getCfiRef(), url.toString(), containerAtPkgIndex);

        return status;
    }


    public int getCurrentSpineIndex() {
        return instance.currentSpineIndex;
    }

    public void setCurrentSpineIndex(int currentSpineIndex) {
        instance.currentSpineIndex = currentSpineIndex;
    }

    public String getCurrentRelativeHref() {
        return instance.currentRelativeHref;
    }

    public void setCurrentRelativeHref(String currentRelativeHref) {
        instance.currentRelativeHref = currentRelativeHref;
    }

    public String getLaunchCFI() {
        return instance.launchCFI;
    }

    public void setLaunchCFI(String launchCFI) {
        instance.launchCFI = launchCFI;
    }

    public static boolean isNavigatingAcrossChunks(long cfiRef){
        long rootRef =  ReaderCore.getInstance().getContainerRef();

        // Compares the package holding the stored CFI with the package holding the target; a
        // difference means the navigation moves into another package.
        int existingPackage = NativeGlue.getPkgIndexForLocation(rootRef, EpubNavigationHelper.getInstance().getCurrentCfiRef());
        int newPackage = NativeGlue.getPkgIndexForLocation(rootRef, cfiRef);

        return existingPackage != newPackage;
    }

    public static boolean isTraversingBack(){
        return isTraversingBack;
    }

    public static void setIsTraversingBack(boolean isTraversingBack) {
        EpubNavigationHelper.isTraversingBack = isTraversingBack;
    }


    public static boolean isValidCFI(long cfi){
        // Treats both 0 and -1 as no CFI.
        return cfi != 0 && cfi != -1;
    }

}
