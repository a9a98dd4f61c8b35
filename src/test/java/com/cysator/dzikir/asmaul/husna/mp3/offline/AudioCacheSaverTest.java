package com.cysator.dzikir.asmaul.husna.mp3.offline;

import static com.cysator.dzikir.asmaul.husna.mp3.offline.ServiceHost.EXTRA;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Saving, loading and merging cache files through AudioCacheSaver and AudioCacheLoader.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheSaverTest {

    private final ServiceHost host = new ServiceHost().start();

    @After
    public void tearDown() {
        host.destroy();
    }

    private AudioCacheMap readFile(final String name) throws IOException {
        AudioCacheMap map = new AudioCacheMap(null);
        try (InputStream in = host.app.openFileInput(name)) {
            map.read(in);
        }
        return map;
    }

    @Test
    public void saveCacheWritesTheMapOnlyIfChanged() throws IOException {
        host.service.setStatus("u1", CacheItem.Status.DOWNLOADED);
        host.service.setPinned("u2", true);
        host.deliver("SAVE_CACHE FILENAME=a");

        assertEquals("a", host.broadcasts("SAVED").get(0).getStringExtra(EXTRA + "FILENAME"));
        AudioCacheMap saved = readFile("a");
        assertEquals(CacheItem.Status.DOWNLOADED, saved.getItem("u1").status);
        assertTrue(saved.getItem("u2").pinned);

        assertTrue(host.app.deleteFile("a"));
        host.deliver("SAVE_CACHE FILENAME=a ONLY_IF_CHANGED=true");
        assertFalse(host.app.getFileStreamPath("a").exists());
        assertEquals(1, host.broadcasts("SAVED").size());
    }

    @Test
    public void loadCacheBringsBackTheCurrentFile() {
        host.service.setStatus("u1", CacheItem.Status.DOWNLOADED);
        host.service.setStatus("u2", CacheItem.Status.ERROR);
        host.deliver("SAVE_CACHE FILENAME=a");
        // As in a new process, no map is registered under a.
        AudioCacheService.registerMap("a", null);
        host.service.setCurrentFile("a", false);
        assertFalse(host.service.isTracked("u1"));

        host.deliver("LOAD_CACHE");
        assertEquals("a", host.broadcasts("LOADED").get(0).getStringExtra(EXTRA + "FILENAME"));
        assertEquals(CacheItem.Status.DOWNLOADED, host.service.getItem("u1").status);
        assertEquals(CacheItem.Status.ERROR, host.service.getItem("u2").status);
    }

    @Test
    public void loadingAMissingOrUnreadableFileGivesErrors() throws IOException {
        host.deliver("LOAD_CACHE FILENAME=missing");
        assertEquals(1, host.broadcasts("ERROR").size());
        try (OutputStream out = host.app.openFileOutput("broken", Context.MODE_PRIVATE)) {
            out.write("{\"u\": 1}".getBytes());
        }
        host.deliver("LOAD_CACHE FILENAME=broken");
        assertEquals(2, host.broadcasts("ERROR").size());
        assertTrue(host.broadcasts("LOADED").isEmpty());
    }

    @Test
    public void mergeAndDeleteFoldsAFileIntoTheCurrentMap() {
        host.service.setStatus("u1", CacheItem.Status.DOWNLOADED);
        host.deliver("SAVE_CACHE FILENAME=b");
        host.service.setCurrentFile("a", false);
        host.service.setStatus("u2", CacheItem.Status.QUEUED);

        host.app.startService(new Intent(host.app, AudioCacheLoader.class)
                .putExtra(EXTRA + "FILENAME", "b").putExtra(EXTRA + "MERGE_AND_DELETE", true));
        host.runUntilIdle();
        assertEquals(CacheItem.Status.DOWNLOADED, host.service.getItem("u1").status);
        assertEquals(CacheItem.Status.QUEUED, host.service.getItem("u2").status);
        assertFalse(host.app.getFileStreamPath("b").exists());
        assertTrue(AudioCacheService.isNotFound(host.app, "b"));
        assertNull(AudioCacheService.getMap("b"));
        assertEquals("b", host.broadcasts("LOADED").get(0).getStringExtra(EXTRA + "FILENAME"));
    }

    @Test
    public void destroyWritesAChangedCurrentMap() throws IOException {
        host.service.setCurrentFile("c", false);
        host.runUntilIdle();
        host.service.setStatus("u1", CacheItem.Status.DOWNLOADED);
        host.destroy();
        assertEquals(CacheItem.Status.DOWNLOADED, readFile("c").getItem("u1").status);
    }
}
