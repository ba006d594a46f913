/*
 * Builds an HTML page that shows one EPUB page, or two side by side, in iframes, and hands it to
 * the view. prepareForFirstLaunch drives the flow: it reads any search query from the current
 * href, works out which page holds the hit, resets the template, sizes the iframes from the native
 * viewport, and fills the left and right slots for landscape or portrait. It then resets the
 * navigation CFI and loads the HTML unless every frame is empty. Separately, setupDataSource binds
 * one download container per page position so that toggleDownload can start or cancel that page's
 * download. EpubNavigationHelper's current CFI is shared state and is moved while each frame's
 * source is built.
 */
package com.landeto.ePubReader.android.pageSpread.presenter;

import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.landeto.ePubReader.android.internal.EpubNavigationHelper;
import com.landeto.ePubReader.android.internal.ReaderCore;
import com.landeto.ePubReader.android.internal.TransactionStateUIListener;
import com.landeto.ePubReader.android.models.CFI;
import com.landeto.ePubReader.android.models.DataSourceContainer;
import com.landeto.ePubReader.android.models.TransactionState;
import com.landeto.ePubReader.android.nativeGlue.NativeGlue;
import com.landeto.ePubReader.android.pageSpread.models.PageSpreadSpineItemLandscape;
import com.landeto.ePubReader.android.pageSpread.models.PageSpreadSpineItemPortrait;
import com.landeto.ePubReader.android.pageSpread.models.PageSpreadViewPagerItem;
import com.landeto.ePubReader.android.pageSpread.models.PageSpreadViewPort;
import com.landeto.ePubReader.android.pageSpread.viewControllers.PageSpreadRendererFragment;
import com.landeto.ePubReader.android.utils.BusProvider;
import com.landeto.ePubReader.android.viewRenderer.utils.RendererActivityHelper;

@SuppressWarnings("ConstantConditions")
public class PageSpreadPresenter implements PageSpreadContracts.PresenterContract {
    private static final String TAG = PageSpreadPresenter.class.getSimpleName();

    /**
     * These are placeholder tokens swapped with String.replace, which replaces every occurrence,
     * so each token must appear in its template only where a value belongs.
     */
    private static final String SCREEN_DIMENSIONS = "screen_dims";
    private static final String SCREEN_WIDTH = "screen_width";
    private static final String IFRAME_WIDTH = "iframe_screen_width";
    private static final String IFRAME_HEIGHT = "iframe_screen_height";
    private static final String IFRAME_ID_PLACEHOLDER = "iframe_id";
    private static final String IFRAME_SRC_URL = "iframe_src_url";
    private static final String IFRAME_LEFT = "iframe_left_html";
    private static final String IFRAME_RIGHT = "iframe_right_html";

    /**
     * For example, with id "42", width 600 and height 800, buildIframeTag yields an iframe with
     * those attributes and a src taken from the current relative href.
     */
    private static final String IFRAME_TAG_TEMPLATE = "<iframe id=\"" + IFRAME_ID_PLACEHOLDER + "\" width=\"" + IFRAME_WIDTH + "\" height=\"" + IFRAME_HEIGHT + "\" scrolling=\"no\" src=\"" + IFRAME_SRC_URL + "\"></iframe>";
    /**
     * SCREEN_DIMENSIONS sits directly before "user-scalable" inside the viewport meta content, so
     * its replacement must end with ", " to keep the list well formed; the flex container centres
     * the one or two iframes.
     */
    private static final String htmlTemplate = "<html> <head> <style> body { margin-top: 0px; margin-right: 0px; margin-bottom: 0px; margin-left: 0px; } iframe { border-top-width: 2px; border-right-width: 2px; border-bottom-width: 2px; border-left-width: 2px;border-top-style: none; border-right-style: none; border-bottom-style: none; border-left-style: none;margin-top: 0px; margin-right: 0px; margin-bottom: 0px; margin-left: 0px; } .container { display: flex; justify-content: center; align-items: center; height: 100% } </style>" +
            "<meta content=\"" + SCREEN_DIMENSIONS + "user-scalable=yes, minimum-scale=0.1, maximum-scale=5.0\" name=\"viewport\">" +
            "</head><body> <div class=\"container\">" + IFRAME_LEFT + IFRAME_RIGHT + "</div> </body> </html>";

