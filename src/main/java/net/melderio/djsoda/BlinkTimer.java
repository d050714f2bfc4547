package net.melderio.djsoda;

import android.os.Handler;

/**
 * Runs a task every interval milliseconds on the main thread while running is set. Its runnable
 * runs the task and posts itself again.
 */
public class BlinkTimer {

    public final Handler handler = new Handler();
    public final long interval = 500L;
    public final Runnable runnable;
    public boolean running;

    public BlinkTimer(final Runnable task) {
        runnable = new Runnable() {
            @Override
            public void run() {
                if (running) {
                    task.run();
                    handler.postDelayed(this, interval);
                }
            }
        };
    }

    public void stop() {
        running = false;
        handler.removeCallbacks(runnable);
    }
}
