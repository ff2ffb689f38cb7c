package com.evretec.morsecode.sounds;

/**
 * Holds the action that makes a view blink; each run of the action is one blink.
 */
public class Blinker {
    final Runnable action;

    public Blinker(Runnable action) {
        this.action = action;
    }
}
