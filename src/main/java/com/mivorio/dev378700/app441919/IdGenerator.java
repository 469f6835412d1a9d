/*
 * Hands out increasing ints thread-safely, starting from the current time.
 */
package com.mivorio.dev378700.app441919;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Request codes for PendingIntents. They outlive the process, so the counter starts from the clock
 * and a reused code does not stand for an older track.
 */
public final class IdGenerator {
    /**
     * Seconds since the epoch, cast to int. Each call to next() returns the current value and
     * advances it by one.
     */
    private static final AtomicInteger NEXT = new AtomicInteger((int) (System.currentTimeMillis() / 1000));

    private IdGenerator() {
    }

    public static int next() {
        return NEXT.getAndIncrement();
    }
}
