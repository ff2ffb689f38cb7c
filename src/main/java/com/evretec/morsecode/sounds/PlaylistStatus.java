/*
 * Names the outcomes of loading, expanding and saving a playlist, each with in-progress, success
 * and error states, plus UNKNOWN.
 */
package com.evretec.morsecode.sounds;

/**
 * Status of the playlist manager's last operation, kept in its preferences under its name.
 */
public enum PlaylistStatus {
    UNKNOWN,
    LOADING,
    FRESH,
    STALE,
    NOT_FOUND,
    ERROR_LOADING,
    CANCELLED_LOADING,
    EXPANDING,
    EXPANDED,
    ERROR_EXPANDING,
    CANCELLED_EXPANDING,
    SAVING,
    SAVED,
    ERROR_SAVING
}
