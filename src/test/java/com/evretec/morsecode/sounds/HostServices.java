/*
 * Stands in for the system's service binding: it creates the playback and cache services and
 * registers their binders with the shadow application, so a screen binding with a matching intent
 * is connected to exactly these instances. Tests keep the fields to inspect the same services the
 * screen talks to. newProcess clears static state that would otherwise carry over from earlier
 * tests and belongs before a new instance is made.
 */
package com.evretec.morsecode.sounds;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;

/**
 * Plays the host's part for the screen's bindings: creates the playback and cache services and
 * hands their binders to the screen's bind intents.
 */
final class HostServices {
    /**
     * The instance the screen is bound to, so test assertions see its state.
     */
    final AudioService player;
    final AudioCacheService cache;

    /**
     * A new process for the next test: the app's static state outlives Robolectric's per-test
     * reset, so the broadcast manager (with the receivers of earlier tests' screens), the
     * registered cache maps and the playlist manager's playlist are dropped.
     */
    static void newProcess() {
        // Nulling these static fields by reflection forces fresh instances on next use.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        ReflectionHelpers.setStaticField(AudioCacheService.class, "cacheMaps", null);
        Audio366376_PlaylistManager.setCurrentPlaylist(null);
    }

    HostServices(Application app) {
        player = Robolectric.buildService(SoundboardService.class).create().get();
        cache = Robolectric.buildService(AudioCacheService.class).create().get();
        ComponentName playerName = new ComponentName(app, SoundboardService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.evretec.morsecode.sounds.soundboard.action.START").setComponent(playerName),
                playerName, player.onBind(null));
        ComponentName cacheName = new ComponentName(app, AudioCacheService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent().setComponent(cacheName), cacheName, cache.onBind(null));
    }
}
