/*
 * Null-aware equality: two nulls are equal, otherwise a.equals(b) decides.
 */
package com.rennono.RatSounds;

final class EqualsUtil {

    private EqualsUtil() {
    }

    static boolean equal(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }
}
