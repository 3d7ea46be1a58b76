package com.rennono.CockatielSoundsOffline;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Numbers no two callers share in one run, e.g. PendingIntent request codes.
 */
final class UniqueIds {
    private static final AtomicInteger last = new AtomicInteger();

    private UniqueIds() {
    }

    static int next() {
        return last.incrementAndGet();
    }
}
