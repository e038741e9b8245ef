/*
 * Takes the result of a track info request for one audio item and fills the player's track fields
 * from it. It then calls applyTrackInfo and refreshTrackInfoState and shows dialog 2.
 */
package com.dormevel.com;

final class AudioInfoCallback implements TrackInfoCallback
    {
        final AudioPlayerActivity player;
        final AudioItem audioItem;

        AudioInfoCallback(AudioPlayerActivity player, AudioItem audioItem) {
            super();

            this.player = player;
            this.audioItem = audioItem;
        }

        /**
         * Title and location always come from the AudioItem, not the result. A null result blanks
         * artist, album and genre, so dialog 2 still opens with partial info; trackInfoLoaded is
         * set before refreshTrackInfoState runs.
         */
        public final void onTrackInfo(TrackInfo result) {
            player.removeDialog(3);

            player.finishTrackInfoRequest();

            player.trackTitle = audioItem.title;

            if (result != null)
            {
                player.trackArtist = result.artist;
                player.trackAlbum = result.album;
                player.trackGenre = result.genre;
            }
            else
            {
                player.trackArtist = "";
                player.trackAlbum = "";
                player.trackGenre = "";
            }

            player.trackComment = "";
            player.trackLocation = audioItem.location;

            player.applyTrackInfo();

            player.trackInfoLoaded = true;
            player.refreshTrackInfoState();
            player.showDialog(2);
        }

    }
