/*
 * Drives the podcast and radio playlist managers through startService intents under Robolectric
 * and checks the broadcasts they send back. setUp registers one Host listener for the five result
 * broadcasts of both managers, and the matching intents collect in received. await pumps Host
 * until a wanted action arrives, then removes it, so one test can wait for the same action several
 * times. The expand tests serve FEED from a local HttpServer on the port the app's podcast
 * resource arrays point at, then check the current playlist, the stored status and the saved file.
 */
package com.mivorio.dev137436.app311241;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;
import android.content.Intent;

import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The two playlist managers' jobs through their own intents. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * P and R_ prefix each manager's actions and broadcasts, as prefix + "action." or "broadcast."
     * + name; both managers share the X prefix for extras.
     */
    private static final String P = "com.mivorio.dev137436.app311241.Podcast6945.PlaylistManager.";
    private static final String R_ = "com.mivorio.dev137436.app311241.Radio64555.PlaylistManager.";
    private static final String X = "com.mivorio.dev137436.app311241.PlaylistManager.extra.";
    /**
     * The part before the slash becomes the playlist's folder, which the expand test later checks
     * as "Podcast6945".
     */
    private static final String ID = "Podcast6945/podcast_playlist_0";
    /**
     * Three items: an audio episode with full metadata and a duration of 01:02:03, a video clip,
     * and an audio episode with a plain 90 as its duration. The expand test expects only the two
     * audio items to be kept, in feed order.
     */
    private static final String FEED = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
            + "<rss version=\"2.0\" xmlns:itunes=\"http://www.itunes.com/dtds/podcast-1.0.dtd\"><channel>"
            + "<title>Loopback Sessions</title><image><title>logo</title></image>"
            + "<item><title>Episode 2</title><description>Second</description>"
            + "<pubDate>Tue, 02 Jan 2024 10:00:00 GMT</pubDate><itunes:author>Ann</itunes:author>"
            + "<enclosure url=\"http://127.0.0.1:18089/ep2.mp3\" type=\"audio/mpeg\" length=\"1\"/>"
            + "<itunes:duration>01:02:03</itunes:duration></item>"
            + "<item><title>Clip</title><enclosure url=\"http://127.0.0.1:18089/v.mp4\" type=\"video/mp4\"/></item>"
            + "<item><title>Episode 1</title><enclosure url=\"http://127.0.0.1:18089/ep1.mp3\" type=\"audio/mpeg\"/>"
            + "<itunes:duration>90</itunes:duration></item></channel></rss>";

    private final Application app = RuntimeEnvironment.getApplication();
    private List<Intent> received;
    private Host host;

    @Before
    public void setUp() {
        host = new Host();
        List<String> actions = new ArrayList<>();
        // Both prefixes go into one list, so any test can wait for either manager's results. find
        // can also check that a broadcast never arrived.
        for (String prefix : new String[]{P, R_}) {
            for (String b : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"})
                actions.add(prefix + "broadcast." + b);
        }
        // Host appends to received as broadcasts arrive, and find and await read that list.
        received = host.listen(actions.toArray(new String[0]));
    }

    /**
     * Returns the first collected intent with exactly this action, or null, and leaves it in the
     * list.
     */
    private Intent find(String action) {
        for (Intent intent : received) {
            if (action.equals(intent.getAction()))
                return intent;
        }
        return null;
    }

    private Intent await(String action) {
        // If the action never arrives before the 20000 limit, find returns null and the caller's
        // getStringExtra throws, which fails the test.
        host.runUntil(() -> find(action) != null, 20000);
        Intent intent = find(action);
        // Removal matters because the load test waits for PLAYLIST_NOT_LOADED several times.
        // Without it, the second wait would return the earlier intent at once.
        received.remove(intent);
        return intent;
    }

    /** The podcast feed the app's resource arrays name, served on the stand-in server's port. */
    private static HttpServer serveFeed(HttpHandler handler) throws Exception {
        // Host.resourceServer supplies the server bound to the port named by the feed URL in the
        // resource arrays. This helper only adds the /podcast.xml context and starts it.
        HttpServer server = Host.resourceServer();
        server.createContext("/podcast.xml", handler);
        server.start();
        return server;
    }

    /**
     * Declares the exact body length before writing, then closes the exchange so the client sees a
     * complete response.
     */
    private static final HttpHandler SEND_FEED = exchange -> {
        byte[] body = FEED.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    };

    /**
     * The current playlist is set to an empty template carrying ID before EXPAND, because the
     * manager expands the current playlist and reports its id. The four resource array ids tell it
     * which files and track types to read.
     */
    private Intent expandIntent() {
        Playlist.Builder template = new Playlist.Builder(app);
        template.id = ID;
        Podcast6945_PlaylistManager.setCurrentPlaylist(template.build());
        Intent intent = new Intent(P + "action.EXPAND", null, app, Podcast6945_PlaylistManager.class);
        intent.putExtra(X + "FILES_RES_ID", R.array.Podcast6945_track_files);
        intent.putExtra(X + "TITLES_RES_ID", R.array.Podcast6945_track_titles);
        intent.putExtra(X + "DESCRIPTIONS_RES_ID", R.array.Podcast6945_track_descriptions);
        intent.putExtra(X + "TRACK_TYPES_RES_ID", R.array.Podcast6945_track_types);
        return intent;
    }

    @Test
    public void loadAnswersLoadedOrNotLoadedWithStatus() throws Exception {
        // Writes a one-track playlist first, so the first load finds a fresh file and reports
        // PLAYLIST_LOADED.
        new Playlist.PlaylistLoader(PlaylistTest.playlist(ID, "http://h/1.mp3")).save(app, "Podcast6945_playlist.json");
        app.startService(Podcast6945_PlaylistManager.createLoadIntent(app, "Podcast6945_playlist.json"));
        assertEquals(ID, await(P + "broadcast.PLAYLIST_LOADED").getStringExtra(X + "PLAYLIST_ID"));
        assertEquals(PlaylistStatus.FRESH, Podcast6945_PlaylistManager.readStatus(app));
        assertEquals("http://h/1.mp3", Podcast6945_PlaylistManager.getCurrentPlaylist().getUri(0));

        // The 20 sleep makes the file older than the 5 maximum age set below, so the load answers
        // STALE instead of loading.
        Thread.sleep(20);
        Intent load = Podcast6945_PlaylistManager.createLoadIntent(app, "Podcast6945_playlist.json");
        load.putExtra(X + "MAX_AGE_MILLISECS", 5L);
        app.startService(load);
        assertEquals("STALE", await(P + "broadcast.PLAYLIST_NOT_LOADED").getStringExtra(X + "STATUS"));
        assertEquals(PlaylistStatus.STALE, Podcast6945_PlaylistManager.readStatus(app));

        // A lone "{" is malformed JSON, so the manager answers ERROR_LOADING rather than
        // NOT_FOUND.
        java.nio.file.Files.write(app.getFileStreamPath("Podcast6945_playlist.json").toPath(), "{".getBytes());
        app.startService(Podcast6945_PlaylistManager.createLoadIntent(app, "Podcast6945_playlist.json"));
        assertEquals("ERROR_LOADING", await(P + "broadcast.PLAYLIST_NOT_LOADED").getStringExtra(X + "STATUS"));
        assertEquals(PlaylistStatus.ERROR_LOADING, Podcast6945_PlaylistManager.readStatus(app));

        // No radio file has been written in this test yet, so the first radio load reports
        // NOT_FOUND.
        app.startService(Radio64555_PlaylistManager.createLoadIntent(app, "Radio64555_playlist.json"));
        assertEquals("NOT_FOUND", await(R_ + "broadcast.PLAYLIST_NOT_LOADED").getStringExtra(X + "STATUS"));
        assertEquals(PlaylistStatus.NOT_FOUND, Radio64555_PlaylistManager.readStatus(app));
        java.nio.file.Files.write(app.getFileStreamPath("Radio64555_playlist.json").toPath(), "{".getBytes());
        app.startService(Radio64555_PlaylistManager.createLoadIntent(app, "Radio64555_playlist.json"));
        assertEquals("ERROR_LOADING", await(R_ + "broadcast.PLAYLIST_NOT_LOADED").getStringExtra(X + "STATUS"));
        assertEquals(PlaylistStatus.ERROR_LOADING, Radio64555_PlaylistManager.readStatus(app));
    }

    @Test
    public void expandFetchesTheFeedOfTheResourceArraysAndSaves() throws Exception {
        HttpServer server = serveFeed(SEND_FEED);
        try {
            Intent expand = expandIntent();
            // FILENAME together with SAVE_AFTER_EXPANDING makes the manager follow
            // PLAYLIST_EXPANDED with PLAYLIST_SAVED, and the two are awaited in that order.
            expand.putExtra(X + "FILENAME", "Podcast6945_playlist.json");
            expand.putExtra(X + "SAVE_AFTER_EXPANDING", true);
            app.startService(expand);
            assertEquals(ID, await(P + "broadcast.PLAYLIST_EXPANDED").getStringExtra(X + "PLAYLIST_ID"));
            await(P + "broadcast.PLAYLIST_SAVED");
            // the audio service has the expanded list: a PLAY naming its id plays its track
            app.startService(new Intent("com.mivorio.dev137436.app311241.audio.action.PLAY", null, app, AudioService.class)
                    .putExtra("com.mivorio.dev137436.app311241.extra.PLAYLIST_ID", ID)
                    .putExtra("com.mivorio.dev137436.app311241.extra.TRACK_INDEX", 1));
            // Gives AudioService time to handle PLAY before its current item is read.
            host.run(300);
            // Index 1 is Episode 1 because the video clip between the two episodes was dropped.
            assertEquals("http://127.0.0.1:18089/ep1.mp3", host.service(AudioService.class, null).getCurrentItem().uri);
        } finally {
            // Stopping in finally frees the fixed port for later tests even when an assertion
            // fails.
            server.stop(0);
        }
        assertEquals(PlaylistStatus.SAVED, Podcast6945_PlaylistManager.readStatus(app));
        Playlist p = Podcast6945_PlaylistManager.getCurrentPlaylist();
        assertEquals(2, p.size());
        AudioItem e2 = p.getItem(0);
        // The duration 3723 comes from 1*3600 + 2*60 + 3. The album comes from the channel title,
        // not the image title. An audio/mpeg enclosure gives type FILE.
        assertEquals("http://127.0.0.1:18089/ep2.mp3|Episode 2|Second|Tue, 02 Jan 2024 10:00:00 GMT|3723|Ann|Loopback Sessions|FILE",
                e2.uri + "|" + e2.title + "|" + e2.description + "|" + e2.date + "|" + e2.duration + "|" + e2.artist
                        + "|" + e2.album + "|" + e2.type);
        assertEquals(90, p.getItem(1).duration);
        assertEquals("Podcast6945", p.folder);
        // Reloads the file the manager wrote and compares it with the in-memory list, proving the
        // save happened after expansion.
        Playlist.PlaylistLoader saved = new Playlist.PlaylistLoader();
        saved.load(app, "Podcast6945_playlist.json");
        assertEquals(true, saved.getPlaylist(app).isEqualTo(p));
    }

    @Test
    public void saveWritesTheCurrentPlaylist() throws Exception {
        Playlist p = PlaylistTest.playlist("Radio64555/radio_playlist_2", "http://h/s1", "http://h/s2");
        // SAVE writes whichever playlist is current, so it must be set before the intent is sent.
        Radio64555_PlaylistManager.setCurrentPlaylist(p);
        Intent save = new Intent(R_ + "action.SAVE", null, app, Radio64555_PlaylistManager.class);
        save.putExtra(X + "FILENAME", "Radio64555_playlist.json");
        app.startService(save);
        assertEquals("Radio64555_playlist.json", await(R_ + "broadcast.PLAYLIST_SAVED").getStringExtra(X + "FILENAME"));
        assertEquals(PlaylistStatus.SAVED, Radio64555_PlaylistManager.readStatus(app));
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.load(app, "Radio64555_playlist.json");
        assertEquals(true, loader.getPlaylist(app).isEqualTo(p));
    }

    @Test
    public void cancelStopsARunningExpand() throws Exception {
        // requested signals that the manager reached the server. release holds the response open,
        // so the expand is still running when CANCEL arrives.
        CountDownLatch requested = new CountDownLatch(1);
        CountDownLatch release = new CountDownLatch(1);
        HttpServer server = serveFeed(exchange -> {
            requested.countDown();
            try {
                // The 30-second bound keeps the server thread from blocking forever if release is
                // never counted down.
                release.await(30, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            exchange.close();
        });
        try {
            app.startService(expandIntent());
            // Waits until the fetch is actually in progress, so CANCEL meets a running expand and
            // not a queued one.
            host.runUntil(() -> requested.getCount() == 0, 20000);
            app.startService(new Intent(P + "action.CANCEL", null, app, Podcast6945_PlaylistManager.class));
            assertEquals("CANCELLED_EXPANDING", await(P + "broadcast.ERROR").getStringExtra(X + "STATUS"));
            // By the time the ERROR arrived, no PLAYLIST_EXPANDED may have been received for the
            // cancelled job.
            assertNull(find(P + "broadcast.PLAYLIST_EXPANDED"));
        } finally {
            // Releasing before stop lets the blocked handler close its exchange, so stop(0) does
            // not leave a thread waiting.
            release.countDown();
            server.stop(0);
        }
    }
}
