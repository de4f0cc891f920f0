/*
 * Repeats an action every 500 ms on the Handler's thread while running is true. Each run does the
 * action and then reposts itself, and stop() clears the flag and drops any post still pending.
 */
package com.rennono.RatSounds;

import android.os.Handler;

/** Runs an action every interval while running; the owner posts runnable to start it. */
final class Blinker {
    final Handler handler = new Handler();
    final long interval = 500L;
    boolean running;
    final Runnable runnable;

    Blinker(final Runnable action) {
        runnable = new Runnable() {
            @Override
            public void run() {
                if (running) {
                    action.run();
                    handler.postDelayed(this, interval);
                }
            }
        };
    }

    void stop() {
        running = false;
        handler.removeCallbacks(runnable);
    }
}
