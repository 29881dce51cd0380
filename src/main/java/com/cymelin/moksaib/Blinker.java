/*
 * Repeats a Runnable on the main thread every 500 ms: start() posts the first tick one interval
 * later, and each run posts itself again while running stays true.
 */
package com.cymelin.moksaib;

import android.os.Handler;
import android.os.Looper;

/** Runs a tick on the main thread every half second between start() and stop(). */
public final class Blinker {
    private static final long INTERVAL_MILLIS = 500L;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;
    private boolean running;
    private final Runnable repeater = new Runnable() {
        @Override
        public void run() {
            tick.run();
            // Read after the tick, so a stop() made inside the tick ends the chain.
            if (running) {
                handler.postDelayed(this, INTERVAL_MILLIS);
            }
        }
    };

    public Blinker(Runnable tick) {
        this.tick = tick;
    }

    public void start() {
        // The guard keeps a second start() from posting a second chain.
        if (!running) {
            running = true;
            handler.postDelayed(repeater, INTERVAL_MILLIS);
        }
    }

    public void stop() {
        running = false;
        handler.removeCallbacks(repeater);
    }
}
