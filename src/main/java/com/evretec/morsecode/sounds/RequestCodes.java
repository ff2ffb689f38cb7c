/*
 * Hands out codes from one shared atomic counter, so concurrent callers never get the same code.
 */
package com.evretec.morsecode.sounds;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out request codes for PendingIntents, so that no two of them replace each other.
 */
public final class RequestCodes {
    /**
     * The first code handed out is 1001, since next() increments before it returns.
     */
    private static final AtomicInteger lastCode = new AtomicInteger(1000);

    private RequestCodes() {
    }

    public static int next() {
        return lastCode.incrementAndGet();
    }
}
