/*
 * Drives AudioCacheService, AudioCacheSaver and AudioCacheUpdater under Robolectric through their
 * intents and the bound instance. A JDK HttpServer on a free local port serves the audio, and
 * every local broadcast with the listed actions is collected in received. Tests step or run the
 * main looper through host until a broadcast or state appears, with time limits. tearDown releases
 * the latch before destroying every service, so no server thread stays blocked.
 */
package com.mivorio.dev137436.app311241;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.mivorio.dev137436.app311241.CacheItem.CacheEntry;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The cache jobs, run through AudioCacheService's intents and binder against a local HTTP server. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Prefix of every action and extra key the services use.
     */
    private static final String P = "com.mivorio.dev137436.app311241.";
    /**
     * All zero bytes; only the length matters, as the Content-Length and the expected file size.
     */
    private static final byte[] BODY = new byte[100_000];

    private Host host;
    private AudioCacheService acs;
    private HttpServer server;
    /**
     * Counts requests so a test can prove that a cached item is not fetched again.
     */
    private final AtomicInteger hits = new AtomicInteger();
    /**
     * Volatile because the server thread writes it and the test thread reads it.
     */
    private volatile String accept;
    /** Responses under /slow/ stop after 20000 bytes until this is released. */
    private final CountDownLatch release = new CountDownLatch(1);
    private List<Intent> received;

    @Before
    public void setUp() throws Exception {
        host = new Host();
        NetworkState.init(host.app); // done by the screens' onCreate
        // Port 0 picks a free port; a cached thread pool lets a response blocked on the latch run
        // alongside other requests.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", exchange -> {
            hits.incrementAndGet();
            accept = exchange.getRequestHeaders().getFirst("Accept");
            String path = exchange.getRequestURI().getPath();
            // 404 with length -1 sends no body, to test the service's HTTP error path.
            if (path.startsWith("/missing")) {
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
                return;
            }
            // .html paths are served as text/html, so the service's rejection of a non-audio
            // answer can be checked.
            exchange.getResponseHeaders().set("Content-Type", path.endsWith(".html") ? "text/html" : "audio/mpeg");
            exchange.sendResponseHeaders(200, BODY.length);
            try (OutputStream out = exchange.getResponseBody()) {
                // Other paths send the whole body before the wait. Because the length is
                // announced, the client can finish reading while the exchange stays open, and the
                // wait only delays the close.
                int first = path.startsWith("/slow/") ? 20000 : BODY.length;
                out.write(BODY, 0, first);
                out.flush();
                // Bounded at 20 seconds, so a test that never releases does not hang the server
                // threads forever.
                release.await(20, TimeUnit.SECONDS);
                out.write(BODY, first, BODY.length - first);
            } catch (Exception e) {
                // the client went away
            }
            exchange.close();
        });
        server.start();
        List<String> actions = new ArrayList<>();
        // The service's own broadcasts, followed by those of the saver and updater, under both
        // their prefixes.
        for (String a : new String[]{"STATUS_CHANGE", "DOWNLOADED", "ALREADY_IN_CACHE", "ERROR", "DELETED", "LOADED", "SAVED"})
            actions.add(P + "AudioCache.broadcast." + a);
        for (String a : new String[]{"SAVED", "CANCELLED", "ERROR"}) {
            actions.add(P + "AudioCacheSaver.broadcast." + a);
            actions.add(P + "AudioCacheUpdater.broadcast." + a);
        }
        received = host.listen(actions.toArray(new String[0]));
        // Started and bound as the screens do it.
        Intent start = startIntent("AudioCache.action.START", AudioCacheService.class);
        // Started and then bound with the same intent, so the service runs as a started service
        // and acs gets the instance through ServiceBinder.
        host.app.startService(start);
        host.app.bindService(start, new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                acs = (AudioCacheService) ((ServiceBinder<?>) binder).serviceReference.get();
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        }, Context.BIND_AUTO_CREATE);
        // One looper step delivers the bind callback, so acs is set before a test body runs.
        host.step();
    }

    @After
    public void tearDown() {
        // Released first, so handlers waiting on it finish before the server stops.
        release.countDown();
        // Iterates over a copy because removing from the map while iterating its key set would
        // fail.
        for (Class<?> cls : new ArrayList<>(host.services.keySet()))
            host.services.remove(cls).destroy();
        server.stop(0);
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /** The broadcast action (after its prefix) whose extra key (after its prefix) has value, or null. */
    private Intent got(String action, String key, String value) {
        // With a null key only the action must match; otherwise the extra named key must equal
        // value.
        for (Intent i : received)
            if ((P + action).equals(i.getAction()) && (key == null || value.equals(i.getStringExtra(P + "extra." + key))))
                return i;
        return null;
    }

    private List<String> statuses(String uri) {
        List<String> list = new ArrayList<>();
        // Consecutive repeats of a status are collapsed: QUEUED, DOWNLOADING, DOWNLOADING,
        // DOWNLOADED give three items.
        for (Intent i : received)
            if (uri.equals(i.getStringExtra(P + "extra.FILE")) && (P + "AudioCache.broadcast.STATUS_CHANGE").equals(i.getAction())
                    && (list.isEmpty() || !list.get(list.size() - 1).equals(i.getStringExtra(P + "extra.STATUS"))))
                list.add(i.getStringExtra(P + "extra.STATUS"));
        return list;
    }

    private Notification progressNotification() {
        NotificationManager nm = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification n = shadowOf(nm).getNotification(R.id.audio_download_notification);
        // A notification counts only once its progress is above 0, i.e. bytes have arrived.
        return n != null && n.extras.getInt(Notification.EXTRA_PROGRESS) > 0 ? n : null;
    }

    private Intent startIntent(String action, Class<? extends Service> cls) {
        return new Intent(P + action, null, host.app, cls);
    }

    @Test
    public void downloadAutoplaysOnceThenAnswersAlreadyInCache() {
        String uri = url("/slow/ep1.mp3");
        PendingIntent play = PendingIntent.getBroadcast(host.app, 1, new Intent("test.PLAY"), PendingIntent.FLAG_IMMUTABLE);
        Intent download = startIntent("AudioCache.action.DOWNLOAD", AudioCacheService.class)
                .putExtra(P + "extra.FROM_URI", uri)
                .putExtra(P + "extra.AUTOPLAY", true)
                .putExtra(P + "extra.AUTOPLAY_INTENT", play);
        host.app.startService(download);
        // The second start comes while the first is pending; hits staying 1 below proves only one
        // request was made.
        host.app.startService(download); // while pending: not repeated
        // For a slow path, progress above 0 means the first 20000 bytes arrived while the rest is
        // held back.
        assertTrue(host.runUntil(() -> progressNotification() != null, 10000));
        // The progress maximum comes from the Content-Length of 100000.
        assertEquals(BODY.length, progressNotification().extras.getInt(Notification.EXTRA_PROGRESS_MAX));
        assertEquals(CacheEntry.DOWNLOADING, acs.getEntry(uri));
        assertTrue(new File(acs.getTempPath(uri)).exists());
        // Lets the rest of the body through so the download can finish.
        release.countDown();
        assertTrue(host.runUntil(() -> got("AudioCache.broadcast.DOWNLOADED", "FROM_URI", uri) != null, 10000));
        assertEquals(List.of("QUEUED", "DOWNLOADING", "DOWNLOADED"), statuses(uri));
        assertEquals(BODY.length, new File(acs.getFilePath(uri)).length());
        assertTrue(acs.isCached(uri));
        assertEquals(1, hits.get());
        // The service asks for any audio type in its Accept header.
        assertEquals("audio/*", accept);
        // The autoplay PendingIntent was sent once the download ended.
        assertTrue(shadowOf(host.app).getBroadcastIntents().stream().anyMatch(i -> "test.PLAY".equals(i.getAction())));

        // A second download of a cached uri still returns true but makes no request:
        // ALREADY_IN_CACHE is sent, the status becomes READY and hits stays 1.
        assertTrue(acs.download(uri, false));
        host.run(300);
        assertTrue(got("AudioCache.broadcast.ALREADY_IN_CACHE", "FROM_URI", uri) != null);
        assertEquals(CacheEntry.READY, acs.getEntry(uri));
        assertEquals(1, hits.get());
        assertTrue(shadowOf(acs).isForegroundStopped()); // no download runs, so no download notification
    }

    @Test
    public void cancelRunningDownloadRemovesThePartialFile() {
        String uri = url("/slow/ep2.mp3");
        assertTrue(acs.download(uri, false));
        assertTrue(host.runUntil(() -> progressNotification() != null, 10000));
        File part = new File(acs.getTempPath(uri));
        assertTrue(part.exists());
        // Cancelled while the server is still holding the body; the step lets the cancel be
        // handled before the rest is released.
        acs.cancelDownload(uri);
        host.step();
        release.countDown();
        // CANCELLED must win even though the server then sends the rest of the body.
        assertTrue(host.runUntil(() -> acs.getEntry(uri) == CacheEntry.CANCELLED, 10000));
        // Neither the partial temp file nor a final file remains after the cancel.
        assertFalse(part.exists());
        assertFalse(new File(acs.getFilePath(uri)).exists());
        assertFalse(acs.isCached(uri));
    }

    @Test
    public void htmlAnswerOrHttpErrorEndsInErrorWithMessage() {
        String html = url("/page.html"), missing = url("/missing.mp3");
        acs.download(html, false);
        acs.download(missing, false);
        // Both downloads run at once, and each must end in ERROR.
        assertTrue(host.runUntil(() -> acs.getEntry(html) == CacheEntry.ERROR && acs.getEntry(missing) == CacheEntry.ERROR, 10000));
        String messages = "";
        for (Intent i : received)
            if ((P + "AudioCache.broadcast.ERROR").equals(i.getAction()))
                messages += i.getStringExtra(P + "extra.ERROR_MESSAGE") + "\n";
        // All error messages are joined and used as the assertion text, so a failure shows what
        // was received.
        assertTrue(messages, messages.contains("text/html") && messages.contains("404"));
        assertFalse(new File(acs.getFilePath(html)).exists() || new File(acs.getTempPath(html)).exists());
        assertFalse(acs.isCached(missing));
    }

    @Test
    public void deleteDownloadedFile() {
        String uri = url("/ep4.mp3");
        acs.download(uri, false);
        assertTrue(host.runUntil(() -> acs.isCached(uri), 10000));
        File file = new File(acs.getFilePath(uri));
        assertTrue(file.exists());
        host.app.startService(startIntent("AudioCache.action.DELETE", AudioCacheService.class).putExtra(P + "extra.FROM_URI", uri));
        assertTrue(host.runUntil(() -> got("AudioCache.broadcast.DELETED", "FROM_URI", uri) != null, 10000));
        assertFalse(file.exists());
        assertFalse(acs.isCached(uri));
        assertEquals(CacheEntry.READY, acs.getEntry(uri));
    }

    @Test
    public void switchToSavesTheCurrentFileAndLoadsTheOther() throws Exception {
        AudioCacheMap other = new AudioCacheMap();
        other.setEntry("http://h/o.mp3", 4200, CacheEntry.PAUSED);
        other.save(host.app, "sw_other.dat", new CancelSignalImpl());
        // The first switch names a file that does not exist yet, which the service reports with an
        // ERROR broadcast.
        acs.switchTo("sw_first.dat");
        assertTrue(host.runUntil(() -> got("AudioCache.broadcast.ERROR", null, null) != null, 10000)); // no such file yet
        acs.setEntry("http://h/f.mp3", 1000, CacheEntry.STOPPED);
        // The switch saves the current map under the previous name before loading the new one, so
        // f.mp3 ends up in sw_first.dat only.
        acs.switchTo("sw_other.dat");
        assertTrue(host.runUntil(() -> got("AudioCache.broadcast.LOADED", "FILENAME", "sw_other.dat") != null
                && got("AudioCache.broadcast.SAVED", "FILENAME", "sw_first.dat") != null, 10000));
        assertEquals(4200, acs.getIndex("http://h/o.mp3"));
        assertEquals(CacheEntry.PAUSED, acs.getEntry("http://h/o.mp3"));
        // f.mp3 is gone from the service's map after the switch, so its index reads -1.
        assertEquals(-1, acs.getIndex("http://h/f.mp3"));
        AudioCacheMap first = new AudioCacheMap();
        first.load(host.app, "sw_first.dat", null);
        assertEquals(1000, first.getIndex("http://h/f.mp3"));
    }

    @Test
    public void mergeFileMergesOnceAndDeletesIt() throws Exception {
        AudioCacheMap legacy = new AudioCacheMap();
        legacy.setEntry("http://h/l.mp3", 777, CacheEntry.PAUSED);
        legacy.save(host.app, "mg_legacy.dat", new CancelSignalImpl());
        // Queued before switchTo; the merge is reported as LOADED with the legacy file name, and
        // the file is deleted afterwards.
        acs.mergeFile("mg_legacy.dat");
        acs.switchTo("mg_main.dat");
        assertTrue(host.runUntil(() -> got("AudioCache.broadcast.LOADED", "FILENAME", "mg_legacy.dat") != null
                && !host.app.getFileStreamPath("mg_legacy.dat").exists(), 10000));
        assertEquals(777, acs.getIndex("http://h/l.mp3"));
        // Lets pending work settle before the second call.
        host.step();
        acs.mergeFile("mg_legacy.dat");
        // With the legacy file gone, a second mergeFile starts no service at all.
        assertNull(shadowOf(host.app).peekNextStartedService());
    }

    @Test
    public void requestSaveWritesOnlyWhenSomethingChanged() {
        acs.switchTo("rs.dat");
        assertTrue(host.runUntil(() -> got("AudioCache.broadcast.ERROR", null, null) != null, 10000)); // no such file yet
        // Nothing has changed since the failed load, so this request must not create rs.dat.
        AudioCacheService.requestSave(host.app, acs);
        host.run(300);
        assertFalse(host.app.getFileStreamPath("rs.dat").exists());
        acs.setEntry("http://h/r.mp3", 5, CacheEntry.PAUSED);
        // After one entry changes, the same request writes the file and sends SAVED.
        AudioCacheService.requestSave(host.app, acs);
        assertTrue(host.runUntil(() -> got("AudioCache.broadcast.SAVED", "FILENAME", "rs.dat") != null, 10000));
        assertTrue(host.app.getFileStreamPath("rs.dat").exists());
        received.clear();
        // Both paths, the direct call and the SAVE_CACHE intent with a null service, must skip
        // writing when nothing changed since the last save.
        AudioCacheService.requestSave(host.app, acs);
        AudioCacheService.requestSave(host.app, null); // through the SAVE_CACHE intent
        host.run(300);
        assertNull(got("AudioCache.broadcast.SAVED", null, null));
    }

    /** Waits until the IntentService's worker has its cancel signal, i.e. is saving or loading. */
    private void awaitWorking(Class<? extends Service> cls) throws Exception {
        // Reads the worker's private cancelSignal by reflection; it is non-null only while a save
        // or load runs.
        java.lang.reflect.Field field = cls.getDeclaredField("cancelSignal");
        field.setAccessible(true);
        Service service = host.service(cls, null);
        long end = System.currentTimeMillis() + 10000;
        // Busy wait of at most 10 seconds; on timeout the test goes on and fails later on the
        // missing broadcast.
        while (field.get(service) == null && System.currentTimeMillis() < end)
            Thread.sleep(1);
    }

    @Test
    public void saverAndUpdaterReportSavedCancelledError() throws Exception {
        AudioCacheMap map = new AudioCacheMap();
        map.setEntry("http://h/s.mp3", 3, CacheEntry.PAUSED);
        // Registering the map under "sv.dat" lets the saver find it by file name; "sv_nomap.dat"
        // has no map, so its save must report ERROR.
        AudioCacheService.registerCache("sv.dat", map);
        host.app.startService(new Intent(host.app, AudioCacheSaver.class).putExtra(P + "extra.FILENAME", "sv.dat"));
        host.app.startService(new Intent(host.app, AudioCacheSaver.class).putExtra(P + "extra.FILENAME", "sv_nomap.dat"));
        assertTrue(host.runUntil(() -> got("AudioCacheSaver.broadcast.SAVED", "FILENAME", "sv.dat") != null
                && got("AudioCacheSaver.broadcast.ERROR", "FILENAME", "sv_nomap.dat") != null, 10000));
        // Cancel while the saver waits for the map's lock: the service ends at once, the save reports CANCELLED.
        synchronized (map) {
            // The test thread holds the map's monitor, so the saver's worker blocks on the map's
            // lock and the cancel arrives while it waits.
            host.app.startService(new Intent(host.app, AudioCacheSaver.class).putExtra(P + "extra.FILENAME", "sv.dat"));
            host.step();
            awaitWorking(AudioCacheSaver.class);
            // The CANCEL intent names the same file as the blocked save.
            host.app.startService(startIntent("AudioCacheSaver.action.CANCEL", AudioCacheSaver.class).putExtra(P + "extra.FILENAME", "sv.dat"));
            host.step();
        }
        // CANCELLED comes only after the test releases the monitor.
        assertTrue(host.runUntil(() -> got("AudioCacheSaver.broadcast.CANCELLED", "FILENAME", "sv.dat") != null, 10000));

        Intent setDownloaded = startIntent("AudioCacheUpdater.action.SET_DOWNLOADED", AudioCacheUpdater.class)
                .putExtra(P + "extra.AUDIO_CACHE_FILENAME", "up.dat")
                .putExtra(P + "extra.KEY", "http://h/u.mp3")
                .putExtra(P + "extra.PATH", "/cache/u.mp3");
        host.app.startService(setDownloaded);
        // A copy of the intent with another file name and no KEY extra, which the updater must
        // answer with ERROR.
        Intent noKey = new Intent(setDownloaded).putExtra(P + "extra.AUDIO_CACHE_FILENAME", "up_nokey.dat");
        noKey.removeExtra(P + "extra.KEY");
        host.app.startService(noKey);
        assertTrue(host.runUntil(() -> got("AudioCacheUpdater.broadcast.SAVED", "AUDIO_CACHE_FILENAME", "up.dat") != null
                && got("AudioCacheUpdater.broadcast.ERROR", "AUDIO_CACHE_FILENAME", "up_nokey.dat") != null, 10000));
        AudioCacheMap up = new AudioCacheMap();
        up.load(host.app, "up.dat", null);
        assertTrue(up.isCached("http://h/u.mp3"));
        assertEquals(CacheEntry.DOWNLOADED, up.getEntry("http://h/u.mp3"));
        assertEquals("/cache/u.mp3", up.getFilePath("http://h/u.mp3"));
        // Cancel while the updater loads a large file: the service ends at once and the file is not updated.
        AudioCacheMap big = new AudioCacheMap(300_000, null);
        // Capacity 300000 keeps all 200000 entries from eviction, and the null callback means no
        // removal is reported; a file this large gives time to cancel during the load.
        for (int i = 0; i < 200_000; i++)
            big.setIndex("http://h/big/" + i, i);
        big.save(host.app, "up_big.dat", null);
        // Same SET_DOWNLOADED request, now aimed at the large file.
        host.app.startService(new Intent(setDownloaded).putExtra(P + "extra.AUDIO_CACHE_FILENAME", "up_big.dat"));
        host.step();
        awaitWorking(AudioCacheUpdater.class);
        host.app.startService(startIntent("AudioCacheUpdater.action.CANCEL", AudioCacheUpdater.class));
        host.step();
        assertTrue(host.runUntil(() -> got("AudioCacheUpdater.broadcast.CANCELLED", "AUDIO_CACHE_FILENAME", "up_big.dat") != null, 20000));
        big.load(host.app, "up_big.dat", null);
        // Reloading the large file shows the cancelled update never wrote u.mp3 into it.
        assertFalse(big.hasEntry("http://h/u.mp3"));
    }
}
