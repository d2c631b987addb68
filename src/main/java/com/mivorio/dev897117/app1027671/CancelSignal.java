/*
 * Lets a caller ask a worker to stop; the worker polls isCancelled().
 */
package com.mivorio.dev897117.app1027671;

/** A request to stop a running load, save or transfer, checked by the worker doing it. */
public interface CancelSignal {

    void cancel();

    boolean isCancelled();
}
