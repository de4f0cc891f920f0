/*
 * Kinds of player; STREAM is the only one.
 */
package com.rennono.RatSounds;

enum PlayerType {
    STREAM
}
