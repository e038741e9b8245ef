/*
 * Holds audio cache entries in a LinkedHashMap, whose insertion order serves as their age when one
 * must be dropped. Setters create missing entries through item, which may drop the oldest cached
 * entry once the map outgrows maxSize. Getters never add and fall back to a fresh empty CacheItem.
 * save and load round-trip the map through a DataOutputStream format in private storage, polling a
 * CancelToken between entries. mergeFrom copies another map in under each map's lock in turn, and
 * setStatus is the only setter that notifies statusListener.
 */
package com.dormevel.com;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The audio cache entries, keyed by source URI in the order they were added, and their file in
 * the app's private storage. Methods are synchronized because savers and loaders run on worker
 * threads.
 */
public class AudioCacheMap {
    /**
     * Receives the result of deleting the file of an entry dropped for room.
     */
    public interface DeleteListener {
        void onDeleteResult(String fromUri, String path, boolean success);
    }

    /**
     * A shared instance; its setters still add entries, so every caller writing to it shares those
     * entries.
     */
    public static final AudioCacheMap EMPTY_CACHE_MAP = new AudioCacheMap();

    /**
     * Set from outside the class; when it is null, status changes go unheard.
     */
    AudioCacheManager.StatusListener statusListener;
    DeleteListener deleteListener;

    /**
     * The entry count past which item tries to drop a cached entry; uncached entries are never
     * dropped, so the map can stay above it.
     */
    private final int maxSize;
    private final Map<String, CacheItem> items = new LinkedHashMap<>();

    public AudioCacheMap() {
        this(AudioCacheService.getDefaultCacheSize(), null);
    }

    public AudioCacheMap(int maxSize, DeleteListener deleteListener) {
        this.maxSize = maxSize;
        this.deleteListener = deleteListener;
    }

    /**
     * The file holds the entry count, then per entry the URI, path, cached flag, status name and
     * progress. A cancelled save returns before the file is opened, so the old file stays whole.
     */
    public synchronized void save(Context context, String fileName, CancelToken token) throws IOException {
        // The whole file is built in memory first, so the output file is opened and truncated only
        // after every entry has been written.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // The count goes first so load knows how many records follow.
        out.writeInt(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            if (token.isCancelled()) {
                return;
            }

            CacheItem item = entry.getValue();
            out.writeUTF(entry.getKey());
            out.writeUTF(item.path);
            out.writeBoolean(item.cached);
            // Status is stored by enum name and turned back by valueOf on load, so the constant
            // names must stay as they were when the file was written.
            out.writeUTF(item.status.name());
            out.writeInt(item.progress);
        }

        // MODE_PRIVATE replaces any earlier file of that name.
        try (OutputStream file = context.openFileOutput(fileName, Context.MODE_PRIVATE)) {
            bytes.writeTo(file);
        }
    }

