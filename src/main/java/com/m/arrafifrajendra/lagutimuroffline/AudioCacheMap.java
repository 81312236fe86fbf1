/*
 * Holds per-URL cache records in a LinkedHashMap kept in access order, so each get or put moves a
 * key to the newest end and trim can evict from the oldest end. Setters create missing entries
 * through obtain, which gives them a default path and may evict; readers go through getItem, which
 * never creates. writeTo and readFrom define the on-disk format the loader and saver services use.
 * An evicted entry whose file is flagged cached has that file deleted in the background, with the
 * result passed to deleteListener.
 */
package com.m.arrafifrajendra.lagutimuroffline;

import android.os.Environment;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.File;
import java.io.IOException;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One cache file's list of items, keyed by URL, in least recently used order. Holding more than
 * its size drops the least recently used item and deletes its cached file.
 */
public class AudioCacheMap {
    /**
     * Called on the main thread, once the background delete of an evicted cached entry's file has
     * finished.
     */
    public interface DeleteListener {
        void onDeleteResult(String key, String path, boolean wasDeleted);
    }

    /**
     * Shared and never mutated; AudioCacheService replaces it before use.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /**
     * Set by the owner and called on every setState, including for a key that obtain has just
     * created.
     */
    public CacheListener.StatusListener statusListener;
    public DeleteListener deleteListener;
    /**
     * Maximum number of entries that trim keeps; with 0, every entry is evicted as soon as it is
     * added.
     */
    private final int size;
    /**
     * The third argument true selects access order: get and put move a key to the end, and
     * iteration starts at the least recently used.
     */
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>(16, 0.75f, true);

    public AudioCacheMap(int size, DeleteListener deleteListener) {
        this.size = size;
        this.deleteListener = deleteListener;
    }

    /**
     * Existing entries are replaced by the other map's, which become the most recently used.
     */
    public void mergeFrom(AudioCacheMap other) {
        // The CacheItem objects are shared and not copied, so later changes through either map
        // show in both. Trim runs once after all puts, so several items may be evicted together,
        // always the oldest of this map.
        for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
            items.put(entry.getKey(), entry.getValue());
        }
        trim();
    }

    public void setProgress(String key, int progress) {
        // Progress is written straight to the item and, unlike state, is not reported to
        // statusListener.
        obtain(key).progress = progress;
    }

    /**
     * The position is stored before setState notifies the listener, so a listener reading the item
     * already sees it.
     */
    public void setStateAt(String key, int position, CacheItem.ItemState state) {
        obtain(key).position = position;
        setState(key, state);
    }

    public void setState(String key, CacheItem.ItemState state) {
        obtain(key).state = state;
        if (statusListener != null) {
            statusListener.onStatusChanged(key, state);
        }
    }

    public void setFlag(String key, boolean flag) {
        obtain(key).cached = flag;
    }

    void setPath(String key, String path) {
        obtain(key).path = path;
    }

    /**
     * An unknown key answers false through the shared empty item, without creating an entry.
     */
    public boolean isFileCached(String key) {
        return getItem(key).cached;
    }

    /**
     * The item's path; for a new item, a file in getDirectory() named from the URL's last segment.
     */
    public String getPath(String key) {
        // Calling get here also marks a known key as recently used.
        CacheItem item = items.get(key);
        if (item != null) {
            return item.path;
        }
        // For a key ending in /music/song.mp3, the text after the last slash is song.mp3, giving
        // <directory>/song.mp3; a key without a slash uses the whole key, since lastIndexOf gives
        // -1 and the substring starts at 0.
        return new File(getDirectory(), key.substring(key.lastIndexOf('/') + 1)).getAbsolutePath();
    }

    public String getDirectory() {
        // Recomputed on every call as the AudioCache folder inside the shared Music directory on
        // external storage.
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC),
                "AudioCache").getAbsolutePath();
    }

    /**
     * The file a download writes until it is complete, beside the item's path.
     */
    public String createTempPath(String key) {
        return tempPathOf(getPath(key));
    }

    static String tempPathOf(String path) {
        // For /dir/song.mp3 this gives /dir/song.mp3.tmp; FileDownloader applies the same rule to
        // TO_PATH, so both sides agree on the temp file.
        return path + ".tmp";
    }

    public void setTempPath(String key, String tempPath) {
        obtain(key).tempPath = tempPath;
    }

    public String getTempPath(String key) {
        return getItem(key).tempPath;
    }

    public boolean containsItem(String key) {
        return items.containsKey(key);
    }

    public CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        return item != null ? item : CacheItem.empty();
    }

    public CacheItem.ItemState getState(String key) {
        return getItem(key).state;
    }

    void writeTo(DataOutput out) throws IOException {
        // Layout: an int count, then for each entry the key, path and temp path as modified UTF-8,
        // the cached flag and the state's enum name. Progress and position are not written.
        // Entries go out oldest first, so reading them back in order rebuilds the same access
        // order.
        out.writeInt(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            out.writeUTF(entry.getKey());
            out.writeUTF(item.path);
            out.writeUTF(item.tempPath);
            out.writeBoolean(item.cached);
            out.writeUTF(item.state.name());
        }
    }

    void readFrom(DataInput in) throws IOException {
        // A count of 0 or less reads nothing. Because obtain trims while reading, a file with more
        // entries than size keeps only the newest, and the files of the older cached ones are
        // deleted.
        for (int count = in.readInt(); count > 0; count--) {
            CacheItem item = obtain(in.readUTF());
            item.path = in.readUTF();
            item.tempPath = in.readUTF();
            item.cached = in.readBoolean();
            // A name that is not an ItemState makes valueOf throw IllegalArgumentException, which
            // is not an IOException.
            item.state = CacheItem.ItemState.valueOf(in.readUTF());
        }
    }

    /**
     * The only place entries are created: a new item gets its default path before it is stored,
     * then trim runs. With size 0 that removes it again, and the caller gets an item the map no
     * longer holds.
     */
    private CacheItem obtain(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            item.path = getPath(key);
            items.put(key, item);
            trim();
        }
        return item;
    }

    private void trim() {
        // One iterator over the access order: each next is the current least recently used entry,
        // and removing through the iterator keeps it valid. With size 3 and five entries, the
        // first two are removed.
        Iterator<Map.Entry<String, CacheItem>> eldest = items.entrySet().iterator();
        while (items.size() > size) {
            Map.Entry<String, CacheItem> entry = eldest.next();
            eldest.remove();
            // Only entries flagged cached have a file to delete; the others just leave the list.
            if (entry.getValue().cached) {
                deleteFile(entry.getKey(), entry.getValue().path);
            }
        }
    }

    private void deleteFile(final String key, final String path) {
        // Key and path are captured here because the entry is already out of the map when the
        // result arrives.
        new FileDeleter(new FileDeleter.DeleteCallback() {
            @Override
            public void onResult(boolean success) {
                if (deleteListener != null) {
                    deleteListener.onDeleteResult(key, path, success);
                }
            }
        }).execute(path);
    }
}
