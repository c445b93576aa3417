/*
 * Drives the podcast list, episode and preferences screens under Robolectric against a local HTTP
 * server that serves a three-item RSS feed and audio files sent in chunks. setUp builds the feed,
 * registers both paths and starts the server before creating the Host. Each test opens the list
 * through openList, which waits until all three rows are bound, and reaches an episode screen
 * through openEpisode. The helpers row, pick and text lay out the RecyclerView, drive context
 * menus and read text views, while audio and cache fetch the running services to check playback
 * and cache state. audioChunkDelayMs is set before the list opens, to slow downloads enough for
 * their progress states to be seen.
 */
package com.mivorio.dev137436.app311241;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The podcast screens' jobs as the manifest starts them, against a feed served on the resources' port. */
@RunWith(RobolectricTestRunner.class)
public class PodcastScreensTest {
    /**
     * Prefix of every enclosure URL: the feed appends the episode number and .mp3, so episode 3
     * streams from AUDIO + "3.mp3", and the assertions rebuild URLs the same way.
     */
    private static final String AUDIO = "http://127.0.0.1:18089/audio/e";
    /**
     * Byte length that the feed declares and the audio handler sends in 1000-byte chunks, so every
     * file is exactly 20 chunks; the download test compares the saved file's length against it.
     */
    private static final int SIZE = 20000;

    /**
     * Counts hits on the feed path, so a test can prove that a reopened list came from the saved
     * copy and not from a second fetch.
     */
    private final AtomicInteger feedRequests = new AtomicInteger();
    /**
     * Pause after each audio chunk, in milliseconds; volatile because the server's pool threads
     * read it while the test thread sets it. At 0 a file arrives at once, while at 200 the 20
     * chunks take about 4 s, long enough to cancel mid-transfer.
     */
    private volatile int audioChunkDelayMs;
    private HttpServer server;
    private Host host;

