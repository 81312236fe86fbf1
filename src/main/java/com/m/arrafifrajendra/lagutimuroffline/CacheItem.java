/*
 * A mutable record for one cached URL, with package-private fields that AudioCacheMap writes and
 * public getters for everyone else.
 */
package com.m.arrafifrajendra.lagutimuroffline;

/**
 * One key's entry in an AudioCacheMap. Fields change only through the map, which reports state
 * changes.
 */
public class CacheItem {
    public enum ItemState {
        READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR
    }

    /**
     * The defaults: empty paths, not cached, READY, progress and position 0. Because it is shared
     * by every unknown key, it must not be changed.
     */
    private static final CacheItem EMPTY = new CacheItem();

    String path = "";
    String tempPath = "";
    boolean cached;
    ItemState state = ItemState.READY;
    int progress;
    int position;

    /**
     * The shared entry for an unknown key; the map never stores it.
     */
    public static CacheItem empty() {
        return EMPTY;
    }

    public ItemState getState() {
        return state;
    }

    public int getProgress() {
        return progress;
    }

    public int getPosition() {
        return position;
    }
}
