/*
 * IntentService that writes a registered cache map back to its private file and reports the result
 * as a local broadcast whose action ends in the result word. It goes to the foreground as soon as
 * each start arrives, then does the write on its worker thread. The static write and
 * showForeground are shared with AudioCacheUpdater, so both write the same line format and show
 * the same notification.
 */
package com.evretec.morsecode.sounds;

import android.app.IntentService;
import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.Map;

/**
 * Writes the map registered with AudioCacheService under FILENAME to that private file and
 * broadcasts SAVED, CANCELLED or ERROR with FILENAME. The format is described in AudioCacheLoader.
 */
public class AudioCacheSaver extends IntentService {
    /**
     * Set when the service is stopped before it writes; nothing is written then.
     */
    private volatile boolean cancelled;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * Started with startForegroundService, so it must go to the foreground for every start.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The notification is posted on the main thread before the request reaches the worker
        // thread, so the foreground deadline is met however long earlier writes take.
        showForeground(this);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String filename = intent.getStringExtra("com.evretec.morsecode.sounds.extra.FILENAME");
        // The map is the one AudioCacheService currently holds, read at write time, so any changes
        // made after the save was requested are included.
        AudioCacheMap map = AudioCacheService.getCacheMap(filename);
        String result;
        // With no map registered under the name, nothing is written and ERROR is sent.
        if (map == null) {
            result = "ERROR";
        } else if (cancelled) {
            result = "CANCELLED";
        } else {
            try {
                write(this, filename, map);
                result = "SAVED";
            } catch (IOException e) {
                result = "ERROR";
            }
        }

        // The action is the fixed prefix plus SAVED, CANCELLED or ERROR.
        Intent broadcast = new Intent("com.evretec.morsecode.sounds.AudioCacheSaver.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.evretec.morsecode.sounds.extra.FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    /**
     * Writes map to the private file filename, one tab-separated line per entry. Synchronized so
     * the saver and AudioCacheUpdater never write a file at the same time.
     */
    static synchronized void write(Context context, String filename, AudioCacheMap map) throws IOException {
        // MODE_PRIVATE replaces any earlier content of the file, so the file holds exactly the
        // map's current entries.
        Writer writer = new BufferedWriter(new OutputStreamWriter(
                context.openFileOutput(filename, Context.MODE_PRIVATE), "UTF-8"));
        try {
            // getEntries returns a copy, so the map's own lock is not held during the file I/O.
            for (Map.Entry<String, CacheItem> e : map.getEntries().entrySet()) {
                CacheItem item = e.getValue();
                // status.name() matches the valueOf parse in AudioCacheLoader.read, and a boolean
                // prints as "true" or "false", which parseBoolean reads back.
                writer.write(e.getKey() + "\t" + item.status.name() + "\t" + item.retained + "\t"
                        + item.size + "\t" + item.path + "\n");
            }
        } finally {
            // Closing flushes the buffer; an exception from that flush reaches the caller as a
            // failed save.
            writer.close();
        }
    }

    /**
     * Puts a service started with startForegroundService (this saver or AudioCacheUpdater) in the
     * foreground, on the "audio_cache" channel that AudioCacheService creates.
     */
    static void showForeground(Service service) {
        // The channel id "audio_cache" has to exist before this runs on systems that use
        // notification channels.
        Notification notification = new NotificationCompat.Builder(service, "audio_cache")
                .setContentTitle(service.getString(R.string.audio_manager_notification_channel))
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setOnlyAlertOnce(true)
                .setShowWhen(false)
                .build();
        // Both services use the same notification id, so they share one notification rather than
        // each posting its own.
        service.startForeground(R.id.audio_download_notification, notification);
    }
}
