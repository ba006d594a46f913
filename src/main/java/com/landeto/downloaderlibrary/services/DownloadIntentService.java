package com.landeto.downloaderlibrary.services;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;

import com.landeto.downloaderlibrary.models.DownloadRequest;
import com.landeto.downloaderlibrary.models.FileAction;
import com.landeto.downloaderlibrary.tasks.CleanupTask;
import com.landeto.downloaderlibrary.tasks.DownloadAsyncTask;
import com.landeto.downloaderlibrary.tasks.UnzipTask;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Queue;
import java.util.concurrent.PriorityBlockingQueue;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class DownloadIntentService extends IntentService {

    /**
     * Class Name tag for logging
     */
    private static final String TAG = DownloadIntentService.class.getSimpleName();

    /**
     * Arguments of intent service that takes in FileAction objects
     */
    private static final String FILE_ACTION = "com.landeto.downloaderlibrary.services.extra.FILE_ACTION";

    /**
     * IntentService identifier, this will allow us to cancel a process that should
     * be currently on the queue.
     */
    private static final String CANCEL_FILE_PROCESS = "com.landeto.downloaderlibrary.services.action.CANCEL_PROCESS";

    /**
     * IntentService identifier, this will allow us to process a FileAction request
     */
    private static final String RUN_FILE_PROCESS = "com.landeto.downloaderlibrary.services.action.RUN_PROCESS";

    /**
     * Reference to all current running file actions
     */
    private static HashMap<String,FileAction> runningActionMap = new HashMap<>();

    /**
     * Reference to all current running tasks
     */
    private static HashMap<String,AsyncTask<?,?,?>> runningProcesses = new HashMap<>();

    /**
     * Reference to our current queue of downloads
     */
    private Queue<String> mDownloadQueue = new PriorityBlockingQueue<>();

    /**
     * Reference to our current queue of unzip processes
     */
    private Queue<String> mUnzipQueue = new PriorityBlockingQueue<>();

    /**
     * Reference to our current queue of cleanup processes
     */
    private Queue<String> mCleanQueue = new PriorityBlockingQueue<>();

    /**
     * Starts this service to cancel the given file action. If
     * the service is already performing a task this action will be queued.
     *
     * @see IntentService
     */
    public static void startActionCancel(Context context, String processResourceIdentifier, FileAction fileAction) {
        // processResourceIdentifier is not used; only the FileAction travels in the intent.
        Intent intent = new Intent(context, DownloadIntentService.class);
        intent.setAction(CANCEL_FILE_PROCESS);
        intent.putExtra(FILE_ACTION, fileAction);
        context.startService(intent);
    }

    /**
     * Starts this service to run the given file action. If
     * the service is already performing a task this action will be queued.
     *
     * @see IntentService
     */
    public static void startActionRun(Context context, String savedInstancePrefsKey, FileAction fileAction) {
        // savedInstancePrefsKey is not used; only the FileAction travels in the intent.
        Intent intent = new Intent(context, DownloadIntentService.class);
        intent.setAction(RUN_FILE_PROCESS);
        intent.putExtra(FILE_ACTION, fileAction);
        context.startService(intent);
    }

    public DownloadIntentService() {
        super("DownloadIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (RUN_FILE_PROCESS.equals(action)) {
                final FileAction fileAction = intent.getParcelableExtra(FILE_ACTION);
                handleActionRun(fileAction);
            } else if (CANCEL_FILE_PROCESS.equals(action)) {
                final FileAction fileAction = intent.getParcelableExtra(FILE_ACTION);
                handleActionCancel(fileAction);
            }
        }
    }


    /**
     * Handle action Run Process: execute the process unless one with the same identifier
     * is already running and insert the action into the running actions map
     * @param fileAction action to run
     */
    private void handleActionRun(FileAction fileAction) {
        // Drop finished processes before checking for a running one
        cleanProcessMap();

        // A null fileAction, for example an intent sent without the extra, throws here.
        String identifier = fileAction.getIdentifier();
        // The identifier alone is the key, so a second action with the same identifier but another
        // type is skipped while the first task is unfinished.
        if(!runningProcesses.containsKey(identifier)) {
            Log.e(TAG, "[handleActionRun] running action: " + identifier);
            switch(fileAction.getFileActionType()) {
                case DOWNLOAD:
                    executeDownloadAction(identifier, fileAction);
                    break;
                case UNZIP:
                    executeUnzipAction(identifier, fileAction);
                    break;
                case CLEANUP:
                    executeCleanupAction(identifier, fileAction);
                    break;
            }

            // Add the action to our current running file actions map
            runningActionMap.put(identifier, fileAction);
        } else {
            Log.e(TAG, "[handleActionRun] skipping running action (already running or queued): " + identifier);
        }
    }

    private void handleActionCancel(FileAction fileAction) {
        // Drop finished processes before looking up the one to cancel
        cleanProcessMap();

        // Cancel the process if it is currently running
        String actionIdentifier = fileAction.getIdentifier();
        if(runningProcesses.containsKey(actionIdentifier)) {
            AsyncTask<?,?,?> currentProcess = runningProcesses.get(actionIdentifier);
            // cancel(true) may interrupt the task; the entry is only removed if the task already
            // reports FINISHED, otherwise a later cleanProcessMap removes it.
            currentProcess.cancel(true);

            if(currentProcess.getStatus() == AsyncTask.Status.FINISHED) {
                // Task has finished clean it up
                runningProcesses.remove(actionIdentifier);

                if(runningActionMap.containsKey(actionIdentifier)) {
                    runningActionMap.remove(actionIdentifier);
                }
            }
        }
    }

    /**
     * Helper method to remove all process that have finished their job
     */
    private void cleanProcessMap(){
        Iterator<String> keys = runningProcesses.keySet().iterator();
        while(keys.hasNext()) {
            String pKey = keys.next();
            // Removing through the iterator avoids a ConcurrentModificationException while walking
            // the key set.
            if(runningProcesses.containsKey(pKey) && runningProcesses.get(pKey).getStatus() == AsyncTask.Status.FINISHED) {
                keys.remove();

                if(runningActionMap.containsKey(pKey)) {
                    runningActionMap.remove(pKey);
                }
            }
        }
    }


    /**
     * Unzips the source file into the destination directory
     * @param identifier key of the running process
     * @param fileAction unzip action
     */
    private void executeUnzipAction(String identifier, FileAction fileAction) {
        // The destination is treated as a directory and created with its parents; the mkdirs
        // result is not checked.
        File destinationFile =  new File(fileAction.getDestFileName());
        if(!destinationFile.exists()) {
            destinationFile.mkdirs();
        }
        UnzipTask unzipTask = new UnzipTask(fileAction.getSrcFileName(), destinationFile.getAbsolutePath(), fileAction.getIdentifier());
        // THREAD_POOL_EXECUTOR lets unzip, download and cleanup tasks run in parallel instead of
        // queuing on the serial default executor.
        unzipTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        runningProcesses.put(identifier, unzipTask);
    }

    /**
     * Downloads the source url into the destination directory
     * @param identifier key of the running process
     * @param fileAction download action
     */
    private void executeDownloadAction(String identifier, FileAction fileAction) {

        // The destination path is created as a directory before being passed to the download
        // request.
        File destinationFile =  new File(fileAction.getDestFileName());
        String srcFileName = fileAction.getSrcFileName();

        Log.e(TAG, "[executeDownloadAction] downloading file from " + srcFileName + " to " + destinationFile.getAbsolutePath());

        if(!destinationFile.exists()) {
            destinationFile.mkdirs();
        }

        DownloadRequest downloadRequest = new DownloadRequest(fileAction.getIdentifier(), srcFileName, destinationFile);
        downloadRequest.setRequestHeaders(fileAction.getRequestHeaders());

        DownloadAsyncTask downloadAsyncTask = new DownloadAsyncTask(downloadRequest);
        // The service's base context is passed as the task's only parameter.
        downloadAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, getBaseContext());

        runningProcesses.put(identifier, downloadAsyncTask);
    }

    /**
     * Cleans up the destination file
     * @param identifier key of the running process
     * @param fileAction cleanup action
     */
    private void executeCleanupAction(String identifier, FileAction fileAction) {
        String fileName = fileAction.getDestFileName();
        CleanupTask cleanupTask = new CleanupTask(new File(fileName), fileAction.getIdentifier());
        cleanupTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        // The task is recorded so later run requests with this identifier are skipped and cancel
        // requests can find it.
        runningProcesses.put(identifier, cleanupTask);
    }
}