    /**
     * This is either an empty string or a suffix such as "?searchOccurrence=2&searchTerm=fox" that
     * is appended to the src of the frame holding the search hit.
     */
    private String queryParam;
    /**
     * This is a working copy of htmlTemplate whose placeholders are consumed by replace, so it
     * must be reset with initializeHtmlString before each rebuild, or the later replaces find
     * nothing.
     */
    private String htmlString;
    private PageSpreadContracts.ViewContract viewContract;
    private SEARCH_TERM_PAGE_LOCATION search_term_page_location;


    /**
     * This is true when a portrait item has no URL, or when neither landscape page is downloaded;
     * it stops prepareForFirstLaunch from loading the HTML.
     */
    private boolean iFramesAreEmpty = false;
    /**
     * These are filled only by setupDataSource, so toggleDownload needs setupDataSource to have
     * run for that position first.
     */
    private DataSourceContainer dataSourceRight, dataSourceLeft, dataSourcePortrait;


    /**
     * These three are set from the native viewport in configureHtmlString; if the viewport is null
     * they keep their earlier values.
     */
    private double viewPortWidth;
    private int iframeHeight;
    private int iframeWidth;

    private float magicLandscapeScale;
    private float magicPortraitScale;


    /**
     * The scale factors are read once here, so later changes on the view are not seen.
     */
    public PageSpreadPresenter(PageSpreadContracts.ViewContract viewContract) {
        BusProvider.register(this);
        this.viewContract = viewContract;
        magicLandscapeScale = this.viewContract.getLandscapeScale();
        magicPortraitScale = this.viewContract.getPortraitScale();
    }


    /**
     * The src is the navigation helper's current relative href read at call time, which is why the
     * handlers set the page's CFI just before calling this. With addQueryParam, the search suffix
     * is appended, e.g. "ch3.xhtml" becomes "ch3.xhtml?searchOccurrence=1&searchTerm=cat".
     */
    private String buildIframeTag(String id, boolean addQueryParam) {
        String tag = IFRAME_TAG_TEMPLATE.replace(IFRAME_ID_PLACEHOLDER, id)
                .replace(IFRAME_WIDTH, String.valueOf(iframeWidth))
                .replace(IFRAME_HEIGHT, String.valueOf(iframeHeight));
        return addQueryParam ? tag.replace(IFRAME_SRC_URL, EpubNavigationHelper.getInstance().getCurrentRelativeHref().concat(queryParam)) : tag.replace(IFRAME_SRC_URL, EpubNavigationHelper.getInstance().getCurrentRelativeHref());
    }

    /**
     * This produces a frame with the same id and size but an empty src, so a missing landscape
     * page still reserves its half of the spread.
     */
    private String buildEmptyIframeTag(String id) {
        return IFRAME_TAG_TEMPLATE.replace(IFRAME_ID_PLACEHOLDER, id)
                .replace(IFRAME_WIDTH, String.valueOf(iframeWidth))
                .replace(IFRAME_HEIGHT, String.valueOf(iframeHeight))
                .replace(IFRAME_SRC_URL, "");

    }

    /**
     * The returned state is the one read before acting. NOT_STARTED starts expansion, PROCESSING
     * cancels, and any other state does nothing; PORTRAIT and any unlisted value fall to the
     * portrait container.
     */
    @Override
    public TransactionState toggleDownload(PageSpreadRendererFragment.DownloadPage downloadPage) {
        DataSourceContainer dataSourceContainer;
        switch (downloadPage) {
            case LEFT:
                dataSourceContainer = dataSourceLeft;
                break;
            case RIGHT:
                dataSourceContainer = dataSourceRight;
                break;
            default:
                dataSourceContainer = dataSourcePortrait;
        }
        TransactionState state = dataSourceContainer.getTransactionState();
        if (state == TransactionState.NOT_STARTED) {
            dataSourceContainer.expandEpub();
        } else if (state == TransactionState.PROCESSING) {
            dataSourceContainer.cancelDownload();
        }
        return state;
    }

