/*
 * Builds the page lists for a fixed-layout book's view pagers: a portrait list with one item per
 * page frame and a landscape list with one item per left/right spread. It also maps each frame's
 * CFI string to that frame's index in each list. populateDataSetFromExistingChapters runs the
 * build once on a thread-pool task that walks the spreads through NativeGlue, starting at the
 * first location of package 0, and then posts OnFixedLayoutProcessingCompleteEvent. The lookup
 * methods read the maps and return -1 for a missing key. destroy clears and nulls every
 * collection, so neither a lookup nor a new build may follow it.
 */
package com.landeto.ePubReader.android.internal;

import android.os.AsyncTask;
import android.util.Log;

import com.landeto.ePubReader.android.models.CFI;
import com.landeto.ePubReader.android.nativeGlue.NativeGlue;
import com.landeto.ePubReader.android.pageSpread.events.OnFixedLayoutProcessingCompleteEvent;
import com.landeto.ePubReader.android.pageSpread.models.PageSpreadCfi;
import com.landeto.ePubReader.android.pageSpread.models.PageSpreadSpineItemLandscape;
import com.landeto.ePubReader.android.pageSpread.models.PageSpreadSpineItemPortrait;
import com.landeto.ePubReader.android.pageSpread.models.PageSpreadViewPagerItem;
import com.landeto.ePubReader.android.utils.BusProvider;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class FixedLayoutBookSpineReferencesBuilder implements ViewPagerMapper {

    /**
     * Keyed by frame CFI string; both frames of one spread map to the same landscape index.
     */
    private Map<String, Integer> cfiStringToLandscapeViewPagerIndexMap = new HashMap<>();
    private Map<String, Integer> cfiStringToPortraitViewPagerIndexMap = new HashMap<>();

    /**
     * Filled on the background thread, so readers should wait for the completion event before
     * using the lists or maps.
     */
    private ArrayList<PageSpreadViewPagerItem> pageSpreadSpineItemsLandscape = new ArrayList<>();
    private ArrayList<PageSpreadViewPagerItem> pageSpreadSpineItemsPortrait = new ArrayList<>();

    private static final String TAG = FixedLayoutBookSpineReferencesBuilder.class.getSimpleName();

    private boolean isBuildRunning = false;

    public FixedLayoutBookSpineReferencesBuilder() {

    }

    public void destroy() {
        if (cfiStringToLandscapeViewPagerIndexMap != null && ! cfiStringToLandscapeViewPagerIndexMap.isEmpty()) {
            cfiStringToLandscapeViewPagerIndexMap.clear();
        }
        cfiStringToLandscapeViewPagerIndexMap = null;

        if (cfiStringToPortraitViewPagerIndexMap != null && ! cfiStringToPortraitViewPagerIndexMap.isEmpty()) {
            cfiStringToPortraitViewPagerIndexMap.clear();
        }
        cfiStringToPortraitViewPagerIndexMap = null;

        if (pageSpreadSpineItemsLandscape != null) {
            pageSpreadSpineItemsLandscape.clear();
        }
        pageSpreadSpineItemsLandscape = null;

        if (pageSpreadSpineItemsPortrait != null) {
            pageSpreadSpineItemsPortrait.clear();
        }
        pageSpreadSpineItemsPortrait = null;
    }

    public ArrayList<PageSpreadViewPagerItem> getPageSpreadSpineItemsLandscape() {
        return pageSpreadSpineItemsLandscape;
    }

    public ArrayList<PageSpreadViewPagerItem> getPageSpreadSpineItemsPortrait() {
        return pageSpreadSpineItemsPortrait;
    }

    public Map<String, Integer> getCfiStringToLandscapeViewPagerIndexMap() {
        return cfiStringToLandscapeViewPagerIndexMap;
    }

    public Map<String, Integer> getCfiStringToPortraitViewPagerIndexMap() {
        return cfiStringToPortraitViewPagerIndexMap;
    }

    @Override
    public int getLandscapeModeViewPagerIndexFromCfi(long cfiInPage) {
        // The ref is converted to its string form because the maps are keyed by CFI strings, not
        // refs.
        String cfiStringRep = NativeGlue.getStringRepCFI(cfiInPage);

        if (cfiStringToLandscapeViewPagerIndexMap.containsKey(cfiStringRep)) {
            return cfiStringToLandscapeViewPagerIndexMap.get(cfiStringRep);
        }

        return -1;
    }

    @Override
    public int getLandscapeModeViewPagerIndexFromPath(String fileRelPath) {

        // Looks the path up in the same map keyed by CFI strings, so it matches only a path equal
        // to a stored CFI string.
        if (cfiStringToLandscapeViewPagerIndexMap.containsKey(fileRelPath)) {
            return cfiStringToLandscapeViewPagerIndexMap.get(fileRelPath);
        }

        return -1;
    }

    @Override
    public int getPortraitModeViewPagerIndexFromCfi(long cfiInPage) {
        String cfiStringRep = NativeGlue.getStringRepCFI(cfiInPage);

        if (cfiStringToPortraitViewPagerIndexMap.containsKey(cfiStringRep)) {
            return cfiStringToPortraitViewPagerIndexMap.get(cfiStringRep);
        }

        return -1;
    }

    @Override
    public int getPortraitModeViewPagerIndexFromPath(String fileRelPath) {
        if (cfiStringToPortraitViewPagerIndexMap.containsKey(fileRelPath)) {
            return cfiStringToPortraitViewPagerIndexMap.get(fileRelPath);
        }
        return -1;
    }

    public void populateDataSetFromExistingChapters() {

        // An empty landscape map is the sign that nothing has been built; a repeat call while a
        // build is still running does not start a second build.
        if (!isBuildRunning && cfiStringToLandscapeViewPagerIndexMap.isEmpty()) {
            // Set before the task starts and cleared in onPostExecute, so a call made while the
            // walk runs finds it true.
            isBuildRunning = true;
            (new BackgroundTask()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }

    }

    private void populateUrlListForDataSrc() {

        long rootRef = ReaderCore.getInstance().getContainerRef();

        // If this first location is invalid, the loop never runs and the landscape map stays
        // empty, so a later call starts another build.
        long currentCFIRef = NativeGlue.getFirstLocationForPkg(rootRef, 0);

        while (CFI.isValidCFI(currentCFIRef)) {

            PageSpreadSpineItemPortrait pageSpreadSpineItemPortraitLeft = null;
            PageSpreadSpineItemPortrait pageSpreadSpineItemPortraitRight = null;
            PageSpreadViewPagerItem curLandscape;

            int packageIndex;

            // Each spread yields a left and a right frame CFI, and either may be invalid; only
            // valid ones become portrait items.
            PageSpreadCfi frameCFIs = NativeGlue.getPageSpreadCFI(ReaderCore.getInstance().getContainerRef(), currentCFIRef);

            if (CFI.isValidCFI(frameCFIs.getLeftFrameCfi())) {

                packageIndex = NativeGlue.getPkgIndexForLocation(rootRef, frameCFIs.getLeftFrameCfi());
                pageSpreadSpineItemPortraitLeft = new PageSpreadSpineItemPortrait(packageIndex, new CFI(frameCFIs
                        .getLeftFrameCfi()));
                pageSpreadSpineItemsPortrait.add(pageSpreadSpineItemPortraitLeft);
                // The index stored is the list size after adding, minus one; e.g. if the left
                // frame lands at portrait index 4, the right frame of the same spread lands at 5.
                cfiStringToPortraitViewPagerIndexMap.put(NativeGlue.getStringRepCFI(pageSpreadSpineItemPortraitLeft.getPrimaryCFI().getCfiRef()), pageSpreadSpineItemsPortrait.size()
                        - 1);
            }

            if (CFI.isValidCFI(frameCFIs.getRightFrameCfi())) {
                packageIndex = NativeGlue.getPkgIndexForLocation(rootRef, frameCFIs.getRightFrameCfi());

                pageSpreadSpineItemPortraitRight = new PageSpreadSpineItemPortrait(packageIndex, new CFI(frameCFIs
                        .getRightFrameCfi()));
                pageSpreadSpineItemsPortrait.add(pageSpreadSpineItemPortraitRight);

                cfiStringToPortraitViewPagerIndexMap.put(NativeGlue.getStringRepCFI(pageSpreadSpineItemPortraitRight.getPrimaryCFI().getCfiRef()), pageSpreadSpineItemsPortrait.size()
                        - 1);
            }

            // A landscape item is added even when only one side is valid; the missing side is
            // passed as null.
            curLandscape = new PageSpreadSpineItemLandscape(pageSpreadSpineItemPortraitLeft, pageSpreadSpineItemPortraitRight);

            pageSpreadSpineItemsLandscape.add(curLandscape);

            if (pageSpreadSpineItemPortraitLeft != null) {

                // Example: for a spread that becomes landscape item 2 with portrait items 4 and 5,
                // both frame strings map to 2 here, while the portrait map holds 4 and 5.
                cfiStringToLandscapeViewPagerIndexMap.put(NativeGlue.getStringRepCFI(pageSpreadSpineItemPortraitLeft.getPrimaryCFI().getCfiRef()), pageSpreadSpineItemsLandscape.size() - 1);
            }

            if (pageSpreadSpineItemPortraitRight != null) {

                cfiStringToLandscapeViewPagerIndexMap.put(NativeGlue.getStringRepCFI(pageSpreadSpineItemPortraitRight.getPrimaryCFI().getCfiRef()), pageSpreadSpineItemsLandscape.size() - 1);

            }

            // The next spread is the linear location after the last valid frame of this spread; a
            // spread with no valid frame ends the walk, as 0 is invalid.
            if (CFI.isValidCFI(frameCFIs.getRightFrameCfi())) {
                currentCFIRef = NativeGlue.getLinearCFI(rootRef, frameCFIs.getRightFrameCfi(), true);
            } else if (CFI.isValidCFI(frameCFIs.getLeftFrameCfi())) {
                currentCFIRef = NativeGlue.getLinearCFI(rootRef, frameCFIs.getLeftFrameCfi(), true);
            } else {
                currentCFIRef = 0L;
            }
        }

        Log.d(TAG, "After while loop is done!!");
    }

    private class BackgroundTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... voids) {

            populateSpineReferences();
            return null;
        }

        private void populateSpineReferences() {
            populateUrlListForDataSrc();
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // Cleared on the main thread before the event is posted, so a subscriber that calls
            // populateDataSetFromExistingChapters finds a filled map and does not rebuild.
            isBuildRunning = false;
            Log.e(TAG, "Posting the completion event ");
            BusProvider.post(new OnFixedLayoutProcessingCompleteEvent());
        }
    }
}
