/*
 * A plain mutable record of one track. location is used as a file path by the player and by the
 * track info reader, and description and trackType may be null.
 */
package com.dormevel.com;

/**
 * One track: its title and location, with the description and track type that expanded tracks
 * carry.
 */
public class AudioItem {
    public String title;
    public String location;
    public String description;
    public String trackType;

    public AudioItem(String title, String location, String description, String trackType) {
        this.title = title;
        this.location = location;
        this.description = description;
        this.trackType = trackType;
    }
}
