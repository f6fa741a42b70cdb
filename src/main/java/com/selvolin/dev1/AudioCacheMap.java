package com.selvolin.dev1;

import android.content.Context;
import android.net.Uri;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Maps each tracked URI to its CacheItem, least recently used first. Past the capacity the least
 * recently used item is dropped, and its downloaded file is deleted. The service changes the map
 * on the main thread while the saver writes it on a worker thread, so every access is synchronized.
 */
public class AudioCacheMap {

    public interface CacheDeleteListener {
        void onDeleted(String fromUri, String filePath, boolean success);
    }

    /** A download is written to its file's path plus this suffix, then renamed. */
    static final String TEMP_SUFFIX = ".part";

    /**
     * Capacity 0: every put goes over the limit at once, so removeEldestEntry drops the entry just
     * added and this map stays empty.
     */
    static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    CacheDeleteListener deleteListener;
    StatusListener statusListener;

    private final int capacity;
    private final LinkedHashMap<String, CacheItem> items;

    public AudioCacheMap(int capacity, CacheDeleteListener deleteListener) {
        this.capacity = capacity;
        this.deleteListener = deleteListener;
        // The third argument, true, selects access order. get and put move an entry to the end, so
        // iteration runs least recently used first and the eldest entry is the least recently
        // used.
        items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                // Runs after each put. With capacity 3, putting a fourth distinct key drops the
                // eldest entry.
                if (size() <= AudioCacheMap.this.capacity) {
                    return false;
                }
                // Only a downloaded item has a file to delete. The entry is dropped either way.
                if (eldest.getValue().downloaded) {
                    deleteFile(eldest.getKey());
                }
                return true;
            }
        };
    }

    private void deleteFile(final String fromUri) {
        final String filePath = getFilePath(fromUri);
        new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
            @Override
            public void onComplete(boolean success) {
                // The listener is read when the delete completes, so a listener set after the task
                // started is still told.
                CacheDeleteListener listener = deleteListener;
                if (listener != null) {
                    listener.onDeleted(fromUri, filePath, success);
                }
            }
        }).execute(filePath);
    }

    /** Gives the item of the key, adding a new one when the key is not tracked yet. */
    private CacheItem item(String key) {
        // items.get counts as an access and moves the key to the most recent end. This method is
        // not synchronized, so callers must hold this map's lock.
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            // Adding a new key may evict the least recently used item.
            items.put(key, item);
        }
        return item;
    }

    public synchronized boolean contains(String key) {
        return items.containsKey(key);
    }

    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        // An untracked key gives CacheItem.empty() and is not added to the map.
        return item != null ? item : CacheItem.empty();
    }

    public synchronized CacheItem.CacheStatus getStatus(String key) {
        return getItem(key).status;
    }

    public void setStatus(String key, CacheItem.CacheStatus status) {
        StatusListener listener;
        synchronized (this) {
            CacheItem item = item(key);
            // An unchanged status returns early, so the listener only hears real changes. The item
            // is still created and moved to the most recent end.
            if (item.status == status) {
                return;
            }
            item.status = status;
            // The listener is read inside the lock, so the listener told is the one current when
            // the status changed.
            listener = statusListener;
        }
        // The listener is told outside the lock, as it may call back into this map.
        if (listener != null) {
            listener.onStatusChange(key, status);
        }
    }

    public synchronized void setDownloaded(String key, boolean downloaded) {
        item(key).downloaded = downloaded;
    }

    public synchronized boolean isDownloaded(String key) {
        return getItem(key).downloaded;
    }

    public synchronized void setSize(String key, int size) {
        item(key).size = size;
    }

    /**
     * The lock is taken twice, separately. Another thread may act between the size and the status
     * change.
     */
    public void setSizeAndStatus(String key, int size, CacheItem.CacheStatus status) {
        setSize(key, size);
        setStatus(key, status);
    }

    public synchronized void setTempPath(String key, String tempPath) {
        item(key).tempPath = tempPath;
    }

    public synchronized String getTempPath(String key) {
        return getItem(key).tempPath;
    }

    /**
     * Depends only on the key, so the same URI always gives the same temp path, for example
     * "<directory>/<uuid>.mp3.part".
     */
    public String createTempPath(String key) {
        return getFilePath(key) + TEMP_SUFFIX;
    }

    public String getDirectory() {
        return StorageUtils.getCacheDirectory();
    }

    /**
     * The file name is a name-based UUID of the URI, so each URI has its own file, followed by the
     * extension of the URI's last path segment. For example "http://host/a/song.mp3" gives
     * "<directory>/<uuid>.mp3".
     */
    public String getFilePath(String key) {
        // getLastPathSegment gives null for a URI without a path. A segment without a dot also
        // gives no extension. "a.b.mp3" gives ".mp3", since the last dot counts.
        String name = Uri.parse(key).getLastPathSegment();
        String extension = "";
        if (name != null && name.lastIndexOf('.') >= 0) {
            extension = name.substring(name.lastIndexOf('.'));
        }
        // nameUUIDFromBytes gives a version 3 (MD5) UUID, so equal keys always map to the same
        // file name.
        return getDirectory() + "/" + UUID.nameUUIDFromBytes(key.getBytes(StandardCharsets.UTF_8)) + extension;
    }

    /** Adds the items of the other map that this one lacks. */
    public void merge(AudioCacheMap other) {
        Map<String, CacheItem> otherItems;
        // The other map is copied under its own lock, and that lock is released before this one is
        // taken, so the two locks are never held together.
        synchronized (other) {
            otherItems = new LinkedHashMap<String, CacheItem>(other.items);
        }
        synchronized (this) {
            for (Map.Entry<String, CacheItem> e : otherItems.entrySet()) {
                // Items already here win. The other map's CacheItem objects are shared, not
                // copied, and each put may evict.
                if (!items.containsKey(e.getKey())) {
                    items.put(e.getKey(), e.getValue());
                }
            }
        }
    }

    /**
     * Writes the items, least recently used first, as a JSON array to the app-private file.
     */
    void save(Context context, String fileName) throws IOException, JSONException {
        JSONArray array = new JSONArray();
        // The array is built under the lock and the file is written after it, so the lock is not
        // held during disk I/O.
        synchronized (this) {
            for (Map.Entry<String, CacheItem> e : items.entrySet()) {
                CacheItem item = e.getValue();
                array.put(new JSONObject()
                        .put("uri", e.getKey())
                        .put("size", item.size)
                        .put("downloaded", item.downloaded)
                        .put("status", item.status.name())
                        .put("tempPath", item.tempPath));
            }
        }
        // MODE_PRIVATE replaces any earlier file of the same name.
        OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE);
        try {
            out.write(array.toString().getBytes(StandardCharsets.UTF_8));
        } finally {
            out.close();
        }
    }

    /**
     * Adds the items written by save to this map. A missing file throws FileNotFoundException.
     */
    void load(Context context, String fileName) throws IOException, JSONException {
        InputStream in = context.openFileInput(fileName);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                bytes.write(buffer, 0, n);
            }
        } finally {
            in.close();
        }
        // The whole file is read first and decoded as UTF-8, matching save.
        JSONArray array = new JSONArray(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
        synchronized (this) {
            // Entries are put in file order, least recently used first, which restores the access
            // order. Keys already present are replaced, and puts past the capacity evict as usual.
            for (int i = 0; i < array.length(); i++) {
                JSONObject o = array.getJSONObject(i);
                CacheItem item = new CacheItem();
                item.size = o.getInt("size");
                item.downloaded = o.getBoolean("downloaded");
                // valueOf throws IllegalArgumentException for an unknown status name, and load
                // does not catch it.
                item.status = CacheItem.CacheStatus.valueOf(o.getString("status"));
                item.tempPath = o.getString("tempPath");
                items.put(o.getString("uri"), item);
            }
        }
    }
}
