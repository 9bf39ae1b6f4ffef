package com.Fenvovex.djlagugalau.kamudankenangan;

import android.os.Environment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The items of one cache map, keyed by URI, least recently used first. Past maxSize items the
 * least recently used one goes, and its saved file with it. Methods are synchronized because the
 * loader, saver and updater read and write maps on their worker threads.
 */
public class AudioCacheMap
{
    public interface FileDeletionListener {
        void onFileDeleted(String fromUrl, String toPath, boolean success);
    }

    // stands for "no map"; never holds items
    static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    public CacheStatusNotifier.StatusChangeListener statusChangeListener;
    public FileDeletionListener fileDeletionListener;

    private final int maxSize;
    private final LinkedHashMap<String, CacheItem> items;

    public AudioCacheMap(int maxSize, FileDeletionListener fileDeletionListener) {
        this.maxSize = maxSize;
        this.fileDeletionListener = fileDeletionListener;
        // access order: every get or put makes an item the most recently used
        items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                if (size() <= AudioCacheMap.this.maxSize) {
                    return false;
                }
                evict(eldest.getKey(), eldest.getValue());
                return true;
            }
        };
    }

    // deletes the saved file of an evicted item and reports the outcome
    private void evict(String fromUri, CacheItem item) {
        if (item.saved) {
            String filePath = filePathOf(item);
            boolean success = new File(filePath).delete();
            if (fileDeletionListener != null) {
                fileDeletionListener.onFileDeleted(fromUri, filePath, success);
            }
        }
    }

    // the item under the key, made (READY, no path) when missing
    private CacheItem itemOf(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = CacheItem.empty();
            items.put(key, item);
        }
        return item;
    }

    private String filePathOf(CacheItem item) {
        if (item.path == null || item.path.length() == 0) {
            return "";
        }
        return new File(getCacheDirectory(), item.path).getPath();
    }

    // an item whose file was saved by a finished download
    public synchronized boolean isDownloaded(String key) {
        CacheItem item = items.get(key);
        return item != null && item.saved;
    }

    public synchronized boolean isInCache(String key) {
        return items.containsKey(key);
    }

    public synchronized void setItemStatus(String key, CacheItem.Status status) {
        itemOf(key).status = status;
        if (statusChangeListener != null) {
            statusChangeListener.onStatusChanged(key, status);
        }
    }

    public synchronized void setItemSaved(String key, boolean saved) {
        itemOf(key).saved = saved;
    }

    public synchronized void setItemSize(String key, int size) {
        itemOf(key).size = size;
    }

    public synchronized void setItemSizeAndStatus(String key, int size, CacheItem.Status status) {
        setItemSize(key, size);
        setItemStatus(key, status);
    }

    // the path is relative to the cache directory, as createDownloadPath makes it
    public synchronized void setItemPath(String key, String path) {
        itemOf(key).path = path;
    }

    public synchronized CacheItem.Status getItemStatus(String key) {
        return getCacheItem(key).status;
    }

    // the item under the key, or an empty item when there is none
    public synchronized CacheItem getCacheItem(String key) {
        CacheItem item = items.get(key);
        return item != null ? item : CacheItem.empty();
    }

    public synchronized String getItemPath(String key) {
        return getCacheItem(key).path;
    }

    // the item's file in the cache directory, or "" when it has no path
    public synchronized String getFilePath(String key) {
        return filePathOf(getCacheItem(key));
    }

    // a folder in the app's part of external storage, which needs no Context to name
    public String getCacheDirectory() {
        return new File(
            Environment.getExternalStorageDirectory(),
            "Android/data/com.Fenvovex.djlagugalau.kamudankenangan/files/audio_cache"
        ).getPath();
    }

    // a file name made from the URI: its last segment, after a hash of the whole URI so that
    // equal names from different places do not collide
    public String createDownloadPath(String key) {
        return Integer.toHexString(key.hashCode()) + "_" + AudioCacheService.fileNameOf(key);
    }

    // copies the other map's items into this one; on equal keys the other map's item wins
    public synchronized void mergeFrom(AudioCacheMap other) {
        synchronized (other) {
            for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
                CacheItem item = entry.getValue();
                items.put(entry.getKey(), new CacheItem(item.path, item.size, item.status, item.saved));
            }
        }
    }

    // writes the items, least recently used first, as a JSON array
    public synchronized void writeTo(OutputStream out) throws IOException {
        try {
            JSONArray array = new JSONArray();
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                CacheItem item = entry.getValue();
                array.put(new JSONObject()
                    .put("uri", entry.getKey())
                    .put("path", item.path)
                    .put("size", item.size)
                    .put("status", item.status.name())
                    .put("saved", item.saved));
            }
            out.write(array.toString().getBytes(StandardCharsets.UTF_8));
            out.flush();
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    // reads items written by writeTo into this map
    public synchronized void readFrom(InputStream in) throws IOException {
        StringBuilder text = new StringBuilder();
        BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
        for (String line = reader.readLine(); line != null; line = reader.readLine()) {
            text.append(line);
        }
        try {
            JSONArray array = new JSONArray(text.toString());
            for (int i = 0; i < array.length(); i++) {
                JSONObject o = array.getJSONObject(i);
                items.put(o.getString("uri"), new CacheItem(
                    o.getString("path"),
                    o.getInt("size"),
                    CacheItem.Status.valueOf(o.getString("status")),
                    o.getBoolean("saved")
                ));
            }
        } catch (JSONException | IllegalArgumentException e) {
            throw new IOException(e);
        }
    }
}
