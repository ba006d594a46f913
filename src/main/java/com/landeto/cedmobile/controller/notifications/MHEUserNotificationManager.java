/*
 * Polls a remote notification file and saves it to app-specific external storage when its
 * Last-Modified time is far enough ahead of the local one, then tells registered observers.
 * hasRemoteNotifications starts a background check of the remote time. If the check passes, its
 * main-thread callback starts a second task that fetches the body and writes the local file. Only
 * for a non-empty body does that task adopt the pending time and broadcast it. The remote URL must
 * be set before polling, and static timestamp fields carry state between the two tasks.
 */
package com.landeto.cedmobile.controller.notifications;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.util.Log;

import com.landeto.cedmobile.app.App;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashSet;
import java.util.Set;

public class MHEUserNotificationManager {

    /**
     * The single eager instance; every setter writes static fields, so the configuration is
     * shared.
     */
    private static MHEUserNotificationManager instance = new MHEUserNotificationManager();

    private Set<NotificationsObserver> observers;

    private static String remoteNotificationPath;

    /**
     * Time of the last adopted download, or a value a caller restored. It starts at 0, so the
     * first check compares against the polling interval alone.
     */
    private static long lastModifiedMilliseconds;

    /**
     * Written by the check task on its background thread, and copied into lastModifiedMilliseconds
     * only after the download task saves a non-empty body.
     */
    private static long pendingModifiedMilliseconds;

    private static String localNotificationFilename = "user-notifications.html";
    private static String localNotificationPath = "notifications";

    /**
     * 1000*60*60*6 = 21,600,000 ms, which is six hours: the lead the remote time needs over the
     * local one.
     */
    private static long pollingInterval = 1000*60*60*6;

    private MHEUserNotificationManager() {
        observers = new HashSet<NotificationsObserver>();
    }

    public static MHEUserNotificationManager getInstance() { return instance; }

    public void registerObserver(NotificationsObserver observer) {
        // A second registration of the same observer has no effect.
        if(!observers.contains(observer))
            observers.add(observer);
    }
    public void unregisterObserver(NotificationsObserver observer) {
        if(observer !=null && observers.contains(observer))
            observers.remove(observer);
    }

    public void setRemoteNotificationUrl(String p) {
        if(!p.startsWith("http://") && !p.startsWith("https://"))
            p = "http://"+p;

        remoteNotificationPath = p;
    }
    public long getLastNotificationModifiedMillis() { return lastModifiedMilliseconds; }
    public void setLocalModifiedMilliseconds(long p) { lastModifiedMilliseconds=p; }

    public void setLocalNotificationRelativePath(String p) { localNotificationPath=p; }
    public void setLocalNotificationFilename(String p) { localNotificationFilename=p; }

    public void setPollingInterval(long p) { pollingInterval=p; }

    public static String getLocalNotificationDirectory() { return App.getContext().getExternalFilesDir(null)+File.separator+localNotificationPath; }
    /**
     * With the defaults this is the external files dir, then "notifications", then
     * "user-notifications.html".
     */
    public static String getLocalNotificationUrl() { return App.getContext().getExternalFilesDir(null)+File.separator+localNotificationPath+File.separator+localNotificationFilename; }


    public void hasRemoteNotifications() {
        // Without a connected network nothing is scheduled and no observer hears anything.
        if(isNetworkAvailable())
            new CheckForNotificationAsyncTask().execute(remoteNotificationPath);
    }

    private void broadcastNotificationsAvailable() {
        for(NotificationsObserver observer : observers) {
            // Each observer receives the time just adopted; HashSet iteration order is
            // unspecified.
            observer.onNewNotification(getLastNotificationModifiedMillis());
        }
    }

    private void downloadNotifications() {
        if(isNetworkAvailable())
            new DownloadNotificationAsyncTask().execute(remoteNotificationPath);
    }

    private class DownloadNotificationAsyncTask extends AsyncTask<String, Void, Boolean> {

        @Override
        protected Boolean doInBackground(String... params) {
            boolean result = false;
            String url = params[0];
            try {
                URLConnection conn = new URL(url).openConnection();
                BufferedReader rd = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                StringBuilder sb = new StringBuilder();
                String line;
                while ((line = rd.readLine()) != null) {
                    // Every line gets "\n" appended, so the saved text uses "\n" line endings
                    // whatever the server sent.
                    sb.append(line + "\n");
                }
                rd.close();

                File dir = new File(getLocalNotificationDirectory());
                if(!dir.exists()) {
                    // mkdir creates only the last directory level.
                    dir.mkdir();
                }
                File file = new File(getLocalNotificationUrl());
                // The file is overwritten even when the body is empty.
                BufferedWriter writer = new BufferedWriter(new FileWriter(file));
                writer.write(sb.toString());
                writer.close();
                // An empty body still replaces the file but leaves the timestamp unchanged, so a
                // later check can trigger the download again.
                if (sb.length() > 0)
                    result = true;
            } catch (MalformedURLException e) {
                Log.e(getClass().getName(), "MalformedURLException "+e.getMessage());
            } catch (IOException e) {
                // Failures are logged and return false, so onPostExecute neither updates the
                // timestamp nor broadcasts.
                Log.e(getClass().getName(), "IOException "+e.getMessage());
            }
            return result;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // Runs on the main thread after doInBackground finishes.
            if(result) {
                setLocalModifiedMilliseconds(pendingModifiedMilliseconds);
                broadcastNotificationsAvailable();
            }
        }
    }

    private class CheckForNotificationAsyncTask extends AsyncTask<String, Void, Boolean> {

        @Override
        protected Boolean doInBackground(String... params) {
            boolean result = false;
            long localModifiedTime = getLastNotificationModifiedMillis();
            String url = params[0];
            long remoteModifiedTime;
            try {
                URLConnection conn = new URL(url).openConnection();
                // URLConnection returns 0 when the header is absent, and 0 never passes the test
                // below.
                remoteModifiedTime = conn.getLastModified();
                Log.d(getClass().getName(), "notification - local "+localModifiedTime+" remote "+remoteModifiedTime);
                // With local 1,000,000,000, a remote time of 1,021,600,001 passes, while
                // 1,010,000,000 is skipped.
                if(remoteModifiedTime>localModifiedTime+ pollingInterval) {
                    result = true;
                    pendingModifiedMilliseconds = remoteModifiedTime;
                }
            } catch (MalformedURLException e) {
                Log.e(getClass().getName(), "MalformedURLException "+e.getMessage());
            } catch (IOException e) {
                Log.e(getClass().getName(), "IOException "+e.getMessage());
            }
            return result;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // The download is chained here, so it starts only after the check has finished.
            if(result)
                downloadNotifications();
        }
    }

    private boolean isNetworkAvailable() {
        ConnectivityManager connMgr = (ConnectivityManager)
                App.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
        // A null result means there is no active network.
        return (networkInfo != null && networkInfo.isConnected());
    }
}
