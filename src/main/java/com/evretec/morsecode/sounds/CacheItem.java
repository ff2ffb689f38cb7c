package com.evretec.morsecode.sounds;

/**
 * One entry of the audio cache: the state of a URI and of the file it was downloaded to.
 */
public class CacheItem {
    public CacheStatus status = CacheStatus.NONE;
    /**
     * True while the downloaded file is kept in the cache folder.
     */
    public boolean retained;
    /**
     * The file's name inside the cache folder, "" when none was chosen.
     */
    public String fileName = "";
    public String path = "";
    public int size;

    static CacheItem empty() {
        return new CacheItem();
    }

    /**
     * Saved cache files store the constant's name, so constants may be added but not renamed.
     */
    public enum CacheStatus {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, PLAYING, STREAMING, PAUSED, STOPPED, CANCELLED, ERROR
    }
}
