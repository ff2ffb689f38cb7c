/*
 * Reads the saved playback mode from the app's private PodcastPreferences store; the class holds
 * only static helpers and cannot be instantiated.
 */
package com.evretec.morsecode.sounds;

import android.content.Context;
import android.content.SharedPreferences;

public final class PodcastPreferences {
    private PodcastPreferences() {
    }

    /**
     * The playback mode saved under PLAYBACK_MODE in the app's PodcastPreferences, STREAM when
     * none is saved.
     */
    public static PlaybackMode getPlaybackMode(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("PodcastPreferences", Context.MODE_PRIVATE);
        // valueOf throws IllegalArgumentException when the stored string names no PlaybackMode
        // constant.
        return PlaybackMode.valueOf(prefs.getString("PLAYBACK_MODE", PlaybackMode.STREAM.name()));
    }
}
