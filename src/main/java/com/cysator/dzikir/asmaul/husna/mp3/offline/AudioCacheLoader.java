package com.cysator.dzikir.asmaul.husna.mp3.offline;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the app's private file FILENAME into a new map off the main thread and registers it with
 * AudioCacheService.registerMap, then sends LOADED; a missing file gives FILE_NOT_FOUND and an
 * unreadable one ERROR. Each result carries FILENAME and the request's MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(final Intent request) {
        String fileName = request.getStringExtra("com.cysator.dzikir.asmaul.husna.mp3.offline.extra.FILENAME");
        String result;
        AudioCacheMap map = new AudioCacheMap(null);
        try (InputStream in = openFileInput(fileName)) {
            map.read(in);
            AudioCacheService.registerMap(fileName, map);
            result = "LOADED";
        }
        catch (FileNotFoundException fnfe) {
            result = "FILE_NOT_FOUND";
        }
        catch (IOException ioe) {
            result = "ERROR";
        }
        Intent intent = new Intent("com.cysator.dzikir.asmaul.husna.mp3.offline.AudioCacheLoader.broadcast." + result);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.cysator.dzikir.asmaul.husna.mp3.offline.extra.FILENAME", fileName);
        intent.putExtra("com.cysator.dzikir.asmaul.husna.mp3.offline.extra.MERGE_AND_DELETE",
                request.getBooleanExtra("com.cysator.dzikir.asmaul.husna.mp3.offline.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
