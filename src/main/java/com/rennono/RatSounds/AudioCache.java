/*
 * Declares the operations on the audio cache index, keyed by item uri: per-item size, flag and
 * state setters, lookups, file naming and paths, deletion, and download requests;
 * AudioCacheListener reports state changes for the same keys.
 */
package com.rennono.RatSounds;

import android.app.PendingIntent;

/** The audio cache as the app sees it; AudioCacheService implements it on its current index. */
interface AudioCache {
    void setItemSize(String key, int bytes);

    void setItemFlag(String key, boolean flag);

    void setItemSizeAndStatus(String key, int bytes, CacheItem.CacheState status);

    void setItemStatus(String key, CacheItem.CacheState status);

    CacheItem getItem(String key);

    boolean hasItem(String key);

    boolean enqueueDownload(String uri);

    boolean download(String uri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);

    String getCacheDirectory();

    String getItemName(String key);

    String getItemPath(String key);

    boolean isCached(String key);

    boolean deleteItem(String key);
}
