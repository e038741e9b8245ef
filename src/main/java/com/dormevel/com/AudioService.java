/*
 * Holds one static playlist, replaced by the latest load or expansion; volatile so other threads
 * see the new one.
 */
package com.dormevel.com;

/**
 * Keeps the playlist that playback is to use, as the playlist manager hands it over.
 */
public class AudioService {
    static volatile Playlist playlist;

    public static void onPlaylistLoaded(Playlist loaded) {
        playlist = loaded;
    }

    public static void onPlaylistExpanded(Playlist expanded) {
        playlist = expanded;
    }
}
