/*
 * Handles a broadcast asking to open a media resource. The last path segment of the PATH extra is
 * taken as an asset id. That asset's metadata is fetched with an OAuth-signed HTTP GET on an
 * AsyncTask, and the JSON reply is parsed into an AssetVO with Gson. Back on the main thread, a
 * supported asset either starts a download through ResourceControllerJ or, for EBOOK, COMPOUND and
 * LINK types, launches ResourceMediaActivityJ with the asset in its extras. Only intents with the
 * open-media action and a non-null TYPE extra reach this path.
 */
package com.brarolix.android.connected.receivers;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import com.google.gson.Gson;
import com.landeto.cedmobile.app.App;
import com.landeto.cedmobile.controller.bookdetail.BookDownloadEventReceiver;
import com.landeto.cedmobile.controller.bookdetail.DownloadProgress;
import com.landeto.cedmobile.controller.io.net.iatlas.sync.iAtlasRestAdapter;
import com.landeto.cedmobile.controller.resources.ResourceControllerJ;
import com.landeto.cedmobile.model.dao.asset.AssetTypeConstants;
import com.landeto.cedmobile.model.mob.AssetDetailWrapper;
import com.landeto.cedmobile.model.mob.CEPAssetVO;
import com.landeto.cedmobile.view.activity.resources.ResourceMediaActivityJ;
import com.landeto.mobileiatlasvos.service.iatlas.AssetVO;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.OkUrlFactory;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import oauth.signpost.exception.OAuthCommunicationException;
import oauth.signpost.exception.OAuthExpectationFailedException;
import oauth.signpost.exception.OAuthMessageSignerException;

public class MediaReceiver extends BroadcastReceiver {
    private static final String TAG = "MediaReceiver";

    // Hand the receiver a resource asset to go get
    public static final String RESOURCE_ASSET = "RESOURCE_ASSET";

    // Set the book so that the resource asset gets tied to the book
    public static final String ASSOCIATED_BOOK_ID = "ASSOCIATED_BOOK_ID";

    @Override
    public void onReceive( Context context, Intent intent ) {
        Log.d(TAG, "onReceive");
        // The action is compared case-insensitively; an intent with no action would throw here.
        if(intent.getAction().equalsIgnoreCase("com.brarolix.android.connected.MediaReceiver.ACTION_OPEN_MEDIA")) {
            String type = intent.getStringExtra("TYPE");

            // The TYPE extra only gates this branch and is logged later; it does not change how
            // the asset is handled.
            if (type != null) {
                String expectedBookID = intent.getStringExtra("ASSOCIATED_BOOK_ID");

                openHurixResource(context, intent);
            } else {
                Log.w(TAG, "Not able to open this intent resource in this receiver.");
            }
        }
    }

    private void openHurixResource(Context context, final Intent intent) {
        String videoTypeString = intent.getStringExtra("TYPE");
        String path = intent.getStringExtra("PATH");
        // Example: a PATH of "/media/abc123" gives "abc123"; a path with no slash gives
        // lastIndexOf -1, so the substring starts at 0 and the whole path is used.
        String uuid = path.substring(path.lastIndexOf('/')+1);
        Log.i(TAG, "Asset type: " + videoTypeString);
        Log.i(TAG, "Asset path: " + path);

        lookupAsset(uuid, context);
    }

    public void lookupAsset(String assetId, Context context) {

        // A new task is created per lookup because an AsyncTask can be executed only once.
        KitabooResourceHandler kitabooResourceHandler = new KitabooResourceHandler(assetId, context);
        kitabooResourceHandler.execute();

    }

    class KitabooResourceHandler extends AsyncTask<Void, Void, AssetVO> {
        private final String assetID;
        private final Context context;

        public KitabooResourceHandler(String assetID, Context context) {
            this.assetID = assetID;
            this.context = context;
        }

