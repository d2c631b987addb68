/*
 * A process-wide atomic counter: concurrent callers get distinct codes starting at 1, unique until
 * the int wraps.
 */
package com.mivorio.dev897117.app1027671;

import java.util.concurrent.atomic.AtomicInteger;

/** Hands out fresh request codes for PendingIntents, one per call. */
public final class RequestCodes {

    private static final AtomicInteger last = new AtomicInteger();

    private RequestCodes() {
    }

    public static int next() {
        return last.incrementAndGet();
    }
}
