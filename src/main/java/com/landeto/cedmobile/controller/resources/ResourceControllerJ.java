/*
 * Keeps two separate navigation stacks and routes each push, pop and query to the one for the
 * displayed tab. The directory stack holds browsed library nodes; the search stack holds results,
 * kept parallel to a list of their search terms. The list shown for the top node is built on
 * demand: sub-libraries come first; otherwise assets are filtered by type, extension and audience
 * role, then grouped into alphabetically sorted category headers. Screen analytics fire on tab
 * changes and pushes. Static helpers resolve an asset through the REST service and then queue its
 * download.
 */
package com.landeto.cedmobile.controller.resources;

import analytics.Analytics;
import analytics.AnalyticsDispatchEvent;
import analytics.AnalyticsEnums;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.landeto.cedmobile.R;
import com.landeto.cedmobile.app.App;
import com.landeto.cedmobile.app.AppConfig;
import com.landeto.cedmobile.controller.io.net.iatlas.sync.iAtlasRestAdapter;
import com.landeto.cedmobile.controller.util.AnalyticUtils;
import com.landeto.cedmobile.controller.util.FileUtil;
import com.landeto.cedmobile.model.dao.asset.AssetHeaderJ;
import com.landeto.cedmobile.model.dao.asset.EmptyAssetJ;
import com.landeto.cedmobile.model.ottoEvents.ResourceDownloadStart;
import com.landeto.downloaderlibrary.models.FileAction;
import com.landeto.downloaderlibrary.services.DownloadService;
import com.landeto.downloaderlibrary.utils.BusProvider;
import com.landeto.iatlasretro.service.AssetService;
import com.landeto.iatlasretro.service.ServiceConstants;
import com.landeto.mobileiatlasvos.service.iatlas.AssetVO;
import com.landeto.mobileiatlasvos.service.iatlas.LibraryVO;
import com.landeto.mobileiatlasvos.service.iatlas.interfaces.Resource;
import com.landeto.mobileiatlasvos.service.iatlas.pojo.AssetPOJO;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class ResourceControllerJ {
    private final static String TAG = "ResourceController";

    public enum DisplayedTab {
        DIRECTORY,
        SEARCH
    }

    /**
     * The asset type codes are compared case-insensitively in filterSupportedAssets; any type not
     * listed there is hidden from lists.
     */
    private static final String ASSET_TYPE_EBOOK = "EBOOK";
    private static final String ASSET_TYPE_COMPOSITE = "COMPOSIT";
    private static final String ASSET_TYPE_COMPOUND = "COMPOUND";
    private static final String ASSET_TYPE_VID = "VID";
    private static final String ASSET_TYPE_IMG = "IMG";
    private static final String ASSET_TYPE_SND = "SND";
    private static final String ASSET_TYPE_LINK = "LINK";
    private static final String ASSET_TYPE_ILINK = "ILINK";
    private static final String ASSET_TYPE_DOC = "DOC";
    private static final String ASSET_TYPE_OPAQUE = "OPAQUE";
    private static final String ASSET_TYPE_MOB_BOOK = "MOB_BOOK";
    private static final String ASSET_TYPE_LVL_RDR = "LVL_RDR";
    private static final String ASSET_TYPE_RALLY_BOOK = "RALLY_BOOK";
    private static final String ASSET_SMART_BOOK = "EXT_TEST";

    private static final String RESOURCE_CACHE = "/resource/";

    /**
     * Directory browsing path; the last element is the node being shown.
     */
    protected ArrayList<Resource> directoryStack = new ArrayList<Resource>();
    /**
     * searchStack and searchTerms are pushed together, so the result at index i belongs to the
     * term at index i.
     */
    protected ArrayList<Resource> searchStack = new ArrayList<Resource>();
    protected ArrayList<String> searchTerms = new ArrayList<String>();
    /**
     * Keyed by asset ID, so marking an asset with an ID already present replaces the earlier
     * entry.
     */
    protected HashMap<String, AssetVO> clickedAssets = new HashMap<String, AssetVO>();

    /**
     * Each tab keeps its own filter text, and popping that tab's stack resets it to null.
     */
    private String directoryFilterString;
    private String searchFilterString;
    private LibraryVO rootLibrary;
    private DisplayedTab startingTab;
    /**
     * Defaults to DIRECTORY, and the constructor depends on this: its pushNewResource call runs
     * before setDisplayedTab. The root library therefore always lands on the directory stack, even
     * when SEARCH is the starting tab.
     */
    private DisplayedTab displayedTab = DisplayedTab.DIRECTORY;

    /**
     * With a null root library nothing is pushed, the tab stays DIRECTORY and no screen analytic
     * is sent.
     */
    public ResourceControllerJ(Activity activity, LibraryVO rootLibrary, DisplayedTab startingTab) {
        this.rootLibrary = rootLibrary;
        this.startingTab = startingTab;

        if (rootLibrary != null) {
            switch (this.startingTab) {
                case DIRECTORY:
                    this.pushNewResource(activity, rootLibrary, "");
                    this.setDisplayedTab(activity, DisplayedTab.DIRECTORY);
                    break;
                case SEARCH:
                    this.pushNewResource(activity, rootLibrary, "");
                    this.setDisplayedTab(activity, DisplayedTab.SEARCH);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Every screen view is tagged with the current authentication type value from AppConfig.
     */
    public void sendScreenAnalytic(Activity activity, AnalyticsEnums.AnalyticsView view) {
        Analytics.trackScreenView(activity, view, AppConfig.getAuthenticationType().getValue());
    }

    /**
     * Events for IDs never passed to markAssetClicked are silently dropped. Otherwise the asset
     * type becomes the event category and AnalyticUtils supplies the label.
     */
    public void sendAnalytics(AnalyticsEnums.AnalyticsEvent event, String assetId) {
        if (this.clickedAssets.containsKey(assetId)) {
            AssetVO assetVO = this.clickedAssets.get(assetId);
            String label = AnalyticUtils.getEventAssetLabel(assetVO);
            String assetType = assetVO.getAssetType();

            Analytics.trackEvent(
                    new AnalyticsDispatchEvent(
                            event,
                            assetType,
                            label,
                            null
                    ));

        }
    }

    public void markAssetClicked(AssetVO assetVO) {
        this.clickedAssets.put(assetVO.getAssetID(), assetVO);
    }

    /**
     * A screen view is sent on every call, even when the same tab is selected again.
     */
    public void setDisplayedTab(Activity activity, DisplayedTab selectedTab) {
        this.displayedTab = selectedTab;

        if (this.displayedTab == DisplayedTab.DIRECTORY) {
            this.sendScreenAnalytic(activity, AnalyticsEnums.AnalyticsView.RESOURCE_BROWSE);
        } else {
            this.sendScreenAnalytic(activity, AnalyticsEnums.AnalyticsView.RESOURCE_SEARCH);
        }
    }

    public DisplayedTab getDisplayedTab() {
        return this.displayedTab;
    }

    /**
     * Writes only the filter of the current tab, so switching tabs restores each tab's own text.
     */
    public void setFilterString(String filterString) {
        switch (this.displayedTab) {
            case DIRECTORY:
                this.directoryFilterString = filterString;
                break;
            case SEARCH:
                this.searchFilterString = filterString;
                break;
            default:
                break;
        }
    }

    /**
     * Both enum values return inside the switch, so the throw only guards against a value the
     * switch does not list.
     */
    public String getFilterString() {
        switch (this.displayedTab) {
            case DIRECTORY:
                return this.directoryFilterString;
            case SEARCH:
                return this.searchFilterString;
        }

        throw new IllegalStateException("Not having a tab selected is invalid");
    }

    /**
     * The directory fallback applies only to an empty stack. The search fallback also covers a top
     * node with an empty display name, such as an unnamed results node.
     */
    public String getCurrentTitle() {
        switch (this.displayedTab) {
            case DIRECTORY:
                if (this.directoryStack != null && this.directoryStack.size() > 0) {
                    return getLast(this.directoryStack).getResourceDisplayName();
                } else {
                    return "Directory";
                }
            case SEARCH:
                if (this.searchStack == null || this.searchStack.size() <= 0 || TextUtils.isEmpty(getLast(this.searchStack).getResourceDisplayName())) {
                    return "Search";
                } else {
                    return getLast(this.searchStack).getResourceDisplayName();
                }
        }

        return "Directory";
    }

    /**
     * After the push the new list decides the screen analytic. RESOURCE_FILTER is sent when it
     * holds only plain items, RESOURCE_CATEGORIES when it holds category headers, and nothing
     * otherwise.
     */
    public void pushNewResource(Activity activity, Resource resource, String searchTerm) {
        switch (this.displayedTab) {
            case DIRECTORY:
                this.pushNewLibraryStack(resource);
                break;
            case SEARCH:
                this.pushNewSearchResults(resource, searchTerm);
                break;
            default:
                throw new IllegalStateException("Not having a tab selected is invalid");
        }

        if (this.getIsFilterable()) {
            this.sendScreenAnalytic(activity, AnalyticsEnums.AnalyticsView.RESOURCE_FILTER);
        } else if (this.currentHasAssetHeaders()) {
            this.sendScreenAnalytic(activity, AnalyticsEnums.AnalyticsView.RESOURCE_CATEGORIES);
        }
    }

    /**
     * Uses Resource.equals on the top entry, so pushing the current node again leaves a single
     * copy. For example, [root, A] pushed with A gives [root, A] again, and the directory filter
     * is cleared.
     */
    public void pushNewLibraryStack(Resource resource) {
        if (this.directoryStack.size() > 0) {
            // Replace the top entry when the same resource is pushed again
            if (this.getLast(this.directoryStack).equals(resource)) {
               this.popLibraryStack();
            }
        }

        this.directoryStack.add(resource);
    }

    /**
     * Duplicates are detected by search term, not by result. With terms ["cat"], pushing R2 for
     * "cat" replaces the old result, while pushing for "dog" grows both lists to two entries.
     */
    public void pushNewSearchResults(Resource resource, String searchTerm) {
        if (this.searchTerms.size() > 0) {
            // Replace the top entry when the same search term is pushed again
            if (this.getLast(this.searchTerms).equals(searchTerm)) {
                this.popSearchStack();
            }
        }

        this.searchStack.add(resource);
        this.searchTerms.add(searchTerm);
    }

    public boolean getIsFilterable() {
        return this.currentResourcesAssetsOnly();
    }

    /**
     * On the directory tab, true means a previous node is now showing. With size 2 it pops to 1
     * and returns true; with size 1 it pops the root and returns false. The search tab returns
     * true for any pop, including its last entry, and false only when already empty.
     */
    public Boolean popCurrentViewStack() {
        switch (this.displayedTab) {
            case DIRECTORY:
                if (this.getLibraryStackSize() > 1) {
                    this.popLibraryStack();
                    return true;
                } else {
                    if (this.getLibraryStackSize() > 0) {
                        this.popLibraryStack();
                    }
                    return false;
                }
            case SEARCH:
                if (this.getSearchStackSize() > 0) {
                    this.popSearchStack();
                    return true;
                } else {
                    return false;
                }
        }

        return false;
    }

    public void popLibraryStack() {
        this.popLast(this.directoryStack);
        this.directoryFilterString = null;
    }

    /**
     * Each list is trimmed only if non-empty, so lists of unequal length never throw. The search
     * filter is cleared only when a term was removed.
     */
    public void popSearchStack() {
        if (!this.searchTerms.isEmpty()) {
            int lastIndex = this.searchTerms.size() - 1;
            this.searchTerms.remove(lastIndex);
            this.searchFilterString = null;
        }

        if (!this.searchStack.isEmpty()) {
            int lastIndex = this.searchStack.size() - 1;
            this.searchStack.remove(lastIndex);
        }
    }

    public int getLibraryStackSize() {
        return this.directoryStack.size();
    }

    /**
     * Counts search terms rather than results; the two match as long as both lists are pushed and
     * popped together.
     */
    public int getSearchStackSize() {
        return this.searchTerms.size();
    }

    public int getCurrentViewStackSize() {
        switch (this.displayedTab) {
            case DIRECTORY:
                return this.getLibraryStackSize();
            case SEARCH:
                return this.getSearchStackSize();
            default:
                return 0;
        }
    }

    /**
     * Returns an EmptyAssetJ instead of null, so callers can use Resource methods even on an empty
     * stack.
     */
    public Resource getCurrentLibraryNode() {
        switch (this.displayedTab) {
            case DIRECTORY:
                if (this.directoryStack != null && !this.directoryStack.isEmpty()) {
                    return getLast(this.directoryStack);
                } else {
                    return new EmptyAssetJ();
                }
            case SEARCH:
                if (this.searchStack != null && !this.searchStack.isEmpty()) {
                    return getLast(this.searchStack);
                } else {
                    return new EmptyAssetJ();
                }
        }

        return new EmptyAssetJ();
    }

    /**
     * On the search tab with no terms the switch falls through to the final empty string.
     */
    public String getCurrentSearchTerm() {
        switch (this.displayedTab) {
            case DIRECTORY:
                return "";
            case SEARCH:
                if (!this.searchTerms.isEmpty()) {
                    return this.searchTerms.get(this.searchTerms.size() - 1);
                }
        }

        return "";
    }

    /**
     * True only when no item in the current list is an AssetHeaderJ or LibraryVO. For example, a
     * header on top yields its AssetVOs, giving true; a library with assets yields headers, giving
     * false. An empty list is false on the directory tab. On the search tab it is true only when
     * the current term is empty, as for the root pushed with "".
     */
    private boolean currentResourcesAssetsOnly() {
        ArrayList<Resource> resourceArrayList = this.getCurrentResourceList();

        if (resourceArrayList.isEmpty()) {
            switch (this.displayedTab) {
                case DIRECTORY:
                    return false;
                case SEARCH:
                    return TextUtils.isEmpty(this.getCurrentSearchTerm());
            }
        }

        for (Resource resource : resourceArrayList) {
            if (resource instanceof AssetHeaderJ || resource instanceof LibraryVO) {
                return false;
            }
        }

        return true;
    }

    /**
     * Uses the same empty-list rule as currentResourcesAssetsOnly, then returns true as soon as
     * one AssetHeaderJ appears.
     */
    private boolean currentHasAssetHeaders() {
        ArrayList<Resource> resourceArrayList = this.getCurrentResourceList();

        if (resourceArrayList.isEmpty()) {
            switch (this.displayedTab) {
                case DIRECTORY:
                    return false;
                case SEARCH:
                    return TextUtils.isEmpty(this.getCurrentSearchTerm());
            }
        }

        for (Resource resource : resourceArrayList) {
            if (resource instanceof AssetHeaderJ) {
                return true;
            }
        }

        return false;
    }

    /**
     * Builds the list shown for the top of the active stack, with a new list on every call.
     */
    public ArrayList<Resource> getCurrentResourceList() {
        ArrayList<Resource> relevantArray = null;
        switch (this.displayedTab) {
            case DIRECTORY:
                relevantArray = this.directoryStack;
                break;
            case SEARCH:
                relevantArray = this.searchStack;
                break;
            default:
                return new ArrayList<Resource>();
        }

        if (relevantArray.isEmpty()) {
            return new ArrayList<Resource>();
        } else {
            // A category header on top shows its assets filtered by role only: they were already
            // type-filtered and grouped when the header was built.
            if (getLast(relevantArray) instanceof AssetHeaderJ) {
                // The double cast through a raw ArrayList lets the AssetVO list pass as a Resource
                // list; only AssetVO elements survive role filtering for non-teachers.
                return filterResourcesByRole((ArrayList<Resource>) (ArrayList) getLast(relevantArray).getAssetList());
            } else {
                ArrayList subLibraries = getLast(relevantArray).getLibraryList();
                ArrayList<AssetVO> assets = getLast(relevantArray).getAssetList();

                // Sub-libraries win over assets and are returned without type or role filtering;
                // assets of such a node are not shown at this level.
                if (subLibraries != null && !subLibraries.isEmpty()) {
                    return subLibraries;
                } else {
                    if (assets != null && !assets.isEmpty()) {
                        // Order matters: unsupported types are dropped, then teacher-only assets,
                        // then the rest are grouped into category headers.
                        assets = filterSupportedAssets(assets);
                        ArrayList<Resource> resources = filterResourcesByRole((ArrayList<Resource>) (ArrayList) assets);

                        resources = sortAssetsInList(resources);
                        return resources;
                    }


                    return new ArrayList<Resource>();
                }
            }
        }
    }

    /**
     * Resolves the application Context, names a temp file after the asset with its file extension,
     * and queues a download from the media URL into that file. The asset ID is both the FileAction
     * ID and the key passed to DownloadService.
     */
    public static void startAssetDownload(AssetVO resolvedAsset, String courseID, String mimeType) {
        Context context = App.getContext();
        String courseAssetID = resolvedAsset.getAssetID();
        String extension = "." + resolvedAsset.getAssetFileExt();
        File tempFile = FileUtil.getTempFile(resolvedAsset.getAssetName(), extension, context);
        String downloadPath = resolvedAsset.getAssetMediaURL();

        FileAction fileAction = new FileAction(
                courseAssetID,
                downloadPath,
                tempFile.getAbsolutePath(),
                FileAction.FileActionType.DOWNLOAD,
                null);

        DownloadService.startActionRun(
                context,
                courseAssetID,
                fileAction,
                false);
    }

    /**
     * Runs asynchronously through a Retrofit callback, requesting the Android target with large
     * thumbnails. On success, ResourceDownloadStart is posted with the original and resolved IDs
     * before the download is queued. On failure the error is only logged: nothing is posted and no
     * download starts.
     */
    public static void resolveAsset(final AssetVO asset, final String courseID, final String mimeType) {
        iAtlasRestAdapter.getInstance().create(
                AssetService.class).getResolvedAsset(
                asset.getAssetID(),
                ServiceConstants.TargetDevice.Android.toString(),
                ServiceConstants.ThumbnailSize.large.toString(),
                "true",
                new Callback<AssetPOJO>() {
                    @Override
                    public void success(AssetPOJO pojo, Response response) {
                        AssetVO resolvedAsset = new AssetVO(pojo);

                        BusProvider.getInstance().getBus().post(
                                new ResourceDownloadStart(
                                        asset.getAssetID(),
                                        resolvedAsset.getAssetID()));

                        // Carries the original asset's sequence over to the resolved asset before
                        // it is handed to the download.
                        resolvedAsset.setAssetSequence(asset.getAssetSequence());

                        startAssetDownload(resolvedAsset, courseID, mimeType);
                    }

                    @Override
                    public void failure(RetrofitError error) {
                        Log.e(TAG, error.getLocalizedMessage());
                    }
                });
    }

    /**
     * False only when the library has at least one sub-library or at least one asset passing
     * filterSupportedAssets. A null library counts as empty. For example, a library holding just a
     * SWF file and no sub-libraries returns true.
     */
    public static boolean isResourceNodeEmpty(LibraryVO libraryToPush) {
        if (libraryToPush != null) {
            if (libraryToPush.getLibraryLibraries() != null && libraryToPush.getLibraryLibraries().size() > 0) {
                return false;
            } else if (libraryToPush.getLibraryResources() != null) {
                ArrayList<AssetVO> filteredList = filterSupportedAssets(libraryToPush.getLibraryResources());

                if (filteredList != null && filteredList.size() > 0) {
                    return false;
                }
            }
        }

        return true;
    }

    /**
     * True only when the library has assets and every one of them is rejected by
     * filterSupportedAssets, e.g. two ZIP files. Sub-libraries are not considered, and a null or
     * empty asset list gives false.
     */
    public static boolean hasFilteredAssetsToEmpty(LibraryVO libraryToPush) {
        if ((libraryToPush != null) && (libraryToPush.getLibraryResources() != null) &&
                (libraryToPush.getLibraryResources() != null) && libraryToPush.getLibraryResources().size() > 0) {
            ArrayList<AssetVO> filteredList = filterSupportedAssets(libraryToPush.getLibraryResources());

            if (filteredList == null || filteredList.size() < 1) {
                return true;
            }
        }

        return false;
    }

    /**
     * Returns null for a null or empty list, so callers either check the size first or accept
     * null.
     */
    private <T> T getLast(ArrayList<T> arrayList) {
        if (arrayList != null && arrayList.size() > 0) {
            return arrayList.get(arrayList.size() - 1);
        }

        return null;
    }

    /**
     * Removes and returns the last element, or returns null when the list is null or empty.
     */
    private <T> T popLast(ArrayList<T> arrayList) {
        if (arrayList != null && arrayList.size() > 0) {
            return arrayList.remove(arrayList.size() - 1);
        }

        return null;
    }

    /**
     * Keeps input order. An asset stays only if its type is non-empty and in one of the two lists,
     * and its extension is not FLV, SWF or ZIP in any case. For example, VID with "mp4" stays, VID
     * with "FLV" goes, "doc" stays, and an empty type goes. An empty extension is not rejected.
     */
    private static ArrayList<AssetVO> filterSupportedAssets(ArrayList<AssetVO> unfilteredList) {
        final ArrayList<AssetVO> assets = new ArrayList<AssetVO>();

        for (AssetVO asset : unfilteredList) {
            String type = asset.getAssetType();
            String ext = asset.getAssetFileExt();

            boolean isUnsupportedExt = false;

            if (!TextUtils.isEmpty(ext)) {
               if (ext.equalsIgnoreCase("flv") ||
                       ext.equalsIgnoreCase("swf") ||
                       ext.equalsIgnoreCase("zip")) {
                   isUnsupportedExt = true;
                }
            }

            if (!TextUtils.isEmpty(type) && !isUnsupportedExt) {
                if (type.equalsIgnoreCase(ASSET_TYPE_EBOOK) ||
                        type.equalsIgnoreCase(ASSET_TYPE_COMPOUND) ||
                        type.equalsIgnoreCase(ASSET_TYPE_VID) ||
                        type.equalsIgnoreCase(ASSET_TYPE_SND) ||
                        type.equalsIgnoreCase(ASSET_TYPE_IMG) ||
                        type.equalsIgnoreCase(ASSET_TYPE_LINK) ||
                        type.equalsIgnoreCase(ASSET_TYPE_DOC) ||
                        type.equalsIgnoreCase(ASSET_TYPE_MOB_BOOK) ||
                        type.equalsIgnoreCase(ASSET_TYPE_LVL_RDR) ||
                        type.equalsIgnoreCase(ASSET_TYPE_RALLY_BOOK)) {
                    assets.add(asset);
                } else if  (type.equalsIgnoreCase(ASSET_TYPE_COMPOSITE) ||
                        type.equalsIgnoreCase((ASSET_TYPE_ILINK)) ||
                        type.equalsIgnoreCase((ASSET_TYPE_OPAQUE)) ||
                        type.equalsIgnoreCase((ASSET_SMART_BOOK))) {
                    assets.add(asset);
                }
            }
        }

        return assets;
    }

    /**
     * For teachers every item is copied unchanged. For other roles only AssetVO items are kept,
     * minus those whose target audience is "TEACHERS" in any letter case; a null audience counts
     * as visible.
     */
    private static ArrayList<Resource> filterResourcesByRole(ArrayList<Resource> unfilteredList) {
        ArrayList<Resource> filteredList = new ArrayList<Resource>();

        //don't filter asset lists for teacher role
        if(AppConfig.getSessionRoleType() != (AppConfig.ROLE_TEACHER)) {
            for (Resource r : unfilteredList) {
                if (r instanceof AssetVO) {
                    AssetVO asset = (AssetVO) r;
                    if (asset.getAssetTargetAudience() == null) {
                        filteredList.add(asset);
                    } else if (!"TEACHERS".equals(asset.getAssetTargetAudience().toUpperCase())) {
                        filteredList.add(asset);
                    }
                }
            }
        } else {
            filteredList.addAll(unfilteredList);
        }

        return filteredList;
    }

    /**
     * Groups AssetVOs into AssetHeaderJ categories and drops non-asset items. An asset with
     * several tags appears under each tag. Untagged assets use their category, or the localized
     * uncategorized label when it is empty. Assets within a category keep their input order.
     */
    public static ArrayList<Resource> sortAssetsInList(ArrayList<Resource> unsortedList) {
        HashMap<String, ArrayList<AssetVO>> assetsMap = new HashMap<String, ArrayList<AssetVO>>();
        String uncategorizedString = App.getContext().getString(R.string.resource_label_uncategorized);

        for (Resource resource : unsortedList) {
            if (resource instanceof AssetVO) {
                AssetVO asset = (AssetVO) resource;
                ArrayList<String> tags = new ArrayList<String>();

                if (asset.getAssetTag() != null && !asset.getAssetTag().isEmpty()) {
                    tags.addAll(asset.getAssetTag());
                } else {
                    if (TextUtils.isEmpty(asset.getAssetCategory())) {
                        tags.add(uncategorizedString);
                    } else {
                        tags.add(asset.getAssetCategory());
                    }
                }

                // Keys are trimmed, so " Math" and "Math" merge into one header. Keys differing
                // only in case, like "math" and "Math", stay separate.
                for (String tag : tags) {
                    if (assetsMap.containsKey(tag.trim())) {
                        // Tag already exists, add the asset to its category
                        assetsMap.get(tag.trim()).add(asset);
                    } else {
                        // Tag doesn't exist, create a new category and add the asset to it
                        ArrayList<AssetVO> assetList = new ArrayList<AssetVO>();
                        assetList.add(asset);
                        assetsMap.put(tag.trim(), assetList);
                    }
                }
            }
        }

        // Build the Resource list to return, with category names sorted alphabetically
        ArrayList<Resource> sortedResult = new ArrayList<Resource>();
        ArrayList<String> categoryNames = new ArrayList<String>();

        // Maintain category ordering in the list. Iterate through, find, and add to the Resource list
        categoryNames.addAll(assetsMap.keySet());
        // The case-insensitive sort puts "apple" before "Banana", which a plain sort would
        // reverse.
        Collections.sort(categoryNames, String.CASE_INSENSITIVE_ORDER);

        for (String category : categoryNames) {
            if (assetsMap.containsKey(category)) {
                ArrayList<AssetVO> assetList = assetsMap.get(category);
                sortedResult.add(new AssetHeaderJ(assetList, category));
            }
        }

        return sortedResult;
    }
}
