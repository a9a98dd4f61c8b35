/*
 * A test instance builds one AudioCacheService through a ServiceController in start. Each deliver
 * then sends an intent through startCommand with a rising startId and calls runUntilIdle. Services
 * that the app asks to start are taken from the shadow application and started on the host's own
 * controllers, which are kept in workers by class. lastStartIds holds each worker's latest
 * startId, so runUntilIdle can tell when a worker has stopped itself for good. Broadcasts are
 * appended in arrival order, and broadcasts and describe filter and format them; destroy must come
 * last, because it tears down the service and every worker.
 */
package com.cysator.dzikir.asmaul.husna.mp3.offline;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Does the part of Android's host that Robolectric leaves out: it delivers the intents that start
 * services to those services, AudioCacheService and every worker it starts, lets the loopers,
 * IntentService threads and AsyncTasks run until all is idle, and records the AudioCache.broadcast
 * local broadcasts. Run alone (mvn -B test -Dtest=ServiceHost -Dintents=FILE) it delivers FILE's
 * intents, one a line as "ACTION EXTRA=value ...", and prints each broadcast as one line.
 */
@RunWith(RobolectricTestRunner.class)
public class ServiceHost {

    /**
     * The prefix is the package name, and the action, extra and broadcast names are all built from
     * it.
     */
    static final String PREFIX = "com.cysator.dzikir.asmaul.husna.mp3.offline.";
    static final String EXTRA = PREFIX + "extra.";
    static final String BROADCAST = PREFIX + "AudioCache.broadcast.";

    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Filled on the main looper in arrival order and never cleared, so counts cover the host's
     * whole life.
     */
    final List<Intent> broadcasts = new ArrayList<>();
    AudioCacheService service;
    private ServiceController<AudioCacheService> controller;
    /**
     * There is one controller per worker class, so a repeated start reuses the running instance as
     * Android does.
     */
    private final Map<Class<?>, ServiceController<? extends Service>> workers = new HashMap<>();
    /**
     * A worker whose stopSelf id equals the value stored here has no later start pending.
     */
    private final Map<Class<?>, Integer> lastStartIds = new HashMap<>();
    /**
     * A single thread runs AsyncTasks in submission order, so submitting an empty task and waiting
     * for it also waits for every earlier task.
     */
    private final ExecutorService asyncTasks = Executors.newSingleThreadExecutor();
    /**
     * One counter serves both the service and the workers, so every startId is unique and rising.
     */
    private int startId;

