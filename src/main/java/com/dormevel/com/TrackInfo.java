/*
 * An immutable holder for three tag strings, set once in the constructor; any of them may be null.
 */
package com.dormevel.com;

/**
 * The tags read off an audio file: artist, album and genre, each null when the file has none.
 */
final class TrackInfo
{
    final String artist;
    final String album;
    final String genre;

    TrackInfo(String artist, String album, String genre) {
        this.artist = artist;
        this.album = album;
        this.genre = genre;
    }
}
