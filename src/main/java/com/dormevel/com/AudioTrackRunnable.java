/*
 * Fills the player's track fields from the audio item alone, with artist, album, genre and comment
 * blank, then shows dialog 2.
 */
package com.dormevel.com;

final class AudioTrackRunnable implements Runnable
    {
        final AudioPlayerActivity player;
        final AudioItem audioItem;

        AudioTrackRunnable(AudioPlayerActivity player, AudioItem audioItem) {
            super();

            this.player = player;
            this.audioItem = audioItem;
        }

        /**
         * Matches AudioInfoCallback with a null result, except that refreshTrackInfoState runs
         * before trackInfoLoaded is set, not after.
         */
        public final void run() {
            player.removeDialog(3);

            player.finishTrackInfoRequest();
            player.refreshTrackInfoState();

            player.trackTitle = audioItem.title;
            player.trackArtist = "";
            player.trackAlbum = "";
            player.trackGenre = "";
            player.trackComment = "";
            player.trackLocation = audioItem.location;

            player.applyTrackInfo();

            player.trackInfoLoaded = true;
            player.showDialog(2);
        }
    }
