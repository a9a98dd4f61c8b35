/*
 * Checks the downloads that AudioCacheService hands to its workers against a local HTTP server,
 * with a ServiceHost driving the service until idle. Each test gets a fresh host from the field
 * initializers and a fresh server from serve. It then delivers DOWNLOAD intents and asserts on the
 * recorded AudioCache broadcasts, the files written, each cache item's status and pin, the
 * autoplay PendingIntent and the download notification. The server returns A only for /a.mp3 and B
 * for every other path, so the content checks can tell the two files apart.
 */
package com.cysator.dzikir.asmaul.husna.mp3.offline;

import static com.cysator.dzikir.asmaul.husna.mp3.offline.ServiceHost.EXTRA;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNotificationManager;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

/**
 * Downloads from an HTTP server on 127.0.0.1: a.mp3 and b.mp3 are audio, page.html is refused
 * as text/html, and missing.mp3 answers 404.
 */
@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest {

    /**
     * A is large enough to produce more than one progress report: the expected progress list has a
     * report at 65536 bytes before the final one at 100000.
     */
    private static final byte[] A = new byte[100000];
    private static final byte[] B = new byte[1000];
    static {
        for (int i = 0; i < A.length; i++) {
            // The byte values wrap every 256, so a chunk written at the wrong offset fails
            // assertArrayEquals.
            A[i] = (byte) i;
        }
        // Only B's first byte is set, which makes B's content differ from the zero-led start of A.
        B[0] = 'B';
    }

    /**
     * Each test instance builds a new host, which resets the broadcast and cache-map singletons,
     * so recorded broadcasts never carry over between tests.
     */
    private final ServiceHost host = new ServiceHost().start();
    private final ShadowNotificationManager notifications = shadowOf((NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE));
    /**
     * When this broadcast PendingIntent is sent, a PLAY action appears among the application's
     * shadow broadcast intents, and that is how the tests detect autoplay.
     */
    private final PendingIntent play = PendingIntent.getBroadcast(host.app, 0, new Intent("PLAY"), PendingIntent.FLAG_IMMUTABLE);
    private HttpServer server;
    private String url;

    @Before
    public void serve() throws Exception {
        // Port 0 lets the system pick a free port, which is read back below to build url.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            byte[] body = path.equals("/a.mp3") ? A : B;
            // Every .mp3 path claims audio, missing.mp3 included, while page.html gets text/html,
            // which the tests expect to be refused.
            exchange.getResponseHeaders().set("Content-Type", path.endsWith(".mp3") ? "audio/mpeg" : "text/html; charset=utf-8");
            // missing.mp3 still sends B's full body with its 404, so the ERROR it causes comes
            // from the status and not from an empty response.
            exchange.sendResponseHeaders(path.equals("/missing.mp3") ? 404 : 200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        url = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void tearDown() {
        // The host is destroyed before the server stops, so anything the service starts on destroy
        // can still reach the server.
        host.destroy();
        server.stop(0);
    }

    private Notification downloadNotification() {
        return notifications.getNotification(R.id.audio_download_notification);
    }

    @Test
    public void downloadFetchesFilesAndEndsTheNotification() throws Exception {
        List<Integer> progress = new ArrayList<>();
        IntentFilter filter = new IntentFilter(ServiceHost.PREFIX + "FileDownloader.broadcast.PROGRESS");
        // An IntentFilter only matches an intent when it holds every category of that intent, so
        // the filter needs this category if the PROGRESS broadcasts carry it.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Registered after the service's receiver, so it sees the notification that PROGRESS made.
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Reads the percentage-free byte count that the notification shows at the moment
                // of each PROGRESS broadcast.
                progress.add(downloadNotification().extras.getInt(Notification.EXTRA_PROGRESS));
            }
        }, filter);
        // deliver runs until idle, so a has finished, along with its autoplay, before b is
        // requested.
        host.deliver(host.intent("DOWNLOAD FROM_URI=" + url + "/a.mp3 AUTOPLAY=true").putExtra(EXTRA + "AUTOPLAY_INTENT", play));
        host.deliver("DOWNLOAD FROM_URI=" + url + "/b.mp3");

        assertEquals(2, host.broadcasts("DOWNLOADING").size());
        List<Intent> downloaded = host.broadcasts("DOWNLOADED");
        assertEquals(2, downloaded.size());
        for (Intent intent : downloaded) {
            String uri = intent.getStringExtra(EXTRA + "FROM_URI");
            byte[] body = uri.endsWith("/a.mp3") ? A : B;
            assertArrayEquals(body, Files.readAllBytes(Paths.get(intent.getStringExtra(EXTRA + "TO_PATH"))));
            // Both downloads must end up DOWNLOADED and pinned in the service's current map.
            assertEquals(CacheItem.Status.DOWNLOADED, host.service.getItem(uri).status);
            assertTrue(host.service.getItem(uri).pinned);
        }
        // Index 0 works because the autoplay for a is the only application-level broadcast
        // expected here.
        assertEquals("PLAY", shadowOf(host.app).getBroadcastIntents().get(0).getAction());
        // One entry per PROGRESS broadcast: a at 65536 and at 100000, then b at its full 1000.
        assertEquals(List.of(65536, 100000, 1000), progress);
        assertNull(downloadNotification());

        // Asking again for a cached URI must answer ALREADY_IN_CACHE with the path that
        // getFilePath gives, and must not bring the notification back.
        host.deliver("DOWNLOAD FROM_URI=" + url + "/a.mp3");
        Intent cached = host.broadcasts("ALREADY_IN_CACHE").get(0);
        assertEquals(host.service.getFilePath(url + "/a.mp3"), cached.getStringExtra(EXTRA + "TO_PATH"));
        assertNull(downloadNotification());
    }

    @Test
    public void refusedAndFailedDownloadsGiveErrors() {
        for (String uri : new String[] {url + "/page.html", url + "/missing.mp3"}) {
            host.deliver("DOWNLOAD FROM_URI=" + uri);
            assertEquals(CacheItem.Status.ERROR, host.service.getItem(uri).status);
            // No partial file may remain at the path the item would have used.
            assertFalse(new File(host.service.getFilePath(uri)).exists());
        }
        assertEquals(2, host.broadcasts("ERROR").size());
        assertTrue(host.broadcasts("DOWNLOADED").isEmpty());
        assertNull(downloadNotification());
    }

    /**
     * Downloads b.mp3 for cache file a, and selects b before the download runs.
     */
    private String downloadWhileSwitchingFromAToB() {
        String uri = url + "/b.mp3";
        // Selecting a and running until idle lets the work caused by the switch settle before the
        // download is queued.
        host.service.setCurrentFile("a", false);
        host.runUntilIdle();
        // onStartCommand is called directly instead of through deliver, so the worker start it
        // requests stays queued until the next runUntilIdle.
        host.service.onStartCommand(host.intent("DOWNLOAD FROM_URI=" + uri + " AUTOPLAY=true").putExtra(EXTRA + "AUTOPLAY_INTENT", play), 0, 1);
        // The download therefore runs while b is current, even though it was requested under a.
        host.service.setCurrentFile("b", false);
        return uri;
    }

    @Test
    public void aDownloadForAnotherCacheFileIsRecordedInThatFile() throws Exception {
        String uri = downloadWhileSwitchingFromAToB();
        host.runUntilIdle();

        // A separate map read from the application's private file a shows what was saved for that
        // cache file.
        AudioCacheMap a = new AudioCacheMap(null);
        try (InputStream in = host.app.openFileInput("a")) {
            a.read(in);
        }
        assertEquals(CacheItem.Status.DOWNLOADED, a.getItem(uri).status);
        assertTrue(a.getItem(uri).pinned);
        // The current map, which is b, must not track the URI.
        assertFalse(host.service.isTracked(uri));
        Intent downloaded = host.broadcasts("DOWNLOADED").get(0);
        assertEquals(a.getPath(uri), downloaded.getStringExtra(EXTRA + "TO_PATH"));
        assertEquals("PLAY", shadowOf(host.app).getBroadcastIntents().get(0).getAction());
        assertNull(downloadNotification());
    }

    @Test
    public void anUnreadableOtherCacheFileRecordsNothing() throws Exception {
        downloadWhileSwitchingFromAToB();
        // Clearing the registration for a and overwriting its file with bytes that are not a map
        // leaves the finished download nothing readable to record into.
        AudioCacheService.registerMap("a", null);
        try (OutputStream out = host.app.openFileOutput("a", Context.MODE_PRIVATE)) {
            out.write("not a map".getBytes());
        }
        host.runUntilIdle();

        assertTrue(host.broadcasts("DOWNLOADED").isEmpty());
        // No autoplay broadcast is sent either, because nothing was recorded.
        assertTrue(shadowOf(host.app).getBroadcastIntents().isEmpty());
        assertNull(downloadNotification());
    }
}
