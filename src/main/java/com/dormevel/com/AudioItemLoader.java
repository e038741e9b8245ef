/*
 * Prepares a MediaPlayer synchronously in the constructor, so construction blocks;
 * AudioItemRequest builds it on its own thread, and the owner must release it.
 */
package com.dormevel.com;

import android.media.MediaPlayer;

import java.io.IOException;

/**
 * A MediaPlayer prepared on an audio item's file, which the player starts and releases.
 */
final class AudioItemLoader
{
    final MediaPlayer player = new MediaPlayer();

    AudioItemLoader(AudioItem audioItem) throws IOException {
        player.setDataSource(audioItem.location);
        player.prepare();
    }

    void start() {
        player.start();
    }

    void release() {
        player.release();
    }
}
