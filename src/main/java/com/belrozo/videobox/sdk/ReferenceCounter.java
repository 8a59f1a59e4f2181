/*
 * Keeps one process-wide atomic count that increment and decrement move by one from any thread;
 * nothing bounds it, so unmatched decrements take it below zero.
 */
package com.belrozo.videobox.sdk;

import java.util.concurrent.atomic.AtomicInteger;

/** Counts renderer stops that are still pending. */
public class ReferenceCounter {
    private static final AtomicInteger count = new AtomicInteger();

    public static void increment() {
        count.incrementAndGet();
    }

    public static void decrement() {
        count.decrementAndGet();
    }

    public static int get() {
        return count.get();
    }
}
