/*
 * incrementAndGet gives every call, from any thread, its own value starting at 1; past
 * Integer.MAX_VALUE the counter wraps to negative values.
 */
package com.garlevel.alossi;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out request codes so that PendingIntents made one after another never match each other.
 */
public final class RequestCodes {
    private static final AtomicInteger counter = new AtomicInteger();

    private RequestCodes() {
    }

    public static int next() {
        return counter.incrementAndGet();
    }
}
