/*
 * Forwards load events for one audio item to the player: a finished load goes to
 * onAudioItemLoaded.
 */
package com.dormevel.com;

final class AudioItemListener implements AudioItemRequest.Listener
    {
        final AudioPlayerActivity player;
        final AudioItem audioItem;

        AudioItemListener(AudioPlayerActivity player, AudioItem audioItem) {
            super();

            this.player = player;
            this.audioItem = audioItem;
        }

        public final void onLoaded(AudioItemLoader audioItemLoader) {
            player.onAudioItemLoaded(audioItem, audioItemLoader);
        }

        public final void onStatus(String filename, int code) {
            // Only codes -3 and -1 record the filename; any other code leaves lastFilename
            // unchanged.
            if (code == -3 || code == -1)
            {
                player.lastFilename = filename;
            }
        }

    }
