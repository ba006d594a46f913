/*
 * Opens an external app for a resource asset in a book. launch() reads the asset's mobile app
 * entries, each of the form "os|value", to find a launch string for this platform and an Android
 * package name, and shows an unavailable dialog if either is missing or the device is Amazon. If
 * the package can be launched, or the device is Chrome, it fetches a token for the book and asset,
 * merges it with the asset's launch params into the launch string, and starts that intent;
 * otherwise it offers a Play Store install. launchString and packageName are set in launch() and
 * read later from callbacks, so launch() must run first.
 */
package com.landeto.cedmobile.view.activity.resources;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.landeto.cedmobile.R;
import com.landeto.cedmobile.controller.io.net.iatlas.sync.iAtlasRestAdapter;
import com.landeto.cedmobile.controller.util.DeviceUtil;
import com.landeto.cedmobile.heurixUGC.RetroFitService.TokenService;
import com.landeto.mobileiatlasvos.service.iatlas.AssetVO;

import java.net.URISyntaxException;
import java.util.Iterator;
import java.util.List;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;
import retrofit.mime.TypedByteArray;

public class NativeAppLauncher {
    private final String TAG = getClass().getSimpleName();
    /**
     * Lower-case platform keys compared with the lower-cased first field of each entry.
     */
    private static String OS_ANDROID = "android";
    private static String OS_CHROME = "chrome";

    private AssetVO resourceAsset;
    private Activity context;
    private final String bookId;
    /**
     * Both are set by launch() and read later from the token callback or the install button.
     */
    private String launchString;
    private String packageName;

    public NativeAppLauncher(Activity context, AssetVO resourceAsset, String bookId) {
        this.resourceAsset = resourceAsset;
        this.context = context;
        this.bookId = bookId;
    }

    //LAUNCH INSTRUCTIONS
    //native apps must be "installed" and launched via the launch string
    public void launch() {
        Log.d(TAG, "launch native app " + resourceAsset.getAssetName());
        PackageManager pm = context.getPackageManager();

        //attempt to get the package name and the launch string
        launchString = getAssetLaunchString();
        packageName = getAssetPackageName();

        // Amazon devices always get the unavailable message, even when the asset has valid launch
        // data.
        if (packageName ==  null || launchString == null || DeviceUtil.isAmazon()) {
            //app isn't available
            displayAppUnavailableMessage();
        } else{
            //app is available, check user is "installed", if they aren't ask
            //the user to "install", otherwise open the URI
            boolean appInstalled = pm.getLaunchIntentForPackage(packageName) != null || DeviceUtil.isChrome();

            // On Chrome devices the package check is skipped and the app counts as installed.
            if (appInstalled) {
                sendUserToNativeApp();
            } else {
                //need to prompt user for app installation
                promptUserForAppInstallation(resourceAsset.getAssetName());
            }
        }
    }

    private void installAppFromGooglePlay(){
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // packageName is known to be non-null here because launch() checked it before offering the
        // install.
        intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=" + packageName));
        context.startActivity(intent);
    }

    private void sendUserToNativeApp(){
        // The token request is asynchronous. The app is launched only in success, and a failure is
        // only logged.
        iAtlasRestAdapter.getInstance().create(TokenService.class).generateToken(bookId,resourceAsset.getAssetID(), new Callback<Response>() {
            @Override
            public void success(Response s, Response response2) {
                Log.d(TAG, "Success temporarily token response");
                // The body is read as raw bytes and quotes are removed, so a JSON string body
                // "abc" becomes abc.
                String data = new String(((TypedByteArray)s.getBody()).getBytes());
                data = data.replace("\"", "");
                launchAppFromUrl(data);
            }

            @Override
            public void failure(RetrofitError error) {
                Log.e(TAG, "Failure temporarily token response");
            }
        });
    }

    private String getAssetLaunchString(){
        if (resourceAsset.getAssetMobileApps() != null){
            //get platform specific information from the launch string "android|intent://...."
            List<String> launchStrings = resourceAsset.getAssetMobileApps();

            // Chrome devices look for a chrome entry, all others for an android entry, and the
            // first match wins.
            String OS_TARGET = DeviceUtil.isChrome() ? OS_CHROME : OS_ANDROID;

            for(String source : launchStrings) {
                String[] parsedStr = source.split("\\|");
                String osTarget = parsedStr[0];

                if (osTarget.toLowerCase().equals(OS_TARGET)){
                    Log.d(TAG, "launch string: " + parsedStr[1]);
                    if (parsedStr[1] != null)
                        return parsedStr[1];
                }
            }
        }
        return null;
    }

