/*
 * Runs audio cache map loads as queued IntentService work, one intent at a time on a single worker
 * thread. onHandleIntent creates a DefaultCancelToken, publishes it in currentTask and passes it
 * to AudioCacheMap.load. onStartCommand and onDestroy run on the main thread and cancel whatever
 * token currentTask holds at that moment. Each request that is not a cancel ends in exactly one
 * local broadcast whose action names the outcome.
 */
package com.dormevel.com;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Loads an audio cache map file on the worker thread into a new map, registers it with
 * AudioCacheService and reports LOADED, FILE_NOT_FOUND, CANCELLED or ERROR by local broadcast,
 * each carrying the request's extras.
 */
public class AudioCacheLoader extends IntentService {

    private LocalBroadcastManager broadcastManager;

    /**
     * Set only while a load runs; volatile because the main thread reads it to cancel while the
     * worker thread writes it.
     */
    private volatile CancelToken currentTask;


    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }


    @Override public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
    }


    @Override public void onDestroy() {
        if (currentTask != null) {
            currentTask.cancel();
            currentTask = null;
        }

        super.onDestroy();
    }


    /**
     * Runs on the main thread before the intent is queued, so a cancel request reaches the running
     * load instead of waiting behind it.
     */
    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction()))
        {
            // Cancelling from this main-thread call lets the worker see the flag at load's next
            // check between entries.
            if (currentTask != null) currentTask.cancel();

            stopSelf();
        }

        // The cancel intent is still passed on and queued; onHandleIntent skips it.
        return super.onStartCommand(intent, flags, startId);
    }


    private static final String ACTION_CANCEL = "com.dormevel.com.AudioCacheLoader.action.CANCEL";

    private static final String ACTION_LOADED = "com.dormevel.com.AudioCacheLoader.broadcast.LOADED";

    private static final String ACTION_FILE_NOT_FOUND = "com.dormevel.com.AudioCacheLoader.broadcast.FILE_NOT_FOUND";

    private static final String ACTION_CANCELLED = "com.dormevel.com.AudioCacheLoader.broadcast.CANCELLED";

    private static final String ACTION_ERROR = "com.dormevel.com.AudioCacheLoader.broadcast.ERROR";

    /**
     * Names the map file, in the app's private files, that load reads.
     */
    private static final String EXTRA_FILENAME = "com.dormevel.com.extra.FILENAME";


    @Override protected void onHandleIntent(Intent intent) {
        // A cancel intent, handled in onStartCommand, broadcasts nothing here.
        if (intent != null && !ACTION_CANCEL.equals(intent.getAction()))
        {
            // Stays ERROR when the filename extra is missing or empty, or when load throws an
            // IOException other than FileNotFoundException.
            String result = ACTION_ERROR;

            String filename = intent.getStringExtra(EXTRA_FILENAME);

            if (filename != null && filename.length() > 0)
            {
                // A fresh map, so a failed or cancelled load never touches a map that is already
                // registered.
                AudioCacheMap audioCacheMap = new AudioCacheMap();

                // The worker keeps its own reference: onDestroy clears the field.
                CancelToken task = currentTask = new DefaultCancelToken();

                try {
                    audioCacheMap.load(this, filename, task);

                    // A cancelled load is not registered, so a partly loaded map is never used.
                    if (task.isCancelled()) {
                        result = ACTION_CANCELLED;
                    }
                    else
                    {
                        AudioCacheService.registerCache(filename, audioCacheMap);
                        result = ACTION_LOADED;
                    }
                }
                catch (FileNotFoundException fileNotFoundException) {
                    result = ACTION_FILE_NOT_FOUND;
                }
                catch (IOException exception) {
                    exception.printStackTrace();
                }

                // Cleared after every caught outcome, so a later cancel has no finished task to
                // reach.
                currentTask = null;
            }

            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(result);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // Copying the request's extras, FILENAME included, lets a receiver match the result to
            // its request.
            broadcastIntent.putExtras(intent);

            broadcastManager.sendBroadcast(broadcastIntent);
        }
    }

}
