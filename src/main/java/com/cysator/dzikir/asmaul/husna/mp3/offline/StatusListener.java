package com.cysator.dzikir.asmaul.husna.mp3.offline;

/**
 * Told by AudioCacheMap of each status set on an item.
 */
public interface StatusListener {

    void onStatusChanged(String key, CacheItem.Status status);
}
