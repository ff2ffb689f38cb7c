/*
 * IntentService that loads a saved cache file on its worker thread and hands the resulting map to
 * AudioCacheService. Each start handles one file. The outcome is sent as a local broadcast whose
 * action ends in the result word, so a listener registers for each result it cares about. The
 * static read is shared with AudioCacheUpdater, which reads a file itself when no map is
 * registered for it.
 */
package com.evretec.morsecode.sounds;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * Reads a cache file from the app's private files, registers the map it read with
 * AudioCacheService under the file's name and broadcasts LOADED, FILE_NOT_FOUND, CANCELLED or
 * ERROR with FILENAME and MERGE_AND_DELETE echoed.
 *
 * The file holds one line per entry, in the map's order, with five tab-separated fields:
 * key (the URI), status name, retained ("true"/"false"), size and path. AudioCacheSaver.write
 * writes it.
 */
public class AudioCacheLoader extends IntentService {
    /**
     * Set when the service is stopped during a read; the map read is then not registered.
     */
    private volatile boolean cancelled;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent ends the call with no broadcast at all.
        if (intent == null) {
            return;
        }
        String filename = intent.getStringExtra("com.evretec.morsecode.sounds.extra.FILENAME");
        String result;
        // A missing or empty name gives ERROR without touching storage.
        if (filename == null || filename.length() == 0) {
            result = "ERROR";
        } else {
            // getFileStreamPath resolves the name inside the app's private files folder, the same
            // place openFileOutput in AudioCacheSaver.write writes to.
            File file = getFileStreamPath(filename);
            if (!file.exists()) {
                result = "FILE_NOT_FOUND";
            } else {
                try {
                    AudioCacheMap map = read(file);
                    // Cancellation is checked only after the whole file has been read, so a
                    // stopped service still reads the file but does not register it.
                    if (cancelled) {
                        result = "CANCELLED";
                    } else {
                        AudioCacheService.registerCache(filename, map);
                        result = "LOADED";
                    }
                } catch (IOException e) {
                    result = "ERROR";
                }
            }
        }

        // The broadcast action is the fixed prefix plus the result word, for example the prefix
        // followed by LOADED.
        Intent broadcast = new Intent("com.evretec.morsecode.sounds.AudioCacheLoader.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // The file name is sent back even when it is null, so a listener can match the reply to
        // its request.
        broadcast.putExtra("com.evretec.morsecode.sounds.extra.FILENAME", filename);
        // MERGE_AND_DELETE is not acted on here; it is passed back for the listener to decide what
        // to do with the loaded map.
        broadcast.putExtra("com.evretec.morsecode.sounds.extra.MERGE_AND_DELETE",
                intent.getBooleanExtra("com.evretec.morsecode.sounds.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    @Override
    public void onDestroy() {
        // The flag is volatile because onDestroy runs on the main thread while onHandleIntent runs
        // on the worker thread.
        cancelled = true;
        super.onDestroy();
    }

    /**
     * Reads a cache file into a new map of the default capacity, without callbacks. A line that
     * does not hold the five fields, or names an unknown status, fails the whole read.
     */
    static AudioCacheMap read(File file) throws IOException {
        // The new map has no delete callback and no status listener, so nothing is reported while
        // it is filled. A file with more lines than the default capacity keeps only its last
        // entries, and each entry dropped on the way has its file deleted as for any overflow.
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCapacity(), null);
        BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF-8"));
        try {
            String line;
            while ((line = reader.readLine()) != null) {
                if (line.length() == 0) {
                    continue;
                }
                // The limit -1 keeps trailing empty fields, so a line with an empty path still
                // splits into five fields.
                String[] fields = line.split("\t", -1);
                if (fields.length != 5) {
                    throw new IOException("Bad cache line in " + file.getName() + ": " + line);
                }
                try {
                    String key = fields[0];
                    // setPath runs first and creates the entry; later setters change the same
                    // entry in place, so the order of the calls does not change the map's order.
                    map.setPath(key, fields[4]);
                    // A size that is not an int throws NumberFormatException, a subclass of
                    // IllegalArgumentException, and is caught below.
                    map.setSize(key, Integer.parseInt(fields[3]));
                    // parseBoolean never throws: anything but "true" in any case reads as false.
                    map.setRetained(key, Boolean.parseBoolean(fields[2]));
                    // valueOf needs the exact enum name that CacheStatus.name() writes, and throws
                    // IllegalArgumentException for anything else.
                    map.setStatus(key, CacheItem.CacheStatus.valueOf(fields[1]));
                } catch (IllegalArgumentException e) {
                    throw new IOException("Bad cache line in " + file.getName() + ": " + line, e);
                }
            }
        } finally {
            // The reader is closed in finally, so a bad line still releases the file.
            reader.close();
        }
        return map;
    }
}
