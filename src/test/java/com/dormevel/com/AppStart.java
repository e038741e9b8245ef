/*
 * A Robolectric test that drives the player end to end and prints what it shows instead of
 * asserting. It chooses the file, registers it with the shadow media player and metadata
 * retriever, and launches AudioPlayerActivity with a VIEW intent for the file URI. After an idle
 * wait it prints the title and whether the player is playing. It then clicks the track info
 * button, waits again and prints each field of the newest dialog.
 */
package com.dormevel.com;

import static android.media.MediaMetadataRetriever.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.TextView;
import java.io.File;
import java.nio.file.Files;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * The start: opens the file named by -Daudio.file (or a small one it writes) in the player,
 * presses Track info and prints what the screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    @Test public void start() throws Exception {
        String name = System.getProperty("audio.file");
        // Without the property it writes a three-byte temp file, which is removed when the JVM
        // exits.
        File file = name != null ? new File(name).getAbsoluteFile() : File.createTempFile("start", ".mp3");
        if (name == null) {
            Files.write(file.toPath(), new byte[] {'I', 'D', '3'});
            file.deleteOnExit();
        }
        String path = file.getPath();

        // The media framework here is Robolectric's stand-in: it plays nothing and reads no real
        // tags, so it is handed the file's media info and stand-in tags.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo());
        // Keyed by the same path string the activity is given, so the retriever returns these tags
        // for this file only when the strings match exactly.
        ShadowMediaMetadataRetriever.addMetadata(path, METADATA_KEY_ARTIST, "Stand-in artist");
        ShadowMediaMetadataRetriever.addMetadata(path, METADATA_KEY_ALBUM, "Stand-in album");
        ShadowMediaMetadataRetriever.addMetadata(path, METADATA_KEY_GENRE, "Stand-in genre");

        // setup drives the activity through create, start and resume with the VIEW intent before
        // the test reads its views.
        AudioPlayerActivity player = Robolectric.buildActivity(AudioPlayerActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.fromFile(file))).setup().get();
        idle(1000);
        System.out.println("Title:    " + ((TextView) player.findViewById(R.id.player_title)).getText());
        // Guards against a null loader. The loader and its player field are read directly, so the
        // test has to stay in the activity's package.
        System.out.println("Playing:  " + (player.loader != null && player.loader.player.isPlaying()));

        player.findViewById(R.id.track_info_button).performClick();
        idle(1000);
        // getLatestDialog returns the last dialog shown, so this relies on track info opening its
        // dialog after any other.
        Dialog info = ShadowDialog.getLatestDialog();
        System.out.println("Track info (dialog 2):");
        for (int id : new int[] {R.id.track_title, R.id.track_artist, R.id.track_album,
                R.id.track_genre, R.id.track_comment, R.id.track_location}) {
            System.out.println("  " + ((TextView) info.findViewById(id)).getText());
        }
    }

    /** Lets the player's worker threads finish and their results reach the main thread. */
    static void idle(long ms) throws InterruptedException {
        // The real sleep lets the worker threads finish first. A single idle pass then runs what
        // they posted to the main looper, and anything posted after that pass does not run.
        Thread.sleep(ms);
        shadowOf(Looper.getMainLooper()).idle();
    }
}