    @Before
    public void setUp() throws Exception {
        // Items are written from 3 down to 1, so Episode 3 sits at position 0 and Episode 1 at
        // position 2; episode n gets pubDate 0n Jun and duration 0:n0, for example 0:30 for
        // episode 3.
        StringBuilder feed = new StringBuilder("<?xml version=\"1.0\"?><rss version=\"2.0\" xmlns:itunes="
                + "\"http://www.itunes.com/dtds/podcast-1.0.dtd\"><channel><title>Loopback Sessions</title>");
        for (int n = 3; n >= 1; n--)
            feed.append("<item><title>Episode ").append(n).append("</title><description>Show ").append(n)
                    .append("</description><pubDate>0").append(n).append(" Jun 2024 09:00:00 +0000</pubDate>")
                    .append("<itunes:author>Loopback Radio</itunes:author><itunes:duration>0:").append(n).append("0</itunes:duration>")
                    .append("<enclosure url=\"").append(AUDIO).append(n).append(".mp3\" length=\"").append(SIZE)
                    .append("\" type=\"audio/mpeg\"/></item>");
        // Encoded once up front, so the length sent in the headers matches the bytes written.
        byte[] rss = feed.append("</channel></rss>").toString().getBytes(StandardCharsets.UTF_8);
        server = Host.resourceServer();
        server.createContext("/podcast.xml", exchange -> {
            feedRequests.incrementAndGet();
            exchange.sendResponseHeaders(200, rss.length);
            exchange.getResponseBody().write(rss);
            exchange.close();
        });
        server.createContext("/audio/", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            // Declares the full length before any body bytes, so a client that stops reading makes
            // a later write fail, which the catch below absorbs.
            exchange.sendResponseHeaders(200, SIZE);
            try (OutputStream out = exchange.getResponseBody()) {
                // Sends SIZE/1000 = 20 chunks, flushing each one so the client sees progress
                // between the pauses.
                for (int sent = 0; sent < SIZE; sent += 1000) {
                    out.write(new byte[1000]);
                    out.flush();
                    Thread.sleep(audioChunkDelayMs);
                }
            } catch (Exception e) {
                // the client cancelled
            }
        });
        // A cached pool lets the feed and several audio transfers be served at once; with the
        // default executor, one slow download would hold up every other request.
        server.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
        server.start();
        host = new Host();
        // a new process: no cache map of an earlier test held in memory
        AudioCacheService.registerCache("audio_cache.dat", null);
        AudioCacheService.registerCache("Podcast6945_cache.dat", null);
    }

    @After
    public void tearDown() {
        // stop(0) closes without waiting for open exchanges, so the port is free for the next
        // test's server.
        server.stop(0);
    }

    /**
     * Starts the list as the launcher would and waits up to 20 s until the adapter holds all three
     * episodes and the last row has a bound holder, which means the feed has been parsed and laid
     * out.
     */
    private Podcast6945 openList() {
        Podcast6945 list = host.launch(Podcast6945.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(host.app, Podcast6945.class));
        assertTrue(host.runUntil(() -> rows(list) == 3 && row(list, 2) != null, 20000));
        return list;
    }

    private static int rows(Activity a) {
        RecyclerView.Adapter adapter = ((RecyclerView) a.findViewById(R.id.recycler)).getAdapter();
        // Returns 0 while no adapter is set, so the waits can poll this before the feed has
        // loaded.
        return adapter != null ? adapter.getItemCount() : 0;
    }

    private View row(Activity a, int position) {
        RecyclerView list = a.findViewById(R.id.recycler);
        // Measures and lays out the list at 1080x1920 before each lookup so that holders exist for
        // all three rows; returns null when a position has no bound holder.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
        return holder != null ? holder.itemView : null;
    }

    private String rowText(Activity a, int position) {
        View row = row(a, position);
        // Row text in the form "title | description", which is the form the assertions compare.
        return text(row, R.id.title) + " | " + text(row, R.id.description);
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private static String text(Activity a, int id) {
        // Searches the whole window decor, so it finds views in the toolbar as well as in the
        // content.
        return text(a.getWindow().getDecorView(), id);
    }

    /** Opens the context menu of a view and picks the item with that title; returns all titles. */
    private List<String> pick(Activity a, View view, String title) {
        // Builds the menu the view would show on a long press, without any touch.
        ContextMenuBuilder menu = new ContextMenuBuilder(a);
        view.createContextMenu(menu);
        List<String> titles = new ArrayList<>();
        MenuItem chosen = null;
        for (int i = 0; i < menu.size(); i++) {
            titles.add(menu.getItem(i).getTitle().toString());
            if (menu.getItem(i).getTitle().toString().equals(title))
                chosen = menu.getItem(i);
        }
        // A null title only collects the item titles, used to check which actions a row offers in
        // a given state.
        if (title != null) {
            assertNotNull(title + " in " + titles, chosen);
            a.onContextItemSelected(chosen);
            host.step();
        }
        return titles;
    }

    /**
     * Clicks the row, takes the episode activity that the click started from the top of the host,
     * then runs the host for 300 before returning it.
     */
    private Podcast6945_Episode openEpisode(Podcast6945 list, int position) {
        row(list, position).performClick();
        host.step();
        Podcast6945_Episode episode = (Podcast6945_Episode) host.top();
        host.run(300);
        return episode;
    }

    private AudioService audio() {
        return host.service(AudioService.class, null);
    }

    private AudioCacheService cache() {
        return host.service(AudioCacheService.class, null);
    }

    @Test
    public void episodeListShowsTheFeedAndReopensFromTheSavedCopy() {
        // The first open fetches the feed. Destroying the screen must write
        // Podcast6945_playlist.json, and the second open must show the same rows while the request
        // count stays at 1.
        Podcast6945 list = openList();
        assertEquals("Loopback Sessions", list.getSupportActionBar().getTitle());
        // Row 0 is Episode 3 from 03 Jun with duration 0:30, shown as the formatted date and
        // duration joined by a middle dot.
        assertEquals("Episode 3 | Jun 3, 2024 \u00b7 0:30", rowText(list, 0));
        assertEquals("Episode 1 | Jun 1, 2024 \u00b7 0:10", rowText(list, 2));
        // Destroys the screen and empties the host's activity list, so the next openList starts a
        // fresh activity.
        host.activities.get(0).pause().stop().destroy();
        host.activities.clear();
        host.run(300);
        assertTrue(new File(host.app.getFilesDir(), "Podcast6945_playlist.json").isFile());

        Podcast6945 again = openList();
        assertEquals("Episode 3 | Jun 3, 2024 \u00b7 0:30", rowText(again, 0));
        assertEquals(1, feedRequests.get());
    }

    @Test
    public void tappingAnEpisodeOpensItsScreen() {
        // Position 1 holds Episode 2, so the track label reads 2 of 3 and the total time is the
        // feed's 0:20.
        Podcast6945_Episode episode = openEpisode(openList(), 1);
        assertEquals("Episode 2", text(episode, R.id.title_text));
        assertEquals("2 of 3", text(episode, R.id.track_text));
        assertEquals("Jun 2, 2024", text(episode, R.id.date_text));
        assertEquals("Show 2", text(episode, R.id.description_text));
        assertEquals("0:20", text(episode, R.id.time_total));
        assertEquals(View.VISIBLE, episode.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void playStreamsPauseKeepsThePositionPlayResumesStopStops() {
        Podcast6945_Episode episode = openEpisode(openList(), 0);
        SeekBar seekBar = episode.findViewById(R.id.seekbar);
        episode.findViewById(R.id.play).performClick();
        host.step();
        // The seek bar's progress is in milliseconds, so 1000 means at least a second of the
        // stream has played.
        assertTrue(host.runUntil(() -> seekBar.getProgress() >= 1000, 5000));
        assertEquals("Streaming", text(episode, R.id.status_text));
        assertEquals(View.VISIBLE, episode.findViewById(R.id.pause).getVisibility());

        episode.findViewById(R.id.pause).performClick();
        host.run(300);
        assertEquals("Paused", text(episode, R.id.status_text));
        int paused = audio().getPosition();
        assertTrue(paused >= 1000);
        // Pausing records that same position as the cache index of the episode's URL.
        assertEquals(paused, cache().getIndex(AUDIO + "3.mp3"));
        // A second later the position must not have moved.
        host.run(1000);
        assertEquals(paused, audio().getPosition());

        episode.findViewById(R.id.play).performClick();
        host.run(300);
        assertTrue(audio().isPlaying() && audio().getPosition() >= paused);
        // Stop is reached through the play button's context menu, not through a button of its own.
        pick(episode, episode.findViewById(R.id.play), "Stop");
        host.run(300);
        assertTrue(audio().isStopped());
        assertEquals("0:00", text(episode, R.id.time_current));
    }

    @Test
    public void nextAndPreviousMoveBetweenEpisodes() {
        Podcast6945 list = openList();
        pick(list, row(list, 0), "Stream");
        host.run(300);
        // A plain View carrying the next id is passed straight to onClick, so the handler is
        // driven by the view id alone.
        View next = new View(list);
        next.setId(R.id.next);
        list.onClick(next);
        host.run(300);
        assertEquals(AUDIO + "2.mp3", audio().getCurrentItem().uri);
        View prev = new View(list);
        prev.setId(R.id.prev);
        list.onClick(prev);
        host.run(300);
        assertEquals(AUDIO + "3.mp3", audio().getCurrentItem().uri);

        // at the end of an episode the next one plays, and its screen follows
        Podcast6945_Episode episode = openEpisode(list, 0);
        // Seeking to 200 ms before the end lets the episode finish, after which the second item
        // plays and the open episode screen switches to 2 of 3.
        audio().seekTo(audio().getDuration() - 200);
        assertTrue(host.runUntil(() -> "2 of 3".equals(text(episode, R.id.track_text)), 5000));
        assertTrue(audio().isPlaying());
    }

    @Test
    public void downloadShowsProgressThenDownloadedWithTheFileAndDeleteClearsIt() {
        // 50 ms per chunk spreads the download over about a second, so the Downloading state can
        // be seen before Downloaded.
        audioChunkDelayMs = 50;
        Podcast6945 list = openList();
        // Row 2 is Episode 1, which is not cached, so its menu offers only the two download
        // actions and Stream.
        assertEquals("[Download and play, Download, Stream]", pick(list, row(list, 2), "Download").toString());
        assertTrue(host.runUntil(() -> rowText(list, 2).endsWith("\u00b7 Downloading"), 5000));
        assertTrue(host.runUntil(() -> rowText(list, 2).endsWith("\u00b7 Downloaded"), 10000));
        String uri = AUDIO + "1.mp3";
        File file = new File(cache().getFilePath(uri));
        assertEquals(SIZE, file.length());
        // The file sits directly in the cache directory and holds every byte the server sent.
        assertEquals(new File(cache().getCachePath()), file.getParentFile());

        // offline, the list shown again still counts the file as downloaded, and it can be deleted
        shadowOf((ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        // Cycling the activity back to resumed with no network makes it bind its rows again, so
        // Downloaded must come from the cache alone.
        host.activities.get(0).pause().stop().restart().start().resume();
        host.run(500);
        assertTrue(cache().isCached(uri));
        assertTrue(rowText(list, 2).endsWith("\u00b7 Downloaded"));
        pick(list, row(list, 2), "Delete download");
        host.run(500);
        assertFalse(file.exists());
        assertEquals("Downloaded file deleted", ShadowToast.getTextOfLatestToast());
        // After deletion the row loses its status suffix and shows only the date and duration.
        assertEquals("Episode 1 | Jun 1, 2024 \u00b7 0:10", rowText(list, 2));
    }

    @Test
    public void episodeScreenShowsDownloadProgressAndCancelStopsIt() {
        // 200 ms per chunk spreads the download over about 4 s, so the cancel arrives
        // mid-transfer.
        audioChunkDelayMs = 200;
        Podcast6945 list = openList();
        Podcast6945_Episode episode = openEpisode(list, 1);
        pick(episode, episode.findViewById(R.id.play), "Download");
        assertTrue(host.runUntil(() -> text(episode, R.id.status_text).matches("Downloading .* of .*"), 5000));
        assertEquals(View.VISIBLE, episode.findViewById(R.id.download_progress).getVisibility());
        pick(episode, episode.findViewById(R.id.play), "Cancel download");
        assertTrue(host.runUntil(() -> "Cancelled".equals(text(episode, R.id.status_text)), 5000));
        assertEquals(View.GONE, episode.findViewById(R.id.download_progress).getVisibility());
        assertFalse(cache().isCached(AUDIO + "2.mp3"));
        // The cancelled partial file must be gone as well, leaving the cache directory empty.
        assertEquals(0, new File(cache().getCachePath()).list().length);
    }

    @Test
    public void downloadAndPlayPlaysTheFileAndRewindGoesToTheStart() {
        Podcast6945 list = openList();
        // Download and play fetches the whole file first and then plays it from local storage, not
        // from the network.
        pick(list, row(list, 0), "Download and play");
        assertTrue(host.runUntil(() -> audio().isPlaying(), 10000));
        assertTrue(audio().isPlayingLocal());
        assertTrue(rowText(list, 0).endsWith("\u00b7 Playing"));
        host.run(1500);
        // While a downloaded episode plays, the row menu switches to playback actions plus Delete
        // download.
        assertEquals("[Pause, Stop, Rewind, Delete download]", pick(list, row(list, 0), null).toString());
        pick(list, row(list, 0), "Rewind");
        assertTrue(audio().getPosition() < 500);
        // Rewind also resets the stored cache index of the URL to 0.
        assertEquals(0, cache().getIndex(AUDIO + "3.mp3"));
    }

    @Test
    public void repeatItemsSetTheModeShuffleItemsChangeNothing() {
        Podcast6945 list = openList();
        // Repeat all reaches the service playlist and is stored under REPEAT_MODE in the
        // preferences file named below.
        shadowOf(list).clickMenuItem(R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, audio().getPlaylist().repeatMode);
        assertEquals("ALL_TRACKS", list.getSharedPreferences("com.mivorio.dev137436.app311241.SoundBoardActivity", 0)
                .getString("REPEAT_MODE", null));
        // On this screen Shuffle on leaves the playback order sequential.
        shadowOf(list).clickMenuItem(R.id.shuffle_mode_on);
        assertEquals(Playlist.PlaybackOrder.SEQUENTIAL, audio().getPlaybackOrder());
    }

    @Test
    public void preferencesShowThePlayModeAndDownloadModeDownloadsThenPlays() {
        Podcast6945 list = openList();
        shadowOf(list).clickMenuItem(R.id.preferences);
        host.step();
        PodcastPreferences prefs = (PodcastPreferences) host.top();
        assertEquals("Settings", prefs.getSupportActionBar().getTitle());
        ListPreference mode = (ListPreference) ((PodcastPreferencesFragment) prefs.getSupportFragmentManager()
                .findFragmentById(R.id.podcast_pref_content)).findPreference("DEFAULT_PLAY_MODE");
        assertEquals("Stream", mode.getSummary());
        // Setting the value updates the summary at once, and the episode screen opened next
        // follows the new mode.
        mode.setValue("DOWNLOAD");
        assertEquals("Download first", mode.getSummary());

        Podcast6945_Episode episode = openEpisode(list, 1);
        // In download mode the play button fetches the file before playing, so playback is local,
        // the episode is cached and the toolbar shows delete.
        episode.findViewById(R.id.play).performClick();
        host.step();
        assertTrue(host.runUntil(() -> audio().isPlaying(), 10000));
        assertTrue(audio().isPlayingLocal());
        assertTrue(cache().isCached(AUDIO + "2.mp3"));
        assertEquals("Playing", text(episode, R.id.status_text));
        assertTrue(((Toolbar) episode.findViewById(R.id.toolbar)).getMenu().findItem(R.id.delete).isVisible());
    }

    @Test
    public void pausedPositionIsShownAgainWhenTheEpisodeReopens() {
        Podcast6945 list = openList();
        Podcast6945_Episode episode = openEpisode(list, 0);
        episode.findViewById(R.id.play).performClick();
        host.run(1500);
        episode.findViewById(R.id.pause).performClick();
        host.run(300);
        int paused = audio().getPosition();
        // Only the episode screen is closed; the list stays open so the episode can be reopened
        // from it.
        host.activities.remove(host.activities.size() - 1).pause().stop().destroy();
        host.run(300);

        Podcast6945_Episode reopened = openEpisode(list, 0);
        // The reopened screen reads the saved position into both the seek bar and the current-time
        // label.
        assertEquals(paused, ((SeekBar) reopened.findViewById(R.id.seekbar)).getProgress());
        assertEquals(TimeFormat.formatMillis(paused), text(reopened, R.id.time_current));
        reopened.findViewById(R.id.play).performClick();
        host.run(300);
        assertTrue(audio().isPlaying() && audio().getPosition() >= paused);

        // a download of another episode meanwhile takes no position from the playing one
        Podcast6945_Episode other = openEpisode(list, 1);
        pick(other, other.findViewById(R.id.play), "Download");
        assertTrue(host.runUntil(() -> "Downloaded".equals(text(other, R.id.status_text)), 10000));
        // A completed download that was never played keeps index -1, kept apart from the playing
        // episode's saved position.
        assertEquals(-1, cache().getIndex(AUDIO + "2.mp3"));
    }

    @Test
    public void episodeRowShowsEachCacheStatusAndTheResumePosition() {
        // A one-track playlist built by hand lets the adapter be checked without the feed or the
        // network.
        Playlist playlist = new Playlist.Builder("id", "title").addTracks(new String[]{"http://h/a.mp3"},
                new String[]{"A"}, new String[0], new String[]{"audio"}).build();
        // 75 seconds is shown as 1:15.
        playlist.getItem(0).duration = 75;
        // Single-element arrays let the anonymous lookup read values that the test changes between
        // binds.
        final CacheItem.CacheEntry[] entry = {null};
        final int[] index = {-1};
        CacheLookup lookup = new CacheLookup() {
            @Override public CacheItem.CacheEntry getEntry(String key) { return entry[0]; }
            @Override public int getIndex(String key) { return index[0]; }
        };
        EpisodeAdapter adapter = new EpisodeAdapter(host.app, p -> { }, (m, p) -> { }, playlist, null);
        FrameLayout parent = new FrameLayout(host.app);
        RecyclerView.ViewHolder holder = adapter.onCreateViewHolder(parent, 0);
        adapter.onBindViewHolder(holder, 0);
        // Before any lookup is set, the row shows the duration alone.
        assertEquals("A | 1:15", text(holder.itemView, R.id.title) + " | " + text(holder.itemView, R.id.description));
        adapter.setCacheLookup(lookup);
        StringBuilder lines = new StringBuilder();
        // Binds once for each cache state in enum order; the expected string records the suffix
        // each state gives, and some states give none.
        for (CacheItem.CacheEntry e : CacheItem.CacheEntry.values()) {
            entry[0] = e;
            adapter.onBindViewHolder(holder, 0);
            lines.append(text(holder.itemView, R.id.description)).append('|');
        }
        assertEquals("1:15|1:15 \u00b7 Queued|1:15 \u00b7 Downloading|1:15 \u00b7 Downloaded|1:15|1:15 \u00b7 Cancelled|"
                + "1:15 \u00b7 Error|1:15 \u00b7 Streaming|1:15 \u00b7 Playing|1:15 \u00b7 Paused|1:15|", lines.toString());
        entry[0] = CacheItem.CacheEntry.PAUSED;
        // An index of 61000 ms is shown as 1:01 after the Paused status.
        index[0] = 61000;
        adapter.onBindViewHolder(holder, 0);
        assertEquals("1:15 \u00b7 Paused \u00b7 1:01", text(holder.itemView, R.id.description));
    }

    @Test
    public void playModePreferenceDefaultsToStreamAndReadsTheStoredValue() {
        // With nothing stored the mode is STREAM, and a stored DOWNLOAD string is read back as the
        // DOWNLOAD constant.
        assertEquals(PlayMode.STREAM, PodcastPreferences.getDefaultPlayMode(host.app));
        PreferenceManager.getDefaultSharedPreferences(host.app).edit().putString("DEFAULT_PLAY_MODE", "DOWNLOAD").commit();
        assertEquals(PlayMode.DOWNLOAD, PodcastPreferences.getDefaultPlayMode(host.app));
    }
}
