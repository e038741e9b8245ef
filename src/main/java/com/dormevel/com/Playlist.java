/*
 * Playlist holds public fields filled from a PlaylistLoader, and its two nested classes do the
 * work. PlaylistLoader reads and writes a tab-separated text file in private storage. It tracks
 * its progress in a volatile state that another thread can set to CANCELLED to stop a load.
 * PlaylistExpander builds a new Playlist from a library plus arrays of file names, using a
 * PlaylistLoader as the field holder, and takes its own lock around state changes so DONE never
 * overwrites a cancel. The constructors pass lists by reference, so a Playlist and its loader
 * share them.
 */
package com.dormevel.com;

import android.content.Context;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist: its id, its tracks, where their files are found, its cover and album arts, and its
 * track types.
 */
public class Playlist {
    public String playlistId;
    public List<AudioItem> library;
    public String libraryPath;
    public String coverAlbumArt;
    public List<String> albumArts;
    public List<String> trackTypes;

    /**
     * A playlist holding what the loader read. The context is not used.
     */
    public Playlist(PlaylistLoader loader, Context context) {
        playlistId = loader.playlistId;
        // Takes the loader's lists themselves, so later changes through either object show in
        // both.
        library = loader.library;
        libraryPath = loader.libraryPath;
        coverAlbumArt = loader.coverAlbumArt;
        albumArts = loader.albumArts;
        trackTypes = loader.trackTypes;
    }

    /**
     * Loads a playlist from, or saves one to, a plain text file in the app's private files: a
     * first line "playlist", a tab and the time of saving, then one line per entry, a key and its
     * values after tabs (see the README).
     */
    public static class PlaylistLoader {
        public enum State {LOADING, SAVING, DONE, CANCELLED, FAILED}

        private static final String HEADER = "playlist";

        // Starts as LOADING, so a cancel that comes before load runs is kept.
        public volatile State state = State.LOADING;
        /**
         * Milliseconds from System.currentTimeMillis, written by save and read back by load.
         */
        public long savedDateTime;