    /**
     * Creates AudioCacheService as Android does for its first start, and starts recording.
     */
    ServiceHost start() {
        // Each host is a new process: the singletons of an earlier test are gone.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        ReflectionHelpers.setStaticField(AudioCacheService.class, "cacheMaps", null);
        // Routes AsyncTask work onto asyncTasks, where runUntilIdle can wait for it.
        ShadowPausedAsyncTask.overrideExecutor(asyncTasks);
        IntentFilter filter = new IntentFilter();
        for (String action : new String[] {"DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE", "ERROR", "DELETED",
                "SAVED", "LOADED", "CANCELLED", "STATUS_CHANGE"}) {
            filter.addAction(BROADCAST + action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
        // Only create is run here; the first onStartCommand comes with the first deliver.
        controller = Robolectric.buildService(AudioCacheService.class).create();
        service = controller.get();
        return this;
    }

    /**
     * "DOWNLOAD FROM_URI=x AUTOPLAY=true" gives the AudioCache.action.DOWNLOAD intent with those
     * extras; true and false become booleans.
     */
    Intent intent(final String line) {
        String[] words = line.trim().split("\\s+");
        Intent intent = new Intent(app, AudioCacheService.class).setAction(PREFIX + "AudioCache.action." + words[0]);
        for (int i = 1; i < words.length; i++) {
            String[] pair = words[i].split("=", 2);
            if (pair[1].equals("true") || pair[1].equals("false")) {
                intent.putExtra(EXTRA + pair[0], Boolean.parseBoolean(pair[1]));
            }
            else {
                intent.putExtra(EXTRA + pair[0], pair[1]);
            }
        }
        return intent;
    }

    ServiceHost deliver(final String line) {
        return deliver(intent(line));
    }

    ServiceHost deliver(final Intent intent) {
        // The intent goes straight to onStartCommand with a fresh startId, and then everything it
        // triggers is run.
        controller.withIntent(intent).startCommand(0, ++startId);
        runUntilIdle();
        return this;
    }

    /**
     * Starts each service that was asked for with the intent that asked, the running instance
     * if there is one, waits for the workers' IntentService threads, and destroys those that
     * stopped themselves, until nothing is left to run.
     */
    void runUntilIdle() {
        ShadowLooper mainLooper = shadowOf(Looper.getMainLooper());
        boolean busy = true;
        while (busy) {
            // The main looper runs first so that posted broadcasts and start requests are queued
            // before they are collected.
            mainLooper.idle();
            busy = false;
            for (Intent next = shadowOf(app).getNextStartedService(); next != null; next = shadowOf(app).getNextStartedService()) {
                busy = true;
                startService(next);
            }
            for (ServiceController<? extends Service> worker : workers.values()) {
                // The looper of each worker's IntentService is read by reflection from
                // mServiceLooper and idled, so its queued intents get handled.
                shadowOf((Looper) ReflectionHelpers.getField(worker.get(), "mServiceLooper")).idle();
            }
            try {
                // Waiting on an empty task blocks until every AsyncTask submitted earlier has
                // finished; a failure in the wait fails the test.
                asyncTasks.submit(() -> { }).get();
            }
            catch (Exception e) {
                throw new AssertionError(e);
            }
            // The entries are copied because workers are removed during the loop.
            for (Map.Entry<Class<?>, ServiceController<? extends Service>> worker : new ArrayList<>(workers.entrySet())) {
                // Example: a worker started with ids 3 and 5 that calls stopSelf(3) does not match
                // 5, so it keeps running for the later start.
                if (shadowOf(worker.getValue().get()).getStopSelfId() == lastStartIds.get(worker.getKey())) {
                    workers.remove(worker.getKey()).destroy();
                }
            }
            // Any of these steps may have posted new work to the main looper, and that forces
            // another pass.
            busy |= !mainLooper.isIdle();
        }
    }

    private void startService(final Intent intent) {
        try {
            Class<?> type = Class.forName(intent.getComponent().getClassName());
            if (type == AudioCacheService.class) {
                // A start request for AudioCacheService goes to the existing controller, never to
                // a second instance.
                controller.withIntent(intent).startCommand(0, ++startId);
                return;
            }
            ServiceController<? extends Service> worker = workers.get(type);
            if (worker == null) {
                // The worker is built with its first intent and created once; later starts only
                // call startCommand.
                worker = Robolectric.buildService(type.asSubclass(Service.class), intent).create();
                workers.put(type, worker);
            }
            // The id is recorded before the start, so a stopSelf made during that start already
            // compares against it.
            lastStartIds.put(type, ++startId);
            worker.withIntent(intent).startCommand(0, startId);
        }
        catch (ClassNotFoundException cnfe) {
            throw new AssertionError(cnfe);
        }
    }

    /**
     * Destroys AudioCacheService as Android does, runs what that starts, then stops the workers.
     */
    void destroy() {
        // Destroying the service first lets the work it starts on the way down run while the
        // workers still exist.
        controller.destroy();
        runUntilIdle();
        // Every remaining worker is destroyed, whether or not it has stopped itself.
        for (ServiceController<? extends Service> worker : workers.values()) {
            worker.destroy();
        }
        workers.clear();
    }

    /**
     * The recorded AudioCache broadcasts whose action ends in the given word.
     */
    List<Intent> broadcasts(final String word) {
        List<Intent> found = new ArrayList<>();
        for (Intent intent : broadcasts) {
            // Matches the whole action, so "DOWNLOAD" does not match DOWNLOADED.
            if (intent.getAction().equals(BROADCAST + word)) {
                found.add(intent);
            }
        }
        return found;
    }

    static String describe(final Intent intent) {
        // The BROADCAST prefix is stripped, so the line starts with a word such as DOWNLOADED.
        StringBuilder line = new StringBuilder(intent.getAction().substring(BROADCAST.length()));
        if (intent.getExtras() != null) {
            // Keys are sorted for stable output, and the EXTRA prefix is dropped, so the TO_PATH
            // extra prints as TO_PATH=value.
            for (String key : new TreeSet<>(intent.getExtras().keySet())) {
                line.append(' ').append(key.replace(EXTRA, "")).append('=').append(intent.getExtras().get(key));
            }
        }
        return line.toString();
    }

    @Test
    public void run() throws Exception {
        String file = System.getProperty("intents");
        assertNotNull("Give the intents' file as -Dintents=FILE", file);
        start();
        for (String line : Files.readAllLines(Paths.get(file))) {
            // Blank lines are skipped, because intent would fail on them.
            if (line.trim().length() > 0) {
                deliver(line);
            }
        }
        destroy();
        // The broadcasts are printed after destroy, so those sent during shutdown are included.
        for (Intent intent : broadcasts) {
            System.out.println(describe(intent));
        }
    }
}
