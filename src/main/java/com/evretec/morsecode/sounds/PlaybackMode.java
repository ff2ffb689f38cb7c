package com.evretec.morsecode.sounds;

/**
 * How remote tracks are played: streamed, or downloaded to the cache first.
 */
public enum PlaybackMode {
    STREAM,
    DOWNLOAD
}
