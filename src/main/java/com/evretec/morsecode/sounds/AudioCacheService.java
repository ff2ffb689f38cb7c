/*
 * Keeps the active audio cache map for the app, turns start intents and direct calls into work for
 * the FileDownloader, AudioCacheLoader, AudioCacheSaver and AudioCacheUpdater services, and turns
 * their local broadcasts back into cache updates and AudioCache broadcasts. A download runs from
 * download() to FileDownloader, then back through FileDownloaderReceiver, and for a download whose
 * cache file is not the current one, on through AudioCacheUpdater to AudioCacheUpdaterReceiver.
 * Loads and saves pass maps by filename through the static cacheMaps registry. The fields
 * currentFile, loadingFile and savingFile filter out stale results. pendingDownloads and
 * activeDownloads pair each started download with one finish, and lastUpdateTime against
 * lastSaveTime decides whether a save is needed.
 */
package com.evretec.morsecode.sounds;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Service that keeps the audio download cache, starts downloads, loads and saves the cache
 * and broadcasts every change of it locally.
 */
public class AudioCacheService extends Service implements AudioCache {
    /**
     * Set in onCreate; every broadcast and receiver registration goes through it, so results stay
     * inside the app process.
     */
    LocalBroadcastManager broadcastManager;
    private NotificationManager notificationManager;

    /**
     * The four receivers are created and registered in onCreate only while null, and onDestroy
     * unregisters and nulls them, so each is registered at most once per instance.
     */
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Registry of maps keyed by cache filename, shared by all instances because it is static;
     * created on the first registerCache and a ConcurrentHashMap, so it takes no null keys or
     * values.
     */
    private static Map<String, AudioCacheMap> cacheMaps;
    /**
     * Capacity passed to every AudioCacheMap this service creates.
     */
    private final static int defaultCapacity = 1024;

    /**
     * Filename of the cache file the active map belongs to; empty while none is open. Downloads
     * are tagged with it, and receivers compare results against it.
     */
    String currentFile = "";
    /**
     * Filename of the load in flight; startLoading skips a repeat request for it, and loader
     * results for other names are dropped.
     */
    private String loadingFile;
    /**
     * Filename of the save in flight, used the same way for saves; cleared when the saver reports
     * back or in onDestroy.
     */
    private String savingFile;
    /**
     * Load to start after the current save ends; the saver receiver starts it, and startLoading or
     * a matching load result clears it.
     */
    private String queuedLoad = "";
    /**
     * Number of downloads shown in the foreground notification: showForeground adds one,
     * onDownloadFinished takes one away and never lets it go below zero.
     */
    private int activeDownloads;
    /**
     * The cache counts as dirty while lastUpdateTime is newer than lastSaveTime; savingTime holds
     * the start of the running save until it succeeds.
     */
    private long lastUpdateTime;
    private long lastSaveTime;
    private long savingTime;

