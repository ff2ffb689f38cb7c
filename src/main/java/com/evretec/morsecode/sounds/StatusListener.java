/*
 * Single-method callback that receives the cache key along with its new CacheStatus, so it can be
 * given as a lambda.
 */
package com.evretec.morsecode.sounds;

/**
 * Told of every status change of a cache entry.
 */
public interface StatusListener {
    void onStatusChanged(String key, CacheItem.CacheStatus status);
}
