package com.cysator.dzikir.asmaul.husna.mp3.offline;

import android.os.Environment;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

/**
 * The items of one cache file, keyed by their source URI. Every method locks the map, so a saver
 * may write it on a worker thread while the service changes it.
 */
public class AudioCacheMap {

    public interface DeleteListener {
        void onDeleteResult(String key, String path, boolean successful);
    }

    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    private final Map<String, CacheItem> items = new HashMap<>();
    DeleteListener deleteListener;
    StatusListener statusListener;

    public AudioCacheMap(final DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    /**
     * An unknown key gets a new READY item.
     */
    private CacheItem item(final String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    /**
     * When an item's file is replaced by another path, the old file is deleted if it exists and
     * the result goes to deleteListener.
     */
    private void deleteReplaced(final String key, final String oldPath, final String newPath) {
        if (oldPath == null || oldPath.length() <= 0 || oldPath.equals(newPath)) return;
        File f = new File(oldPath);
        if (!f.exists()) return;
        boolean successful = f.delete();
        if (deleteListener != null) {
            deleteListener.onDeleteResult(key, oldPath, successful);
        }
    }

    public synchronized void setStatus(final String key, final CacheItem.Status status) {
        item(key).status = status;
        if (statusListener != null) {
            statusListener.onStatusChanged(key, status);
        }
    }

    public synchronized void setProgress(final String key, final int progress) {
        item(key).progress = progress;
    }

    public synchronized void setPinned(final String key, final boolean pinned) {
        item(key).pinned = pinned;
    }

    public synchronized void setPath(final String key, final String path) {
        CacheItem item = item(key);
        String oldPath = item.path;
        item.path = path;
        deleteReplaced(key, oldPath, path);
    }

    public synchronized String getPath(final String key) {
        CacheItem item = items.get(key);
        return (item != null) ? item.path : "";
    }

    public synchronized CacheItem getItem(final String key) {
        CacheItem item = items.get(key);
        return (item != null) ? item : CacheItem.empty();
    }

    /**
     * True when the key has an item with a file path, whether or not the file is there yet.
     */
    public synchronized boolean contains(final String key) {
        CacheItem item = items.get(key);
        return item != null && item.path != null && item.path.length() > 0;
    }

    /**
     * True when the key has an item, with or without a path.
     */
    public synchronized boolean isTracked(final String key) {
        return items.containsKey(key);
    }

    public String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(), "AudioCache").getPath();
    }

    /**
     * The name comes from the whole URI, so different URIs get different files.
     */
    public String makePath(final String fromUri) {
        return new File(getDirectory(), UUID.nameUUIDFromBytes(fromUri.getBytes(StandardCharsets.UTF_8)) + ".mp3").getPath();
    }

    /**
     * This map takes over copies of the other map's items, replacing its own under the same keys.
     */
    public void mergeFrom(final AudioCacheMap other) {
        Map<String, CacheItem> taken = new HashMap<>();
        synchronized (other) {
            for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
                taken.put(entry.getKey(), entry.getValue().copy());
            }
        }
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : taken.entrySet()) {
                CacheItem old = items.put(entry.getKey(), entry.getValue());
                if (old != null) {
                    deleteReplaced(entry.getKey(), old.path, entry.getValue().path);
                }
            }
        }
    }

    /**
     * Writes the items as one JSON object keyed by URI.
     */
    public synchronized void write(final OutputStream out) throws IOException {
        JSONObject json = new JSONObject();
        try {
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                CacheItem item = entry.getValue();
                json.put(entry.getKey(), new JSONObject().put("path", item.path).put("status", item.status.name())
                        .put("pinned", item.pinned).put("progress", item.progress));
            }
        }
        catch (JSONException je) {
            throw new IOException(je);
        }
        out.write(json.toString().getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Reads what write wrote into this map. Text that is not such JSON gives an IOException.
     */
    public synchronized void read(final InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n = in.read(buffer); n >= 0; n = in.read(buffer)) {
            bytes.write(buffer, 0, n);
        }
        try {
            JSONObject json = new JSONObject(bytes.toString("UTF-8"));
            for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                String key = keys.next();
                JSONObject o = json.getJSONObject(key);
                CacheItem item = item(key);
                item.path = o.getString("path");
                item.status = CacheItem.Status.valueOf(o.getString("status"));
                item.pinned = o.getBoolean("pinned");
                item.progress = o.getInt("progress");
            }
        }
        catch (JSONException | IllegalArgumentException e) {
            throw new IOException(e);
        }
    }
}
