/*
 * Marks one entry of an on-disk audio cache map as downloaded, off the main thread, and reports
 * the result through local broadcasts. For a SET_DOWNLOADED intent, onHandleIntent requires
 * non-empty filename, key and path extras. It then loads the map from that file under one cancel
 * token, sets the entry's path, flag and DOWNLOADED status, and saves the map back under a second
 * token. Each SET_DOWNLOADED request sends exactly one of SAVED, CANCELLED or ERROR.
 * onStartCommand and onDestroy work as in AudioCacheSaver: foreground on O and later, and
 * cancellation through the volatile currentTask.
 */
package com.dormevel.com;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class AudioCacheUpdater extends IntentService {

    /**
     * Same notification id and channel id as AudioCacheSaver.
     */
    private static final int notificationId = R.id.audio_cache_save_notification;

    private static String notificationChannelId = "audio_cache";

    private LocalBroadcastManager broadcastManager;

    /**
     * Holds the load token, then the save token; written on the worker thread and cancelled from
     * the main thread.
     */
    private volatile CancelToken currentTask;

    private boolean foreground;


    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }


    /**
     * Creates the low-importance channel that onStartCommand's notification needs on O and later.
     */
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);

        NotificationManager notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O)
        {
            NotificationChannel channel = new NotificationChannel(notificationChannelId, getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
    }


    /**
     * Cancels whichever load or save token is current so the worker can stop early.
     */
    @Override public void onDestroy() {
        if (currentTask != null) {
            currentTask.cancel();
            currentTask = null;
        }

        if (foreground)
        {
            stopForeground(true);
            foreground = false;
        }

        super.onDestroy();
    }


    /**
     * A cancel intent cancels currentTask and stops the service here; it is still passed to the
     * superclass and queued, and onHandleIntent does no work for it.
     */
    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null)
        {
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O)
            {
                Notification notification = new android.support.v4.app.NotificationCompat.Builder(getApplicationContext(), notificationChannelId)
                        .setContentTitle(getString(R.string.audio_notification_saving))
                        .setContentText("")
                        .setCategory(Notification.CATEGORY_SERVICE)
                        .setSmallIcon(R.drawable.ic_save_white_24dp)
                        .setShowWhen(false)
                        .build();

                foreground = true;
                startForeground(notificationId, notification);
            }

            String action = intent.getAction();

            if (action != null && action.equals(ACTION_CANCEL))
            {
                if (currentTask != null) currentTask.cancel();

                stopForeground(true);
                foreground = false;
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }


    /**
     * The only action that does work in onHandleIntent.
     */
    private static final String ACTION_SET_DOWNLOADED = "com.dormevel.com.AudioCacheUpdater.action.SET_DOWNLOADED";

    private static final String ACTION_CANCEL = "com.dormevel.com.AudioCacheUpdater.action.CANCEL";

    /**
     * The outcome broadcasts copy the request's extras, so receivers can match filename, key and
     * path.
     */
    private static final String ACTION_SAVED = "com.dormevel.com.AudioCacheUpdater.broadcast.SAVED";

    private static final String ACTION_CANCELLED = "com.dormevel.com.AudioCacheUpdater.broadcast.CANCELLED";

    private static final String ACTION_ERROR = "com.dormevel.com.AudioCacheUpdater.broadcast.ERROR";

    /**
     * Differs from AudioCacheSaver's filename extra, so a request to this service must use this
     * key.
     */
    private static final String EXTRA_FILENAME = "com.dormevel.com.extra.AUDIO_CACHE_FILENAME";

    private static final String EXTRA_PATH = "com.dormevel.com.extra.PATH";

    /**
     * Names the map entry to update; EXTRA_PATH gives the path stored for it.
     */
    private static final String EXTRA_KEY = "com.dormevel.com.extra.KEY";


    @Override protected void onHandleIntent(Intent intent) {
        // Each break process jumps to the foreground cleanup at the end and skips the final
        // broadcastError.
        process:
        if (intent != null)
        {
            final String action = intent.getAction();

            if (ACTION_SET_DOWNLOADED.equals(action))
            {
                String filename = intent.getStringExtra(EXTRA_FILENAME);

                // Null and "" are both rejected; each of the three extras that fails its check
                // sends ERROR and saves nothing.
                if (filename == null || filename.length() <= 0)
                {
                    broadcastError(intent);
                }
                else
                {
                    String key = intent.getStringExtra(EXTRA_KEY);

                    if (key == null || key.length() <= 0)
                    {
                        broadcastError(intent);
                    }
                    else
                    {
                        String path = intent.getStringExtra(EXTRA_PATH);

                        if (path == null || path.length() <= 0)
                        {
                            broadcastError(intent);
                        }
                        else
                        {
                            // Starts empty and is filled by load.
                            AudioCacheMap audioCacheMap = new AudioCacheMap();

                            // The worker keeps its own reference: onDestroy clears the field.
                            CancelToken loadTask = currentTask = new DefaultCancelToken();

                            // FileNotFoundException must be caught before its superclass
                            // IOException; a missing file lets the update go on with the empty
                            // map, while any other read error sends ERROR.
                            try {
                                audioCacheMap.load(this, filename, loadTask);

                                if (loadTask.isCancelled()) {
                                    broadcastCancelled(intent);

                                    // The load token is cleared whether or not the load was
                                    // cancelled.
                                    currentTask = null;

                                    break process;
                                }
                                else
                                {
                                    currentTask = null;
                                }
                            }
                            catch (FileNotFoundException fileNotFoundException) {
                                // ignore this
                            }
                            catch (IOException exception) {
                                exception.printStackTrace();

                                broadcastError(intent);
                                currentTask = null;
                                break process;
                            }

                            // Applied to the loaded map, so the other entries read from the file
                            // are kept when it is saved back.
                            audioCacheMap.setPath(key, path);
                            audioCacheMap.setFlag(key, true);
                            audioCacheMap.setStatus(key, CacheItem.CacheStatus.DOWNLOADED);

                            // filename already passed the check above, so this branch is always
                            // taken.
                            if (filename != null && filename.length() > 0)
                            {
                                // A fresh token, so a cancelled load token cannot affect the save.
                                CancelToken saveTask = currentTask = new DefaultCancelToken();

                                try {
                                    audioCacheMap.save(this, filename, saveTask);

                                    // A cancel during the save yields CANCELLED rather than SAVED.
                                    if (saveTask.isCancelled()) {
                                        broadcastCancelled(intent);
                                    }
                                    else
                                    {
                                        currentTask = null;

                                        Intent broadcastIntent = new Intent();
                                        broadcastIntent.setAction(ACTION_SAVED);
                                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                                        if (intent != null) broadcastIntent.putExtras(intent.getExtras());

                                        broadcastManager.sendBroadcast(broadcastIntent);
                                    }

                                    // Both outcomes leave here, so the ERROR broadcast below is
                                    // skipped.
                                    break process;
                                }
                                catch (IOException exception) {
                                    // Logged only; control falls out to the ERROR broadcast.
                                    exception.printStackTrace();
                                }
                            }

                            // Reached only when the save threw an IOException.
                            broadcastError(intent);
                        }
                    }
                }
            }
            else if (ACTION_CANCEL.equals(action))
            {
                // handled in onStartCommand
            }
        }

        // The service leaves the foreground after each request, including after a failed one.
        if (foreground)
        {
            stopForeground(true);
            foreground = false;
        }
    }


    /**
     * Copies the request's extras onto a CANCELLED broadcast.
     */
    private void broadcastCancelled(Intent intent) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ACTION_CANCELLED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

        if (intent != null) broadcastIntent.putExtras(intent.getExtras());

        broadcastManager.sendBroadcast(broadcastIntent);
    }


    /**
     * Used for missing extras and for load or save IO errors, each time with the request's extras
     * copied.
     */
    private void broadcastError(Intent intent) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ACTION_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

        if (intent != null) broadcastIntent.putExtras(intent.getExtras());

        broadcastManager.sendBroadcast(broadcastIntent);
    }

}
