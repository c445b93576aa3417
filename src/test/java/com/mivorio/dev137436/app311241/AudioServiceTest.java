/*
 * Drives AudioService end to end through the intents it receives, with Host delivering starts,
 * handing out the cache service's binder and running the main looper, while Robolectric's shadow
 * MediaPlayer plays each source for 180 s. Each test sends actions with send(), moves the virtual
 * clock with advance(), then reads back the broadcasts recorded through Host.listen, the service's
 * own state and the cache entry and saved position kept per URI. setUp gives the service a
 * three-item playlist of loopback URLs, so playback counts as streaming unless a test registers a
 * cached file.
 */
package com.mivorio.dev137436.app311241;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Looper;

import com.mivorio.dev137436.app311241.AudioService.PlaybackState;
import com.mivorio.dev137436.app311241.CacheItem.CacheEntry;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** AudioService through its own intents; MediaPlayer is ShadowMediaPlayer (180 s per source). */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    /**
     * Prefix of the app's actions, broadcasts and extras; every intent string built in these tests
     * starts with it.
     */
    private static final String C = "com.mivorio.dev137436.app311241.";
    private static final String U0 = "http://127.0.0.1:1/e0.mp3", U1 = "http://127.0.0.1:1/e1.mp3", U2 = "http://127.0.0.1:1/e2.mp3";

    private final Application app = RuntimeEnvironment.getApplication();
    private List<Intent> received;
    private Host host;
    private AudioService service;
    private AudioCacheService cache;
    private Playlist playlist;

    @Before
    public void setUp() {
        host = new Host();
        // Created before any start intent, so later starts delivered by Host reach this same
        // instance; Host creates each service class once.
        service = host.service(AudioService.class, null);
        cache = host.service(AudioCacheService.class, null);
        // Registered before playback so the very first state change is captured; extras() reads
        // this list by action.
        received = host.listen(C + "broadcast.STATE_CHANGED", C + "broadcast.POSITION_CHANGED",
                C + "broadcast.NOW_PLAYING_TEXT_CHANGED", C + "broadcast.TRACK_CHANGED", C + "broadcast.ERROR");
        playlist = PlaylistTest.playlist("Podcast6945/podcast_playlist_0", U0, U1, U2);
        playlist.getItem(1).title = "Episode 1";
        // Delivers starts and main-looper work queued while the services were created, so the
        // playlist is set on a settled service.
        host.step();
        service.setPlaylist(playlist);
    }

    /**
     * A negative index leaves TRACK_INDEX out, as PAUSE, STOP, NEXT and PREV are sent; PLAYER_TYPE
     * is always 2. step() delivers the intent at once, so the caller can assert state right after.
     */
    private void send(String action, int index) {
        Intent intent = new Intent(C + "audio.action." + action, null, app, AudioService.class);
        if (index >= 0)
            intent.putExtra(C + "extra.TRACK_INDEX", index);
        intent.putExtra(C + "extra.PLAYER_TYPE", 2);
        app.startService(intent);
        host.step();
    }

    /**
     * Moves the main looper's virtual clock; the shadow player's preparation, position and
     * completion all follow this clock.
     */
    private static void advance(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * One extra from every recorded broadcast of the given action, as strings, so a whole history
     * compares through toString, e.g. "[Preparing, Playing]".
     */
    private List<String> extras(String broadcast, String extra) {
        List<String> values = new ArrayList<>();
        for (Intent intent : received) {
            if ((C + "broadcast." + broadcast).equals(intent.getAction()))
                values.add(String.valueOf(intent.getExtras().get(C + "extra." + extra)));
        }
        return values;
    }

    @Test
    public void playPreparesThenPlaysItemNAndReportsPosition() {
        send("PLAY", 1);
        assertEquals(PlaybackState.Preparing, service.getPlaybackState());
        // 2500 ms covers the shadow's preparation and about two seconds of play, the span the
        // position broadcasts below come from.
        advance(2500);
        assertEquals(PlaybackState.Playing, service.getPlaybackState());
        assertEquals("[Preparing, Playing]", extras("STATE_CHANGED", "STATE").toString());
        assertEquals("[2, 2]", extras("STATE_CHANGED", "PLAYER_TYPE").toString());
        Intent playing = null;
        // Keeps the last STATE_CHANGED intent, the Playing one, whose CURRENT_ITEM must be item 1.
        for (Intent intent : received)
            playing = (C + "broadcast.STATE_CHANGED").equals(intent.getAction()) ? intent : playing;
        assertEquals(U1, ((AudioItem) playing.getParcelableExtra(C + "extra.CURRENT_ITEM")).uri);
        assertEquals("[Episode 1]", extras("NOW_PLAYING_TEXT_CHANGED", "NOW_PLAYING_TEXT").toString());
        List<String> positions = extras("POSITION_CHANGED", "SEEK_POSITION");
        // Three position reports arrive in that span; the third at 1900 ms or more shows the clock
        // reached about two seconds of playback.
        assertEquals(3, positions.size());
        assertTrue(Integer.parseInt(positions.get(2)) >= 1900);
        assertEquals("[" + U1 + ", " + U1 + ", " + U1 + "]", extras("POSITION_CHANGED", "FILE").toString());
        assertEquals(1, service.currentTrack);
        assertEquals(PlaybackState.Playing, playlist.state);
        assertTrue(service.isStreaming());
        assertEquals(CacheEntry.STREAMING, cache.getEntry(U1));
        assertNotNull(shadowOf(service).getLastForegroundNotification());
    }

    @Test
    public void pauseSavesThePositionAndPlayResumesFromIt() {
        send("PLAY", 0);
        advance(3000);
        send("PAUSE", -1);
        // PAUSE stores the position in the cache under the URI; after 3000 ms of play it is at
        // least 2900.
        int saved = cache.getIndex(U0);
        assertTrue(saved >= 2900);
        assertEquals(CacheEntry.PAUSED, cache.getEntry(U0));
        assertEquals(PlaybackState.Paused, playlist.state);
        // Two seconds pass while paused and the position must not move, showing the player is
        // held, not running.
        advance(2000);
        assertEquals(saved, service.getPosition());
        send("PLAY", 0);
        // Resuming from pause goes straight to Playing without Preparing, as the state history
        // below confirms.
        assertEquals(PlaybackState.Playing, service.getPlaybackState());
        advance(1000);
        assertTrue(service.getPosition() >= saved + 900);
        assertEquals("[Preparing, Playing, Paused, Playing]", extras("STATE_CHANGED", "STATE").toString());
    }

    @Test
    public void stopSavesPositionLeavesForegroundAndPlayStartsThere() {
        send("PLAY", 0);
        advance(4000);
        send("STOP", -1);
        assertEquals(PlaybackState.Stopped, service.getPlaybackState());
        assertEquals(CacheEntry.STOPPED, cache.getEntry(U0));
        int saved = cache.getIndex(U0);
        assertTrue(saved >= 3900);
        assertTrue(shadowOf(service).isForegroundStopped());
        // After STOP the service reports -1 as its position while the cache keeps the saved one,
        // from which the next PLAY starts.
        assertEquals(-1, service.getPosition());
        send("PLAY", 0);
        advance(100);
        assertEquals(PlaybackState.Playing, service.getPlaybackState());
        assertTrue(service.getPosition() >= saved);
    }

    @Test
    public void nextAndPreviousPlayTheNeighboursWrapping() {
        send("PLAY", 0);
        advance(100);
        send("NEXT", -1);
        advance(100);
        assertEquals(1, service.currentTrack);
        assertEquals(PlaybackState.Playing, service.getPlaybackState());
        // From track 1 the first PREV goes to 0 and the second wraps to 2, the last index, giving
        // the TRACK_CHANGED history [1, 0, 2].
        send("PREV", -1);
        send("PREV", -1);
        advance(100);
        assertEquals(2, service.currentTrack);
        assertEquals(U2, service.getCurrentItem().uri);
        assertEquals(PlaybackState.Playing, service.getPlaybackState());
        assertEquals("[1, 0, 2]", extras("TRACK_CHANGED", "TRACK_INDEX").toString());
    }

    @Test
    public void completionAdvancesAsTheRepeatModeSays() {
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        send("PLAY", 2);
        // 180500 ms passes the 180 s end of the source; with ALL_TRACKS track 2 wraps to 0 and
        // U2's saved position is reset to 0.
        advance(180500);
        assertEquals(0, service.currentTrack);
        assertEquals(PlaybackState.Playing, service.getPlaybackState());
        assertEquals("[0]", extras("TRACK_CHANGED", "TRACK_INDEX").toString());
        assertEquals(0, cache.getIndex(U2));

        // ONE_TRACK: when track 0 completes the same track starts again and stays Playing.
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        advance(180500);
        assertEquals(0, service.currentTrack);
        assertEquals(PlaybackState.Playing, service.getPlaybackState());

        service.setRepeatMode(Playlist.RepeatMode.OFF);
        // OFF: at the end of the last track the service stays on it, Stopped, with the cache entry
        // STOPPED.
        send("PLAY", 2);
        advance(180500);
        assertEquals(2, service.currentTrack);
        assertEquals(PlaybackState.Stopped, service.getPlaybackState());
        assertEquals(CacheEntry.STOPPED, cache.getEntry(U2));
    }

    @Test
    public void playsTheCachedFileInsteadOfStreaming() throws Exception {
        File file = new File(app.getFilesDir(), "e0.mp3");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // Sixteen bytes are enough: the shadow player takes its duration from Host's media
            // info provider, not from the file.
            out.write(new byte[16]);
        }
        AudioCacheMap map = new AudioCacheMap();
        map.setFilePath(U0, file.getPath());
        map.setDownloaded(U0, true);
        // The map is registered under a name and switchTo makes the cache service use it, so U0
        // resolves to the local file.
        AudioCacheService.registerCache("play_test_cache.dat", map);
        cache.switchTo("play_test_cache.dat");
        send("PLAY", 0);
        advance(100);
        assertEquals(PlaybackState.Playing, service.getPlaybackState());
        assertTrue(service.isPlayingLocal());
        assertEquals(CacheEntry.PLAYING, cache.getEntry(U0));
        // Deleting the file, stopping and playing again shows the file is checked on each play,
        // with streaming used once it is gone.
        file.delete();
        send("STOP", -1);
        send("PLAY", 0);
        advance(100);
        assertTrue(service.isStreaming());
    }

    @Test
    public void playOfAnUnknownPlaylistLoadsItThroughItsManager() throws Exception {
        // A playlist the service does not hold; it is saved to an app file and the PLAY intent
        // carries a PendingIntent to its manager's load service.
        Playlist radio = PlaylistTest.playlist("Radio64555/radio_playlist_2", "http://127.0.0.1:1/s1", "http://127.0.0.1:1/s2");
        new Playlist.PlaylistLoader(radio).save(app, "Radio64555_playlist.json");
        Intent play = new Intent(C + "audio.action.PLAY", null, app, AudioService.class);
        play.putExtra(C + "extra.TRACK_INDEX", 1);
        play.putExtra(C + "extra.PLAYER_TYPE", 3);
        play.putExtra(C + "extra.PLAYLIST_ID", radio.id);
        play.putExtra(C + "extra.PLAYLIST_MANAGER_PREFIX", Radio64555_PlaylistManager.getActionPrefix());
        play.putExtra(C + "extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 7,
                Radio64555_PlaylistManager.createLoadIntent(app, "Radio64555_playlist.json"), 0));
        app.startService(play);
        // Loading runs through another service and threads outside the looper, so the host runs in
        // real time, up to 20 s, until playback starts.
        assertTrue(host.runUntil(service::isPlaying, 20000));
        assertEquals(radio.id, service.getPlaylist().id);
        assertEquals("http://127.0.0.1:1/s2", service.getCurrentItem().uri);
        assertEquals(3, service.playerType);
        // The service plays a copy loaded from the file, never the test's object.
        assertFalse(service.getPlaylist() == radio);
    }
}
