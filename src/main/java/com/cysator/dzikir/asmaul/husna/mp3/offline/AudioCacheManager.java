package com.cysator.dzikir.asmaul.husna.mp3.offline;

import android.app.PendingIntent;

/**
 * What a client gets from the ServiceBinder of AudioCacheService: downloads, deletes and
 * look-ups of the items of the current cache map, keyed by their source URI.
 */
public interface AudioCacheManager {

    boolean download(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);

    boolean downloadFile(String fromUri);

    boolean delete(String fromUri);

    CacheItem getItem(String keyFromUri);

    boolean isTracked(String keyFromUri);

    boolean hasFile(String keyFromUri);
}
