/*
 * Receives broadcast requests to fetch or store a binary record by id and forwards them
 * asynchronously through a Retrofit REST service. The outcome is broadcast as JSON to an explicit
 * receiver class. onReceive maps the intent action to a request type, reads the id and post-body
 * extras, and calls fetchUGC or postUGC with a callback. On success the response is wrapped in a
 * bundle and turned into JSON holding the id, a success flag, an optional error and the body text;
 * on failure a JSON with the id, success false and the error message is sent instead. The context
 * field set in onReceive is read later by the callbacks to send that broadcast.
 */
package com.brarolix.android.connected.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import com.hurix.kitaboo.bookplayer.ugc.services.BinaryUGCDataReciever;
import com.landeto.cedmobile.controller.io.net.iatlas.sync.iAtlasRestAdapter;
import com.landeto.cedmobile.heurixUGC.RetroFitService.UGCService;
import com.landeto.cedmobile.heurixUGC.models.BinaryStoreResponseBundle;
import com.landeto.cedmobile.heurixUGC.models.TypedJsonString;
import com.landeto.cedmobile.heurixUGC.utils.BinaryStoreUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * BinaryDataReceiver.java
 *
 * This receiver returns the results of GET and POST commands back to the calling EPUB.
 */
public class BinaryDataReceiver extends BroadcastReceiver  {

    /* keys used in the response JSON and the intent extras. */
    private static final String DATA = "data";
    private static final String ERR = "error";
    private static final String SUCCESS = "success";
    /**
     * BINARY_ID is read from the incoming intent, while RESPONSE_DATA and RESPONSE_ID are written
     * on the outgoing reply intent.
     */
    private static final String BINARY_ID = "BINARY_ID";
    private static final String RESPONSE_DATA = "ResponseData";
    private static final String RESPONSE_ID = "ResponseID";
    private static final String ID = "id";

    /** iAtlas  Actions **/
    public static final String ACTION_BINARY_GET = "com.brarolix.android.connected.BinaryDataReceiver.ACTION_BINARY_GET";
    public static final String ACTION_BINARY_POST = "com.brarolix.android.connected.BinaryDataReceiver.ACTION_BINARY_POST";
    public static final String ACTION_BINARY_DELETE = "com.brarolix.android.connected.BinaryDataReceiver.ACTION_BINARY_DELETE";

    /** Hurix actions **/
    public static final String ACTION_RESPONSE = "com.brarolix.android.connected.ResponseDataSender.ACTION_RESPONSE";

    private static final String TAG = BinaryDataReceiver.class.getSimpleName();
    /**
     * Kept as a field because the Retrofit callbacks run after onReceive has returned and still
     * need a context to send the reply broadcast.
     */
    private Context context;

