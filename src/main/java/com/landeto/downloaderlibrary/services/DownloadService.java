/*
 * Runs download, unzip and cleanup file actions as an Android started service that takes its
 * requests through intents, queues them and reports results over an Otto event bus. The static
 * start helpers build intents that onStartCommand routes to the run, cancel or query handlers. Run
 * and cancel edit per-type queues and action maps, then call executeNextTask, which drains the
 * queues in priority order and starts async tasks while fewer than MAX_THREADS entries sit in
 * runningProcesses. Tasks report back through bus events; the subscriber methods record a final
 * status, purge the task and call executeNextTask again, which stops the service once nothing runs
 * and the download, unzip and cleanup queues are empty.
 */
package com.landeto.downloaderlibrary.services;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Log;

import com.landeto.downloaderlibrary.events.CleanupCompleteEvent;
import com.landeto.downloaderlibrary.events.DownloadCancelledEvent;
import com.landeto.downloaderlibrary.events.DownloadCompleteEvent;
import com.landeto.downloaderlibrary.events.DownloadInProgressEvent;
import com.landeto.downloaderlibrary.events.DownloadUnauthorizedEvent;
import com.landeto.downloaderlibrary.events.UnzipCancelledEvent;
import com.landeto.downloaderlibrary.events.UnzipCompleteEvent;
import com.landeto.downloaderlibrary.models.DownloadRequest;
import com.landeto.downloaderlibrary.models.FileAction;
import com.landeto.downloaderlibrary.tasks.CleanupTask;
import com.landeto.downloaderlibrary.tasks.DownloadAsyncTask;
import com.landeto.downloaderlibrary.tasks.UnzipTask;
import com.landeto.downloaderlibrary.utils.BusProvider;
import com.landeto.downloaderlibrary.utils.FileUtils;
import com.squareup.otto.Subscribe;

