package com.cysator.dzikir.asmaul.husna.mp3.offline;

import static com.cysator.dzikir.asmaul.husna.mp3.offline.ServiceHost.EXTRA;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    private final ServiceHost host = new ServiceHost().start();

    @After
    public void tearDown() {
        host.destroy();
    }

    private File audioFile(final String uri) throws IOException {
        File f = new File(host.service.cacheMap.makePath(uri));
        f.getParentFile().mkdirs();
        assertTrue(f.createNewFile());
        host.service.cacheMap.setPath(uri, f.getPath());
        host.service.setPinned(uri, true);
        return f;
    }

    @Test
    public void startCreatesTheServiceAndBindingHandsItOut() {
        host.deliver("START");
        NotificationManager nm = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNotNull(nm.getNotificationChannel("audio_cache"));
        Map<?, ?> receivers = ReflectionHelpers.getField(LocalBroadcastManager.getInstance(host.app), "mReceivers");
        // the host's recorder and the service's four
        assertEquals(5, receivers.size());
        ServiceBinder<?> binder = (ServiceBinder<?>) host.service.onBind(new Intent());
        assertTrue(binder.getService() instanceof AudioCacheManager);
        assertSame(host.service, binder.getService());
    }

    @Test
    public void itemsAreLookedUpAndChanged() throws IOException {
        AudioCacheService service = host.service;
        service.setStatus("u1", CacheItem.Status.QUEUED);
        service.setProgress("u1", 40);
        File f = audioFile("u2");
        host.runUntilIdle();

        Intent change = host.broadcasts("STATUS_CHANGE").get(0);
        assertEquals("QUEUED", change.getStringExtra(EXTRA + "STATUS"));
        assertEquals("u1", change.getStringExtra(EXTRA + "FILE"));
        assertEquals(CacheItem.Status.QUEUED, service.getItem("u1").status);
        assertEquals(40, service.getItem("u1").progress);
        assertTrue(service.isTracked("u1"));
        assertFalse(service.hasFile("u1"));
        assertEquals("", service.getFilePath("u1"));
        assertTrue(service.getItem("u2").pinned);
        assertTrue(service.hasFile("u2"));
        assertEquals(f.getPath(), service.getFilePath("u2"));
        assertFalse(service.isTracked("unknown"));
        assertFalse(service.hasFile("unknown"));
        assertEquals("", service.getFilePath("unknown"));
        assertEquals(CacheItem.Status.READY, service.getItem("unknown").status);
    }

    @Test
    public void setCurrentFileReusesARegisteredMapOrLoadsAFreshOne() {
        AudioCacheService service = host.service;
        AudioCacheMap registered = new AudioCacheMap(null);
        registered.setStatus("k1", CacheItem.Status.DOWNLOADED);
        AudioCacheService.registerMap("x", registered);
        service.setStatus("k0", CacheItem.Status.QUEUED);

        service.setCurrentFile("x", true);
        assertSame(registered, service.cacheMap);
        assertTrue(service.isTracked("k0"));
        assertTrue(service.isTracked("k1"));
        service.setStatus("k1", CacheItem.Status.READY);
        host.runUntilIdle();
        assertEquals("k1", host.broadcasts("STATUS_CHANGE").get(1).getStringExtra(EXTRA + "FILE"));

        service.setCurrentFile("y", true);
        assertSame(AudioCacheService.getMap("y"), service.cacheMap);
        assertFalse(service.isTracked("k0"));
        Intent load = shadowOf(host.app).peekNextStartedService();
        assertEquals(AudioCacheLoader.class.getName(), load.getComponent().getClassName());
        assertEquals("y", load.getStringExtra(EXTRA + "FILENAME"));
    }

    @Test
    public void deleteRemovesFilesAndResetsTheirItems() throws IOException {
        File f1 = audioFile("u1");
        File f2 = audioFile("u2");
        host.deliver("DELETE FROM_URI=u1").deliver("DELETE FROM_URI=u2");

        assertFalse(f1.exists());
        assertFalse(f2.exists());
        List<Intent> deleted = host.broadcasts("DELETED");
        assertEquals(2, deleted.size());
        assertEquals("u2", deleted.get(1).getStringExtra(EXTRA + "FROM_URI"));
        assertEquals(f2.getPath(), deleted.get(1).getStringExtra(EXTRA + "TO_PATH"));
        assertFalse(host.service.getItem("u1").pinned);
        assertEquals(CacheItem.Status.READY, host.service.getItem("u2").status);
    }

    @Test
    public void deleteOfAnUnknownOrMissingFile() throws IOException {
        assertFalse(host.service.delete("unknown"));
        File f = audioFile("gone");
        assertTrue(f.delete());
        host.service.setStatus("gone", CacheItem.Status.DOWNLOADED);

        assertTrue(host.service.delete("gone"));
        assertFalse(host.service.getItem("gone").pinned);
        assertEquals(CacheItem.Status.READY, host.service.getItem("gone").status);
        host.runUntilIdle();
        assertTrue(host.broadcasts("DELETED").isEmpty());
    }
}