    @Override
    public void onReceive(Context pContext, Intent pIntent) {

        // Every exception in this block is caught and printed, including the
        // IllegalArgumentException thrown for a null or unknown action, so such an intent produces
        // no reply broadcast at all.
        try {
            context = pContext;

            final BinaryStoreUtil.REQUEST_TYPE action = getActionType(pIntent);
            final String id = getBinaryId(pIntent);
            // Read for every action but used only by the POST branch; it is null when the extra is
            // absent.
            final String postBody = getBinaryDataToPost(pIntent);

            UGCService service = iAtlasRestAdapter.getInstance()
                    .create(UGCService.class);

            if(action == BinaryStoreUtil.REQUEST_TYPE.GET) {
                // The request is asynchronous: onReceive returns first, and the callback later
                // reports through the stored context.
                service.fetchUGC(id,
                                 BinaryStoreUtil.getBinaryStoreConsumerKey(BinaryStoreUtil.Vendor.HURIX),
                                 new Callback<Response>() {
                    @Override
                    public void success(Response restResponse, Response response) {
                        // For a Callback<Response> the typed first argument is itself the raw
                        // Response, so it carries the status, reason and body that the JSON reply
                        // is built from.
                        handleSuccessfulRestResponse(restResponse, action, id);
                    }

                    @Override
                    public void failure(RetrofitError error) {
                        handleFailedRestResponse(error);
                        // After logging, a reply with success false is still broadcast, so the
                        // requester gets an answer for this id even when no HTTP response arrived.
                        relayFailureToHurix(id, error);
                    }
                });
            }
            else if(action == BinaryStoreUtil.REQUEST_TYPE.POST) {
                service.postUGC(id,
                                BinaryStoreUtil.getBinaryStoreConsumerKey(BinaryStoreUtil.Vendor.HURIX),
                                new TypedJsonString(postBody),
                                new Callback<Response>() {
                    @Override
                    public void success(Response restResponse, Response response) {
                        handleSuccessfulRestResponse(restResponse, action, id);
                    }

                    @Override
                    public void failure(RetrofitError error) {
                        handleFailedRestResponse(error);
                        relayFailureToHurix(id, error);
                    }
                });
            }

            // delete is not relayed back to the original book.
        }
        catch(Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Sends the response we got from iAtlas back to Hurix.
     */
    private void relayResponseToHurix(BinaryStoreResponseBundle pResponseBundle) {

        JSONObject responseJson = buildJsonResponse(pResponseBundle);

        // build the bundle for the response
        buildAndSendResponseIntent(pResponseBundle.getId(), responseJson);
    }

    /**
     * Worked case: a POST whose status isHttpTransactionSuccessful rejects yields id, error set to
     * the HTTP reason, success false, and data when the body is non-empty; a GET with the same
     * status gets no error key, only success false.
     */
    private JSONObject buildJsonResponse(BinaryStoreResponseBundle pResponseBundle) {
        JSONObject responseJson = new JSONObject();

        // build the JSON to respond with.
        try {
            // put in the request id
            responseJson.put(ID, pResponseBundle.getId());

            // only try and get the error reason if we're not a GET
            if(pResponseBundle.getAction() != BinaryStoreUtil.REQUEST_TYPE.GET &&
               !BinaryStoreUtil.isHttpTransactionSuccessful(pResponseBundle.getRestResponse().getStatus())) {
                responseJson.put(ERR, pResponseBundle.getRestResponse().getReason());
            }

            // was it successful?
            if(BinaryStoreUtil.isHttpTransactionSuccessful(pResponseBundle.getRestResponse().getStatus())) {
                responseJson.put(SUCCESS, true);
            } else {
                responseJson.put(SUCCESS, false);
            }

            // convert the retrofit Response object's InputStream body into a string
            String responseString = serviceResponseBodyToString(pResponseBundle);

            // if there was a valid response body, then return that as the response data.
            if(!TextUtils.isEmpty(responseString)) {
                // The body goes in as a string, not as nested JSON, so the receiver must parse it
                // again if it holds JSON.
                responseJson.put(DATA, responseString);
            }
        } catch (JSONException e) {
            // On a JSONException the partly filled object is still returned and sent.
            e.printStackTrace();
        }
        return responseJson;
    }

    private void buildAndSendResponseIntent(String pId, JSONObject pResponseJson) {
        // explicit intent to the Hurix UGC receiver
        Intent bookIntent = new Intent(context, BinaryUGCDataReciever.class);

        bookIntent.putExtra(RESPONSE_DATA, pResponseJson.toString());

        bookIntent.putExtra(RESPONSE_ID, pId);

        bookIntent.setAction(ACTION_RESPONSE);

        // broadcast it over!
        context.sendBroadcast(bookIntent);
    }


    /**
     * Lines are joined with no separator because readLine drops line endings, so a body of "{"
     * newline "\"a\":1" newline "}" becomes "{\"a\":1}"; on an IOException whatever was read
     * before it is returned.
     */
    private String serviceResponseBodyToString(BinaryStoreResponseBundle pResponseBundle) {
        StringBuilder responseBody = new StringBuilder();
        try {
            BufferedReader epubGeneratedResponseReader = new BufferedReader(new InputStreamReader(pResponseBundle.getRestResponse().getBody().in()));

            String line;

            while ((line = epubGeneratedResponseReader.readLine()) != null) {
                responseBody.append(line);
            }

        } catch (IOException e) {
            e.printStackTrace();
        }
        finally {
            // Runs in finally, so the collected text is logged even after a read error.
            Log.d(TAG, "String form of retrofit response is " + responseBody.toString());
        }
        return responseBody.toString();
    }


    /**
     * Returns the request type from the Intent
     */
    private BinaryStoreUtil.REQUEST_TYPE getActionType(Intent pIntent) {

        // A null intent is rejected here, and onReceive catches the exception, so nothing is sent.
        if(pIntent == null) {
            throw new IllegalArgumentException();
        }

        BinaryStoreUtil.REQUEST_TYPE retVal = null;

        String action = pIntent.getAction();

        if(action == null) {
            throw new IllegalArgumentException(action);
        }

        // Matching is exact and case-sensitive, and any action other than these four throws.
        if(action.equals(ACTION_BINARY_GET)) {
            retVal = BinaryStoreUtil.REQUEST_TYPE.GET;
        }
        else if(action.equals(ACTION_BINARY_POST)) {
            retVal = BinaryStoreUtil.REQUEST_TYPE.POST;
        }
        else if(action.equals(ACTION_BINARY_DELETE)) {
            retVal = BinaryStoreUtil.REQUEST_TYPE.DELETE;
        }
        else if(action.equals(ACTION_RESPONSE)) {
            // The reply action also maps to a request type, but onReceive acts only on GET and
            // POST.
            retVal = BinaryStoreUtil.REQUEST_TYPE.RESPONSE;
        } else {
            throw new IllegalArgumentException(action);
        }

        return retVal;
    }

    /**
     * Returns the id of the binary data we're doing something with from the Intent.
     */
    private String getBinaryId(Intent pIntent) {
        // Returns null when the extra is missing, and that null id is then passed to the service
        // and echoed in the reply.
        return pIntent.getStringExtra(BINARY_ID);
    }

    /**
     * Returns the body that we'll send as the payload for the POST to iAtlas's binary store.
     */
    private String getBinaryDataToPost(Intent pIntent) {
        return pIntent.getStringExtra("BINARY_DATA");
    }

    private void handleSuccessfulRestResponse(Response pRestResponse, BinaryStoreUtil.REQUEST_TYPE pAction, String pId) {
        // This logs the body object's toString, not its content, which keeps the stream unread for
        // serviceResponseBodyToString.
        Log.d(TAG,  "Got a successful response! " + pRestResponse.getBody().toString());

        BinaryStoreResponseBundle bundle = new BinaryStoreResponseBundle(pAction, pId, pRestResponse);

        relayResponseToHurix(bundle);
    }

    private void handleFailedRestResponse(RetrofitError pError) {
        Log.e(TAG, "Failed to get a response! " + pError.getLocalizedMessage());
    }

    /**
     * Builds the failure reply without an HTTP response; a JSONException leaves whichever keys
     * were added before it.
     */
    private void relayFailureToHurix(String pId, RetrofitError pError) {
        JSONObject responseJson = new JSONObject();
        try {
            responseJson.put(ID, pId);
            responseJson.put(SUCCESS, false);
            responseJson.put(ERR, pError.getLocalizedMessage());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        buildAndSendResponseIntent(pId, responseJson);
    }
}
