package com.cysator.dzikir.asmaul.husna.mp3.offline;

/**
 * One audio file of the cache: where it is stored, how far its download got and whether it is
 * pinned. AudioCacheMap creates and changes items; clients read them.
 */
public class CacheItem {

    public enum Status {
        READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR
    }

    public String path = "";
    public Status status = Status.READY;
    public boolean pinned;
    public int progress;

    /**
     * This stands for "no item": no path, READY, not pinned.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }

    final CacheItem copy() {
        CacheItem item = new CacheItem();
        item.path = path;
        item.status = status;
        item.pinned = pinned;
        item.progress = progress;
        return item;
    }
}
