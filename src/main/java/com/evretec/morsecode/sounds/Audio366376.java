/*
 * Shows a list of audio tracks and drives a bound playback service and audio cache service from
 * it. The playlist is either built at once from string-array resources or loaded, expanded and
 * saved by a playlist manager service, whose local broadcasts PlaylistManagerReceiver turns into a
 * new playlist, a sync with the playback service and a list refresh. Context-menu actions set
 * sounds after permission checks, share, download, cancel, reset or delete cached items, and pause
 * or stop. Bindings and receivers are set up in onStart and undone in onStop, and each cache
 * connection starts a CacheSyncTask that reconciles cache states.
 */
package com.evretec.morsecode.sounds;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Serves as the click listener for the transport and indicator buttons, as the adapter's
 * track-click listener and as its context-menu populator; updateList passes this activity to the
 * adapter in all three roles.
 */
public class Audio366376 extends AndromoActivity
    implements View.OnClickListener, AudioListAdapter.OnTrackClickListener, AudioListAdapter.ContextMenuPopulator {


    private static boolean playlistEnabled = true;

    // Resolves whether the parent activity of this one can be reached
    private static AndromoActivity.ParentNavigator parentNavigator = new AndromoActivity.ParentNavigator();

    // Index of this Activity's class in the activity class list
    int listClassIndex = -1;

    private int toolbarColor;
    private int toolbarPrimary = ~0x20000000;
    private int toolbarAccent = ~0x20000000;

    private AudioService audioService;
    private boolean serviceBound = false;
    /**
     * serviceBindRequested is set as soon as bindService is called, while serviceBound is set only
     * when the connection arrives. onStop unbinds when either is set, so a bind still in flight is
     * released too, and onStart checks both so it never binds twice.
     */
    private boolean serviceBindRequested = false;
    /**
     * Each receiver field is non-null only between onStart and onStop. onStart registers a
     * receiver only when its field is null and onStop unregisters it and clears the field, so
     * registrations never stack up across start and stop cycles.
     */
    private AudioServiceReceiver audioServiceReceiver;

    /**
     * These flags decide which context-menu entries populateContextMenu adds, and
     * onContextItemSelected checks them again before acting. Sharing a row is off by default;
     * shareMenuEnabled separately decides whether onCreateOptionsMenu keeps the toolbar share
     * action.
     */
    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = false;
    private boolean shareMenuEnabled = false;

    private SetRingtoneReceiver setRingtoneReceiver;

    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Obtained in onCreate; onStart and onStop use it to register and unregister the three
     * receivers, so the broadcasts they handle stay inside this app's process.
     */
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Read again from PodcastPreferences on each onStart.
     */
    private PlaybackMode streamType = PlaybackMode.STREAM;

    // For activity job handlers so we can post stuff to our thread's queue
    private final Handler handler = new Handler();

    /**
     * When false, onCreateOptionsMenu removes the refresh item. It is set for expandable playlists
     * and survives recreation through the saved state under NeedRefreshAction.
     */
    private boolean needRefreshAction;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Held so a progress spinner can be attached as its action view; null when the menu has no
     * refresh item or has not been built yet.
     */
    private MenuItem refreshMenuItem;
    /**
     * Also means start the spinner once the menu exists: startRefreshProgress leaves it true only
     * when refreshMenuItem is still null, and onCreateOptionsMenu checks it right after finding
     * the item.
     */
    private boolean refreshInProgress;
    /**
     * Chooses between a playlist handled by the playlist manager (load, expand, save) and one
     * built straight from resources; onRestart and onStop do their playlist work only when it is
     * true.
     */
    private boolean playlistExpandable;
    /**
     * True while the track info dialog is up; its OK and cancel handlers clear it. It is saved
     * across recreation, and when set onCreate asks for the playlist with a maximum age of 0
     * instead of a day.
     */
    boolean showingTrackInfo;

    // Values for maintaining Track Info when the activity rolls over or goes into the background
    int trackInfoScrollY; // used to restore the scroll Y position in the dialog
    /**
     * The trackInfo fields are filled by showTrackInfo, read by onPrepareDialog and saved and
     * restored with the instance state; a null or empty field hides its heading, divider and text
     * in the dialog.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    // Item whose track info is being fetched and the task fetching it
    AudioItem pendingTrackItem;
    /**
     * The task fetching track info. It is cancelled when the progress dialog is cancelled or the
     * activity is destroyed, and cleared by showTrackInfo once a result arrives.
     */
    TrackInfoTask pendingTask;
    /**
     * isNewBadHtml compares a stream URI with this value; when they match, onPrepareDialog fetches
     * nothing and shows empty stream info. The value is saved across recreation under
     * LastBad7Html.
     */
    volatile String lastBadHtml;

    /**
     * Inflated once in onCreateDialog; onPrepareDialog fills it and onSaveInstanceState reads the
     * scroll position of its scroll view.
     */
    private View trackInfoView;

    /**
     * The playlist shown in the list. It may be replaced by the service's own instance when both
     * are the same playlist, or by a freshly loaded or expanded one from the playlist manager.
     */
    private Playlist playlist;

    /**
     * Sound type (1 ringtone, 2 notification, 3 alarm) and list position of a set-as-sound request
     * that waits on a permission. Both go back to -1 once the request is done, denied or
     * dismissed, and -1 in either one means nothing is pending.
     */
    private int pendingPermissionRequest = -1;
    private int pendingPermissionItem = -1;

    /**
     * IDs of the managed dialogs that onCreateDialog builds and onPrepareDialog fills before each
     * showing.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_TASK_PROGRESS = 3;

    /**
     * Flips on every blink so the current time view alternates between visible and invisible.
     */
    private boolean timeBlinkVisible = false;
    /**
     * The runnable handed to Blinker toggles the current time view's visibility on each run and
     * does nothing until that view has been found.
     */
    private Blinker progressBlinker = new Blinker(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(timeBlinkVisible ? View.VISIBLE : View.INVISIBLE);
                timeBlinkVisible = !timeBlinkVisible;
            }
        }
    });
    private AudioCache pendingInfo;
    private SeekBar progressSeekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    /**
     * Display rotation captured in onCreate, or -1 without a display. onPause stops playback only
     * when the rotation is still the same, so a pause caused by turning the device keeps playing.
     */
    private int rotation = -1;
    /**
     * Last text shown in the track title view; saved under StatusText and put back by onCreate
     * after recreation.
     */
    private String statusText;

    /**
     * One Toast reused by setRepeatMode, so each repeat-mode message updates the same toast
     * instead of creating a new one.
     */
    private Toast toast = null;

    /**
     * Started each time the cache service connects and cancelled in onStop.
     */
    private CacheSyncTask cacheSyncTask;

    private boolean autoPlayPending;
    /**
     * autoPlayTrack comes from the launching intent's AutoPlayTrack extra, -1 meaning none;
     * autoPlayPending asks for track 0 in the same way. Whichever of the playback connection and
     * updateList first sees both a playlist and a service plays it and resets the request.
     */
    private int autoPlayTrack = -1;
    /**
     * Connection for the playback service: on connect it hands over or adopts the playlist and
     * then runs any pending auto-play.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Reads the service from the binder's serviceReference; the cast fails if the bound
            // service is not an AudioService.
            audioService = (AudioService)((ServiceBinder)service).serviceReference.get();
            serviceBound = true;

            // See if we need to set a playlist on the service
            if (playlist != null && audioService != null) {
                Playlist currentPlaylist = audioService.getPlaylist();
                // An empty or missing service playlist is replaced by this activity's playlist,
                // with playerType 1 and setAutoPlay(false). When the service holds a different
                // non-empty playlist, it is left as it is.
                if (currentPlaylist == null || currentPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 1;
                    audioService.setAutoPlay(false);
                } else {
                    // Use the service's playlist if it is the same one
                    if (playlist.isSameAs(currentPlaylist)) {
                        // Adopting the service's object means the activity, its adapter and the
                        // service all refer to one Playlist, so the list shows the index and state
                        // the service holds.
                        playlist = currentPlaylist;
                        audioService.playerType = 1;
                        audioService.setAutoPlay(false);
                        AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(currentPlaylist);
                        }
                    }
                }
                // Pending auto-play is run here as well as in updateList because either the
                // playlist or the connection may arrive last; an explicit track wins over the
                // track-0 request, and both flags are cleared once played.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy sets
            // it to null.
            serviceBound = false;
        }
    };

    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Reads the cache service from the binder; every later cache call in this activity
            // goes through this reference while cacheBound is true.
            audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceReference.get();
            cacheBound = true;

            // Let the service set or load the current cache file if necessary
            // If the cache already has a different file open, that file is saved and closed before
            // audio_cache.dat is opened, so its entries are not lost. switchCache receives true
            // only when no file name has been set yet.
            if ("audio_cache.dat".length() > 0) {
                if (audioCacheService.cache != null) {
                    if (!"audio_cache.dat".equals(audioCacheService.currentFile)) {
                        if (audioCacheService.currentFile == null || audioCacheService.currentFile.length() <= 0) {
                            audioCacheService.switchCache("audio_cache.dat", true);
                        } else {
                            audioCacheService.saveCache(audioCacheService.currentFile);
                            audioCacheService.closeFile(audioCacheService.currentFile);
                            audioCacheService.switchCache("audio_cache.dat", false);
                        }
                    }
                } else {
                    audioCacheService.switchCache("audio_cache.dat", false);
                }
            }

            // Merge this activity's cache file into the current one
            // This activity's own cache file is merged into the shared one by AudioCacheLoader,
            // which is told to delete it afterwards. The merge is skipped while a merge of the
            // same file is still pending, so rebinding does not queue duplicates. It is also
            // skipped when that file is already the one open.
            if ("Audio366376_cache.dat".length() > 0
                    && !AudioCacheService.isMergePending(audioCacheService, "Audio366376_cache.dat")
                    && !"Audio366376_cache.dat".equals(audioCacheService.currentFile)) {
                Intent intent = new Intent(audioCacheService, AudioCacheLoader.class);
                intent.putExtra("com.evretec.morsecode.sounds.extra.FILENAME", "Audio366376_cache.dat");
                intent.putExtra("com.evretec.morsecode.sounds.extra.MERGE_AND_DELETE", true);
                audioCacheService.startService(intent);
            }

            // A new reconciling task starts on each connection. onStop cancels it, and its loops
            // check isCancelled between items, so it stops soon after the binding ends.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio366376.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Clearing the flag makes the next onStart bind the cache service again.
            cacheBound = false;
            pendingInfo = null;
        }
    };

    // Updates the seek bar and the current time once a second while playing
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (progressSeekBar != null) {
                    // getPosition returns -1 when no position is known; that value still goes to
                    // the bar, but the time label then reads 0:00 instead of a formatted time.
                    int position = audioService.getPosition();
                    if (position != -1) {
                        progressSeekBar.setProgress(position);
                        // The time view is looked up on first use and kept in the field for later
                        // updates.
                        if (currentTimeView == null) {
                            currentTimeView = findViewById(R.id.time_current);
                        }
                        if (currentTimeView != null) {
                            currentTimeView.setText(TimeUtils.format(position));
                        }
                    } else {
                        progressSeekBar.setProgress(position);
                        if (currentTimeView == null) {
                            currentTimeView = findViewById(R.id.time_current);
                        }
                        if (currentTimeView != null) {
                            currentTimeView.setText("0:00");
                        }
                    }

                    // Reposts itself on the seek bar's queue only while playing, so the loop ends
                    // once playback stops and must be posted again to restart.
                    if (audioService.isPlaying()) {
                        progressSeekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Set in onRetainCustomNonConfigurationInstance, which Android calls only when the activity is
     * torn down for a configuration change; onDestroy and onUserLeaveHint then leave playback
     * running. onPause clears it.
     */
    private boolean retainingInstance;


    //
    // Builds the "listening to" text for a track, used for sharing.
    //
    private String describeTrack(AudioItem item) {
        // Builds text from title, artist, album and year. Example: title T, artist A, no album,
        // year Y gives "T (A, Y)"; title T alone gives "T". Without a title only the URI is used,
        // never any metadata, and an item with neither gives an empty string.
        String text = "";

        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                boolean hasArtist =
                    (artist != null && artist.length() > 0);
                String album = item.album;
                boolean hasAlbum =
                    (album != null && album.length() > 0);
                String year = item.year;
                boolean hasYear = (year != null && year.length() > 0);
                // Parentheses are added only when at least one of artist, album or year is
                // present, and the parts are joined with ", " in the order artist, album, year;
                // album X alone gives "T (X)".
                if (hasArtist || hasAlbum || hasYear) {
                    text = title + " (";
                    if (hasArtist) {
                        text += artist;
                        if (hasAlbum) {
                            text += ", " + album;
                            if (hasYear) {
                                text += ", " + year;
                            }
                        } else {
                            if (hasYear) {
                                text += ", " + year;
                            }
                        }
                    } else {
                        if (hasAlbum) {
                            text += album;
                            if (hasYear) {
                                text += ", " + year;
                            }
                        } else if (hasYear) {
                            text += year;
                        }
                    }
                    text += ")";
                } else {
                    text = title;
                }
                // Append the track's URI if it is to be shared
                if (item.hasShareableUri()) {
                    // The URI follows a titled description after one space, so "T (A)" becomes "T
                    // (A) " followed by the URI.
                    if (text.length() > 0) {
                        text = text + " ";
                    }
                    text = text + item.uri;
                }
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    text = item.uri;
                }
            }
        }

        // The built text is always placed into the listening_to format string, even when it is
        // empty.
        return getString(R.string.listening_to, text);
    }

    /**
     * Sets the item at pos as a ringtone (1), notification (2) or alarm (3) sound when external
     * storage may be written, otherwise asks for that permission. Type and position are stored
     * first so onRequestPermissionsResult, which gets the type back as its request code, can
     * finish the job.
     */
    private void checkPermissionAndSet(int soundType, int pos) {
        pendingPermissionRequest = soundType;
        pendingPermissionItem = pos;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // Unable to save the sound without this permission. See if we can request it.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // We can show a dialog that asks for it
                showPermissionDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case Dialog.BUTTON_POSITIVE: {
                                    ActivityCompat.requestPermissions(Audio366376.this,
                                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                        pendingPermissionRequest);
                                    break;
                                }
                                case Dialog.BUTTON_NEGATIVE: {
                                    pendingPermissionRequest = -1;
                                    pendingPermissionItem = -1;
                                    break;
                                }
                                default: {
                                    pendingPermissionRequest = -1;
                                    pendingPermissionItem = -1;
                                    break;
                                }
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            pendingPermissionRequest = -1;
                            pendingPermissionItem = -1;
                        }
                    }
                );
            } else {
                // Don't have the permission yet
                ActivityCompat.requestPermissions(this,
                        new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, soundType);
            }
        } else {
            // With the permission already held the sound is set at once and the pending request
            // cleared; a type other than 1 to 3 does nothing here.
            switch (soundType) {
                case 1:
                    setAsSound(pos, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsSound(pos, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsSound(pos, RingtoneManager.TYPE_ALARM);
                    break;
            }

            pendingPermissionRequest = -1;
            pendingPermissionItem = -1;
        }
    }

    //
    // Asks the playlist manager to load the playlist from file, unless it is older than the
    // given age.
    //
    private void loadPlaylist(long loadThresholdMillis) {
        // The result comes back through PlaylistManagerReceiver: PLAYLIST_LOADED swaps in the new
        // playlist, while PLAYLIST_NOT_LOADED makes the activity expand the playlist from
        // resources instead. onCreate passes a day, or 0 while track info is being restored;
        // onRestart passes a day.
        Intent intent = new Intent("com.evretec.morsecode.sounds.Audio366376.PlaylistManager.action.LOAD",
                null, this, Audio366376_PlaylistManager.class);
        intent.putExtra("com.evretec.morsecode.sounds.PlaylistManager.extra.FILENAME", "Audio366376_playlist.json");
        intent.putExtra("com.evretec.morsecode.sounds.PlaylistManager.extra.MAX_AGE_MILLISECS", loadThresholdMillis);
        startService(intent);
    }

    /**
     * Called from a track info task's listener. The pending task and item are cleared at once, and
     * the dialog work is posted to the activity's handler, where the progress dialog is removed
     * before the info dialog is shown.
     */
    private void showTrackInfo(final AudioItem item, final StreamInfo info) {
        pendingTask = null;
        pendingTrackItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_TASK_PROGRESS);

                    // Format our status info like we would for a stream.
                    String dialogText;
                    // A null info or the shared StreamInfo.empty() object, which onPrepareDialog
                    // passes when it skips a fetch, leaves only the item's title and description
                    // to show.
                    if (info == null || info == StreamInfo.empty()) {
                        dialogText = "";
                        trackInfoTitle = item.title;
                    } else {

                        String newLine = System.getProperty("line.separator");

                        // A stream title goes below the item title after a blank line, e.g. "My
                        // Radio", two line separators, then "Now Song"; an empty stream title
                        // leaves the item title alone.
                        trackInfoTitle =
                            (info.getTitle().length() > 0 ?
                             item.title + newLine + newLine + info.getTitle() :
                             item.title);
                        StringBuilder sb = new StringBuilder();
                        // Each stream statistic gets its own line: online or offline status,
                        // current and total listeners, peak listeners, maximum listeners and
                        // bitrate.
                        sb.append(getString((info.online != 0 ?
                                            R.string.metadata_status_online :
                                            R.string.metadata_status_offline)));
                        sb.append(newLine);
                        sb.append(getString(R.string.metadata_current_listeners,
                                            info.currentListeners, info.totalListeners));
                        sb.append(newLine);
                        sb.append(getString(R.string.metadata_peak_listeners, info.peakListeners));
                        sb.append(newLine);
                        sb.append(getString(R.string.metadata_max_listeners, info.maxListeners));
                        sb.append(newLine);
                        sb.append(getString(R.string.metadata_bitrate, info.bitrate));
                        dialogText = sb.toString();
                    }

                    trackInfoShoutcast = dialogText;
                    // Artist, album and year are blanked so onPrepareDialog hides those sections;
                    // only title, stream text and description can appear.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;

                    // A fresh result starts scrolled to the top; a dialog restored after
                    // recreation keeps the saved scroll value instead.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * Applies the mode to the service and the local playlist, stores it under REPEAT_MODE and
     * shows statusText when it is non-empty. getRepeatMode reads the stored value before either
     * object, so the stored value is the one that lasts across launches.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String statusText) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        // The preference file name is fixed rather than tied to this class, so any screen reading
        // this name sees the same repeat mode.
        SharedPreferences prefs = getSharedPreferences("com.evretec.morsecode.sounds.SoundBoardActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                // commit writes synchronously, so the value is stored before the toast appears.
                editor.commit();
            }
        }
        if (statusText != null && statusText.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(statusText);
                toast.show();
            }
        }
    }

    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener) {
        // Both buttons report to the same listener, which tells them apart by its which argument;
        // the cancel listener covers dismissal by back press or by touching outside the dialog.
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener).create().show();
    }

    // Checks that a cached file exists on disk
    private boolean cacheFileExists(String fileName) {
        // False when the cache service is unbound or the name is null or empty; otherwise the
        // service maps the name to a path that is checked on disk. CacheSyncTask calls this from
        // its background thread.
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getItemPath(fileName)).exists();
    }

    // True if the given URL is not the last one that returned bad HTML
    private boolean isNewBadHtml(String url) {
        // A null URL counts as not new, so a live stream with no URI is never fetched.
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * Stores the pending request, explains why, and on OK opens the system screen where the user
     * lets this package modify system settings. Android reports back through onActivityResult with
     * request code 50, which retries checkPermissionAndSet if the grant was made.
     */
    private void requestWriteSettings(int soundType, int pos) {
        pendingPermissionRequest = soundType;
        pendingPermissionItem = pos;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case Dialog.BUTTON_NEGATIVE: {
                            pendingPermissionRequest = -1;
                            pendingPermissionItem = -1;
                            break;
                        }
                        case Dialog.BUTTON_POSITIVE: {
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            // The package URI makes the settings screen open on this app's own
                            // entry.
                            intent.setData(Uri.parse("package:com.evretec.morsecode.sounds"));
                            startActivityForResult(intent, 50);
                            break;
                        }
                        default: {
                            pendingPermissionRequest = -1;
                            pendingPermissionItem = -1;
                            break;
                        }
                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    pendingPermissionRequest = -1;
                    pendingPermissionItem = -1;
                }
            }
        );
    }

    // Hands a freshly loaded playlist to the playback service, keeping the current track
    private void syncWithService(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist current = audioService.getPlaylist();
            if (current != null) {
                Playlist.ensureInitialized();
                boolean same;
                // same is true when this activity's playlist is the service's own object or when
                // all ten listed fields compare equal; only when it is false does the current
                // track have to be found again in the new list.
                if (playlist != current) {
                    // The instanceof test is also the null check, so a null local playlist counts
                    // as different.
                    if (playlist instanceof Playlist) {
                        Playlist other = playlist;
                        same = ObjectUtils.equals(current.ordering, other.ordering)
                                && ObjectUtils.equals(current.id, other.id)
                                && ObjectUtils.equals(current.source, other.source)
                                && ObjectUtils.equals(current.folder, other.folder)
                                && ObjectUtils.equals(current.shuffleMode, other.shuffleMode)
                                && ObjectUtils.equals(current.label, other.label)
                                && ObjectUtils.equals(current.repeatMode, other.repeatMode)
                                && ObjectUtils.equals(current.metadata, other.metadata)
                                && ObjectUtils.equals(current.items, other.items)
                                && ObjectUtils.equals(current.ownerClassName, other.ownerClassName);
                    } else {
                        same = false;
                    }
                } else {
                    same = true;
                }
                if (!same) {
                    // A new list that is not the same playlist as the service's leaves the service
                    // untouched and the method returns without setting it.
                    if (!current.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service's index is kept only while it still points at the item the
                    // service is playing; otherwise that item is searched for in the new list,
                    // first by equals, then by a case-insensitive URI match. Example: playing URI
                    // X, new list has X at position 5, so the new list's index becomes 5.
                    int index = current.getCurrentIndex();
                    if (index == -1 || !AudioItem.isSame(current.getItem(index), audioService.getCurrentItem())) {
                        index = -1;
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            // Look for the same item first, then for the same URI
                            if (newPlaylist.items != null && item != null) {
                                int size = newPlaylist.items.size();
                                for (int i = 0; i < size; i++) {
                                    if (item.equals(newPlaylist.items.get(i))) {
                                        index = i;
                                        break;
                                    }
                                }
                            }
                            if (index == -1) {
                                String uri = item.uri;
                                if (newPlaylist.items != null && uri != null) {
                                    int size = newPlaylist.items.size();
                                    for (int i = 0; i < size; i++) {
                                        if (uri.equalsIgnoreCase(newPlaylist.items.get(i).uri)) {
                                            index = i;
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // An item that was not found leaves index at -1, which isValidIndex rejects,
                    // so the new list keeps its own current index.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The service's playback state is copied so the new list carries the same playing,
                // paused or stopped state.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            // Also reached when the service had no playlist, in which case the new one is set with
            // no matching at all.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 1;
        }
    }

    /**
     * The text is also kept in statusText so it can be saved and restored; the view is found
     * lazily and forgotten in onStop and in playTrack, which forces a fresh lookup next time.
     */
    private void setTrackTitle(String s) {
        statusText = s;
        if (trackTitleView == null) {
            trackTitleView = findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(s);
        }
    }

    /**
     * The local current index moves first, so the list reflects the choice even with no service
     * bound. Playback needs an adapter item at pos and a bound service; the index goes as
     * TRACK_INDEX in a startService intent, and a bind is requested if the connection is not yet
     * up.
     */
    private void playTrack(int pos) {
        if (playlist != null) {
            playlist.setCurrentIndex(pos);
        }
        AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
        // A null item from the adapter, or no bound service, ends the method without playing.
        if ((adapter != null ? (AudioItem)adapter.getItem(pos) : null) != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 1;
            audioService.setAutoPlay(false);
            // Sending the command with startService rather than through the binding makes the
            // service a started one, which Android keeps alive after the activity unbinds in
            // onStop.
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.evretec.morsecode.sounds.extra.TRACK_INDEX", pos);
            startService(intent);
            trackTitleView = null;
            // serviceBindRequested is set before bindService so onStart does not issue a second
            // bind while this one is in flight.
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(intent, playbackConnection, BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Hands the item to SetRingtoneService with the playlist folder and the RingtoneManager type.
     * The checks run in order: external storage mounted, playlist present, valid position, not a
     * live stream, and for ringtones a phone radio; each failure shows a long toast and returns.
     */
    private void setAsSound(int pos, int type) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item;
                if (playlist.isValidIndex(pos)) {
                    item = playlist.getItem(pos);
                } else {
                    item = null;
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    // Only the ringtone type needs telephony; notification and alarm sounds pass
                    // this check on any device.
                    if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.evretec.morsecode.sounds.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.evretec.morsecode.sounds.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.evretec.morsecode.sounds.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)),
                Toast.LENGTH_LONG).show();
    }

    /**
     * Maps the three RingtoneManager types to display names; any other type throws
     * IllegalArgumentException, so callers may pass only those three.
     */
    private String getSoundTypeName(int type) {
        int resId;
        if (type != RingtoneManager.TYPE_ALARM) {
            switch (type) {
                case RingtoneManager.TYPE_RINGTONE:
                    resId = R.string.ringtone;
                    break;
                case RingtoneManager.TYPE_NOTIFICATION:
                    resId = R.string.notification_sound;
                    break;
                default:
                    throw new IllegalArgumentException("Invalid type: " + type);
            }
        } else {
            resId = R.string.alarm_sound;
        }
        return getString(resId);
    }

    private static String getSoundboardEventName() {
        // Lower-cases "Soundboard" and appends "_event", giving "soundboard_event".
        return "Soundboard".toLowerCase() + "_event";
    }

    // Asks the playlist manager to expand the playlist from the track resources
    private void expandPlaylist() {
        // Expansion rebuilds the playlist from the four track string arrays. The manager gets a
        // skeleton playlist (id, manual ordering, repeat and shuffle modes, owner class) through
        // the static setCurrentPlaylist, and the intent carries the array IDs, the file name and
        // SAVE_AFTER_EXPANDING. The spinner stops on PLAYLIST_EXPANDED or an ERROR_EXPANDING
        // status.
        Intent intent = new Intent("com.evretec.morsecode.sounds.Audio366376.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio366376_PlaylistManager.class);
        Playlist.Builder builder = new Playlist.Builder(this);
        builder.id = "Audio366376/playlist_0";
        builder.ordering = Playlist.Ordering.MANUAL;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        // Set before startService, so the skeleton is already in place when the manager handles
        // the intent.
        Audio366376_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.evretec.morsecode.sounds.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio366376_track_files);
        intent.putExtra("com.evretec.morsecode.sounds.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio366376_track_titles);
        intent.putExtra("com.evretec.morsecode.sounds.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio366376_track_descriptions);
        intent.putExtra("com.evretec.morsecode.sounds.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio366376_track_types);
        intent.putExtra("com.evretec.morsecode.sounds.PlaylistManager.extra.FILENAME", "Audio366376_playlist.json");
        intent.putExtra("com.evretec.morsecode.sounds.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshProgress();
    }

    /**
     * Creates the adapter on the first call, with this activity as its three listeners, or gives
     * the existing one the current playlist, then scrolls back to the saved row. With both a
     * playlist and a bound service it also runs any pending auto-play.
     */
    private void updateList() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist));
        } else {
            AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean same = playlist.isSameAs(audioService.getPlaylist());
                // && binds tighter than ||, so the track plays if the service is stopped, or if it
                // is paused on a different playlist. Example: paused on this same playlist means
                // no auto-play, so a paused track is not replaced.
                if (audioService.isStopped() || audioService.isPaused() && !same) {
                    playTrack(autoPlayTrack);
                }
                // The requested track is consumed even when nothing was played, so it is tried at
                // most once.
                autoPlayTrack = -1;
            } else {
                // Without a pending request the method returns here and leaves autoPlayPending
                // untouched.
                if (!autoPlayPending) {
                    return;
                }
                boolean same = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !same) {
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }
    }

    /**
     * The stored preference comes first; the playlist's mode, then the service's, then OFF are
     * used only when loadRepeatMode returns null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = loadRepeatMode();
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Supplies the shuffle mode for playlists built in onCreate and expandPlaylist, for the
     * shuffle indicator and for the mode kept across a playlist swap in PlaylistManagerReceiver.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    private Playlist.RepeatMode loadRepeatMode() {
        // Reads REPEAT_MODE with OFF's name as the default; valueOf throws
        // IllegalArgumentException if the stored text is not the name of a RepeatMode constant.
        SharedPreferences prefs = getSharedPreferences("com.evretec.morsecode.sounds.SoundBoardActivity", MODE_PRIVATE);
        return prefs != null
                ? Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) : null;
    }

    private void restoreListPosition() {
        // getPreferences opens a file named after this activity class, so listIndex is kept per
        // screen, unlike the repeat mode; the default 0 scrolls to the top.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    private void saveListPosition() {
        if (layoutManager != null) {
            // Stores the first fully visible row; when no row is fully visible the layout manager
            // gives -1 (RecyclerView.NO_POSITION), and 0 is saved instead.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    editor.commit();
                }
            }
        }
    }

    /**
     * True when a bound service holds a playlist that isSameAs this one, whether or not it is
     * playing. It decides whether prev and next go to the service and whether AudioServiceReceiver
     * acts on a broadcast.
     */
    private boolean isServicePlayingPlaylist() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    private boolean canWriteSettings() {
        // Before Android 6.0 (M) writing system settings needed no runtime grant, so it counts as
        // allowed there.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as telephony being present; only PHONE_TYPE_NONE
        // counts as no phone.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isExternalStorageMounted() {
        // Only MEDIA_MOUNTED, which means read-write access, passes; read-only media fail the
        // check.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Shows an indeterminate ProgressBar as the refresh item's action view. Without a menu item
     * yet, refreshInProgress stays true so onCreateOptionsMenu starts the spinner later; once it
     * is shown the flag is false.
     */
    private void startRefreshProgress() {
        boolean pending;
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, new ProgressBar(this));
            pending = false;
        } else {
            // Start it once the menu item exists
            pending = true;
        }
        refreshInProgress = pending;
    }

    /**
     * Removes the spinner and clears the deferred flag, so an expansion that ends before the menu
     * exists does not show a spinner later. Called when expansion ends or fails and from onStop.
     */
    private void stopRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        refreshInProgress = false;
    }

    /**
     * As with expansion, the playlist object reaches the manager through the static
     * setCurrentPlaylist, while the SAVE intent carries only the file name.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.evretec.morsecode.sounds.Audio366376.PlaylistManager.action.SAVE", null, this,
                Audio366376_PlaylistManager.class);
        intent.putExtra("com.evretec.morsecode.sounds.PlaylistManager.extra.FILENAME", "Audio366376_playlist.json");
        Audio366376_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Row tap from the adapter; the position is used directly as the playlist index for playTrack.
     */
    @Override
    public void onTrackSelected(final int pos) {
        if (pos < 0) {
            // This may be a divider, header, or footer
            return;
        }

        playTrack(pos);
        getSoundboardEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Each entry's group ID names its action (1 ringtone, 2 notification, 3 alarm, 4 share) and
     * its item ID holds the playlist position, which onContextItemSelected reads back. Nothing is
     * added without a playlist or for an invalid position.
     */
    @Override
    public void populateContextMenu(ContextMenu menu, final int pos) {

        if (playlist != null && playlist.isValidIndex(pos)) {
            AudioItem item = playlist.getItem(pos);

            if (item != null) {
                menu.setHeaderTitle(item.title);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneAllowed && hasTelephony()) {
                // Ringtones are not offered on devices without telephony.
                menu.add(1, pos, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(2, pos, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(3, pos, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(4, pos, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio366376_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Soundboard";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }


    @Override
    public String[] getParentClassNamesArray() {
        // The same string array that onCreate searches to work out listClassIndex.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentNavigator.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request code 50 is the write-settings screen opened by requestWriteSettings; the grant is
     * checked again with canWriteSettings rather than read from resultCode.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 50: {
                if (canWriteSettings()) {
                    // Retry the pending request now that settings may be written
                    if (pendingPermissionRequest != -1 && pendingPermissionItem != -1) {
                        checkPermissionAndSet(pendingPermissionRequest, pendingPermissionItem);
                    }
                } else {
                    // Otherwise drop the pending request
                    pendingPermissionRequest = -1;
                    pendingPermissionItem = -1;
                }
                break;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        int id = view.getId();
        // Play hands the local playlist to the service and starts at the playlist's current index,
        // or 0 without a playlist; unlike playTrack it needs only a bound service, not an adapter
        // row.
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 1;
                Intent intent = new Intent(audioService.getPlayAction(),
                        null, this, audioService.getClass());
                intent.putExtra("com.evretec.morsecode.sounds.extra.TRACK_INDEX",
                        (playlist != null ? playlist.getCurrentIndex() : 0));
                intent.putExtra("com.evretec.morsecode.sounds.extra.PLAYER_TYPE", 1);
                startService(intent);

                getSoundboardEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            // Pause and stop send the service's own action strings and do nothing while no service
            // is bound.
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null, this,
                        audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this,
                        audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.prev) {
            // When the service holds this playlist, prev and next go to the service; otherwise
            // only the local index moves and the list is redrawn, with no playback, and without a
            // playlist a toast is shown.
            if (isServicePlayingPlaylist()) {
                Intent intent = new Intent(audioService.getPreviousAction(), null, this,
                        audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.previous();
                // Now notify the overall list view that it needs to refresh
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (isServicePlayingPlaylist()) {
                Intent intent = new Intent(audioService.getNextAction(), null, this,
                        audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.next(Playlist.Trigger.MANUAL);
                // Now notify the overall list view that it needs to refresh
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            Playlist.ShuffleMode shuffle;
            String status;
            shuffle = getShuffleMode();
            if (shuffle == Playlist.ShuffleMode.SEQUENTIAL) {
                shuffle = Playlist.ShuffleMode.SHUFFLE;
                status = getString(R.string.audio_shuffle_is_on);
            } else {
                shuffle = Playlist.ShuffleMode.SEQUENTIAL;
                status = getString(R.string.audio_shuffle_is_off);
            }
        } else if (id == R.id.indicator_repeat) {
            // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, and setRepeatMode
            // applies, stores and announces each step. Example: with ONE_TRACK stored, a tap sets
            // ALL_TRACKS and shows repeating_all_songs.
            Playlist.RepeatMode repeat = getRepeatMode();
            switch(repeat) {
                case OFF: {
                    repeat = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeat, getString(R.string.repeating_current_song));
                    break;
                }
                case ONE_TRACK: {
                    repeat = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeat, getString(R.string.repeating_all_songs));
                    break;
                }
                case ALL_TRACKS: {
                    repeat = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeat, getString(R.string.repeat_is_off));
                    break;
                }
            }
        }
    }

    /**
     * The item's group ID picks the action and its item ID is the playlist position set by
     * populateContextMenu. Handled groups return true; item ID -1 and unknown groups go to the
     * superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == -1) {
            // No particular item was selected
            return super.onContextItemSelected(item);
        } else {
            // Only some of the actions are reported to analytics
            boolean trackEvent = false;
            switch (item.getGroupId()) {
                // Each set-as-sound group first checks its flag again, then needs the
                // write-settings grant; without it requestWriteSettings asks the user and
                // onActivityResult retries the pending request.
                case 1: {
                    if (!ringtoneAllowed) {
                        break;
                    }
                    if (canWriteSettings()) {
                        checkPermissionAndSet(1, itemId);
                    } else {
                        requestWriteSettings(1, itemId);
                    }
                    break;
                }
                case 2: {
                    if (!notificationAllowed) {
                        break;
                    }
                    if (canWriteSettings()) {
                        checkPermissionAndSet(2, itemId);
                    } else {
                        requestWriteSettings(2, itemId);
                    }
                    break;
                }
                case 3: {
                    if (!alarmAllowed) {
                        break;
                    }
                    if (canWriteSettings()) {
                        checkPermissionAndSet(3, itemId);
                    } else {
                        requestWriteSettings(3, itemId);
                    }
                    break;
                }
                // Shares plain text through ACTION_SEND; when describeTrack returns an empty
                // string, the text falls back to listening_to with the activity title.
                case 4: {
                    if (!shareAllowed) {
                        break;
                    }
                    Intent intent = null;

                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            String text = describeTrack(audioItem);
                            if (text.length() == 0) {
                                text =
                                    getString(R.string.listening_to,
                                            ActivityTitles.getTitle(this, listClassIndex));
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT,
                                    text);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                                .show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                    break;
                }
                // Only stores the item and shows the progress dialog; onPrepareDialog for
                // DIALOG_TASK_PROGRESS starts the fetch. The item must be stored first, because
                // that handler closes the dialog when no item is pending.
                case 6: {
                    // Fetch and show the track info
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            pendingTrackItem = audioItem;
                            showDialog(DIALOG_TASK_PROGRESS);
                        }
                    }
                    break;
                }
                // Download then play, only for remote items that are not live streams. A PLAY
                // intent for SoundboardService carries the index, player type, playlist id, the
                // manager's preference prefix, the title and a PendingIntent that reloads the
                // playlist file; it is wrapped in a PendingIntent and handed to the cache service
                // as the autoplay intent.
                case 11: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null && audioItem.isRemote()) {
                            if (!audioItem.type.isLiveStream()) {
                                // Download the item and play it when done
                                int requestCode = RequestCodes.next();
                                String title = audioItem.title;
                                Intent playIntent = new Intent("com.evretec.morsecode.sounds.audio.action.PLAY", null, this,
                                        SoundboardService.class);
                                playIntent.putExtra("com.evretec.morsecode.sounds.extra.TRACK_INDEX", itemId);
                                playIntent.putExtra("com.evretec.morsecode.sounds.extra.PLAYER_TYPE", 1);
                                playIntent.putExtra("com.evretec.morsecode.sounds.extra.PLAYLIST_ID", playlist.id);
                                playIntent.putExtra("com.evretec.morsecode.sounds.extra.PLAYLIST_MANAGER_PREFIX",
                                        Audio366376_PlaylistManager.getPrefsName());
                                if (title != null && !title.isEmpty()) {
                                    playIntent.putExtra("com.evretec.morsecode.sounds.extra.TITLE", title);
                                }
                                // Lets the service load the playlist if it isn't loaded when playing
                                Intent plIntent = Audio366376_PlaylistManager.createLoadIntent(
                                        this, "Audio366376_playlist.json");
                                playIntent.putExtra("com.evretec.morsecode.sounds.extra.PLAYLIST_LOAD_INTENT",
                                        PendingIntent.getService(this, RequestCodes.next(), plIntent,
                                                PendingIntent.FLAG_IMMUTABLE));
                                PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode,
                                        playIntent, PendingIntent.FLAG_IMMUTABLE);

                                if (autoplayIntent != null) {
                                    // Use the bound cache service if there is one, otherwise
                                    // start it with a download intent
                                    if (audioCacheService != null) {
                                        audioCacheService.download(audioItem.uri, false, true, autoplayIntent);
                                    } else {
                                        Intent downloadIntent = new Intent("com.evretec.morsecode.sounds.AudioCache.action.DOWNLOAD",
                                                null, getApplicationContext(),
                                                AudioCacheService.class);
                                        downloadIntent.putExtra("com.evretec.morsecode.sounds.extra.FROM_URI", audioItem.uri);
                                        downloadIntent.putExtra("com.evretec.morsecode.sounds.extra.AUTOPLAY", true);
                                        downloadIntent.putExtra("com.evretec.morsecode.sounds.extra.AUTOPLAY_INTENT",
                                                autoplayIntent);
                                        startService(downloadIntent);
                                    }
                                    trackEvent = true;
                                } else {
                                    // Couldn't get our PendingIntent
                                    Toast.makeText(this,
                                            R.string.error_unable_to_start_audio_service,
                                            Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    }
                    break;
                }
                // Download only, with the same remote and non-stream checks as the
                // download-and-play case but no autoplay intent; without a bound cache service the
                // request goes as a DOWNLOAD intent with AUTOPLAY false.
                case 12: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null && audioItem.isRemote()) {
                            if (!audioItem.type.isLiveStream()) {
                                if (audioCacheService == null) {
                                    Intent cacheIntent = new Intent("com.evretec.morsecode.sounds.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(),
                                            AudioCacheService.class);
                                    cacheIntent.putExtra("com.evretec.morsecode.sounds.extra.FROM_URI",
                                            audioItem.uri);
                                    cacheIntent.putExtra("com.evretec.morsecode.sounds.extra.AUTOPLAY", false);
                                    startService(cacheIntent);
                                } else {
                                    audioCacheService.requestDownload(audioItem.uri);
                                }
                            }
                        }
                    }
                    break;
                }
                // Cancels only when the cache reports the URI as QUEUED or DOWNLOADING, leaving
                // finished or unknown items alone. The cancel goes to FileDownloader with the
                // current time and the cache's current file name, and this case does nothing
                // without a bound cache service.
                case 13: {
                    if (playlist != null && audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            // Cancel a queued or running download
                            String uri = audioItem.uri;
                            if (audioCacheService.cache != null && uri != null && uri.length() > 0) {
                                CacheItem.CacheStatus status = audioCacheService.cache.getStatus(uri);
                                if (status == CacheItem.CacheStatus.QUEUED
                                        || status == CacheItem.CacheStatus.DOWNLOADING) {
                                    Intent cancelIntent = new Intent("com.evretec.morsecode.sounds.FileDownloader.action.CANCEL",
                                            null, audioCacheService.getApplicationContext(),
                                            FileDownloader.class);
                                    cancelIntent.putExtra("com.evretec.morsecode.sounds.extra.FROM_URI", uri);
                                    cancelIntent.putExtra("com.evretec.morsecode.sounds.extra.TIMESTAMP", System.currentTimeMillis());
                                    cancelIntent
                                            .putExtra("com.evretec.morsecode.sounds.extra.AUDIO_CACHE_FILENAME", audioCacheService.currentFile);
                                    audioCacheService.startService(cancelIntent);
                                }
                            }
                        }
                    }
                    break;
                }
                // Both groups play the tapped track and set trackEvent.
                case 14:
                case 15: {
                    playTrack(itemId);
                    trackEvent = true;
                    break;
                }
                case 16: {
                    // Pause and stop act only when the service holds this playlist and the tapped
                    // row is its current index, so another row's menu never affects the track
                    // being played.
                    if (audioService != null && playlist != null) {
                        boolean isCurrent = (playlist.isSameAs(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(itemId));
                        if (isCurrent) {
                            audioService.playerType = 1;
                            audioService.setAutoPlay(false);
                            Intent i = new Intent(audioService.getPauseAction(), null, this,
                                    audioService.getClass());
                            startService(i);
                        }
                    }
                    break;
                }
                case 17: {
                    if (audioService != null && playlist != null) {
                        boolean isCurrent = (playlist.isSameAs(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(itemId));
                        if (isCurrent) {
                            audioService.playerType = 1;
                            audioService.setAutoPlay(false);
                            Intent i = new Intent(audioService.getStopAction(), null, this,
                                    audioService.getClass());
                            startService(i);
                        }
                    }
                    break;
                }
                // For the current track the service is reset and the cache entry under the
                // playlist's cache key is updated with 0; for any other row only the cache update
                // runs, and only with a bound cache service. The list is redrawn when either of
                // these happened.
                case 18: {
                    if (audioService != null && playlist != null) {
                        boolean isCurrent = (playlist.isSameAs(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(itemId));
                        boolean result = false;

                        if (isCurrent) {
                            audioService.playerType = 1;
                            audioService.setAutoPlay(false);
                            audioService.reset();
                            if (audioCacheService != null) {
                                audioCacheService.updateItem(playlist.getCacheKey(itemId), 0);
                            }
                            result = true;
                        } else {
                            if (audioCacheService != null) {
                                audioCacheService.updateItem(playlist.getCacheKey(itemId), 0);
                                result = true;
                            }
                        }

                        if (result) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }
                // Deletes the cached copy through the bound service, or through a DELETE intent
                // that starts the cache service when it is not bound.
                case 19: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            if (audioCacheService == null) {
                                Intent deleteIntent = new Intent("com.evretec.morsecode.sounds.AudioCache.action.DELETE",
                                        null, getApplicationContext(),
                                        AudioCacheService.class);
                                deleteIntent.putExtra("com.evretec.morsecode.sounds.extra.FROM_URI",
                                        audioItem.uri);
                                startService(deleteIntent);
                            } else {
                                audioCacheService.deleteItem(audioItem.uri);
                            }
                        }
                    }
                    break;
                }
                default: {
                    return super.onContextItemSelected(item);
                }
            }
            if (trackEvent) {
                getSoundboardEventName();
                getActivityTitleForAnalytics();
            }
            // Every handled group returns true, even when a flag or a missing item made it do
            // nothing, so the item is not passed on.
            return true;
        }
    }

    /**
     * Sets up the list, works out listClassIndex, restores the saved dialog and refresh state,
     * reads any auto-play request, then either asks the manager to load an expandable playlist or
     * builds one from resources and shows it at once.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        // Set up the soundboard layout
        setToolbarTitle(R.string.Audio366376_activity_title);

        // Set up the media list
        recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true); // view size doesn't change

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Find the index for our Activity class
        if (listClassIndex == -1) {
            // listClassIndex is the position in activity_000_classes whose entry, prefixed with
            // the package name and a dot, equals this class name; it stays -1 if no entry matches.
            // Example: entry "Audio366376" matches when the package name is
            // "com.evretec.morsecode.sounds".
            String[] classes = getResources().getStringArray(R.array.activity_000_classes);
            String className = getClass().getName();
            String classNamePrefix = getPackageName() + ".";

            int n = -1;
            for (int i = 0, m = classes.length; i < m; i++) {
                String s = classes[i];
                if (className.equals(classNamePrefix + s)) {
                    n = i;
                    break;
                }
            }
            listClassIndex = n;
        }

        // Restore the data that we saved in onSaveInstanceState
        boolean restoringTrackInfo = false;
        // Each key read here is written by onSaveInstanceState under exactly the same name,
        // including "LastBad7Html", so renaming one side breaks the restore.
        if (savedInstanceState != null) {
            // Recover the state of the TrackInfo dialog
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            restoringTrackInfo = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            // A saved pending item means a fetch was cut off by recreation; it counts as restoring
            // track info, which makes the load below pass a maximum age of 0.
            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
                restoringTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            // Are we refreshing?
            refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");

        }

        // The activity may have been launched to auto-play a track
        Intent intent = getIntent();
        if (intent != null) {
            // -1 means no track was requested.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        // While the manager is already loading, no new load starts and its broadcast will deliver
        // the playlist. Otherwise an expandable playlist is loaded and any other one built from
        // resources here.
        boolean playlistLoading = Audio366376_PlaylistManager.isLoading(this);
        if (!playlistLoading) {
            playlistExpandable = Playlist.isExpandable(this);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Use a playlist file up to a day old, unless track info is being restored
                long loadThresholdMillis = DateUtils.DAY_IN_MILLIS;
                if (showingTrackInfo || restoringTrackInfo) {
                    loadThresholdMillis = 0L;
                }
                loadPlaylist(loadThresholdMillis);
            } else {
                // Build the playlist from the track resources
                Playlist.Builder builder = new Playlist.Builder(this);
                // The four resource arrays are passed together to setTracks, and the same id is
                // used as in expandPlaylist.
                builder.id = "Audio366376/playlist_0";
                builder.source = Playlist.Builder.Source.ARRAYS;
                Resources res = getResources();
                String tracks[] = res.getStringArray(R.array.Audio366376_track_files);
                String titles[] = res.getStringArray(R.array.Audio366376_track_titles);
                String descriptions[] = res.getStringArray(R.array.Audio366376_track_descriptions);
                String types[] = res.getStringArray(R.array.Audio366376_track_types);
                builder.setTracks(tracks, titles, descriptions, types);
                builder.ordering = Playlist.Ordering.MANUAL;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.ownerClassName = getClass().getName();
                playlist = builder.build();
                // This path has the playlist at once, so the list is filled here; the loading path
                // is filled later by PlaylistManagerReceiver.
                updateList();
            }
        } else {
            // The playlist is still loading
            if (savedInstanceState == null) {
                // Only a fresh launch reads expandability here; after recreation the restored
                // values are kept.
                playlistExpandable = Playlist.isExpandable(this);
                needRefreshAction = playlistExpandable;
            }
            // An expansion still running gets its spinner back.
            if (Audio366376_PlaylistManager.isExpanding(this)) {
                startRefreshProgress();
            }
        }

        // Set the volume controls to stream music
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout layout = findViewById(R.id.contentAdLayout);
        AdManager.loadAd(this, layout);

        Display display = ((WindowManager)getSystemService(WINDOW_SERVICE))
                .getDefaultDisplay();
        if (display != null) {
            // The starting rotation is what onPause compares against.
            rotation = display.getRotation();
        }
    }


    /**
     * Builds each managed dialog once per ID; its content is filled each time it is shown, in
     * onPrepareDialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_TRACK_INFO: {
                trackInfoView = LayoutInflater.from(this)
                        .inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView);

                // OK and cancel both clear showingTrackInfo, so onPrepareDialog and the saved
                // state no longer treat the dialog as open.
                builder.setPositiveButton(android.R.string.ok,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int action) {
                            showingTrackInfo = false;
                        }
                    });

                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                });
                dialog = builder.create();
                break;
            }
            case DIALOG_TASK_PROGRESS: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog also cancels the running info task and forgets
                // the item; with no task running, the dialog is only dismissed and
                // pendingTrackItem is kept.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingTrackItem = null;
                            removeDialog(DIALOG_TASK_PROGRESS);
                        }
                    }
                });
                dialog = progressDialog;
                break;
            }
            default: {
                dialog = super.onCreateDialog(id);
                break;
            }
        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        MenuInflater inflater = getMenuInflater();
        // Share and refresh are removed when not wanted; refreshMenuItem is taken from each newly
        // built menu so the spinner attaches to the current item.
        inflater.inflate(R.menu.soundboard_list_options_menu, menu);

        // Show the share button only if it is enabled
        if (!shareMenuEnabled) {
            menu.removeItem(R.id.share);
        } else {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        }

        if (!needRefreshAction) {
            menu.removeItem(R.id.refresh);
            refreshMenuItem = null;
        } else {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshInProgress) {
                startRefreshProgress();
            }
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        LinearLayout layout = findViewById(R.id.contentAdLayout);
        AdManager.loadAd(this, layout);
    }

    @Override
    public void onDestroy() {
        // Playback is stopped unless retainingInstance shows the activity is only being recreated
        // for a configuration change.
        if (audioService != null) {
            if (!retainingInstance && audioService.isPlaying()) {
                // Stop playback unless the activity is only being recreated
                Intent intent = new Intent(audioService.getStopAction(),
                        null, this, audioService.getClass());
                startService(intent);
            }
        }

        // The running info task is cancelled and the service reference dropped before the
        // superclass finishes destruction.
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingTrackItem = null;
        audioService = null;

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Playlist.ShuffleMode shuffle;

        // Stays true for handled items; false passes the item on to the superclass.
        boolean result = true;

        switch (item.getItemId()) {
            // The repeat entries need a playlist and pass no toast text; without a playlist the
            // item goes to the superclass.
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    result = false;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    result = false;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    result = false;
                }
                break;
            }
            case R.id.shuffle_mode_on: {
                shuffle = Playlist.ShuffleMode.SHUFFLE;
                result = false;
                break;
            }
            case R.id.shuffle_mode_off: {
                shuffle = Playlist.ShuffleMode.SEQUENTIAL;
                result = false;
                break;
            }
            case R.id.refresh: {
                // The list position is saved first so updateList can scroll back once the expanded
                // playlist arrives.
                saveListPosition();

                // Expand the playlist again
                expandPlaylist();

                getSoundboardEventName();
                getActivityTitleForAnalytics();
                break;
            }
            case R.id.stop: {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            }

            case R.id.goto_current_track: {
                // No current track
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            }
            // Prefers the service's now-playing text with the current item's shareable URI
            // appended; without a now-playing item it describes the playlist's current item; with
            // neither, or with empty text, the activity title is shared.
            case R.id.share: {
                String s = "";
                if (audioService != null && audioService.hasNowPlaying()) {
                    // Share what the service is playing
                    String title = audioService.getNowPlayingText();
                    // The no_track placeholder text is never shared.
                    if (title != null && title.length() > 0 &&
                            !title.equals(getString(R.string.no_track))) {
                        s = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null) {
                        if (currentItem.hasShareableUri()) {
                            // Append the track's URI
                            if (s.length() > 0) {
                                s = s + " ";
                            }
                            s = s + currentItem.uri;
                        }
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    s = describeTrack(playlist.getCurrentItem());
                }
                if (s.length() == 0) {
                    s = getString(R.string.listening_to,
                            ActivityTitles.getTitle(this, listClassIndex));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, s);
                startActivity(intent);
                break;
            }
            default: {
                // Let the inherited method handle it
                result = false;
            }
        }

        if (result) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }


    /**
     * Stops playback when the screen leaves the foreground with the rotation unchanged. Example:
     * created at rotation 0 and paused at 0 stops playback; paused after turning to 1 keeps it
     * playing. Also saves the list position and clears retainingInstance.
     */
    @Override
    public void onPause() {
        super.onPause();

        if (audioService != null) {
            if (audioService.isPlaying()) {
                // Stop playback unless the activity is pausing for a rotation
                Display display = ((WindowManager)getSystemService(WINDOW_SERVICE))
                        .getDefaultDisplay();
                if (display != null) {
                    int currentRotation = display.getRotation();
                    if (rotation == currentRotation) {
                        Intent intent = new Intent(audioService.getStopAction(),
                                null, this, audioService.getClass());
                        startService(intent);
                    }
                }
            }
        }

        saveListPosition();

        retainingInstance = false;
    }

    /**
     * For track info, fills the inflated view from the trackInfo fields; for the progress dialog,
     * starts the fetch for pendingTrackItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {

        super.onPrepareDialog(id, dialog);

        switch (id) {
            case DIALOG_TRACK_INFO: {
                if (showingTrackInfo && trackInfoView != null) {
                    TextView textView =
                        trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        // An empty or null title falls back to track_has_no_title.
                        textView.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ?
                                trackInfoTitle : getString(R.string.track_has_no_title));
                    }
                    // The same pattern follows for artist, album, year, stream text and
                    // description: heading, divider line and text become VISIBLE with the text
                    // when the field is non-empty, otherwise all three are GONE, so an empty
                    // section takes no space.
                    View artistHeading =
                        trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    textView = trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    textView = trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    textView = trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    View shoutcastHeading =
                        trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    View descriptionHeading =
                        trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    textView = trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);
                            // Restore the scroll position of the dialog
                            final ScrollView scrollView =
                                trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // The scroll is posted so it runs after the new text has been laid
                                // out; scrolling at once would use the old content height.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.GONE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            }
            case DIALOG_TASK_PROGRESS: {
                // The fetch starts from here each time the progress dialog is prepared, including
                // when a restored dialog is shown again after recreation.
                final AudioItem item = pendingTrackItem;

                // Without an item the dialog is removed by a posted runnable, which runs after
                // preparation has finished.
                if (item == null) {
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(DIALOG_TASK_PROGRESS);
                            }
                        });
                    }
                    break;
                }

                // Live streams query their server through StreamInfoTask unless the URI matches
                // lastBadHtml, in which case empty info is shown straight away.
                if (item.type.isLiveStream()) {
                    // Ask the stream server, unless it last returned bad HTML
                    if (isNewBadHtml(item.uri)) {
                        pendingTrackItem = item;
                        StreamInfoTask task = new StreamInfoTask(new TrackInfoTask.Listener() {
                            @Override
                            public void onTrackInfo(StreamInfo info) {
                                showTrackInfo(item, info);
                            }
                        });
                        pendingTask = task;
                        task.execute(new String[] { item.uri });
                    } else {
                        showTrackInfo(item, StreamInfo.empty());
                    }
                } else {
                    pendingTrackItem = item;

                    final TrackInfoTask.Listener listener =
                        new TrackInfoTask.Listener() {
                            @Override
                            public void onTrackInfo(StreamInfo info) {
                                showTrackInfo(item, info);
                            }
                        };


                    // Asset items open a file descriptor on the asset path, prefixed by the
                    // playlist folder when one is set; folder "sounds" and URI "a.mp3" give
                    // "sounds/a.mp3". An IOException clears the pending task and item and removes
                    // the dialog.
                    if (item.isAsset()) {
                        AssetTrackInfoTask task = new AssetTrackInfoTask(listener);
                        pendingTask = task;
                        try {
                            String path = item.uri;
                            String folder = playlist.folder;
                            if (folder != null && !"".equals(folder)) {
                                path = folder + "/" + path;
                            }

                            AssetFileDescriptor descriptor = getAssets().openFd(path);
                            task.execute(new AssetFileDescriptor[] { descriptor });
                        } catch (IOException e) {
                            e.printStackTrace();
                            pendingTask = null;
                            pendingTrackItem = null;

                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(DIALOG_TASK_PROGRESS);
                                    }
                                });
                            }

                        }
                    } else {
                        // Any other item is read by FileTrackInfoTask from its URI.
                        FileTrackInfoTask task = new FileTrackInfoTask(listener);
                        pendingTask = task;
                        task.execute(new String[] { item.uri });
                    }
                }
                break;
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Sync the repeat mode in the list with whatever the playlist has

        MenuItem item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                // Checks the submenu entry that matches getRepeatMode; OFF and any other mode
                // leave the off entry checked.
                Playlist.RepeatMode repeat = getRepeatMode();
                int checkedId = R.id.repeat_mode_off;
                switch (repeat) {
                    case ONE_TRACK: {
                        checkedId = R.id.repeat_mode_single;
                        break;
                    }
                    case ALL_TRACKS: {
                        checkedId = R.id.repeat_mode_all;
                        break;
                    }
                    default: {
                        break;
                    }
                }
                MenuItem checkedItem = submenu.findItem(checkedId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1 to 3 are the sound types from checkPermissionAndSet, and a grant sets the
     * stored item with the matching type. Empty result arrays mean the request was cancelled. The
     * pending request is cleared on every path, granted or not.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPermissionItem, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPermissionItem, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPermissionItem, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
        pendingPermissionRequest = -1;
        pendingPermissionItem = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // On return from the stopped state an expandable playlist follows the manager's status:
        // EXPANDED starts a new expansion, SAVED loads a file up to a day old, and any other
        // status does nothing.
        if (playlistExpandable) {
            AdManager.resume();

            PlaylistStatus status = Audio366376_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else {
                if (status == PlaylistStatus.SAVED) {
                    long thresholdMillis = DateUtils.DAY_IN_MILLIS;
                    loadPlaylist(thresholdMillis);
                }
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks this teardown as a configuration change so onDestroy leaves playback running.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // The pending item is Parcelable, so a fetch cut off by recreation can start again in the
        // new instance.
        if (pendingTrackItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll position is written only while the dialog is showing; otherwise onCreate
        // reads the default 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

        // Save state of the Refresh action item
        savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshInProgress);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);

        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        // Save the status text
        savedInstanceState.putString("StatusText", statusText);
    }

    /**
     * Binds the playback and cache services and registers the three receivers; onStop undoes each
     * of these, so they pair up per start and stop cycle.
     */
    @Override
    public void onStart() {
        super.onStart();

        streamType = PodcastPreferences.getPlaybackMode(this);

        // Bind to the playback service if not already bound or binding
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;

            // The START action and player type travel with the bind intent; BIND_AUTO_CREATE
            // creates the service if needed without making it a started service.
            Intent intent = new Intent("com.evretec.morsecode.sounds.soundboard.action.START",
                        null, this,
                        SoundboardService.class);
            intent.putExtra("com.evretec.morsecode.sounds.extra.PLAYER_TYPE", 1);
            bindService(intent, playbackConnection, BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            // The cache service is bound again on each start, and its connection then starts a new
            // CacheSyncTask.
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        }


        // Register the broadcast receivers for the audio service, the ringtone service and the
        // playlist manager.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.evretec.morsecode.sounds.broadcast.STATE_CHANGED");
            filter.addAction("com.evretec.morsecode.sounds.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.evretec.morsecode.sounds.broadcast.POSITION_CHANGED");
            filter.addAction("com.evretec.morsecode.sounds.broadcast.TRACK_CHANGED");
            filter.addAction("com.evretec.morsecode.sounds.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.evretec.morsecode.sounds.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.evretec.morsecode.sounds.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.evretec.morsecode.sounds.Audio366376.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.evretec.morsecode.sounds.Audio366376.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.evretec.morsecode.sounds.Audio366376.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.evretec.morsecode.sounds.Audio366376.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.evretec.morsecode.sounds.Audio366376.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
    }

    /**
     * Saves an expandable playlist unless a save is already running, cancels the cache sync,
     * unbinds both services and unregisters the receivers; playback itself is not stopped here.
     */
    @Override
    public void onStop() {

        super.onStop();

        // Save the playlist unless it is already being saved
        if (playlistExpandable) {
            if (!Audio366376_PlaylistManager.isSaving(this)) {
                savePlaylist();
            }
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinding when only a bind was requested releases a connection that has not arrived yet;
        // resetting both flags lets onStart bind again.
        if (serviceBound || serviceBindRequested) {
            unbindService(playbackConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        // Shut down our receivers
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Views cached in fields are dropped so they are looked up again after a restart.
        trackTitleView = null;
        progressSeekBar = null;

        stopRefreshProgress();
    }


    @Override
    protected void onToolbarSwatchReady(int color, int swatchTitleColor) {
        // A color of -1 is ignored and the previous toolbarColor kept.
        if (color != -1) {
            toolbarColor = color;
        }
    }

    /**
     * Android calls this when the user leaves by choice, for example with Home; playback stops
     * unless a configuration change is in progress.
     */
    @Override
    protected void onUserLeaveHint() {
        // Stop playback when the user leaves the activity
        if (audioService != null) {
            if (!retainingInstance && audioService.isPlaying()) {
                Intent intent = new Intent(audioService.getStopAction(),
                        null, this, audioService.getClass());
                startService(intent);
            }
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Acts on playback broadcasts only while the service holds this activity's playlist;
     * broadcasts about other playlists are ignored.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isServicePlayingPlaylist()) {
                // The service is not playing this activity's playlist
                return;
            }

            if ("com.evretec.morsecode.sounds.broadcast.STATE_CHANGED".equals(action)) {
                // Our play/pause/stop state changed
                intent.getStringExtra("com.evretec.morsecode.sounds.extra.STATE");
                intent.getIntExtra("com.evretec.morsecode.sounds.extra.PLAYER_TYPE", 0);

                // A state change redraws every row so each can show the new playback state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.evretec.morsecode.sounds.broadcast.POSITION_CHANGED".equals(action)) {
                // The seek bar's current time position has changed
                if (progressSeekBar != null) {
                    // Takes the position from SEEK_POSITION, 0 when absent, and only when a seek
                    // bar is known.
                    int position = intent.getIntExtra("com.evretec.morsecode.sounds.extra.SEEK_POSITION", 0);
                    progressSeekBar.setProgress(position);

                    if (currentTimeView == null) {
                        currentTimeView = findViewById(R.id.time_current);
                    }
                    if (currentTimeView != null) {
                        currentTimeView.setText(TimeUtils.format(position));
                    }
                }
            } else if ("com.evretec.morsecode.sounds.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // disabled
            } else if ("com.evretec.morsecode.sounds.broadcast.TRACK_CHANGED".equals(action)) {
                // disabled
            } else if ("com.evretec.morsecode.sounds.broadcast.ERROR".equals(action)) {
                // An error message replaces the title text and is saved along with it.
                String s = intent.getStringExtra("com.evretec.morsecode.sounds.extra.ERROR_MESSAGE");
                if (s != null) {
                    setTrackTitle(s);
                }
            }
        }
    }


    /**
     * A loaded or expanded playlist replaces the local one with the current repeat and shuffle
     * modes kept and is synced with the service; NOT_LOADED starts an expansion, and an
     * ERROR_EXPANDING status stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.evretec.morsecode.sounds.Audio366376.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // We were given a fresh playlist from disk
                boolean setPlayback =
                    (audioService != null &&
                      (audioService.getPlaylist() == null ||
                       audioService.getPlaylist().isSameAs(playlist)));

                // Don't lose the state
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newList = Audio366376_PlaylistManager.getCurrentPlaylist();

                // Relink the playlist and synchronize the playlist on the service
                if (newList != null) {
                    playlist = newList;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // syncWithService carries the service's current track and playback state over
                    // to the new list.
                    syncWithService(playlist);

                    updateList();

                    // A freshly loaded list is saved straight back through the manager.
                    savePlaylist();

                    if (setPlayback) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 1;
                    }
                }
            } else if ("com.evretec.morsecode.sounds.Audio366376.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // The playlist must be expanded instead
                expandPlaylist();
            } else if ("com.evretec.morsecode.sounds.Audio366376.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean setPlayback =
                    (audioService != null &&
                      (audioService.getPlaylist() == null ||
                       audioService.getPlaylist().isSameAs(playlist)));

                // Don't lose the state
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newList = Audio366376_PlaylistManager.getCurrentPlaylist();

                // Relink the playlist
                if (newList != null) {
                    playlist = newList;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncWithService(playlist);

                    updateList();

                    if (setPlayback) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 1;
                    }
                }

                // The spinner stops even when no playlist came back.
                stopRefreshProgress();

            } else if ("com.evretec.morsecode.sounds.Audio366376.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do
            } else if ("com.evretec.morsecode.sounds.Audio366376.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusText =
                    intent.getStringExtra("com.evretec.morsecode.sounds.PlaylistManager.extra.STATUS");
                if (statusText != null) {
                    // valueOf throws IllegalArgumentException if STATUS is not the name of a
                    // PlaylistStatus constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusText);
                    switch (status) {
                        case ERROR_EXPANDING: {
                            // Clear the progress indicator so the user can retry
                            stopRefreshProgress();
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                }
            }
        }
    }


    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.evretec.morsecode.sounds.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.evretec.morsecode.sounds.SetRingtoneService.ERROR".equals(action);
            }
        }
    }


    //
    // Checks the playlist items against the audio cache and the files on disk, and updates the
    // cached status of each item accordingly.
    //
    final class CacheSyncTask extends AsyncTask {

        /**
         * Set by the cache connection before execute; the task reads the activity's playlist and
         * both services from its background thread.
         */
        Audio366376 activity;

        @Override
        protected void onCancelled() {
        }

        @Override
        protected Object doInBackground(Object[] params) {
            Playlist playlist = activity.playlist;
            boolean modified = false;

            // Without a playlist or a bound cache service nothing is checked and false is
            // returned.
            if (playlist != null && activity.audioCacheService != null) {
                boolean isExternalStorageReadable;
                String state = Environment.getExternalStorageState();
                // Mounted read-write or read-only counts as readable; in any other state every
                // cached file is treated as missing.
                if (!Environment.MEDIA_MOUNTED.equals(state) && !Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
                    isExternalStorageReadable = false;
                } else {
                    isExternalStorageReadable = true;
                }

                boolean connected = NetworkChecker.isConnected();

                // With a bound playback service the loop also syncs playing states; without one
                // only the retained and downloaded flags are checked.
                if (activity.audioService != null) {
                    boolean isCurrent =
                        activity.playlist.isSameAs(activity.audioService.getPlaylist());

                    AudioItem currentItem;
                    // The service's current item is used only when it holds this playlist;
                    // otherwise AudioItem.emptyItem() is compared.
                    if (isCurrent) {
                        currentItem = activity.audioService.getCurrentItem();
                    } else {
                        currentItem = AudioItem.emptyItem();
                    }

                    int m = activity.playlist.size();
                    for (int i = 0; i < m && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }

                        String fromUri = item.uri;
                        boolean isPlaying;
                        if (currentItem != null && item.uri != null && currentItem.uri != null) {
                            // Row and current item are compared ignoring case after normalizeUri,
                            // and both URIs must be non-null for a match.
                            isPlaying = AudioItem.normalizeUri(item.uri).equalsIgnoreCase(
                                    AudioItem.normalizeUri(currentItem.uri));
                        } else {
                            isPlaying = false;
                        }

                        if (activity.audioCacheService.containsItem(fromUri)) {
                            CacheItem cacheItem = activity.audioCacheService.getItem(fromUri);
                            // A retained item whose file is gone or unreadable loses the retained
                            // flag; a downloaded item not yet retained becomes retained if its
                            // file exists, or drops to NONE if not.
                            if (cacheItem.retained) {
                                if (!(isExternalStorageReadable && activity.cacheFileExists(cacheItem.fileName))) {
                                    activity.audioCacheService.setItemRetained(fromUri, false);
                                    modified = true;
                                }
                            } else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                                if (isExternalStorageReadable && activity.cacheFileExists(cacheItem.fileName)) {
                                    activity.audioCacheService.setItemRetained(fromUri, true);
                                } else {
                                    // The file is gone from disk
                                    activity.audioCacheService.setItemStatus(fromUri,
                                        CacheItem.CacheStatus.NONE);
                                }
                                modified = true;
                            }
                            CacheItem.CacheStatus status = cacheItem.status;
                            // While online, queued remote items that are not live streams are
                            // requested again; items still marked PLAYING or STREAMING become
                            // STOPPED unless they are the one playing from this playlist.
                            if (connected &&
                                status == CacheItem.CacheStatus.QUEUED) {
                                if (item.isRemote() && !item.type.isLiveStream()) {
                                    activity.audioCacheService
                                            .requestDownload(item.uri);
                                }
                            } else if ((status == CacheItem.CacheStatus.PLAYING ||
                                    status == CacheItem.CacheStatus.STREAMING) &&
                                    (!isCurrent || !isPlaying)) {
                                activity.audioCacheService
                                        .setItemStatus(fromUri, CacheItem.CacheStatus.STOPPED);
                                modified = true;
                            }
                        }

                        // The playing row gets STREAMING, PLAYING or PAUSED from the service; when
                        // the service is neither playing nor paused the row keeps its status.
                        if (isCurrent && isPlaying) {
                            CacheItem.CacheStatus newStatus;
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    newStatus = CacheItem.CacheStatus.STREAMING;
                                } else {
                                    newStatus = CacheItem.CacheStatus.PLAYING;
                                }
                            } else {
                                if (!activity.audioService.isPaused()) {
                                    continue;
                                }
                                newStatus = CacheItem.CacheStatus.PAUSED;
                            }
                            activity.audioCacheService.setItemStatus(fromUri, newStatus);
                            modified = true;
                        }
                    }
                } else {
                    int m = activity.playlist.size();
                    for (int i = 0; i < m && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }

                        String fromUri = item.uri;

                        if (!activity.audioCacheService.containsItem(fromUri)) {
                            continue;
                        }
                        CacheItem cacheItem = activity.audioCacheService.getItem(fromUri);
                        // Same flag rules as above, without any playing-state updates; rows absent
                        // from the cache or already consistent are skipped and do not set
                        // modified.
                        if (cacheItem.retained) {
                            if (isExternalStorageReadable && activity.cacheFileExists(cacheItem.fileName)) {
                                continue;
                            }
                            activity.audioCacheService.setItemRetained(fromUri, false);
                        } else {
                            if (cacheItem.status != CacheItem.CacheStatus.DOWNLOADED) {
                                continue;
                            }
                            if (isExternalStorageReadable && activity.cacheFileExists(cacheItem.fileName)) {
                                activity.audioCacheService.setItemRetained(fromUri, true);
                            } else {
                                activity.audioCacheService.setItemStatus(fromUri,
                                        CacheItem.CacheStatus.NONE);
                            }
                        }
                        modified = true;
                    }
                }
            }

            // modified tells onPostExecute whether the list needs redrawing.
            return Boolean.valueOf(modified);
        }

        @Override
        protected void onPostExecute(Object o) {
            // Refresh the list if any item changed
            boolean modified = (Boolean) o;

            // Runs on the main thread, so the adapter is refreshed here, and only when the task
            // was not cancelled and some cache entry changed.
            if (!isCancelled() && modified && activity.recyclerView != null) {
                RecyclerView.Adapter adapter =
                    activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }


}