    /**
     * The listener is added to the container for cfiRef on every call, and only the field matching
     * downloadPage is replaced; the other two keep their earlier containers.
     */
    @Override
    public void setupDataSource(PageSpreadRendererFragment.DownloadPage downloadPage, int cfiRef, TransactionStateUIListener transactionStateUIListener) {
        DataSourceContainer dataSourceContainer = ReaderCore.getInstance().getBook().getDataSrc(cfiRef);
        dataSourceContainer.getTransactionStateUIListeners().add(transactionStateUIListener);
        if (downloadPage == PageSpreadRendererFragment.DownloadPage.RIGHT) {
            dataSourceRight = dataSourceContainer;
        }
        if (downloadPage == PageSpreadRendererFragment.DownloadPage.LEFT) {
            dataSourceLeft = dataSourceContainer;
        }

        if (downloadPage == PageSpreadRendererFragment.DownloadPage.PORTRAIT) {
            dataSourcePortrait = dataSourceContainer;
        }
    }

    /**
     * This runs after the frames are built, putting the current CFI back on the item's primary
     * page after the handlers moved it page by page.
     */
    private void setNavigationState(PageSpreadViewPagerItem pageSpreadViewPagerItem) {
        // Set relevant local navigation state that will be required when rendering an Iframe inside the container
        long primaryCfiRef = RendererActivityHelper.getCfiForPageSpreadViewPagerItem(pageSpreadViewPagerItem);
        EpubNavigationHelper.setCFI(new CFI(primaryCfiRef));
    }

    /**
     * Each side independently gets a real iframe when its page is downloaded, or an empty
     * placeholder otherwise. The id still comes from the spine item in both cases. For example,
     * left downloaded and right missing gives one live frame, and iFramesAreEmpty is false.
     */
    private void handleLandscapeMode(PageSpreadSpineItemLandscape pageSpreadSpineItemLandscape) {
        boolean leftPageIsMissing;
        // Left Page
        leftPageIsMissing = false;
        String leftPageHtml;
        if (pageSpreadSpineItemLandscape.leftPageIsDownloaded()) {
            PageSpreadSpineItemPortrait spineItem = pageSpreadSpineItemLandscape.getLeftItem();
            EpubNavigationHelper.setCFI(spineItem.getPrimaryCFI());
            // The search suffix is attached only to the side locateSearchTerm picked, so the other
            // page loads without highlighting.
            boolean queryParamNeeded = (search_term_page_location == SEARCH_TERM_PAGE_LOCATION.LEFT_PAGE);
            leftPageHtml = buildIframeTag(idFromSpineItem(spineItem), queryParamNeeded);
        } else {
            leftPageIsMissing = true;
            PageSpreadSpineItemPortrait nextSpineItem = pageSpreadSpineItemLandscape.getLeftItem();
            leftPageHtml = buildEmptyIframeTag(idFromSpineItem(nextSpineItem));
        }
        // Replace left frame html
        htmlString = htmlString.replace(IFRAME_LEFT, leftPageHtml);


        boolean isRightPageMissing;
        String rightPageHtml;
        if (pageSpreadSpineItemLandscape.rightPageIsDownloaded()) {
            // found a page , load it in the right frame
            PageSpreadSpineItemPortrait rightSpineItem = pageSpreadSpineItemLandscape.getRightItem();
            EpubNavigationHelper.setCFI(rightSpineItem.getPrimaryCFI());
            boolean queryParamNeeded = (search_term_page_location == SEARCH_TERM_PAGE_LOCATION.RIGHT_PAGE);
            rightPageHtml = buildIframeTag(idFromSpineItem(rightSpineItem), queryParamNeeded);
            isRightPageMissing = false;
        } else {
            isRightPageMissing = true;
            PageSpreadSpineItemPortrait nextSpineItem = pageSpreadSpineItemLandscape.getRightItem();
            rightPageHtml = buildEmptyIframeTag(idFromSpineItem(nextSpineItem));
        }
        htmlString = htmlString.replace(IFRAME_RIGHT, rightPageHtml);
        // The spread counts as empty only when both sides are missing; one page is enough to load.
        iFramesAreEmpty = leftPageIsMissing && isRightPageMissing;
    }

