/*
 * Bridges JavaScript in a WebView to REST calls that fetch, post and delete user-generated content
 * for a container. Each JS-exposed method starts an asynchronous Retrofit request through one
 * UGCService built in the constructor, and its callback reports back by loading a "javascript:"
 * URL that calls the function name the page supplied. Each such URL is built only after that name
 * passes a dotted-identifier check, with the container id and payload stripped of \n and escaped
 * for single-quoted strings. The class also exposes the SDK level and holds helpers that turn a
 * file into a Base64 audio data URI.
 */
package com.landeto.cedmobile.VitalSourceUGC.core;

import android.content.Context;
import android.os.Build;
import android.util.Base64;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.landeto.cedmobile.controller.io.net.iatlas.sync.iAtlasRestAdapter;
import com.landeto.cedmobile.heurixUGC.RetroFitService.UGCService;
import com.landeto.cedmobile.heurixUGC.models.TypedJsonString;
import com.landeto.cedmobile.heurixUGC.utils.BinaryStoreUtil;
import com.landeto.cedmobile.model.dao.asset.AssetUserDAO;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;
import retrofit.mime.TypedByteArray;

public class VitalSourceJSInterface {

    private static final String TAG = VitalSourceJSInterface.class.getSimpleName();

    protected Object assetBeingViewed;

    private WebView webView;

    private Context context;

    private UGCService ugcService;


    /**
     * The service proxy is created once here and shared by all three UGC calls; the WebView is
     * where every result is delivered.
     */
    public VitalSourceJSInterface(Context applicationContext, WebView webView){
        this.context = applicationContext;
        this.webView = webView;
        ugcService = iAtlasRestAdapter.getInstance().create(UGCService.class);

    }

    /**
     * Records the last page, then fetches the container's UGC with the VitalSource consumer key;
     * the result reaches JS later through the Retrofit callback, not as a return value.
     */
    @JavascriptInterface
    public void getUgc(final String containerId, final String jsCallbackFunctionName, String lastPageVisited) {
        setLastPageVisited(lastPageVisited);
        ugcService.fetchUGC(containerId, BinaryStoreUtil.getBinaryStoreConsumerKey(BinaryStoreUtil.Vendor.VITAL_SOURCE), new Callback<Response>() {
            @Override
            public void success(Response response, Response response2) {
                //Retrofit … doesn’t actually parse the JSON for you into Java objects. It just gives you the data back in the Response object’s body.
                TypedByteArray typedByteArray = (TypedByteArray) response.getBody();
                // The body is cast to TypedByteArray to reach its raw bytes, which are decoded
                // with the platform default charset.
                String ugcJSONResponse = new String(typedByteArray.getBytes());
                // Runs in the Retrofit callback; on failure the JS callback gets the "null" result.
                triggerJavaScriptGetUgcCallback(containerId, response.getStatus(), ugcJSONResponse, jsCallbackFunctionName);
            }

            @Override
            public void failure(RetrofitError error) {
                Log.e(TAG, "Retrofit failure for getUgc(): " + error.getMessage());
                // Network and HTTP errors take the same error path as a null body.
                loadWithError(containerId, jsCallbackFunctionName);
            }
        });
    }

    /**
     * Sends the JSON text from JS as the request body; JS gets true only when the status passes
     * BinaryStoreUtil.isHttpTransactionSuccessful, and false on any Retrofit failure.
     */
    @JavascriptInterface
    public void postUgc (final String containerId, String ugcData, final String jsCallbackFunctionName){
        ugcService.postUGC(containerId, BinaryStoreUtil.getBinaryStoreConsumerKey(BinaryStoreUtil.Vendor.VITAL_SOURCE), new TypedJsonString(ugcData), new Callback<Response>() {
            @Override
            public void success(Response response, Response response2) {
                triggerPostUgcCallback(containerId, BinaryStoreUtil.isHttpTransactionSuccessful(response.getStatus()), jsCallbackFunctionName);

            }

            @Override
            public void failure(RetrofitError error) {
                Log.e(TAG, "Retrofit failure for getUgc(): " + error.getMessage());
                triggerPostUgcCallback(containerId, false, jsCallbackFunctionName);
            }
        });
    }

    /**
     * Reports success or failure the same way as postUgc.
     */
    @JavascriptInterface
    public void deleteUgc(final String containerId, final String jsCallbackFunctionName) {
        ugcService.deleteUGC(containerId, BinaryStoreUtil.getBinaryStoreConsumerKey(BinaryStoreUtil.Vendor.VITAL_SOURCE), new Callback<Response>() {
            @Override
            public void success(Response response, Response response2) {
                triggerDeleteUgcCallback(containerId, BinaryStoreUtil.isHttpTransactionSuccessful(response.getStatus()), jsCallbackFunctionName);
            }

            @Override
            public void failure(RetrofitError error) {
                Log.e(TAG, "Retrofit failure for getUgc(): " + error.getMessage());
                triggerDeleteUgcCallback(containerId, false, jsCallbackFunctionName);
            }
        });
    }

    /**
     * Retrieves the device's Android SDK version
     *
     * @return     the SDK version number to be utilized JavaScript side
     */
    @JavascriptInterface
    public int getAndroidVersionCode() {
        return Build.VERSION.SDK_INT;
    }


