/*
 * Tests Playlist, its Builder and PlaylistLoader, AudioItem parceling and PlaylistAdapter rows
 * under Robolectric. The static playlist helper builds lists of "audio" tracks and is shared with
 * PlaylistManagerTest. The builder tests cover file arrays longer than the other arrays, type
 * names, and playlist-file entries fetched from a local HttpServer. The loader tests cover a JSON
 * round trip, a truncated file and a missing file. The remaining tests check index movement by
 * repeat mode and playback order, how an item survives a Parcel, and how adapter rows are bound.
 */
package com.mivorio.dev137436.app311241;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Parcel;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileNotFoundException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Titles and descriptions are null, and every type is "audio", so each uri becomes exactly one
     * track. Called with no uris, it gives the empty playlist used in the wrapping test.
     */
    static Playlist playlist(String id, String... uris) {
        Playlist.Builder builder = new Playlist.Builder(id, "title");
        String[] types = new String[uris.length];
        java.util.Arrays.fill(types, "audio");
        return builder.addTracks(uris, null, null, types).build();
    }

    @Test
    public void builderTakesShorterArraysAndUnknownTypes() {
        Playlist.Builder builder = new Playlist.Builder(app);
        builder.key = "Radio64555/radio_playlist_2";
        builder.id = "com.example.Radio";
        // The other arrays are shorter than the files array. Entry 0 gets title A, description d
        // and type asset. Entry 1 gets title B, no description and type stream. Entry 2 has only
        // its uri, so its title is null and its type falls back to FILE.
        Playlist p = builder.addTracks(new String[]{"a.mp3", "http://h/s", "c.mp3"},
                new String[]{"A", "B"}, new String[]{"d"}, new String[]{"asset", "stream"}).build();
        assertEquals(3, p.size());
        assertEquals(AudioItem.TrackType.ASSET, p.getItem(0).type);
        assertEquals("d", p.getItem(0).description);
        assertTrue(p.getItem(1).type.isLiveStream());
        assertNull(p.getItem(1).description);
        assertNull(p.getItem(2).title);
        assertEquals(AudioItem.TrackType.FILE, p.getItem(2).type);
        // An unknown name such as "video" also maps to FILE.
        assertEquals(AudioItem.TrackType.FILE, AudioItem.TrackType.fromString("video"));
        // folder comes from the part of key before the slash, and activityName comes from id.
        assertEquals("Radio64555", p.folder);
        assertEquals("com.example.Radio", p.activityName);
        assertEquals(AudioService.PlaybackState.Stopped, p.state);
        // Indexes outside 0..size-1 on either side return null instead of throwing.
        assertNull(p.getItem(-1));
        assertNull(p.getItem(3));
        // the resource arrays of the app: the podcast entry is a feed to fetch, the radio ones are not
        assertTrue(Playlist.isExpandable(app, R.array.Podcast6945_track_types, R.array.Podcast6945_track_files));
        assertFalse(Playlist.isExpandable(app, R.array.Radio64555_track_types, R.array.Radio64555_track_files));
    }

    @Test
    public void builderReadsM3uPlsAndXspf() throws Exception {
        // Port 0 lets the system pick a free port, which is read back through getAddress to build
        // base.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        String[][] files = {
                {"/a.m3u", "#EXTM3U\n#EXTINF:-1,Live one\nhttp://127.0.0.1/live\n#EXTINF:61,Song\nsong.mp3\n"},
                {"/b.pls", "[playlist]\nFile1=http://127.0.0.1/pls1\nTitle1=P1\nLength1=-1\nNumberOfEntries=1\n"},
                {"/c.xspf", "<?xml version=\"1.0\"?><playlist version=\"1\" xmlns=\"http://xspf.org/ns/0/\">"
                        + "<creator>Cr</creator><info>http://i</info><annotation>An</annotation><image>http://img</image>"
                        + "<trackList><track><location>http://127.0.0.1/x.ogg</location><title>X</title>"
                        + "<creator>Art</creator><duration>5000</duration></track></trackList></playlist>"}};
        for (String[] f : files) {
            // Each lambda captures its own f, so each context serves the body paired with its
            // path.
            server.createContext(f[0], exchange -> {
                byte[] body = f[1].getBytes(StandardCharsets.UTF_8);
                exchange.sendResponseHeaders(200, body.length);
                exchange.getResponseBody().write(body);
                exchange.close();
            });
        }
        server.start();
        try {
            String base = "http://127.0.0.1:" + server.getAddress().getPort();
            Playlist.Builder builder = new Playlist.Builder("id", "t");
            // The three entries expand to four tracks: the m3u gives two, the pls gives one and
            // the xspf gives one.
            Playlist p = builder.addTracks(new String[]{base + "/a.m3u", base + "/b.pls", base + "/c.xspf"},
                    null, null, new String[]{"m3u", "pls", "xspf"}).build();
            // An EXTINF length of -1 marks a live stream. The relative song.mp3 is resolved
            // against the m3u's location. The xspf duration of 5000 becomes 5, and the xspf
            // creator and image land on the playlist itself.
            assertEquals(4, p.size());
            assertEquals("Live one", p.getItem(0).title);
            assertTrue(p.getItem(0).type.isLiveStream());
            assertEquals(base + "/song.mp3", p.getItem(1).uri);
            assertEquals(61, p.getItem(1).duration);
            assertEquals("P1", p.getItem(2).title);
            assertEquals("Art", p.getItem(3).artist);
            assertEquals(5, p.getItem(3).duration);
            assertEquals("Cr", p.creator);
            assertEquals("http://img", p.image);
            // an entry that cannot be fetched fails the whole build
            assertNull(new Playlist.Builder("id", "t").addTracks(new String[]{base + "/missing.m3u"}, null, null,
                    new String[]{"playlist"}).build());
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void loaderRoundTripAndMalformedFile() throws Exception {
        Playlist p = playlist("Podcast6945/podcast_playlist_0", "http://h/1.mp3", "http://h/2.mp3");
        p.getItem(1).artist = "Ann";
        p.getItem(1).duration = 42;
        p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        p.host = "h";
        p.setCurrentIndex(1);
        // isEqualTo still holds although q.state comes back Stopped, so the playing state is not
        // restored on load.
        p.state = AudioService.PlaybackState.Playing;
        new Playlist.PlaylistLoader(p).save(app, "round.json");
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.load(app, "round.json");
        Playlist q = loader.getPlaylist(app);
        assertTrue(q.isEqualTo(p));
        // The loader's timestamp must fall within 60000 of now, since the file was saved moments
        // earlier.
        assertTrue(Math.abs(System.currentTimeMillis() - loader.timestamp) < 60000);
        assertEquals("Podcast6945", q.folder);
        assertEquals("Ann", q.getItem(1).artist);
        assertEquals(42, q.getItem(1).duration);
        assertNull(q.getItem(0).artist);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, q.repeatMode);
        assertEquals("h", q.host);
        assertEquals(1, q.getCurrentIndex());
        assertEquals(AudioService.PlaybackState.Stopped, q.state);

        // Truncated JSON does not make load throw; it sets isFailed and getPlaylist returns null.
        try (FileOutputStream out = new FileOutputStream(new File(app.getFilesDir(), "bad.json"))) {
            out.write("{\"format\": 3".getBytes(StandardCharsets.UTF_8));
        }
        Playlist.PlaylistLoader bad = new Playlist.PlaylistLoader();
        bad.load(app, "bad.json");
        assertTrue(bad.isFailed());
        assertNull(bad.getPlaylist(app));
        // A missing file is handled differently: load throws FileNotFoundException, so callers
        // must catch that apart from checking isFailed.
        try {
            new Playlist.PlaylistLoader().load(app, "absent.json");
            throw new AssertionError("no FileNotFoundException");
        } catch (FileNotFoundException expected) {
        }
    }

    @Test
    public void nextAndPreviousWrapByRepeatMode() {
        Playlist p = playlist("id", "u0", "u1", "u2");
        // previous on a fresh three-track list lands on the last index, 2.
        p.previous();
        assertEquals(2, p.getCurrentIndex());
        // A MANUAL step wraps from the last track to 0 even while repeat is OFF.
        assertTrue(p.next(Playlist.AdvanceMode.MANUAL));
        assertEquals(0, p.getCurrentIndex());
        p.previous();
        assertEquals(2, p.getCurrentIndex());
        // OFF: stops at the end
        assertFalse(p.next(Playlist.AdvanceMode.AUTOMATIC));
        assertEquals(2, p.getCurrentIndex());
        p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        assertTrue(p.next(Playlist.AdvanceMode.AUTOMATIC));
        assertEquals(0, p.getCurrentIndex());
        p.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        // ONE_TRACK makes an AUTOMATIC step stay on index 0, while a MANUAL step still moves on to
        // 1.
        assertTrue(p.next(Playlist.AdvanceMode.AUTOMATIC));
        assertEquals(0, p.getCurrentIndex());
        assertTrue(p.next(Playlist.AdvanceMode.MANUAL));
        assertEquals(1, p.getCurrentIndex());
        p.repeatMode = Playlist.RepeatMode.OFF;
        p.playbackOrder = Playlist.PlaybackOrder.SHUFFLE;
        // Under SHUFFLE each of ten AUTOMATIC steps succeeds even with repeat OFF, and lands on a
        // valid index different from the current one.
        for (int i = 0; i < 10; i++) {
            int before = p.getCurrentIndex();
            assertTrue(p.next(Playlist.AdvanceMode.AUTOMATIC));
            assertTrue(p.getCurrentIndex() != before && p.isValidIndex(p.getCurrentIndex()));
        }
        // On an empty list, previous keeps the index at -1 and next returns false.
        Playlist empty = playlist("id");
        empty.previous();
        assertFalse(empty.next(Playlist.AdvanceMode.MANUAL));
        assertEquals(-1, empty.getCurrentIndex());
    }

    @Test
    public void audioItemParcelRoundTrip() {
        AudioItem item = new AudioItem("http://h/a.mp3", "T", "D", AudioItem.TrackType.STREAM);
        item.artist = "Ar";
        item.album = "Al";
        item.date = "Mon, 01 Jan 2024";
        item.duration = 7;
        Parcel parcel = Parcel.obtain();
        item.writeToParcel(parcel, 0);
        // Rewinds the parcel so createFromParcel reads from the first written field.
        parcel.setDataPosition(0);
        AudioItem copy = AudioItem.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        assertTrue(copy.isSameAs(item));
        // year was never set, so it stays null through the parcel.
        assertEquals("T|D|Ar|Al|Mon, 01 Jan 2024|null|7|STREAM", copy.title + "|" + copy.description + "|"
                + copy.artist + "|" + copy.album + "|" + copy.date + "|" + copy.year + "|" + copy.duration + "|" + copy.type);
    }

    @Test
    public void adapterShowsRowsWithPlayMarker() {
        Playlist p = playlist("id", "u0", "u1", "u2");
        p.getItem(0).title = "First";
        p.getItem(0).description = "About";
        p.setCurrentIndex(0);
        p.state = AudioService.PlaybackState.Paused;
        // The theme wrapper supplies the app theme that the row layout needs when it is inflated.
        android.content.Context context = new android.view.ContextThemeWrapper(app, R.style.AppTheme);
        // The click and menu listeners do nothing, because only binding is checked here.
        PlaylistAdapter adapter = new PlaylistAdapter(context, position -> { }, (menu, position) -> { }, p);
        assertEquals(3, adapter.getItemCount());
        FrameLayout parent = new FrameLayout(context);
        RecyclerView.ViewHolder first = adapter.onCreateViewHolder(parent, 0);
        adapter.onBindViewHolder(first, 0);
        RecyclerView.ViewHolder third = adapter.onCreateViewHolder(parent, 0);
        adapter.onBindViewHolder(third, 2);
        assertEquals("First", ((TextView) first.itemView.findViewById(R.id.title)).getText().toString());
        assertEquals(View.VISIBLE, first.itemView.findViewById(R.id.description).getVisibility());
        ImageView marker = first.itemView.findViewById(R.id.play_marker);
        assertEquals(View.VISIBLE, marker.getVisibility());
        // The current row with state Paused shows the pause drawable.
        assertEquals(R.drawable.ic_pause_circle_outline_black_24dp, shadowOf(marker.getDrawable()).getCreatedFromResId());
        // A null title shows as "Track " plus position + 1, so position 2 gives Track 3. A null
        // description is GONE, and rows that are not current keep the marker INVISIBLE, so the
        // marker still takes up its space.
        assertEquals("Track 3", ((TextView) third.itemView.findViewById(R.id.title)).getText().toString());
        assertEquals(View.GONE, third.itemView.findViewById(R.id.description).getVisibility());
        assertEquals(View.INVISIBLE, third.itemView.findViewById(R.id.play_marker).getVisibility());
    }
}
