/*
 * Callback told the key and new state of a cache item when that state changes.
 */
package com.rennono.RatSounds;

interface AudioCacheListener {
    /** file is the item's key (its uri). */
    void onStatusChanged(String file, CacheItem.CacheState status);
}
