package com.rennono.CockatielSoundsOffline;

import android.os.Handler;

/**
 * Runs an action every interval while running, on the thread that created it. Whoever starts it
 * posts task once and sets running; stop() ends it.
 */
final class Blinker {
    final Handler handler = new Handler();
    final long interval = 500L;
    boolean running;
    final Runnable task;

    Blinker(final Runnable action) {
        task = new Runnable() {
            @Override
            public void run() {
                action.run();
                if (running) {
                    handler.postDelayed(this, interval);
                }
            }
        };
    }

    void stop() {
        handler.removeCallbacks(task);
        running = false;
    }
}
