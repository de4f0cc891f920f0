/*
 * Returns 1, 2, 3 and onward from one atomic counter shared by all threads.
 */
package com.rennono.RatSounds;

import java.util.concurrent.atomic.AtomicInteger;

final class IdGenerator {

    private static final AtomicInteger lastId = new AtomicInteger();

    private IdGenerator() {
    }

    static int nextId() {
        return lastId.incrementAndGet();
    }
}
