/*
 * Repeats a caller's Runnable on the main looper every 500 ms. start() clears any pending tick and
 * schedules the first one a full interval later. Each tick runs the Runnable and then reposts
 * itself, and stop() removes the pending tick so the chain ends.
 */
package com.mivorio.dev897117.app1027671;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a Runnable on the main thread every half second between start() and stop().
 */
public class BlinkTimer
{
    private static final long INTERVAL_MS = 500L;

    private final Handler handler = new Handler(Looper.getMainLooper());

    private final Runnable runnable;

    private final Runnable tick = new Runnable()
    {
        @Override
        public void run()
        {
            runnable.run();
            // Reposting after the run keeps the chain going, and the gap is measured from the end
            // of each run.
            handler.postDelayed(this, INTERVAL_MS);
        }
    };

    public BlinkTimer(Runnable runnable)
    {
        this.runnable = runnable;
    }

    /** Starts the runs, or restarts them when already running. */
    public void start()
    {
        // Removing the pending tick first keeps a second start() from putting two chains on the
        // handler.
        handler.removeCallbacks(tick);
        handler.postDelayed(tick, INTERVAL_MS);
    }

    public void stop()
    {
        handler.removeCallbacks(tick);
    }
}
