package com.evretec.morsecode.sounds;

/** The playback service that the soundboard screen binds. */
public class SoundboardService extends AudioService {
}
