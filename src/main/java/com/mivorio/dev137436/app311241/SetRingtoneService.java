/*
 * Each request runs on the IntentService worker thread. onHandleIntent picks the public folder
 * from the sound type and copies the item's audio there through open(). It then registers the copy
 * with addToMediaStore, makes the returned content uri the system default and sends a local
 * broadcast. For remote items, open() first asks cachedFile, which waits on the latch that the
 * AudioCacheService binding from onCreate releases. Any IOException or runtime failure deletes the
 * partial copy and broadcasts the message instead.
 */
package com.mivorio.dev137436.app311241;

import android.app.IntentService;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.IBinder;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Sets an audio item as the default ringtone, notification or alarm sound: copies its audio
 * (packaged asset, local file, the cached copy AudioCacheService holds, or a download of the
 * remote uri) into the public Ringtones/Notifications/Alarms folder, adds it to MediaStore with the
 * matching flag and makes it the default of that type. Sends RINGTONE_SET or ERROR.
 */
public class SetRingtoneService extends IntentService {
    /**
     * Used as both the connect and the read timeout of the download, so a stalled read fails after
     * 15 seconds rather than blocking the worker.
     */
    private static final int TIMEOUT_MS = 15000;

    /**
     * Released once, by the first onServiceConnected, and never reset; cachedFile waits on it so
     * the first request after onCreate can still use the cache.
     */
    private final CountDownLatch cacheBound = new CountDownLatch(1);
    /**
     * Volatile because it is set on the main thread by the connection callbacks and read on the
     * worker thread in cachedFile.
     */
    private volatile AudioCacheService audioCacheService;
    private boolean bindRequested;

