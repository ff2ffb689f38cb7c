/*
 * Holds listener counts and a bitrate that are filled in field by field after construction, and a
 * title that is fixed at construction. The constructor is package-private, so only this package
 * makes instances.
 */
package com.evretec.morsecode.sounds;

/**
 * What a track info task found out about a track: the status line of a live stream's server, or
 * the title and bitrate of a sound's own metadata. The activity compares a result with empty()
 * by identity to tell "nothing known" apart.
 */
public class StreamInfo {
    /**
     * Built with a null title, so its title is the same as any untitled result's; only an identity
     * check with empty() tells them apart.
     */
    private static final StreamInfo EMPTY = new StreamInfo(null);

    /** Non-zero when the stream's source is connected. */
    public int online;
    public int currentListeners;
    /** Unique listeners. */
    public int totalListeners;
    public int peakListeners;
    public int maxListeners;
    /** In kbit/s. */
    public int bitrate;

    private final String title;

    StreamInfo(String title) {
        this.title = title != null ? title : "";
    }

    /** The stream's song title or the sound's own title; "" when there is none. */
    public String getTitle() {
        return title;
    }

    /** The one shared instance that stands for "no information". */
    public static StreamInfo empty() {
        return EMPTY;
    }
}
