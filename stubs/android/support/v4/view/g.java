// Stand-in for an obfuscated name the screen uses, which no package serves: starts and stops a menu
// item's refresh spinner as its action view, handing on to the support library's MenuItemCompat.
package android.support.v4.view;

import android.view.MenuItem;

public final class g {

    private g() {
    }

    /** Stops the spinner. */
    public static void a(MenuItem item) {
        MenuItemCompat.setActionView(item, null);
    }

    /** Starts the spinner. */
    public static void b(MenuItem item) {
        MenuItemCompat.setActionView(item, com.rennono.RatSounds.R.layout.refresh_progress);
    }
}
