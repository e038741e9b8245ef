/*
 * Opens the file named by the launching intent, shows its title and hands loading to an
 * AudioItemRequest. That request's callback leads to onAudioItemLoaded, which starts playback, or
 * releases the player when the screen is already gone. The Track info button runs readTrackInfo on
 * a background thread while dialog 3 shows progress, and results return on the UI thread. A
 * non-null trackInfoRequest means a read is running; refreshTrackInfoState disables the button for
 * that time, so reads do not overlap.
 */
package com.dormevel.com;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;

/**
 * The player screen: plays the audio file it is opened on (a VIEW intent's path or file: URI) and
 * shows its title, and on the Track info button its tags in dialog 2.
 */
public class AudioPlayerActivity extends Activity
{
    String lastFilename;
    String trackTitle;
    String trackArtist;
    String trackAlbum;
    String trackGenre;
    String trackComment;
    String trackLocation;
    /**
     * When true, showTrackInfo shows dialog 2 at once instead of reading again.
     */
    boolean trackInfoLoaded;

    AudioItem item;
    AudioItemLoader loader;
    Thread trackInfoRequest;
    View trackInfoButton;
    View trackInfoView;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.audio_player);
        trackInfoButton = findViewById(R.id.track_info_button);
        // Inflated once and reused as dialog 2's view, so applyTrackInfo can fill it whether or
        // not the dialog exists yet.
        trackInfoView = getLayoutInflater().inflate(R.layout.track_info, null);

        // Started from the launcher there is no file to play.
        Uri data = getIntent().getData();
        if (data == null)
        {
            trackInfoButton.setEnabled(false);
            return;
        }

        String title = getIntent().getStringExtra(Intent.EXTRA_TITLE);
        // The title extra wins; otherwise the name from the URI path is used, for example
        // "/sdcard/a/song.mp3" gives "song.mp3".
        item = new AudioItem(title != null ? title : new File(data.getPath()).getName(), data.getPath(), null, null);
        ((TextView)findViewById(R.id.player_title)).setText(item.title);

        // Loading runs on the request's thread; loader is set only when the result reaches
        // onAudioItemLoaded on the UI thread.
        new AudioItemRequest(this, item, new AudioItemListener(this, item)).start();
    }

    @Override protected void onDestroy() {
        if (loader != null)
        {
            loader.release();
        }
        super.onDestroy();
    }

    void onAudioItemLoaded(AudioItem audioItem, AudioItemLoader audioItemLoader) {
        loader = audioItemLoader;
        // An item that loads after the screen has closed is released unplayed.
        if (isDestroyed())
        {
            loader.release();
            return;
        }
        loader.start();
    }

    /**
     * The Track info button: shows dialog 2 once the track info is loaded, otherwise reads it on
     * its own thread behind dialog 3.
     */
    public void showTrackInfo(View view) {
        if (trackInfoLoaded)
        {
            // Reuses the info already filled into trackInfoView.
            showDialog(2);
            return;
        }

        showDialog(3);
        // Captures the current item so the thread reads the track chosen now.
        final AudioItem audioItem = item;
        trackInfoRequest = new Thread() {
            @Override public void run() {
                readTrackInfo(audioItem);
            }
        };
        trackInfoRequest.start();
        // Called after trackInfoRequest is set, so the button stays disabled for the whole read.
        refreshTrackInfoState();
    }

    void readTrackInfo(final AudioItem audioItem) {
        // A missing file goes to AudioTrackRunnable on the UI thread, and no retriever is created.
        if (!new File(audioItem.location).exists())
        {
            runOnUiThread(new AudioTrackRunnable(this, audioItem));
            return;
        }

        final TrackInfo result;
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try
        {
            retriever.setDataSource(audioItem.location);
            String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
            String album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
            String genre = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE);
            // null means the file has none of artist, album or genre; otherwise any one of them
            // may still be null.
            result = artist == null && album == null && genre == null ? null : new TrackInfo(artist, album, genre);
            retriever.release();
        }
        catch (IOException | RuntimeException e)
        {
            // TrackInfoErrorRunnable ends no request, so end it here first.
            runOnUiThread(new Runnable() {
                public void run() {
                    // The request is cleared before the refresh so the button is enabled again,
                    // and only then is the error shown.
                    finishTrackInfoRequest();
                    refreshTrackInfoState();
                    new TrackInfoErrorRunnable(AudioPlayerActivity.this).run();
                }
            });
            return;
        }

        // Posting to the UI thread keeps field and view updates off this worker thread.
        runOnUiThread(new Runnable() {
            public void run() {
                new AudioInfoCallback(AudioPlayerActivity.this, audioItem).onTrackInfo(result);
            }
        });
    }

    void finishTrackInfoRequest() {
        trackInfoRequest = null;
    }

    void refreshTrackInfoState() {
        // The button is enabled exactly when no read is running.
        trackInfoButton.setEnabled(trackInfoRequest == null);
    }

    /**
     * Copies the track fields into the reused view; null fields show as empty text.
     */
    void applyTrackInfo() {
        ((TextView)trackInfoView.findViewById(R.id.track_title)).setText(trackTitle);
        ((TextView)trackInfoView.findViewById(R.id.track_artist)).setText(trackArtist);
        ((TextView)trackInfoView.findViewById(R.id.track_album)).setText(trackAlbum);
        ((TextView)trackInfoView.findViewById(R.id.track_genre)).setText(trackGenre);
        ((TextView)trackInfoView.findViewById(R.id.track_comment)).setText(trackComment);
        ((TextView)trackInfoView.findViewById(R.id.track_location)).setText(trackLocation);
    }

    @Override protected Dialog onCreateDialog(int id) {
        // Dialog 3 is the loading message; every other id gets the track info dialog, and the
        // shown code uses only 2.
        if (id == 3)
        {
            ProgressDialog dialog = new ProgressDialog(this);
            dialog.setMessage(getString(R.string.loading_track_info));
            return dialog;
        }
        // Managed dialogs are created once per id and then reused, which is why trackInfoView is
        // kept as a field.
        return new AlertDialog.Builder(this).setTitle(R.string.track_info).setView(trackInfoView).create();
    }
}
