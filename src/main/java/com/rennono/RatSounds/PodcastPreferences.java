/*
 * Static settings look-up whose player type is STREAM for every context.
 */
package com.rennono.RatSounds;

import android.content.Context;

final class PodcastPreferences {

    private PodcastPreferences() {
    }

    /** The app has no other player than the streaming one. */
    static PlayerType getPlayerType(Context context) {
        return PlayerType.STREAM;
    }
}
