/*
 * Runs an Android service that keeps a map of downloaded audio items for one named cache file at a
 * time and hands each piece of work to another service: FileDownloader, AudioCacheSaver,
 * AudioCacheLoader, AudioCacheUpdater or FileDeleteTask. Requests arrive as start-command actions
 * or as direct calls through the binder. Four local broadcast receivers turn each worker's outcome
 * into changes on the current map and into AudioCache.broadcast.* broadcasts. Each download
 * attempt raises a foreground counter, and each outcome lowers it; when it reaches zero the cache
 * is saved if it changed and foreground mode ends. A static registry shared by all instances holds
 * the maps by file name, so the worker services can reach a map by its name.
 */
package com.dormevel.com;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The active map is cacheMap and its name is currentFileName. Every item getter and setter below
 * delegates to that map and falls back to an empty value once onDestroy has set it to null.
 */
public class AudioCacheService extends Service implements AudioCacheManager {
    LocalBroadcastManager localBroadcastManager;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder progressNotificationBuilder;

    /**
     * Created lazily by registerCache. A ConcurrentHashMap takes no null keys or values, which is
     * why registerCache skips empty names and removes the entry instead of storing a null map.
     */
    private static Map<String, AudioCacheMap> cacheMaps;
    /**
     * Counts calls to startForegroundNotification that no decrementActiveDownloads has matched
     * yet. decrementActiveDownloads clamps it at 0.
     */
    private int activeDownloadCount;
    /**
     * Stamped by statusListener and by the loader receiver after a load or merge. Read only by
     * needsSave.
     */
    private long statusChangeTime;
    private long savedTime;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Used as the fallback name for SAVE_CACHE and LOAD_CACHE when the intent carries none. Also
     * compared with the AUDIO_CACHE_FILENAME tag on downloader broadcasts to decide whether a
     * result belongs to the active map.
     */
    String currentFileName = "";
    /**
     * Holds the name of the save being tracked, or "" when there is none. startSaver will not
     * start a second save under that name, and the saver receiver ignores broadcasts for any other
     * name. A later save under a different name replaces the tracked name.
     */
    private String savingFileName;
    /**
     * Holds the name of the load in flight, or "" when there is none. It has the same role for
     * loadCache and the loader receiver that savingFileName has for saves.
     */
    private String loadingFileName;
    /**
     * Read after every save outcome: a non-empty name is loaded then and cleared. loadCache also
     * clears it when it starts that same name.
     */
    private String pendingLoadFileName = "";
    /**
     * Holds source URIs whose downloads are expected to lower activeDownloadCount when they
     * finish. The set is created on the first add and set back to null when it empties.
     */
    private Set<String> pendingDownloads;
    /**
     * Optional extra observer. statusListener calls it after its own broadcast; a null value means
     * none.
     */
    private AudioCacheManager.StatusListener listener;
    /**
     * Called by AudioCacheMap with the outcome of a delete it made itself. A success becomes a
     * DELETED broadcast, and a failure becomes an ERROR carrying a localized message with the
     * path.
     */
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
        @Override
        public final void onDeleteResult(String fromUri, String path, boolean success) {
            if (success) {
                broadcastDeleted(fromUri, path);
            }
            else {
                broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    /**
     * Field initializers run in source order before onCreate. This map therefore gets
     * deleteListener, which is already set, but not statusListener, which is declared further
     * down; onCreate attaches that listener.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(getDefaultCacheSize(), deleteListener);

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);

            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);

            notificationManager.createNotificationChannel(channel);
        }

        // Replaces the map when it is missing or is the EMPTY_CACHE_MAP sentinel, so the rest of
        // onCreate always works on a real map.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY_CACHE_MAP) {
            cacheMap = new AudioCacheMap(getDefaultCacheSize(), deleteListener);
        }

        // Attaching the listener here means every item status change stamps statusChangeTime and
        // is broadcast as STATUS_CHANGE.
        cacheMap.statusListener = statusListener;

        // Each receiver is registered only if it is not set already. Registration goes through
        // LocalBroadcastManager, so only broadcasts sent inside this process reach it.
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dormevel.com.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.dormevel.com.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.dormevel.com.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.dormevel.com.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.dormevel.com.FileDownloader.broadcast.ERROR");
            // The worker broadcasts carry the DEFAULT category, and a filter matches only if it
            // lists every category the intent has, so the filter includes DEFAULT.
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();

            if (downloaderReceiver != null) {
                localBroadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }

        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dormevel.com.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.dormevel.com.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.dormevel.com.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();

            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, filter);
                savingFileName = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dormevel.com.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.dormevel.com.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.dormevel.com.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.dormevel.com.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();

            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, filter);
                loadingFileName = "";
            }
        }

        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dormevel.com.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.dormevel.com.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.dormevel.com.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();

            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Dispatches on the action string. START and SET_ITEM do no more than start or keep the
        // service running.
        String action = intent.getAction();

        if (action.equals("com.dormevel.com.AudioCache.action.START")) {

        }
        else if (action.equals("com.dormevel.com.AudioCache.action.SAVE_CACHE")) {
            String fileName = intent.getStringExtra("com.dormevel.com.extra.FILENAME");
            // If the extra is missing or empty, the current file name is used. If both are empty,
            // the name stays null or "" and saveCache ignores it.
            if ((fileName == null || fileName.length() == 0) && currentFileName != null && currentFileName.length() > 0) {
                fileName = currentFileName;
            }

            // Without ONLY_IF_CHANGED the save always starts. With it, the save starts only while
            // needsSave reports a change newer than the last completed save.
            if (!intent.getBooleanExtra("com.dormevel.com.extra.ONLY_IF_CHANGED", false) || needsSave()) {
                saveCache(fileName);
            }
        }
        else if (action.equals("com.dormevel.com.AudioCache.action.LOAD_CACHE")) {
            String fileName = intent.getStringExtra("com.dormevel.com.extra.FILENAME");
            // Uses the same fallback as SAVE_CACHE; loadCache ignores a name that is still empty.
            if ((fileName == null || fileName.length() == 0) && currentFileName != null && currentFileName.length() > 0) {
                fileName = currentFileName;
            }

            loadCache(fileName);
        }
        else if (action.equals("com.dormevel.com.AudioCache.action.SET_ITEM")) {
        }
        else if (action.equals("com.dormevel.com.AudioCache.action.DOWNLOAD")) {
            String url = intent.getStringExtra("com.dormevel.com.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.dormevel.com.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.dormevel.com.extra.AUTOPLAY", false);
            // The PendingIntent is passed through the downloader and sent back to it on
            // DOWNLOADED, or to the updater on SAVED, when AUTOPLAY is set.
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.dormevel.com.extra.AUTOPLAY_INTENT");
            startDownload(url, overwrite, autoplay, autoplayIntent);
        }
        else if (action.equals("com.dormevel.com.AudioCache.action.DELETE")) {
            String fromUri = intent.getStringExtra("com.dormevel.com.extra.FROM_URI");
            deleteCachedFile(fromUri);
        }

        // With START_NOT_STICKY the system does not recreate the service on its own after killing
        // it.
        return Service.START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new binder around this instance, through which clients call the
        // public methods directly.
        return new AudioCacheBinder<>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind for later binds instead of onBind.
        return true;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onDestroy() {
        // All receivers are unregistered before the final save, so no worker broadcast can change
        // the map while it is being handed to the saver.
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }

        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }

        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // Must run before cacheMap is cleared, because startSaver needs the map and registers it
        // under currentFileName so the saver can still reach it through the static registry.
        saveIfChanged();

        // The map can remain in the static registry after this instance is gone. Detaching both
        // listeners stops it from calling back into the destroyed service.
        if (cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }

        cacheMap = null;

        super.onDestroy();
    }

    /**
     * Every call must be matched by exactly one decrementActiveDownloads. Each download shares one
     * notification id, so repeated calls update one notification instead of adding more.
     */
    private void startForegroundNotification(Notification n) {
        activeDownloadCount++;
        startForeground(R.id.audio_download_notification, n);
    }

    /**
     * Saves only when a status change is newer than the last completed save's start time, and only
     * under currentFileName.
     */
    private void saveIfChanged() {
        if (needsSave()) {
            startSaver(currentFileName, cacheMap);
        }
    }

    /**
     * Saves without any change check; startSaver still drops empty names and a name already being
     * saved.
     */
    final void saveCache(String fileName) {
        startSaver(fileName, cacheMap);
    }

    /**
     * Registering the map under the name lets the AudioCacheSaver service fetch it with
     * getCacheMap. The TIMESTAMP extra comes back on SAVED and becomes savedTime. Example: with
     * "a" being saved, another save of "a" is dropped, while a save of "b" starts and becomes the
     * tracked name.
     */
    private void startSaver(String fileName, AudioCacheMap cacheMap) {
        if (fileName != null && fileName.length() > 0 && cacheMap != null && !fileName.equals(savingFileName)) {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            registerCache(fileName, cacheMap);

            intent.putExtra("com.dormevel.com.extra.FILENAME", fileName);
            intent.putExtra("com.dormevel.com.extra.TIMESTAMP", System.currentTimeMillis());
            savingFileName = fileName;
            // Started as a foreground service, which Android 8 and later require of a service
            // started while the app may be in the background.
            ContextCompat.startForegroundService(this, intent);
        }
    }

    final void loadCache(String fileName) {
        // An empty name, or the name already loading, starts nothing. Unlike startSaver, the
        // loader is started with plain startService.
        if (fileName != null && fileName.length() > 0 && !fileName.equals(loadingFileName)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.dormevel.com.extra.FILENAME", fileName);
            loadingFileName = fileName;
            this.startService(intent);

            // A pending load that is started directly needs no second start after the next save.
            if (fileName.equals(pendingLoadFileName)) {
                pendingLoadFileName = "";
            }
        }
    }

    /**
     * Passed as the first constructor argument of every AudioCacheMap this class creates.
     */
    static int getDefaultCacheSize() {
        return 1024;
    }

    /**
     * A null map removes the entry and a non-null map replaces it. A null or empty name changes
     * nothing.
     */
    public static void registerCache(String fileName, AudioCacheMap map) {
        if (fileName != null && fileName.length() > 0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
            }

            if (cacheMaps != null) {
                if (map != null) {
                    cacheMaps.put(fileName, map);
                }
                else {
                    cacheMaps.remove(fileName);
                }
            }
        }
    }

    /**
     * Returns null for an empty name, for a name with no entry, or before anything has been
     * registered.
     */
    public static AudioCacheMap getCacheMap(String fileName) {
        AudioCacheMap cache = null;
        if (fileName != null && fileName.length() > 0 && cacheMaps != null) {
            cache = cacheMaps.get(fileName);
        }

        return cache;
    }

    /**
     * If the name already has a registered map, that map becomes current with this service's
     * listeners attached. With keepExisting it first absorbs the items of the map that was
     * current. Example: current map A, registered map B under "y"; switchToFile("y", true) runs
     * B.mergeFrom(A), then cacheMap is B and currentFileName is "y".
     */
    final void switchToFile(String fileName, boolean keepExisting) {
        AudioCacheMap cache = getCacheMap(fileName);
        if (cache == null) {
            // Without a registered map, a fresh empty map replaces the current one whatever
            // keepExisting says, and a load of that name is started.
            cacheMap = new AudioCacheMap(getDefaultCacheSize(), deleteListener);
            cacheMap.statusListener = statusListener;
            registerCache(fileName, cacheMap);
            loadCache(fileName);
        }
        else {
            cache.deleteListener = deleteListener;
            cache.statusListener = statusListener;
            if (keepExisting && cacheMap != null && cache != cacheMap) {
                cache.mergeFrom(cacheMap);
            }

            cacheMap = cache;
        }

        currentFileName = fileName;
    }

    /**
     * Dirty check on two wall-clock stamps. statusListener stamps statusChangeTime on every
     * change, and the saver's SAVED broadcast stamps savedTime with the time that save was
     * started. For example, a change at 1000 and a save started at 1200 need no save, but a
     * further change at 1300 does, even while that save runs.
     */
    private boolean needsSave() {
        return statusChangeTime > savedTime;
    }

    /**
     * The set ignores duplicates, so adding an already pending URI changes nothing.
     */
    private void addPendingDownload(String fromUri) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }

