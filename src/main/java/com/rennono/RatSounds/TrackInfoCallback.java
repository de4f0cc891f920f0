/*
 * A single-method callback that receives a TrackInfo, so a lambda can implement it.
 */
package com.rennono.RatSounds;

interface TrackInfoCallback {
    void onTrackInfo(TrackInfo info);
}