    private String getAssetPackageName(){
        String packageName = null;
        if (resourceAsset.getAssetMobileApps() != null){
            //app link. we want to get the app id from the link.
            //package=something...
            List<String> launchStrings = resourceAsset.getAssetMobileApps();

            for(String source : launchStrings) {
                String[] parsedStr = source.split("\\|");
                String osTarget = parsedStr[0];

                // The package always comes from an android entry, even when the launch string came
                // from a chrome entry.
                if (osTarget.toLowerCase().equals(OS_ANDROID)){
                    if (parsedStr[1] != null && parsedStr[1].contains("package=")) {
                        // Text after "package=" up to the next ";" is kept, so "...package=com.x.y;end" gives
                        // "com.x.y"; the 8 is the length of "package=".
                        packageName = parsedStr[1].substring(parsedStr[1].indexOf("package=") + 8);
                        if (packageName.indexOf(';') >= 0)
                            packageName = packageName.substring(0, packageName.indexOf(';'));
                        // Later android entries are ignored once one yields a package.
                        break;
                    }
                }
            }
        }
        return packageName;
    }

    /**
     * Each param gets a leading "&", so ["a=1","b=2"] gives "&a=1&b=2". An empty list gives "" and
     * a null list gives null.
     */
    private static String getAssetLaunchParams(AssetVO asset){
        if (asset.getAssetMobileLaunchParams() != null){
            Iterator<String> iterator = asset.getAssetMobileLaunchParams().iterator();
            String params = "";
            while(iterator.hasNext()) {
                params += "&" + iterator.next();
            }
            return params;
        } else {
            return null;
        }
    }

    /**
     * Each param is split at "=", so "a=1" becomes extra a with value "1". Only the text between
     * the first and second "=" is kept as the value. The method returns null when the asset has no
     * params.
     */
    private static Bundle getAssetLaunchExtras(AssetVO asset){
        Bundle extras = new Bundle();
        if (asset.getAssetMobileLaunchParams() != null){
            //extract the params from the app link
            Iterator<String> iterator = asset.getAssetMobileLaunchParams().iterator();
            while(iterator.hasNext()) {
                String[] extraParam = iterator.next().split("=");
                extras.putString(extraParam[0], extraParam[1]);
            }
            return extras;
        } else {
            return null;
        }
    }

    private void displayAppUnavailableMessage(){
        // runOnUiThread lets this be called from any thread, such as the callback thread, and
        // still show the dialog.
        context.runOnUiThread(new Runnable() {
            public void run() {
                Resources r = context.getResources();
                String message = r.getString(R.string.resources_app_not_found_msg);
                String title = r.getString(R.string.resources_app_not_found_title);

                //amazon has a separate message
                if (DeviceUtil.isAmazon()) {
                    message = r.getString(R.string.resources_app_unavailable_amazon_msg);
                    title = r.getString(R.string.resources_app_unavailable_title);
                }

                new MaterialAlertDialogBuilder(context)
                        .setTitle(title)
                        .setMessage(message)
                        .setPositiveButton(R.string.misc_ok, null)
                        .show();
            }
        });
    }

    private void promptUserForAppInstallation(String appname){
        context.runOnUiThread(new Runnable() {
            public void run() {
                Resources r = context.getResources();
                new MaterialAlertDialogBuilder(context)
                        .setTitle(r.getString(R.string.resources_install_app_title))
                        .setMessage(r.getString(R.string.resources_install_app_msg))
                        .setPositiveButton(r.getString(R.string.resources_install_now), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // Install now opens the Play Store page. Later only closes the
                                // dialog.
                                installAppFromGooglePlay();
                            }
                        })
                        .setNegativeButton(r.getString(R.string.resources_install_later), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // Do nothing
                            }
                        })
                        .show();
            }
        });
    }

    private void launchAppFromUrl(String authToken){
        //add app launch params
        String launchParams = getAssetLaunchParams(resourceAsset);
        // The token comes first and the asset's launch params follow it.
        String url = "&authToken=" + authToken;

        if (launchParams != null){
            url += launchParams;
        }

        int fragment = launchString.indexOf("#Intent;");
        url = fragment >= 0 ? launchString.substring(0, fragment) + url + launchString.substring(fragment) : launchString + url;

        // the auth token is kept out of the log
        Log.d(TAG, "INTENT URI " + launchString);
        Intent intent;
        // A string with "#Intent;" is parsed as an intent URI; if parsing fails, the error is
        // logged and nothing is launched. Any other string becomes a plain ACTION_VIEW intent for
        // that URI.
        if (fragment >= 0) {
            try {
                intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
            } catch (URISyntaxException e) {
                Log.e(TAG, "Invalid intent URI", e);
                return;
            }
        } else {
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        }
        // startActivity throws ActivityNotFoundException if no installed app handles the intent.
        context.startActivity(intent);
    }

}
