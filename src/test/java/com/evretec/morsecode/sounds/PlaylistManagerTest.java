/*
 * Runs the playlist manager's LOAD, EXPAND, SAVE and CANCEL intents through onHandleIntent on a
 * fresh instance each time, as an IntentService worker would, and records every local broadcast it
 * sends. Results are read two ways: the STATUS extra on the final broadcast and the status
 * readStatus reports. State that survives between instances is the static current playlist and the
 * saved file, which is how one step's output feeds the next LOAD. The last test checks Playlist
 * navigation by itself.
 */
package com.evretec.morsecode.sounds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/**
 * The playlist manager run as Android runs an IntentService: its intents handed to it one by one.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Actions and broadcasts share this prefix, followed by "action." or "broadcast." and the
     * name.
     */
    private static final String PREFIX = "com.evretec.morsecode.sounds.Audio366376.PlaylistManager.";
    /**
     * The extras use a different prefix from actions and broadcasts.
     */
    private static final String EXTRA = "com.evretec.morsecode.sounds.PlaylistManager.extra.";
    /**
     * Every intent names the same file, so what one step saves is what a later LOAD reads.
     */
    private static final String FILE = "Audio366376_playlist.json";

    private Application app;
    private final List<Intent> broadcasts = new ArrayList<>();

    @Before
    public void setUp() {
        HostServices.newProcess();
        app = RuntimeEnvironment.getApplication();
        IntentFilter filter = new IntentFilter();
        for (String name : new String[] { "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR" }) {
            filter.addAction(PREFIX + "broadcast." + name);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    private Intent intent(String action) {
        return new Intent(PREFIX + "action." + action, null, app, Audio366376_PlaylistManager.class)
                .putExtra(EXTRA + "FILENAME", FILE);
    }

    private Intent expandIntent(boolean save) {
        // Resource arrays for files, titles, descriptions and types; the save flag decides whether
        // EXPAND also writes the file, giving EXPANDED then SAVED broadcasts, or EXPANDED alone.
        return intent("EXPAND").putExtra(EXTRA + "FILES_RES_ID", R.array.Audio366376_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio366376_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio366376_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio366376_track_types)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", save);
    }

    /** Runs one intent and returns the broadcast it ended with. */
    private Intent run(Intent intent) {
        // Cleared first so the list and the return value cover only this intent.
        broadcasts.clear();
        // A new instance per intent, so nothing kept per instance carries over.
        Audio366376_PlaylistManager manager = Robolectric.buildService(Audio366376_PlaylistManager.class).create().get();
        manager.onHandleIntent(intent);
        shadowOf(Looper.getMainLooper()).idle();
        // The last broadcast is the outcome; null when nothing was sent.
        return broadcasts.isEmpty() ? null : broadcasts.get(broadcasts.size() - 1);
    }

    private PlaylistStatus status() {
        return Audio366376_PlaylistManager.readStatus(app);
    }

    private static String action(Intent broadcast) {
        // For example, "...broadcast.PLAYLIST_SAVED" becomes "PLAYLIST_SAVED".
        return broadcast.getAction().substring(broadcast.getAction().lastIndexOf('.') + 1);
    }

    private void setTemplate() {
        // A template with only its id set; EXPAND fills its tracks from the resource arrays and
        // keeps the id, as the check on expanded.id shows.
        Playlist.Builder template = new Playlist.Builder(app);
        template.id = "Audio366376/playlist_0";
        Audio366376_PlaylistManager.setCurrentPlaylist(template.build());
    }

    @Test
    public void loadWithoutFileIsNotLoadedAndExpandWithSaveMakesAFreshCopy() {
        // No saved file exists yet, so LOAD reports PLAYLIST_NOT_LOADED with status NOT_FOUND.
        Intent result = run(intent("LOAD"));
        assertEquals("PLAYLIST_NOT_LOADED", action(result));
        assertEquals("NOT_FOUND", result.getStringExtra(EXTRA + "STATUS"));

        // A playback service waits for this playlist; the expanded one, with its tracks, reaches it.
        AudioService waiting = Robolectric.buildService(AudioService.class).create().get();
        // The service waits for this id with no load intent to send, so it gets the list only when
        // expansion hands it over, 4 tracks here.
        waiting.onStartCommand(new Intent(waiting.getPlayAction())
                .putExtra("com.evretec.morsecode.sounds.extra.PLAYLIST_ID", "Audio366376/playlist_0"), 0, 1);
        setTemplate();
        run(expandIntent(true));
        assertEquals(4, waiting.getPlaylist().size());
        assertEquals("PLAYLIST_EXPANDED", action(broadcasts.get(0)));
        assertEquals("PLAYLIST_SAVED", action(broadcasts.get(1)));
        assertEquals(PlaylistStatus.SAVED, status());
        Playlist expanded = Audio366376_PlaylistManager.getCurrentPlaylist();
        assertEquals(4, expanded.size());
        assertEquals("dash.wav", expanded.getItem(1).uri);
        assertEquals("Audio366376/playlist_0", expanded.id);

        // Dropping the in-memory list forces LOAD to read the saved file; a just-saved copy
        // reports FRESH.
        Audio366376_PlaylistManager.setCurrentPlaylist(null);
        result = run(intent("LOAD"));
        assertEquals("PLAYLIST_LOADED", action(result));
        assertEquals(PlaylistStatus.FRESH, status());
        // Title and type survive the save and load round trip.
        assertEquals("Dash", Audio366376_PlaylistManager.getCurrentPlaylist().getItem(1).title);
        assertEquals(AudioItem.Type.ASSET, Audio366376_PlaylistManager.getCurrentPlaylist().getItem(1).type);
    }

    @Test
    public void staleCopyAndErrorsGiveTheirStatus() throws Exception {
        setTemplate();
        // Without saving, EXPAND sends a single broadcast and leaves status EXPANDED until the
        // separate SAVE.
        run(expandIntent(false));
        assertEquals(1, broadcasts.size());
        assertEquals(PlaylistStatus.EXPANDED, status());
        run(intent("SAVE"));
        assertEquals(PlaylistStatus.SAVED, status());

        // Sleeping 20 ms then allowing only 5 ms makes the saved copy older than the limit, so
        // LOAD reports STALE.
        Thread.sleep(20);
        Intent result = run(intent("LOAD").putExtra(EXTRA + "MAX_AGE_MILLISECS", 5L));
        assertEquals("STALE", result.getStringExtra(EXTRA + "STATUS"));

        // With no current playlist SAVE fails as ERROR_SAVING, and EXPAND, having no template,
        // fails as ERROR_EXPANDING.
        Audio366376_PlaylistManager.setCurrentPlaylist(null);
        result = run(intent("SAVE"));
        assertEquals("ERROR", action(result));
        assertEquals(PlaylistStatus.ERROR_SAVING, status());
        result = run(expandIntent(true));
        assertEquals("ERROR_EXPANDING", result.getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void cancelStopsTheLoadThatFollows() {
        Audio366376_PlaylistManager manager = Robolectric.buildService(Audio366376_PlaylistManager.class).create().get();
        // CANCEL arrives through onStartCommand while LOAD goes straight to onHandleIntent; the
        // cancel set first makes that load end as CANCELLED_LOADING.
        manager.onStartCommand(intent("CANCEL"), 0, 1);
        broadcasts.clear();
        manager.onHandleIntent(intent("LOAD"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(PlaylistStatus.CANCELLED_LOADING, status());
        assertEquals("CANCELLED_LOADING", broadcasts.get(0).getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void screenExpandsWhenNothingWasLoadedAndShowsTheExpandedList() {
        new HostServices(app);
        Audio366376 activity = Robolectric.buildActivity(Audio366376.class).setup().get();
        // Drops the intents the screen started while launching, so the next started service is the
        // one the broadcast below causes.
        shadowOf(app).clearStartedServices();
        // Stands in for the manager's NOT_LOADED broadcast, carrying the default category as the
        // manager's broadcasts do.
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent(PREFIX + "broadcast.PLAYLIST_NOT_LOADED")
                .addCategory(Intent.CATEGORY_DEFAULT));
        shadowOf(Looper.getMainLooper()).idle();
        Intent expand = shadowOf(app).getNextStartedService();
        assertEquals(PREFIX + "action.EXPAND", expand.getAction());

        // The captured EXPAND intent evidently asks to save, since status ends as SAVED.
        run(expand);
        assertEquals(PlaylistStatus.SAVED, status());
        RecyclerView list = activity.findViewById(R.id.recycler);
        // assertSame shows the adapter holds the manager's own item objects, not copies.
        assertSame(Audio366376_PlaylistManager.getCurrentPlaylist().getItem(3),
                ((AudioListAdapter) list.getAdapter()).getItem(3));
    }

    @Test
    public void playlistMovesFollowTheRepeatMode() {
        Playlist playlist = new Playlist.Builder("p", "t")
                .setTracks(new String[] { "a", "b", "c" }, null, null, null).build();
        // With the default mode a MANUAL next from the last index returns -1, and previous from 2
        // gives 1.
        playlist.setCurrentIndex(2);
        assertEquals(-1, playlist.next(Playlist.Trigger.MANUAL));
        assertEquals(1, playlist.previous());
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        playlist.setCurrentIndex(0);
        // In ALL_TRACKS, previous from 0 wraps to 2 and moves there, so the AUTO next wraps back
        // to 0.
        assertEquals(2, playlist.previous());
        assertEquals(0, playlist.next(Playlist.Trigger.AUTO));
        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        assertEquals(0, playlist.next(Playlist.Trigger.AUTO));
        playlist.repeatMode = Playlist.RepeatMode.OFF;
        // OFF returns -1 on an AUTO next and leaves the current index at 0.
        assertEquals(-1, playlist.next(Playlist.Trigger.AUTO));
        assertEquals(0, playlist.getCurrentIndex());
    }
}
