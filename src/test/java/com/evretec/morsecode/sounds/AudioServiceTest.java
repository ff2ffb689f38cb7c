/*
 * Drives the sound screen and its playback service together under Robolectric. Each test resets
 * process-wide state, builds the services through HostServices so the screen's bindings reach
 * them, and records every local broadcast the service sends as "ACTION" or "ACTION:STATE". A
 * screen action only records the service intents it starts, so runStarted must follow each one: it
 * hands those intents to onStartCommand and drains the main looper before anything is asserted.
 * The checks cover the service state, the playlist index, the current item's file, the shadow
 * MediaPlayer state and which list row is marked.
 */
package com.evretec.morsecode.sounds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.media.MediaPlayer;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

/**
 * SoundboardService under the screen as Android starts it: the host hands over the binders and
 * runs the intents the screen starts for the playback service.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    /**
     * Prefix of the service's extras: STATE is read under it, and TRACK_INDEX, PLAYLIST_ID and
     * PLAYLIST_LOAD_INTENT are set under it.
     */
    private static final String EXTRA = "com.evretec.morsecode.sounds.extra.";
    private static final String BROADCAST = "com.evretec.morsecode.sounds.broadcast.";

    private Application app;
    private SoundboardService service;
    /**
     * Filled in arrival order and never cleared within a test, so contains and frequency checks
     * cover everything since setUp.
     */
    private final List<String> received = new ArrayList<>();

    @Before
    public void setUp() {
        // Must come before the services and receiver are made, or the receiver would join a
        // broadcast manager still holding earlier tests' screens.
        HostServices.newProcess();
        app = RuntimeEnvironment.getApplication();
        // Every data source reports a 100 ms duration, so a track ends once the looper moves past
        // that; endOfTrack relies on it.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(100, 0));
        service = (SoundboardService) new HostServices(app).player;
        IntentFilter filter = new IntentFilter(BROADCAST + "STATE_CHANGED");
        filter.addAction(BROADCAST + "TRACK_CHANGED");
        filter.addAction(BROADCAST + "ERROR");
        // Every category an intent carries must be in the filter, so this lets broadcasts sent
        // with CATEGORY_DEFAULT still match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String state = intent.getStringExtra(EXTRA + "STATE");
                // For example, action BROADCAST + "STATE_CHANGED" with STATE "PAUSED" is stored as
                // "STATE_CHANGED:PAUSED"; with no STATE extra only the suffix is kept.
                received.add(intent.getAction().substring(BROADCAST.length()) + (state != null ? ":" + state : ""));
            }
        }, filter);
    }

    private Audio366376 launch(Intent intent) {
        // setup runs the full create-to-resume lifecycle, during which the screen binds to the
        // services HostServices registered.
        Audio366376 activity = Robolectric.buildActivity(Audio366376.class, intent).setup().get();
        runStarted();
        return activity;
    }

    /** Plays the host's part: runs every intent started for the playback service. */
    private void runStarted() {
        // The first idle delivers posted work, such as binding callbacks, that may start further
        // services.
        shadowOf(Looper.getMainLooper()).idle();
        // Robolectric only records startService calls, so intents are popped until none remain;
        // those for other components, such as the cache service, are dropped.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            if (SoundboardService.class.getName().equals(intent.getComponent().getClassName())) {
                service.onStartCommand(intent, 0, 1);
            }
        }
        // The second idle delivers the broadcasts and screen updates the commands posted.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void click(Audio366376 activity, int id) {
        activity.onClick(activity.findViewById(id));
        runStarted();
    }

    private void endOfTrack() {
        // 150 ms is past the 100 ms duration set in setUp, so the shadow player completes and the
        // service handles the end of the track in this one step.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(150));
    }

    private static MediaPlayer player(AudioService service) {
        // Read by reflection so tests can tell whether the service kept or replaced its
        // MediaPlayer.
        return ReflectionHelpers.getField(service, "player");
    }

    private void assertPlaying(AudioService service, int index) {
        // The expected uri for index i is entry i of the same files array the playlist is built
        // from.
        String[] files = app.getResources().getStringArray(R.array.Audio366376_track_files);
        assertEquals(AudioService.PlaybackState.PLAYING, service.getPlaybackState());
        assertEquals(index, service.getPlaylist().getCurrentIndex());
        assertEquals(files[index], service.getCurrentItem().uri);
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(player(service)).getState());
    }

    /** Only the row at index is marked as the current track. */
    private static void assertMarked(Audio366376 activity, int index) {
        RecyclerView list = activity.findViewById(R.id.recycler);
        for (int i = 0; i < list.getChildCount(); i++) {
            assertEquals("row " + i, i == index, list.getChildAt(i).isActivated());
        }
    }

    private static Playlist build(Resources res, String[] files) {
        return new Playlist.Builder("Audio366376/playlist_0", "Sounds").setTracks(files,
                res.getStringArray(R.array.Audio366376_track_titles), null, null).build();
    }

    @Test
    public void tapPlaysTrackAndControlsPauseStopPrevNext() {
        Audio366376 activity = launch(null);

        activity.onTrackSelected(1);
        runStarted();
        assertPlaying(service, 1);
        assertTrue(received.contains("STATE_CHANGED:PLAYING"));
        // A count of exactly one shows the track change was announced once for the selection.
        assertEquals(1, Collections.frequency(received, "TRACK_CHANGED")); // started once
        assertMarked(activity, 1);

        click(activity, R.id.pause);
        assertEquals(AudioService.PlaybackState.PAUSED, service.getPlaybackState());
        assertEquals(ShadowMediaPlayer.State.PAUSED, shadowOf(player(service)).getState());
        assertTrue(received.contains("STATE_CHANGED:PAUSED"));
        // Kept so the check after play can prove resuming reuses this player instead of preparing
        // a new one.
        MediaPlayer paused = player(service);
        click(activity, R.id.play);
        assertPlaying(service, 1);
        assertEquals(paused, player(service));

        click(activity, R.id.next);
        assertPlaying(service, 2);
        click(activity, R.id.prev);
        assertPlaying(service, 1);

        click(activity, R.id.stop);
        assertEquals(AudioService.PlaybackState.STOPPED, service.getPlaybackState());
        assertEquals(-1, service.getPosition());
        assertTrue(received.contains("STATE_CHANGED:STOPPED"));
    }

    @Test
    public void autoPlayTrackExtraPlaysOnConnection() {
        launch(new Intent(app, Audio366376.class).putExtra("AutoPlayTrack", 2));
        assertPlaying(service, 2);
    }

    @Test
    public void repeatModeDecidesAtEndOfTrack() {
        Audio366376 activity = launch(null);

        // Each tap moves the mode on: ONE_TRACK first, then ALL_TRACKS, then OFF, as the following
        // asserts check.
        click(activity, R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
        activity.onTrackSelected(0);
        runStarted();
        MediaPlayer first = player(service);
        endOfTrack();
        assertPlaying(service, 0);
        // Repeating one track replaces the MediaPlayer for the same index rather than rewinding
        // the old one.
        assertNotSame(first, player(service));

        click(activity, R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
        int last = service.getPlaylist().size() - 1;
        activity.onTrackSelected(last);
        runStarted();
        assertPlaying(service, last);
        assertMarked(activity, last);
        // In ALL_TRACKS mode finishing the last track wraps to index 0, and the marked row
        // follows.
        endOfTrack();
        assertPlaying(service, 0);
        assertMarked(activity, 0);

        click(activity, R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.OFF, service.getRepeatMode());
        // In OFF mode an automatic next returns -1 even from index 0, as
        // playlistMovesFollowTheRepeatMode shows, so playback stops instead of moving to track 1.
        endOfTrack();
        assertEquals(AudioService.PlaybackState.STOPPED, service.getPlaybackState());
        assertEquals(-1, service.getPosition());
    }

    @Test
    public void trackThatCannotBeOpenedBroadcastsErrorShownOnScreen() {
        Audio366376 activity = launch(null);
        Playlist playlist = build(app.getResources(), new String[] { "missing.wav" });
        service.setPlaylist(playlist);

        // The play intent goes straight to onStartCommand, bypassing the screen, so only the
        // looper needs idling afterwards.
        service.onStartCommand(new Intent(service.getPlayAction()).putExtra(EXTRA + "TRACK_INDEX", 0), 0, 1);
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(received.contains("ERROR"));
        assertEquals(AudioService.PlaybackState.STOPPED, service.getPlaybackState());
        String title = app.getResources().getStringArray(R.array.Audio366376_track_titles)[0];
        // The screen puts the formatted error, built from the title of track 0, in place of the
        // track title.
        assertEquals(app.getString(R.string.error_playing_track, title),
                ((TextView) activity.findViewById(R.id.track_title)).getText().toString());
    }

    @Test
    public void playWithPlaylistIdSendsLoadIntentAndPlaysOnceLoaded() throws Exception {
        // A plain AudioService with no screen bound, so only the play intent below drives it.
        AudioService started = Robolectric.buildService(AudioService.class).create().get();
        Intent load = Audio366376_PlaylistManager.createLoadIntent(app, "Audio366376_playlist.json");
        Intent play = new Intent(started.getPlayAction(), null, app, AudioService.class)
                .putExtra(EXTRA + "TRACK_INDEX", 2)
                .putExtra(EXTRA + "PLAYLIST_ID", "Audio366376/playlist_0")
                .putExtra(EXTRA + "PLAYLIST_LOAD_INTENT",
                        PendingIntent.getService(app, 1, load, PendingIntent.FLAG_IMMUTABLE));

        // Without the requested playlist the service fires the load PendingIntent, which
        // Robolectric records as a started service, and stays STOPPED.
        started.onStartCommand(play, 0, 1);
        assertEquals(load.getAction(), shadowOf(app).getNextStartedService().getAction());
        assertEquals(AudioService.PlaybackState.STOPPED, started.getPlaybackState());

        // The playlist manager hands the loaded list over on its worker thread
        Resources res = app.getResources();
        Playlist playlist = build(res, res.getStringArray(R.array.Audio366376_track_files));
        // onPlaylistLoaded is static and is called off the main thread here; join then idle lets
        // any work it handed to the main looper run before the asserts.
        Thread worker = new Thread(() -> AudioService.onPlaylistLoaded(playlist));
        worker.start();
        worker.join();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(playlist, started.getPlaylist());
        // Index 2 was asked for before the list existed and is played once it arrives.
        assertPlaying(started, 2);
    }
}
