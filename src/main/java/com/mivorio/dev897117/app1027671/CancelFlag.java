/*
 * Holds a volatile flag that any thread can set once and that never resets, so a worker polling
 * isCancelled() sees it without locking.
 */
package com.mivorio.dev897117.app1027671;

/** A cancel signal that one thread sets and another reads. */
public class CancelFlag implements CancelSignal {

    private volatile boolean cancelled;

    @Override
    public void cancel() {
        cancelled = true;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }
}
