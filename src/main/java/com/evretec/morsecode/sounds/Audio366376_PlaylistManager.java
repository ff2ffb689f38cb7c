/*
 * An IntentService that loads, expands and saves a playlist on its worker thread and reports each
 * outcome both as a local broadcast and as a status stored in shared preferences. LOAD reads a
 * saved copy through Playlist.Storage and checks its age. EXPAND rebuilds the current playlist
 * with tracks taken from string-array resources and can chain into a save. SAVE writes the current
 * playlist. The static currentPlaylist is replaced only after a successful load or expand, and
 * EXPAND and SAVE read it, so one of those must come first. CANCEL is caught on the main thread in
 * onStartCommand, which sets the volatile fields the worker thread checks.
 */
package com.evretec.morsecode.sounds;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio366376_PlaylistManager extends IntentService {
  /**
   * Static, so it outlives any one service instance. While it is null, EXPAND ends in
   * ERROR_EXPANDING and SAVE ends in ERROR_SAVING.
   */
  private static Playlist currentPlaylist = null;
  /**
   * Written by onStartCommand on the main thread and read by onHandleIntent on the worker thread,
   * hence volatile.
   */
  private volatile boolean cancelled = false;

  private android.support.v4.content.LocalBroadcastManager broadcaster;
  /**
   * Mirrors the last status written to preferences; broadcastError and the PLAYLIST_NOT_LOADED
   * broadcast read it to tell receivers why.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  /**
   * Kept in a field so onStartCommand and onDestroy can mark an in-progress storage as cancelled
   * from another thread.
   */
  private volatile Playlist.Storage loader = null;
  private volatile Playlist.Builder expander = null;

  public Audio366376_PlaylistManager() {
    super("Audio366376_PlaylistManager");
  }

  /**
   * A max age of 0 makes loadPlaylist accept a saved copy of any age, whereas a LOAD intent
   * without this extra falls back to one day in onHandleIntent.
   */
  static Intent createLoadIntent(Context context, String filename) {
    Intent intent = new Intent("com.evretec.morsecode.sounds.Audio366376.PlaylistManager.action.LOAD",
        null, context, Audio366376_PlaylistManager.class);
    intent.putExtra("com.evretec.morsecode.sounds.PlaylistManager.extra.FILENAME", filename);
    intent.putExtra("com.evretec.morsecode.sounds.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    return intent;
  }

  /**
   * Returns null for a stale, missing, failed or cancelled load. For example, with a one-day limit
   * of 86,400,000 ms and a copy 90,000,000 ms old, age exceeds the limit, so the status becomes
   * STALE and null is returned. A timestamp in the future gives a negative age, which is also
   * stale unless maxAgeMillis is zero or less.
   */
  private Playlist loadPlaylist(String filename, long maxAgeMillis) {
    Playlist playlist = null;
    loader = new Playlist.Storage();
    if (loader != null) {
      try {
        // The clock is read before load runs, so the time spent reading the file is not counted
        // toward the copy's age.
        long currentTimeMillis = System.currentTimeMillis();
        loader.load(this, filename);
        // If the storage ends FAILED without throwing, the status is left at LOADING and null is
        // returned.
        if (!loader.isCancelled() && loader.state != Playlist.Storage.State.FAILED) {
          long age = currentTimeMillis - loader.timestamp;
          // A non-positive max age accepts any saved copy
          if (maxAgeMillis <= 0 || (age >= 0 && age <= maxAgeMillis)) {
            playlist = new Playlist(loader, this);
            setStatus(PlaylistStatus.FRESH);
            // AudioService is told before onHandleIntent checks for cancellation, so it can see a
            // playlist that is later discarded.
            AudioService.onPlaylistLoaded(playlist);
          } else {
            setStatus(PlaylistStatus.STALE);
          }
        }
      } catch (FileNotFoundException exc) {
        // FileNotFoundException extends IOException, so it must be caught first to be reported as
        // NOT_FOUND rather than ERROR_LOADING.
        setStatus(PlaylistStatus.NOT_FOUND);
      } catch (IOException e) {
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    return playlist;
  }

  /**
   * Returns UNKNOWN when no status has been written yet; valueOf throws IllegalArgumentException
   * if the stored name is not a PlaylistStatus constant.
   */
  static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    SharedPreferences sharedPreferences = contextWrapper.
        getSharedPreferences("com.evretec.morsecode.sounds.Audio366376.PlaylistManager", Context.MODE_PRIVATE);
    return sharedPreferences != null && sharedPreferences.contains("STATUS") ?
        PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", status.name())) : status;
  }

  public static String getPrefsName() {
    return "com.evretec.morsecode.sounds.Audio366376.PlaylistManager.";
  }

  static void setCurrentPlaylist(Playlist playlist) {
    currentPlaylist = playlist;
  }

  /**
   * A null playlist or a null or empty filename ends in ERROR_SAVING with no storage created; the
   * error broadcast then omits the filename when it is null.
   */
  private void savePlaylist(Playlist playlist, String filename) {
    if (playlist == null || filename == null || "".equals(filename)) {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
      return;
    }
    setStatus(PlaylistStatus.SAVING);
    // Replacing loader lets CANCEL reach this storage too, although onDestroy leaves it alone
    // while the status is SAVING.
    loader = new Playlist.Storage(playlist);
    if (loader == null) {
      return;
    }
    try {
      loader.save(this, filename);
      setStatus(PlaylistStatus.SAVED);
      broadcastSaved(filename);
    } catch (IOException e) {
      e.printStackTrace();
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
    }
  }

  // Keeps the status in memory and persists it so other components can query it
  private void setStatus(PlaylistStatus status) {
    this.status = status;
    writeStatus("STATUS", status);
  }

  private void broadcastSaved(String filename) {
    Intent intent = new Intent();
    intent.setAction("com.evretec.morsecode.sounds.Audio366376.PlaylistManager.broadcast.PLAYLIST_SAVED");
    intent.addCategory("android.intent.category.DEFAULT");
    intent.putExtra("com.evretec.morsecode.sounds.PlaylistManager.extra.FILENAME", filename);
    broadcaster.sendBroadcast(intent);
  }

  /**
   * commit writes synchronously, so the status is stored before the broadcast that follows it, and
   * a receiver calling readStatus sees the new value.
   */
  private void writeStatus(String key, PlaylistStatus status) {
    SharedPreferences sharedPreferences = this.getSharedPreferences("com.evretec.morsecode.sounds.Audio366376.PlaylistManager", Context.MODE_PRIVATE);
    if (sharedPreferences != null) {
      SharedPreferences.Editor edit = sharedPreferences.edit();
      if (edit != null) {
        edit.putString(key, status.name());
        edit.commit();
      }
    }
  }

  /**
   * The STATUS extra comes from the status field, so each caller sets the status first.
   */
  private void broadcastError(String filename, String playlistId) {
    Intent intent = new Intent();
    intent.setAction("com.evretec.morsecode.sounds.Audio366376.PlaylistManager.broadcast.ERROR");
    intent.addCategory("android.intent.category.DEFAULT");
    intent.putExtra("com.evretec.morsecode.sounds.PlaylistManager.extra.STATUS", status.name());
    if (filename != null) {
      intent.putExtra("com.evretec.morsecode.sounds.PlaylistManager.extra.FILENAME", filename);
    }
    if (playlistId != null) {
      intent.putExtra("com.evretec.morsecode.sounds.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    }
    broadcaster.sendBroadcast(intent);
  }

  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }

  /**
   * Reads the persisted status, so it answers for whichever instance last wrote it.
   */
  static boolean isExpanding(ContextWrapper contextWrapper) {
    return PlaylistStatus.EXPANDING.equals(Audio366376_PlaylistManager.readStatus(contextWrapper));
  }

  static boolean isLoading(ContextWrapper contextWrapper) {
    PlaylistStatus status = Audio366376_PlaylistManager.readStatus(contextWrapper);
    // EXPANDING counts as loading here and as saving in isSaving, so both return true during an
    // expand.
    return PlaylistStatus.LOADING.equals(status) || PlaylistStatus.EXPANDING.equals(status);
  }

  static boolean isSaving(ContextWrapper contextWrapper) {
    PlaylistStatus status = Audio366376_PlaylistManager.readStatus(contextWrapper);
    return PlaylistStatus.SAVING.equals(status) || PlaylistStatus.EXPANDING.equals(status);
  }

  @Override
  public void onCreate() {
    super.onCreate();
    // onCreate runs before any onHandleIntent, so broadcaster is set before the first send.
    broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy() {
    // Only a pending or running load is marked CANCELLED here; while the status is SAVING the
    // storage is not touched.
    if (status != PlaylistStatus.SAVING) {
      if (loader != null) {
        if (loader.state == Playlist.Storage.State.PENDING || loader.state == Playlist.Storage.State.RUNNING) {
          loader.state = Playlist.Storage.State.CANCELLED;
        }
      }
    }
    if (expander != null) {
      if (expander.state == Playlist.Builder.State.PENDING || expander.state == Playlist.Builder.State.RUNNING) {
        expander.cancel();
      }
    }
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    boolean startSave;
    if (intent != null) {
      String action = intent.getAction();
      String filename;
      long maxAge;
      Playlist playlist;
      if ("com.evretec.morsecode.sounds.Audio366376.PlaylistManager.action.LOAD".equals(action)) {
        setStatus(PlaylistStatus.LOADING);
        filename = intent.getStringExtra("com.evretec.morsecode.sounds.PlaylistManager.extra.FILENAME");
        // An intent without a max-age extra accepts saved copies up to one day old.
        maxAge = intent.getLongExtra("com.evretec.morsecode.sounds.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
        if (filename != null && !"".equals(filename)) {
          playlist = loadPlaylist(filename, maxAge);
          // Cancellation is checked after the load returns and wins over a loaded playlist, which
          // is then neither made current nor broadcast as loaded.
          if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, null);
          } else if (playlist != null) {
            intent = new Intent();
            intent.setAction("com.evretec.morsecode.sounds.Audio366376.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intent.addCategory("android.intent.category.DEFAULT");
            currentPlaylist = playlist;
            intent.putExtra("com.evretec.morsecode.sounds.PlaylistManager.extra.FILENAME", filename);
            intent.putExtra("com.evretec.morsecode.sounds.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
            broadcaster.sendBroadcast(intent);
            // Returns right after the success broadcast, skipping the NOT_LOADED branch below.
            return;
          } else {
            // The status extra tells receivers the cause: STALE, NOT_FOUND, ERROR_LOADING, or
            // LOADING if the storage failed without throwing.
            intent = new Intent();
            intent.setAction("com.evretec.morsecode.sounds.Audio366376.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intent.addCategory("android.intent.category.DEFAULT");
            intent.putExtra("com.evretec.morsecode.sounds.PlaylistManager.extra.STATUS", status.name());
            intent.putExtra("com.evretec.morsecode.sounds.PlaylistManager.extra.FILENAME", filename);
            broadcaster.sendBroadcast(intent);
          }
        } else {
          // Reached for a missing or empty filename before any storage is created.
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
        }
      } else if ("com.evretec.morsecode.sounds.Audio366376.PlaylistManager.action.EXPAND".equals(action)) {
        setStatus(PlaylistStatus.EXPANDING);
        // Copied to a local so a later change to currentPlaylist does not affect this expand.
        Playlist source = currentPlaylist;
        if (source != null) {
          String playlistId = source.id;
          int filesResId = intent.getIntExtra("com.evretec.morsecode.sounds.PlaylistManager.extra.FILES_RES_ID", 0);
          int titlesResId = intent.getIntExtra("com.evretec.morsecode.sounds.PlaylistManager.extra.TITLES_RES_ID", 0);
          int descriptionsResId = intent.getIntExtra("com.evretec.morsecode.sounds.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
          int trackTypesResId = intent.getIntExtra("com.evretec.morsecode.sounds.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
          filename = intent.getStringExtra("com.evretec.morsecode.sounds.PlaylistManager.extra.FILENAME");
          startSave = false;
          // A null filename passes this check, so a requested save still runs and savePlaylist
          // then reports ERROR_SAVING.
          if (!"".equals(filename)) {
            startSave = intent.getBooleanExtra("com.evretec.morsecode.sounds.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
          }
          playlist = null;
          if (cancelled) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, source.id);
          } else {
            Resources resources = getResources();
            if (resources != null) {
              // The builder takes the source's id and title and copies its metadata below, while
              // the tracks come only from the four resource arrays.
              expander = new Playlist.Builder(source.id, source.title);
              if (expander != null) {
                String[] files = resources.getStringArray(filesResId);
                String[] titles = resources.getStringArray(titlesResId);
                String[] descriptions = resources.getStringArray(descriptionsResId);
                String[] trackTypes = resources.getStringArray(trackTypesResId);
                expander.description = source.description;
                expander.category = source.category;
                expander.artist = source.artist;
                expander.artwork = source.artwork;
                playlist = expander.setTracks(files, titles, descriptions, trackTypes).build();
              }
            }
          }
          // Checked after build, so a cancel that arrives during the build discards its result.
          if (expander != null && expander.isCancelled()) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistId);
          } else if (playlist != null) {
            setStatus(PlaylistStatus.EXPANDED);
            AudioService.onPlaylistExpanded(playlist);
            intent = new Intent();
            intent.setAction("com.evretec.morsecode.sounds.Audio366376.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intent.addCategory("android.intent.category.DEFAULT");
            // The expanded playlist becomes current before any save, so a later SAVE intent writes
            // this version.
            currentPlaylist = playlist;
            intent.putExtra("com.evretec.morsecode.sounds.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
            broadcaster.sendBroadcast(intent);
            // The save runs in the same worker call after the EXPANDED broadcast, so receivers get
            // PLAYLIST_EXPANDED before PLAYLIST_SAVED or ERROR.
            if (startSave) {
              savePlaylist(playlist, filename);
            }
          } else {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, playlistId);
          }
        } else {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
        }
      } else if ("com.evretec.morsecode.sounds.Audio366376.PlaylistManager.action.SAVE".equals(action)) {
        setStatus(PlaylistStatus.SAVING);
        // The status is set to SAVING here and again inside savePlaylist once its arguments pass
        // the checks.
        savePlaylist(currentPlaylist, intent.getStringExtra("com.evretec.morsecode.sounds.PlaylistManager.extra.FILENAME"));
      } else if ("com.evretec.morsecode.sounds.Audio366376.PlaylistManager.action.CANCEL".equals(action)) {
        // Cancelling is handled in onStartCommand
      }
    }
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    if (intent != null && "com.evretec.morsecode.sounds.Audio366376.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
      cancelled = true;
      if (loader != null) {
        loader.state = Playlist.Storage.State.CANCELLED;
      }
      if (expander != null) {
        expander.cancel();
      }
      stopSelf();
    }
    return super.onStartCommand(intent, flags, startId);
  }
}
