package com.Pelbero.sansinternet;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a tick on the main thread every half second while started, for example to blink the time
 * label of paused playback.
 */
final class BlinkTimer {
    private static final long INTERVAL_MILLIS = 500;

    /**
     * The main looper runs the tick on the main thread, whichever thread built the timer.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;
    private final Runnable loop = new Runnable() {
        @Override
        public void run() {
            // Each tick runs before the next one is posted. The first tick comes half a second
            // after start.
            tick.run();
            handler.postDelayed(this, INTERVAL_MILLIS);
        }
    };

    BlinkTimer(Runnable tick) {
        this.tick = tick;
    }

    /** Starts ticking; a second start restarts the interval instead of adding a second loop. */
    void start() {
        handler.removeCallbacks(loop);
        handler.postDelayed(loop, INTERVAL_MILLIS);
    }

    void stop() {
        // Calling stop when the timer is not running does nothing.
        handler.removeCallbacks(loop);
    }
}
