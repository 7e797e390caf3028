package com.dranelix.LaguThomasAryaOffline;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out request codes, so PendingIntents that differ only in their extras are not merged.
 */
public final class RequestCodes {

    private static final AtomicInteger lastCode = new AtomicInteger();

    private RequestCodes() {
    }

    /**
     * @return A request code not handed out before in this process.
     */
    public static int next() {
        // Atomic, so concurrent callers never get the same code. Codes start at 1 and wrap past
        // Integer.MAX_VALUE.
        return lastCode.incrementAndGet();
    }
}
