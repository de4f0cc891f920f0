/*
 * Holds no state and only re-exposes R.styleable.AspectRatioImageView under a nested class named
 * styleable.
 */
package com.rennono.RatSounds;

/** The app's resource ids under the names its views read them by. */
final class ResourceIds {

    private ResourceIds() {
    }

    static final class styleable {
        static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;
    }
}