    /**
     * Unlike landscape, a null item or empty URL leaves no iframe at all. The right token is
     * always cleared so that its placeholder text never reaches the page.
     */
    private void handlePortraitMode(PageSpreadSpineItemPortrait pageSpreadSpineItemPortrait) {
        String htmlTag;
        if (pageSpreadSpineItemPortrait == null || TextUtils.isEmpty(pageSpreadSpineItemPortrait.getUrl())) {
            htmlTag = "";
            iFramesAreEmpty = true;
        } else {
            EpubNavigationHelper.setCFI(pageSpreadSpineItemPortrait.getPrimaryCFI());
            boolean queryParamNeeded = (search_term_page_location == SEARCH_TERM_PAGE_LOCATION.PORTRAIT);
            htmlTag = buildIframeTag(idFromSpineItem(pageSpreadSpineItemPortrait), queryParamNeeded);
            iFramesAreEmpty = false;
        }
        // Set left html
        htmlString = htmlString.replace(IFRAME_LEFT, htmlTag);
        // Set empty right html
        htmlString = htmlString.replace(IFRAME_RIGHT, "");
    }

    /**
     * The parameter keys are the constants without their trailing "=". Both the term and the
     * occurrence must be present; otherwise the result is empty. For example,
     * "ch1.xhtml?searchTerm=red fox&searchOccurrence=2" gives
     * "?searchOccurrence=2&searchTerm=red%20fox", because getQueryParameter decodes and Uri.encode
     * re-encodes the term.
     */
    private String extractSearchQueryParams() {
        String currentRelativeHref = EpubNavigationHelper.getInstance().getCurrentRelativeHref();
        if (TextUtils.isEmpty(currentRelativeHref)) {
            Log.e(TAG, "Reader is currently not rendering any content!");
            return "";
        }
        Uri uri = Uri.parse(currentRelativeHref);
        final String SEARCH_OCCURRENCE = "searchOccurrence=";
        final String SEARCH_TERM = "searchTerm=";
        String REQUIRED_SEARCH_TERM = SEARCH_TERM.substring(0, SEARCH_TERM.length() - 1);
        String REQUIRED_SEARCH_OCCURRENCE = SEARCH_OCCURRENCE.substring(0, SEARCH_OCCURRENCE.length() - 1);
        String searchTerm = uri.getQueryParameter(REQUIRED_SEARCH_TERM);
        String occurrence = uri.getQueryParameter(REQUIRED_SEARCH_OCCURRENCE);
        if (!TextUtils.isEmpty(searchTerm) && !TextUtils.isEmpty(occurrence)) {
            return "?" + SEARCH_OCCURRENCE + occurrence + "&" + SEARCH_TERM + Uri.encode(searchTerm);
        }
        return "";
    }

    private enum SEARCH_TERM_PAGE_LOCATION {
        LEFT_PAGE, RIGHT_PAGE, NOT_FOUND, PORTRAIT
    }

    /**
     * NOT_FOUND is returned when there is no search suffix, when the current CFI is invalid, or
     * when no page's spine matches it. In landscape the left page is tested first, so if both
     * match, the left page wins.
     */
    private SEARCH_TERM_PAGE_LOCATION locateSearchTerm(PageSpreadViewPagerItem pageSpreadViewPagerItem) {
        if (TextUtils.isEmpty(queryParam)) return SEARCH_TERM_PAGE_LOCATION.NOT_FOUND;
        CFI cfi = new CFI(EpubNavigationHelper.getInstance().getCurrentCfiRef(), null, null);
        if (!CFI.isValidCFI(cfi.getCfiRef()))
            return SEARCH_TERM_PAGE_LOCATION.NOT_FOUND;
        if (pageSpreadViewPagerItem instanceof PageSpreadSpineItemLandscape) {
            PageSpreadSpineItemLandscape pageSpreadSpineItemLandscape = (PageSpreadSpineItemLandscape) pageSpreadViewPagerItem;
            if (cfi.hasMatchingSpine(pageSpreadSpineItemLandscape.getLeftItem().getPrimaryCFI().getCfiRef())) {
                Log.d(TAG, "Search Term found in the left window");
                return SEARCH_TERM_PAGE_LOCATION.LEFT_PAGE;
            } else if (cfi.hasMatchingSpine(pageSpreadSpineItemLandscape.getRightItem().getPrimaryCFI().getCfiRef())) {
                Log.d(TAG, "Search Term found in the right window");
                return SEARCH_TERM_PAGE_LOCATION.RIGHT_PAGE;
            }
        } else if (pageSpreadViewPagerItem instanceof PageSpreadSpineItemPortrait) {
            PageSpreadSpineItemPortrait pageSpreadSpineItemPortrait = (PageSpreadSpineItemPortrait) pageSpreadViewPagerItem;
            if (cfi.hasMatchingSpine(pageSpreadSpineItemPortrait.getPrimaryCFI().getCfiRef()))
                return SEARCH_TERM_PAGE_LOCATION.PORTRAIT;
        }
        return SEARCH_TERM_PAGE_LOCATION.NOT_FOUND;
    }

