/*
 * Drives AudioCacheService and the FileDownloader, AudioCacheLoader, AudioCacheSaver and
 * AudioCacheUpdater services through Robolectric against a local HTTP server, then checks the
 * broadcasts, files and cache items each job leaves behind. Tests queue work with startService.
 * deliver() hands every queued intent to one instance per service class, kept in services. await()
 * repeats delivery and main-looper idling until a matching broadcast lands in got. Named pipes and
 * a latch on /slow paths hold workers in the middle of a job, so a cancel can arrive at a known
 * point. tearDown releases the latch, stops the server and destroys every service still
 * registered.
 */
package com.dormevel.com;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

/**
 * Runs each audio cache job as the app does: intents that services start are delivered to the
 * named service, broadcasts reach their receivers on the main looper.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
    /**
     * Package prefix shared by every action, broadcast and extra name used in these tests.
     */
    private static final String P = "com.dormevel.com.";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Broadcasts received but not yet claimed. await removes each one it returns, so later asserts
     * on got see only the unclaimed remainder.
     */
    private final List<Intent> got = new ArrayList<>();
    /**
     * One running instance per class name. deliver reuses an entry instead of creating a second
     * instance, and cancel removes the entry once it destroys the service.
     */
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    /**
     * Counted down only in cancelStopsRunningDownload or tearDown. Until then the server handler
     * for any /slow path blocks.
     */
    private final CountDownLatch slow = new CountDownLatch(1);
    /**
     * Runs on the main looper, so entries appear in got only while await idles it.
     */
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            got.add(intent);
        }
    };
    /**
     * The instance created in setUp. savedCacheLoadsInNewServiceInstance replaces it after a
     * restart.
     */
    private AudioCacheService svc;
    private HttpServer server;
    /**
     * Shared counter for deliveries to all services, so the first delivered intent gets start id
     * 1.
     */
    private int startId;

    @Before
    public void setUp() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        IntentFilter filter = new IntentFilter();
        // Registers every broadcast the tests wait for, so none is dropped before await looks for
        // it.
        for (String action : ("DOWNLOADING DOWNLOADED ALREADY_IN_CACHE ERROR DELETED SAVED LOADED CANCELLED STATUS_CHANGE").split(" ")) {
            filter.addAction(P + "AudioCache.broadcast." + action);
        }
        for (String action : ("FileDownloader.broadcast.PROGRESS FileDownloader.broadcast.CANCELLED AudioCacheLoader.broadcast.LOADED"
                + " AudioCacheSaver.broadcast.SAVED AudioCacheSaver.broadcast.CANCELLED AudioCacheSaver.broadcast.ERROR AudioCacheUpdater.broadcast.CANCELLED").split(" ")) {
            filter.addAction(P + action);
        }
        // An intent whose categories are not all in the filter does not match, so broadcasts that
        // carry the default category need it listed here.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        svc = newService();

        // Port 0 lets the system pick a free port; url() reads the chosen port back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            try {
                // A request for any path starting with /slow stays open until slow is counted
                // down, which holds the downloader in the middle of the request.
                if (path.startsWith("/slow")) {
                    slow.await();
                }
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            // The body is "bytes of " plus the path: for /song.mp3 that is 9 + 9 = 18 bytes, which
            // the download test checks.
            byte[] body = ("bytes of " + path).getBytes();
            // .html paths are served as text/html so the refused-type test gets an error; every
            // other path is served as audio/mpeg.
            exchange.getResponseHeaders().add("Content-Type", path.endsWith(".html") ? "text/html; charset=utf-8" : "audio/mpeg");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
    }

    @After
    public void tearDown() {
        // Releases any handler still waiting on slow before the server is stopped.
        slow.countDown();
        server.stop(0);
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        // Destroys the services still registered; those removed by cancel were already destroyed
        // there.
        for (ServiceController<? extends Service> controller : services.values()) {
            controller.destroy();
        }
    }

    /**
     * Registering the controller under the class name makes deliver send AudioCacheService intents
     * to this same instance.
     */
    private AudioCacheService newService() {
        ServiceController<AudioCacheService> controller = Robolectric.buildService(AudioCacheService.class).create();
        services.put(AudioCacheService.class.getName(), controller);
        return controller.get();
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /**
     * Only queues the intent with one string extra; nothing runs until deliver or await.
     */
    private void start(String action, String extra, String value) {
        app.startService(new Intent(P + "AudioCache.action." + action).setClass(app, AudioCacheService.class).putExtra(P + "extra." + extra, value));
    }

    /** Hands each started intent to the running instance of its service, creating it first. */
    @SuppressWarnings("unchecked")
    private void deliver() throws Exception {
        // Takes Robolectric's record of started services in order. Intents started by the services
        // while they are being delivered to are picked up by the same loop.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            String name = intent.getComponent().getClassName();
            // The first intent for a class builds and creates its service with that intent; later
            // intents reuse the instance.
            if (!services.containsKey(name)) {
                services.put(name, Robolectric.buildService((Class<? extends Service>) Class.forName(name), intent).create());
            }
            services.get(name).get().onStartCommand(intent, 0, ++startId);
        }
    }

    /** Delivers started intents and idles the main looper until the broadcast arrives. */
    private Intent await(String action) throws Exception {
        // Polls for up to 10 s, sleeping 5 ms between rounds so background workers can make
        // progress. Each round delivers first, then idles so queued broadcasts reach the receiver.
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(5)) {
            deliver();
            shadowOf(Looper.getMainLooper()).idle();
            // Matches on the full action only, so other broadcasts stay in got for later calls.
            // Removing inside the loop is fine because the method returns at once.
            for (Intent intent : got) {
                if (intent.getAction().equals(P + action)) {
                    got.remove(intent);
                    return intent;
                }
            }
        }
        throw new AssertionError("no " + action);
    }

    /** Waits until the named IntentService's worker is opening a file to write. */
    private void awaitOpeningToWrite(String service) throws InterruptedException {
        // Polls the stacks of all threads for up to 1000 rounds of 10 ms. A worker that is opening
        // a pipe for writing stays in FileOutputStream.open until a reader opens the pipe.
        for (int i = 0; i < 1000; i++, Thread.sleep(10)) {
            for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
                if (thread.getKey().getName().equals("IntentService[" + service + "]")
                        && Arrays.toString(thread.getValue()).contains("FileOutputStream.open")) {
                    return;
                }
            }
        }
        throw new AssertionError(service + " opens nothing to write");
    }

    /** Sends the service's CANCEL; its stopSelf then has the system destroy the service. */
    private void cancel(Class<? extends Service> service) throws Exception {
        // The CANCEL action name is the service's class name followed by .action.CANCEL.
        app.startService(new Intent(service.getName() + ".action.CANCEL").setClass(app, service));
        deliver();
        // With the entry removed, the next intent for this class builds a fresh instance.
        services.remove(service.getName()).destroy();
    }

    /**
     * Opening the pipe for reading lets a writer blocked in open go on. Reading to the end
     * consumes everything it writes until it closes.
     */
    private static void drain(File pipe) throws Exception {
        try (InputStream in = new FileInputStream(pipe)) {
            in.transferTo(OutputStream.nullOutputStream());
        }
    }

    /**
     * True once any notification has been posted through the NotificationManager.
     */
    private boolean notificationShown() {
        return !shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().isEmpty();
    }

    @Test
    public void downloadCachesServerBytesThenReportsAlreadyInCache() throws Exception {
        String uri = url("/song.mp3");
        // The autoplay PendingIntent sends a plain "play" broadcast, which is checked below.
        PendingIntent play = PendingIntent.getBroadcast(app, 0, new Intent("play"), PendingIntent.FLAG_IMMUTABLE);
        app.startService(new Intent(P + "AudioCache.action.DOWNLOAD").setClass(app, AudioCacheService.class)
                .putExtra(P + "extra.FROM_URI", uri).putExtra(P + "extra.AUTOPLAY", true).putExtra(P + "extra.AUTOPLAY_INTENT", play));
        Intent downloaded = await("AudioCache.broadcast.DOWNLOADED");
        String path = downloaded.getStringExtra(P + "extra.TO_PATH");
        assertEquals(uri, downloaded.getStringExtra(P + "extra.FROM_URI"));
        assertEquals("bytes of /song.mp3", new String(Files.readAllBytes(new File(path).toPath())));
        // 18 is the length of "bytes of /song.mp3". PROGRESS arrived before DOWNLOADED but stays
        // in got until it is claimed here.
        assertEquals(18, await("FileDownloader.broadcast.PROGRESS").getLongExtra(P + "extra.TOTAL_BYTES", 0));
        assertTrue(svc.isCached(uri));
        assertEquals(CacheItem.CacheStatus.DOWNLOADED, svc.getCacheItem(uri).status);
        // With AUTOPLAY set, the "play" broadcast is the first one the application sent.
        assertEquals("play", shadowOf(app).getBroadcastIntents().get(0).getAction());
        assertFalse(notificationShown());

        // A second request for the same URI finds the finished file and reports its existing path
        // instead of downloading again.
        start("DOWNLOAD", "FROM_URI", uri);
        assertEquals(path, await("AudioCache.broadcast.ALREADY_IN_CACHE").getStringExtra(P + "extra.TO_PATH"));
        assertFalse(notificationShown());
    }

    @Test
    public void missingCacheFileAndRefusedTypeEndInError() throws Exception {
        // A cache file that was never written ends in ERROR.
        start("LOAD_CACHE", "FILENAME", "missing");
        await("AudioCache.broadcast.ERROR");

        String uri = url("/page.html");
        start("DOWNLOAD", "FROM_URI", uri);
        Intent error = await("AudioCache.broadcast.ERROR");
        assertEquals(uri, error.getStringExtra(P + "extra.FILE"));
        // The error message names the content type that was served.
        assertTrue(error.getStringExtra(P + "extra.ERROR_MESSAGE").contains("text/html"));
        assertEquals(CacheItem.CacheStatus.ERROR, svc.getCacheItem(uri).status);
        // A refused download must leave no file at the item's path.
        assertFalse(new File(svc.getItemPath(uri)).exists());
    }

    @Test
    public void fileUriIsCopiedThenDeleted() throws Exception {
        // A file: URI is read from disk instead of from the server.
        File source = new File(app.getCacheDir(), "local.ogg");
        Files.write(source.toPath(), "local".getBytes());
        String uri = Uri.fromFile(source).toString();
        start("DOWNLOAD", "FROM_URI", uri);
        String path = await("AudioCache.broadcast.DOWNLOADED").getStringExtra(P + "extra.TO_PATH");
        assertEquals("local", new String(Files.readAllBytes(new File(path).toPath())));

        start("DELETE", "FROM_URI", uri);
        assertEquals(path, await("AudioCache.broadcast.DELETED").getStringExtra(P + "extra.TO_PATH"));
        assertFalse(new File(path).exists());
        assertFalse(svc.isCached(uri));
    }

    @Test
    public void savedCacheLoadsInNewServiceInstance() throws Exception {
        // Puts item "u" with progress 7 and status DOWNLOADED into the current map before the
        // save.
        svc.setItemFlag("u", true);
        svc.setItemProgressStatus("u", 7, CacheItem.CacheStatus.DOWNLOADED);
        start("SAVE_CACHE", "FILENAME", "saved");
        assertEquals("saved", await("AudioCache.broadcast.SAVED").getStringExtra(P + "extra.FILENAME"));

        // Destroys the first instance so the next one starts without its state.
        services.remove(AudioCacheService.class.getName()).destroy();
        AudioCacheService.registerCache("saved", null); // a new process starts with no maps
        svc = newService();
        // Because no map is registered for "saved", switching to it starts a load from disk.
        svc.switchToFile("saved", false);
        await("AudioCache.broadcast.LOADED");
        assertTrue(svc.isCached("u"));
        assertEquals(7, svc.getCacheItem("u").progress);
    }

    @Test
    public void saverCancelSavesNothingAndSaverKeepsWorking() throws Exception {
        // A map is registered under kept.cache, so saving it would create that file.
        AudioCacheService.registerCache("kept.cache", new AudioCacheMap());
        Intent cancel = new Intent(P + "AudioCacheSaver.action.CANCEL").setClass(app, AudioCacheSaver.class);
        // The saver gets two CANCELs, one naming kept.cache and one with no filename, before the
        // SAVE_CACHE is delivered.
        app.startService(new Intent(cancel).putExtra(P + "extra.FILENAME", "kept.cache"));
        app.startService(cancel);
        start("SAVE_CACHE", "FILENAME", "saved");
        await("AudioCache.broadcast.SAVED");
        // After AudioCache's SAVED is claimed, exactly one broadcast remains and it also names
        // "saved". Neither cancel produced a broadcast of its own.
        assertEquals(1, got.size());
        assertEquals("saved", got.get(0).getStringExtra(P + "extra.FILENAME"));
        assertFalse(app.getFileStreamPath("kept.cache").exists());
    }

    @Test
    public void changeWhileSavingStillNeedsSave() throws Exception {
        // "u" changes before the save starts and "v" changes after the saver is started.
        svc.setItemStatus("u", CacheItem.CacheStatus.DOWNLOADED);
        start("SAVE_CACHE", "FILENAME", "saved");
        deliver(); // the saver is started, and has not run yet
        Thread.sleep(5);
        svc.setItemStatus("v", CacheItem.CacheStatus.DOWNLOADED);
        await("AudioCache.broadcast.SAVED");
        // With ONLY_IF_CHANGED the save still has to run and broadcast, because "v" changed after
        // the first save was started.
        app.startService(new Intent(P + "AudioCache.action.SAVE_CACHE").setClass(app, AudioCacheService.class)
                .putExtra(P + "extra.FILENAME", "saved").putExtra(P + "extra.ONLY_IF_CHANGED", true));
        await("AudioCache.broadcast.SAVED");
    }

    @Test
    public void cancelDuringLoadOrSaveIsReportedAsCancelled() throws Exception {
        byte[] empty = new byte[4]; // a map file with no entries
        // A named pipe as the cache file holds each worker in its load or its save.
        File pipe = app.getFileStreamPath("held");
        // mkfifo exits with 0 only when it has created the pipe.
        assertEquals(0, new ProcessBuilder("mkfifo", pipe.getPath()).start().waitFor());
        // This update reads the held file, records "u" as downloaded at /u.mp3, and then writes
        // the file back.
        Intent update = new Intent(P + "AudioCacheUpdater.action.SET_DOWNLOADED").setClass(app, AudioCacheUpdater.class)
                .putExtra(P + "extra.AUDIO_CACHE_FILENAME", "held").putExtra(P + "extra.KEY", "u").putExtra(P + "extra.PATH", "/u.mp3");

        app.startService(update);
        deliver();
        // Opening a pipe for writing blocks until the load opens it for reading, so the cancel
        // below arrives while the load waits for data.
        try (OutputStream out = new FileOutputStream(pipe)) {
            // Opened: the load is running.
            cancel(AudioCacheUpdater.class);
            // Writing the bytes lets the blocked load finish reading, notice the cancel and report
            // it.
            out.write(empty);
        }
        assertEquals("u", await("AudioCacheUpdater.broadcast.CANCELLED").getStringExtra(P + "extra.KEY"));

        // Second round: the data is written at once, so the cancel arrives during the save instead
        // of the load.
        app.startService(update);
        deliver();
        try (OutputStream out = new FileOutputStream(pipe)) {
            out.write(empty);
        }
        // The updater is now blocked opening the pipe for its save.
        awaitOpeningToWrite("AudioCacheUpdater");
        cancel(AudioCacheUpdater.class);
        // Draining lets that open succeed and the write finish; the cancel is still reported with
        // the key.
        drain(pipe);
        assertEquals("u", await("AudioCacheUpdater.broadcast.CANCELLED").getStringExtra(P + "extra.KEY"));

        // The same two holds, applied to the loader and the saver, are reported as AudioCache
        // CANCELLED with the filename.
        start("LOAD_CACHE", "FILENAME", "held");
        deliver();
        try (OutputStream out = new FileOutputStream(pipe)) {
            cancel(AudioCacheLoader.class);
            out.write(empty);
        }
        assertEquals("held", await("AudioCache.broadcast.CANCELLED").getStringExtra(P + "extra.FILENAME"));

        start("SAVE_CACHE", "FILENAME", "held");
        deliver();
        awaitOpeningToWrite("AudioCacheSaver");
        cancel(AudioCacheSaver.class);
        drain(pipe);
        assertEquals("held", await("AudioCache.broadcast.CANCELLED").getStringExtra(P + "extra.FILENAME"));
    }

    @Test
    public void loadEndingAfterCurrentFileChangedLeavesNextLoadOfItRunning() throws Exception {
        // Writes an empty map to file "a" so loading it succeeds. "b" is only registered in
        // memory, so switching to it needs no load.
        new AudioCacheMap().save(app, "a", new DefaultCancelToken());
        AudioCacheService.registerCache("b", new AudioCacheMap());
        svc.switchToFile("a", false); // starts loading a
        svc.switchToFile("b", false);
        // The load of "a" ends after "b" has become current.
        await("AudioCacheLoader.broadcast.LOADED");
        svc.switchToFile("a", false);
        // The explicit LOAD_CACHE of "a" must still end in AudioCache LOADED naming "a".
        start("LOAD_CACHE", "FILENAME", "a");
        assertEquals("a", await("AudioCache.broadcast.LOADED").getStringExtra(P + "extra.FILENAME"));
    }

    @Test
    public void mergeTakesOverCurrentEntriesAndDeletesOtherFile() throws Exception {
        AudioCacheMap other = new AudioCacheMap();
        other.setFlag("old", true);
        other.save(app, "other", new DefaultCancelToken());
        svc.setItemFlag("new", true);
        // Starts the loader directly, asking it to merge the file into the current map and delete
        // the file.
        app.startService(new Intent(app, AudioCacheLoader.class).putExtra(P + "extra.FILENAME", "other").putExtra(P + "extra.MERGE_AND_DELETE", true));
        assertEquals("other", await("AudioCache.broadcast.LOADED").getStringExtra(P + "extra.FILENAME"));
        // The entry from the file and the entry set in the current map are both present.
        assertTrue(svc.isCached("old") && svc.isCached("new"));
        File file = app.getFileStreamPath("other");
        // The file is deleted in the background, so poll for up to 1000 × 10 ms.
        for (int i = 0; file.exists() && i < 1000; i++) {
            Thread.sleep(10);
        }
        assertFalse(file.exists());
        // The merge also records notfound_other as true in the AudioCacheService preferences.
        assertTrue(app.getSharedPreferences("AudioCacheService", 0).getBoolean("notfound_other", false));
    }

    @Test
    public void downloadForFileNoLongerCurrentIsRecordedByUpdater() throws Exception {
        // "first" is current when the download starts, and "second" becomes current before the
        // download ends.
        svc.switchToFile("first", false);
        String uri = url("/later.mp3");
        assertTrue(svc.download(uri));
        svc.switchToFile("second", false);
        String path = await("AudioCache.broadcast.DOWNLOADED").getStringExtra(P + "extra.TO_PATH");

        // Loading first's file shows the finished download was stored there with the broadcast
        // path, while the current map has no item for the URI.
        AudioCacheMap first = new AudioCacheMap();
        first.load(app, "first", new DefaultCancelToken());
        assertTrue(first.isCached(uri));
        assertEquals(path, first.getPath(uri));
        assertFalse(svc.containsCacheItem(uri));
    }

    @Test
    public void cancelStopsRunningDownload() throws Exception {
        String uri = url("/slow.mp3");
        start("DOWNLOAD", "FROM_URI", uri);
        // DOWNLOADING arrives while the server still holds the /slow request.
        await("AudioCache.broadcast.DOWNLOADING");
        cancel(FileDownloader.class);
        // Releasing the latch after the cancel lets the request end. The downloader reports
        // CANCELLED and leaves no file behind.
        slow.countDown();
        await("FileDownloader.broadcast.CANCELLED");
        assertEquals(CacheItem.CacheStatus.CANCELLED, svc.getCacheItem(uri).status);
        assertFalse(new File(svc.getItemPath(uri)).exists());
    }

    @Test
    @SuppressWarnings("unchecked")
    public void boundClientChangesStatusWithBroadcast() throws Exception {
        // The binder returned by onBind gives access to the service as an AudioCacheManager.
        AudioCacheManager manager = ((AudioCacheBinder<AudioCacheManager>) svc.onBind(new Intent(app, AudioCacheService.class))).getService();
        manager.setItemProgressStatus("x", 40, CacheItem.CacheStatus.DOWNLOADING);
        // A change made through the manager is broadcast with the key and the status name.
        Intent change = await("AudioCache.broadcast.STATUS_CHANGE");
        assertEquals("x", change.getStringExtra(P + "extra.FILE"));
        assertEquals("DOWNLOADING", change.getStringExtra(P + "extra.STATUS"));
        assertEquals(40, manager.getCacheItem("x").progress);
    }
}
