/*
 * Runs playlist jobs one at a time on the IntentService worker thread: it loads a playlist from a
 * file, builds an expanded playlist from string-array resources on top of the current one, and
 * saves the current playlist. Each step records a PlaylistStatus in a volatile field and in
 * private SharedPreferences, so other components can query progress through the static readers
 * without a service instance. Results go out as local broadcasts carrying filename, playlist id or
 * status name. The last loaded or expanded playlist is kept in a static field. Cancel requests are
 * acted on in onStartCommand, on the main thread, by flagging the active loader or builder.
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

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Radio64555_PlaylistManager extends IntentService {
    /**
     * Common prefix for both command actions and broadcast actions, so receivers can match on it
     * through getActionPrefix.
     */
    private static final String ACTION_PREFIX = "com.mivorio.dev137436.app311241.Radio64555.PlaylistManager.";

    /**
     * Name of the private preferences file that holds the persisted status under KEY_STATUS.
     */
    private static final String PREFS_NAME = "com.mivorio.dev137436.app311241.Radio64555.PlaylistManager";

    private static final String ACTION_LOAD_PLAYLIST = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND_PLAYLIST = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE_PLAYLIST = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL_TASK = ACTION_PREFIX + "action.CANCEL";

    private static final String ACTION_BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";

    private static final String ACTION_PLAYLIST_LOADED = ACTION_BROADCAST_PREFIX + "PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_NOT_LOADED = ACTION_BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";

    private static final String ACTION_PLAYLIST_EXPANDED = ACTION_BROADCAST_PREFIX + "PLAYLIST_EXPANDED";

    private static final String ACTION_PLAYLIST_SAVED = ACTION_BROADCAST_PREFIX + "PLAYLIST_SAVED";

    private static final String ACTION_ERROR = ACTION_BROADCAST_PREFIX + "ERROR";

    private static final String EXTRA_FILENAME = "com.mivorio.dev137436.app311241.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev137436.app311241.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev137436.app311241.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev137436.app311241.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev137436.app311241.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev137436.app311241.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev137436.app311241.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev137436.app311241.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    private static final String EXTRA_STATUS = "com.mivorio.dev137436.app311241.PlaylistManager.extra.STATUS";

    /**
     * Every broadcast sent here adds this category, so receivers must filter on it to match.
     */
    private static final String BROADCAST_CATEGORY = Intent.CATEGORY_DEFAULT;

    private static final String KEY_STATUS = "STATUS";

    /**
     * Static, so it outlives each service instance; it is replaced after a successful load or
     * expand and read by the expand and save jobs.
     */
    private static Playlist currentPlaylist = null;

    private LocalBroadcastManager broadcastManager;

    // Volatile variables for accessing state from onDestroy, etc.
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Volatile because onStartCommand and onDestroy read or flag it on the main thread while
     * onHandleIntent uses it on the worker thread; it holds the loader of the latest load or save.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.Builder expander;
    /**
     * Set only by a cancel request; no shown code clears it, so it stays true for the rest of this
     * service instance.
     */
    private volatile boolean cancelled;

    public Radio64555_PlaylistManager() {
        super("Radio64555_PlaylistManager");
    }

    /**
     * Returns UNKNOWN when the preferences or the key are missing; a stored name that is not a
     * PlaylistStatus constant makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);

        if (prefs != null && prefs.contains(KEY_STATUS)) {
            status = PlaylistStatus.valueOf(prefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * A max age of 0 turns off the freshness check in loadPlaylist, so any successfully read file
     * is accepted; without this extra, onHandleIntent would default to one day.
     */
    static Intent createLoadIntent(Context context, String filepath) {
        Intent intent = new Intent(ACTION_LOAD_PLAYLIST, null, context, Radio64555_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filepath);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) 0);

        return intent;
    }

    /**
     * Returns the playlist only when the load succeeds and is fresh enough, otherwise null with
     * the reason left in the status. The clock is read before loading, so load time is not counted
     * as age. Example: with maxAgeMillis 86,400,000 and a timestamp 90,000,000 ms before now, the
     * age exceeds the limit and the status becomes STALE; a timestamp after now gives a negative
     * age and is also STALE.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;

        // Load an existing playlist...
        loader = new Playlist.PlaylistLoader();

        if (loader != null) {
            try {
                long now = System.currentTimeMillis();

                loader.load(this, filename);

                // Only use the playlist if the loading wasn't cancelled...
                if (!loader.isCancelled() && !loader.isFailed()) {
                    long age = now - loader.timestamp;

                    // Only get the playlist if it is recent enough (if we care)...
                    if (maxAgeMillis <= 0 || age >= 0 && age <= maxAgeMillis) {
                        playlist = loader.getPlaylist(this);

                        setStatus(PlaylistStatus.FRESH);

                        // Notify the audio service about the playlist being loaded...
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (loader.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();

                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * These checks read the persisted status, not the field, so they reflect the last status
     * written by any instance.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);

        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);

        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);

        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Keeps the field, used by broadcasts from this instance, and the preferences value, used by
     * the static readers, in step.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;

        writeStatus(KEY_STATUS, status);
    }

    private void broadcastPlaylistSaved(String filename) {
        // Notify others that the playlist has been saved...
        Intent intent = new Intent();
        intent.setAction(ACTION_PLAYLIST_SAVED);
        intent.addCategory(BROADCAST_CATEGORY);

        intent.putExtra(EXTRA_FILENAME, filename);

        broadcastManager.sendBroadcast(intent);
    }

    private void writeStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, so a static reader on another thread sees the new
                // status once this returns; its result is ignored.
                editor.commit();
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Created before any intent is handled, since every job path ends in a broadcast through
        // it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // If a file is being saved, let it complete. If it is being loaded, cancel it to stop file access...
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isPending() || loader.isRunning())) {
                loader.status = Playlist.PlaylistLoader.LoaderStatus.CANCELLED;
            }
        }

        // The builder is cancelled whatever the status, including while saving after an expand.
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD_PLAYLIST.equals(action)) {
                // Set first so isLoadingOrExpanding reports true for the whole load.
                setStatus(PlaylistStatus.LOADING);

                String filename = intent.getStringExtra(EXTRA_FILENAME);
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                Playlist playlist;

                if (filename != null && !"".equals(filename)) {
                    playlist = loadPlaylist(filename, maxAgeMillis);
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);

                    // Notify someone that the playlist couldn't be loaded...
                    broadcastError(filename, null);

                    return;
                }

                // Cancellation wins even if a playlist was read; in that case the audio service
                // was already told in loadPlaylist, but currentPlaylist is not replaced. A builder
                // left from an earlier expand in this instance also counts.
                if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);

                    broadcastError(filename, null);
                } else {
                    if (playlist != null) {
                        if (playlist != null) {
                            // Notify others that the playlist has been loaded...
                            Intent broadcast = new Intent();
                            broadcast.setAction(ACTION_PLAYLIST_LOADED);
                            broadcast.addCategory(BROADCAST_CATEGORY);

                            // Stored so later expand and save jobs work on this playlist.
                            currentPlaylist = playlist;

                            broadcast.putExtra(EXTRA_FILENAME, filename);
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                            broadcastManager.sendBroadcast(broadcast);
                        }

                        return;
                    } else {
                        // Notify a subscriber that the playlist couldn't be loaded...
                        Intent broadcast = new Intent();
                        broadcast.setAction(ACTION_PLAYLIST_NOT_LOADED);
                        broadcast.addCategory(BROADCAST_CATEGORY);

                        // Carries the reason the load gave no playlist, such as STALE, NOT_FOUND
                        // or ERROR_LOADING.
                        broadcast.putExtra(EXTRA_STATUS, status.name());
                        broadcast.putExtra(EXTRA_FILENAME, filename);

                        broadcastManager.sendBroadcast(broadcast);
                    }

                    return;
                }
            } else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
                // Load a playlist from resources and save it...
                setStatus(PlaylistStatus.EXPANDING);

                // Expanding needs a current playlist; without one the job ends with
                // ERROR_EXPANDING and an error broadcast carrying neither filename nor id.
                Playlist previousPlaylist = getCurrentPlaylist();

                if (previousPlaylist != null) {
                    String previousPlaylistID = previousPlaylist.id;

                    // A missing id extra leaves 0, which getStringArray rejects with
                    // Resources.NotFoundException.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);

                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes the empty check, so with the save flag set
                    // savePlaylist is still called and ends in ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    Playlist playlist = null;

                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);

                        broadcastError(null, previousPlaylist.id);
                    } else if (previousPlaylist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // Kept in the field so a cancel or onDestroy can stop it; the new
                            // playlist keeps the previous id and title.
                            expander = new Playlist.Builder(previousPlaylist.id, previousPlaylist.title);

                            if (expander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);

                                // Carry the previous playlist's details over to the expanded one...
                                Playlist.Builder builder = expander;
                                builder.creator = previousPlaylist.creator;
                                builder.info = previousPlaylist.info;
                                builder.annotation = previousPlaylist.annotation;
                                builder.image = previousPlaylist.image;
                                playlist = builder.addTracks(files, titles, descriptions, trackTypes).build();
                            }

                        }
                    }

                    // A cancel seen by the builder takes priority over a playlist it may have
                    // produced.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);

                        // Notify someone that the playlist expansion was cancelled...
                        broadcastError(null, previousPlaylistID);
                    } else if (playlist != null) {
                        // EXPANDED is written before the optional save, which then moves the
                        // status to SAVING and then SAVED or ERROR_SAVING.
                        setStatus(PlaylistStatus.EXPANDED);

                        // Notify the audio service about the playlist being expanded...
                        AudioService.onPlaylistExpanded(playlist);

                        if (playlist != null) {
                            // Notify others that the playlist has been expanded and loaded...
                            Intent broadcast = new Intent();
                            broadcast.setAction(ACTION_PLAYLIST_EXPANDED);
                            broadcast.addCategory(BROADCAST_CATEGORY);

                            currentPlaylist = playlist;

                            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                            broadcastManager.sendBroadcast(broadcast);
                        }

                        if (saveAfterExpanding) {
                            savePlaylist(playlist, filename);
                        }

                    } else if (!cancelled) {
                        // Skipped when cancelled, since the cancelled branch above already sent an
                        // error broadcast.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);

                        // Notify someone that the playlist couldn't be expanded...
                        broadcastError(null, previousPlaylistID);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);

                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE_PLAYLIST.equals(action)) {
                // Saves whatever playlist is current; a null playlist or an empty or null filename
                // ends in ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);

                Playlist playlist = getCurrentPlaylist();
                String filename = intent.getStringExtra(EXTRA_FILENAME);

                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL_TASK.equals(action)) {
            }
        }
    }

    /**
     * The playlist is wrapped in a fresh loader stored in the field, so a cancel request can flag
     * it, while onDestroy leaves it running because the status is SAVING.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);

            loader = new Playlist.PlaylistLoader(playlist);

            if (loader == null) {
                return;
            }

            try {
                loader.save(this, filename);

                setStatus(PlaylistStatus.SAVED);

                broadcastPlaylistSaved(filename);

                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // Reached on invalid input or after an IOException; a successful save returns earlier.
        setStatus(PlaylistStatus.ERROR_SAVING);

        broadcastError(filename, null);
    }

    /**
     * The status extra comes from the field, so it reports the status set just before this call;
     * filename and id are added only when non-null.
     */
    private void broadcastError(String filename, String playlistID) {
        // Notify others that the task has failed...
        Intent intent = new Intent();
        intent.setAction(ACTION_ERROR);
        intent.addCategory(BROADCAST_CATEGORY);

        intent.putExtra(EXTRA_STATUS, status.name());

        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }

        if (playlistID != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
        }

        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Runs on the main thread before the intent is queued, so a cancel reaches a job already
     * running on the worker thread. The intent is still passed to super.onStartCommand.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL_TASK.equals(action)) {
                // Cancel any loading or saving...
                cancelled = true;

                if (loader != null) {
                    loader.status = Playlist.PlaylistLoader.LoaderStatus.CANCELLED;
                }

                if (expander != null) {
                    expander.cancel();
                }

                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }
}