    /**
     * Adds the entries of the file written by save; throws FileNotFoundException when it is
     * missing. A cancelled load stops with the entries read so far.
     */
    public synchronized void load(Context context, String fileName, CancelToken token) throws IOException {
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(fileName)))) {
            // Reads exactly the stored count of records; a file that ends early gives an
            // EOFException, which is an IOException.
            for (int count = in.readInt(); count > 0 && !token.isCancelled(); count--) {
                String fromUri = in.readUTF();
                CacheItem item = new CacheItem();
                item.path = in.readUTF();
                item.cached = in.readBoolean();
                item.status = CacheItem.CacheStatus.valueOf(in.readUTF());
                item.progress = in.readInt();
                // Entries go in directly, not through item, so loading never drops any and can
                // leave more than maxSize. put replaces an entry with the same URI and keeps its
                // old position.
                items.put(fromUri, item);
            }
        }
    }

    /**
     * The entry for fromUri, added if missing. Past maxSize entries the oldest cached entry is
     * dropped, its file deleted and deleteListener told.
     */
    private CacheItem item(String fromUri) {
        CacheItem item = items.get(fromUri);
        if (item == null) {
            item = new CacheItem();
            items.put(fromUri, item);
            // Example: with maxSize 2 holding A (cached) and B, adding C makes three, so A, the
            // first cached entry in insertion order, is removed and its file deleted; if neither A
            // nor B were cached, nothing is removed.
            if (items.size() > maxSize) {
                Iterator<Map.Entry<String, CacheItem>> iterator = items.entrySet().iterator();
                while (iterator.hasNext()) {
                    Map.Entry<String, CacheItem> oldest = iterator.next();
                    if (oldest.getValue().cached) {
                        iterator.remove();
                        String path = oldest.getValue().path;
                        // delete returns false rather than throwing when the file cannot be
                        // removed, and the listener gets that result.
                        boolean success = new File(path).delete();
                        if (deleteListener != null) {
                            deleteListener.onDeleteResult(oldest.getKey(), path, success);
                        }
                        // At most one entry is dropped per entry added.
                        break;
                    }
                }
            }
        }

        return item;
    }

    public synchronized void setPath(String fromUri, String path) {
        item(fromUri).path = path;
    }

    public synchronized String getPath(String fromUri) {
        // getItem never adds an entry, so reading an unknown URI gives the empty entry's value and
        // leaves the map unchanged.
        return getItem(fromUri).path;
    }

    public synchronized void setFlag(String fromUri, boolean cached) {
        item(fromUri).cached = cached;
    }

    public synchronized boolean isCached(String fromUri) {
        return getItem(fromUri).cached;
    }

    public synchronized void setStatus(String fromUri, CacheItem.CacheStatus status) {
        // The listener runs on the caller's thread while this map's lock is held.
        item(fromUri).status = status;
        if (statusListener != null) {
            statusListener.onStatusChanged(fromUri, status);
        }
    }

    public synchronized void setProgress(String fromUri, int progress) {
        item(fromUri).progress = progress;
    }

    public synchronized void setProgressStatus(String fromUri, int progress, CacheItem.CacheStatus status) {
        // Both calls reenter this monitor, so other synchronized calls see progress and status
        // change together; only the status reaches the listener.
        setProgress(fromUri, progress);
        setStatus(fromUri, status);
    }

    public synchronized boolean containsItem(String fromUri) {
        return items.containsKey(fromUri);
    }

    /**
     * The entry for fromUri, or CacheItem.empty() when there is none.
     */
    public synchronized CacheItem getItem(String fromUri) {
        CacheItem item = items.get(fromUri);
        // A new object each time, so writes to the returned item are not kept.
        return item != null ? item : CacheItem.empty();
    }

    public String getDirectory() {
        // On external storage, not in the app's private files; unsynchronized because it reads no
        // map state.
        return new File(Environment.getExternalStorageDirectory(), "AudioCache").getPath();
    }

    /**
     * A path in the cache folder named after the URI's last segment, numbered when that name is
     * taken on disk or by an entry. For example, a second ".../song.mp3" gives "1_song.mp3".
     */
    public synchronized String generatePath(String fromUri) {
        String name = Uri.parse(fromUri).getLastPathSegment();
        if (name == null || name.length() == 0) {
            name = "audio";
        }

        File file = new File(getDirectory(), name);
        // Tries name, then 1_name, 2_name and so on until no file exists there and no entry holds
        // the path. The path is not reserved until it is stored with setPath.
        for (int i = 1; file.exists() || isPathInUse(file.getPath()); i++) {
            file = new File(getDirectory(), i + "_" + name);
        }

        return file.getPath();
    }

    /**
     * A linear scan of every entry; it relies on the caller holding the lock, since generatePath
     * is its only caller.
     */
    private boolean isPathInUse(String path) {
        for (CacheItem item : items.values()) {
            if (path.equals(item.path)) {
                return true;
            }
        }

        return false;
    }

    public synchronized String getFileName(String fromUri) {
        return new File(getPath(fromUri)).getName();
    }

    /**
     * Copies the other map's entries into this one, replacing entries with the same URI.
     */
    public void mergeFrom(AudioCacheMap other) {
        Map<String, CacheItem> entries;
        // Copies under the other map's lock, then puts under this one, holding only one lock at a
        // time, so two maps merging into each other never wait on each other's locks.
        synchronized (other) {
            entries = new LinkedHashMap<>(other.items);
        }

        synchronized (this) {
            // putAll bypasses item, so a merge neither drops entries nor notifies anyone; the
            // CacheItem objects are shared with the other map, not copied.
            items.putAll(entries);
        }
    }
}
