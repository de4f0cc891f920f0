/*
 * Names each state a playlist job can report. Because the stored form is the constant's name,
 * renaming a constant changes what saved states read as.
 */
package com.rennono.RatSounds;

/** Status of the playlist manager's last job, kept by name in shared preferences. */
enum PlaylistStatus {
    UNKNOWN, LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING, EXPANDING, EXPANDED,
    ERROR_EXPANDING, CANCELLED_EXPANDING, SAVING, SAVED, ERROR_SAVING
}
