/*
 * IntentService that records a finished download in a cache file, whether or not that cache is
 * loaded. It works on the registered map when there is one and otherwise on a map read from disk
 * or a new empty one. It then writes through the shared AudioCacheSaver.write and sends a local
 * broadcast that echoes the key, path and autoplay extras. It goes to the foreground on each
 * start, like AudioCacheSaver.
 */
package com.evretec.morsecode.sounds;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Marks a finished download in a cache file that is not open: SET_DOWNLOADED takes the map
 * registered for AUDIO_CACHE_FILENAME, or reads that file, marks KEY downloaded and retained at
 * PATH, writes the file back and broadcasts SAVED, CANCELLED or ERROR with KEY, PATH, AUTOPLAY
 * and AUTOPLAY_INTENT.
 */
public class AudioCacheUpdater extends IntentService {
    /**
     * Set when the service is stopped before it updates; nothing is written then.
     */
    private volatile boolean cancelled;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    /**
     * Started with startForegroundService, so it must go to the foreground for every start.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        AudioCacheSaver.showForeground(this);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Any other action, or a null intent, is dropped with no broadcast.
        if (intent == null || !"com.evretec.morsecode.sounds.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            return;
        }
        String filename = intent.getStringExtra("com.evretec.morsecode.sounds.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.evretec.morsecode.sounds.extra.KEY");
        String path = intent.getStringExtra("com.evretec.morsecode.sounds.extra.PATH");
        String result;
        // Cancellation is checked once before starting; after that the update runs to the end.
        if (cancelled) {
            result = "CANCELLED";
        } else {
            try {
                // When a map is registered, it is changed in place rather than copied, so whoever
                // holds that map sees the new entry at once.
                AudioCacheMap map = AudioCacheService.getCacheMap(filename);
                if (map == null) {
                    File file = getFileStreamPath(filename);
                    // With no file yet, a new empty map is used and the write below creates the
                    // file with this one entry. A file that fails to read gives ERROR, and nothing
                    // is written.
                    map = file.exists() ? AudioCacheLoader.read(file)
                            : new AudioCacheMap(AudioCacheService.getDefaultCapacity(), null);
                }
                // setPath creates the entry if needed. The status is set last, so a status
                // listener on a registered map finds the path and retained flag already in place.
                map.setPath(key, path);
                map.setRetained(key, true);
                map.setStatus(key, CacheItem.CacheStatus.DOWNLOADED);
                // The write runs under the same class lock as the saver's, so the two services
                // never write at once.
                AudioCacheSaver.write(this, filename, map);
                result = "SAVED";
            } catch (IOException e) {
                result = "ERROR";
            }
        }

        Intent broadcast = new Intent("com.evretec.morsecode.sounds.AudioCacheUpdater.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.evretec.morsecode.sounds.extra.KEY", key);
        broadcast.putExtra("com.evretec.morsecode.sounds.extra.PATH", path);
        broadcast.putExtra("com.evretec.morsecode.sounds.extra.AUTOPLAY",
                intent.getBooleanExtra("com.evretec.morsecode.sounds.extra.AUTOPLAY", false));
        // The cast chooses the Parcelable overload of putExtra for the generic result of
        // getParcelableExtra; the autoplay extras are passed back unchanged for the listener.
        broadcast.putExtra("com.evretec.morsecode.sounds.extra.AUTOPLAY_INTENT",
                (Parcelable) intent.getParcelableExtra("com.evretec.morsecode.sounds.extra.AUTOPLAY_INTENT"));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }
}
