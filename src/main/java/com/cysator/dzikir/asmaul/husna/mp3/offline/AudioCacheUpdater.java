package com.cysator.dzikir.asmaul.husna.mp3.offline;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Records a finished download in the cache file it belongs to when that file is no longer the
 * current one: KEY becomes pinned and DOWNLOADED at PATH in the map of AUDIO_CACHE_FILENAME (the
 * registered one, else the one in its file, else a new one), and that map is written to its file
 * off the main thread. Then SAVED, or ERROR when the file can't be read or written, goes out with
 * all the request's extras, among them KEY, PATH, AUTOPLAY and AUTOPLAY_INTENT.
 */
public class AudioCacheUpdater extends IntentService {

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        AudioCacheSaver.startForeground(this);
    }

    @Override
    protected void onHandleIntent(final Intent request) {
        String fileName = request.getStringExtra("com.cysator.dzikir.asmaul.husna.mp3.offline.extra.AUDIO_CACHE_FILENAME");
        String key = request.getStringExtra("com.cysator.dzikir.asmaul.husna.mp3.offline.extra.KEY");
        String result = "ERROR";
        try {
            AudioCacheMap map = AudioCacheService.getMap(fileName);
            if (map == null) {
                map = new AudioCacheMap(null);
                try (InputStream in = openFileInput(fileName)) {
                    map.read(in);
                }
                catch (FileNotFoundException fnfe) {
                    // No file yet: the new map is the first content of it.
                }
            }
            map.setPath(key, request.getStringExtra("com.cysator.dzikir.asmaul.husna.mp3.offline.extra.PATH"));
            map.setPinned(key, true);
            map.setStatus(key, CacheItem.Status.DOWNLOADED);
            try (OutputStream out = openFileOutput(fileName, MODE_PRIVATE)) {
                map.write(out);
            }
            result = "SAVED";
        }
        catch (IOException ioe) {
        }
        Intent intent = new Intent("com.cysator.dzikir.asmaul.husna.mp3.offline.AudioCacheUpdater.broadcast." + result);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtras(request);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
