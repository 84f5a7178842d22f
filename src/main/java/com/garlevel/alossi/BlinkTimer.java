/*
 * A self-reposting Runnable on the main looper calls the given runnable, then schedules itself
 * INTERVAL_MILLIS later, until stop() clears running and removes it.
 */
package com.garlevel.alossi;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a Runnable on the main thread about twice a second between start() and stop(). A second
 * start() while running does not schedule it twice.
 */
public class BlinkTimer {
    private static final long INTERVAL_MILLIS = 500L;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable runnable;
    private boolean running;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            // Checked so a tick that still runs after stop() neither calls the runnable nor
            // reposts.
            if (running) {
                runnable.run();
                handler.postDelayed(this, INTERVAL_MILLIS);
            }
        }
    };

    public BlinkTimer(Runnable runnable) {
        this.runnable = runnable;
    }

    public void start() {
        if (!running) {
            running = true;
            // The first run comes one interval after start, not at once.
            handler.postDelayed(tick, INTERVAL_MILLIS);
        }
    }

    public void stop() {
        running = false;
        handler.removeCallbacks(tick);
    }
}