    /**
     * Calls the JS function as name('id', status, 'json'). Example: name onUgc, id 42, status 200,
     * body {"a":"it's"} gives javascript:onUgc('42', 200,  '{"a":"it\'s"}'). A null body switches
     * to the error form instead.
     */
    public void triggerJavaScriptGetUgcCallback(String containerId, int httpStatusCode, String ugcDataJSON, String eventJsFunctionName){

        // The name is pasted unescaped into the script, so it is checked before anything is built.
        if (!isJsFunctionName(eventJsFunctionName)) {
            Log.e(TAG, "Invalid JS callback name");
            return;
        }
        if(ugcDataJSON!=null) {
            /*Important task is to remove all the \n because it confuse the js really
            (“Invalid or unexpected token” error when parsing JSON in JavaScript)*/
            String js = "javascript:" + eventJsFunctionName + "(" + "'" + escapeForJsString(trimNewlines(String.valueOf(containerId))) + "', " + httpStatusCode + ",  '" + escapeForJsString(trimNewlines(ugcDataJSON)) + "')";
            Log.d(TAG, js);
            // Loading a javascript: URL runs the script in the current page instead of navigating.
            webView.loadUrl(js);
        }
        else{
            loadWithError(containerId, eventJsFunctionName);
        }
    }


    /**
     * Post and delete share one callback shape, name('id', true|false), built by
     * executeJSCallback.
     */
    public void triggerPostUgcCallback(String containerId, boolean isSuccessful, String eventJsFunctionName) {
         executeJSCallback(containerId, isSuccessful, eventJsFunctionName);
    }

    public void triggerDeleteUgcCallback(String containerId, boolean isSuccessful, String eventJsFunctionName) {
        executeJSCallback(containerId, isSuccessful, eventJsFunctionName);
    }


    /**
     * Error form passes the string "null" where the success form passes the status code, and no
     * third argument.
     */
    private void loadWithError(String containerId, String eventJsFunctionName) {

        Log.e(TAG, "UGC data is null");
        if (!isJsFunctionName(eventJsFunctionName)) {
            Log.e(TAG, "Invalid JS callback name");
            return;
        }
        // String.valueOf turns a null container id into the text null rather than throwing.
        String js = "javascript:" + eventJsFunctionName +"(" + "'" + escapeForJsString(trimNewlines(String.valueOf(containerId))) + "', \"null\")";
        webView.loadUrl(js);
    }


    /**
     * Helper filter.
     * Remove occurrences of newlines.
     */
    private static String trimNewlines(String input) {
        return input.replace("\n", "");
    }

    /**
     * Escapes backslashes and single quotes so the text stays inside a single-quoted JS string literal.
     */
    private static String escapeForJsString(String input) {
        // Backslashes are doubled before quotes are escaped; in the other order the backslash
        // added before a quote would be doubled too, turning it's into it\\'s and ending the
        // literal early.
        return input.replace("\\", "\\\\").replace("'", "\\'");
    }

    /**
     * Checks that the text is a plain or dotted JS function name.
     */
    private static boolean isJsFunctionName(String name) {
        // Accepts names such as onUgc or app.ugc.$done; rejects null, empty text, a leading digit,
        // and anything with parentheses, quotes, spaces or empty dot segments.
        return name != null && name.matches("[A-Za-z_$][\\w$]*(\\.[A-Za-z_$][\\w$]*)*");
    }

    private void setLastPageVisited(String lastPage){
        Log.d(TAG, "Setting last page: " + lastPage);
        new AssetUserDAO(context);
    }

    /**
     * Example: name cb, container 7, success gives javascript:cb('7', true).
     */
    private void executeJSCallback(String containerId, boolean isSuccessful, String jsCallbackFunctionName){

        if (!isJsFunctionName(jsCallbackFunctionName)) {
            Log.e(TAG, "Invalid JS callback name");
            return;
        }
        String js = "javascript:" + jsCallbackFunctionName +"('" + escapeForJsString(trimNewlines(String.valueOf(containerId))) + "', " + (isSuccessful ? "true" : "false") + ")";
        webView.loadUrl(js);
    }

    /**
     * Prefix that makes the encoded bytes a data URI for MPEG audio.
     */
    private static final String DATA_AUDIO_MPEG_BASE64 = "data:audio/mpeg;base64,";

    @JavascriptInterface
    public String getBase64EncodedFile(String pathString)
    {
        return null;
    }

    /**
     * Base64.DEFAULT wraps long output with line breaks inside the resulting URI.
     */
    private static String encodeAudioFile(File file) throws IOException
    {
        return DATA_AUDIO_MPEG_BASE64 + Base64.encodeToString(readFile(file), Base64.DEFAULT);
    }

    /**
     * The buffer is sized from file.length(), so a file larger than Integer.MAX_VALUE bytes throws
     * IllegalArgumentException before the stream is opened.
     */
    private static byte[] readFile(File file) throws IOException
    {
        byte[] buffer = new byte[coerceInt(file.length())];
        BufferedInputStream f = new BufferedInputStream(new FileInputStream(file));
        f.read(buffer, 0, buffer.length);
        f.close();
        return buffer;
    }

    /**
     * Narrows a long to int by throwing instead of wrapping; a plain cast of 3,000,000,000 would
     * give -1,294,967,296.
     */
    private static int coerceInt(long lvalue)
    {
        if (lvalue < Integer.MIN_VALUE) throw new IllegalArgumentException();
        if (lvalue > Integer.MAX_VALUE) throw new IllegalArgumentException();
        return (int) lvalue;
    }

    private static String loadEncodedFile(Object object, String dir) throws IOException
    {
        return null;
    }


}
