/*
 * Drives a RepeatingTask on Robolectric's paused main looper, whose clock only moves when idleFor
 * is called. The test shows that the first run comes one 500 ms delay after start, that later runs
 * follow every 500 ms, and that stop() cancels whatever is still pending.
 */
package com.mivorio.dev137436.app311241;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RepeatingTaskTest {
    @Test
    public void firstRunOneDelayAfterStartThenRepeatsUntilStopped() {
        AtomicInteger runs = new AtomicInteger();
        RepeatingTask task = new RepeatingTask(runs::incrementAndGet);
        task.start();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(499));
        assertEquals(0, runs.get());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        assertEquals(1, runs.get());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        // From the run at 500 ms, another 1000 ms adds the runs at 1000 and 1500 ms, giving 3 in
        // total.
        assertEquals(3, runs.get());
        task.stop();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        assertEquals(3, runs.get());
    }
}
