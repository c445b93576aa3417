/*
 * Drives the Radio64555 station list under Robolectric, checking its rows, playback controls, the
 * blinking time while paused, the track-info dialog, and the repeat and shuffle modes. Each test
 * launches the screen as the launcher does, and play clicks a row, then waits until the audio
 * service reports Playing. Two tests bring up a local server: one serves a status page that the
 * dialog parses, the other binds the port and releases it so that nothing is listening. tearDown
 * closes the host and stops any server a test started.
 */
package com.mivorio.dev137436.app311241;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class Radio64555Test {
    /**
     * Built per test, since JUnit creates a new instance for every test method.
     */
    private final Host host = new Host();
    private Radio64555 radio;
    private HttpServer server;

    @After
    public void tearDown() {
        host.close();
        // Only the track-info tests start a server, so this can still be null.
        if (server != null)
            server.stop(0);
    }

    /** Starts the screen as the launcher does (manifest MAIN/LAUNCHER). */
    private void launch() {
        radio = host.launch(Radio64555.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(host.app, Radio64555.class));
        // Gives the list time to bind its rows before row looks them up.
        host.run(300);
    }

    private View row(int position) {
        RecyclerView list = radio.findViewById(R.id.recycler);
        // Expects the row to be bound; an unbound position makes this throw.
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private boolean shown(int id) {
        return radio.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private AudioService audio() {
        return host.service(AudioService.class, null);
    }

    private void play(int position) {
        row(position).performClick();
        // Waits on the service state, not on the UI, then runs 100 more so that the controls
        // reflect that state before the caller checks them.
        assertTrue(host.runUntil(() -> audio().getPlaybackState() == AudioService.PlaybackState.Playing, 5000));
        host.run(100);
    }

    private Dialog trackInfo(int position) {
        ContextMenuBuilder menu = new ContextMenuBuilder(radio);
        row(position).createContextMenu(menu);
        // Track info must be the first item of the row's context menu.
        MenuItem item = menu.getItem(0);
        assertEquals("Track info", item.getTitle().toString());
        // Dispatched as a context-menu selection through onMenuItemSelected, the same path a
        // long-press menu choice takes.
        radio.onMenuItemSelected(Window.FEATURE_CONTEXT_MENU, item);
        // The dialog can exist before its content is filled in, so the wait also requires the
        // title view.
        assertTrue(host.runUntil(() -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().findViewById(R.id.title_text) != null, 10000));
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void listShowsTheStationsOfTheResourceArrays() {
        launch();
        assertEquals("Loopback Jazz", text(row(0), R.id.title));
        assertEquals("Smooth and classic jazz around the clock.", text(row(0), R.id.description));
        assertEquals("Loopback Talk", text(row(1), R.id.title));
        assertEquals("News, interviews and talk shows, live.", text(row(1), R.id.description));
        assertEquals(View.INVISIBLE, row(0).findViewById(R.id.play_marker).getVisibility());
    }

    @Test
    public void tappingAStationPlaysIt() {
        launch();
        play(1);
        assertEquals("http://127.0.0.1:18089/stream2", audio().getCurrentItem().uri);
        assertEquals("Loopback Talk", text(radio.getWindow().getDecorView(), R.id.track_title));
        // Only the playing row shows its marker; the others keep theirs INVISIBLE, so they still
        // take up space in the layout.
        assertEquals(View.VISIBLE, row(1).findViewById(R.id.play_marker).getVisibility());
        assertEquals(View.INVISIBLE, row(0).findViewById(R.id.play_marker).getVisibility());
        assertTrue(shown(R.id.pause) && !shown(R.id.play));
    }

    @Test
    public void controlButtonsAndMenuPausePlayAndStop() {
        launch();
        play(0);
        radio.findViewById(R.id.pause).performClick();
        assertTrue(host.runUntil(() -> audio().getPlaybackState() == AudioService.PlaybackState.Paused, 5000));
        assertTrue(shown(R.id.play) && !shown(R.id.pause));
        // paused, the time blinks; it stops while the screen is stopped and blinks again on return
        assertEquals(2, timeVisibilities());
        host.activities.get(0).pause().stop();
        // While stopped, the view keeps a single visibility for the whole sampling window.
        assertEquals(1, timeVisibilities());
        host.activities.get(0).restart().start().resume();
        assertEquals(2, timeVisibilities());
        radio.findViewById(R.id.play).performClick();
        assertTrue(host.runUntil(() -> audio().getPlaybackState() == AudioService.PlaybackState.Playing, 5000));
        host.run(100);
        assertTrue(shown(R.id.pause) && !shown(R.id.play));
        // clickMenuItem returns true only when the activity handles the item.
        assertTrue(shadowOf(radio).clickMenuItem(R.id.stop));
        assertTrue(host.runUntil(() -> audio().getPlaybackState() == AudioService.PlaybackState.Stopped, 5000));
        host.run(100);
        assertTrue(shown(R.id.play) && !shown(R.id.pause));
        // Stopping also clears the track title.
        assertEquals("", text(radio.getWindow().getDecorView(), R.id.track_title));
    }

    @Test
    public void trackInfoShowsTheStationsStatusPage() throws Exception {
        server = Host.resourceServer();
        server.createContext("/7.html", exchange -> {
            // The dialog parses this comma-separated status line; the assertions fix which field
            // becomes each status line, and that the last field, commas included, becomes the
            // track title.
            byte[] body = "<html><body>1,1,3,32,1,64,Ada Byte Trio - Round Trip, Take 2</body></html>".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        launch();
        play(0);
        Dialog dialog = trackInfo(0);
        assertEquals("Loopback Jazz\n\nAda Byte Trio - Round Trip, Take 2", text(dialog.getWindow().getDecorView(), R.id.title_text));
        String status = text(dialog.getWindow().getDecorView(), R.id.shoutcast_text);
        assertTrue(status, status.contains("Stream is online") && status.contains("Listeners: 1 (1 unique)")
                && status.contains("Peak listeners: 3") && status.contains("Maximum listeners: 32") && status.contains("Bitrate: 64 kbps"));
    }

    @Test
    public void trackInfoWithTheServerDownShowsNoStreamStatus() throws Exception {
        HttpServer down = Host.resourceServer(); // waits while another program holds the port
        // Starting and stopping at once leaves the port closed, so the status request fails and
        // the dialog hides the status view and shows the description.
        down.start();
        down.stop(0);
        launch();
        Dialog dialog = trackInfo(1);
        assertTrue(dialog.isShowing());
        assertEquals("Loopback Talk", text(dialog.getWindow().getDecorView(), R.id.title_text));
        assertEquals(View.GONE, dialog.findViewById(R.id.shoutcast_text).getVisibility());
        assertEquals("News, interviews and talk shows, live.", text(dialog.getWindow().getDecorView(), R.id.description_text));
    }

    /** How many visibilities the time view shows over 1.2 s. */
    private int timeVisibilities() {
        Set<Integer> seen = new HashSet<>();
        // Twelve samples 100 ms apart: a blinking view yields two distinct visibilities, a steady
        // one yields one.
        for (int i = 0; i < 12; i++) {
            host.run(100);
            seen.add(radio.findViewById(R.id.time_current).getVisibility());
        }
        return seen.size();
    }

    @Test
    public void repeatAndShuffleMenuItemsAndIndicatorsChangeThePlaylistModes() {
        launch();
        play(0);
        Playlist playlist = audio().getPlaylist();
        assertTrue(shadowOf(radio).clickMenuItem(R.id.repeat_mode_all));
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, playlist.repeatMode);
        shadowOf(radio).clickMenuItem(R.id.shuffle_mode_on); // left unhandled by Radio64555, so the result is false
        // Even so, the playlist's order becomes SHUFFLE.
        assertEquals(Playlist.PlaybackOrder.SHUFFLE, playlist.playbackOrder);
        shadowOf(radio).clickMenuItem(R.id.shuffle_mode_off);
        assertTrue(shadowOf(radio).clickMenuItem(R.id.repeat_mode_off));
        assertEquals(Playlist.PlaybackOrder.SEQUENTIAL, playlist.playbackOrder);
        assertEquals(Playlist.RepeatMode.OFF, playlist.repeatMode);

        View repeat = new View(radio), shuffle = new View(radio);
        repeat.setId(R.id.indicator_repeat);
        shuffle.setId(R.id.indicator_shuffle);
        List<Object> modes = new ArrayList<>();
        // Each click on the repeat indicator steps OFF, ONE_TRACK, ALL_TRACKS and back to OFF;
        // each click on the shuffle indicator toggles the order, starting from SEQUENTIAL.
        for (View indicator : new View[]{repeat, repeat, repeat, shuffle, shuffle}) {
            radio.onClick(indicator);
            modes.add(indicator == repeat ? playlist.repeatMode : playlist.playbackOrder);
        }
        assertEquals("[ONE_TRACK, ALL_TRACKS, OFF, SHUFFLE, SEQUENTIAL]", modes.toString());
    }
}
