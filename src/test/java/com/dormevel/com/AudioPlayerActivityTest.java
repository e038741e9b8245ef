/*
 * Launches AudioPlayerActivity on a file URI under Robolectric and checks the title, playback and
 * the Track info dialog. Shadow media player and metadata retriever data are registered by path.
 * await polls a condition while idling the main looper. trackInfo clicks the button and reads the
 * dialog's six fields, each followed by "|". The tests cover a tagged file, a missing file, and a
 * file for which both the player and the retriever throw.
 */
package com.dormevel.com;

import static android.media.MediaMetadataRetriever.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;
import java.io.File;
import java.io.IOException;
import java.util.function.BooleanSupplier;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class AudioPlayerActivityTest {
    @Rule public TemporaryFolder dir = new TemporaryFolder();

    static AudioPlayerActivity launch(Uri data, String title) {
        // The title travels in EXTRA_TITLE; setup() takes the activity through create, start and
        // resume.
        Intent intent = new Intent(Intent.ACTION_VIEW, data).putExtra(Intent.EXTRA_TITLE, title);
        return Robolectric.buildActivity(AudioPlayerActivity.class, intent).setup().get();
    }

    static void await(BooleanSupplier done) throws InterruptedException {
        // Up to 1000 rounds of 10 ms, idling the main looper after each sleep. The final assert
        // makes a timeout fail the test.
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    static View button(AudioPlayerActivity a) {
        return a.findViewById(R.id.track_info_button);
    }

    /** Presses Track info and returns dialog 2's six fields once it shows. */
    static String trackInfo(AudioPlayerActivity a) throws InterruptedException {
        assertTrue(button(a).performClick());
        // Waits until the latest dialog is showing and contains the title field, so an earlier
        // dialog is not read.
        await(() -> ShadowDialog.getLatestDialog().isShowing() && ShadowDialog.getLatestDialog().findViewById(R.id.track_title) != null);
        Dialog d = ShadowDialog.getLatestDialog();
        String s = "";
        for (int id : new int[] {R.id.track_title, R.id.track_artist, R.id.track_album, R.id.track_genre, R.id.track_comment, R.id.track_location}) {
            // Every field gets a trailing "|", e.g. "Song|Artist|Album|Genre||/path|" when the
            // comment is empty.
            s += ((TextView) d.findViewById(id)).getText() + "|";
        }
        return s;
    }

    @Test public void playsTaggedFileAndShowsItsTrackInfoOnce() throws Exception {
        String path = dir.newFile("a.mp3").getPath();
        // The player needs media info registered for the path before it can prepare and play it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo());
        ShadowMediaMetadataRetriever.addMetadata(path, METADATA_KEY_ARTIST, "Artist");
        ShadowMediaMetadataRetriever.addMetadata(path, METADATA_KEY_ALBUM, "Album");
        ShadowMediaMetadataRetriever.addMetadata(path, METADATA_KEY_GENRE, "Genre");
        AudioPlayerActivity a = launch(Uri.fromFile(new File(path)), "Song");

        assertEquals("Song", ((TextView) a.findViewById(R.id.player_title)).getText().toString());
        await(() -> a.loader != null && a.loader.player.isPlaying());
        // No comment tag is set, so the fifth field is empty; the location is the file path.
        String shown = "Song|Artist|Album|Genre||" + path + "|";
        assertEquals(shown, trackInfo(a));

        // Loaded: shown again without a new read, which would now find no file.
        ShadowDialog.getLatestDialog().dismiss();
        assertTrue(new File(path).delete());
        assertEquals(shown, trackInfo(a));
    }

    @Test public void missingFileRecordsNameAndShowsTitleAndLocation() throws Exception {
        String path = new File(dir.getRoot(), "gone.mp3").getPath();
        // With no title extra and no file on disk, the title falls back to the file name
        // "gone.mp3".
        AudioPlayerActivity a = launch(Uri.parse(path), null);

        await(() -> "gone.mp3".equals(a.lastFilename));
        assertEquals("gone.mp3|||||" + path + "|", trackInfo(a));
    }

    @Test public void refusedFileToastsAndTrackInfoWorksAgain() throws Exception {
        String path = dir.newFile("bad.mp3").getPath();
        // Both the player and the metadata read fail for bad.mp3.
        ShadowMediaPlayer.addException(DataSource.toDataSource(path), new IOException());
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(path), new IllegalArgumentException());
        AudioPlayerActivity a = launch(Uri.fromFile(new File(path)), null);
        await(() -> "bad.mp3".equals(a.lastFilename));

        // Each click disables the button until the n-th toast appears and enables it again. The
        // second round shows the button still works after a failure.
        for (int n = 1; n <= 2; n++) {
            assertTrue(button(a).performClick());
            assertFalse(button(a).isEnabled());
            // Copies n into an effectively final variable so the lambda can use it.
            int toasts = n;
            await(() -> ShadowToast.shownToastCount() == toasts);
            assertEquals(a.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
            assertTrue(button(a).isEnabled());
        }
    }
}
