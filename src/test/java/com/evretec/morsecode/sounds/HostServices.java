package com.evretec.morsecode.sounds;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;

import org.robolectric.Robolectric;

/**
 * Plays the host's part for the screen's bindings: creates the playback and cache services and
 * hands their binders to the screen's bind intents.
 */
final class HostServices {
    final AudioService player;
    final AudioCacheService cache;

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
