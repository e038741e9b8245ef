/*
 * A single-method callback that hands a TrackInfo result back to whoever asked for it.
 */
package com.dormevel.com;

/**
 * Receives the track info read off a file, on the main thread; null when the file has none.
 */
interface TrackInfoCallback
{
    void onTrackInfo(TrackInfo result);
}
