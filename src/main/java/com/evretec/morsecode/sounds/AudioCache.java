/*
 * Read-only view of the audio download cache: the folder the files go in, and the entry for each
 * URI with whether it is downloaded.
 */
package com.evretec.morsecode.sounds;

/**
 * Read access to the audio download cache, as AudioCacheService offers it to its clients.
 */
public interface AudioCache {
    String getCacheDirectory();

    CacheItem getItem(String fromUri);

    boolean containsItem(String fromUri);

    boolean isItemDownloaded(String fromUri);
}
