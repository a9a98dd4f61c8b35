package com.cysator.dzikir.asmaul.husna.mp3.offline;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the map that AudioCacheService.getMap(FILENAME) returns to the app's private file of that
 * name, off the main thread, then sends SAVED, or ERROR when no map is registered or the write
 * fails, with FILENAME.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * Services started with startForegroundService go to the foreground at once, in the channel
     * that AudioCacheService creates.
     */
    static void startForeground(final Service service) {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(service, "audio_cache");
        builder.setSmallIcon(android.R.drawable.stat_notify_sync);
        builder.setCategory(NotificationCompat.CATEGORY_SERVICE);
        builder.setOngoing(true);
        service.startForeground(R.id.audio_cache_notification, builder.build());
    }

    @Override
    public void onCreate() {
        super.onCreate();
        startForeground(this);
    }

    @Override
    protected void onHandleIntent(final Intent request) {
        String fileName = request.getStringExtra("com.cysator.dzikir.asmaul.husna.mp3.offline.extra.FILENAME");
        AudioCacheMap map = AudioCacheService.getMap(fileName);
        String result = "ERROR";
        if (map != null) {
            try (OutputStream out = openFileOutput(fileName, MODE_PRIVATE)) {
                map.write(out);
                result = "SAVED";
            }
            catch (IOException ioe) {
            }
        }
        Intent intent = new Intent("com.cysator.dzikir.asmaul.husna.mp3.offline.AudioCacheSaver.broadcast." + result);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.cysator.dzikir.asmaul.husna.mp3.offline.extra.FILENAME", fileName);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
