/*
 * Robolectric tests of AudioCacheMap alone, without the service. They cover eviction under a
 * capacity of 2 with a removal callback, a save and load round trip through the app's files, a
 * save cancelled midway, and merging two maps. Each test uses its own file name, so no test reads
 * another's data.
 */
package com.mivorio.dev137436.app311241;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.mivorio.dev137436.app311241.CacheItem.CacheEntry;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheMapTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void evictionSkipsQueuedAndDownloadingAndDeletesTheEvictedFile() throws Exception {
        List<String> deleted = new ArrayList<>();
        // Capacity 2, with a callback that records each removed key and its ok flag as one string.
        AudioCacheMap map = new AudioCacheMap(2, (key, path, ok) -> deleted.add(key + " " + ok));
        File file = new File(app.getFilesDir(), "b.mp3");
        assertTrue(file.createNewFile());
        map.setStatus("a", CacheEntry.DOWNLOADING);
        map.setFilePath("b", file.getPath());
        map.setStatus("b", CacheEntry.DOWNLOADED);
        // The third key exceeds the capacity. "a" is DOWNLOADING and "c" is QUEUED, so "b", the
        // only DOWNLOADED entry, is evicted and its file deleted.
        map.setStatus("c", CacheEntry.QUEUED);
        assertTrue(map.hasEntry("a") && map.hasEntry("c"));
        assertFalse(map.hasEntry("b"));
        assertFalse(file.exists());
        assertEquals(List.of("b true"), deleted);
    }

    @Test
    public void saveLoadRoundTripsEveryFieldAndMissingFileThrows() throws Exception {
        AudioCacheMap map = new AudioCacheMap();
        // setEntry takes key, index and status; the PAUSED status must survive next to the
        // downloaded flag.
        map.setEntry("http://h/a.mp3", 4200, CacheEntry.PAUSED);
        map.setFilePath("http://h/a.mp3", "/cache/x/a1.mp3");
        map.setDownloaded("http://h/a.mp3", true);
        map.setStatus("http://h/b.ogg", CacheEntry.ERROR);
        map.save(app, "rt.dat", new CancelSignalImpl());

        AudioCacheMap loaded = new AudioCacheMap();
        loaded.load(app, "rt.dat", new CancelSignalImpl());
        CacheItem item = loaded.getCacheItem("http://h/a.mp3");
        assertEquals(4200, loaded.getIndex("http://h/a.mp3"));
        assertTrue(item.cached && loaded.isCached("http://h/a.mp3"));
        assertEquals(CacheEntry.PAUSED, item.status);
        // fileName keeps only the last part of the path, while getFilePath returns the full path
        // that was set.
        assertEquals("a1.mp3", item.fileName);
        assertEquals("/cache/x/a1.mp3", loaded.getFilePath("http://h/a.mp3"));
        assertEquals(CacheEntry.ERROR, loaded.getEntry("http://h/b.ogg"));
        // A key that got only a status has index -1 and is not cached.
        assertEquals(-1, loaded.getIndex("http://h/b.ogg"));
        assertFalse(loaded.isCached("http://h/b.ogg"));

        try {
            // The AssertionError is reached only if load returns normally for a missing file.
            loaded.load(app, "missing.dat", new CancelSignalImpl());
            throw new AssertionError("no FileNotFoundException");
        } catch (FileNotFoundException expected) {
        }
    }

    @Test
    public void cancelDuringSaveLeavesTheOldFileIntact() throws Exception {
        AudioCacheMap map = new AudioCacheMap();
        map.setEntry("k1", 1, CacheEntry.PAUSED);
        map.setEntry("k2", 1, CacheEntry.PAUSED);
        map.save(app, "cs.dat", new CancelSignalImpl());
        map.setIndex("k1", 2);
        // Cancelled after the first record was written.
        map.save(app, "cs.dat", new CancelSignal() {
            int calls;

            @Override
            public void cancel() {
            }

            @Override
            public boolean isCancelled() {
                // False on the first check and true from the second on, so one record is written
                // before the save stops.
                return ++calls > 1;
            }
        });
        AudioCacheMap loaded = new AudioCacheMap();
        // load accepts a null cancel signal.
        loaded.load(app, "cs.dat", null);
        // k1 keeps index 1 from the first save, so the cancelled save replaced nothing, and its
        // temporary file is gone.
        assertEquals(1, loaded.getIndex("k1"));
        assertEquals(1, loaded.getIndex("k2"));
        assertFalse(app.getFileStreamPath("cs.dat.tmp").exists());
    }

    @Test
    public void mergeFromLetsTheOtherMapWin() {
        AudioCacheMap map = new AudioCacheMap();
        map.setEntry("both", 1, CacheEntry.PAUSED);
        map.setEntry("mine", 5, CacheEntry.STOPPED);
        AudioCacheMap other = new AudioCacheMap();
        other.setEntry("both", 2, CacheEntry.PLAYING);
        other.setDownloaded("theirs", true);
        // For shared keys the other map's index and status win; keys only in this map stay, and
        // keys only in the other are added.
        map.mergeFrom(other);
        assertEquals(2, map.getIndex("both"));
        assertEquals(CacheEntry.PLAYING, map.getEntry("both"));
        assertEquals(5, map.getIndex("mine"));
        assertTrue(map.isCached("theirs"));
    }
}
