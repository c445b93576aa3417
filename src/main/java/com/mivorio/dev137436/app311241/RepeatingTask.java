package com.mivorio.dev137436.app311241;

import android.os.Handler;

/** simple class for running a runnable task and re-running it
 * over and over at a scheduled frequency
 */
public final class RepeatingTask {

    Runnable task, repeater;
    Handler handler;
    int delayMs = 500; // how often the task runs
    private boolean running;

    public RepeatingTask(final Runnable task) {
        this.task = task;
        this.repeater = new Runnable() {
            @Override
            public void run() {
                if (RepeatingTask.this.task == null)
                    return;
                RepeatingTask.this.task.run();
                // The task reposts only after it runs, so each interval counts from the end of a
                // run. delayMs is reread each cycle.
                RepeatingTask.this.handler.postDelayed(repeater, delayMs);
            }
        };
        // The task runs on the Looper of the thread that constructed this object.
        handler = new Handler();
    }

    public void start() {
        if (running)
            return;
        // The first run comes one delay after start, not immediately. Calling start again while
        // running does nothing.
        handler.postDelayed(repeater, delayMs);
        running = true;
    }

    public void stop() {
        handler.removeCallbacks(repeater);
        running = false;
    }
}
