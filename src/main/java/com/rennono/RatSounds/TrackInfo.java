/*
 * A plain holder for a track's artist, album and year, all kept as strings, with no checks on any
 * field.
 */
package com.rennono.RatSounds;

class TrackInfo {
    String artist;
    String album;
    String year;
}
