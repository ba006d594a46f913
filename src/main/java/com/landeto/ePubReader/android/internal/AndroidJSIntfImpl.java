/*
 * Receives messages from JavaScript running in a WebView through the postMessage bridge method,
 * parses each JSON payload with Gson into a map, and routes it by module name and, for most
 * modules, by an "action" field. Most branches turn the message into an event object posted either
 * through postEventToBus, inherited from UIThreadEvtPoster, or directly through BusProvider.post.
 * The glossary, footnote and location branches first query native code, the local web server or
 * reader singletons to build that event. The fixed-layout branch computes a WebView scale factor
 * and centering offsets from viewport and WebView sizes. The only state kept between calls is the
 * context and the timestamp used to debounce image taps, and the nested constant classes hold the
 * module names, action names and JSON keys the script side must send.
 */
package com.landeto.ePubReader.android.internal;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.JavascriptInterface;

import com.prinoLix.WebViewLayoutReporter;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.landeto.ePubReader.android.audioSync.events.PlayMediaParAtGivenIndex;
import com.landeto.ePubReader.android.events.AnnotationCreatedOrEditedEvt;
import com.landeto.ePubReader.android.events.AnnotationsFailedEvent;
import com.landeto.ePubReader.android.events.AsyncReturnLocationRespEvent;
import com.landeto.ePubReader.android.events.DismissJSContextMenuEvent;
import com.landeto.ePubReader.android.events.DisplayAssetCreditEvent;
import com.landeto.ePubReader.android.events.GetNewFireBaseIDReqEvent;
import com.landeto.ePubReader.android.events.ImageZoomEvent;
import com.landeto.ePubReader.android.events.LoadFirebaseAnnotationsEvent;
import com.landeto.ePubReader.android.events.LoadFirebaseWidgetEvent;
import com.landeto.ePubReader.android.events.OnWebViewScaleToHeightOrWidthEvent;
import com.landeto.ePubReader.android.events.ResendWidgetDataEvent;
import com.landeto.ePubReader.android.events.SaveAnnotationsEvent;
import com.landeto.ePubReader.android.events.SaveWidgetDataEvent;
import com.landeto.ePubReader.android.events.ScrollDidEndEvt;
import com.landeto.ePubReader.android.events.ShowAppendixItemEvent;
import com.landeto.ePubReader.android.events.ShowJSContextMenuEvent;
import com.landeto.ePubReader.android.events.UpdateJsSectionEvent;
import com.landeto.ePubReader.android.events.WidgetCaliperEvent;
import com.landeto.ePubReader.android.models.AnnotationItem;
import com.landeto.ePubReader.android.models.FootNoteItem;
import com.landeto.ePubReader.android.models.GlossaryItem;
import com.landeto.ePubReader.android.models.TransactionState;
import com.landeto.ePubReader.android.models.gson.Annotation;
import com.landeto.ePubReader.android.models.gson.AsyncReturnLocationDto;
import com.landeto.ePubReader.android.models.gson.Credit;
import com.landeto.ePubReader.android.models.gson.MultiAssetCreditDTO;
import com.landeto.ePubReader.android.models.gson.RequestProps;
import com.landeto.ePubReader.android.models.gson.SingleAssetCreditDTO;
import com.landeto.ePubReader.android.nativeGlue.NativeGlue;
import com.landeto.ePubReader.android.nativeGlue.SafeNative;
import com.landeto.ePubReader.android.server.ReaderWebServer;
import com.landeto.ePubReader.android.utils.BusProvider;
import com.landeto.ePubReader.android.utils.UIThreadEvtPoster;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class AndroidJSIntfImpl extends UIThreadEvtPoster {
    private static final String TAG = AndroidJSIntfImpl.class.getSimpleName();

    public Context getContext() { return mContext; }
    public void setContext(Context context) { mContext = context; }
    private Context mContext;

    /**
     * Time in milliseconds of the last image tap seen by showImage, whether or not that tap was
     * ignored; zero means no tap yet, so the first tap always passes the debounce check.
     */
    private long prevClickTime;
    /**
     * The comparison in showImage is inclusive, so a tap exactly 500 ms after the previous one is
     * still dropped.
     */
    private static final long IMAGE_CLICK_TIMEOUT = 500; // In milliseconds

    private String windowID;

    public AndroidJSIntfImpl(Context context) {
        mContext = context;
    }


    /**
     * Dispatches on moduleID with exact, case-sensitive string matches; an unknown module or an
     * unlisted action falls through and does nothing, and any exception thrown here propagates to
     * postMessage.
     */
    @SuppressWarnings("unchecked")
    private void handleMessage(String moduleID, String message) throws URISyntaxException {
        // Convert JSOn object string to a Java Map
        final Gson gson = new Gson();
        // Gson maps untyped JSON numbers to Double and nested objects to maps, which is what the
        // later (double) and Map casts depend on; a string value where a Boolean or String is
        // expected makes a cast throw.
        final Map<String, Object> messageMap =
                gson.fromJson(message, new TypeToken<HashMap<String, Object>>() {}.getType());

        // Get the window ID if present
        String windowID = null;
        // The "iframeID" key is optional; when absent windowID stays null and is passed on as null
        // to every event built below.
        if (messageMap.containsKey(JSLiterals.WINDOW_ID_TAG)) {
           windowID = (String)messageMap.get(JSLiterals.WINDOW_ID_TAG);
        }

        // Image taps: the "src" value and the optional "credit" are handed to showImage, which
        // applies the tap debounce.
        if (moduleID.equals(ModuleNames.IMAGE_MODULE)) {
            final String imageURI = (String)messageMap.get(JSLiterals.SRC_TAG);
            String authorCredit = null;
            if (messageMap.containsKey(JSLiterals.CREDIT_TAG)) {
                authorCredit = (String)messageMap.get(JSLiterals.CREDIT_TAG);
                showImage(imageURI, authorCredit);
            } else {
                showImage(imageURI, null);
            }

        } else if (moduleID.equals(ModuleNames.ANNOTATION_MODULE)) {
            String action = (String)messageMap.get(JSLiterals.ACTION_TAG);

            // A message without "action" gives a null string here, and switching on null throws a
            // NullPointerException that postMessage catches and logs.
            switch (action) {
                case JSActions.LOAD_FIREBASE:
                    loadFirebaseAnnotations(windowID);
                    break;
                case JSActions.SHOW_CONTEXT_MENU:
                    // The "content" sub-object is re-serialized to JSON so showJsContextMenu can
                    // parse it into RequestProps.
                    String requestPropsStr = getRequestPropsString(messageMap);
                    showJsContextMenu(requestPropsStr, windowID);
                    break;
                case JSActions.SAVE_ANNOTATIONS:
                    saveAnnotations(getRequestPropsString(messageMap), windowID);
                    break;
                case JSActions.DISMISS_CONTEXT_MENU:
                    dismissJsContextMenu();
                    break;
                case JSActions.GET_NEW_FIREBASE_ID:
                    // The asyncReturnId travels with the request so whoever answers it can pair
                    // the reply with the script-side call.
                    getNewFirebaseID((String)messageMap.get(JSLiterals.ASYNC_RETURN_ID_TAG), windowID);
                    break;
                case JSActions.UPDATE_SELECTION:
                    updateJsSelection(getRequestPropsString(messageMap));
                    break;
                case JSActions.ANNOTATIONS_FAILED:
                    annotationsFailed(getRequestPropsString(messageMap), windowID);
                    break;
            }

        } else if (moduleID.equals(ModuleNames.REPORTING_MODULE)) {
        	
        	//Annotation creating code
        	if (messageMap != null) {
                // The "highlight" value is a nested JSON object, which Gson has already turned
                // into a map; windowID is passed as null, so without a "$id" key the annotation's
                // HTML id ends up null.
                if (messageMap.containsKey(JSLiterals.HIGHLIGHT_TAG)) {
                    final Map<String, Object> annotationMap = (Map<String, Object>)messageMap.get(JSLiterals.HIGHLIGHT_TAG);
                    broadcastAnnotationEvent(annotationMap, null);
                }
            }
        }
        else if(moduleID.equals(ModuleNames.WIDGET_STATE_MODULE)) {
            String action = (String)messageMap.get(JSLiterals.ACTION_TAG);
            switch(action)
            {
                case JSActions.LOAD_FIREBASE:
                    loadFirebaseWidgets();
                    break;
                case JSActions.SAVE_WIDGET_DATA:
                    // Unlike the annotation actions, widget actions forward the whole raw message
                    // string rather than just its "content" part.
                    saveWidgetData(message, windowID);
                    break;
                case JSActions.RESEND_WIDGET_DATA:
                    resendWidgetData(message, windowID);
                    break;
                case JSActions.WIDGET_CALIPER_EVENT:
                    sendCaliperData(message);
                    break;
            }
        } else if (moduleID.equals(ModuleNames.GLOSSARY_MODULE)) {
            // Both flags default to false when their key is missing.
            Boolean isGlossary = false;
            Object isGlossaryObj = messageMap.get(JSLiterals.IS_GLOSSARY_TAG);
            if (isGlossaryObj != null) {
                isGlossary = ((Boolean) isGlossaryObj);
            }
            Boolean isFootnote = false;
            Object isFootnoteObj = messageMap.get(JSLiterals.IS_FOOTNOTE);
            if (isFootnoteObj != null) {
                isFootnote = ((Boolean) isFootnoteObj);
            }

            final Object glossaryItemObj = messageMap.get(JSLiterals.HREF_TAG);
            final Object itemIDObj = messageMap.get(JSLiterals.WORD_ID_TAG);
            // Both "href" and "wordId" must be present; otherwise the message is silently ignored.
            if (glossaryItemObj != null && itemIDObj != null) {
                URI url = new URI(glossaryItemObj.toString());
                String glossaryItem = url.getPath();
                String itemID = itemIDObj.toString();
                // If both flags are true the glossary branch wins; if neither is true nothing is
                // shown.
                if (isGlossary) {

                    showGlossaryItem(glossaryItem, itemID);
                } else if (isFootnote) {

                    String footnoteElementText = (String) messageMap.get(JSLiterals.ELEMENT_TEXT_TAG);
                    showFootnoteItem(glossaryItem, itemID, footnoteElementText);
                }
            }
        } else if (moduleID.equals(ModuleNames.LAST_LOCATION_MODULE)) {
            String action = (String)messageMap.get(JSLiterals.ACTION_TAG);

            switch (action) {
                case JSActions.GET_SPINE_ID_AND_REF:
                    // A location reply is built only when the book's current data source exists
                    // and its transaction state is COMPLETE; otherwise no response event is posted
                    // for this asyncReturnId.
                    if (ReaderCore.getInstance().getBook().getCurrentDataSource() != null &&
                            ReaderCore.getInstance().getBook().getCurrentDataSource().getTransactionState() == TransactionState.COMPLETE) {
                        long currentCfiRef = EpubNavigationHelper.getInstance().getCurrentCfiRef();
                        String asyncReturnId = (String) messageMap.get(JSLiterals.ASYNC_RETURN_ID_TAG);
                        // Spine index and content document id are both derived from the same
                        // current CFI reference, then serialized together as the JSON reply.
                        int spineIndex = SafeNative.getSpineFromCfi(currentCfiRef);
                        String contentFileName = NativeGlue.getDocumentId(currentCfiRef);
                        AsyncReturnLocationDto returnLocationDto = new AsyncReturnLocationDto(spineIndex, contentFileName);
                        String returnDataJson = gson.toJson(returnLocationDto);
                        postEventToBus(new AsyncReturnLocationRespEvent(asyncReturnId, returnDataJson, windowID));
                    }
                    break;
                case JSActions.SCROLL_DID_END:
                    String location = (String) messageMap.get(JSLiterals.LOCATION_TAG);
                    postEventToBus(new ScrollDidEndEvt(location));
                    break;
            }
        } else if (moduleID.equals(ModuleNames.ASSET_CREDITS_MODULE)) {
            Log.d(TAG, "assetCreditsModule Event received with a msg value " + message);
            String action = (String) messageMap.get(JSLiterals.ACTION_TAG);
            switch (action) {
                case JSActions.CREDIT_ACTION:
                    Log.d(TAG, "credit-action event received!");
                    // A single credit is wrapped in a one-element list so both credit actions end
                    // in the same DisplayAssetCreditEvent; a missing credit posts nothing.
                    SingleAssetCreditDTO singleAssetCreditDTO = gson.fromJson(message, SingleAssetCreditDTO.class);
                    if (singleAssetCreditDTO.getCredit() != null) {
                        ArrayList<Credit> singleCreditList = new ArrayList<>();
                        singleCreditList.add(singleAssetCreditDTO.getCredit());
                        displayAssetCredit(singleCreditList);
                    }
                    break;

                case JSActions.WIDGET_CREDIT_ACTION:

                    // Distinct than the credit-event action, the event will return an array, even if only one credit is provided within the array.
                    Log.d(TAG, "widget-credit-action event received!");
                    MultiAssetCreditDTO multiAssetCreditDTO = gson.fromJson(message, MultiAssetCreditDTO.class);
                    ArrayList<Credit> creditList = multiAssetCreditDTO.getCredits();
                    // A null or empty credits array posts nothing.
                    if (creditList != null && !creditList.isEmpty()) {
                        displayAssetCredit(creditList);
                    }
                    break;
            }
        }

        /*
         * Block used to receive communication from the fixed layout module.
         */
        else if (moduleID.equals(ModuleNames.FIXED_LAYOUT_MODULE)) {

            if (messageMap != null) {
                Log.d(TAG, "Message + " + messageMap + " received from the fixed layout module");

                if (messageMap.containsKey(JSLiterals.VIEW_PORT_HEIGHT)) {
                    // The width is read only when a height is present, and no event is posted
                    // unless both exist.
                    double viewPortHeight = (double) messageMap.get(JSLiterals.VIEW_PORT_HEIGHT);

                    if (messageMap.containsKey(JSLiterals.VIEW_PORT_WIDTH)) {
                        double viewPortWidth = (double) messageMap.get(JSLiterals.VIEW_PORT_WIDTH);

                       /* Calculate the required scaleFactor and scrollToFitPoint using the viewPort and Window dimensions.
                       * These values are then used to scale the WebView and offset the iframe within it.
                        */
                        double windowHeight = WebViewLayoutReporter.getWebViewHeight();
                        double windowWidth = WebViewLayoutReporter.getWebViewWidth();

                        double scaleFactor;
                        double windowScrollYPos;
                        double windowScrollXPos;
                        double viewPortSpaceHeight;
                        double viewPortSpaceWidth;

                        // Wide example: viewport 1000x800 (width x height) in a 500x800 WebView
                        // gives 0.8 <= 1.6, so scaleFactor = 500/1000 = 0.5, the spare height is
                        // 800 - 400 = 400, and windowScrollYPos = (400/2)/0.5 = 400, an offset in
                        // unscaled viewport units that centers the page vertically.
                        if ((viewPortHeight / viewPortWidth) <= (windowHeight / windowWidth)) {      // viewport is relatively wider than the window
                            scaleFactor = windowWidth / viewPortWidth; // Scale the webView in order to fit the width.
                            windowScrollXPos = 0;                                                                         // All the viewport width should fit inside the Window frame.
                            viewPortSpaceHeight = windowHeight - (viewPortHeight * scaleFactor);
                            windowScrollYPos = ((viewPortSpaceHeight / 2) / scaleFactor);        //Create iframe scroll offset for the y axis.

                        } else {                                                           // viewport is relatively taller than the window
                            // Tall example: viewport 600x1200 in a 500x600 WebView gives 2.0 >
                            // 1.2, so scaleFactor = 600/1200 = 0.5, the spare width is 500 - 300 =
                            // 200, and windowScrollXPos = (200/2)/0.5 = 200.
                            scaleFactor = windowHeight / viewPortHeight;                   //Scale the webView in order to fit the height.
                            windowScrollYPos = 0;
                            viewPortSpaceWidth  = windowWidth - (viewPortWidth * scaleFactor);
                            windowScrollXPos  = ((viewPortSpaceWidth / 2) / scaleFactor);  // Create iframe scroll offset for the x axis.
                        }

                        // This branch posts through BusProvider.post directly rather than
                        // postEventToBus.
                        BusProvider.post(new OnWebViewScaleToHeightOrWidthEvent(scaleFactor, windowScrollYPos, windowScrollXPos, windowID));
                    }
                }
            }
        }
        else if (moduleID.equals(ModuleNames.AUDIO_SYNC_MODULE)) {
            if(messageMap != null) {
                if (messageMap.containsKey(JSLiterals.ELEMENT_ID_TAG)) {
                    // The element id from the audio sync script is passed on as a string so media
                    // playback can jump to the matching element.
                    BusProvider.post(new PlayMediaParAtGivenIndex((String) messageMap.get(JSLiterals.ELEMENT_ID_TAG)));
                }
            }
        }
    }

    @JavascriptInterface
    public void postMessage(String moduleID, String message) {
        try {
            handleMessage(moduleID, message);
        } catch (Exception e) {
            Log.e(TAG, "Exception handling message with id: " + moduleID + ", message: " + message + ", exception: " + e);
        }
    }

    /**
     * Gson turns a missing "content" value into the text "null", which parses back to a null
     * RequestProps.
     */
    private String getRequestPropsString(Map<String, Object> messageMap) {
        Gson gson = new Gson();
        return gson.toJson(messageMap.get(JSLiterals.CONTENT_TAG));
    }

    /*
     * Post a request to save the annotation data for the given window
     */
    private void saveAnnotations(String requestData, String windowID) {
        Log.d(TAG, "saveAnnotations() invoked");
        postEventToBus(new SaveAnnotationsEvent(windowID, requestData));
    }

    private void annotationsFailed(String requestData, String windowID) {
        Log.d(TAG, "annotationsFailed() invoked");
        postEventToBus(new AnnotationsFailedEvent(windowID, requestData));
    }

    /**
     * The annotation's HTML id comes from the map's "$id" entry when present, otherwise from
     * windowID.
     */
    private void broadcastAnnotationEvent(Map<String, Object> annotationMap, String windowID) {
        AnnotationItem annotationItem = new AnnotationItem(annotationMap);
        String annotationHtmlId = null;
        if (annotationMap.containsKey("$id")) {
            annotationHtmlId = (String)annotationMap.get("$id");
            annotationItem.setAnnotationHtmlId(annotationHtmlId);
        } else {
            annotationItem.setAnnotationHtmlId(windowID);
        }
        postEventToBus(new AnnotationCreatedOrEditedEvt(annotationItem));
    }

    private void loadFirebaseWidgets() {
        postEventToBus(new LoadFirebaseWidgetEvent());
    }

    private void saveWidgetData(String message, String windowID) {
        Log.d(TAG, "saveWidgetData() invoked");
        postEventToBus(new SaveWidgetDataEvent(windowID, message));
    }

    private void resendWidgetData(String message, String windowID) {
        Log.d(TAG, "resendWidgetData() invoked");
        postEventToBus(new ResendWidgetDataEvent(windowID, message));
        Log.d(TAG, "resendWidgetData() contents: " + message);
    }

    private void sendCaliperData(String message) {
        Log.d(TAG, "sendCaliperData() contents: " + message);
        postEventToBus(new WidgetCaliperEvent(message));
    }

    /**
     * The asyncReturnID is carried into the request event unchanged so the eventual reply can be
     * routed back to the waiting script call.
     */
    private void getNewFirebaseID(String asyncReturnID, String windowID) {
        Log.d(TAG, "getNewFirebaseID() invoked with a asyncReturnID value of  " + asyncReturnID);
        postEventToBus(new GetNewFireBaseIDReqEvent(windowID, asyncReturnID));
    }

    private void loadFirebaseAnnotations(String uniqueIFrameID) {
        postEventToBus(new LoadFirebaseAnnotationsEvent(uniqueIFrameID));
    }

    /**
     * Resolves the http path served by the local ReaderWebServer to a file on disk, asks native
     * code which languages the item has, fetches its content and posts it for display.
     */
    private void showGlossaryItem(String httpPath, String itemID) {
        // Resolve the local file path for the http path passed in
        String filePath = ReaderWebServer.getInstance().getFilePathFromHttpPath(httpPath);
        Log.d(TAG, "showGlossaryItem: http:" + httpPath + " item:" + itemID + " file:" + filePath);
        // An unresolved or empty file path means nothing is posted.
        if (!TextUtils.isEmpty(filePath)) {
            String[] langs = NativeGlue.getLanguages(filePath, itemID);
            boolean isLegacyItem = true;
            // isLegacy item is used to allow previously supported glossary features (non-multipart)
            // to work in the same way.  Multiple part glossaries allow the user to see the title
            // in multiple languages.
            if (!(Arrays.asList(langs).isEmpty()) && !TextUtils.isEmpty(Arrays.asList(langs).get(0))) {
                // For example, languages ["en","es"] mark a multipart item, while an empty array
                // or a first entry of "" keeps the legacy behavior.
                isLegacyItem = false;
            }

            String preferredLang = null;
            if (!isLegacyItem) {
                // Legacy items pass a null language to the native call; multipart items use the
                // reader's preferred language, lowercased.
                preferredLang = ReaderPreferencesMgr.getInstance().getPreferredLanguage();
                if (preferredLang != null) {
                    preferredLang = preferredLang.toLowerCase();
                }
            }

            // call native glossary content api
            GlossaryItem glossaryItem = (GlossaryItem) NativeGlue.getGlossaryContent(filePath, itemID, preferredLang);
            // The item's file path is replaced with a localhost URL that ends in the item id as
            // its fragment.
            glossaryItem.setFilePath(createNormalizedAppendixURI(httpPath, itemID));
            glossaryItem.setIsLegacy(isLegacyItem);
            postEventToBus(new ShowAppendixItemEvent(httpPath, itemID, glossaryItem));
        }
    }

    /**
     * Looks up footnote content natively from the resolved file path and posts it with a bracketed
     * header built from the tapped element's text.
     */
    private void showFootnoteItem(String httpPath, String itemID, String elementText) {
        // Element text "3" gives the header "[3]"; a missing text gives "[null]" through string
        // concatenation.
        String footnoteHeader = "[" + elementText + "]";
        Log.d(TAG, "showFootnoteItem: " + httpPath + " and " + itemID + " with header: " + footnoteHeader);

        // Resolve the local file path for the http path passed in
        String filePath = ReaderWebServer.getInstance().getFilePathFromHttpPath(httpPath);
        if (!TextUtils.isEmpty(filePath)) {
            FootNoteItem footNoteItem = (FootNoteItem) NativeGlue.getFootNoteContent(filePath, itemID);
            footNoteItem.setFootNoteHeader(footnoteHeader);
            footNoteItem.setFilePath(createNormalizedAppendixURI(httpPath, itemID));
            // This event carries the resolved file path, where the glossary event carries the http
            // path.
            postEventToBus(new ShowAppendixItemEvent(filePath, itemID, footNoteItem));
        }
    }

    private String createNormalizedAppendixURI(String path, String references) {
        URI uri;
        try {
            uri = new URI("http",
                    null,
                    "localhost",
                    ReaderCore.getInstance().getServerPort(),
                    path,
                    null,
                    references);
            uri = uri.normalize();
            return uri.toString();
        } catch (URISyntaxException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Parses the re-serialized "content" JSON into RequestProps and posts it with the window id so
     * the native context menu can be shown for that frame.
     */
    private void showJsContextMenu(String requestPropsJsonStr, String windowID) {
        Gson gson = new Gson();
        RequestProps requestProps = gson.fromJson(requestPropsJsonStr, RequestProps.class);
        postEventToBus(new ShowJSContextMenuEvent(windowID, requestProps));
    }

    private void dismissJsContextMenu() {
        Log.d(TAG, "dismissJsContextMenu() invoked");
        postEventToBus(new DismissJSContextMenuEvent());
    }

    /**
     * Posts the selection update only when it has a selection whose text is non-empty and not the
     * literal "undefined", case-insensitive; any other case drops it silently.
     */
    private void updateJsSelection(String requestPropsJsonStr) {
        Gson gson = new Gson();
        RequestProps requestProps = gson.fromJson(requestPropsJsonStr, RequestProps.class);
        UpdateJsSectionEvent updateJsSectionEvent = new UpdateJsSectionEvent(requestProps);
        Annotation selection = updateJsSectionEvent.getRequestProps().getSelection();
        if (selection != null) {
            String text = selection.getText();
            Boolean isValidText = (!TextUtils.isEmpty(text) && !text.equalsIgnoreCase("undefined"));
            if (isValidText) {
                postEventToBus(updateJsSectionEvent);
            }
        }
    }


    private void displayAssetCredit(ArrayList<Credit> creditArrayList) {
        postEventToBus(new DisplayAssetCreditEvent(creditArrayList));
    }

    /**
     * Debounces image taps: a tap within 500 ms of the previous one is ignored and also moves the
     * timestamp forward, so taps at 1000, 1300 and 1700 ms open only the first image, since each
     * gap (300, 400) is within the timeout.
     */
    private void showImage(String imageURI, String authorCredit) {
        long curTime = System.currentTimeMillis();
        if(prevClickTime > 0) {
            long diff = curTime - prevClickTime;
            if(diff <= IMAGE_CLICK_TIMEOUT) {
                // Ignore clicks on the image that follow each other within the timeout.
                prevClickTime = curTime;
                return;
            }
        }
        // The timestamp is stored before the source check, so a tap on an image whose source is
        // "undefined" still starts a new debounce window.
        prevClickTime = curTime;

        // Skip images without a usable source
        if (imageURI.equalsIgnoreCase("undefined")) {
            return;
        }
        BusProvider.post(new ImageZoomEvent(imageURI, authorCredit));
    }

    /**
     * Values of the "action" field; they must match the script side exactly. "initialized" is
     * shared by the annotation and widget state modules, and the module decides which load event
     * is posted.
     */
    class JSActions {
        // Annotations actions
        static final String SAVE_ANNOTATIONS = "saveAnnotations";
        static final String GET_NEW_FIREBASE_ID = "getNewFirebaseID";
        static final String LOAD_FIREBASE = "initialized";
        static final String SHOW_CONTEXT_MENU = "showContextMenu";
        static final String DISMISS_CONTEXT_MENU = "dismissContextMenu";
        static final String UPDATE_SELECTION = "updateSelection";
        static final String ANNOTATIONS_FAILED = "annotationsFailed";

        // Widget state actions
        static final String SAVE_WIDGET_DATA = "saveWidgetData";
        static final String RESEND_WIDGET_DATA = "resendWidgetData";
        static final String WIDGET_CALIPER_EVENT = "widgetCaliperEvent";

        // Asset credit actions
        static final String CREDIT_ACTION = "credit-action";
        static final String WIDGET_CREDIT_ACTION = "widget-credit-action";

        // Latest Location Module
        static final String GET_SPINE_ID_AND_REF = "getSpineAndId";
        static final String SCROLL_DID_END = "scrollDidEnd";

    }

    /**
     * JSON keys read from incoming messages; a renamed key on the script side makes the matching
     * branch see null and either skip the message or throw.
     */
    class JSLiterals {
        // Annotations tags
        static final String ACTION_TAG = "action";
        static final String ASYNC_RETURN_ID_TAG = "asyncReturnId";
        static final String CONTENT_TAG = "content";
        static final String HIGHLIGHT_TAG = "highlight";
        static final String WINDOW_ID_TAG = "iframeID";

        // Image module tag
        static final String SRC_TAG = "src";
        static final String CREDIT_TAG = "credit";

        // View port scale parameters
        static final String VIEW_PORT_HEIGHT = "viewportHeight";
        static final String VIEW_PORT_WIDTH = "viewportWidth";

        // Glossary tags
        static final String HREF_TAG = "href";
        static final String WORD_ID_TAG = "wordId";
        static final String IS_GLOSSARY_TAG = "isGlossary";
        static final String ELEMENT_TEXT_TAG = "elementText";
        // Footnote tags
        static final String IS_FOOTNOTE = "isFootnote";

        // AudioSync Module
        static final String ELEMENT_ID_TAG = "elementID";

        // Latest Location Module
        static final String LOCATION_TAG = "location";
    }

    /**
     * Module ids passed as postMessage's first argument, compared with equals, so case and
     * spelling must match exactly.
     */
    class ModuleNames {
        static final String IMAGE_MODULE = "imageModule";
        static final String ANNOTATION_MODULE = "annotationModule";
        static final String REPORTING_MODULE = "reportingModule";
        static final String WIDGET_STATE_MODULE = "widgetStateModule";
        static final String GLOSSARY_MODULE = "glossaryModule";
        static final String LAST_LOCATION_MODULE = "lastLocationModule";
        static final String ASSET_CREDITS_MODULE = "assetCreditsModule";
        static final String FIXED_LAYOUT_MODULE = "fixedLayoutModule";
        static final String AUDIO_SYNC_MODULE = "audioSyncModule";
    }
}
