/*
 * Robolectric tests that launch the Audio366376 screen against the playback and cache services
 * that HostServices builds. They check what the screen shows, which service intents its controls
 * start, how the repeat mode is stored, how the cache is reconciled after launch, and what
 * survives pausing and recreation. setUp gives each test a fake media player that reports every
 * source as 100 ms long with no preparation delay.
 */
package com.evretec.morsecode.sounds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

/**
 * The screen as Android starts it, with the host handing over the two services' binders.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio366376Test {
    private Application app;
    private AudioService player;
    private AudioCacheService cache;

    @Before
    public void setUp() {
        HostServices.newProcess();
        app = RuntimeEnvironment.getApplication();
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(100, 0));
        HostServices host = new HostServices(app);
        player = host.player;
        cache = host.cache;
    }

    private Audio366376 launch() {
        // setup() runs create, start, post-create, resume and visible; idling the main looper then
        // runs whatever the screen posted while starting.
        Audio366376 activity = Robolectric.buildActivity(Audio366376.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private Intent nextStarted() {
        // Removes and returns the oldest intent the app passed to startService that has not been
        // read yet, or null when none remain.
        return shadowOf(app).getNextStartedService();
    }

    @Test
    public void openShowsTitleTracksAndBindsBothServices() {
        Audio366376 activity = launch();

        assertEquals(app.getString(R.string.Audio366376_activity_title), activity.getSupportActionBar().getTitle());
        String[] titles = app.getResources().getStringArray(R.array.Audio366376_track_titles);
        RecyclerView list = activity.findViewById(R.id.recycler);
        // Needs at least two titles for the adapter count and first-row checks to say anything.
        assertTrue(titles.length > 1);
        assertEquals(titles.length, list.getAdapter().getItemCount());
        assertEquals(titles[0], ((TextView) list.getChildAt(0).findViewById(android.R.id.text1)).getText().toString());

        // The playback service took the screen's playlist; the cache service opened the shared
        // cache file, and this screen's own cache file is merged into it once.
        assertEquals(titles.length, player.getPlaylist().size());
        assertEquals("audio_cache.dat", cache.currentFile);
        boolean merge = false;
        // Drains every started intent, because the merge request can come after other starts.
        for (Intent intent; (intent = nextStarted()) != null; ) {
            // The |= keeps the flag true once any intent asks to merge the screen's own cache file
            // and delete it.
            merge |= intent.getBooleanExtra("com.evretec.morsecode.sounds.extra.MERGE_AND_DELETE", false)
                    && "Audio366376_cache.dat".equals(intent.getStringExtra("com.evretec.morsecode.sounds.extra.FILENAME"));
        }
        assertTrue(merge);
    }

    @Test
    public void controlsAreJoinedToOnClickAndRepeatCycles() {
        Audio366376 activity = launch();
        // Drops the intents from launch so that each click's intent is the next one read.
        shadowOf(app).clearStartedServices();

        int[] ids = { R.id.play, R.id.pause, R.id.stop, R.id.prev, R.id.next };
        String[] actions = { player.getPlayAction(), player.getPauseAction(), player.getStopAction(),
                player.getPreviousAction(), player.getNextAction() };
        for (int i = 0; i < ids.length; i++) {
            Button button = activity.findViewById(ids[i]);
            assertFalse(button.getText().toString().isEmpty());
            assertTrue(button.performClick());
            // Each button starts the playback service action at the same index as its id.
            assertEquals(actions[i], nextStarted().getAction());
        }

        Button repeat = activity.findViewById(R.id.indicator_repeat);
        String[] toasts = { app.getString(R.string.repeating_current_song), app.getString(R.string.repeating_all_songs),
                app.getString(R.string.repeat_is_off) };
        Playlist.RepeatMode[] modes = { Playlist.RepeatMode.ONE_TRACK, Playlist.RepeatMode.ALL_TRACKS, Playlist.RepeatMode.OFF };
        // From a fresh launch, three clicks step through ONE_TRACK, ALL_TRACKS and OFF. Each click
        // shows its toast, sets the service's mode and writes the mode's name under REPEAT_MODE in
        // the SoundBoardActivity preferences.
        for (int i = 0; i < modes.length; i++) {
            repeat.performClick();
            assertEquals(toasts[i], ShadowToast.getTextOfLatestToast());
            assertEquals(modes[i], player.getRepeatMode());
            assertEquals(modes[i].name(), app.getSharedPreferences("com.evretec.morsecode.sounds.SoundBoardActivity", 0)
                    .getString("REPEAT_MODE", null));
        }
    }

    @Test
    public void optionsMenuKeepsRepeatStopAndGoto() {
        Audio366376 activity = launch();
        shadowOf(app).clearStartedServices();
        // The screen fills a bare MenuBuilder, which the test can then query by id.
        Menu menu = new MenuBuilder(activity);
        activity.onCreateOptionsMenu(menu);

        // Share is off and the shipped playlist is not expandable, so neither item stays.
        assertNull(menu.findItem(R.id.share));
        assertNull(menu.findItem(R.id.refresh));
        assertNotNull(menu.findItem(R.id.stop));

        assertTrue(activity.onOptionsItemSelected(menu.findItem(R.id.repeat_mode_all)));
        // Called by hand so that the check marks reflect the mode just chosen.
        activity.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
        assertFalse(menu.findItem(R.id.repeat_mode_off).isChecked());
        // The menu choice reaches the playback service's playlist, not only the menu.
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, player.getPlaylist().repeatMode);

        assertTrue(activity.onOptionsItemSelected(menu.findItem(R.id.stop)));
        // Stop from the menu starts the same stop action as the Stop button.
        assertEquals(player.getStopAction(), nextStarted().getAction());

        assertTrue(activity.onOptionsItemSelected(menu.findItem(R.id.goto_current_track)));
        // Nothing is playing, so going to the current track only shows a toast.
        assertEquals(app.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void cacheSyncTaskReconcilesTheCacheWithPlaybackAndDisk() throws Exception {
        // The shared cache file's map says track 0 is downloaded, though no file is there, and
        // track 1 is playing, though nothing plays.
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCapacity(), null);
        map.setStatus("dot.wav", CacheItem.CacheStatus.DOWNLOADED);
        map.setStatus("dash.wav", CacheItem.CacheStatus.PLAYING);
        // Registered before launch, because the screen opens the shared file while it starts.
        AudioCacheService.registerCache("audio_cache.dat", map);

        launch();
        // The sync finishes off the main thread, so this polls every 10 ms for up to 200 rounds,
        // about 2 s, idling the looper each round to deliver results until dash.wav is STOPPED.
        for (int i = 0; i < 200 && cache.getItem("dash.wav").status != CacheItem.CacheStatus.STOPPED; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The missing file has turned DOWNLOADED into NONE.
        assertEquals(CacheItem.CacheStatus.NONE, cache.getItem("dot.wav").status);
        assertEquals(CacheItem.CacheStatus.STOPPED, cache.getItem("dash.wav").status);
    }

    @Test
    public void leavingStopsPlaybackButRecreationKeepsStateAndListPosition() {
        // Built through a controller rather than launch(), so the test can pause, resume and save
        // state itself.
        ActivityController<Audio366376> controller = Robolectric.buildActivity(Audio366376.class).setup();
        Audio366376 activity = controller.get();
        // Playing: the next pause stops it; an error message becomes the status text.
        player.onStartCommand(new Intent(player.getPlayAction()).putExtra("com.evretec.morsecode.sounds.extra.TRACK_INDEX", 0), 0, 1);
        // Drops the play start so that the pause's intent is the next one read.
        shadowOf(app).clearStartedServices();
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("com.evretec.morsecode.sounds.broadcast.ERROR")
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra("com.evretec.morsecode.sounds.extra.ERROR_MESSAGE", "Unable to play Dot"));
        // Delivers the error broadcast to the screen before it is paused.
        shadowOf(Looper.getMainLooper()).idle();
        controller.pause();
        // Leaving while playing starts the stop action and stores list position 0 under listIndex
        // in the activity's own preferences.
        assertEquals(player.getStopAction(), nextStarted().getAction());
        assertEquals(0, activity.getPreferences(0).getInt("listIndex", -1));

        controller.resume();
        Bundle state = new Bundle();
        controller.saveInstanceState(state);
        // A new instance given the saved Bundle shows the same error text, so the status line is
        // kept across recreation.
        Audio366376 recreated = Robolectric.buildActivity(Audio366376.class).setup(state).get();
        assertEquals("Unable to play Dot", ((TextView) recreated.findViewById(R.id.track_title)).getText().toString());
    }
}
