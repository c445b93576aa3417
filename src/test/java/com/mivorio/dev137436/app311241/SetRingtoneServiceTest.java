/*
 * Runs SetRingtoneService through Host with an in-memory MediaProvider registered under the
 * "media" authority, then waits for one of the service's two result broadcasts. In the success
 * test the audio cache holds a file for the URL, marked as downloaded. The service copies that
 * file to the public ringtones folder, inserts a media row for it and makes that row the default
 * ringtone. The failure test passes a local path with no file and expects the error broadcast to
 * name the file.
 */
package com.mivorio.dev137436.app311241;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.database.Cursor;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    private final Host host = new Host();
    /**
     * Creating the provider with the authority "media" routes the service's MediaStore insert and
     * type calls to this class for the whole test.
     */
    private final MediaProvider media = Robolectric.buildContentProvider(MediaProvider.class).create("media").get();

    /** The host's media provider, as far as the ringtone path uses it: rows kept in memory. */
    public static class MediaProvider extends ContentProvider {
        /**
         * Each inserted row is copied, so later changes to the caller's ContentValues do not alter
         * what the test checks.
         */
        final List<ContentValues> rows = new ArrayList<>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            rows.add(new ContentValues(values));
            // Ids are 1-based positions in rows, so the first insert returns id 1, and getType
            // maps an id back by subtracting 1.
            return ContentUris.withAppendedId(uri, rows.size());
        }

        @Override
        public String getType(Uri uri) {
            return rows.get((int) ContentUris.parseId(uri) - 1).getAsString(MediaStore.MediaColumns.MIME_TYPE);
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            return null;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }
    private List<Intent> received;

    @After
    public void tearDown() {
        host.close();
    }

    private void start(AudioItem item, int type) {
        // Listening starts before the service starts so that neither result broadcast can be
        // missed.
        received = host.listen("com.mivorio.dev137436.app311241.SetRingtoneService.RINGTONE_SET",
                "com.mivorio.dev137436.app311241.SetRingtoneService.ERROR");
        // The intent the screens build (as in Radio64555 and Podcast6945).
        Intent intent = new Intent(host.app, SetRingtoneService.class);
        intent.putExtra("com.mivorio.dev137436.app311241.SetRingtoneService.AUDIO_ITEM", item);
        // The folder extra is present but null, as the screens send it.
        intent.putExtra("com.mivorio.dev137436.app311241.SetRingtoneService.AUDIO_FOLDER", (String) null);
        intent.putExtra("com.mivorio.dev137436.app311241.SetRingtoneService.RINGTONE_TYPE", type);
        host.app.startService(intent);
        // Waits up to 15 s for the first broadcast; if none arrives, the test fails here rather
        // than on received.get(0).
        assertTrue(host.runUntil(() -> !received.isEmpty(), 15000));
    }

    @Test
    public void cachedFileBecomesTheDefaultRingtone() throws Exception {
        String uri = "http://127.0.0.1:9/audio/episode1.mp3"; // nothing listens there: the cached copy must be used
        AudioCacheService cache = host.service(AudioCacheService.class, null);
        File file = new File(cache.getCachePath(), "episode1.mp3");
        file.getParentFile().mkdirs();
        // The bytes only need to come out of the copy unchanged.
        byte[] audio = {(byte) 0xFF, (byte) 0xFB, 0x14, (byte) 0xC0, 0, 0, 0, 0};
        Files.write(file.toPath(), audio);
        AudioCacheMap map = new AudioCacheMap();
        map.setFilePath(uri, file.getPath());
        map.setDownloaded(uri, true);
        // Registering the map under that cache name and switching to it lets the service's cache
        // lookup find the URL as downloaded, with a local file path.
        AudioCacheService.registerCache("Radio64555_cache.dat", map);
        cache.switchTo("Radio64555_cache.dat");

        start(new AudioItem(uri, "Episode 1", null, AudioItem.TrackType.FILE), RingtoneManager.TYPE_RINGTONE);

        Intent done = received.get(0);
        assertEquals("com.mivorio.dev137436.app311241.SetRingtoneService.RINGTONE_SET", done.getAction());
        assertEquals(RingtoneManager.TYPE_RINGTONE, done.getIntExtra("com.mivorio.dev137436.app311241.SetRingtoneService.RINGTONE_TYPE", -1));
        File copy = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_RINGTONES), "episode1.mp3");
        // The copy in the public ringtones directory keeps the cached file's name and bytes.
        assertArrayEquals(audio, Files.readAllBytes(copy.toPath()));
        ContentValues row = media.rows.get(0);
        assertEquals(copy.getPath(), row.getAsString(MediaStore.MediaColumns.DATA));
        assertTrue(row.getAsBoolean(MediaStore.Audio.AudioColumns.IS_RINGTONE));
        assertFalse(row.getAsBoolean(MediaStore.Audio.AudioColumns.IS_ALARM));
        Uri ringtone = RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_RINGTONE);
        // The default ringtone is the new media row's URI: the external audio content URI plus the
        // id 1 that the provider returned.
        assertEquals(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI + "/1", String.valueOf(ringtone));
    }

    @Test
    public void missingFileSendsError() {
        // A LOCAL item names a file path. With no file there, the service broadcasts ERROR with a
        // message containing the file name, here for the alarm type.
        start(new AudioItem("/nowhere/missing.mp3", "Missing", null, AudioItem.TrackType.LOCAL), RingtoneManager.TYPE_ALARM);

        Intent error = received.get(0);
        assertEquals("com.mivorio.dev137436.app311241.SetRingtoneService.ERROR", error.getAction());
        assertTrue(error.getStringExtra("com.mivorio.dev137436.app311241.extra.ERROR_MESSAGE").contains("missing.mp3"));
    }
}