    @Override
    public void initializeHtmlString() {
        htmlString = htmlTemplate;
    }

    @Override
    public void prepareForFirstLaunch(PageSpreadViewPagerItem pageSpreadViewPagerItem) {
        // The order matters here: locateSearchTerm reads queryParam and the current CFI, so both
        // must run before configureHtmlString moves the CFI while building frames.
        queryParam = extractSearchQueryParams();
        search_term_page_location = locateSearchTerm(pageSpreadViewPagerItem);
        configureHtmlString(pageSpreadViewPagerItem);
        setNavigationState(pageSpreadViewPagerItem);
        if (!iFramesAreEmpty)
            viewContract.loadUrl(htmlString);
    }

    @Override
    public boolean iFramesAreEmpty() {
        return iFramesAreEmpty;
    }

    /**
     * The result is an empty string for a null item; otherwise it is the string form of the item's
     * primary cfiRef, used as the iframe id.
     */
    public static String idFromSpineItem(PageSpreadSpineItemPortrait spineItem) {
        String id = "";
        if (spineItem != null) {
            id += spineItem.getPrimaryCFI().getCfiRef();
        }
        return id;
    }

    @Override
    public int getIframeHeight() {
        return iframeHeight;
    }

    @Override
    public int getIframeWidth() {
        return iframeWidth;
    }

    @Override
    public double getViewPortWidth() {
        return viewPortWidth;
    }

    /**
     * The template is reset first. If the native viewport is null, this logs and returns before
     * the size fields are updated or the slots are filled.
     */
    private void configureHtmlString(PageSpreadViewPagerItem pageSpreadViewPagerItem) {
        boolean isLandscape = pageSpreadViewPagerItem instanceof PageSpreadSpineItemLandscape;
        long primaryCfiRef = RendererActivityHelper.getCfiForPageSpreadViewPagerItem(pageSpreadViewPagerItem);
        initializeHtmlString();
        PageSpreadViewPort pageSpreadViewPort = NativeGlue.getPageSpreadViewPort(ReaderCore.getInstance().getContainerRef(), primaryCfiRef);
        if (pageSpreadViewPort == null) {
            Log.e(TAG, "Page Spread Rendering failed!! Null view port! ");
            return;
        }
        iframeHeight = pageSpreadViewPort.getHeight();
        iframeWidth = pageSpreadViewPort.getWidth();
        viewPortWidth = calculateViewPortWidth(isLandscape, viewContract, iframeWidth, iframeHeight);
        // viewPortWidth is a double, so the meta text reads e.g. "width=1200.0, ".
        htmlString = htmlString.replace(SCREEN_DIMENSIONS, "width=" + viewPortWidth + ", ");
        if (isLandscape) {
            PageSpreadSpineItemLandscape pageSpreadSpineItemLandscape = (PageSpreadSpineItemLandscape) pageSpreadViewPagerItem;
            handleLandscapeMode(pageSpreadSpineItemLandscape);
        } else {
            PageSpreadSpineItemPortrait pageSpreadSpineItemPortrait = (PageSpreadSpineItemPortrait) pageSpreadViewPagerItem;
            handlePortraitMode(pageSpreadSpineItemPortrait);
        }
    }

    /**
     * A negative iframe width falls back to the view's available width. In portrait the viewport
     * equals the iframe width. In landscape, a page that fits vertically gives room for two pages,
     * e.g. 600 becomes 1200. A taller page scales the available width by the height ratio instead:
     * height 1600 over 800 available gives 2.0, and an available width of 1280 gives 2560.
     */
    private static int calculateViewPortWidth(boolean isLandscape, PageSpreadContracts.ViewContract viewContract, int iframeWidth, int iframeHeight) {
        if (iframeWidth < 0)
            return viewContract.getAvailableWidth();
        if (isLandscape) {
            int availableHeight = viewContract.getAvailableHeight();
            if (iframeHeight <= availableHeight) {
                return 2 * iframeWidth;
            } else {
                float heightDiff = (float) iframeHeight / (float) availableHeight;
                return (int) (viewContract.getAvailableWidth() * heightDiff);
            }
        } else {
            return iframeWidth;
        }
    }


}
