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

/**
 * Loads an audio cache map file on the worker thread into a new map, registers it with
 * AudioCacheService and reports LOADED, FILE_NOT_FOUND, CANCELLED or ERROR by local broadcast,
 * each carrying the request's extras.
 */
public class AudioCacheLoader extends IntentService {

    private static final int notificationId = R.id.audio_cache_save_notification;

    private static String notificationChannelId = "audio_cache";

    private LocalBroadcastManager broadcastManager;

    private CancelToken currentTask;

    private boolean foreground;


    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }


    @Override public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);

        NotificationManager mNotificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O)
        {
            NotificationChannel channel = new NotificationChannel(notificationChannelId, getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            mNotificationManager.createNotificationChannel(channel);
        }
    }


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
     * Runs on the main thread before the intent is queued, so a cancel request reaches the running
     * load instead of waiting behind it.
     */
    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null)
        {
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O)
            {
                Notification notification = new android.support.v4.app.NotificationCompat.Builder(getApplicationContext(), notificationChannelId)
                        .setContentTitle(getString(R.string.audio_notification_loading))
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


    private static final String ACTION_CANCEL = "com.dormevel.com.AudioCacheLoader.action.CANCEL";

    private static final String ACTION_LOADED = "com.dormevel.com.AudioCacheLoader.broadcast.LOADED";

    private static final String ACTION_FILE_NOT_FOUND = "com.dormevel.com.AudioCacheLoader.broadcast.FILE_NOT_FOUND";

    private static final String ACTION_CANCELLED = "com.dormevel.com.AudioCacheLoader.broadcast.CANCELLED";

    private static final String ACTION_ERROR = "com.dormevel.com.AudioCacheLoader.broadcast.ERROR";

    private static final String EXTRA_FILENAME = "com.dormevel.com.extra.FILENAME";


    @Override protected void onHandleIntent(Intent intent) {
        // A cancel intent, handled in onStartCommand, broadcasts nothing here.
        if (intent != null && !ACTION_CANCEL.equals(intent.getAction()))
        {
            String result = ACTION_ERROR;

            String filename = intent.getStringExtra(EXTRA_FILENAME);

            if (filename != null && filename.length() > 0)
            {
                AudioCacheMap audioCacheMap = new AudioCacheMap();

                currentTask = new DefaultCancelToken();

                try {
                    audioCacheMap.load(this, filename, currentTask);

                    // A cancelled load is not registered, so a partly loaded map is never used.
                    if (currentTask.isCancelled()) {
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

                currentTask = null;
            }

            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(result);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastIntent.putExtras(intent);

            broadcastManager.sendBroadcast(broadcastIntent);
        }

        if (foreground)
        {
            stopForeground(true);
            foreground = false;
        }
    }

}
