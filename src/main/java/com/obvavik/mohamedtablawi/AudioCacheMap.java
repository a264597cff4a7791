package com.obvavik.mohamedtablawi;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * The cache items keyed by URI, at most maxSize of them. Adding one past the bound drops the
 * least recently used item and deletes its file. The methods may be called from any thread.
 */
public class AudioCacheMap {
    public interface CacheDeleteListener {
        void onDeleted(String key, String path, boolean success);
    }

    /**
     * Holds nothing and never will: its bound is 0.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    public volatile PendingLoad.StatusListener statusListener;
    public volatile CacheDeleteListener deleteListener;
    private final LinkedHashMap<String, CacheItem> items;

    public AudioCacheMap(final int maxSize, CacheDeleteListener deleteListener) {
        this.deleteListener = deleteListener;
        items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                if (size() <= maxSize) {
                    return false;
                }
                deleteFile(eldest.getKey(), eldest.getValue().fileName);
                return true;
            }
        };
    }

    private void deleteFile(final String key, String fileName) {
        if (fileName.length() > 0) {
            final String path = new File(getCacheDirectory(), fileName).getPath();
            if (new File(path).exists()) {
                (new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                    @Override
                    public void onFileDeleted(boolean result) {
                        CacheDeleteListener listener = deleteListener;
                        if (listener != null) {
                            listener.onDeleted(key, path, result);
                        }
                    }
                })).execute(path);
            }
        }
    }

    private CacheItem obtain(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    /**
     * Copies the other map's items into this one; where both hold a key, the other's item wins.
     */
    public void mergeFrom(AudioCacheMap other) {
        Map<String, CacheItem> copy;
        synchronized (other) {
            copy = new LinkedHashMap<>(other.items);
        }
        synchronized (this) {
            items.putAll(copy);
        }
    }

    public synchronized boolean contains(String key) {
        return items.containsKey(key);
    }

    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        return item != null ? item : CacheItem.empty();
    }

    public synchronized CacheItem.ItemStatus getStatus(String key) {
        return getItem(key).status;
    }

    /**
     * Tells the status listener when the status changes.
     */
    public synchronized void setStatus(String key, CacheItem.ItemStatus status) {
        CacheItem item = obtain(key);
        if (item.status != status) {
            item.status = status;
            PendingLoad.StatusListener listener = statusListener;
            if (listener != null) {
                listener.onStatusChanged(key, status);
            }
        }
    }

    public synchronized void setSize(String key, int size) {
        obtain(key).size = size;
    }

    public synchronized void setSizeAndStatus(String key, int size, CacheItem.ItemStatus status) {
        setSize(key, size);
        setStatus(key, status);
    }

    public synchronized void setDownloaded(String key, boolean downloaded) {
        obtain(key).keepAlways = downloaded;
    }

    public synchronized void setPosition(String key, int position) {
        obtain(key).position = position;
    }

    public synchronized void setFileName(String key, String fileName) {
        obtain(key).fileName = fileName;
    }

    public synchronized String getFileName(String key) {
        return getItem(key).fileName;
    }

    public synchronized boolean hasCachedFile(String key) {
        return getFileName(key).length() > 0;
    }

    /**
     * The path of the key's file in the cache directory, empty when it has none. A name that is
     * no key here is taken as a file name in that directory, as the audio screen checks a file it
     * knows by name.
     */
    public synchronized String getCachedPath(String key) {
        CacheItem item = items.get(key);
        String fileName = item != null ? item.fileName : key;
        return fileName != null && fileName.length() > 0 ? new File(getCacheDirectory(), fileName).getPath() : "";
    }

    /**
     * The app's folder on external storage.
     */
    public String getCacheDirectory() {
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/com.obvavik.mohamedtablawi/files/audio_cache").getPath();
    }

    /**
     * A new random name, with the extension of the URI's last path segment.
     */
    public String generateFileName(String key) {
        String last = Uri.parse(key).getLastPathSegment();
        int dot = last != null ? last.lastIndexOf('.') : -1;
        return UUID.randomUUID().toString() + (dot >= 0 ? last.substring(dot) : "");
    }

    /**
     * Writes the items, least recently used first, as JSON to the named file in the app's private
     * files.
     */
    public void save(Context context, String fileName) throws IOException {
        JSONArray array = new JSONArray();
        try {
            synchronized (this) {
                for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                    CacheItem item = entry.getValue();
                    array.put(new JSONObject()
                            .put("key", entry.getKey())
                            .put("fileName", item.fileName)
                            .put("status", item.status.name())
                            .put("size", item.size)
                            .put("position", item.position)
                            .put("keepAlways", item.keepAlways));
                }
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
        try (OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE)) {
            out.write(array.toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    /**
     * Reads a map that save wrote, bounded by the service's cache size. A missing file throws
     * FileNotFoundException.
     */
    public static AudioCacheMap load(Context context, String fileName) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (InputStream in = context.openFileInput(fileName)) {
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                bytes.write(buffer, 0, n);
            }
        }
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
        try {
            JSONArray array = new JSONArray(bytes.toString("UTF-8"));
            for (int i = 0; i < array.length(); ++i) {
                JSONObject object = array.getJSONObject(i);
                CacheItem item = map.obtain(object.getString("key"));
                item.fileName = object.getString("fileName");
                item.status = CacheItem.ItemStatus.valueOf(object.getString("status"));
                item.size = object.getInt("size");
                item.position = object.getInt("position");
                item.keepAlways = object.getBoolean("keepAlways");
            }
        } catch (JSONException | IllegalArgumentException e) {
            throw new IOException(e);
        }
        return map;
    }
}
