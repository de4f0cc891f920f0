/*
 * A mutable record for one cached audio uri: its file name, whether the download finished, its
 * size, its playback position and its CacheState. empty() gives a fresh entry with no file and
 * state NONE.
 */
package com.rennono.RatSounds;

/** One entry of an AudioCacheMap: the cached file of a uri and its state. */
final class CacheItem {
    enum CacheState {
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, PLAYING, STREAMING, PAUSED, STOPPED, CANCELLED, ERROR
    }

    String fileName = "";     // name in the cache directory, "" when none
    boolean downloaded;
    CacheState state = CacheState.NONE;
    int size;                 // bytes
    int position;             // playback position in ms

    static CacheItem empty() {
        return new CacheItem();
    }
}
