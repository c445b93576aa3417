/*
 * Gives concurrent callers distinct ints by atomically incrementing one shared counter.
 */
package com.mivorio.dev137436.app311241;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Unique ids (request codes of PendingIntents), seeded from the clock so that ids of an earlier
 * process run are unlikely to come back.
 */
public final class IdGenerator {
    /**
     * Masking to 30 bits keeps the start non-negative, with about a billion increments of room.
     */
    private static final AtomicInteger NEXT = new AtomicInteger((int) (System.currentTimeMillis() & 0x3fffffff));

    private IdGenerator() {
    }

    static int next() {
        return NEXT.getAndIncrement();
    }
}