    /**
     * Passed to every map this service creates or adopts, so a deletion made by the map is
     * reported as a DELETED broadcast or as an error message naming the path.
     */
    private AudioCacheMap.DeleteCallback deleteCallback = new AudioCacheMap.DeleteCallback() {
        @Override
        public final void onDeleteResult(String url, String path, boolean deleted) {
            if (deleted) {
                broadcastDeleted(url, path);
            } else {
                broadcastErrorMessage(url, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    /**
     * Active map. onCreate replaces it when it is null or is AudioCacheMap.defaultCache, and
     * onDestroy sets it to null, so every access method checks for null.
     */
    AudioCacheMap cache = new AudioCacheMap(defaultCapacity, deleteCallback);
    /**
     * Optional extra receiver of status changes, called after the broadcast in statusListener.
     */
    private StatusListener listener;
    /**
     * URIs whose download this service waits on; created lazily and set back to null once empty,
     * so null means no pending download.
     */
    private Set<String> pendingDownloads;
    /**
     * Built once by getNotificationBuilder and reused, so progress updates change the same
     * notification.
     */
    private NotificationCompat.Builder notificationBuilder;

    public AudioCacheService() {
    }

    /**
     * Each bind gets a new ServiceBinder built around this instance, so bound clients call the
     * access methods directly rather than through intents.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioCacheService>(this);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onDestroy() {
        // Receivers are removed before the final save so that no late broadcast reaches a service
        // being torn down.
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            // savingFile is cleared before saveIfChanged, otherwise startSaving would skip the
            // last save whenever it matched the save still in flight.
            savingFile = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // The dirty cache is handed to AudioCacheSaver under currentFile; startSaving registers
        // the map first, so the saver can still read it after cache is set to null below.
        saveIfChanged();
        // Detaching the callbacks keeps a map still used by a saver or the registry from calling
        // back into this destroyed service.
        if (cache != null) {
            cache.statusListener = null;
            cache.deleteCallback = null;
        }
        cache = null;
        super.onDestroy();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Returning true makes the system call onRebind when a client binds again after all clients
     * have unbound.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // All later sends and registrations use this manager, so onCreate must run before any
        // receiver or broadcast method.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager =  (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist from Android O on; this low-importance channel is silent,
        // has no lights, vibration or badge, and is hidden on the lock screen. Its id is the one
        // getNotificationBuilder uses.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                    "audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // A map set while cache was null or still the shared default is replaced by a private one,
        // so this service never writes into AudioCacheMap.defaultCache.
        if (cache == null || cache == AudioCacheMap.defaultCache) {
            cache = new AudioCacheMap(defaultCapacity, deleteCallback);
        }
        // The listener is attached here and not in the field initializer, because statusListener
        // is declared after cache and is still null when cache is built.
        cache.statusListener = statusListener;

        //setup downloader receiver.
        if (downloaderReceiver == null) {
            // The download receiver takes all five FileDownloader result actions; onReceive tells
            // them apart by action string.
            IntentFilter filter = new IntentFilter("com.evretec.morsecode.sounds.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.evretec.morsecode.sounds.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.evretec.morsecode.sounds.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.evretec.morsecode.sounds.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.evretec.morsecode.sounds.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }

        //setup saver receiver.
        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.evretec.morsecode.sounds.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.evretec.morsecode.sounds.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.evretec.morsecode.sounds.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, filter);
                // Registering the saver receiver also resets savingFile, so no earlier save name
                // blocks a new one.
                savingFile = "";
            }
        }

        //setup loader receiver.
        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.evretec.morsecode.sounds.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.evretec.morsecode.sounds.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.evretec.morsecode.sounds.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.evretec.morsecode.sounds.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, filter);
                // Likewise resets loadingFile, so the first startLoading is never taken for a
                // duplicate.
                loadingFile = "";
            }
        }

        //setup cache updater receiver.
        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.evretec.morsecode.sounds.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.evretec.morsecode.sounds.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.evretec.morsecode.sounds.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Each action reads its own extras; an action not listed here falls through and is
        // ignored.
        String action = intent.getAction();

        if (action.equals("com.evretec.morsecode.sounds.AudioCache.action.START")) {
            //nothing to do on start.
        } else if (action.equals("com.evretec.morsecode.sounds.AudioCache.action.SAVE_CACHE")) {
            // A missing or empty FILENAME extra falls back to currentFile; when both are empty,
            // saveCache ends up doing nothing, because startSaving needs a name.
            String filename = intent.getStringExtra("com.evretec.morsecode.sounds.extra.FILENAME");
            if (filename == null || filename.length() == 0) {
                if (currentFile != null && currentFile.length() > 0) {
                    filename = currentFile;
                }
            }
            // With ONLY_IF_CHANGED set, the save starts only while lastUpdateTime is newer than
            // lastSaveTime; without it every request saves.
            boolean onlyIfChanged = intent.getBooleanExtra("com.evretec.morsecode.sounds.extra.ONLY_IF_CHANGED", false);
            if (!onlyIfChanged || hasUnsavedChanges()) {
                saveCache(filename);
            }
        } else if (action.equals("com.evretec.morsecode.sounds.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.evretec.morsecode.sounds.extra.FILENAME");
            if (filename == null || filename.length() == 0) {
                if (currentFile != null && currentFile.length() > 0) {
                    filename = currentFile;
                }
            }
            // Same filename fallback as for saving; startLoading ignores an empty name and a name
            // already loading.
            startLoading(filename);
        } else if (action.equals("com.evretec.morsecode.sounds.AudioCache.action.SET_ITEM")) {
            //nothing to do for this action.
        } else if (action.equals("com.evretec.morsecode.sounds.AudioCache.action.DOWNLOAD")) {
                // The download's boolean result is dropped here; outcomes reach clients only
                // through broadcasts.
                String fromUri = intent.getStringExtra("com.evretec.morsecode.sounds.extra.FROM_URI");
                boolean overwrite = intent.getBooleanExtra("com.evretec.morsecode.sounds.extra.OVERWRITE", false);
                boolean autoplay = intent.getBooleanExtra("com.evretec.morsecode.sounds.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.evretec.morsecode.sounds.extra.AUTOPLAY_INTENT");
            download(fromUri, overwrite, autoplay, autoplayIntent);
        } else if (action.equals("com.evretec.morsecode.sounds.AudioCache.action.DELETE")) {
            String fromUri = intent.getStringExtra("com.evretec.morsecode.sounds.extra.FROM_URI");
            deleteItem(fromUri);
        }

        // START_NOT_STICKY: if the system kills the process, the service is not recreated unless
        // start intents are still waiting.
        return START_NOT_STICKY;
    }

    /**
     * An ArraySet keeps each URI once, so adding the same URI from download() and again from the
     * DOWNLOADING broadcast is harmless.
     */
    private void addPendingDownload(String fromUri) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(fromUri);
    }

    /**
     * The set is dropped when its last entry goes, so isPendingDownload can answer false from the
     * null check alone.
     */
    private void removePendingDownload(String fromUri) {
        if (pendingDownloads != null) {
            pendingDownloads.remove(fromUri);
            if (pendingDownloads.isEmpty()) {
                pendingDownloads = null;
            }
        }
    }

    /**
     * Saves the active map under currentFile only when it is dirty; startSaving ignores the call
     * when currentFile is empty.
     */
    private void saveIfChanged() {
        if (hasUnsavedChanges()) {
            startSaving(currentFile, cache);
        }
    }

    private boolean hasUnsavedChanges() {
        return lastUpdateTime > lastSaveTime;
    }

    /**
     * Sets only the update time; a save clears the dirty state through markSaved and not through
     * this method.
     */
    private void markUpdated() {
        lastUpdateTime = System.currentTimeMillis();
    }

    /**
     * Uses the time the save started, not the time it ended. Example: save starts at 100, a status
     * changes at 150, SAVED arrives at 200; lastSaveTime becomes 100, which is below 150, so the
     * change made during the save is still unsaved.
     */
    private void markSaved() {
        lastSaveTime = savingTime;
    }

    static int getDefaultCapacity() {
        return defaultCapacity;
    }

    /**
     * Returns null for a null or empty filename, before anything is registered, or when nothing is
     * stored under that name.
     */
    public static AudioCacheMap getCacheMap(final String filename) {
        if (filename != null && filename.length() > 0 && cacheMaps != null) {
            return cacheMaps.get(filename);
        }
        return null;
    }

    /**
     * A null map removes the entry, so registerCache(name, null) is how a file is dropped from the
     * registry; a null or empty filename changes nothing.
     */
    public static void registerCache(final String filename, final AudioCacheMap cacheMap) {
        if (filename != null && filename.length() > 0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
            }
            if (cacheMaps != null) {
                if (cacheMap != null) {
                    cacheMaps.put(filename, cacheMap);
                } else {
                    cacheMaps.remove(filename);
                }
            }
        }
    }

    /**
     * Folds the map loaded from filename into the active cache and removes filename for good. It
     * does nothing and returns false when filename is empty, is currentFile, or has no registered
     * map.
     */
    private boolean mergeCache(final String filename) {
        if (filename != null && filename.length() > 0 && !filename.equals(currentFile)) {
            AudioCacheMap newCache = getCacheMap(filename);
            if (newCache != null) {

                //merge current caches and make it an up to date cache.
                // The merged-into map becomes the active cache, so it takes over this
                // service's callbacks before it replaces cache.
                newCache.deleteCallback = this.deleteCallback;
                // When the loaded map is already the active one, the merge step is skipped, so a
                // map is never merged into itself.
                newCache.statusListener = statusListener;
                if (newCache != cache && cache != null) {
                    newCache.mergeFrom(this.cache);
                }
                // The merged map now stands for currentFile, so it is registered under that name
                // for later saves and switches.
                this.cache = newCache;
                registerCache(currentFile, this.cache);

                //delete file
                File file = getFileStreamPath(filename);
                // getFileStreamPath resolves filename inside the app's private files directory;
                // the file is removed in the background and the result is ignored.
                String path = file.getAbsolutePath();
                if (file.exists()) {
                    FileRemover deleter = new FileRemover(new FileRemover.RemoveCallback() {
                        @Override
                        public final void onRemoved(boolean deleted) {
                            //no callback needed
                        }
                    });
                    deleter.execute(path);
                }

                // Marking the merged file not found makes isMergePending true for it from now on,
                // so a file merged once is never merged again.
                markNotFound(this, filename);

                // Unregistering last keeps the map under filename reachable until the merge has
                // copied it into the active cache.
                registerCache(filename, null);

                return true;
            }
        }
        return false;
    }

    /**
     * Requires a non-empty filename and a map. A repeat request for the file being saved is
     * dropped; a request for another file replaces savingFile, so the older save's result no
     * longer matches and is ignored.
     */
    private void startSaving(final String filename, final AudioCacheMap cacheMap) {
        if (filename != null && filename.length() > 0 && cacheMap != null) {
            if (!filename.equals(savingFile)) {
                Intent intent = new Intent(AudioCacheService.this, AudioCacheSaver.class);
                // Registered before the saver starts, because AudioCacheSaver receives only the
                // filename and must find the map by that name.
                AudioCacheService.registerCache(filename, cacheMap);
                intent.putExtra("com.evretec.morsecode.sounds.extra.FILENAME", filename);
                savingFile = filename;
                // Taken before the save starts, so markSaved later treats anything changed during
                // the save as unsaved.
                savingTime = System.currentTimeMillis();
                ContextCompat.startForegroundService(this, intent);
            }
        }
    }

    /**
     * Saves the active map; see startSaving for the empty-name and in-flight rules.
     */
    final void saveCache(final String filename) {
        startSaving(filename, this.cache);
    }

    /**
     * Makes filename current. With no registered map for it, a fresh empty map becomes active and
     * a load is started to fill the registry entry. Otherwise the registered map is adopted and,
     * when prefillCache is set, takes over the entries of the map it replaces.
     */
    final void switchCache(String filename, boolean prefillCache) {
        AudioCacheMap newCache = getCacheMap(filename);
        // The new map is registered before loading, so getCacheMap(filename) is no longer null
        // while the load runs.
        if (newCache == null) {
            this.cache = new AudioCacheMap(defaultCapacity, deleteCallback);
            this.cache.statusListener = statusListener;
            registerCache(filename, this.cache);
            startLoading(filename);
        } else {
            //copy relevant info about downloaded files and statuses from my current cache.
            newCache.deleteCallback = this.deleteCallback;
            newCache.statusListener = statusListener;
            // Skipping the merge when both maps are the same object avoids merging a map into
            // itself.
            if (prefillCache && cache != null && newCache != cache) {
                newCache.mergeFrom(this.cache);
            }

            //overwrite current cache
            this.cache = newCache;
        }
        // Set in both branches, so the loader receiver treats the coming LOADED broadcast for
        // filename as the current file.
        currentFile = filename;
    }

    /**
     * Detaches the current file when it is filename. Its map stays registered, because a saver
     * started just before reads it from the registry; only its callbacks to this service are
     * dropped. The map stays the active cache until the next switchCache.
     */
    final void closeFile(String filename) {
        if (filename != null && filename.equals(currentFile)) {
            if (cache != null) {
                cache.statusListener = null;
                cache.deleteCallback = null;
            }
            currentFile = "";
        }
    }

    /**
     * Stores a flag under "notfound_" followed by the filename in the "AudioCacheService"
     * preferences; apply writes in the background, but the value is readable from memory at once.
     * A null or empty name is ignored.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    static boolean isMarkedNotFound(Context context, String filename) {
        boolean result = false;
        // filename must not be null; an empty name is never marked and returns false.
        if (filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                result = prefs.getBoolean("notfound_" + filename, false);
            }
        }
        return result;
    }

    /**
     * True when no merge of filename is to be started: mergeCache and a missing merge source both
     * mark the file not found, so a file is merged once.
     */
    static boolean isMergePending(AudioCacheService service, String filename) {
        return isMarkedNotFound(service, filename);
    }

    /**
     * Starts AudioCacheLoader for filename unless that file is already loading; an empty name does
     * nothing. Starting a load also clears a queued load of the same name.
     */
    final void startLoading(String filename) {
        if (filename != null && filename.length() > 0) {
            if (!filename.equals(loadingFile)) {
                Intent intent = new Intent(AudioCacheService.this, AudioCacheLoader.class);
                intent.putExtra("com.evretec.morsecode.sounds.extra.FILENAME", filename);
                loadingFile = filename;
                startService(intent);
                if (filename.equals(queuedLoad)) {
                    queuedLoad = "";
                }
            }
        }
    }

    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            // Channel id "audio_cache" matches the one created in onCreate; ongoing and
            // alert-once, so later progress updates replace the same notification without sound.
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Each started download increases the count; every call reuses the same notification id, so
     * several downloads share one notification.
     */
    private void showForeground(Notification notification) {
        ++activeDownloads;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Only the last finishing download saves the dirty cache and removes the notification; the
     * clamp to zero stops extra finish calls from driving the count negative.
     */
    private void onDownloadFinished() {
        --activeDownloads;
        if (activeDownloads <= 0) {
            activeDownloads = 0;
            saveIfChanged();
            stopForeground(true);
        }
    }

    /**
     * Hands a finished download whose cache file is not current to AudioCacheUpdater, which
     * records it in that file's cache. It is skipped when filename, key or path is null or empty.
     */
    private void enqueueUpdate(String filename, String key, String toPath, Intent intent) {
        if (filename != null && !filename.isEmpty()) {
            if (key != null && !key.isEmpty()) {
                if (toPath != null && !toPath.isEmpty()) {
                    // The original downloader extras are copied first, then the three extras are
                    // written on top, so they win over same-named extras from the downloader.
                    Intent updateIntent = new Intent("com.evretec.morsecode.sounds.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                    if (intent != null) {
                        updateIntent.putExtras(intent.getExtras());
                    }
                    updateIntent.putExtra("com.evretec.morsecode.sounds.extra.AUDIO_CACHE_FILENAME", filename);
                    updateIntent.putExtra("com.evretec.morsecode.sounds.extra.KEY", key);
                    updateIntent.putExtra("com.evretec.morsecode.sounds.extra.PATH", toPath);
                    ContextCompat.startForegroundService(this, updateIntent);
                }
            }
        }
    }

    /**
     * Returns the part after the last '/', or after the last '\' when there is no '/'; for example
     * "sounds/a/b.mp3" gives "b.mp3", a path without separators is returned unchanged, and null
     * gives "".
     */
    private static String extractFileName(String path) {
        if (path == null) {
            return "";
        }
        int slashIx = path.lastIndexOf('/');
        if (slashIx < 0) {
            slashIx = path.lastIndexOf('\\');
        }
        // slashIx is moved one past the separator before substring; a path ending in a separator
        // therefore gives "".
        if (slashIx >= 0 && ++slashIx > 0) {
            return path.substring(slashIx);
        }
        return path;
    }

//Cache Access methods for clients:

    final boolean isPendingDownload(String fromUri) {
        // Null-safe: false when nothing is pending or fromUri is null.
        return pendingDownloads != null && fromUri != null && pendingDownloads.contains(fromUri);
    }

    /**
     * Plain request: never overwrites, never autoplays.
     */
    public final boolean requestDownload(final String fromUri) {
        return download(fromUri, false, false, null);
    }

    /**
     * Returns true when the file is already cached or a download was handed to FileDownloader, and
     * false when the cache is gone, the URI is empty or the device is offline. A true result does
     * not mean the download has finished.
     */
    public final boolean download(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {

        // A URI already waiting is not requested again, so one download is never shown twice in
        // activeDownloads.
        if (isPendingDownload(fromUri)) {
            return true; //no need to broadcast again.
        }

        if (cache == null || fromUri == null || fromUri.length() <= 0) {
            return false;
        }
        // A cached entry counts only while its file still exists on disk; when the file is gone
        // the method falls through and downloads it again.
        if (!overwrite && cache.isDownloaded(fromUri)) {
            String path = cache.getFilePath(fromUri);
            if (new File(path).exists()) {
                cache.setStatus(fromUri, CacheItem.CacheStatus.READY); //for listener
                broadcastAlreadyCached(fromUri, path);
                // For a cached file, autoplay fires at once, since no download result will arrive
                // to trigger it; a cancelled PendingIntent is ignored.
                if (autoplay && autoplayIntent != null) {
                    try {
                        autoplayIntent.send();
                    } catch (PendingIntent.CanceledException e) {
                        //do nothing.
                    }
                }
                return true; //file previously downloaded.
            }
        }
        // The network check comes after the cache check, so already downloaded files can still be
        // reported offline.
        if (!NetworkChecker.isOnline()) {
            return false;
        }
        // Status, directory and target path are set before the request, so the entry and the path
        // given to FileDownloader agree.
        cache.setStatus(fromUri, CacheItem.CacheStatus.QUEUED);
        String cacheDirPath = cache.getDirectory();
        File cacheDir = new File(cacheDirPath);
        cacheDir.mkdirs();
        String toPath = cache.generateFilePath(fromUri);
        cache.setPath(fromUri, toPath);
        Intent fileDownloaderIntent = new Intent(AudioCacheService.this, FileDownloader.class);
        fileDownloaderIntent.putExtra("com.evretec.morsecode.sounds.extra.FROM_URI", fromUri);
        fileDownloaderIntent.putExtra("com.evretec.morsecode.sounds.extra.TO_PATH", cache.getFilePath(fromUri));
        fileDownloaderIntent.putExtra("com.evretec.morsecode.sounds.extra.ACCEPT_HEADER", "audio/*");
        fileDownloaderIntent.putExtra("com.evretec.morsecode.sounds.extra.AUTOPLAY", autoplay);
        // Tags the request with the current cache file, so FileDownloaderReceiver can tell whether
        // the result belongs to the active map or must go through AudioCacheUpdater.
        fileDownloaderIntent.putExtra("com.evretec.morsecode.sounds.extra.AUDIO_CACHE_FILENAME", currentFile);
        fileDownloaderIntent.putExtra("com.evretec.morsecode.sounds.extra.TIMESTAMP", System.currentTimeMillis());
        if (autoplayIntent != null) {
            fileDownloaderIntent.putExtra("com.evretec.morsecode.sounds.extra.AUTOPLAY_INTENT", autoplayIntent);
        }
        fileDownloaderIntent.putExtra("com.evretec.morsecode.sounds.extra.OVERWRITE", false);

        // Responses of type text/html are listed as unacceptable, so FileDownloader can reject a
        // page returned in place of audio.
        ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
        unacceptableMimeTypes.add("text/html");
        fileDownloaderIntent.putStringArrayListExtra("com.evretec.morsecode.sounds.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
        // The foreground notification goes up before the downloader starts, so the count is raised
        // before any result can lower it.
        showForeground(getNotificationBuilder().setContentText("").build());
        startService(fileDownloaderIntent);
        // Marked pending after the start, so a repeat call for the same URI returns early from
        // then on.
        addPendingDownload(fromUri);

        return true;
    }

    /**
     * Returns true for any URI the active map holds as downloaded, even when its path is empty and
     * nothing is removed; otherwise false.
     */
    public final boolean deleteItem(final String fromUri) {
        if (cache != null && fromUri != null && fromUri.length() > 0 && cache.isDownloaded(fromUri)) {
            final String path = cache.getFilePath(fromUri);
            if (path != null && path.length() > 0) {
                // An existing file is removed in the background, and only a successful removal
                // broadcasts DELETED; a failure leaves the entry as it was and reports the path in
                // an error.
                if (new File(path).exists()) {
                    FileRemover deleter = new FileRemover(new FileRemover.RemoveCallback() {
                        @Override
                        public final void onRemoved(boolean deleted) {
                            if (deleted) {
                                cache.setRetained(fromUri, false);
                                cache.setStatus(fromUri, CacheItem.CacheStatus.READY);
                                broadcastDeleted(fromUri, path);
                            } else {
                                broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, path));
                            }
                        }
                    });
                    deleter.execute(path);
                } else {
                    // A file already missing from disk just resets the entry to not retained and
                    // READY, without a DELETED broadcast.
                    cache.setRetained(fromUri, false);
                    cache.setStatus(fromUri, CacheItem.CacheStatus.READY);
                }
            }
            return true;
        }
        return false;
    }

    /**
     * The access methods below all act on the active map and return empty or false values after
     * onDestroy has dropped it.
     */
    @Override
    public final String getCacheDirectory() {
        if (cache != null) {
            return cache.getDirectory();
        }
        return "";
    }

    @Override
    public final CacheItem getItem(final String fromUri) {
        if (cache != null) {
            return cache.getItem(fromUri);
        }
        // Without a map, callers get CacheItem.empty() rather than null.
        return CacheItem.empty();
    }

    @Override
    public final boolean containsItem(final String fromUri) {
        if (cache != null) {
            return cache.contains(fromUri);
        }
        return false;
    }

    @Override
    public final boolean isItemDownloaded(String fromUri) {
        if (cache != null) {
            return cache.isDownloaded(fromUri);
        }
        return false;
    }

    public final void setItemSize(final String fromUri, int size) {
        if (cache != null) {
            cache.setSize(fromUri, size);
        }
    }

    public final void setItemStatus(final String fromUri, final CacheItem.CacheStatus status) {
        if (cache != null) {
            cache.setStatus(fromUri, status);
        }
    }

    /**
     * value is a CacheItem.CacheStatus ordinal (0 is NONE). Only an entry the cache holds is set.
     */
    final void updateItem(final String key, final int value) {
        if (cache != null && cache.contains(key)) {
            cache.setStatus(key, CacheItem.CacheStatus.values()[value]);
        }
    }

    public final void setItemStatusAt(final String fromUri, int ix, final CacheItem.CacheStatus status) {
        if (cache != null) {
            cache.setStatusAt(fromUri, ix, status);
        }
    }

    public final void setItemRetained(final String fromUri, final boolean retained) {
        if (cache != null) {
            cache.setRetained(fromUri, retained);
        }
    }

    public final String getItemPath(final String fromUri) {
        if (cache != null) {
            return cache.getFilePath(fromUri);
        }
        return "";
    }

    public final String getItemFileName(final String fromUri) {
        if (cache != null) {
            return cache.getFileName(fromUri);
        }
        return "";
    }

    /**
     * Attached to every active map. Each status change marks the cache dirty, broadcasts
     * STATUS_CHANGE and forwards to listener when one is set.
     */
    private StatusListener statusListener = new StatusListener() {
        @Override
        public final void onStatusChanged(final String key, final CacheItem.CacheStatus status) {
            // Setting lastUpdateTime here is what lets saveIfChanged and ONLY_IF_CHANGED saves see
            // status changes.
            lastUpdateTime = System.currentTimeMillis();
            broadcastStatusChange(key, status);
            if (listener != null) {
                listener.onStatusChanged(key, status);
            }
        }
    };


//Broadcast utilities

    final void broadcastDownloaded(String fromUri, String toPath) {
        // Every broadcast below goes through LocalBroadcastManager and carries CATEGORY_DEFAULT,
        // the category the receivers in this service also register.
        Intent intent = new Intent();
        intent.setAction("com.evretec.morsecode.sounds.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.evretec.morsecode.sounds.extra.FROM_URI", fromUri);
        intent.putExtra("com.evretec.morsecode.sounds.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastAlreadyCached(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.evretec.morsecode.sounds.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.evretec.morsecode.sounds.extra.FROM_URI", fromUri);
        intent.putExtra("com.evretec.morsecode.sounds.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.evretec.morsecode.sounds.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.evretec.morsecode.sounds.extra.FROM_URI", fromUri);
        intent.putExtra("com.evretec.morsecode.sounds.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastStatusChange(String fromUri, CacheItem.CacheStatus status) {
        Intent intent = new Intent();
        intent.setAction("com.evretec.morsecode.sounds.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.evretec.morsecode.sounds.extra.STATUS", status.name());
        intent.putExtra("com.evretec.morsecode.sounds.extra.FILE", fromUri);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastLoaded(final String filename) {
        Intent intent = new Intent();
        intent.setAction("com.evretec.morsecode.sounds.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.evretec.morsecode.sounds.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Same action as broadcastErrorMessage, but with an empty FILE and no ERROR_MESSAGE extra.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.evretec.morsecode.sounds.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.evretec.morsecode.sounds.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(final String filename) {
        Intent intent = new Intent();
        intent.setAction("com.evretec.morsecode.sounds.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.evretec.morsecode.sounds.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * file holds a URI for download errors and a path message for delete errors.
     */
    final void broadcastErrorMessage(final String file, final String message) {
        Intent intent = new Intent();
        intent.setAction("com.evretec.morsecode.sounds.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.evretec.morsecode.sounds.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.evretec.morsecode.sounds.extra.FILE", file);
        broadcastManager.sendBroadcast(intent);
    }


    //Receivers

//receive broadcasts from FileDownloader and notify listeners accordingly. Update Cache content
    public class FileDownloaderReceiver extends BroadcastReceiver {
        /**
         * Handles one FileDownloader action per broadcast. A result applies when it was tagged
         * with the current cache file or the active map already holds the URI.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String audioCacheFileName = intent.getStringExtra("com.evretec.morsecode.sounds.extra.AUDIO_CACHE_FILENAME");
            // A download started for another cache file, or before a switchCache, is no longer for
            // the current file; the receiver then falls back to whether the active map knows the
            // URI.
            boolean forCurrentFile = audioCacheFileName != null && audioCacheFileName.equals(currentFile);

            if ("com.evretec.morsecode.sounds.FileDownloader.broadcast.DOWNLOADING".equals(action)) {

                final String fromUri = intent.getStringExtra("com.evretec.morsecode.sounds.extra.FROM_URI");
                // Adding the URI to pending here also covers downloads this service did not start
                // through download().
                if (fromUri != null && fromUri.length() > 0 && (forCurrentFile || cache.contains(fromUri))) {
                    final String toPath = intent.getStringExtra("com.evretec.morsecode.sounds.extra.TO_PATH");

                    cache.setStatus(fromUri, CacheItem.CacheStatus.DOWNLOADING);

                    addPendingDownload(fromUri);

                    Intent downloadingIntent = new Intent();
                    downloadingIntent.setAction("com.evretec.morsecode.sounds.AudioCache.broadcast.DOWNLOADING");
                    downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    downloadingIntent.putExtra("com.evretec.morsecode.sounds.extra.FROM_URI", fromUri);
                    downloadingIntent.putExtra("com.evretec.morsecode.sounds.extra.TO_PATH", toPath);
                    broadcastManager.sendBroadcast(downloadingIntent);
                }

            }
            // Marks the entry retained and DOWNLOADED, fires autoplay once, closes the pending
            // entry and, for another cache file, forwards the result to AudioCacheUpdater.
            if ("com.evretec.morsecode.sounds.FileDownloader.broadcast.DOWNLOADED".equals(action)) {

                String fromUri = intent.getStringExtra("com.evretec.morsecode.sounds.extra.FROM_URI");
                if (fromUri == null || fromUri.length() <=0) {
                    return;
                }
                if (forCurrentFile || cache.contains(fromUri)) {
                    String toPath = intent.getStringExtra("com.evretec.morsecode.sounds.extra.TO_PATH");
                    // Retained comes before the status change, so a listener reacting to
                    // DOWNLOADED already sees the entry as retained.
                    cache.setRetained(fromUri, true);
                    cache.setStatus(fromUri, CacheItem.CacheStatus.DOWNLOADED);

                    boolean autoplay = intent.getBooleanExtra("com.evretec.morsecode.sounds.extra.AUTOPLAY", false);
                    if (autoplay) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.evretec.morsecode.sounds.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                // A cancelled PendingIntent is ignored; the download still counts
                                // as finished.
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                                //do nothing.
                            }
                            // The result forwarded to AudioCacheUpdater below must not play it again.
                            intent.removeExtra("com.evretec.morsecode.sounds.extra.AUTOPLAY");
                        }
                    }

                    // pending is read before the removal below; only a download counted in
                    // activeDownloads calls onDownloadFinished, so the count stays balanced.
                    boolean pending = forCurrentFile || isPendingDownload(fromUri);
                    removePendingDownload(fromUri);
                    broadcastDownloaded(fromUri, toPath);
                    if (pending) {
                        onDownloadFinished();
                    }
                }

                // Runs whether or not the active map held the URI, so another cache file's
                // download is always recorded in that file; its pending entry is then closed in
                // AudioCacheUpdaterReceiver.
                if (!forCurrentFile) {
                    String toPath = intent.getStringExtra("com.evretec.morsecode.sounds.extra.TO_PATH");
                    enqueueUpdate(audioCacheFileName, fromUri, toPath, intent);
                }
            }

            // Updates the shared notification in place; only the text and bar change, and missing
            // byte extras default to 0.
            if ("com.evretec.morsecode.sounds.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.evretec.morsecode.sounds.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (forCurrentFile || cache.contains(fromUri))) {
                    long progressBytes = intent.getLongExtra("com.evretec.morsecode.sounds.extra.PROGRESS_BYTES", 0);
                    long totalBytes = intent.getLongExtra("com.evretec.morsecode.sounds.extra.TOTAL_BYTES", 0);
                    String toPath = intent.getStringExtra("com.evretec.morsecode.sounds.extra.TO_PATH");
                    String description = (toPath != null) ? extractFileName(toPath) : "";

                    // Byte counts are narrowed to int, as setProgress takes ints; false keeps the
                    // bar determinate.
                    Notification notification = getNotificationBuilder()
                            .setContentText(description)
                            .setProgress((int) totalBytes, (int) progressBytes, false)
                            .build();
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            }

            // Cancellation sets CANCELLED and ends the pending download without any AudioCache
            // broadcast of its own.
            if ("com.evretec.morsecode.sounds.FileDownloader.broadcast.CANCELLED".equals(action)) {

                String fromUri = intent.getStringExtra("com.evretec.morsecode.sounds.extra.FROM_URI");
                if (fromUri == null || fromUri.length() <= 0) {
                    return;
                }

                // The status is set even when the download is not pending; the finish call runs
                // only for the current file or a pending URI.
                if (forCurrentFile || cache.contains(fromUri)) {
                    cache.setStatus(fromUri, CacheItem.CacheStatus.CANCELLED);
                    if (forCurrentFile || isPendingDownload(fromUri)) {
                        removePendingDownload(fromUri);
                        onDownloadFinished();
                    }
                }
            }

            // Sets ERROR, rebroadcasts the downloader's message when it has one, and ends the
            // pending download.
            if ("com.evretec.morsecode.sounds.FileDownloader.broadcast.ERROR".equals(action)) {

                String fromUri = intent.getStringExtra("com.evretec.morsecode.sounds.extra.FROM_URI");
                if (fromUri == null || fromUri.length() <= 0) {
                    return;
                }

                if (forCurrentFile || cache.contains(fromUri)) {
                    cache.setStatus(fromUri, CacheItem.CacheStatus.ERROR);
                    String errorMessage = intent.getStringExtra("com.evretec.morsecode.sounds.extra.ERROR_MESSAGE");
                    // With no message, a generic error with an empty FILE goes out, so clients
                    // cannot tell which URI failed.
                    if (errorMessage != null && errorMessage.length() > 0) {
                        Intent errorIntent = new Intent();
                        errorIntent.setAction("com.evretec.morsecode.sounds.AudioCache.broadcast.ERROR");
                        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        errorIntent.putExtra("com.evretec.morsecode.sounds.extra.ERROR_MESSAGE", errorMessage);
                        errorIntent.putExtra("com.evretec.morsecode.sounds.extra.FILE", fromUri);
                        broadcastManager.sendBroadcast(errorIntent);
                    } else {
                        broadcastError();
                    }
                    if (forCurrentFile || isPendingDownload(fromUri)) {
                        removePendingDownload(fromUri);
                        onDownloadFinished();
                    }
                }
            }

        }
    }

    //receive broadcasts from AudioCacheSaver, and signal program that the cache has been saved.
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        /**
         * Each saver result counts only for the file in savingFile; results from a replaced or
         * earlier save are dropped. Any of the three outcomes frees the saver slot and starts a
         * queued load.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.evretec.morsecode.sounds.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.evretec.morsecode.sounds.extra.FILENAME");
                if (filename != null && filename.equals(savingFile)) {
                    // Only SAVED clears the dirty state; a cancelled or failed save leaves
                    // lastSaveTime as it was, so the next saveIfChanged tries again.
                    markSaved();
                    broadcastSaved(filename);
                    savingFile = "";
                    // A load waiting on this save starts only after the save has ended.
                    if (queuedLoad != null && queuedLoad.length() > 0) {
                        startLoading(queuedLoad);
                        queuedLoad = "";
                    }
                }
            } else if ("com.evretec.morsecode.sounds.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                // Cancelled saves report the filename in a CANCELLED broadcast, the same action
                // the loader receiver uses.
                String filename = intent.getStringExtra("com.evretec.morsecode.sounds.extra.FILENAME");
                if (filename != null && filename.equals(savingFile)) {
                    broadcastCancelled(filename);
                    savingFile = "";
                    if (queuedLoad != null && queuedLoad.length() > 0) {
                        startLoading(queuedLoad);
                        queuedLoad = "";
                    }
                }
            } else if ("com.evretec.morsecode.sounds.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                // Errors go out without a filename or message.
                String filename = intent.getStringExtra("com.evretec.morsecode.sounds.extra.FILENAME");
                if (filename != null && filename.equals(savingFile)) {
                    broadcastError();
                    savingFile = "";
                    if (queuedLoad != null && queuedLoad.length() > 0) {
                        startLoading(queuedLoad);
                        queuedLoad = "";
                    }
                }
            }
        }

        /**
         * Broadcasts only after the matching save succeeded.
         */
        final void broadcastSaved(final String filename) {
            Intent intent = new Intent();
            intent.setAction("com.evretec.morsecode.sounds.AudioCache.broadcast.SAVED");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.evretec.morsecode.sounds.extra.FILENAME", filename);
            broadcastManager.sendBroadcast(intent);
        }

    }

    //receive broadcasts from AudioCacheLoader and signal program that the cache has been loaded.
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        /**
         * Handles AudioCacheLoader results. A result with MERGE_AND_DELETE set folds another file
         * into the active cache; a plain result either makes the current file's map active or just
         * reports a finished load.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.evretec.morsecode.sounds.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.evretec.morsecode.sounds.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    // For a merge, LOADED is broadcast only when mergeCache really merged;
                    // markUpdated makes the merged map dirty so it is saved under currentFile.
                    boolean mergeAndDelete = intent.getBooleanExtra("com.evretec.morsecode.sounds.extra.MERGE_AND_DELETE", false);
                    if (mergeAndDelete) {
                        if (mergeCache(filename)) {
                            markUpdated();
                            broadcastLoaded(filename);
                        }
                    } else {
                        // A plain load becomes the active cache only for the current cache file. Its
                        // map then takes over the active cache's existing entries. Another file's
                        // map stays registered for a later switchCache.
                        if (filename.equals(currentFile)) {
                            switchCache(filename, true);
                            if (filename.equals(queuedLoad)) {
                                queuedLoad = "";
                            }
                            markUpdated();
                            broadcastLoaded(filename);
                            loadingFile = "";
                        } else if (filename.equals(loadingFile)) {
                            // Another file's load is reported only if it is still the load in
                            // flight; its map stays in the registry for a later switchCache.
                            broadcastLoaded(filename);
                            loadingFile = "";
                        }
                    }
                }
            } else if ("com.evretec.morsecode.sounds.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                // A cancelled load reports CANCELLED for its filename, the same action as a
                // cancelled save.
                String filename = intent.getStringExtra("com.evretec.morsecode.sounds.extra.FILENAME");
                if (filename != null && filename.equals(loadingFile)) {
                    broadcastCancelled(filename);
                    loadingFile = "";
                }
            } else if ("com.evretec.morsecode.sounds.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                // A missing merge source is marked not found, so isMergePending stops later merges
                // of it; a missing plain load is reported as an error if it is still in flight.
                String filename = intent.getStringExtra("com.evretec.morsecode.sounds.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.evretec.morsecode.sounds.extra.MERGE_AND_DELETE", false);
                if (mergeAndDelete) {
                    markNotFound(AudioCacheService.this, filename);
                } else {
                    if (filename != null && filename.equals(loadingFile)) {
                        broadcastError();
                        loadingFile = "";
                    }
                }
            } else if ("com.evretec.morsecode.sounds.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.evretec.morsecode.sounds.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.evretec.morsecode.sounds.extra.MERGE_AND_DELETE", false);
                // A failed merge is not reported and not marked, so the same file can be merged
                // again later.
                if (!mergeAndDelete) {
                    if (filename != null && filename.equals(loadingFile)) {
                        broadcastError();
                        loadingFile = "";
                    }
                }
            }
        }
    }

    //receive broadcasts from AudioCacheUpdater and signal program that a cache entry has been added/updated.
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        /**
         * Handles AudioCacheUpdater results for downloads of non-current cache files, the last
         * step of the path enqueueUpdate starts.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // SAVED means the other file's cache now holds the entry; DOWNLOADED is broadcast with
            // the stored path.
            if ("com.evretec.morsecode.sounds.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.evretec.morsecode.sounds.extra.KEY");
                if (key != null && key.length() > 0) {

                    String path = intent.getStringExtra("com.evretec.morsecode.sounds.extra.PATH");
                    // AUTOPLAY is still set only when FileDownloaderReceiver did not already play
                    // the sound and remove the extra.
                    if (intent.getBooleanExtra("com.evretec.morsecode.sounds.extra.AUTOPLAY", false)) { //same autoplay handling as in FileDownloaderReceiver.
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.evretec.morsecode.sounds.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                                //do nothing.
                            }
                        }
                    }

                    // A pending key ends its download here, pairing the earlier showForeground
                    // with one finish; a key not pending still gets the DOWNLOADED broadcast.
                    if (isPendingDownload(key)) {
                        removePendingDownload(key);
                        broadcastDownloaded(key, path);
                        onDownloadFinished();
                    } else {
                        broadcastDownloaded(key, path);
                    }
                }
            } else if ("com.evretec.morsecode.sounds.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                // A cancelled update only closes the pending download; no broadcast is sent.
                String key = intent.getStringExtra("com.evretec.morsecode.sounds.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isPendingDownload(key)) {
                        removePendingDownload(key);
                        onDownloadFinished();
                    }
                }
            } else if ("com.evretec.morsecode.sounds.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                // An update error is treated like a cancellation: the pending download is closed
                // quietly.
                String key = intent.getStringExtra("com.evretec.morsecode.sounds.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isPendingDownload(key)) {
                        removePendingDownload(key);
                        onDownloadFinished();
                    }
                }
            }
        }
    }

}