        String playlistId;
        List<AudioItem> library = new ArrayList<>();
        String libraryPath;
        String coverAlbumArt;
        List<String> albumArts = new ArrayList<>();
        List<String> trackTypes = new ArrayList<>();

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            playlistId = playlist.playlistId;
            // Shares the playlist's lists, so save writes them as they stand at the time of
            // saving.
            library = playlist.library;
            libraryPath = playlist.libraryPath;
            coverAlbumArt = playlist.coverAlbumArt;
            albumArts = playlist.albumArts;
            trackTypes = playlist.trackTypes;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        /**
         * Reads the file, stopping early once state is set to CANCELLED from another thread.
         *
         * @throws java.io.FileNotFoundException if there is no such file
         * @throws IOException with state FAILED if the file is no playlist
         */
        public void load(Context context, String filename) throws IOException {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(
                    context.openFileInput(filename), StandardCharsets.UTF_8))) {
                String line = in.readLine();
                // An empty file or a first line without "playlist" and a tab is rejected; the
                // exception becomes an IOException below.
                if (line == null || !line.startsWith(HEADER + "\t")) {
                    throw new IllegalArgumentException("no playlist header");
                }
                // Example: the line "playlist\t42" gives 42; a value that is not a long throws
                // NumberFormatException, caught below.
                savedDateTime = Long.parseLong(line.substring(HEADER.length() + 1));
                while (!isCancelled() && (line = in.readLine()) != null) {
                    // Limit -1 keeps trailing empty fields, so "track\tT\tL\t\t" splits into five
                    // parts; values saved as null come back as empty strings.
                    String[] fields = line.split("\t", -1);
                    // Too few fields throw ArrayIndexOutOfBoundsException, and a blank line or an
                    // unknown key throws IllegalArgumentException; both are RuntimeExceptions, so
                    // both end as FAILED.
                    switch (fields[0]) {
                        case "id": playlistId = fields[1]; break;
                        case "path": libraryPath = fields[1]; break;
                        case "cover": coverAlbumArt = fields[1]; break;
                        // art, type and track lines accumulate, while for id, path and cover the
                        // last line wins. The lists are appended to and never cleared, so loading
                        // twice into one loader adds the entries again.
                        case "art": albumArts.add(fields[1]); break;
                        case "type": trackTypes.add(fields[1]); break;
                        case "track":
                            library.add(new AudioItem(fields[1], fields[2], fields[3], fields[4]));
                            break;
                        default: throw new IllegalArgumentException("unknown line: " + line);
                    }
                }
            } catch (RuntimeException e) {
                state = State.FAILED;
                throw new IOException(filename + " is no playlist", e);
            }
            // A load cancelled midway stays CANCELLED rather than becoming DONE.
            if (state == State.LOADING) {
                state = State.DONE;
            }
        }

        /**
         * Writes the playlist to the file, with the time of saving.
         */
        public void save(Context context, String filename) throws IOException {
            // Overwrites any earlier state, CANCELLED included; save checks for no cancel.
            state = State.SAVING;
            savedDateTime = System.currentTimeMillis();
            try (Writer out = new OutputStreamWriter(context.openFileOutput(filename,
                    Context.MODE_PRIVATE), StandardCharsets.UTF_8)) {
                // Values must hold no tab or newline, since load splits lines on both.
                out.write(HEADER + "\t" + savedDateTime + "\n");
                writeLine(out, "id", playlistId);
                writeLine(out, "path", libraryPath);
                writeLine(out, "cover", coverAlbumArt);
                for (String albumArt : albumArts) {
                    writeLine(out, "art", albumArt);
                }
                for (String trackType : trackTypes) {
                    writeLine(out, "type", trackType);
                }
                // Tracks are written after the art and type lines; load accepts lines in any
                // order.
                for (AudioItem item : library) {
                    writeLine(out, "track", item.title, item.location, item.description,
                            item.trackType);
                }
            }
            // Reached only when writing succeeded; an IOException leaves state at SAVING.
            state = State.DONE;
        }

        // One line: the key, then each value after a tab, null as empty.
        private static void writeLine(Writer out, String key, String... values) throws IOException {
            out.write(key);
            for (String value : values) {
                out.write("\t" + (value == null ? "" : value));
            }
            out.write("\n");
        }
    }

    /**
     * Builds a new playlist from a playlist's tracks followed by tracks named in string arrays.
     */
    public static class PlaylistExpander {
        public enum State {PREPARING, EXPANDING, DONE, CANCELLED}

        /**
         * PREPARING until expand runs; only setCancelled and expand's synchronized blocks change
         * it.
         */
        public volatile State state = State.PREPARING;
        public String coverAlbumArt;
        public String libraryPath;
        public List<String> albumArts;
        public List<String> trackTypes;

        private final String playlistId;
        private final List<AudioItem> library;
        private Playlist newPlaylist;

        public PlaylistExpander(String playlistId, List<AudioItem> library) {
            this.playlistId = playlistId;
            this.library = library;
        }

        /**
         * Synchronized so a cancel cannot fall between expand's check and its state change.
         */
        public synchronized void setCancelled() {
            state = State.CANCELLED;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        /**
         * Builds the new playlist, with the same id: the library's tracks, then one track per
         * file, located at libraryPath plus the file name, with the same index's title,
         * description and track type. Does nothing once cancelled.
         */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions,
                                       String[] trackTypes) {
            // Checking and setting EXPANDING under the lock means a cancel either comes first and
            // stops the work, or comes later and is seen at the end.
            synchronized (this) {
                if (isCancelled()) {
                    return this;
                }
                state = State.EXPANDING;
            }
            PlaylistLoader expanded = new PlaylistLoader();
            expanded.playlistId = playlistId;
            // The source library is copied, so adding tracks leaves it unchanged; the art and type
            // lists below are shared instead.
            expanded.library = new ArrayList<>(library);
            for (int i = 0; i < files.length; i++) {
                // Example: libraryPath "/music/" and file "a.mp3" give location "/music/a.mp3",
                // since no separator is added. titles, descriptions and trackTypes must each be at
                // least as long as files.
                expanded.library.add(new AudioItem(titles[i], libraryPath + files[i],
                        descriptions[i], trackTypes[i]));
            }
            expanded.libraryPath = libraryPath;
            expanded.coverAlbumArt = coverAlbumArt;
            expanded.albumArts = albumArts;
            expanded.trackTypes = this.trackTypes;
            // The build finishes even when a cancel arrives during it; only the result is hidden.
            newPlaylist = new Playlist(expanded, null);
            synchronized (this) {
                // A cancel that came during the build wins over DONE.
                if (!isCancelled()) {
                    state = State.DONE;
                }
            }
            return this;
        }

        /**
         * The playlist expand built, or null when cancelled.
         */
        public Playlist getNewPlaylist() {
            // A cancel after expand has finished also hides the playlist, and before expand has
            // run newPlaylist is still null.
            return isCancelled() ? null : newPlaylist;
        }
    }
}
