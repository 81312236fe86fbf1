/*
 * Serves only to hold StatusListener, which AudioCacheMap calls with a key and its new state.
 */
package com.m.arrafifrajendra.lagutimuroffline;

/**
 * Implemented by AudioCacheService, the owner of the cache maps.
 */
public interface CacheListener {
    interface StatusListener {
        void onStatusChanged(String key, CacheItem.ItemState status);
    }
}
