/*
 * Removes dialog 3 and shows a long toast saying track info could not be fetched; it changes no
 * track fields.
 */
package com.dormevel.com;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable
{
    final AudioPlayerActivity player;

    TrackInfoErrorRunnable(AudioPlayerActivity player) {
        super();

        this.player = player;
    }

    public final void run() {
        player.removeDialog(3);

        Toast.makeText(player, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
