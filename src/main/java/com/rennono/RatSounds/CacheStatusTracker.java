package com.rennono.RatSounds;

/** The type of the screen's cacheStatusTracker field, which the screen only ever clears. */
final class CacheStatusTracker {
}
