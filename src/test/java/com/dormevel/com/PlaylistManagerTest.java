/*
 * Exercises PlaylistManager's load, save, expand and cancel jobs. Each intent goes to a newly
 * built service instance, and results are read from local broadcasts and from readStatus. The
 * current playlist is static state that AudioService.playlist also receives, so setUp clears both
 * before each test. Broadcast and action names use the P prefix and extras use X. next() claims
 * broadcasts strictly in arrival order and checks each against the stored status.
 */
package com.dormevel.com;

import static com.dormevel.com.PlaylistManager.*;
import static com.dormevel.com.PlaylistStatus.*;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Runs each playlist job as the app does: the manager's intents delivered to a new service
 * instance, its broadcasts received through LocalBroadcastManager, its status read back.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Prefix for the actions PlaylistManager accepts and the broadcasts it sends.
     */
    private static final String P = "com.example.audioplayer.Audioplayer_1604927662_205f25e1dd.PlaylistManager.";
    /**
     * Prefix for every extra, which differs from the action prefix.
     */
    private static final String X = "com.example.audioplayer.PlaylistManager.extra.";
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Intent> got = new ArrayList<>();

    @Before
    public void setUp() {
        // Clears the static playlist state left by an earlier test.
        setCurrentPlaylist(null);
        AudioService.playlist = null;
        IntentFilter filter = new IntentFilter();
        // Registers the five outcome broadcasts; the receiver stays registered for the rest of the
        // test.
        for (String b : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_SAVED", "PLAYLIST_EXPANDED", "ERROR"}) {
            filter.addAction(P + "broadcast." + b);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                got.add(intent);
            }
        }, filter);
    }

    private Intent action(String action, String file) {
        return new Intent(P + "action." + action, null, app, PlaylistManager.class)
                .putExtra(X + "FILENAME", file);
    }

    /**
     * startCommand(0, 1) delivers the built intent with start id 1. The returned controller lets a
     * later intent reach the same instance.
     */
    private ServiceController<? extends Service> start(Intent intent) {
        return Robolectric.buildService(PlaylistManager.class, intent)
                .create().startCommand(0, 1);
    }

    /** Waits for the next broadcast and checks its action and, unless null, the status. */
    private Intent next(String action, PlaylistStatus status) throws InterruptedException {
        // Waits up to 500 × 10 ms. If nothing arrived, remove(0) throws and the test fails. Unlike
        // a search by action, this always takes the oldest broadcast.
        for (int i = 0; i < 500 && got.isEmpty(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        Intent intent = got.remove(0);
        assertEquals(P + "broadcast." + action, intent.getAction());
        if (status != null) {
            assertEquals(status, readStatus(app));
        }
        return intent;
    }

    private void write(String file, String text) throws Exception {
        // Mode 0 is private and replaces any existing file.
        try (OutputStream out = app.openFileOutput(file, 0)) {
            out.write(text.getBytes(UTF_8));
        }
    }

    /**
     * Installs a playlist with id "p" and library path "/music/" holding the given tracks.
     */
    private static void setPlaylist(AudioItem... tracks) {
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.playlistId = "p";
        loader.libraryPath = "/music/";
        loader.library.addAll(List.of(tracks));
        setCurrentPlaylist(new Playlist(loader, null));
    }

    /**
     * One line per track, such as "One|/1.mp3||\n" when the description and type are empty.
     */
    private static String tracks() {
        StringBuilder s = new StringBuilder();
        for (AudioItem t : getCurrentPlaylist().library) {
            s.append(t.title).append('|').append(t.location).append('|').append(t.description)
                    .append('|').append(t.trackType).append('\n');
        }
        return s.toString();
    }

    @Test
    public void saveThenLoadGivesBackTheSameTracks() throws Exception {
        setPlaylist(new AudioItem("One", "/music/1.mp3", "First", "music"),
                new AudioItem("Two", "/music/2.mp3", "Second", "speech"));
        String saved = tracks();
        start(action("SAVE", "list"));
        assertEquals("list", next("PLAYLIST_SAVED", SAVED).getStringExtra(X + "FILENAME"));

        // Clearing the playlist makes the check below depend on what LOAD reads from the file.
        setCurrentPlaylist(null);
        start(action("LOAD", "list"));
        Intent loaded = next("PLAYLIST_LOADED", FRESH);
        assertEquals("list", loaded.getStringExtra(X + "FILENAME"));
        assertEquals("p", loaded.getStringExtra(X + "PLAYLIST_ID"));
        assertEquals(saved, tracks());
        // Loading also hands the same playlist object to AudioService.
        assertSame(getCurrentPlaylist(), AudioService.playlist);
    }

    @Test
    public void fileSavedTwoDaysAgoIsStaleButLoadsThroughCreateLoadIntent() throws Exception {
        long saved = System.currentTimeMillis() - 2 * DateUtils.DAY_IN_MILLIS;
        // Tab-separated lines: a playlist header with the save time, an id line, and a track line
        // with title, location, empty description and empty type.
        write("old", "playlist\t" + saved + "\nid\told\ntrack\tOne\t/1.mp3\t\t\n");
        start(action("LOAD", "old"));
        // A plain LOAD refuses the stale file and installs nothing.
        assertEquals("STALE", next("PLAYLIST_NOT_LOADED", STALE).getStringExtra(X + "STATUS"));
        assertNull(getCurrentPlaylist());

        // The intent from createLoadIntent loads the same stale file as FRESH.
        start(createLoadIntent(app, "old"));
        assertEquals("old", next("PLAYLIST_LOADED", FRESH).getStringExtra(X + "PLAYLIST_ID"));
        assertEquals("One|/1.mp3||\n", tracks());
    }

    @Test
    public void missingFileIsNotFoundAndGarbageAnErrorLoading() throws Exception {
        start(createLoadIntent(app, "none"));
        assertEquals("NOT_FOUND", next("PLAYLIST_NOT_LOADED", NOT_FOUND).getStringExtra(X + "STATUS"));

        // A file that exists but lacks the header gives ERROR_LOADING, while a missing file gives
        // NOT_FOUND.
        write("junk", "no playlist\n");
        start(createLoadIntent(app, "junk"));
        assertEquals("ERROR_LOADING", next("PLAYLIST_NOT_LOADED", ERROR_LOADING).getStringExtra(X + "STATUS"));
    }

    @Test
    public void expandAddsTheShippedTracksAndSavesThem() throws Exception {
        setPlaylist(new AudioItem("One", "/music/1.mp3", "First", "music"));
        // The four resource arrays supply files, titles, descriptions and types;
        // SAVE_AFTER_EXPANDING makes a save follow the expand.
        start(action("EXPAND", "list")
                .putExtra(X + "FILES_RES_ID", R.array.playlist_files)
                .putExtra(X + "TITLES_RES_ID", R.array.playlist_titles)
                .putExtra(X + "DESCRIPTIONS_RES_ID", R.array.playlist_descriptions)
                .putExtra(X + "TRACK_TYPES_RES_ID", R.array.playlist_track_types)
                .putExtra(X + "SAVE_AFTER_EXPANDING", true));
        // The status is not checked yet, because the save that follows changes it.
        assertEquals("p", next("PLAYLIST_EXPANDED", null).getStringExtra(X + "PLAYLIST_ID"));
        // The original track comes first, then the two added tracks located under the library path
        // /music/.
        String expanded = "One|/music/1.mp3|First|music\n"
                + "Track 1|/music/track1.mp3|The first track|music\n"
                + "Track 2|/music/track2.mp3|The second track|music\n";
        assertEquals(expanded, tracks());
        assertSame(getCurrentPlaylist(), AudioService.playlist);
        next("PLAYLIST_SAVED", SAVED);

        setCurrentPlaylist(null);
        start(createLoadIntent(app, "list"));
        next("PLAYLIST_LOADED", FRESH);
        assertEquals(expanded, tracks());
    }

    @Test
    public void withoutCurrentPlaylistSaveAndExpandFail() throws Exception {
        // With no current playlist, both jobs broadcast ERROR with their own failure status.
        start(action("SAVE", "list"));
        assertEquals("ERROR_SAVING", next("ERROR", ERROR_SAVING).getStringExtra(X + "STATUS"));
        start(action("EXPAND", "list"));
        assertEquals("ERROR_EXPANDING", next("ERROR", ERROR_EXPANDING).getStringExtra(X + "STATUS"));
    }

    @Test
    public void cancelEndsRunningLoad() throws Exception {
        // A named pipe keeps the load reading until the test writes to it.
        File pipe = app.getFileStreamPath("slow");
        // The files directory may not exist yet, and mkfifo needs it.
        pipe.getParentFile().mkdirs();
        assertEquals(0, new ProcessBuilder("mkfifo", pipe.getPath()).start().waitFor());
        ServiceController<? extends Service> service = start(createLoadIntent(app, "slow"));
        // Opening the pipe for writing blocks until the load opens it for reading.
        try (OutputStream out = new FileOutputStream(pipe)) {
            // Opened: the load is running.
            service.get().onStartCommand(new Intent(P + "action.CANCEL"), 0, 2);
            // A valid header is written after the cancel, yet the load must still end cancelled.
            out.write(("playlist\t" + System.currentTimeMillis() + "\nid\tp\n").getBytes(UTF_8));
        }
        assertEquals("CANCELLED_LOADING", next("ERROR", CANCELLED_LOADING).getStringExtra(X + "STATUS"));
        // A cancelled load installs no playlist.
        assertNull(getCurrentPlaylist());
    }
}
