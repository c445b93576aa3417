/*
 * IntentService that handles one cache file per request on its worker thread: it reads the file
 * into a fresh map, registers the map only when the read finished uncancelled, and always answers
 * with exactly one local broadcast carrying the filename and the echoed MERGE_AND_DELETE flag.
 * onDestroy cancels a read in progress through the shared signal.
 */
package com.mivorio.dev137436.app311241;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Loads a cache file into a new AudioCacheMap, registers it with AudioCacheService and reports the
 * outcome (LOADED, FILE_NOT_FOUND, CANCELLED or ERROR) as a local broadcast.
 */
public class AudioCacheLoader extends IntentService {
    /**
     * Set only while a load runs; volatile because onDestroy reads it on the main thread while the
     * worker thread writes it.
     */
    private volatile CancelSignal cancelSignal;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        NetworkState.init(this);
    }

    @Override
    public void onDestroy() {
        CancelSignal signal = cancelSignal;
        if (signal != null)
            signal.cancel();
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null)
            return;
        String filename = intent.getStringExtra("com.mivorio.dev137436.app311241.extra.FILENAME");
        // ERROR is the default, so a missing or empty filename, or any IOException other than
        // FileNotFoundException, ends as ERROR.
        String action = "com.mivorio.dev137436.app311241.AudioCacheLoader.broadcast.ERROR";
        if (filename != null && filename.length() > 0) {
            AudioCacheMap map = new AudioCacheMap(AudioCacheService.cacheCapacity(), null);
            CancelSignal signal = new CancelSignalImpl();
            cancelSignal = signal;
            try {
                map.load(this, filename, signal);
                // A cancelled load returns early without filling the map, so it is reported but
                // never registered.
                if (signal.isCancelled()) {
                    action = "com.mivorio.dev137436.app311241.AudioCacheLoader.broadcast.CANCELLED";
                } else {
                    // The service finds the loaded map only through its registry.
                    AudioCacheService.registerCache(filename, map);
                    action = "com.mivorio.dev137436.app311241.AudioCacheLoader.broadcast.LOADED";
                }
            } catch (FileNotFoundException e) {
                action = "com.mivorio.dev137436.app311241.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
            } catch (IOException e) {
                e.printStackTrace();
            }
            cancelSignal = null;
        }
        Intent result = new Intent(action);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra("com.mivorio.dev137436.app311241.extra.FILENAME", filename);
        // Passed through untouched so the receiver knows what the request asked for; an absent
        // extra becomes false.
        result.putExtra("com.mivorio.dev137436.app311241.extra.MERGE_AND_DELETE",
                intent.getBooleanExtra("com.mivorio.dev137436.app311241.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}
