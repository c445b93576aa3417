/*
 * Runs playlist load, expand and save jobs as an IntentService, so onHandleIntent handles one
 * queued intent at a time on a worker thread, while onStartCommand runs on the main thread and can
 * flag a cancel during a job. Each job moves the status through setStatus, which keeps it in a
 * field and also writes its enum name to private shared preferences, so the static readStatus
 * helpers let other components check progress without a service instance. Results go out as local
 * broadcasts that carry the filename, playlist ID or status name. A loaded or expanded playlist is
 * kept in the static currentPlaylist, which the expand and save actions read, so a load or
 * setCurrentPlaylist must come before them.
 */
package com.mivorio.dev137436.app311241;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Podcast6945_PlaylistManager extends IntentService {

    /** Flag for whether playlist loading and expanding should be cancelled. */
    private volatile boolean cancelled;

    /** Prefs filename. */
    public static final String PREFS_FILENAME = "com.mivorio.dev137436.app311241.Podcast6945.PlaylistManager";

    /** Prefs prefix. */
    public static final String PREFIX = "com.mivorio.dev137436.app311241.Podcast6945.PlaylistManager.";

    /** Status pref tag. */
    public static final String STATUS = "STATUS";

    /** Action for load intent. */
    public static final String ACTION_LOAD = PREFIX + "action.LOAD";

    /** Action for expand intent. */
    public static final String ACTION_EXPAND = PREFIX + "action.EXPAND";

    /** Action for save intent. */
    public static final String ACTION_SAVE = PREFIX + "action.SAVE";

    /** Action for cancel intent. */
    public static final String ACTION_CANCEL = PREFIX + "action.CANCEL";

    /** Intent extra for filename. */
    public static final String EXTRA_FILENAME =
        "com.mivorio.dev137436.app311241.PlaylistManager.extra.FILENAME";

    /** Intent extra for status. */
    public static final String EXTRA_STATUS =
        "com.mivorio.dev137436.app311241.PlaylistManager.extra.STATUS";

    /** Intent extra for file max age threshold. */
    public static final String EXTRA_MAX_AGE_MILLISECS =
        "com.mivorio.dev137436.app311241.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /** Intent extra for playlist ID. */
    public static final String EXTRA_PLAYLIST_ID =
        "com.mivorio.dev137436.app311241.PlaylistManager.extra.PLAYLIST_ID";

    /** Intent extra for files resource ID. */
    public static final String EXTRA_FILES_RES_ID =
        "com.mivorio.dev137436.app311241.PlaylistManager.extra.FILES_RES_ID";

    /**
     * Intent extra for the string-array resource ID of track titles, passed to
     * Playlist.Builder.addTracks alongside the files array.
     */
    public static final String EXTRA_TITLES_RES_ID =
        "com.mivorio.dev137436.app311241.PlaylistManager.extra.TITLES_RES_ID";

    /**
     * Intent extra for the string-array resource ID of track descriptions; a missing extra reads
     * as 0.
     */
    public static final String EXTRA_DESCRIPTIONS_RES_ID =
        "com.mivorio.dev137436.app311241.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

    /**
     * Intent extra for the string-array resource ID of track types, the fourth array given to
     * addTracks.
     */
    public static final String EXTRA_TRACK_TYPES_RES_ID =
        "com.mivorio.dev137436.app311241.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    /** Intent extra for whether to save after expanding. */
    public static final String EXTRA_SAVE_AFTER_EXPANDING =
        "com.mivorio.dev137436.app311241.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /** Broadcast action for playlist loaded. */
    public static final String BROADCAST_PLAYLIST_LOADED =
        PREFIX + "broadcast.PLAYLIST_LOADED";

    /** Broadcast action for playlist not loaded. */
    public static final String BROADCAST_PLAYLIST_NOT_LOADED =
        PREFIX + "broadcast.PLAYLIST_NOT_LOADED";

    /** Broadcast action for error loading or expanding playlist. */
    public static final String BROADCAST_ERROR =
        PREFIX + "broadcast.ERROR";

    /** Broadcast action for playlist expanded. */
    public static final String BROADCAST_PLAYLIST_EXPANDED =
        PREFIX + "broadcast.PLAYLIST_EXPANDED";

    /** Broadcast action for playlist saved. */
    public static final String BROADCAST_PLAYLIST_SAVED =
        PREFIX + "broadcast.PLAYLIST_SAVED";

    /** Broadcast manager to send intents. */
    private LocalBroadcastManager broadcastManager;

    /** Status of playlist manager operations. */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;


    /** The playlist currently loaded in memory. */
    private static Playlist currentPlaylist;

    /** Playlist storage. */
    private volatile Playlist.PlaylistLoader storage;

    /** Playlist expander. */
    private volatile Playlist.Builder expander;




    /** Creates a playlist manager IntentService. */
    public Podcast6945_PlaylistManager() {
        // IntentService uses this name for the worker thread that runs onHandleIntent.
        super("Podcast6945_PlaylistManager");
    }

    /** Create an intent to load a playlist without a max age limit. */
    static Intent createLoadIntent(Context context, String playlistFilename)
    {
        Intent intent = new Intent(ACTION_LOAD, null, context, Podcast6945_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, playlistFilename);
        // A max age of 0 turns off the staleness check in loadPlaylist, which only compares
        // positive thresholds; without this extra, onHandleIntent would fall back to one day.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
        return intent;
    }

    /**
     * Loads the playlist data from file.
     * @param filename filename to load playlist from
     * @param maxFileAgeThresholdMillisecs maximum age in milliseconds for file before it is considered stale; 0 or less means no limit
     * @return the loaded playlist, or null if none was loaded
     */
    private Playlist loadPlaylist(String filename, long maxFileAgeThresholdMillisecs)
    {
        Playlist playlist = null;
        // The loader is kept in the storage field so onStartCommand and onDestroy can mark it
        // cancelled while the load runs on the worker thread.
        storage = new Playlist.PlaylistLoader();
        if (storage != null)
        {
            // This local shadows the status field; the catch blocks set it and setStatus below
            // stores it.
            PlaylistStatus status;
            try {
                // Taken before load, so the time spent reading the file does not count toward the
                // file's age.
                long now = System.currentTimeMillis();
                storage.load(this, filename);
                // A cancelled or failed open returns null. A failed one sets ERROR_LOADING; the
                // caller then decides between the cancelled and not-loaded outcomes.
                boolean cancelledOrFailed = storage.isCancelled() || storage.isFailed();
                if (storage.isFailed())
                    setStatus(PlaylistStatus.ERROR_LOADING);
                if (!cancelledOrFailed)
                {
                    long age = now - storage.timestamp;
                    // Example: with a one-day threshold of 86,400,000 ms and a file written 25
                    // hours ago, age is 90,000,000 ms and the result is STALE; a timestamp later
                    // than now gives a negative age and is also STALE. A threshold of 0 or less
                    // skips both tests.
                    if (maxFileAgeThresholdMillisecs > 0l &&
                        (age < 0l || age > maxFileAgeThresholdMillisecs))
                    {
                        setStatus(PlaylistStatus.STALE);
                        // Returns null without building the playlist, so onHandleIntent broadcasts
                        // NOT_LOADED with status STALE.
                        return playlist;
                    }
                    playlist = storage.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService learns of the new playlist before onHandleIntent stores it in
                    // currentPlaylist and broadcasts.
                    AudioService.onPlaylistLoaded(playlist);
                }
                return playlist;
            } catch (FileNotFoundException e) {
                // A missing file is recorded as NOT_FOUND, kept apart from a read error, and no
                // stack trace is printed.
                status = PlaylistStatus.NOT_FOUND;
            } catch (IOException e) {
                e.printStackTrace();
                status = PlaylistStatus.ERROR_LOADING;
            }
            // Reached only after an exception; both catch paths end by returning null.
            setStatus(status);
        }
        return playlist;
    }

    /** Retrieves the manager status from the prefs. */
    static PlaylistStatus readStatus(ContextWrapper context)
    {
        // UNKNOWN is returned while the prefs file holds no status, for example before any status
        // has been written.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_FILENAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(STATUS))
        {
            String name = prefs.getString(STATUS, PlaylistStatus.UNKNOWN.name());
            // The stored string is an enum name written by saveStatusPref, so valueOf maps it back
            // to the same constant.
            status = PlaylistStatus.valueOf(name);
        }
        return status;
    }

    public static String getPrefix() {
        return PREFIX;
    }

    static void setCurrentPlaylist(Playlist currentPlaylist) {
        // Replaces the playlist that the expand and save actions work on, without loading,
        // notifying AudioService or broadcasting.
        Podcast6945_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        boolean success = false;

        // A null playlist, null filename or empty filename skips saving, leaves success false and
        // ends in ERROR_SAVING with an error broadcast.
        if (playlist != null && filename != null && !"".equals(filename))
        {
            setStatus(PlaylistStatus.SAVING);
            // The saving loader replaces the storage field; because status is SAVING at this
            // point, onDestroy leaves it running instead of cancelling it.
            storage = new Playlist.PlaylistLoader(playlist);
            if (storage != null)
            {
                try {
                    storage.save(this, filename);
                    success = true;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } else {
                return;
            }
        }
        if (success) {
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(filename);
        } else {
            // Both an IOException from save and rejected input reach this branch; the broadcast
            // carries ERROR_SAVING and the filename when it is not null.
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * The field must be updated before any broadcastError call, because that method reads the
     * status field for its EXTRA_STATUS value.
     */
    private void setStatus(PlaylistStatus status)
    {
        this.status = status;
        // The copy in prefs is the one that readStatus and the isExpanding-style helpers see.
        saveStatusPref(STATUS, status);
    }

    private void broadcastPlaylistSaved(String playlistFilename)
    {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, playlistFilename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void saveStatusPref(String key, PlaylistStatus status)
    {
        SharedPreferences prefs = getSharedPreferences(PREFS_FILENAME, Context.MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null)
            {
                edit.putString(key, status.name());
                // commit writes synchronously on the calling thread, here the worker thread, so
                // the stored status is current before the job's next step runs.
                edit.commit();
            }
        }
    }

    private void broadcastError(String filename, String playlistId)
    {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Sends the current status name, which is why callers set the failing status first;
        // receivers can tell a cancel from an error by this value.
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        // Filename and playlist ID are optional: load and save errors pass a filename, expand
        // errors a playlist ID.
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Reads the persisted status, so it reflects the last setStatus call even when asked from
     * another component.
     */
    static boolean isExpanding(ContextWrapper context)
    {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set in onCreate, before any intent is handled, so every broadcast method can use it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A pending or running loader is marked CANCELLED unless the status is SAVING, so a save
        // in progress is left to finish.
        if (status != PlaylistStatus.SAVING && storage != null && (storage.isPending() || storage.isRunning())) {
            storage.status = Playlist.PlaylistLoader.LoaderStatus.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }


    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is stored first, so isLoadingOrExpanding reports true for the whole
                // load.
                setStatus(PlaylistStatus.LOADING);
                Playlist playlist = null;
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // DAY_IN_MILLIS applies only when the extra is absent, because createLoadIntent
                // always supplies 0.
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                // A null or empty filename fails at once with ERROR_LOADING, without creating a
                // loader.
                if (filename != null && !"".equals(filename)) {
                    playlist = loadPlaylist(filename, maxAgeMillis);
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                // Any of three signals counts as cancellation: the service-wide flag from
                // onStartCommand, a cancelled loader or a cancelled expander; this check wins over
                // a loaded playlist.
                if (cancelled || (storage != null && storage.isCancelled()) || (expander != null && expander.isCancelled()))
                {
                    // Cancelled
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else {
                    if (playlist != null)
                    {
                        if (playlist != null)
                        {
                            // Broadcast playlist data
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist is set before the broadcast so a receiver can fetch
                            // it with getCurrentPlaylist.
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    } else {
                        // No playlist data
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status tells why no playlist came back, for example STALE from the
                        // age check, NOT_FOUND or ERROR_LOADING.
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion starts from the static currentPlaylist, so a load or
                // setCurrentPlaylist must have supplied it.
                Playlist origPlaylist = currentPlaylist;
                Playlist newPlaylist = null;
                String origPlaylistId = null;
                if (origPlaylist != null)
                {
                    origPlaylistId = origPlaylist.id;
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String newFilename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving needs the extra set to true and a filename other than the empty
                    // string; a null filename is left to savePlaylist, which rejects it.
                    boolean saveAfterExpanding = !"".equals(newFilename) &&
                        intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // The cancel flag is checked before any resource arrays are read.
                    if (cancelled)
                    {
                        // Cancelled
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, origPlaylist.id);
                    } else {
                        Resources res = getResources();
                        if (origPlaylist != null && res != null) {
                            // The expanded playlist keeps the original ID and title; the expander
                            // sits in a field so a cancel from onStartCommand or onDestroy can
                            // reach it.
                            expander = new Playlist.Builder(origPlaylist.id, origPlaylist.title);
                            if (expander != null) {
                                String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descriptionsResId);
                                String[] trackTypes = res.getStringArray(trackTypesResId);
                                Playlist.Builder builder = expander;
                                // The protocol, host and path fields are carried over from the
                                // original unchanged.
                                builder.protocol = origPlaylist.protocol;
                                builder.host = origPlaylist.host;
                                builder.basePath = origPlaylist.basePath;
                                builder.contentPath = origPlaylist.contentPath;
                                // The four arrays are passed in this order: files, titles,
                                // descriptions, track types.
                                newPlaylist = builder.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // A cancel that arrived during the build takes priority over any result, and
                    // the method returns before currentPlaylist is replaced.
                    if (expander != null && expander.isCancelled())
                    {
                        // Cancelled while expanding
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, origPlaylistId);
                        return;
                    }
                    if (newPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // Update the data in the audio service, now that the playlist has been expanded
                        AudioService.onPlaylistExpanded(newPlaylist);

                        // Broadcast successful expansion
                        if (newPlaylist != null) {
                            // Broadcast playlist data
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist replaces currentPlaylist, so a later
                            // ACTION_SAVE writes the expanded version.
                            currentPlaylist = newPlaylist;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }

                        // Save the playlist, if requested
                        if (saveAfterExpanding) {
                            // Saving runs in the same job after the EXPANDED broadcast and moves
                            // the status on to SAVING and then SAVED or ERROR_SAVING.
                            savePlaylist(newPlaylist, newFilename);
                        }
                    } else {
                        // Something failed, the expansion is null
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, origPlaylistId);
                    }
                } else {
                    // No playlist to expand
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, origPlaylistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Save playlist
                setStatus(PlaylistStatus.SAVING);
                // SAVING is set here even when savePlaylist then rejects the input and ends in
                // ERROR_SAVING.
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread as the intent arrives, so a cancel acts on the
        // job already running instead of waiting in the queue behind it.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            // The flag is read on the worker thread and is never reset, so later load and expand
            // intents handled by this service instance also report cancellation.
            cancelled = true;
            if (storage != null)
            {
                storage.status = Playlist.PlaylistLoader.LoaderStatus.CANCELLED;
            }
            if (expander != null)
            {
                expander.cancel();
            }
            // stopSelf asks the service to stop; onDestroy then cancels again any loader or
            // expander still pending or running.
            stopSelf();
        }
        // The cancel intent is still queued by super, and onHandleIntent takes no action for it.
        return super.onStartCommand(intent, flags, startId);
    }
}