import java.io.File;
import java.util.HashMap;
import java.util.Queue;
import java.util.TreeMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class DownloadService extends Service {
  /**
   * Lifecycle of one download identifier. Only this enum is read back, by handleQueryStatus; the
   * unzip and cleanup statuses are written but never queried here.
   */
  public enum DownloadStatus {
    NOT_STARTED, DOWNLOADING, FAILED_OR_CANCELLED, COMPLETED
  };

  public enum UnzipStatus {
    NOT_STARTED, UNZIPPING, FAILED_OR_CANCELLED, COMPLETED
  };

  public enum CleanupStatus {
    NOT_STARTED, CLEANING, FAILED_OR_CANCELLED, COMPLETED
  };

  private static final String TAG = "DownloadService";
  /**
   * Intent actions that onStartCommand matches by equals; an intent with any other action is
   * ignored.
   */
  private static final String RUN_FILE_PROCESS = "com.landeto.downloaderlibrary.services.action.RUN_PROCESS";
  private static final String CANCEL_FILE_PROCESS = "com.landeto.downloaderlibrary.services.action.CANCEL_PROCESS";
  private static final String QUERY_FILE_STATE = "com.landeto.downloaderlibrary.services.action.QUERY_FILE_STATE";

  /**
   * Extra keys. FILE_ACTION carries a Parcelable FileAction, QUEUE_JUMP a boolean and FILE_ID a
   * plain identifier string.
   */
  private static final String FILE_ACTION = "com.landeto.downloaderlibrary.services.extra.FILE_ACTION";
  private static final String QUEUE_JUMP = "com.landeto.downloaderlibrary.services.extra.QUEUE_JUMP";
  private static final String FILE_ID = "com.landeto.downloaderlibrary.services.extra.FILE_ID";

  private static final int CORE_THREADS = 3;
  /**
   * MAX_THREADS is also the cap that executeNextTask applies to runningProcesses, which counts
   * downloads, unzips and cleanups together.
   */
  private static final int MAX_THREADS = 50;
  private static final int MAX_ZIP_THREADS = 1;

  /**
   * With an unbounded LinkedBlockingQueue, a ThreadPoolExecutor never grows past its core size. At
   * most three downloads therefore run at once, and any further started downloads wait inside the
   * executor while still counting as running processes.
   */
  private static final ThreadPoolExecutor threadPoolExecutor = new ThreadPoolExecutor(CORE_THREADS, MAX_THREADS, 0, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>());
  /**
   * Mirrors downloadTaskMap.size() through calculateNumberPendingTask. It is static so
   * getNumberPendingTasks can read it without a service instance.
   */
  private static int numberPendingTasks = 0;

  /**
   * Task maps keyed by identifier, used by cancel and purge methods to find the task to stop or
   * forget.
   */
  private TreeMap<String, DownloadAsyncTask> downloadTaskMap;
  private TreeMap<String, UnzipTask> unzipTaskMap;
  private TreeMap<String, CleanupTask> cleanupTaskMap;

  /**
   * Static status maps, but onCreate replaces them, so recorded statuses last only for the
   * lifetime of one service instance.
   */
  private static TreeMap<String, DownloadStatus> downloadStatusMap;
  private static TreeMap<String, UnzipStatus> unzipStatusMap;
  private static TreeMap<String, CleanupStatus> cleanupStatusMap;

  /**
   * Identifiers of every started task not yet purged or cancelled, across all three action types.
   * Its size is the concurrency count checked by executeNextTask, and a key present here stops the
   * same identifier from being started twice.
   */
  private HashMap<String, AsyncTask<?, ?, ?>> runningProcesses = new HashMap<>();

  /**
   * Queues hold only identifier strings, so these maps supply the FileAction for each dequeued id.
   */
  private static HashMap<String, FileAction> mDownloadActionMap;
  private static HashMap<String, FileAction> mUnzipActionMap;
  private static HashMap<String, FileAction> mCleanupActionMap;

  /**
   * PriorityBlockingQueue orders strings by natural order, not by arrival: if "b" is queued before
   * "a", "a" is dequeued first.
   */
  private Queue<String> mDownloadQueue = new PriorityBlockingQueue<>();
  private Queue<String> mUnzipQueue = new PriorityBlockingQueue<>();
  private Queue<String> mUnzipQueueJump = new PriorityBlockingQueue<>();
  private Queue<String> mCleanQueue = new PriorityBlockingQueue<>();

  /**
   * Asks the service to cancel the given file action.
   */
  public static void startActionCancel(Context context, String identifier, FileAction fileAction) {
    // The identifier argument is not written to the intent; the cancel handler reads the
    // identifier from fileAction instead.
    Intent intent = new Intent(context, DownloadService.class);
    intent.setAction(CANCEL_FILE_PROCESS);
    intent.putExtra(FILE_ACTION, fileAction);
    context.startService(intent);
  }


  /**
   * queueJump only has an effect for UNZIP actions, which it places in mUnzipQueueJump ahead of
   * the normal unzip queue.
   */
  public static void startActionRun(Context context, String identifier, FileAction fileAction, boolean queueJump) {
    Intent intent = new Intent(context, DownloadService.class);
    intent.setAction(RUN_FILE_PROCESS);
    intent.putExtra(FILE_ACTION, fileAction);
    intent.putExtra(QUEUE_JUMP, queueJump);
    context.startService(intent);
  }

  /**
   * The answer is not returned but posted as a DownloadInProgressEvent by handleQueryStatus, and
   * only for downloading or completed items.
   */
  public static void startQueryState(Context context, String identifier) {
    Intent intent = new Intent(context, DownloadService.class);
    intent.setAction(QUERY_FILE_STATE);
    intent.putExtra(FILE_ID, identifier);
    context.startService(intent);
  }

  @Override
  public IBinder onBind(Intent intent) {
    // Binding is refused; clients talk to the service only through start intents and bus events.
    return null;
  }

  @Override
  public void onCreate() {
    super.onCreate();
    downloadTaskMap = new TreeMap<>();
    downloadStatusMap = new TreeMap<>();
    unzipTaskMap = new TreeMap<>();
    unzipStatusMap = new TreeMap<>();
    cleanupTaskMap = new TreeMap<>();
    cleanupStatusMap = new TreeMap<>();
    mDownloadActionMap = new HashMap<>();
    mUnzipActionMap = new HashMap<>();
    mCleanupActionMap = new HashMap<>();
    // Registering here is what delivers the @Subscribe completion and cancellation events below;
    // onDestroy unregisters to match.
    BusProvider.getInstance().getBus().register(this);
  }

  @Override
  public void onDestroy() {
    Log.d(TAG, "Destroying service. ...");
    BusProvider.getInstance().getBus().unregister(this);
    super.onDestroy();
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // The system can pass a null intent when it restarts a sticky service, so nothing is
    // dispatched in that case.
    if(intent != null) {
      boolean queueJump = intent.getBooleanExtra(QUEUE_JUMP, false);
      final String action = intent.getAction();
      if (RUN_FILE_PROCESS.equals(action)) {
        final FileAction fileAction = intent.getParcelableExtra(FILE_ACTION);
        handleActionRun(fileAction, queueJump);
      } else if (CANCEL_FILE_PROCESS.equals(action)) {
        final FileAction fileAction = intent.getParcelableExtra(FILE_ACTION);
        handleActionCancel(fileAction);
      } else if (QUERY_FILE_STATE.equals(action)) {
        final String fileId = intent.getStringExtra(FILE_ID);
        handleQueryStatus(fileId);
      }
    }
    return super.onStartCommand(intent, flags, startId);
  }

  /**
   * A DOWNLOAD id already queued is not queued again, and the first FileAction stored for it is
   * kept. An UNZIP id is queued once across both unzip queues, but its stored action is replaced
   * by the latest one. A CLEANUP id is queued and stored only if it is not already queued.
   */
  private void handleActionRun(FileAction fileAction, boolean queueJump) {
    String id = fileAction.getIdentifier();
    switch(fileAction.getFileActionType()) {
      case DOWNLOAD:
        //if missing then add to the queue
        synchronized (mDownloadQueue) {
          if (!mDownloadQueue.contains(id)) {
            mDownloadQueue.add(id);
          }
        }
        synchronized (mDownloadActionMap) {
          if (!mDownloadActionMap.containsKey(id)) {
            mDownloadActionMap.put(id, fileAction);
          }
        }
        break;
      case UNZIP:
        synchronized (mUnzipQueue) {
          // Checking both unzip queues keeps an id in at most one of them, so a repeat request
          // with a different queueJump flag does not move it.
          boolean missing = !mUnzipQueue.contains(id) && !mUnzipQueueJump.contains(id);
          if (missing) {
            if (queueJump)
              mUnzipQueueJump.add(id);
            else
              mUnzipQueue.add(id);
          }
        }
        synchronized (mUnzipActionMap) {
          mUnzipActionMap.put(id, fileAction);
        }
        break;
      case CLEANUP:
        if(!mCleanQueue.contains(id)) {
          mCleanQueue.add(id);
          mCleanupActionMap.put(id, fileAction);
        }
        break;
    }
    // Tries to start the new item straight away if the concurrency cap allows.
    executeNextTask();
  }

  /**
   * Stops any running task for the identifier and drops it from the pending queues; the stored
   * FileAction stays in its action map.
   */
  private void handleActionCancel(FileAction fileAction) {
    switch(fileAction.getFileActionType()) {
      case DOWNLOAD:
        // cancelDownloading posts a DownloadCancelledEvent, which this service also receives,
        // marking the download FAILED_OR_CANCELLED even if it was only queued.
        cancelDownloading(fileAction.getIdentifier());
        //remove from queue
        synchronized (mDownloadQueue) {
          mDownloadQueue.remove(fileAction.getIdentifier());
        }
        break;
      case UNZIP:
        cancelUnzipping(fileAction.getIdentifier());
        //remove from queue
        synchronized (mUnzipQueueJump) {
          mUnzipQueueJump.remove(fileAction.getIdentifier());
        }
        synchronized (mUnzipQueue) {
          mUnzipQueue.remove(fileAction.getIdentifier());
        }
        break;
      case CLEANUP:
        cancelCleanupAction(fileAction.getIdentifier());
        //remove from queue
        synchronized (mCleanQueue) {
          mCleanQueue.remove(fileAction.getIdentifier());
        }
    }
    executeNextTask();
  }

  /**
   * Posts progress 100.0 for COMPLETED and 0.0 for DOWNLOADING. NOT_STARTED, FAILED_OR_CANCELLED
   * or an unknown id post nothing.
   */
  private void handleQueryStatus(String fileID) {
    DownloadStatus status = null;
    if(downloadStatusMap != null && fileID != null) {
      synchronized (downloadStatusMap) {
        //If it hasn't been queued yet then it is not started
        if (downloadStatusMap.containsKey(fileID)) {
          DownloadStatus tStatus = downloadStatusMap.get(fileID);
          status = DownloadStatus.valueOf(tStatus.name());
        }
      }
    }
    if(status == DownloadStatus.COMPLETED) {
      DownloadInProgressEvent event = new DownloadInProgressEvent(fileID, 100.0);
      BusProvider.getInstance().postEventToBus(event);
    } else if(status == DownloadStatus.DOWNLOADING) {
      DownloadInProgressEvent event = new DownloadInProgressEvent(fileID, 0.0);
      BusProvider.getInstance().postEventToBus(event);
    }
  }

  /**
   * A partial download found in the destination's parent directory sets isPartialDownloadRemoved
   * true and redownload false. Otherwise redownload is true and the destination path is created
   * with mkdirs when it is missing. The task is stored under request.getDownloadID(), while cancel
   * and purge look it up by the action identifier, so they find it only when the two are equal.
   */
  public void startDownloading(FileAction fileAction) {
    File file = new File(fileAction.getDestFileName());
    String urlPath = fileAction.getSrcFileName();
    boolean isPartialDownloadRemoved = FileUtils.isPartialDownloaded(new File(fileAction.getDestFileName()).getParent());
    boolean redownload = !isPartialDownloadRemoved;
    if(!isPartialDownloadRemoved && !file.exists()) {
      file.mkdirs();
    }
    DownloadRequest request = new DownloadRequest(fileAction.getIdentifier(), urlPath, file, redownload, isPartialDownloadRemoved);
    request.setRequestHeaders(fileAction.getRequestHeaders());
    DownloadAsyncTask task = new DownloadAsyncTask(request);
    // Downloads use the three-thread pool above, separate from the executor used by unzip and
    // cleanup tasks.
    task.executeOnExecutor(threadPoolExecutor, getBaseContext());

    synchronized (downloadTaskMap) {
      downloadTaskMap.put(request.getDownloadID(), task);
    }

    synchronized (downloadStatusMap) {
      downloadStatusMap.put(request.getDownloadID(), DownloadStatus.DOWNLOADING);
    }

    synchronized (runningProcesses) {
      runningProcesses.put(fileAction.getIdentifier(), task);
    }
    calculateNumberPendingTask();
  }

  /**
   * The task is cancelled with interruption allowed. The cancel event is posted even when no task
   * exists, so a download that was still queued also gets a status.
   */
  public void cancelDownloading(String identifier) {
    DownloadAsyncTask asyncTask;
    synchronized (downloadTaskMap) {
      asyncTask = downloadTaskMap.get(identifier);
    }

    if(asyncTask != null) {
      asyncTask.cancel(true);
      synchronized (runningProcesses) {
        runningProcesses.remove(identifier);
        downloadTaskMap.remove(identifier);
        calculateNumberPendingTask();
      }
    }

    DownloadCancelledEvent event = new DownloadCancelledEvent(identifier,null);
    BusProvider.getInstance().postEventToBus(event);
  }

  private int getUnzipActionCount() {
    synchronized (unzipTaskMap) {
      return unzipTaskMap.size();
    }
  }

  /**
   * Creates the destination directory first, then runs the unzip on
   * AsyncTask.THREAD_POOL_EXECUTOR, so unzips do not wait behind the download pool.
   */
  private void executeUnzipAction(String id, FileAction unzipAction) {
    File dest = new File(unzipAction.getDestFileName());
    if(!dest.exists()) {
      dest.mkdirs();
    }
    UnzipTask task = new UnzipTask(unzipAction.getSrcFileName(), unzipAction.getDestFileName(), unzipAction.getIdentifier());

    task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

    synchronized (unzipTaskMap) {
      unzipTaskMap.put(unzipAction.getIdentifier(), task);
    }

    synchronized (unzipStatusMap) {
      unzipStatusMap.put(unzipAction.getIdentifier(), UnzipStatus.UNZIPPING);
    }

    synchronized (runningProcesses) {
      runningProcesses.put(id, task);
    }
  }

  /**
   * Only the running-process entry is removed here; the unzip status changes only when an
   * UnzipCancelledEvent arrives at onUnzipCancelledEvent.
   */
  public void cancelUnzipping(String identifier) {
    UnzipTask unzipTask;
    synchronized (unzipTaskMap) {
      unzipTask = unzipTaskMap.get(identifier);
    }
    if(unzipTask != null) {
      unzipTask.cancel(true);
      synchronized (runningProcesses) {
        runningProcesses.remove(identifier);
      }
    }
  }

  /**
   * The cleanup task is given the destination path as a File and runs on the shared AsyncTask
   * pool.
   */
  private void executeCleanupAction(String id, FileAction cleanupAction) {
    String dest = cleanupAction.getDestFileName();
    File content = new File(dest);
    CleanupTask task = new CleanupTask(content, id);
    task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

    synchronized (cleanupTaskMap) {
      cleanupTaskMap.put(cleanupAction.getIdentifier(), task);
    }

    synchronized (cleanupStatusMap) {
      cleanupStatusMap.put(cleanupAction.getIdentifier(), CleanupStatus.CLEANING);
    }

    synchronized (runningProcesses) {
      runningProcesses.put(id, task);
    }
    calculateNumberPendingTask();
  }

  /**
   * Like cancelUnzipping, this frees the concurrency slot but records no status itself.
   */
  public void cancelCleanupAction(String identifier) {
    CleanupTask cleanupTask = cleanupTaskMap.get(identifier);
    if(cleanupTask != null) {
      cleanupTask.cancel(true);
      synchronized (runningProcesses) {
        runningProcesses.remove(identifier);
      }
    }
  }

  /**
   * Uses queues to determine which action gets to be processed next.
   * 1. Search the clean up and get its next item.
   * 2. Search the jump queue and get its next item.
   * 3. Search the unzip queue and get its next item.
   * 4. Search the download queue and get its next item.
   */
  protected void executeNextTask() {
    // Each pass dequeues at most one id, starting from the cleanup queue and falling through to
    // later queues only while no FileAction is found. Example: with the cleanup queue empty, jump
    // queue ["u1"], unzip queue ["u2"] and download queue ["d1"], the passes start u1, u2 and d1,
    // and the fourth pass finds nothing and breaks. An id whose identifier is already running is
    // dequeued and dropped without starting.
    int count;
    synchronized (runningProcesses)
    {
      count = runningProcesses.size();
    }
    while(count < MAX_THREADS) {
      String id = null;
      FileAction fa = null;
      synchronized (mCleanQueue) {
        if(mCleanQueue.size() > 0) {
          id = mCleanQueue.remove();
        }
      }
      if(!TextUtils.isEmpty(id)) {
        synchronized (mCleanupActionMap) {
          fa = mCleanupActionMap.get(id);
        }
      }
      if(fa == null) {
        synchronized (mUnzipQueueJump) {
          if(mUnzipQueueJump.size() > 0) {
            id = mUnzipQueueJump.remove();
          }
        }
        if(TextUtils.isEmpty(id)) {
          synchronized (mUnzipQueue) {
            if(mUnzipQueue.size() > 0) {
              id = mUnzipQueue.remove();
            }
          }
        }
        if(!TextUtils.isEmpty(id)) {
          synchronized (mUnzipActionMap) {
            fa = mUnzipActionMap.get(id);
          }
        }
      }
      if(fa == null) {
        synchronized (mDownloadQueue) {
          if(mDownloadQueue.size() > 0) {
            id = mDownloadQueue.remove();
          }
        }
        if(!TextUtils.isEmpty(id)) {
          synchronized (mDownloadActionMap) {
            fa = mDownloadActionMap.get(id);
          }
        }
      }
      if(fa != null) {
        String actionId = fa.getIdentifier();
        boolean exists;
        synchronized (runningProcesses) {
          exists = runningProcesses.containsKey(actionId);
        }
        if(!exists) {
          switch(fa.getFileActionType()) {
            case DOWNLOAD:
              startDownloading(fa);
              break;
            case UNZIP:
              executeUnzipAction(actionId, fa);
              break;
            case CLEANUP:
              executeCleanupAction(actionId, fa);
              break;
          }
        }
      } else {
        break;
      }
      // Re-reading the size after each start keeps the loop under MAX_THREADS.
      synchronized (runningProcesses) {
        count = runningProcesses.size();
      }
    }
    // Stop the service if there is no pending tasks and the file queues are all empty
    StringBuilder builder = new StringBuilder();
    int size;
    synchronized (runningProcesses) {
      size = runningProcesses.size();
      for (String key : runningProcesses.keySet()) {
        builder.append(key + ":" + runningProcesses.get(key).getClass().getSimpleName() + "\n");
      }
    }
    // The statuses held in the static maps are lost once a later start creates a new instance,
    // because onCreate replaces those maps.
    if(size < 1 && mDownloadQueue.size() < 1 && mUnzipQueue.size() < 1 && mCleanQueue.size() < 1) {
      stopSelf();
    }
  }

  /**
   * Entries are removed only if a task was registered for the identifier, but the pending count is
   * always recalculated.
   */
  private void purgeDownloadTask(String identifier) {
    DownloadAsyncTask asyncTask;
    synchronized (downloadTaskMap) {
      asyncTask = downloadTaskMap.get(identifier);
    }

    if(asyncTask != null) {
      synchronized (downloadTaskMap) {
        downloadTaskMap.remove(identifier);
      }
      synchronized (runningProcesses) {
        if(runningProcesses.containsKey(identifier)) {
          runningProcesses.remove(identifier);
        }
      }
    }
    calculateNumberPendingTask();
  }

  /**
   * Lookup and removal share one lock on unzipTaskMap, so the entry is removed only if it existed
   * when read.
   */
  private void purgeUnzipTask(String identifier) {
    UnzipTask task;
    synchronized (unzipTaskMap) {
      task = unzipTaskMap.get(identifier);
      if(task != null) {
        unzipTaskMap.remove(identifier);
      }
    }
    if(task != null) {
      synchronized (runningProcesses) {
        if(runningProcesses.containsKey(identifier)) {
          runningProcesses.remove(identifier);
        }
      }
    }
  }

  /**
   * Removing the identifier from runningProcesses frees a slot for the executeNextTask call that
   * follows in onCleanupCompleteEvent.
   */
  private void purgeCleanupTask(String identifier) {
    CleanupTask cleanupTask = cleanupTaskMap.get(identifier);
    if(cleanupTask != null) {
      synchronized (cleanupStatusMap) {
        cleanupStatusMap.remove(identifier);
      }

      synchronized (runningProcesses) {
        if(runningProcesses.containsKey(identifier)) {
          runningProcesses.remove(identifier);
        }
      }
    }
  }

  /**
   * Counts only downloads in downloadTaskMap; unzip and cleanup tasks are not included.
   */
  private void calculateNumberPendingTask() {
    numberPendingTasks = downloadTaskMap.size();
  }

  public static int getNumberPendingTasks() {
    return numberPendingTasks;
  }

  /**
   * Completion and cancellation events share one order: record the status, purge the task to free
   * its slot, then start queued work.
   */
  @Subscribe
  public void onDownloadCompleteEvent(DownloadCompleteEvent event) {
    String identifier = event.getIdentifier();
    synchronized (downloadStatusMap) {
      downloadStatusMap.put(identifier, DownloadStatus.COMPLETED);
    }
    purgeDownloadTask(identifier);
    executeNextTask();
  }

  @Subscribe
  public void onDownloadCancelledEvent(DownloadCancelledEvent event) {
    String identifier = event.getIdentifier();
    synchronized (downloadStatusMap) {
      downloadStatusMap.put(identifier, DownloadStatus.FAILED_OR_CANCELLED);
    }
    purgeDownloadTask(identifier);
    executeNextTask();
  }

  @Subscribe
  public void onDownloadUnauthorizedEvent(DownloadUnauthorizedEvent event) {
    // Only logs; the download's status, task entries and queue position are left unchanged.
    Log.e(TAG, "[onDownloadUnauthorizedEvent] ("+event.getIdentifier()+") unauthorized, please update auth for downloads!");
  }

  @Subscribe
  public void onUnzipCompleteEvent(UnzipCompleteEvent event) {
    String identifier = event.getIdentifier();
    synchronized (unzipStatusMap) {
      unzipStatusMap.put(identifier, UnzipStatus.COMPLETED);
    }
    purgeUnzipTask(identifier);
    executeNextTask();
  }

  /**
   * Marks the unzip failed or cancelled, purges it and starts the next queued item, as the
   * completion handler does.
   */
  @Subscribe
  public void onUnzipCancelledEvent(UnzipCancelledEvent event) {
    String identifier = event.getIdentifier();
    synchronized (unzipStatusMap) {
      unzipStatusMap.put(identifier, UnzipStatus.FAILED_OR_CANCELLED);
    }
    purgeUnzipTask(identifier);
    executeNextTask();
  }

  /**
   * Cleanup completion follows the same order; purgeCleanupTask frees the slot for the
   * executeNextTask call.
   */
  @Subscribe
  public void onCleanupCompleteEvent(CleanupCompleteEvent event) {
    String identifier = event.getIdentifier();
    synchronized (cleanupStatusMap) {
      cleanupStatusMap.put(identifier, CleanupStatus.COMPLETED);
    }
    purgeCleanupTask(identifier);
    executeNextTask();
  }
}
