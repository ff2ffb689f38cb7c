/*
 * Bounded, insertion-ordered store of cache entries keyed by URI. Setters create a missing entry
 * at the end, and once the size passes the capacity the oldest entry is evicted by the
 * LinkedHashMap hook and its downloaded file removed. Status changes are reported to
 * statusListener and file deletions to deleteCallback. getEntries gives AudioCacheSaver a detached
 * copy to write, and mergeFrom uses the same copy to fold one map into another. File paths are
 * built under one fixed external-storage folder, with names taken from a SHA-1 hash of the URI.
 */
package com.evretec.morsecode.sounds;

import android.os.Environment;

import java.io.File;
import java.math.BigInteger;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The cache entries, one per URI, in insertion order. Past its capacity the oldest entry is
 * dropped and its file deleted. Loader, saver and updater use maps on worker threads, so every
 * access is synchronized. The status listener is called outside the lock, the delete callback
 * (which only broadcasts) inside it.
 */
public class AudioCacheMap {
    /**
     * A shared map of the default capacity with no delete callback.
     */
    public static final AudioCacheMap defaultCache = new AudioCacheMap(AudioCacheService.getDefaultCapacity(), null);

    /**
     * Public and not synchronized; setStatus reads it once into a local before calling it.
     */
    public StatusListener statusListener;
    public DeleteCallback deleteCallback;

    private final int capacity;
    private final LinkedHashMap<String, CacheItem> items;

