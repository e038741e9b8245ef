/*
 * Saves one cached audio map to storage off the main thread and reports the result through local
 * broadcasts. onStartCommand runs on the main thread for each intent: on Android O and later it
 * puts the service in the foreground with a quiet notification, and for a cancel intent it cancels
 * the running save's token and stops the service. Queued intents then reach onHandleIntent on the
 * worker thread one at a time; it finds the map by filename through AudioCacheService and saves it
 * with a fresh token. The volatile currentTask field is how the main thread reaches the worker's
 * token.
 */
package com.dormevel.com;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

public class AudioCacheSaver extends IntentService {


    /**
     * AudioCacheUpdater uses the same notification id and channel id, so both services share one
     * channel.
     */
    private static final int notificationId = R.id.audio_cache_save_notification;

    private static String notificationChannelId = "audio_cache";

    private LocalBroadcastManager broadcastManager;

    /**
     * Written on the worker thread in onHandleIntent and read from onStartCommand and onDestroy on
     * the main thread, hence volatile.
     */
    private volatile CancelToken currentTask;

    /**
     * Set only on Android O and later, where startForeground is called, so stopForeground is
     * skipped when the service never entered the foreground.
     */
    private boolean foreground;


    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }


    /**
     * The channel must exist before onStartCommand posts its notification on O and later; it is
     * set to low importance, hidden on the lock screen, with no badge, lights or vibration.
     */
    @Override public void onCreate() {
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
     * Cancels a save that is still running so the worker can stop early, then drops the reference.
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
     * A null intent skips the foreground and cancel steps and goes straight to the superclass.
     */
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null)
        {
            // Every non-null intent, a cancel intent included, first enters the foreground; a
            // cancel intent leaves it again right below.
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
                // The save in progress sees the cancelled token, and onHandleIntent then
                // broadcasts CANCELLED; stopSelf asks the service to end, and onDestroy cancels
                // currentTask as well.
                if (currentTask != null) currentTask.cancel();

                stopForeground(true);
                foreground = false;
                stopSelf();
            }
        }

        // IntentService then queues the intent for onHandleIntent; a cancel intent is queued as
        // well, and onHandleIntent skips it.
        return super.onStartCommand(intent, flags, startId);
    }


    private static final String ACTION_CANCEL = "com.dormevel.com.AudioCacheSaver.action.CANCEL";

    /**
     * Each outcome broadcast copies the request's extras, so a receiver can tell which file it
     * refers to.
     */
    private static final String ACTION_SAVED = "com.dormevel.com.AudioCacheSaver.broadcast.SAVED";

    private static final String ACTION_CANCELLED = "com.dormevel.com.AudioCacheSaver.broadcast.CANCELLED";

    private static final String ACTION_ERROR = "com.dormevel.com.AudioCacheSaver.broadcast.ERROR";

    /**
     * Carries the filename both for the AudioCacheService lookup and for the save.
     */
    private static final String EXTRA_FILENAME = "com.dormevel.com.extra.FILENAME";


    @Override protected void onHandleIntent(Intent intent) {
        // A cancel intent, handled in onStartCommand, saves and broadcasts nothing here.
        if (ACTION_CANCEL.equals(intent.getAction())) return;

        // Stays false if the map is not found, the filename is empty, or saving throws, so exactly
        // one broadcast goes out per save request.
        boolean broadcasted = false;

        String filename = intent.getStringExtra(EXTRA_FILENAME);

        // The map comes from AudioCacheService by filename; when none is found, nothing is saved
        // and ERROR is sent.
        AudioCacheMap audioCacheMap = AudioCacheService.getCacheMap(filename);

        if (audioCacheMap != null && filename != null && filename.length() > 0)
        {
            // The worker keeps its own reference: onDestroy clears the field.
            CancelToken task = currentTask = new DefaultCancelToken();

            try {
                // save receives the token, and once it returns, isCancelled tells whether it was
                // stopped: a cancel sent mid-save yields CANCELLED, otherwise SAVED.
                audioCacheMap.save(this, filename, task);

                if (task.isCancelled()) {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(ACTION_CANCELLED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                    if (intent != null) broadcastIntent.putExtras(intent.getExtras());

                    broadcastManager.sendBroadcast(broadcastIntent);
                }
                else
                {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(ACTION_SAVED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                    if (intent != null) broadcastIntent.putExtras(intent.getExtras());

                    broadcastManager.sendBroadcast(broadcastIntent);
                }

                // Reached only after SAVED or CANCELLED went out; an IOException from save skips
                // it.
                broadcasted = true;
            }
            catch (IOException exception) {
                // The exception is only logged; the flag stays false, so ERROR is broadcast below.
                exception.printStackTrace();
            }
        }

        // For example, an empty filename or a map missing from AudioCacheService lands here and
        // sends ERROR.
        if (!broadcasted)
        {
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(ACTION_ERROR);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

            if (intent != null) broadcastIntent.putExtras(intent.getExtras());

            broadcastManager.sendBroadcast(broadcastIntent);
        }

        // The service leaves the foreground after each request.
        if (foreground)
        {
            stopForeground(true);
            foreground = false;
        }

    }

}