    private final ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder is unwrapped only when it is a ServiceBinder; otherwise the field stays
            // null and remote items are downloaded.
            if (service instanceof ServiceBinder)
                audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            // Counted down outside the if, so a waiting worker is released even when the binder is
            // of another type.
            cacheBound.countDown();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Clearing the field makes later requests download instead of calling a lost service;
            // the latch stays open, so they no longer wait.
            audioCacheService = null;
        }
    };

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Same intent the screens bind with (as in Podcast6945); START only creates the service.
        Intent intent = new Intent("com.mivorio.dev137436.app311241.AudioCache.action.START", null, this, AudioCacheService.class);
        // The result is kept so that onDestroy unbinds only an accepted binding and cachedFile
        // waits only when a connection can come; if false, the latch never opens.
        bindRequested = bindService(intent, cacheServiceConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public void onDestroy() {
        if (bindRequested)
            unbindService(cacheServiceConnection);
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null)
            return;
        AudioItem item = intent.getParcelableExtra("com.mivorio.dev137436.app311241.SetRingtoneService.AUDIO_ITEM");
        String folder = intent.getStringExtra("com.mivorio.dev137436.app311241.SetRingtoneService.AUDIO_FOLDER");
        // A missing type means the ringtone; any value other than alarm or notification also lands
        // in the Ringtones folder.
        int type = intent.getIntExtra("com.mivorio.dev137436.app311241.SetRingtoneService.RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        File target = null;
        try {
            // An empty uri gives neither a source nor a file name, so it fails at once through the
            // same error broadcast.
            if (item == null || item.uri.length() == 0)
                throw new IOException(getString(R.string.error_could_not_get_selected_item));
            File dir = Environment.getExternalStoragePublicDirectory(type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
                    : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS : Environment.DIRECTORY_RINGTONES);
            // isDirectory is checked first because mkdirs returns false for a folder that already
            // exists.
            if (!dir.isDirectory() && !dir.mkdirs())
                throw new IOException(getString(R.string.error_external_storage_not_available));
            // target is set before the copy so the catch can delete a partly written file; a file
            // of the same name is overwritten.
            target = new File(dir, fileName(item.uri));
            try (InputStream in = open(item, folder); OutputStream out = new FileOutputStream(target)) {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) > 0)
                    out.write(buffer, 0, n);
            }
            // Registered only after both streams are closed, so file.length() in addToMediaStore
            // sees the full size.
            Uri uri = addToMediaStore(item, target, type);
            // The default for this type now points at the new media row, not at the file path.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            Intent done = new Intent("com.mivorio.dev137436.app311241.SetRingtoneService.RINGTONE_SET");
            done.addCategory(Intent.CATEGORY_DEFAULT);
            done.putExtra("com.mivorio.dev137436.app311241.SetRingtoneService.RINGTONE_TYPE", type);
            LocalBroadcastManager.getInstance(this).sendBroadcast(done);
        } catch (IOException | RuntimeException e) {
            // Runs for failures after the copy too, such as a refused media store insert, so no
            // orphan file is left in the public folder.
            if (target != null)
                target.delete();
            Intent error = new Intent("com.mivorio.dev137436.app311241.SetRingtoneService.ERROR");
            error.addCategory(Intent.CATEGORY_DEFAULT);
            // String.valueOf turns a null exception message into the text "null" instead of
            // failing inside the handler.
            error.putExtra("com.mivorio.dev137436.app311241.extra.ERROR_MESSAGE", getString(R.string.error_message, String.valueOf(e.getMessage())));
            LocalBroadcastManager.getInstance(this).sendBroadcast(error);
        }
    }

    /** The item's audio: asset, local file, cached copy or the remote uri itself. */
    private InputStream open(AudioItem item, String folder) throws IOException {
        // The asset path is the uri relative to folder, or the uri alone when folder is null or
        // empty: folder "sounds" and uri "a.mp3" open "sounds/a.mp3".
        if (item.isAsset())
            return getAssets().open(folder == null || "".equals(folder) ? item.uri : folder + "/" + item.uri);
        // A "file:" uri is reduced to its path; any other local uri is used as a plain path.
        if (item.isLocal())
            return new FileInputStream(item.uri.startsWith("file:") ? Uri.parse(item.uri).getPath() : item.uri);
        // A remote item with a downloaded copy in AudioCacheService is read from that file and
        // causes no network request.
        String cached = cachedFile(item.uri);
        if (cached != null)
            return new FileInputStream(cached);
        // A scheme whose connection is not an HttpURLConnection throws ClassCastException here,
        // which onHandleIntent catches as a RuntimeException.
        HttpURLConnection connection = (HttpURLConnection) new URL(item.uri).openConnection();
        connection.setConnectTimeout(TIMEOUT_MS);
        connection.setReadTimeout(TIMEOUT_MS);
        // Only exactly 200 is accepted; any other code, even another 2xx, ends the request with
        // the uri and the code in the message.
        if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
            connection.disconnect();
            throw new IOException(item.uri + ": HTTP " + connection.getResponseCode());
        }
        // The caller's try-with-resources closes this stream once the copy ends.
        return connection.getInputStream();
    }

    /** Path of the downloaded copy AudioCacheService holds for the uri, or null. */
    private String cachedFile(String uri) {
        try {
            // Waits at most 5 seconds; after a timeout the field may still be null and the item is
            // downloaded instead.
            if (bindRequested)
                cacheBound.await(5, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            // Restores the interrupt flag for the worker thread, then goes on without the cache.
            Thread.currentThread().interrupt();
        }
        // Read once into a local so a disconnect between the checks below cannot null it mid-use.
        AudioCacheService cache = audioCacheService;
        if (cache == null || !cache.isCached(uri))
            return null;
        String path = cache.getCacheFilePath(cache.getCacheItem(uri).fileName);
        // A cache entry whose file has gone from disk gives null, so the item is fetched from the
        // network.
        return new File(path).isFile() ? path : null;
    }

    private Uri addToMediaStore(AudioItem item, File file, int type) throws IOException {
        ContentResolver resolver = getContentResolver();
        Uri table = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        // Removes any earlier row for the same path, so setting the same file again does not leave
        // duplicate media entries.
        resolver.delete(table, MediaStore.MediaColumns.DATA + "=?", new String[] {file.getPath()});
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, file.getPath());
        // An item with a null or empty title is listed under the file name.
        values.put(MediaStore.MediaColumns.TITLE, item.title != null && item.title.length() > 0 ? item.title : file.getName());
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType(file.getName()));
        values.put(MediaStore.MediaColumns.SIZE, file.length());
        if (item.artist != null)
            values.put(MediaStore.Audio.AudioColumns.ARTIST, item.artist);
        // For the three known types exactly one of these flags is true; for any other type all
        // three are false.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
        Uri uri = resolver.insert(table, values);
        if (uri == null)
            throw new IOException(file.getName() + ": not added to the media store");
        return uri;
    }

    private static String fileName(String uri) {
        String name = Uri.parse(uri).getLastPathSegment();
        name = name == null ? "" : name.replaceAll("[^A-Za-z0-9._-]", "_");
        if (name.length() == 0)
            name = "ringtone";
        // A dot at index 0 does not count as an extension, so ".x" becomes ".x.mp3".
        return name.indexOf('.') > 0 ? name : name + ".mp3";
    }

    private static String mimeType(String name) {
        // The extension is taken from the sanitized name; an unknown or missing one is registered
        // as audio/mpeg.
        String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(name));
        return type != null ? type : "audio/mpeg";
    }
}