    public AudioCacheMap(int capacity, DeleteCallback deleteCallback) {
        this.capacity = capacity;
        this.deleteCallback = deleteCallback;
        // The anonymous subclass hooks removeEldestEntry, which LinkedHashMap calls after each put
        // that adds a key; it removes at most one entry per insertion.
        this.items = new LinkedHashMap<String, CacheItem>() {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                // With capacity 3, adding a fourth key makes the size 4, so the oldest entry goes
                // and its file is deleted. A put that replaces an existing key does not call this
                // hook.
                if (size() > AudioCacheMap.this.capacity) {
                    deleteFile(eldest.getKey(), eldest.getValue().path);
                    return true;
                }
                return false;
            }
        };
    }

    public synchronized boolean contains(String key) {
        return items.containsKey(key);
    }

    public synchronized void setRetained(String key, boolean retained) {
        entry(key).retained = retained;
    }

    public void setStatus(String key, CacheItem.CacheStatus status) {
        synchronized (this) {
            entry(key).status = status;
        }
        // Reading the field once means a listener cleared from another thread between the check
        // and the call is still the one invoked, never null.
        StatusListener listener = statusListener;
        if (listener != null) {
            listener.onStatusChanged(key, status);
        }
    }

    /**
     * ix is the list row showing the item. Entries are kept by URI alone, so it does not change
     * which entry is set.
     */
    public void setStatusAt(String key, int ix, CacheItem.CacheStatus status) {
        setStatus(key, status);
    }

    public synchronized void setSize(String key, int size) {
        entry(key).size = size;
    }

    public synchronized void setPath(String key, String path) {
        CacheItem item = entry(key);
        // A null path is stored as "", and the file name is the last path component, for example
        // "b.mp3" for "/x/a/b.mp3", or "" for "".
        item.path = (path != null) ? path : "";
        item.fileName = new File(item.path).getName();
    }

    /**
     * The entry's path. A key without an entry is taken as a file name, and its path inside the
     * cache folder is returned.
     */
    public synchronized String getFilePath(String keyOrFileName) {
        CacheItem item = items.get(keyOrFileName);
        if (item != null) {
            return item.path;
        }
        // For example, "a.mp3" with no entry gives the cache folder joined with "a.mp3".
        return new File(getDirectory(), keyOrFileName).getPath();
    }

    public synchronized String getFileName(String key) {
        CacheItem item = items.get(key);
        return (item != null) ? item.fileName : "";
    }

    /**
     * The cache folder on external storage. No Context is at hand here, so the app's own folder
     * is spelt out.
     */
    public String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/com.evretec.morsecode.sounds/cache/audio").getPath();
    }

    /**
     * A path in the cache folder named by the SHA-1 of the URI, with the extension of the URI's
     * last path segment, for example ".../cache/audio/3f786850e387550fdab836ed7e6dc881de23001b.mp3".
     */
    public String generateFilePath(String uri) {
        String name;
        try {
            // SHA-1 gives 20 bytes; BigInteger with signum 1 reads them as a positive number, and
            // %040x prints it as 40 hex digits, keeping leading zeros.
            byte[] digest = MessageDigest.getInstance("SHA-1").digest(uri.getBytes(Charset.forName("UTF-8")));
            name = String.format("%040x", new BigInteger(1, digest));
        } catch (NoSuchAlgorithmException e) {
            // Without SHA-1 the name falls back to the hex of the URI's String hash, which is
            // shorter and may collide.
            name = Integer.toHexString(uri.hashCode());
        }
        return new File(getDirectory(), name + extensionOf(uri)).getPath();
    }

    public synchronized boolean isDownloaded(String key) {
        CacheItem item = items.get(key);
        // A retained entry counts as downloaded whatever its status.
        return item != null && (item.status == CacheItem.CacheStatus.DOWNLOADED || item.retained);
    }

    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        // An existing entry is returned itself, not a copy, so the caller sees later changes and
        // its own changes reach the map.
        return (item != null) ? item : CacheItem.empty();
    }

    public synchronized CacheItem.CacheStatus getStatus(String key) {
        CacheItem item = items.get(key);
        return (item != null) ? item.status : CacheItem.CacheStatus.NONE;
    }

    /**
     * Copies every entry of other into this map; where both hold a key, other's entry wins.
     */
    public void mergeFrom(AudioCacheMap other) {
        // The other map's entries are copied under its own lock first, so the two locks are never
        // held together.
        Map<String, CacheItem> copies = other.getEntries();
        synchronized (this) {
            for (Map.Entry<String, CacheItem> e : copies.entrySet()) {
                // For a key already present, put replaces the value but keeps the key's old place
                // in the order; only new keys go last and can evict the oldest.
                items.put(e.getKey(), e.getValue());
            }
        }
    }

    /**
     * A copy of the entries, in order, for writing the map out.
     */
    synchronized LinkedHashMap<String, CacheItem> getEntries() {
        // Each item is copied field by field, so the caller can walk and write the result without
        // the lock while the map keeps changing.
        LinkedHashMap<String, CacheItem> copies = new LinkedHashMap<>();
        for (Map.Entry<String, CacheItem> e : items.entrySet()) {
            CacheItem item = e.getValue();
            CacheItem copy = new CacheItem();
            copy.status = item.status;
            copy.retained = item.retained;
            copy.fileName = item.fileName;
            copy.path = item.path;
            copy.size = item.size;
            copies.put(e.getKey(), copy);
        }
        return copies;
    }

    // Caller holds the lock. A new entry goes last and may push the oldest out.
    private CacheItem entry(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    // Only an entry that has a file is reported; one that was never downloaded is simply dropped.
    private void deleteFile(String key, String path) {
        // The callback is read into a local so it is checked and called as the same object.
        if (path != null && path.length() > 0) {
            File file = new File(path);
            if (file.exists()) {
                boolean deleted = file.delete();
                DeleteCallback callback = deleteCallback;
                if (callback != null) {
                    // A failed delete is still reported, with deleted false.
                    callback.onDeleteResult(key, path, deleted);
                }
            }
        }
    }

    // ".mp3" for "http://host/a/b.mp3?x=1"; "" when the last path segment has no short extension.
    private static String extensionOf(String uri) {
        String path = uri;
        // A '?' is looked for first; only when there is none does a '#' end the path.
        int end = path.indexOf('?');
        if (end < 0) {
            end = path.indexOf('#');
        }
        if (end >= 0) {
            path = path.substring(0, end);
        }
        String segment = path.substring(path.lastIndexOf('/') + 1);
        int dot = segment.lastIndexOf('.');
        // The extension, dot included, may be at most 6 characters and alphanumeric: "track.flac"
        // gives ".flac", while "data.backup1" (8 characters) and "x.tar-gz" give "". A URI ending
        // in '/' has an empty last segment and gives "".
        if (dot >= 0 && segment.length() - dot <= 6 && segment.substring(dot + 1).matches("[A-Za-z0-9]+")) {
            return segment.substring(dot);
        }
        return "";
    }

    public interface DeleteCallback {
        void onDeleteResult(String url, String path, boolean deleted);
    }
}