        pendingDownloads.add(fromUri);
    }

    /**
     * Returns false for a null URI and while no download is pending.
     */
    final boolean isPendingDownload(String fromUri) {
        boolean pending = false;
        if (pendingDownloads != null && fromUri != null) {
            pending = pendingDownloads.contains(fromUri);
        }

        return pending;
    }

    /**
     * Starts a download with no overwrite, no autoplay and no autoplay intent.
     */
    public final boolean download(String fromUri) {
        return startDownload(fromUri, false, false, null);
    }

    /**
     * Built once and reused for every progress update. setOnlyAlertOnce keeps updates from
     * alerting again, and the "audio_cache" channel it posts to is created in onCreate on Android
     * 8 and later.
     */
    private NotificationCompat.Builder getProgressNotificationBuilder() {
        if (progressNotificationBuilder == null) {
            progressNotificationBuilder = (new NotificationCompat.Builder(getApplicationContext(), "audio_cache")).setContentTitle(getString(R.string.status_downloading)).setCategory("service").setSmallIcon(android.R.drawable.stat_sys_download).setTicker("").setOnlyAlertOnce(true).setOngoing(true).setShowWhen(false);
        }

        return progressNotificationBuilder;
    }

    /**
     * Returns true without touching the counter when the URI is already pending. Otherwise it
     * returns true if the file is already cached and on disk or a download was started, and false
     * when there is no map, the URI is empty, or storage is unavailable.
     */
    public final boolean startDownload(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoPlayIntent) {
        if (isPendingDownload(fromUri)) {
            return true;
        }
        else {
            // Foreground mode starts before any check, with an empty progress text; the returns
            // that start no download lower the count again.
            startForegroundNotification(getProgressNotificationBuilder().setContentText("").build());
            if (cacheMap != null && fromUri != null && fromUri.length() > 0) {
                // Example: overwrite false, the item is cached and its file exists. The status
                // becomes READY, ALREADY_IN_CACHE is broadcast, and the count raised above is
                // lowered again, which ends foreground mode if nothing else is running. A cached
                // item whose file is gone falls through to a new download.
                if (!overwrite && cacheMap.isCached(fromUri)) {
                    String dest = cacheMap.getPath(fromUri);
                    if ((new File(dest)).exists()) {
                        cacheMap.setStatus(fromUri, CacheItem.CacheStatus.READY);
                        broadcastAlreadyInCache(fromUri, dest);
                        decrementActiveDownloads(this);
                        return true;
                    }
                }

                // Setting QUEUED fires statusListener, which stamps statusChangeTime, so the new
                // path recorded below will be saved later.
                if (StorageUtils.isStorageAvailable()) {
                    cacheMap.setStatus(fromUri, CacheItem.CacheStatus.QUEUED);
                    (new File(cacheMap.getDirectory())).mkdirs();
                    // The cache directory is created just before the path is generated; the result
                    // of mkdirs is not checked.
                    String path = cacheMap.generatePath(fromUri);
                    cacheMap.setPath(fromUri, path);

                    Intent downloadIntent = new Intent(this, FileDownloader.class);
                    downloadIntent.putExtra("com.dormevel.com.extra.FROM_URI", fromUri);
                    downloadIntent.putExtra("com.dormevel.com.extra.TO_PATH", cacheMap.getPath(fromUri));
                    downloadIntent.putExtra("com.dormevel.com.extra.ACCEPT_HEADER", "audio/*");
                    downloadIntent.putExtra("com.dormevel.com.extra.AUTOPLAY", autoplay);
                    // Tags the download with the cache file it was started for, so its result can
                    // be matched when it arrives, even after the current file has changed.
                    downloadIntent.putExtra("com.dormevel.com.extra.AUDIO_CACHE_FILENAME", currentFileName);
                    downloadIntent.putExtra("com.dormevel.com.extra.TIMESTAMP", System.currentTimeMillis());
                    if (autoPlayIntent != null) {
                        downloadIntent.putExtra("com.dormevel.com.extra.AUTOPLAY_INTENT", autoPlayIntent);
                    }

                    // The overwrite argument only decides whether the cache check above is
                    // skipped; the downloader always receives false.
                    downloadIntent.putExtra("com.dormevel.com.extra.OVERWRITE", false);
                    ArrayList<String> unacceptableTypes = new ArrayList<>();
                    unacceptableTypes.add("text/html");
                    // Passed to the downloader as the list of MIME types it must not accept.
                    downloadIntent.putStringArrayListExtra("com.dormevel.com.extra.UNACCEPTABLE_MIME_TYPES", unacceptableTypes);
                    this.startService(downloadIntent);
                    // Marks the URI as counted, so its DOWNLOADED, CANCELLED or ERROR broadcast
                    // lowers activeDownloadCount once.
                    addPendingDownload(fromUri);
                    return true;
                }
            }

            // Reached when there is no map, the URI is empty, or storage is unavailable; it
            // cancels the increment made above.
            decrementActiveDownloads(this);
            return false;
        }
    }

    /**
     * Returns true whenever storage is available and the item is cached, even though the deletion
     * itself finishes later and reports through a DELETED or ERROR broadcast. An item with an
     * empty path is left as it is, and true is still returned.
     */
    public final boolean deleteCachedFile(String fromUri) {
        if (cacheMap != null && fromUri != null && fromUri.length() > 0 && StorageUtils.isStorageAvailable() && cacheMap.isCached(fromUri)) {
            final String path = cacheMap.getPath(fromUri);
            if (path != null && path.length() > 0) {
                if ((new File(path)).exists()) {
                    (new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                        @Override
                        public final void onResult(boolean success) {
                            if (success){
                                // Clears the flag that the DOWNLOADED handling sets and returns
                                // the item to READY.
                                cacheMap.setFlag(fromUri, false);
                                cacheMap.setStatus(fromUri, CacheItem.CacheStatus.READY);
                                broadcastDeleted(fromUri, path);
                            }
                            else {
                                broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, path));
                            }

                        }
                    })).execute(new String[]{path});
                }
                else {
                    // With the file already gone, only the item is reset; statusListener then
                    // broadcasts STATUS_CHANGE, but no DELETED is sent.
                    cacheMap.setFlag(fromUri, false);
                    cacheMap.setStatus(fromUri, CacheItem.CacheStatus.READY);
                }
            }

            return true;
        }
        else {
            return false;
        }
    }

    public final String getCacheDirectory() {
        return cacheMap != null ? cacheMap.getDirectory() : "";
    }

    /**
     * With no map, the getters below return CacheItem.empty(), "" or false, and the setters do
     * nothing.
     */
    public final CacheItem getCacheItem(String fromUri) {
        return cacheMap != null ? cacheMap.getItem(fromUri) : CacheItem.empty();
    }

    public final boolean containsCacheItem(String fromUri) {
        return cacheMap != null ? cacheMap.containsItem(fromUri) : false;
    }

    public final boolean isCached(String fromUri) {
        return cacheMap != null ? cacheMap.isCached(fromUri) : false;
    }

    public final void setItemFlag(String fromUri, boolean flag) {
        if (cacheMap != null) {
            cacheMap.setFlag(fromUri, flag);
        }
    }

    public final void setItemProgress(String fromUri, int progress) {
        if (cacheMap != null) {
            cacheMap.setProgress(fromUri, progress);
        }
    }

    public final void setItemStatus(String fromUri, CacheItem.CacheStatus status) {
        if (cacheMap != null) {
            cacheMap.setStatus(fromUri, status);
        }

    }

    public final void setItemProgressStatus(String fromUri, int progress, CacheItem.CacheStatus status) {
        if (cacheMap != null) {
            cacheMap.setProgressStatus(fromUri, progress, status);
        }
    }

    public final String getItemPath(String fromUri) {
        return cacheMap != null ? cacheMap.getPath(fromUri) : "";
    }

    public final String getItemFileName(String fromUri) {
        return cacheMap != null ? cacheMap.getFileName(fromUri) : "";
    }

    /**
     * Receives FileDownloader broadcasts. A result changes the current map only if it is tagged
     * with currentFileName or the map already holds its URI.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String fileName = intent.getStringExtra("com.dormevel.com.extra.AUDIO_CACHE_FILENAME");
            // Example: a download starts while currentFileName is "a", and the file is then
            // switched to "b". On DOWNLOADED isCurrentFile is false, the current map is updated
            // only if it holds the URI, and the result is forwarded to AudioCacheUpdater for "a".
            // A missing tag also gives false.
            boolean isCurrentFile = fileName != null && fileName.equals(currentFileName);
            String fromUri;
            String toPath;

            if ("com.dormevel.com.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                fromUri = intent.getStringExtra("com.dormevel.com.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrentFile || cacheMap.containsItem(fromUri)) {
                        toPath = intent.getStringExtra("com.dormevel.com.extra.TO_PATH");
                        cacheMap.setStatus(fromUri, CacheItem.CacheStatus.DOWNLOADING);
                        // Marks the URI as pending so that its later outcome decides whether to
                        // lower the counter. The DOWNLOADING branch has no return; the checks
                        // below simply do not match.
                        addPendingDownload(fromUri);

                        Intent downloading = new Intent();
                        downloading.setAction("com.dormevel.com.AudioCache.broadcast.DOWNLOADING");
                        downloading.addCategory("android.intent.category.DEFAULT");
                        downloading.putExtra("com.dormevel.com.extra.FROM_URI", fromUri);
                        downloading.putExtra("com.dormevel.com.extra.TO_PATH", toPath);
                        localBroadcastManager.sendBroadcast(downloading);
                    }
                }
            }

            if ("com.dormevel.com.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                fromUri = intent.getStringExtra("com.dormevel.com.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    boolean shouldDecrement = false;
                    if (isCurrentFile || cacheMap.containsItem(fromUri)) {
                        toPath = intent.getStringExtra("com.dormevel.com.extra.TO_PATH");
                        // Sets the flag that deleteCachedFile clears, then marks the item
                        // DOWNLOADED; each call fires statusListener.
                        cacheMap.setFlag(fromUri, true);
                        cacheMap.setStatus(fromUri, CacheItem.CacheStatus.DOWNLOADED);
                        boolean autoplay = intent.getBooleanExtra("com.dormevel.com.extra.AUTOPLAY", false);

                        if (autoplay) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.dormevel.com.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException ignored) {
                                }
                            }
                        }

                        // Evaluated before removePendingDownload, because the removal would make
                        // isPendingDownload return false.
                        shouldDecrement = isCurrentFile || isPendingDownload(fromUri);
                        removePendingDownload(AudioCacheService.this, fromUri);
                        broadcastDownloaded(fromUri, toPath);
                        if (shouldDecrement) {
                            decrementActiveDownloads(AudioCacheService.this);
                        }
                    }

                    // Any result tagged for another cache file goes to AudioCacheUpdater, whether
                    // or not the current map also took it. startUpdate ignores a missing tag, an
                    // empty URI or an empty path.
                    if (!isCurrentFile) {
                        toPath = intent.getStringExtra("com.dormevel.com.extra.TO_PATH");
                        startUpdate(AudioCacheService.this, fileName, fromUri, toPath, intent);
                        return;
                    }
                }

                return;
            }

            if ("com.dormevel.com.FileDownloader.broadcast.PROGRESS".equals(action)) {
                fromUri = intent.getStringExtra("com.dormevel.com.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (isCurrentFile || cacheMap.containsItem(fromUri))) {
                    long progress = intent.getLongExtra("com.dormevel.com.extra.PROGRESS_BYTES", 0L);
                    long total = intent.getLongExtra("com.dormevel.com.extra.TOTAL_BYTES", 0L);
                    toPath = intent.getStringExtra("com.dormevel.com.extra.TO_PATH");
                    // The notification shows only the last segment of the destination path.
                    String filename = toPath != null ? getFileName(toPath) : "";
                    // Posting under the foreground notification id replaces that notification's
                    // content in place. A TOTAL_BYTES extra that is missing gives 0 for both
                    // casts.
                    Notification notification = getProgressNotificationBuilder().setContentText(filename).setProgress((int)total, (int)progress, false).build();
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }

                return;
            }

            if ("com.dormevel.com.FileDownloader.broadcast.CANCELLED".equals(action)) {
                fromUri = intent.getStringExtra("com.dormevel.com.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (isCurrentFile || cacheMap.containsItem(fromUri))) {
                    // The item is marked CANCELLED in any case. The counter is lowered only for
                    // downloads that were counted, meaning those of the current file or still
                    // pending.
                    cacheMap.setStatus(fromUri, CacheItem.CacheStatus.CANCELLED);
                    if (isCurrentFile || isPendingDownload(fromUri)) {
                        removePendingDownload(AudioCacheService.this, fromUri);
                        decrementActiveDownloads(AudioCacheService.this);
                    }
                }

                return;
            }

            if ("com.dormevel.com.FileDownloader.broadcast.ERROR".equals(action)) {
                fromUri = intent.getStringExtra("com.dormevel.com.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (isCurrentFile || cacheMap.containsItem(fromUri))) {
                    cacheMap.setStatus(fromUri, CacheItem.CacheStatus.ERROR);
                    String errorMessage = intent.getStringExtra("com.dormevel.com.extra.ERROR_MESSAGE");
                    // Forwards the downloader's own message when it has one; otherwise a generic
                    // ERROR with an empty FILE extra is sent.
                    if (errorMessage != null && errorMessage.length() > 0) {
                        broadcastErrorMessage(fromUri, errorMessage);
                    }
                    else {
                        broadcastError();
                    }

                    if (isCurrentFile || isPendingDownload(fromUri)) {
                        removePendingDownload(AudioCacheService.this, fromUri);
                        decrementActiveDownloads(AudioCacheService.this);
                    }
                }

                return;
            }
        }
    }

    /**
     * Each broadcast method sends only through LocalBroadcastManager, with the DEFAULT category
     * that receivers' filters need.
     */
    final void broadcastDownloaded(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.dormevel.com.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.dormevel.com.extra.FROM_URI", fromUri);
        intent.putExtra("com.dormevel.com.extra.TO_PATH", toPath);

        localBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastAlreadyInCache(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.dormevel.com.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.dormevel.com.extra.FROM_URI", fromUri);
        intent.putExtra("com.dormevel.com.extra.TO_PATH", toPath);

        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastLoaded(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.dormevel.com.AudioCache.broadcast.LOADED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.dormevel.com.extra.FILENAME", fileName);

        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.dormevel.com.AudioCache.broadcast.CANCELLED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.dormevel.com.extra.FILENAME", fileName);

        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.dormevel.com.AudioCache.broadcast.DELETED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.dormevel.com.extra.FROM_URI", fromUri);
        intent.putExtra("com.dormevel.com.extra.TO_PATH", toPath);

        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * The FILE extra is empty, so listeners cannot tell which item or file failed.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.dormevel.com.AudioCache.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.dormevel.com.extra.FILE", "");

        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Every caller in this class passes an item's source URI as the FILE extra.
     */
    final void broadcastErrorMessage(String fileName, String errorMessage) {
        Intent intent = new Intent();
        intent.setAction("com.dormevel.com.AudioCache.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.dormevel.com.extra.ERROR_MESSAGE", errorMessage);
        intent.putExtra("com.dormevel.com.extra.FILE", fileName);

        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Receives AudioCacheSaver broadcasts. Only the save tracked in savingFileName is handled.
     * Each of the three outcomes clears that name and then starts the deferred load, if any.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String fileName;
            if ("com.dormevel.com.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                fileName = intent.getStringExtra("com.dormevel.com.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    // Stamped with the time the save started, which the saver hands back, so a
                    // change made while it ran still needs a save; needsSave compares
                    // statusChangeTime against it.
                    savedTime = intent.getLongExtra("com.dormevel.com.extra.TIMESTAMP", System.currentTimeMillis());
                    Intent cacheSaved = new Intent();
                    cacheSaved.setAction("com.dormevel.com.AudioCache.broadcast.SAVED");
                    cacheSaved.addCategory("android.intent.category.DEFAULT");
                    cacheSaved.putExtra("com.dormevel.com.extra.FILENAME", fileName);
                    localBroadcastManager.sendBroadcast(cacheSaved);
                    // Cleared before the deferred load, so a following save of the same name is no
                    // longer refused.
                    savingFileName = "";
                    if (pendingLoadFileName != null && pendingLoadFileName.length() > 0) {
                        // loadCache clears the pending name itself when it starts it. The next
                        // line also clears it when loadCache refuses because that name is already
                        // loading.
                        loadCache(pendingLoadFileName);
                        pendingLoadFileName = "";
                    }
                }
            }
            else if ("com.dormevel.com.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                fileName = intent.getStringExtra("com.dormevel.com.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    broadcastCancelled(fileName);
                    savingFileName = "";
                    if (pendingLoadFileName != null && pendingLoadFileName.length() > 0) {
                        loadCache(pendingLoadFileName);
                        pendingLoadFileName = "";
                    }
                }
            }
            else if ("com.dormevel.com.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                fileName = intent.getStringExtra("com.dormevel.com.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    broadcastError();
                    savingFileName = "";
                    if (pendingLoadFileName != null && pendingLoadFileName.length() > 0) {
                        loadCache(pendingLoadFileName);
                        pendingLoadFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Receives AudioCacheLoader broadcasts. MERGE_AND_DELETE marks a load of another cache file
     * whose items are folded into the current one; plain loads are applied only to the current
     * file.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String fileName;
            if ("com.dormevel.com.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                fileName = intent.getStringExtra("com.dormevel.com.extra.FILENAME");
                if (fileName != null && fileName.length() > 0) {
                    boolean mergeAndDelete = intent.getBooleanExtra("com.dormevel.com.extra.MERGE_AND_DELETE", false);
                    if (mergeAndDelete) {
                        // Example: current file "a", loaded file "old". The current items are
                        // merged into the map of "old", which becomes current and is registered as
                        // "a"; "old" is deleted and marked not found. The stamp makes needsSave
                        // true, so the merged map is saved later.
                        if (AudioCacheService.mergeAndDelete(AudioCacheService.this, fileName)) {
                            statusChangeTime = System.currentTimeMillis();
                            broadcastLoaded(fileName);
                        }
                    }
                    else if (fileName.equals(currentFileName)) {
                        switchToFile(fileName, true);
                        if (fileName.equals(pendingLoadFileName)) {
                            pendingLoadFileName = "";
                        }

                        // The stamp marks the merged result as unsaved, so the next saveIfChanged
                        // writes it.
                        statusChangeTime = System.currentTimeMillis();
                        broadcastLoaded(fileName);
                        loadingFileName = "";
                    }

                    // A merge, or a load that ends after the current file changed, ends the load
                    // of that file too.
                    if (fileName.equals(loadingFileName)) {
                        loadingFileName = "";
                    }
                }
            }
            else if ("com.dormevel.com.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                fileName = intent.getStringExtra("com.dormevel.com.extra.FILENAME");
                if (fileName != null && fileName.equals(loadingFileName)) {
                    broadcastCancelled(fileName);
                    loadingFileName = "";
                }
            }
            else if ("com.dormevel.com.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                fileName = intent.getStringExtra("com.dormevel.com.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.dormevel.com.extra.MERGE_AND_DELETE", false);
                // In merge mode a missing file is only recorded in preferences, and
                // loadingFileName is not touched. An ERROR in merge mode is ignored completely.
                if (mergeAndDelete) {
                    markFileNotFound(AudioCacheService.this, fileName);
                }
                else if (fileName != null && fileName.equals(loadingFileName)) {
                    broadcastError();
                    loadingFileName = "";
                }
            }
            else if ("com.dormevel.com.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                fileName = intent.getStringExtra("com.dormevel.com.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.dormevel.com.extra.MERGE_AND_DELETE", false);
                if (!mergeAndDelete && fileName != null && fileName.equals(loadingFileName)) {
                    broadcastError();
                    loadingFileName = "";
                }
            }
        }
    }

    /**
     * Writes "notfound_" plus the file name as true to the private preference file
     * "AudioCacheService". apply writes asynchronously, and an empty name writes nothing.
     */
    private static void markFileNotFound(Context context, String fileName) {
        if (fileName != null && fileName.length() > 0) {
            SharedPreferences preferences = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + fileName, true);
                    editor.apply();
                }
            }
        }
    }

    // Merges the loaded cache of another file into the current one and deletes that file.
    private static boolean mergeAndDelete(AudioCacheService service, String fileName) {
        // Returns true only when the name differs from currentFileName and has a registered map.
        // The loaded map takes over as service.cacheMap under the current name; its own file and
        // registry entry are removed.
        if (fileName != null && fileName.length() > 0) {
            if (!fileName.equals(service.currentFileName)) {
                AudioCacheMap cache = getCacheMap(fileName);
                if (cache != null) {
                    if (cache != null) {
                        cache.deleteListener = service.deleteListener;
                        cache.statusListener = service.statusListener;
                        // The map that was current is merged into the loaded one, not the other
                        // way round. Skipped when both are the same object or nothing is current.
                        if (cache != service.cacheMap && service.cacheMap != null) {
                            cache.mergeFrom(service.cacheMap);
                        }

                        service.cacheMap = cache;
                        registerCache(service.currentFileName, service.cacheMap);
                    }

                    // getFileStreamPath resolves the name inside the app's private files
                    // directory. The deletion runs in the background and its result is not used.
                    File file = service.getFileStreamPath(fileName);
                    String path = file.getAbsolutePath();
                    if (file.exists()) {
                        (new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                            @Override
                            public final void onResult(boolean success) {
                            }
                        })).execute(new String[]{path});
                    }

                    markFileNotFound(service, fileName);
                    if (fileName != null && fileName.length() > 0 && cacheMaps != null) {
                        cacheMaps.remove(fileName);
                    }

                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Receives AudioCacheUpdater broadcasts, whose KEY extra holds the source URI placed there by
     * startUpdate. Only SAVED broadcasts DOWNLOADED; every outcome lowers the counter only when
     * the URI is still pending.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String fromUri;
            if ("com.dormevel.com.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                fromUri = intent.getStringExtra("com.dormevel.com.extra.KEY");
                if (fromUri != null && fromUri.length() > 0) {
                    String toPath = intent.getStringExtra("com.dormevel.com.extra.PATH");
                    boolean autoplay = intent.getBooleanExtra("com.dormevel.com.extra.AUTOPLAY", false);
                    if (autoplay) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.dormevel.com.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException ignored) {
                            }
                        }
                    }

                    // A pending URI is removed and its count lowered after the DOWNLOADED
                    // broadcast; a URI that is not pending gets only the broadcast.
                    if (isPendingDownload(fromUri)) {
                        removePendingDownload(AudioCacheService.this, fromUri);
                        broadcastDownloaded(fromUri, toPath);
                        decrementActiveDownloads(AudioCacheService.this);
                        return;
                    }

                    broadcastDownloaded(fromUri, toPath);
                }

            }
            else if ("com.dormevel.com.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                fromUri = intent.getStringExtra("com.dormevel.com.extra.KEY");
                if (fromUri != null && fromUri.length() > 0 && isPendingDownload(fromUri)) {
                    removePendingDownload(AudioCacheService.this, fromUri);
                    decrementActiveDownloads(AudioCacheService.this);
                }
            }
            else if ("com.dormevel.com.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                fromUri = intent.getStringExtra("com.dormevel.com.extra.KEY");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isPendingDownload(fromUri)) {
                        removePendingDownload(AudioCacheService.this, fromUri);
                        decrementActiveDownloads(AudioCacheService.this);
                    }
                }
            }
        }
    }

    /**
     * Resets the set to null once it empties, so the next addPendingDownload creates a fresh one.
     */
    private static void removePendingDownload(AudioCacheService service, String fromUri) {
        if (service.pendingDownloads != null) {
            service.pendingDownloads.remove(fromUri);
            if (service.pendingDownloads.isEmpty()) {
                service.pendingDownloads = null;
            }
        }
    }

    /**
     * Example: with two downloads counted, the first outcome gives 1 and foreground mode stays;
     * the second gives 0, which saves the cache if it changed and removes the notification. A
     * decrement from 0 is clamped back to 0 and repeats the save and stop.
     */
    private static void decrementActiveDownloads(AudioCacheService service) {
        --service.activeDownloadCount;
        if (service.activeDownloadCount <= 0) {
            service.activeDownloadCount = 0;
            service.saveIfChanged();
            service.stopForeground(true);
        }
    }

    /**
     * Needs a non-empty file name, URI and path; otherwise nothing starts. All of the downloader's
     * extras, such as AUTOPLAY and AUTOPLAY_INTENT, are copied first, and then the three tag
     * extras are set on top of them.
     */
    private static void startUpdate(AudioCacheService service, String fileName, String fromUri, String toPath, Intent intent) {
        if (fileName != null && !fileName.isEmpty()) {
            if (fromUri != null && !fromUri.isEmpty()) {
                if (toPath != null && !toPath.isEmpty()) {
                    Intent updateIntent = new Intent("com.dormevel.com.AudioCacheUpdater.action.SET_DOWNLOADED", null, service.getApplicationContext(), AudioCacheUpdater.class);
                    if (intent != null) {
                        updateIntent.putExtras(intent.getExtras());
                    }

                    updateIntent.putExtra("com.dormevel.com.extra.AUDIO_CACHE_FILENAME", fileName);
                    updateIntent.putExtra("com.dormevel.com.extra.KEY", fromUri);
                    updateIntent.putExtra("com.dormevel.com.extra.PATH", toPath);
                    ContextCompat.startForegroundService(service, updateIntent);
                }
            }
        }
    }

    /**
     * Cuts at the last '/' and uses the last '\\' only when there is no slash. Example:
     * "/d/song.mp3" gives "song.mp3", "a\\b.ogg" gives "b.ogg", a bare "song" comes back
     * unchanged, and "dir/" gives "".
     */
    private static String getFileName(String path) {
        if (path == null) {
            return "";
        }
        else {
            int ix = path.lastIndexOf('/');
            if (ix < 0) {
                ix = path.lastIndexOf('\\');
            }

            if (ix >= 0) {
                ++ix;
                return path.substring(ix);
            }
            else {
                return path;
            }
        }
    }

    /**
     * Declared after cacheMap, so field initialization sets it later than that map; onCreate,
     * switchToFile and mergeAndDelete attach it to each map explicitly.
     */
    private StatusListener statusListener = new AudioCacheManager.StatusListener() {
        @Override
        public final void onStatusChanged(String fromUri, CacheItem.CacheStatus status) {
            // The stamp is taken before broadcasting, so needsSave already reports this change to
            // any code that reacts to the broadcast.
            statusChangeTime = System.currentTimeMillis();
            Intent intent = new Intent();
            intent.setAction("com.dormevel.com.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory("android.intent.category.DEFAULT");
            // STATUS carries the enum constant's name, and FILE carries the item's source URI.
            intent.putExtra("com.dormevel.com.extra.STATUS", status.name());
            intent.putExtra("com.dormevel.com.extra.FILE", fromUri);
            localBroadcastManager.sendBroadcast(intent);
            if (listener != null) {
                listener.onStatusChanged(fromUri, status);
            }

        }
    };
}
