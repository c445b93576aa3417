/*
 * Checks three small helpers on their own. ShoutcastStatus.parse reads a comma-separated status
 * body into listener counts and a song title, and returns the shared empty instance for anything
 * else. TimeFormat renders durations as m:ss or h:mm:ss, with negative input shown as zero.
 * IdGenerator.next must hand out distinct ids even when it is called from many threads at once.
 */
package com.mivorio.dev137436.app311241;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class RadioHelpersTest {
    @Test
    public void statusPageParsesItsSevenFieldsAndRejectsOtherBodies() {
        // The title contains its own comma, so only the first six commas split fields and
        // everything after the sixth one belongs to the title.
        ShoutcastStatus status = ShoutcastStatus.parse("<html><body>3,1,7,32,2,64,Ada Byte Trio - Round Trip, Take 2</body></html>");
        assertEquals(3, status.currentListeners);
        assertEquals(1, status.streamStatus);
        assertEquals(7, status.peakListeners);
        assertEquals(32, status.maxListeners);
        assertEquals(2, status.uniqueListeners);
        assertEquals(64, status.bitrate);
        assertEquals("Ada Byte Trio - Round Trip, Take 2", status.getSongTitle());

        // assertSame rather than assertEquals: every rejected body must yield the single empty()
        // instance. That covers too few fields, a body without numbers, non-numeric fields without
        // the page wrapper, and an empty string.
        assertSame(ShoutcastStatus.empty(), ShoutcastStatus.parse("<html><body>3,1,7,32</body></html>"));
        assertSame(ShoutcastStatus.empty(), ShoutcastStatus.parse("<html><body>Not found</body></html>"));
        assertSame(ShoutcastStatus.empty(), ShoutcastStatus.parse("a,b,c,d,e,f,g"));
        assertSame(ShoutcastStatus.empty(), ShoutcastStatus.parse(""));
        assertEquals("", ShoutcastStatus.empty().getSongTitle());
    }

    @Test
    public void timesReadAsMinutesSecondsOrHours() {
        assertEquals("0:00", TimeFormat.formatMillis(0));
        assertEquals("0:59", TimeFormat.formatMillis(59999));
        assertEquals("1:05", TimeFormat.formatMillis(65000));
        // 3723000 ms is 3723 s, which is 1 h 2 min 3 s; the hour part appears only once a value
        // reaches an hour.
        assertEquals("1:02:03", TimeFormat.formatMillis(3723000));
        assertEquals("0:00", TimeFormat.formatMillis(-5000));
        assertEquals("10:00", TimeFormat.formatSeconds(600));
        assertEquals("0:00", TimeFormat.formatSeconds(-1));
    }

    @Test
    public void idsAreUniqueAcrossThreads() throws InterruptedException {
        Set<Integer> ids = Collections.synchronizedSet(new HashSet<>());
        ExecutorService pool = Executors.newFixedThreadPool(4);
        // 4000 tasks run on 4 threads; a set size of 4000 afterwards means no id was handed out
        // twice.
        for (int i = 0; i < 4000; i++)
            pool.execute(() -> ids.add(IdGenerator.next()));
        pool.shutdown();
        // The result of awaitTermination is ignored; if the pool has not finished within 10 s, the
        // size check fails instead.
        pool.awaitTermination(10, TimeUnit.SECONDS);
        assertEquals(4000, ids.size());
    }
}