        @Override
        protected AssetVO doInBackground(Void... assetIDs) {
            // For asset id "abc123" this becomes the adapter endpoint followed by
            // "/asset/abc123?encoding=secure&thumbnailSize=large&useCdn=true".
            String endpoint = iAtlasRestAdapter.getEndpoint() + "/asset/" +
                    assetID +
                    "?encoding=secure&thumbnailSize=large&useCdn=true";

            AssetVO assetVO = new AssetVO();
            assetVO.setAssetID(assetID);

            AssetDetailWrapper wrapper = new AssetDetailWrapper(new CEPAssetVO(assetVO, null, null));

            try {
                // The OAuth consumer returns the URL with its signature parameters added, and that
                // signed string is what gets opened.
                String url = iAtlasRestAdapter.getOAuthConsumer().sign(endpoint);

                Log.d("ResourceControllerJ", "Downloading: " + url);

                OkHttpClient client = new OkHttpClient();


                HttpURLConnection connection = new OkUrlFactory(client).open(new URL(url));
                connection.setRequestMethod("GET");
                // Redirects are not followed, so a 3xx reply falls outside the 2xx check and
                // yields null.
                connection.setInstanceFollowRedirects(false);
                connection.setConnectTimeout(30 * 1000);
                connection.setReadTimeout(30 * 1000);

                connection.connect();

                int status = connection.getResponseCode();

                // Any status outside 200 to 299 returns null, and onPostExecute receives that
                // null.
                if (status >= 200 && status <= 299) {
                    Log.d(TAG, "Downloading: " + url);
                } else {
                    return null;
                }


                InputStream in = new BufferedInputStream(connection.getInputStream());
                byte[] buffer = new byte[1024];
                int bytesRead;

                StringBuilder sb = new StringBuilder();
                // Each chunk of up to 1024 bytes is decoded with the platform default charset and
                // appended.
                while ((bytesRead = in.read(buffer)) != -1) {
                    String chunk = new String(buffer, 0, bytesRead);
                    sb.append(chunk);
                }

                Log.d(TAG, sb.toString());

                // Gson maps the JSON fields onto a fresh AssetVO.
                return new Gson().fromJson(sb.toString(), AssetVO.class);
            } catch (OAuthMessageSignerException e) {
                e.printStackTrace();
            } catch (OAuthExpectationFailedException e) {
                e.printStackTrace();
            } catch (OAuthCommunicationException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            // Reached after any caught OAuth or IO exception, so every failure reaches
            // onPostExecute as null.
            return null;
        }

        @Override
        protected void onPostExecute(AssetVO asset) {
            super.onPostExecute(asset);
            // Assets that isSupported rejects are dropped with no message or log.
            if(AssetTypeConstants.isSupported(asset)) {
                if (assetShouldDownload(asset)) {
                    // The same fixed string is passed as the book id in both branches, whatever
                    // ASSOCIATED_BOOK_ID the intent carried.
                    ResourceControllerJ.startAssetDownload(asset, "************", asset.getAssetType());
                } else {
                    startMediaActivity(context, asset, "************");
                }
            }
        }
    }


    /**
     * Case-sensitive: "VIDEO" returns true and "LINK" false, while a lowercase "link" would also
     * return true; a null asset type throws.
     */
    public static boolean assetShouldDownload(AssetVO asset) {
        String type = asset.getAssetType();
        return !type.equals("EBOOK") &&
                !type.equals("COMPOUND") &&
                !type.equals("LINK");
    }

    private static void startMediaActivity(Context context, AssetVO asset, String associatedBookId) {
        Intent intent = getMediaIntent(context, asset, associatedBookId);
        context.startActivity(intent);
    }

    private static Intent getMediaIntent(Context context, AssetVO asset, String associatedBookId) {
        Intent intent = new Intent(context, ResourceMediaActivityJ.class);
        intent.putExtra(RESOURCE_ASSET, asset);
        intent.putExtra(ASSOCIATED_BOOK_ID, associatedBookId);
        // The asset goes in under both RESOURCE_ASSET and "AssetVO", so the activity can read
        // either key.
        intent.putExtra("AssetVO", asset);
        // A receiver's context is not an Activity, and starting an activity from such a context
        // requires this flag.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }

}
