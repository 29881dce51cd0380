/*
 * Hands out ids from one atomic counter, so concurrent callers get distinct values.
 */
package com.cymelin.moksaib;

import java.util.concurrent.atomic.AtomicInteger;

/** Unique, increasing ids for notifications and PendingIntent request codes. */
public final class NotificationIds {
    /**
     * Starts at 1000 in each process.
     */
    private static final AtomicInteger NEXT_ID = new AtomicInteger(1000);

    private NotificationIds() {
    }

    public static int nextId() {
        return NEXT_ID.getAndIncrement();
    }
}
