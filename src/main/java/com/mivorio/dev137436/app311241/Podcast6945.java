/*
 * An Android activity that lists podcast episodes in a RecyclerView and coordinates three
 * background services: a bound audio playback service, a bound download cache service, and a
 * playlist manager service that it reaches by intents and that answers by local broadcasts.
 * onStart binds both services and registers four local broadcast receivers, and onStop saves
 * state, cancels the cache refresh, unbinds and unregisters. The playlist is either built at once
 * from resource arrays or, when expandable, loaded from a saved file or expanded by the manager;
 * the manager's broadcasts then replace the activity's playlist and hand it to the audio service.
 * Context menu picks, options menu picks and button clicks become service intents, cache calls,
 * share intents, ringtone requests behind permission checks, or a track-info dialog that
 * background tasks fill in.
 */
package com.mivorio.dev137436.app311241;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.Date;

/**
 * The activity is its own click listener and also implements every adapter listener and callback
 * interface, so refreshAdapter passes this same instance to the EpisodeAdapter three times.
 */
public class Podcast6945 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener, EpisodeAdapter.AdapterListener, EpisodeAdapter.AdapterCallbacks {
    /**
     * Broadcast actions sent by the playlist manager; onStart registers them in one filter and
     * PlaylistManagerReceiver dispatches on them.
     */
    private static final String ACTION_PLAYLIST_LOADED = "com.mivorio.dev137436.app311241.Podcast6945.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_NOT_LOADED = "com.mivorio.dev137436.app311241.Podcast6945.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_PLAYLIST_SAVED = "com.mivorio.dev137436.app311241.Podcast6945.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String ACTION_PLAYLIST_EXPANDED = "com.mivorio.dev137436.app311241.Podcast6945.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_PLAYLIST_ERROR = "com.mivorio.dev137436.app311241.Podcast6945.PlaylistManager.broadcast.ERROR";
    /**
     * Set only when audioConnection connects and cleared in onDestroy; binding is asynchronous, so
     * nearly every playback path checks it for null before use.
     */
    private AudioService audioService;
    /**
     * STATUS_KEY and TRACK_KEY are written to the activity's own preferences by saveListState, and
     * SCROLL_TO_ITEM_KEY is shared by saveListState and restoreScrollPosition.
     */
    private static final String STATUS_KEY = "playerState";
    private static final String TRACK_KEY = "currentTrack";
    private static final String SCROLL_TO_ITEM_KEY = "listIndex";
    /**
     * The keys from here down are saved-instance bundle keys; onSaveInstanceState writes them and
     * onCreate reads them back, so dialog contents and progress flags survive recreation.
     */
    private static final String SHOWING_TRACK_INFO_KEY = "ShowingTrackInfo";
    private static final String PENDING_ITEM_KEY = "GettingTrackInfo";
    private static final String LAST_BAD_HTML_KEY = "LastBad7Html";
    private static final String TRACK_INFO_TITLE_KEY = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM_KEY = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST_KEY = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR_KEY = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST_KEY = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION_KEY = "TrackInfoDescription";
    private static final String TRACK_INFO_SCROLL_KEY = "TrackInfoScrollY";
    private static final String STATUS_TEXT_KEY = "StatusText";
    private static final String START_PROGRESS_WHEN_READY_KEY = "StartProgressWhenActionReady";
    private static final String MUST_REFRESH_ACTION_KEY = "NeedRefreshAction";
    private static final String PLAYLIST_IS_EXPANDABLE_KEY = "PlaylistIsExpandable";
    /**
     * Request code for the system write-settings screen opened with startActivityForResult and
     * matched in onActivityResult; it differs from the runtime-permission codes 1 to 3 so the two
     * results cannot be confused.
     */
    private static final int WRITE_SETTINGS_PERMISSION_REQUEST = 50;
    /**
     * One day. Sent to the playlist manager as the maximum age for a saved playlist.
     */
    private static final long PLAYLIST_MAX_AGE_MILLIS = DateUtils.DAY_IN_MILLIS;
    /**
     * Track-info dialog contents: setTrackInfo fills them, onPrepareDialog shows them, and the
     * instance-state bundle carries them across recreation together with the description's
     * vertical scroll offset.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Static and initialised to true; showContextMenu adds the download entries only while it is
     * set.
     */
    private static boolean downloadEnabled = true;
    /**
     * One checker shared by every instance of this class, queried by isParentReachable.
     */
    private static MivorioActivity.ParentReachabilityChecker parentReachabilityChecker = new MivorioActivity.ParentReachabilityChecker();
    /**
     * True when the track list comes from the playlist manager instead of being built in onCreate;
     * it decides whether onStop saves the playlist and whether onRestart reloads or re-expands it.
     */
    private boolean playlistExpandable;
    /**
     * Created while the activity is constructed on the main thread, so runnables posted from
     * showTrackInfo and onPrepareDialog run on the main thread even when a background task's
     * listener triggers them.
     */
    private final Handler handler = new Handler();
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * audioServiceBound and audioServiceStarting together keep onStart and startPlayback from
     * binding twice while a bind is in flight; onStop clears both after unbinding.
     */
    private boolean audioServiceBound;
    private boolean audioServiceStarting;
    private AudioCacheServiceReceiver audioCacheReceiver;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * When set, playback of track 0 starts as soon as both the service and the playlist are
     * present, checked in onServiceConnected and in refreshAdapter, and it is then cleared so this
     * happens once.
     */
    private boolean playPending;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean configRetained;
    protected RecyclerView recycler;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * Remembers a request to show the refresh spinner made before the refresh menu item existed;
     * onCreateOptionsMenu replays it once the item is found.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it is set only for expandable
     * playlists.
     */
    private boolean needRefreshAction;
    /**
     * True while the track-info dialog is up; cleared by the dialog's OK button and its cancel
     * listener.
     */
    boolean showingTrackInfo;
    /**
     * The running track-info lookup task, cancelled when the progress dialog is cancelled or the
     * activity is destroyed.
     */
    Cancelable currentTask;
    /**
     * The item whose track info is being fetched; a non-null value saved in the bundle makes
     * onCreate treat the lookup as still wanted.
     */
    AudioItem pendingItem;
    /**
     * A live-stream URI equal to this value is shown without fetching stream status; see
     * isNewHtml.
     */
    volatile String lastBadHtml;
    private View trackInfoView;
    private Playlist playlist;
    /**
     * Cleared when the cache service disconnects.
     */
    private CacheLookup cacheData;
    /**
     * Only the newest refresh task is kept here, so onStop can cancel it.
     */
    private CacheRefreshTask cacheRefreshTask;
    /**
     * Managed-dialog ids passed to showDialog and removeDialog and dispatched in onCreateDialog
     * and onPrepareDialog.
     */
    private static final int DIALOG_SHOW_TRACK_INFO = 2;
    private static final int DIALOG_PROGRESS_TRACK_INFO = 3;
    /**
     * Playlist identity and the manager's save file name; buildPlayIntent, loadPlaylist,
     * savePlaylist and expandPlaylist all use the same FILENAME so load and save meet on one file.
     */
    private static final String PLAYLIST_ID = "Podcast6945/podcast_playlist_0";
    private static final String FILENAME = "Podcast6945_playlist.json";
    /**
     * When the cache service connects, the shared data file is merged and then this screen's own
     * file is switched to; a LOADED broadcast naming either file triggers a cache refresh.
     */
    private static final String GLOBAL_CACHE_DATA_FILE = "audio_cache.dat";
    private static final String LOCAL_CACHE_DATA_FILE = "Podcast6945_cache.dat";

    /**
     * Context-menu group ids; showContextMenu adds each item with a group id and the list position
     * as item id, and onContextItemSelected switches on the group and reads the position back from
     * the item id.
     */
    private static final int CONTEXT_MENU_GROUP_RINGTONE = 1;
    private static final int CONTEXT_MENU_GROUP_NOTIFICATION = 2;
    private static final int CONTEXT_MENU_GROUP_ALARM = 3;
    private static final int CONTEXT_MENU_GROUP_SHARE = 4;
    private static final int CONTEXT_MENU_GROUP_TRACK_INFO = 6;
    private static final int CONTEXT_MENU_GROUP_DOWNLOAD_AND_PLAY = 11;
    private static final int CONTEXT_MENU_GROUP_DOWNLOAD = 12;
    private static final int CONTEXT_MENU_GROUP_CANCEL_DOWNLOAD = 13;
    private static final int CONTEXT_MENU_GROUP_PLAY_STREAM = 14;
    private static final int CONTEXT_MENU_GROUP_PLAY = 15;
    private static final int CONTEXT_MENU_GROUP_PAUSE_PLAYBACK = 16;
    private static final int CONTEXT_MENU_GROUP_STOP_PLAYBACK = 17;
    private static final int CONTEXT_MENU_GROUP_REWIND_PLAYBACK = 18;
    private static final int CONTEXT_MENU_GROUP_DELETE = 19;

    /**
     * -1 means not yet resolved; onCreate fills it in, and the share fallbacks use it to get the
     * app name.
     */
    int defaultIconRes = -1;
    /**
     * pendingRequestCode and pendingItemId carry which sound type and which list position are
     * wanted across the write-settings screen and the runtime permission dialog; -1 means nothing
     * pending, and every path that finishes or abandons the request resets both.
     */
    private int pendingRequestCode = -1;
    private int pendingItemId = -1;
    private boolean ringtoneEnabled;
    private boolean alarmEnabled;
    private boolean notificationEnabled;
    private boolean shareEnabled;
    private boolean shareOptionVisible;
    /**
     * One Toast reused by setRepeatMode, so quick repeat-mode changes replace the visible text
     * instead of queuing several toasts.
     */
    private Toast toast = null;
    private static final String PACKAGE_NAME = "com.mivorio.dev137436.app311241";
    /**
     * Track index from the launching intent's AutoPlayTrack extra, -1 when absent; whichever of
     * onServiceConnected or refreshAdapter sees it first with both service and playlist present
     * consumes it and resets it to -1.
     */
    private int autoPlayTrack = -1;
    private static final String EXTRA_AUTOPLAY = "AutoPlayTrack";
    private int displayRotation;
    private int toolbarColor;
    /**
     * These three codes are both the context-menu action kind and the runtime-permission request
     * code, so onRequestPermissionsResult maps them straight to RingtoneManager types.
     */
    private static final int RINGTONE_REQUEST = 1;
    private static final int NOTIFICATION_REQUEST = 2;
    private static final int ALARM_REQUEST = 3;
    /**
     * Flipped on every blinkTask run.
     */
    private boolean blinkOn = false;
    /**
     * cacheBound and cacheStarted play the same role for the cache service as the two audio flags,
     * guarding against a second start and bind in onStart.
     */
    private boolean cacheBound;
    private boolean cacheStarted;
    private static final String EXTRA_SEEK_POSITION = "com.mivorio.dev137436.app311241.extra.SEEK_POSITION";
    /**
     * Read from PodcastPreferences in every onStart.
     */
    private PlayMode playMode = PlayMode.STREAM;
    private static final String RINGTONE_SET_ACTION = "com.mivorio.dev137436.app311241.SetRingtoneService.RINGTONE_SET";
    private static final String SET_RINGTONE_ERROR_ACTION = "com.mivorio.dev137436.app311241.SetRingtoneService.ERROR";
    private int unsetFlagsA = 0xdfffffff;
    private int unsetFlagsB = 0xdfffffff;
    private String statusText;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView titleView;
    /**
     * Each run toggles the current-time view: with blinkOn starting false, the first run hides the
     * view and sets blinkOn, and the second run shows it again. Nothing happens while the view has
     * not been looked up yet.
     */
    private RepeatingTask blinkTask = new RepeatingTask(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
                blinkOn = !blinkOn;
            }
        }
    });
    /**
     * Copies the service's position into the seek bar and time label, then reposts itself one
     * second later only while the service reports playing, so the loop ends by itself once
     * playback pauses or stops.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService == null) {
                return;
            }
            if (seekBar != null) {
                int pos = audioService.getPosition();
                // -1 from getPosition means no position; the bar is still set to -1 but the label
                // shows 0:00 instead of a formatted -1.
                if (pos != -1) {
                    seekBar.setProgress(pos);
                    setCurrentTimeText(formatTime(pos));
                } else {
                    seekBar.setProgress(pos);
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    /*
     * Listener for messages from AudioService.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Every broadcast is ignored unless the bound service is playing this screen's
            // playlist, so another screen's playback cannot change this list or seek bar.
            if (!isPlayingCurrentPlaylist()) {
                return;
            }
            // A state change can change any row's play indicator, so the whole list is redrawn
            // instead of a single row.
            if ("com.mivorio.dev137436.app311241.broadcast.STATE_CHANGED".equals(action)) {
                RecyclerView.Adapter adapter = recycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev137436.app311241.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // A POSITION_CHANGED broadcast without the seek extra is treated as position
                    // 0.
                    int pos = intent.getIntExtra(EXTRA_SEEK_POSITION, 0);
                    seekBar.setProgress(pos);
                    setCurrentTimeText(formatTime(pos));
                }
            } else if ("com.mivorio.dev137436.app311241.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev137436.app311241.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev137436.app311241.broadcast.ERROR".equals(action)) {
                // setStatusText also stores the message in statusText, so an error shown in the
                // title survives recreation through STATUS_TEXT_KEY.
                String errorDesc = intent.getStringExtra("com.mivorio.dev137436.app311241.extra.ERROR_MESSAGE");
                if (errorDesc != null) {
                    setStatusText(errorDesc);
                }
            }
        }
    }

    /*
     * Listener for messages from AudioCacheService.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Unlike AudioServiceReceiver, this receiver does not check which playlist the service
            // is playing; cache changes redraw the list whatever is playing.
            if ("com.mivorio.dev137436.app311241.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                RecyclerView.Adapter adapter = recycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev137436.app311241.AudioCache.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev137436.app311241.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (playlist != null) {
                        playlist.indexOfUri(fromUri);
                    }
                }
            } else if ("com.mivorio.dev137436.app311241.AudioCache.broadcast.DELETED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev137436.app311241.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    // A deletion toast is shown only when the deleted URI belongs to this
                    // playlist, that is when indexOfUri returns anything but -1.
                    if (playlist != null && playlist.indexOfUri(fromUri) != -1) {
                        Toast.makeText(Podcast6945.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                    }
                }
            } else if ("com.mivorio.dev137436.app311241.AudioCache.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev137436.app311241.extra.FILENAME");
                // Only LOADED broadcasts for the two cache files this screen uses matter; for them
                // the cache state is reconciled again and the list redrawn.
                if (filename != null && (filename.equals(GLOBAL_CACHE_DATA_FILE) || filename.equals(LOCAL_CACHE_DATA_FILE))) {
                    startCacheRefresh();
                    RecyclerView.Adapter adapter = recycler.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            } else if ("com.mivorio.dev137436.app311241.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev137436.app311241.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (playlist != null) {
                        playlist.indexOfUri(fromUri);
                    }
                }
            } else if ("com.mivorio.dev137436.app311241.AudioCache.broadcast.CANCELLED".equals(action)) {
            } else if ("com.mivorio.dev137436.app311241.AudioCache.broadcast.ERROR".equals(action)) {
                // An ERROR broadcast with a null or empty message shows nothing.
                String errorMsg = intent.getStringExtra("com.mivorio.dev137436.app311241.extra.ERROR_MESSAGE");
                if (errorMsg != null && errorMsg.length() > 0) {
                    Toast.makeText(Podcast6945.this, errorMsg, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Listens for 'ringtone set' messages from SetRingtoneService.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (RINGTONE_SET_ACTION.equals(action)) {
            } else if (SET_RINGTONE_ERROR_ACTION.equals(action)) {
            }
        }
    }

    /**
     * Listens for messages from PlaylistManager.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (ACTION_PLAYLIST_LOADED.equals(action)) {
                // Computed against the old playlist before it is replaced: the service counts as
                // playing this screen when it has no playlist at all or when its playlist isSameAs
                // the current one, and only then does it receive the new instance.
                boolean wasPlayingThis = (audioService != null)
                                         && (audioService.getPlaylist() == null
                                             || audioService.getPlaylist().isSameAs(playlist));
                // Repeat mode and order come from this screen's fixed values (OFF and SEQUENTIAL)
                // and replace whatever the loaded file holds.
                Playlist.RepeatMode savedRepeatMode = getRepeatMode();
                Playlist.PlaybackOrder savedPlaylistOrder = getPlaybackOrder();
                Playlist pl = Podcast6945_PlaylistManager.getCurrentPlaylist();
                if (pl != null) {
                    playlist = pl;
                    playlist.repeatMode = savedRepeatMode;
                    playlist.playbackOrder = savedPlaylistOrder;
                    // syncPlaylist runs before the adapter refresh so the new list already shows
                    // the service's current track and playback state.
                    syncPlaylist(playlist);
                    refreshAdapter();
                    // Only the LOADED path saves here; the EXPANDED path skips it because
                    // expandPlaylist asks the manager to save after expanding.
                    savePlaylist();
                    if (wasPlayingThis) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
            } else if (ACTION_PLAYLIST_NOT_LOADED.equals(action)) { // Expand & save
                // The manager had no saved playlist to give, so the list is rebuilt from
                // resources; expandPlaylist also shows the refresh spinner.
                expandPlaylist();
            } else if (ACTION_PLAYLIST_EXPANDED.equals(action)) {
                boolean wasPlayingThis = (audioService != null)
                                         && (audioService.getPlaylist() == null
                                             || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode savedRepeatMode = getRepeatMode();
                Playlist.PlaybackOrder savedPlaylistOrder = getPlaybackOrder();
                Playlist pl = Podcast6945_PlaylistManager.getCurrentPlaylist();
                if (pl != null) {
                    playlist = pl;
                    playlist.repeatMode = savedRepeatMode;
                    playlist.playbackOrder = savedPlaylistOrder;
                    syncPlaylist(playlist);
                    refreshAdapter();
                    if (wasPlayingThis) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
                // The spinner is hidden even when the manager returned no playlist, so an
                // expansion always ends the progress display.
                hideRefreshProgress();
            } else if (ACTION_PLAYLIST_SAVED.equals(action)) {
            } else if (ACTION_PLAYLIST_ERROR.equals(action)) {
                String status = intent.getStringExtra("com.mivorio.dev137436.app311241.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // The status extra is an enum constant name; valueOf throws
                    // IllegalArgumentException for a name that is not a PlaylistStatus. Only
                    // ERROR_EXPANDING stops the spinner; other errors change nothing here.
                    PlaylistStatus error = PlaylistStatus.valueOf(status);
                    switch (error) {
                    case ERROR_EXPANDING:
                        hideRefreshProgress();
                        break;
                    default:
                        break;
                    }
                }
            }
        }
    }

    /**
     * True only when the service is bound, a playlist exists, and that playlist isSameAs the one
     * the service holds.
     */
    private boolean isPlayingCurrentPlaylist() {
        return (audioService != null) &&
               (playlist != null) &&
               playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Returns OFF; the playlist receiver applies this value to every loaded or expanded playlist.
     */
    private static Playlist.RepeatMode getRepeatMode() {
        return Playlist.RepeatMode.OFF;
    }

    /**
     * Delegates to TimeFormat.formatMillis, so positions are treated as milliseconds.
     */
    private static String formatTime(int position) {
        return TimeFormat.formatMillis(position);
    }

    /**
     * Looks the view up on first use and caches it; if the layout has no time_current view the
     * text is dropped silently.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Each call starts a fresh CacheRefreshTask and keeps only the newest in cacheRefreshTask,
     * which onStop cancels.
     */
    private void startCacheRefresh() {
        cacheRefreshTask = new CacheRefreshTask();
        if (cacheRefreshTask != null) {
            cacheRefreshTask.execute(new Void[0]);
        }
    }

    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName classname, IBinder service) {
            // The service is reached through the binder's serviceReference; get() may yield null,
            // which the playlist block below checks for.
            ServiceBinder binder = (ServiceBinder)service;
            audioService = (AudioService)binder.serviceReference.get();
            audioServiceBound = true;
            // Playlist handover and autoplay happen only when both the playlist and the service
            // exist; with no playlist yet, refreshAdapter does the same work once the playlist
            // arrives.
            if (playlist != null && audioService != null) {
                Playlist cur = audioService.getPlaylist();
                // If the service has no tracks, this activity takes ownership of playback.
                // playerType 2 and setPlaylistSetByActivity(true) mark the playlist as set from
                // this screen.
                if (cur == null || cur.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setPlaylistSetByActivity(true);
                } else if (playlist.isSameAs(cur)) {
                    playlist = cur;
                    audioService.playerType = 2;
                    audioService.setPlaylistSetByActivity(true);
                    EpisodeAdapter adapter = (EpisodeAdapter)recycler.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(cur);
                    }
                }
                // Now that the service's playback state is known, the cache entries' playing and
                // streaming markers can be reconciled.
                startCacheRefresh();
                // An autoplay index from the launching intent takes precedence over playPending;
                // both are cleared so playback is started only once.
                if (autoPlayTrack >= 0) {
                    startPlayback(autoPlayTrack);
                    autoPlayTrack = -1;
                    playPending = false;
                } else if (playPending) {
                    startPlayback(0);
                    playPending = false;
                }
            }
            // The goto_current_track item depends on the service, so the options menu is rebuilt
            // after binding.
            supportInvalidateOptionsMenu();
        }

        @Override
        public final void onServiceDisconnected(ComponentName classname) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            audioServiceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder)service;
            audioCacheService = (AudioCacheService)binder.serviceReference.get();
            cacheBound = true;
            // The shared cache data file is merged first and this screen's own file is then made
            // active; onStart repeats the same pair when the service is already bound.
            audioCacheService.mergeFile(GLOBAL_CACHE_DATA_FILE);
            audioCacheService.switchTo(LOCAL_CACHE_DATA_FILE);
            // Re-marks the playlist as set by this activity when the service is already playing
            // it.
            if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist())) {
                audioService.setPlaylistSetByActivity(true);
            }
            // Giving the adapter the cache lets each row show its download state; the refresh then
            // reconciles that state with files on disk.
            EpisodeAdapter adapter = (EpisodeAdapter)recycler.getAdapter();
            if (adapter != null) {
                adapter.setCacheLookup(audioCacheService);
            }
            startCacheRefresh();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Rows stop consulting the cache once the service is gone.
            cacheBound = false;
            cacheData = null;
            EpisodeAdapter adapter = (EpisodeAdapter)recycler.getAdapter();
            if (adapter != null) {
                adapter.setCacheLookup(null);
            }
        }
    };

    @Override
    public void showContextMenu(ContextMenu menu, int position) {
        // Positions outside the playlist produce no menu at all, not even a header.
        if (playlist == null || !playlist.isValidIndex(position)) {
            return;
        }
        AudioItem episode = playlist.getItem(position);
        if (episode != null) {
            menu.setHeaderTitle(episode.title);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        // Without the cache service only the share entry can be added. Remote items that are not
        // stream-only and not yet cached get the download-oriented entries; every other item gets
        // the play-oriented entries and, when cached, a delete entry.
        if (audioCacheService != null) {
            CacheItem.CacheEntry cacheStatus;
            boolean show;
            // Download entries are offered only while downloading is enabled and the item is in
            // none of QUEUED, DOWNLOADING, DOWNLOADED or PLAYING; for example an item in STREAMING
            // gets Download but not Download and play, because of the STREAMING check just below.
            if (episode != null && episode.isRemote() && !episode.isStreamOnly() &&
                !audioCacheService.isCached(episode.uri)) {
                if (downloadEnabled) {
                    cacheStatus = audioCacheService.getEntry(episode.uri);
                    show = (cacheStatus != CacheItem.CacheEntry.QUEUED &&
                            cacheStatus != CacheItem.CacheEntry.DOWNLOADING &&
                            cacheStatus != CacheItem.CacheEntry.DOWNLOADED &&
                            cacheStatus != CacheItem.CacheEntry.PLAYING);
                    if (show) {
                        // Not currently queued/downloaded/playing
                        if (audioCacheService.getEntry(episode.uri) != CacheItem.CacheEntry.STREAMING) {
                            menu.add(
                                CONTEXT_MENU_GROUP_DOWNLOAD_AND_PLAY, // Group Id
                                position, // Item Id = position in the view
                                0, // No order
                                R.string.audio_context_menu_download_and_play // Display text
                                );
                        }
                        menu.add(
                            CONTEXT_MENU_GROUP_DOWNLOAD, // Group Id
                            position, // Item Id = position in the view
                            0, // No order
                            R.string.audio_context_menu_download // Display text
                            );
                    }
                }
                // Cancel is offered only while the entry is DOWNLOADING.
                boolean downloading = false;
                cacheStatus = audioCacheService.getEntry(episode.uri);
                if (cacheStatus == CacheItem.CacheEntry.DOWNLOADING) {
                    downloading = true;
                }
                if (downloading) {
                    menu.add(
                        CONTEXT_MENU_GROUP_CANCEL_DOWNLOAD, // Group Id
                        position, // Item Id = position in the view
                        0, // No order
                        R.string.audio_context_menu_cancel_download // Display text
                        );
                }
                // Option to stream
                cacheStatus = audioCacheService.getEntry(episode.uri);
                // Stream is offered unless the entry is STREAMING, DOWNLOADING, DOWNLOADED or
                // PLAYING; a QUEUED entry still gets it.
                show = (cacheStatus != CacheItem.CacheEntry.STREAMING &&
                        cacheStatus != CacheItem.CacheEntry.DOWNLOADING &&
                        cacheStatus != CacheItem.CacheEntry.DOWNLOADED &&
                        cacheStatus != CacheItem.CacheEntry.PLAYING);
                if (show) {
                    // Neither streaming nor downloading/downloaded currently
                    menu.add(
                        CONTEXT_MENU_GROUP_PLAY_STREAM, // Group Id
                        position, // Item Id = position in the view
                        0, // No order
                        R.string.audio_context_menu_stream // Display text
                        );
                }
                // Option to pause playback
                boolean enabled = (audioService != null &&
                                   playlist.isSameAs(audioService.getPlaylist()) &&
                                   playlist.isCurrent(position));
                // enabled means this row is the service's current track in this playlist. Pause
                // needs it to be playing; Stop needs playing or paused; Rewind needs a position
                // above 0. A row that is not current instead gets Rewind when the cache holds a
                // saved resume index above 0, which the rewind action resets to 0.
                if (enabled && audioService.isPlaying()) {
                    menu.add(
                        CONTEXT_MENU_GROUP_PAUSE_PLAYBACK, // Group Id
                        position, // Item Id = position in the view
                        0, // No order
                        R.string.audio_context_menu_pause // Display text
                        );
                }
                // Option to stop playback
                if (enabled && (audioService.isPlaying() || audioService.isPaused())) {
                    menu.add(
                        CONTEXT_MENU_GROUP_STOP_PLAYBACK, // Group Id
                        position, // Item Id = position in the view
                        0, // No order
                        R.string.audio_context_menu_stop // Display text
                        );
                    // Option to rewind
                    if (audioService != null && audioService.getPosition() > 0) {
                        menu.add(
                            CONTEXT_MENU_GROUP_REWIND_PLAYBACK, // Group Id
                            position, // Item Id = position in the view
                            0, // No order
                            R.string.audio_context_menu_rewind // Display text
                            );
                    }
                } else if (audioCacheService.getIndex(episode.uri) > 0) {
                    // Option to rewind an in-progress track
                    menu.add(
                        CONTEXT_MENU_GROUP_REWIND_PLAYBACK, // Group Id
                        position, // Item Id = position in the view
                        0, // No order
                        R.string.audio_context_menu_rewind // Display text
                        );
                }
            } else {
                // Option to play (stream or cached)
                boolean isSet = (audioService != null &&
                                 playlist.isSameAs(audioService.getPlaylist()) &&
                                 playlist.isCurrent(position));
                // The playlist's own state field is used here rather than a service query;
                // syncPlaylist copies it from the service. Play is offered unless this row is
                // current and that state is Playing.
                AudioService.PlaybackState state = playlist.state;
                if (!isSet || state != AudioService.PlaybackState.Playing) {
                    menu.add(
                        CONTEXT_MENU_GROUP_PLAY, // Group Id
                        position, // Item Id = position in the view
                        0, // No order
                        R.string.audio_context_menu_play);
                }
                // Option to pause playback
                if (isSet) {
                    // Pause is offered while the current row is Playing or Preparing; Stop is
                    // offered in every state except Stopped.
                    if (state == AudioService.PlaybackState.Playing || state == AudioService.PlaybackState.Preparing) {
                        menu.add(
                            CONTEXT_MENU_GROUP_PAUSE_PLAYBACK, // Group Id
                            position, // Item Id = position in the view
                            0, // No order
                            R.string.audio_context_menu_pause // Display text
                            );
                    }
                    // Option to stop playback
                    if (state != AudioService.PlaybackState.Stopped) {
                        menu.add(
                            CONTEXT_MENU_GROUP_STOP_PLAYBACK, // Group Id
                            position, // Item Id = position in the view
                            0, // No order
                            R.string.audio_context_menu_stop // Display text
                            );
                    }
                    // Option to rewind
                    if (audioService != null && audioService.getPosition() > 0) {
                        menu.add(
                            CONTEXT_MENU_GROUP_REWIND_PLAYBACK, // Group Id
                            position, // Item Id = position in the view
                            0, // No order
                            R.string.audio_context_menu_rewind // Display text
                            );
                    }
                } else if (audioCacheService.getIndex(episode.uri) > 0) {
                    // Option to rewind an in-progress track
                    menu.add(
                        CONTEXT_MENU_GROUP_REWIND_PLAYBACK, // Group Id
                        position, // Item Id = position in the view
                        0, // No order
                        R.string.audio_context_menu_rewind // Display text
                        );
                }
                // Option to delete cached (downloaded) copy
                if (episode != null && audioCacheService.isCached(episode.uri)) {
                    // Delete removes the downloaded copy and is offered only when the cache
                    // reports the URI as cached.
                    menu.add(
                        CONTEXT_MENU_GROUP_DELETE, // Group Id
                        position, // Item Id = position in the view
                        0, // No order
                        R.string.audio_context_menu_delete // Display text
                        );
                }
            }
        }
        // Option to share
        if (shareEnabled) {
            // Share is added whenever sharing is enabled, even when the cache service is not
            // bound.
            menu.add(
                CONTEXT_MENU_GROUP_SHARE, // Group Id
                position, // Item Id = position in the view
                0, // No order
                R.string.audio_context_menu_share // Display text
                );
        }
    }

    @Override
    public void onDelayedAdLoad() {
        // The base class runs first, then the banner is loaded into this layout's ad container.
        super.onDelayedAdLoad();
        AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions are ignored.
        if (position < 0) {
            return;
        }
        Intent intent = new Intent(this, Podcast6945_Episode.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("TRACK_INDEX", position);
        // Set the current playlist in PlaylistManager for Podcast6945_Episode
        Podcast6945_PlaylistManager.setCurrentPlaylist(playlist);
        // The intent carries only the index, so the playlist is handed over through the manager's
        // static current playlist; the detail screen is started through an interstitial-ad
        // callback, not started directly.
        AdManager.showInterstitial(this, new StartActivityCallback(this, intent));
    }

    /*
     * Returns a "listening to" string describing the specified track for sharing.
     *
     * Title (Artist, Album, Date) URI
     */
    private String describeTrack(AudioItem audioItem) {
        // With a title, the text is title, then the non-empty artist, album and formatted date in
        // parentheses joined by ", ", then a space and the URI. Example: title Ep 1, artist Ann,
        // album Show and no date give "Ep 1 (Ann, Show) uri". With no title only the URI is used,
        // and with neither the argument is empty. The result always goes through the listening_to
        // string.
        String desc = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String dateString = audioItem.date;
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasDate = (dateString != null && dateString.length() > 0);
                boolean hasComponents = false;
                // Parentheses are added only when at least one of artist, album or date is
                // non-empty.
                if (hasArtist || hasAlbum || hasDate) {
                    hasComponents = true;
                }
                String heading = title;
                if (hasComponents) {
                    String components = title + " (";
                    Date date;
                    if (hasArtist) {
                        components += artist;
                        if (hasAlbum) {
                            components += ", " + album;
                        }
                        if (hasDate) {
                            // Dates are parsed by DateParser and printed by DateUtils with
                            // abbreviated names and the date shown, following the device locale.
                            date = DateParser.parse(dateString);
                            components += ", " + DateUtils.formatDateTime(
                                this, // context
                                date.getTime(), // date/time in millisecs
                                DateUtils.FORMAT_ABBREV_ALL |
                                DateUtils.FORMAT_SHOW_DATE // formatting flags
                                );
                        }
                    } else if (hasAlbum) {
                        components += album;
                        if (hasDate) {
                            date = DateParser.parse(dateString);
                            components += ", " + DateUtils.formatDateTime(
                                this, // context
                                date.getTime(), // date/time in millisecs
                                DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE // formatting flags
                                );
                        }
                    } else if (hasDate) {
                        date = DateParser.parse(dateString);
                        components += DateUtils.formatDateTime(this, // context
                                                               date.getTime(), // date/time in millisecs
                                                               DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE // formatting flags
                                                               );
                    }
                    heading = components + ")";
                }
                // heading is never empty on this path because the title was non-empty, so the
                // space separator is always added before the URI.
                desc = (heading.length() > 0 ? heading + " " : heading) + audioItem.uri;
            } else if (audioItem.uri != null && audioItem.uri.length() > 0) {
                desc = audioItem.uri;
            }
        }
        return getString(R.string.listening_to, desc);
    }

    @Override
    public void onClick(View view) {
        // Handles the player controls by view id; play, pause and stop are sent to the service as
        // intents and do nothing while the service is unbound.
        if (view == null) {
            return;
        }
        int id = view.getId();
        // Play first hands this playlist to the service, then starts playback at the playlist's
        // current index, or 0 without a playlist.
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                Intent i = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                i.putExtra("com.mivorio.dev137436.app311241.extra.TRACK_INDEX", trackIndex);
                i.putExtra("com.mivorio.dev137436.app311241.extra.PLAYER_TYPE", 2);
                startService(i);
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent i = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(i);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(i);
            }
        } else if (id == R.id.prev) {
            // go back one song
            if (isPlayingCurrentPlaylist()) {
                // When the service is playing this playlist, previous and next are delegated to
                // it; otherwise only the local cursor moves and the list is redrawn, without
                // starting playback.
                Intent i = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                startService(i);
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            // advance to next song
            if (isPlayingCurrentPlaylist()) {
                Intent i = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(i);
            } else if (playlist != null) {
                playlist.next(Playlist.AdvanceMode.MANUAL);
                RecyclerView.Adapter adapter = recycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            Playlist.PlaybackOrder shuffle = (getPlaybackOrder() == Playlist.PlaybackOrder.SEQUENTIAL
                                              ? Playlist.PlaybackOrder.SHUFFLE
                                              : Playlist.PlaybackOrder.SEQUENTIAL);
            String str = getString(
                (shuffle == Playlist.PlaybackOrder.SHUFFLE) ?
                R.string.audio_shuffle_is_on :
                R.string.audio_shuffle_is_off);
        } else if (id == R.id.indicator_repeat) {
            // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, starting from the
            // playlist's mode, or OFF when there is no playlist; each step shows its own toast.
            Playlist.RepeatMode mode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            switch (mode) {
            case OFF: // -->> ONE_TRACK
                mode = Playlist.RepeatMode.ONE_TRACK;
                setRepeatMode(mode, getString(R.string.repeating_current_song));
                break;
            case ONE_TRACK: // -->> ALL_TRACKS
                mode = Playlist.RepeatMode.ALL_TRACKS;
                setRepeatMode(mode, getString(R.string.repeating_all_songs));
                break;
            case ALL_TRACKS: // -->> OFF
                mode = Playlist.RepeatMode.OFF;
                setRepeatMode(mode, getString(R.string.repeat_is_off));
                break;
            default:
                break;
            }
        }
    }

    /**
     * Reconciles each cache entry of this playlist with the files on disk and with the service's
     * playback state on a background thread, returning whether any entry changed; the result
     * decides whether onPostExecute redraws the list. Cancellation is checked before each episode,
     * so a cancelled pass stops between items.
     */
    final class CacheRefreshTask extends AsyncTask {
        @Override
        protected final Object doInBackground(Object[] params) {
            // Any change below sets this, so a pass that changes nothing skips the redraw.
            boolean dataChanged = false;
            if (playlist != null && audioCacheService != null) {
                // Network permission to download is sampled once per pass, not per item.
                boolean canDownload = NetworkState.canDownload();
                if (audioService != null) {
                    boolean thisPlaylistIsSet = playlist.isSameAs(audioService.getPlaylist());
                    // When the service is playing another playlist, curItem is AudioItem.empty(),
                    // and every playback-status update below also requires thisPlaylistIsSet.
                    AudioItem curItem = (thisPlaylistIsSet)
                                        ? audioService.getCurrentItem()
                                        : AudioItem.empty();
                    int count = playlist.size();
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem episode = playlist.getItem(i);
                        if (episode != null) {
                            String fromUri = episode.uri;
                            boolean isThis = episode.isSameAs(curItem);
                            if (audioCacheService.hasEntry(fromUri)) {
                                CacheItem cacheItem = audioCacheService.getCacheItem(fromUri);
                                // A cached entry whose file is gone loses its cached flag. A
                                // DOWNLOADED entry not yet flagged becomes cached when its file
                                // exists and falls back to NONE when it does not; both cases count
                                // as a change.
                                if (cacheItem.cached) {
                                    // An item whose file is not available loses its cached
                                    // flag.
                                    boolean available = isCachedFileAvailable(cacheItem.fileName);
                                    if (!available) {
                                        audioCacheService.setFlag(fromUri, false);
                                        dataChanged = true;
                                    }
                                } else if (cacheItem.status == CacheItem.CacheEntry.DOWNLOADED) {
                                    boolean available = isCachedFileAvailable(cacheItem.fileName);
                                    if (available) {
                                        audioCacheService.setFlag(fromUri, true);
                                    } else {
                                        audioCacheService.setStatus(fromUri, CacheItem.CacheEntry.NONE);
                                    }
                                    dataChanged = true;
                                }
                                CacheItem.CacheEntry status = cacheItem.status;
                                // Queued items resume downloading only when the network allows and
                                // only for remote, non-live items.
                                if (canDownload && status == CacheItem.CacheEntry.QUEUED) {
                                    if (episode.isRemote() && !episode.type.isLiveStream()) {
                                        audioCacheService.download(episode.uri, false);
                                    }
                                } else if (status == CacheItem.CacheEntry.PLAYING || status == CacheItem.CacheEntry.STREAMING) {
                                    if (!thisPlaylistIsSet || !isThis) {
                                        audioCacheService.setStatus(fromUri, CacheItem.CacheEntry.STOPPED);
                                        dataChanged = true;
                                    }
                                }
                            }
                            // The service's current item takes its status from the service:
                            // playing and streaming gives STREAMING, playing otherwise gives
                            // PLAYING, paused gives PAUSED, and a stopped service leaves the entry
                            // unchanged.
                            if (thisPlaylistIsSet && isThis) {
                                CacheItem.CacheEntry status;
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        status = CacheItem.CacheEntry.STREAMING;
                                    } else {
                                        status = CacheItem.CacheEntry.PLAYING;
                                    }
                                } else if (audioService.isPaused()) {
                                    status = CacheItem.CacheEntry.PAUSED;
                                } else {
                                    continue;
                                }
                                audioCacheService.setStatus(fromUri, status);
                                dataChanged = true;
                            }
                        }
                    }
                } else {
                    // With no audio service bound only file availability is reconciled; playback
                    // markers and queued downloads are left alone.
                    int count = playlist.size();
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem episode = playlist.getItem(i);
                        if (episode != null) {
                            String fromUri = episode.uri;
                            if (audioCacheService.hasEntry(fromUri)) {
                                CacheItem cacheItem = audioCacheService.getCacheItem(fromUri);
                                if (cacheItem.cached) {
                                    boolean available = isCachedFileAvailable(cacheItem.fileName);
                                    if (available) {
                                        continue;
                                    }
                                    audioCacheService.setFlag(fromUri, false);
                                } else {
                                    if (cacheItem.status != CacheItem.CacheEntry.DOWNLOADED) {
                                        continue;
                                    }
                                    boolean available = isCachedFileAvailable(cacheItem.fileName);
                                    if (available) {
                                        audioCacheService.setFlag(fromUri, true);
                                    } else {
                                        audioCacheService.setStatus(fromUri, CacheItem.CacheEntry.NONE);
                                    }
                                }
                                dataChanged = true;
                            }
                        }
                    }
                }
            }
            // Autoboxed to Boolean as the AsyncTask result.
            return dataChanged;
        }

        @Override
        protected final void onPostExecute(Object result) {
            // doInBackground returns a boolean on every path, so the result is a Boolean here.
            Boolean dataChanged = (Boolean)result;
            // A task cancelled after finishing its work still skips the redraw.
            if (!isCancelled() && dataChanged.booleanValue()) {
                if (recycler != null) {
                    RecyclerView.Adapter adapter = recycler.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The base class runs first; the recycler is looked up right after, so the layout from
        // setContentView is in place by then.
        super.onCreate(savedInstanceState);
        // Needed before onStart registers the four local receivers.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Podcast6945_activity_title);
        recycler = (RecyclerView)findViewById(R.id.recycler);
        recycler.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recycler.setLayoutManager(layoutManager);
        // Resolved once per instance, -1 meaning not yet resolved.
        if (defaultIconRes == -1) {
            defaultIconRes = AppUtils.getDefaultIconRes(this);
        }
        boolean shouldGetTrackInfo = false;
        // Restores dialog, status and refresh state saved by onSaveInstanceState; a restored
        // pendingItem means a track-info lookup was under way when the activity was destroyed.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO_KEY);
            lastBadHtml = savedInstanceState.getString(LAST_BAD_HTML_KEY);
            pendingItem = savedInstanceState.getParcelable(PENDING_ITEM_KEY);
            if (pendingItem != null) {
                shouldGetTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE_KEY);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM_KEY);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST_KEY);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR_KEY);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST_KEY);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION_KEY);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_KEY, 0);
            statusText = savedInstanceState.getString(STATUS_TEXT_KEY);
            // A restored status message is written back into the title view at once.
            if (statusText != null) {
                setStatusText(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean(START_PROGRESS_WHEN_READY_KEY);
            needRefreshAction = savedInstanceState.getBoolean(MUST_REFRESH_ACTION_KEY);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE_KEY);
        }
        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra(EXTRA_AUTOPLAY,
                                               -1);
        }
        // Pending playback is cleared on every creation; only autoPlayTrack can request playback
        // from a fresh start.
        playPending = false;
        // When the manager is still loading or expanding, no new request is sent and the result
        // arrives through PlaylistManagerReceiver. Expandability is recomputed only on a fresh
        // start; after recreation the bundle already restored it. The spinner is shown only for an
        // expansion.
        if (Podcast6945_PlaylistManager.isLoadingOrExpanding(this)) {
            if (savedInstanceState == null) {
                boolean canExpand = Playlist.isExpandable(this,
                                                          R.array.Podcast6945_track_types,
                                                          R.array.Podcast6945_track_files);
                needRefreshAction = playlistExpandable = canExpand;
            }
            if (Podcast6945_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        } else {
            boolean canExpand = Playlist.isExpandable(this,
                                                      R.array.Podcast6945_track_types,
                                                      R.array.Podcast6945_track_files);
            playlistExpandable = canExpand;
            if (canExpand) {
                // Load saved playlist off of the main thread
                needRefreshAction = true;
                // A maximum age of 0 is sent instead of one day whenever the track-info dialog was
                // showing or a lookup was pending.
                loadPlaylist(showingTrackInfo ||
                             shouldGetTrackInfo ? 0 : PLAYLIST_MAX_AGE_MILLIS);
            } else {
                // Not expandable, create the playlist
                Playlist.Builder builder = new Playlist.Builder(this);
                // The non-expandable playlist is built synchronously from the four resource arrays
                // with this screen's id, order, repeat mode and detail activity, and the adapter
                // is created straight away.
                builder.id = PLAYLIST_ID;
                Playlist.Builder tracks = builder.addTracks(this,
                                                            R.array.Podcast6945_track_files,
                                                            R.array.Podcast6945_track_titles,
                                                            R.array.Podcast6945_track_descriptions,
                                                            R.array.Podcast6945_track_types);
                tracks.type = Playlist.PlaylistType.MANUAL;
                tracks.playbackOrder = getPlaybackOrder();
                tracks.repeatMode = Playlist.RepeatMode.OFF;
                tracks.detailActivity = PACKAGE_NAME + ".Podcast6945_Episode";
                playlist = tracks.build();
                refreshAdapter();
            }
        }
        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
        // The display rotation at creation is stored in displayRotation.
        Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
    }

    /**
     * Sends a LOAD request for FILENAME to the playlist manager service; the answer arrives later
     * as ACTION_PLAYLIST_LOADED or ACTION_PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAgeMillis) {
        // Load and/or expand the playlist
        Intent i = new Intent("com.mivorio.dev137436.app311241.Podcast6945.PlaylistManager.action.LOAD", // action
                              null, // create new instance
                              this, // context
                              Podcast6945_PlaylistManager.class // service class
                              );
        i.putExtra("com.mivorio.dev137436.app311241.PlaylistManager.extra.FILENAME", FILENAME);
        // The maximum age is sent as a long number of milliseconds.
        i.putExtra("com.mivorio.dev137436.app311241.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(i);
    }

    /**
     * Wraps buildPlayIntent in a service PendingIntent with no flags; playIntentId is the request
     * code, so different ids give separate PendingIntents instead of reusing one with an equal
     * intent.
     */
    static PendingIntent buildPlayPendingIntent(Context context,
                                                Playlist listenPlaylist,
                                                int trackIndex, String title,
                                                int playIntentId) {
        PendingIntent playPendingIntent = null;
        playPendingIntent = PendingIntent.getService(context, // context
                                                     playIntentId, // unique id
                                                     buildPlayIntent(context, listenPlaylist, trackIndex, title), // intent
                                                     0 // flags
                                                     );
        return playPendingIntent;
    }

    private static Intent buildPlayIntent(Context context,
                                          Playlist listenPlaylist,
                                          int trackIndex,
                                          String title) {
        // The play intent carries the track index, player type 2, the playlist id when there is a
        // playlist, the manager prefix, and the title when it is not empty.
        Intent playIntent = new Intent("com.mivorio.dev137436.app311241.audio.action.PLAY", // action
                                       null, // create new instance
                                       context, // context
                                       AudioService.class // service class
                                       );
        playIntent.putExtra("com.mivorio.dev137436.app311241.extra.TRACK_INDEX", trackIndex);
        playIntent.putExtra("com.mivorio.dev137436.app311241.extra.PLAYER_TYPE", 2);
        if (listenPlaylist != null) {
            playIntent.putExtra("com.mivorio.dev137436.app311241.extra.PLAYLIST_ID", listenPlaylist.id);
        }
        playIntent.putExtra("com.mivorio.dev137436.app311241.extra.PLAYLIST_MANAGER_PREFIX", Podcast6945_PlaylistManager.getPrefix());
        if (title != null && !title.isEmpty()) {
            playIntent.putExtra("com.mivorio.dev137436.app311241.extra.TITLE", title);
        }
        // A second PendingIntent, for a manager LOAD of FILENAME, travels inside the play intent
        // under PLAYLIST_LOAD_INTENT; it takes its request code from IdGenerator.next().
        Intent loadIntent = Podcast6945_PlaylistManager.createLoadIntent(context, FILENAME);
        PendingIntent loadPendingIntent = PendingIntent.getService(context, // context
                                                                   IdGenerator.next(), // unique id
                                                                   loadIntent, // intent
                                                                   0 // flags
                                                                   );
        playIntent.putExtra("com.mivorio.dev137436.app311241.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);
        return playIntent;
    }

    /**
     * Stores the text so it survives recreation, then shows it in the title view, which is looked
     * up on first use and re-looked up after startPlayback or onStop clear it.
     */
    private void setStatusText(String string) {
        statusText = string;
        if (titleView == null) {
            titleView = (TextView)findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(string);
        }
    }

    /**
     * Null URLs count as not new, and so does the URL last recorded in lastBadHtml.
     */
    private boolean isNewHtml(String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * Called from CacheRefreshTask's background thread; false when the cache service is unbound or
     * the name is null or empty, otherwise whether the service's resolved path exists on disk.
     */
    private boolean isCachedFileAvailable(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
               && new File(audioCacheService.getCacheFilePath(fileName)).exists();
    }

    /*
     * Fills in the track info fields from the item and its stream status, if any.
     */
    private void setTrackInfo(AudioItem item, ShoutcastStatus status) {
        String shoutcast;
        // The status is compared by reference with ShoutcastStatus.empty(), so only a status other
        // than that instance counts as stream data.
        if (status != null && status != ShoutcastStatus.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            // A non-empty song title is appended below the item title after two line separators;
            // otherwise the item title stands alone.
            trackInfoTitle = status.getSongTitle().length() > 0
                             ? item.title + lineSeparator + lineSeparator + status.getSongTitle()
                             : item.title;
            // The stream block has five lines: online or offline, current and unique listeners,
            // peak listeners, maximum listeners, and bitrate.
            shoutcast = new StringBuilder()
                        .append(getString(status.streamStatus != 0
                                          ? R.string.metadata_status_online
                                          : R.string.metadata_status_offline)).append(lineSeparator)
                        .append(getString(R.string.metadata_current_listeners,
                                          Integer.valueOf(status.currentListeners), Integer.valueOf(status.uniqueListeners))).append(lineSeparator)
                        .append(getString(R.string.metadata_peak_listeners,
                                          Integer.valueOf(status.peakListeners))).append(lineSeparator)
                        .append(getString(R.string.metadata_max_listeners,
                                          Integer.valueOf(status.maxListeners))).append(lineSeparator)
                        .append(getString(R.string.metadata_bitrate,
                                          Integer.valueOf(status.bitrate))).toString();
        } else {
            trackInfoTitle = item.title;
            shoutcast = "";
        }
        trackInfoShoutcast = shoutcast;
        // Artist, album and year are always emptied here, so onPrepareDialog hides those three
        // sections for every track.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /*
     * Replaces the progress dialog with the track info dialog for the item.
     */
    private void showTrackInfo(final AudioItem item, final ShoutcastStatus status) {
        // Called from lookup listeners; task and pending item are cleared at once, while the
        // dialog swap is posted to the main thread through the handler.
        currentTask = null;
        pendingItem = null;
        if (handler != null) {
            // The progress dialog is removed before the info dialog is shown, and the description
            // scroll restarts at the top.
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(DIALOG_PROGRESS_TRACK_INFO);
                    setTrackInfo(item, status);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_SHOW_TRACK_INFO);
                }
            });
        }
    }

    private void showPermissionRationale(String message,
                                         DialogInterface.OnClickListener listener,
                                         DialogInterface.OnCancelListener cancelListener) {
        // Both buttons share one listener, which tells them apart by the which argument; the
        // cancel listener covers back presses and taps outside.
        AlertDialog.Builder dialog = new AlertDialog.Builder(this)
                                     .setMessage(message)
                                     .setPositiveButton(android.R.string.ok, listener)
                                     .setNegativeButton(android.R.string.cancel, listener)
                                     .setOnCancelListener(cancelListener);
        dialog.create().show();
    }

    /*
     * Carries the service's current track and state over to the given playlist and hands it to the service.
     */
    private void syncPlaylist(Playlist newPlaylist) {
        // Nothing happens without a bound service or a new playlist. When the service holds a
        // playlist that is not equal to the current one and not the same as the new one, the
        // service keeps its own playlist and the new one is not handed over.
        if (audioService != null && newPlaylist != null) {
            Playlist cur = audioService.getPlaylist();
            if (cur != null) {
                // When the service's playlist equals the current one, only the playback state is
                // copied and the new playlist's index is left as it is.
                if (!cur.isEqualTo(playlist)) {
                    if (!cur.isSameAs(newPlaylist)) {
                        return;
                    }
                    // Find same item
                    int index = cur.getCurrentIndex();
                    // The service's index is trusted only if its item matches the service's
                    // current item; otherwise the new list is searched by item, then by URI.
                    // Example: service index 3 points to a different track than the one playing,
                    // so the playing item is looked up in the new list, say at 5.
                    if (index == -1 || !AudioItem.isSameTrack(cur.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                // Still not found, search by uri
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // A not-found index of -1 fails isValidIndex, so the new playlist keeps its
                    // own current index.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The state is copied even when the index could not be matched.
                newPlaylist.state = audioService.getPlaybackState();
            }
            // Reached as well when the service has no playlist at all, in which case the new
            // playlist is simply given to it.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 2;
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the list position set by showContextMenu; msgId collects at most one
        // error message for a toast.
        int msgId = 0, position = item.getItemId(), groupId = item.getGroupId();
        // An item id of -1 means the item did not come from this screen's menu, so the base class
        // handles it.
        if (position == -1) { // No menu selection
            return super.onContextItemSelected(item);
        }
        switch (groupId) {
        case CONTEXT_MENU_GROUP_TRACK_INFO: // Show track info
            if (playlist != null) {
                AudioItem episode = playlist.getItem(position);
                if (episode != null) {
                    pendingItem = episode;
                    // The progress dialog's onPrepareDialog starts the lookup for pendingItem.
                    showDialog(DIALOG_PROGRESS_TRACK_INFO);
                }
            }
            break;
        case CONTEXT_MENU_GROUP_DOWNLOAD_AND_PLAY:
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(position);
                if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                    // A fresh request code per request keeps each download-and-play PendingIntent
                    // distinct.
                    int playIntentId = IdGenerator.next();
                    PendingIntent playPendingIntent = buildPlayPendingIntent(this, playlist, position, audioItem.title, playIntentId);
                    if (playPendingIntent != null) {
                        // A bound cache service is called directly with autoplay on; otherwise the
                        // cache service is started with a DOWNLOAD intent carrying the same URI,
                        // autoplay flag and play PendingIntent.
                        if (audioCacheService != null) {
                            audioCacheService.download(audioItem.uri, false, true, playPendingIntent);
                        } else {
                            Intent intent = new Intent("com.mivorio.dev137436.app311241.AudioCache.action.DOWNLOAD",
                                                       null,
                                                       getApplicationContext(),
                                                       AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev137436.app311241.extra.FROM_URI",
                                            audioItem.uri);
                            intent.putExtra("com.mivorio.dev137436.app311241.extra.AUTOPLAY",
                                            true);
                            intent.putExtra("com.mivorio.dev137436.app311241.extra.AUTOPLAY_INTENT", playPendingIntent);
                            startService(intent);
                        }
                    } else {
                        // msgId is still 0 here, so this toast always shows the unable-to-start
                        // message.
                        if (msgId == 0) {
                            msgId = R.string.error_unable_to_start_audio_service;
                        }
                        if (msgId != 0) {
                            Toast.makeText(this, msgId, Toast.LENGTH_LONG).show();
                        }
                    }
                }
            }
            break;
        case CONTEXT_MENU_GROUP_PLAY:
        case CONTEXT_MENU_GROUP_PLAY_STREAM: // Play (or stream if not cached)
            {
                // Play and stream share one path; startPlayback lets the service choose between a
                // cached copy and streaming.
                startPlayback(position);
            }
            break;
        case CONTEXT_MENU_GROUP_PAUSE_PLAYBACK:
            {
                // Pause and stop are sent only when this row is the service's current track in
                // this playlist; the service is marked as driven by this activity first.
                boolean enabled =
                    (audioService != null &&
                     playlist != null &&
                     playlist.isSameAs(audioService.getPlaylist()) &&
                     playlist.isCurrent(position));
                if (enabled) {
                    // Notify the service that the activity has set the playlist
                    audioService.playerType = 2;
                    audioService.setPlaylistSetByActivity(true);
                    Intent pause = new Intent(audioService.getPauseAction(), null, this, audioService
                                              .getClass());
                    startService(pause);
                }
            }
            break;
        case CONTEXT_MENU_GROUP_STOP_PLAYBACK:
            {
                boolean enabled =
                    (audioService != null &&
                     playlist != null &&
                     playlist.isSameAs(audioService.getPlaylist()) &&
                     playlist.isCurrent(position));
                if (enabled) {
                    // Notify the service that the activity has set the playlist
                    audioService.playerType = 2;
                    audioService.setPlaylistSetByActivity(true);
                    Intent stop = new Intent(audioService.getStopAction(), null, this, audioService
                                             .getClass());
                    startService(stop);
                }
            }
            break;
        case CONTEXT_MENU_GROUP_DOWNLOAD:
            {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    // Only remote, non-live items can be downloaded; without a bound cache service
                    // a DOWNLOAD intent with autoplay off is sent instead.
                    if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.download(audioItem.uri, false);
                        } else {
                            Intent intent = new Intent("com.mivorio.dev137436.app311241.AudioCache.action.DOWNLOAD",
                                                       null,
                                                       getApplicationContext(),
                                                       AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev137436.app311241.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.mivorio.dev137436.app311241.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
            }
            break;
        case CONTEXT_MENU_GROUP_REWIND_PLAYBACK:
            {
                // For the playing row the service seeks to 0 and the saved resume index is reset;
                // for any other row only the saved index is reset. Either way the list is redrawn,
                // and nothing happens without the audio service.
                if (audioService != null && playlist != null) {
                    boolean handled = false;
                    boolean enabled = (playlist.isSameAs(audioService.getPlaylist()) &&
                                       playlist.isCurrent(position));
                    if (enabled) {
                        // Notify the service that the activity has set the playlist
                        audioService.playerType = 2;
                        audioService.setPlaylistSetByActivity(true);
                        // Rewind to the beginning of the track
                        audioService.seekTo(0);
                        // Remove the cached playback pointer
                        if (audioCacheService != null) {
                            String fromUri = playlist.getUri(position);
                            audioCacheService.setIndex(fromUri, 0);
                        }
                        handled = true;
                    } else if (audioCacheService != null) {
                        // Not the playing item, but may have a saved position
                        String fromUri = playlist.getUri(position);
                        audioCacheService.setIndex(fromUri, 0);
                        handled = true;
                    }
                    if (handled) {
                        RecyclerView.Adapter adapter = recycler.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
            break;
        case CONTEXT_MENU_GROUP_CANCEL_DOWNLOAD:
            {
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        // Nothing happens when the cache service is unbound.
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
            }
            break;
        case CONTEXT_MENU_GROUP_DELETE:
            {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        // Without a bound cache service the deletion goes through a DELETE intent
                        // to the cache service.
                        if (audioCacheService != null) {
                            audioCacheService.deleteCache(audioItem.uri);
                        } else {
                            Intent intent = new Intent("com.mivorio.dev137436.app311241.AudioCache.action.DELETE",
                                                       null,
                                                       getApplicationContext(),
                                                       AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev137436.app311241.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        }
                    }
                }
            }
            break;
        case CONTEXT_MENU_GROUP_SHARE:
            if (shareEnabled) {
                Intent shareIntent = null;
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        String toShare = describeTrack(audioItem);
                        // An empty description falls back to a listening-to text naming the app.
                        if (toShare.length() == 0) {
                            toShare = getString(R.string.listening_to, AppUtils.getAppName(
                                                    this,
                                                    defaultIconRes));
                        }
                        shareIntent = new Intent(Intent.ACTION_SEND);
                        shareIntent.setType("text/plain");
                        shareIntent.putExtra(Intent.EXTRA_TEXT, toShare);
                    } else {
                        if (msgId == 0) {
                            msgId = R.string.error_could_not_get_selected_item;
                        }
                    }
                } else {
                    if (msgId == 0) {
                        msgId = R.string.error_no_playlist;
                    }
                }
                if (msgId != 0) {
                    Toast.makeText(this, msgId, Toast.LENGTH_LONG).show();
                }
                if (shareIntent != null) {
                    startActivity(shareIntent);
                }
            }
            break;
        case CONTEXT_MENU_GROUP_RINGTONE:
            if (ringtoneEnabled) {
                // On devices that cannot yet write settings the user is sent to the system screen
                // first and the storage-permission step follows in onActivityResult; otherwise the
                // storage step runs now. RINGTONE_REQUEST and the position are kept as pending.
                if (canWriteSettings()) {
                    // Attempt to set the ringtone
                    requestStoragePermission(RINGTONE_REQUEST, position);
                } else {
                    // The alarm and notification cases follow the same two-step path with their
                    // own request codes.
                    requestWriteSettingsPermission(RINGTONE_REQUEST, position);
                }
            }
            break;
        case CONTEXT_MENU_GROUP_ALARM:
            if (alarmEnabled) {
                if (canWriteSettings()) {
                    // Attempt to set the alarm
                    requestStoragePermission(ALARM_REQUEST, position);
                } else {
                    requestWriteSettingsPermission(ALARM_REQUEST, position);
                }
            }
            break;
        case CONTEXT_MENU_GROUP_NOTIFICATION:
            if (notificationEnabled) {
                if (canWriteSettings()) {
                    // Attempt to set the notification sound
                    requestStoragePermission(NOTIFICATION_REQUEST, position);
                } else {
                    requestWriteSettingsPermission(NOTIFICATION_REQUEST, position);
                }
            }
            break;
        default:
            return super.onContextItemSelected(item);
        }
        // Every group handled above reports the selection as consumed.
        return true;
    }

    /*
     * Starts playback for the item in the current playlist at the specified position,
     * binding to the AudioService if it is not bound yet.
     */
    private void startPlayback(int position) {
        int savedPosition;
        if (playlist != null) {
            // The playlist's current index moves first, so the service and the list agree on the
            // track before the play intent goes out.
            playlist.setCurrentIndex(position);
        }
        EpisodeAdapter adapter = (EpisodeAdapter)recycler.getAdapter();
        // The episode is read through the adapter; without an adapter, an episode or a bound
        // service nothing is started.
        AudioItem episode = (adapter != null) ? (AudioItem)adapter.getItem(position) : null;
        if (episode != null && audioService != null) {
            // Notify the service that the activity has set the playlist
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setPlaylistSetByActivity(true);
            Intent play = new Intent(audioService.getPlayAction(), // action
                                     null, // create new instance
                                     this, // context
                                     audioService.getClass()); // service class
            play.putExtra("com.mivorio.dev137436.app311241.extra.TRACK_INDEX", position);
            // A resume index of 0 or more saved in the cache is sent as the seek target, so 0
            // restarts the track explicitly.
            if (audioCacheService != null) {
                savedPosition = audioCacheService.getIndex(episode.uri);
                if (savedPosition >= 0) {
                    play.putExtra("com.mivorio.dev137436.app311241.extra.SEEK_TO", savedPosition);
                }
            }
            startService(play);
            // Dropping the cached title view makes the next setStatusText look it up again.
            titleView = null;
            // The play intent doubles as the bind intent when the service is not bound yet, and
            // audioServiceStarting stops onStart from binding a second time.
            if (!audioServiceBound) {
                audioServiceStarting = true;
                bindService(play, audioConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    private static boolean canStoreAudio() {
        // Sound files need mounted external storage.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    private void setRingtone(int position, int ringtoneType) {
        // Each check in turn shows a toast and stops: no storage, no playlist, position out of
        // range or empty, live stream, and ringtone on a device without a phone. Only when all
        // pass is SetRingtoneService started.
        if (!canStoreAudio()) {
            String message = getString(R.string.unable_to_set_no_external_storage,
                                       getRingtoneTypeName(ringtoneType));
            Toast.makeText(this,
                           message,
                           Toast.LENGTH_LONG).show();
            return;
        }
        if (playlist == null) {
            Toast.makeText(this,
                           R.string.error_no_playlist,
                           Toast.LENGTH_LONG)
            .show();
            return;
        }
        AudioItem audioItem = (playlist.isValidIndex(position)) ? playlist.getItem(position) : null;
        if (audioItem == null) {
            Toast.makeText(this,
                           R.string.error_could_not_get_selected_item,
                           Toast.LENGTH_LONG)
            .show();
            return;
        }
        if (audioItem.type.isLiveStream()) {
            Toast.makeText(
                this,
                getString(R.string.unable_to_set_live_stream,
                          getRingtoneTypeName(ringtoneType)),
                Toast.LENGTH_LONG)
            .show();
            return;
        }
        // Only the ringtone type needs telephony; notification and alarm sounds are allowed on
        // devices without a phone.
        if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
            // Trying to set ringtone while the phone feature is absent
            Toast.makeText(
                this,
                R.string.unable_to_set_ringtone_on_wifi,
                Toast.LENGTH_LONG)
            .show();
            return;
        }
        // Start the SetRingtoneService
        Intent intent = new Intent(this, SetRingtoneService.class);
        // The service gets the item, the playlist's asset folder and the RingtoneManager type.
        intent.putExtra("com.mivorio.dev137436.app311241.SetRingtoneService.AUDIO_ITEM", audioItem);
        intent.putExtra("com.mivorio.dev137436.app311241.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("com.mivorio.dev137436.app311241.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
        startService(intent);
    }

    private String getRingtoneTypeName(int ringtoneType) {
        int resId;
        // Maps the three RingtoneManager types to display names; any other value throws, and every
        // caller passes one of the three.
        switch (ringtoneType) {
        case RingtoneManager.TYPE_RINGTONE:
            resId = R.string.ringtone;
            break;
        case RingtoneManager.TYPE_NOTIFICATION:
            resId = R.string.notification_sound;
            break;
        case RingtoneManager.TYPE_ALARM:
            resId = R.string.alarm_sound;
            break;
        default:
            throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(resId);
    }

    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
        // The mode goes to the service when bound and to the playlist, then is stored by enum name
        // under REPEAT_MODE in a shared preferences file.
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev137436.app311241.SoundBoardActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                // commit writes synchronously on the calling thread.
                editor.commit();
            }
        }
        // Show status text
        if (toastText != null && toastText.length() > 0) {
            // Menu-driven changes pass null text and show no toast; the indicator button passes a
            // message.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(toastText);
                toast.show();
            }
        }
    }

    private void expandPlaylist() {
        // Expand the playlist using Podcast6945_PlaylistManager
        Intent i = new Intent("com.mivorio.dev137436.app311241.Podcast6945.PlaylistManager.action.EXPAND", // action
                              null, // create new instance
                              getApplicationContext(), // context
                              Podcast6945_PlaylistManager.class // service class
                              );
        // An empty placeholder playlist with id PLAYLIST_ID and this screen's order and
        // repeat settings is set as the manager's current playlist before the EXPAND request is
        // sent.
        Playlist.Builder builder = new Playlist.Builder(this);
        builder.id = PLAYLIST_ID;
        builder.type = Playlist.PlaylistType.MANUAL;
        builder.playbackOrder = getPlaybackOrder();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.detailActivity = PACKAGE_NAME + ".Podcast6945_Episode";
        Podcast6945_PlaylistManager.setCurrentPlaylist(builder.build());
        // The manager rebuilds the list from these four resource arrays and saves the result to
        // FILENAME because SAVE_AFTER_EXPANDING is true.
        i.putExtra("com.mivorio.dev137436.app311241.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast6945_track_files);
        i.putExtra("com.mivorio.dev137436.app311241.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast6945_track_titles);
        i.putExtra("com.mivorio.dev137436.app311241.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast6945_track_descriptions);
        i.putExtra("com.mivorio.dev137436.app311241.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast6945_track_types);
        i.putExtra("com.mivorio.dev137436.app311241.PlaylistManager.extra.FILENAME", FILENAME);
        i.putExtra("com.mivorio.dev137436.app311241.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(i);
        // The spinner is shown now, or deferred until the menu exists, and is hidden by the
        // EXPANDED or ERROR_EXPANDING broadcast.
        showRefreshProgress();
    }

    /*
     * Sets up or updates the playlist adapter, then starts any pending playback.
     */
    private void refreshAdapter() {
        // The adapter is created once with this activity as all three listeners; later calls only
        // swap in the new playlist and the cache lookup when bound.
        if (recycler == null) {
            return;
        }
        if (recycler.getAdapter() == null) {
            recycler.setAdapter(new EpisodeAdapter(this,
                                                   this, this, playlist, audioCacheService));
        } else {
            EpisodeAdapter adapter = (EpisodeAdapter)recycler.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
                if (audioCacheService != null) {
                    adapter.setCacheLookup(audioCacheService);
                }
            }
        }
        // The saved scroll position is applied after every adapter update.
        restoreScrollPosition();
        if (playlist != null && audioService != null) {
            // Autoplay and pending play start only when the service is stopped, or paused on
            // another playlist. Example: the service is playing another playlist, so nothing
            // starts but autoPlayTrack is still reset to -1.
            if (autoPlayTrack >= 0) {
                boolean thisPlaylistIsSet = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() ||
                    (audioService.isPaused() && !thisPlaylistIsSet)) {
                    startPlayback(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (!playPending) {
                return;
            } else {
                boolean thisPlaylistIsSet = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() ||
                    (audioService.isPaused() && !thisPlaylistIsSet)) {
                    startPlayback(0);
                }
            }
            playPending = false;
        }
    }

    private Playlist.PlaybackOrder getPlaybackOrder() {
        // Returns SEQUENTIAL; the built playlist, loads and expansions all take their order from
        // here.
        Playlist.PlaybackOrder order;
        // Get preferred order
        order = Playlist.PlaybackOrder.SEQUENTIAL;
        if (order == null) {
            if (playlist != null) {
                // Use current order
                order = playlist.playbackOrder;
            } else if (audioService != null) {
                // Use service's saved order
                order = audioService.getPlaybackOrder();
            } else {
                // Default to sequential
                order = Playlist.PlaybackOrder.SEQUENTIAL;
            }
        }
        return order;
    }

    private void restoreScrollPosition() {
        int listIndex;
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            // 0, the list top, when nothing has been saved yet.
            listIndex = prefs.getInt(SCROLL_TO_ITEM_KEY, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    private void saveListState() {
        int listIndex;
        if (layoutManager == null) {
            return;
        }
        // The first fully visible row is saved; when none is fully visible the list top is saved
        // instead.
        listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (listIndex == RecyclerView.NO_POSITION) {
            listIndex = 0;
        }
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putInt(SCROLL_TO_ITEM_KEY, listIndex);
                if (playlist != null) {
                    // The playlist's state name and current index are stored too; the methods
                    // shown here read back only the scroll index.
                    editor.putString(STATUS_KEY, playlist.state.name());
                    editor.putInt(TRACK_KEY, playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }

    private void showRefreshProgress() {
        // Without a menu item yet, the request is remembered for onCreateOptionsMenu to replay.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    private void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            // Replacing the action view with null restores the plain refresh icon; the deferred
            // request is always cleared.
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        startProgressWhenReady = false;
    }

    private void savePlaylist() {
        // Save the playlist
        Intent i = new Intent("com.mivorio.dev137436.app311241.Podcast6945.PlaylistManager.action.SAVE", // action
                              null, // create new instance
                              this, // context
                              Podcast6945_PlaylistManager.class // service class
                              );
        i.putExtra("com.mivorio.dev137436.app311241.PlaylistManager.extra.FILENAME", FILENAME);
        // The SAVE intent carries only the file name, so the playlist is placed in the manager's
        // static holder before the request is sent.
        Podcast6945_PlaylistManager.setCurrentPlaylist(playlist);
        startService(i);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast6945_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared static checker with a fixed style name.
        return parentReachabilityChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Coming back from the system write-settings screen, the permission is checked again
        // instead of trusting resultCode; if granted the pending action moves on to the storage
        // step, otherwise it is dropped.
        if (requestCode == WRITE_SETTINGS_PERMISSION_REQUEST) {
            if (canWriteSettings()) {
                // User granted the write settings permission, check storage permission
                if (this.pendingRequestCode != -1 && pendingItemId != -1) {
                    requestStoragePermission(this.pendingRequestCode, pendingItemId);
                }
            } else {
                this.pendingRequestCode = -1;
                pendingItemId = -1;
            }
        }
        // The base class still sees every result, including this one.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    private boolean canWriteSettings() {
        boolean canWrite = true;
        // Ask for the write settings permission if OS is Marshmallow or later
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Below Android M the permission is granted at install, so the check passes.
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    private void requestWriteSettingsPermission(final int resultRequestCode, int itemId) {
        // The pending action is recorded before the rationale shows, so onActivityResult can
        // continue it.
        pendingRequestCode = resultRequestCode;
        pendingItemId = itemId;
        showPermissionRationale(getString(R.string.write_settings_permission_request),
                                new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                case DialogInterface.BUTTON_POSITIVE:
                    // The system screen opens for this package only; the result returns with
                    // WRITE_SETTINGS_PERMISSION_REQUEST.
                    Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                    intent.setData(Uri.parse("package:" + PACKAGE_NAME));
                    startActivityForResult(intent, WRITE_SETTINGS_PERMISSION_REQUEST);
                    break;
                case DialogInterface.BUTTON_NEGATIVE:
                default:
                    pendingRequestCode = -1;
                    pendingItemId = -1;
                    break;
                }
            }
        },
                                new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingItemId = -1;
            }
        });
    }

    private boolean hasTelephony() {
        boolean result = true;
        TelephonyManager tm = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        // True unless a TelephonyManager exists and reports no phone radio, so a missing manager
        // counts as having telephony.
        if (tm != null && tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
            result = false;
        }
        return result;
    }

    private void requestStoragePermission(int requestCode, final int itemId) {
        // Recorded first so onRequestPermissionsResult can find the list position again.
        this.pendingRequestCode = requestCode;
        pendingItemId = itemId;
        // With the permission missing, the rationale dialog appears when Android says it should
        // and requests the permission on OK; otherwise the permission is requested at once. The
        // request code is the sound type, so the result maps back directly.
        if (ContextCompat.checkSelfPermission(this,
                                              Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
            PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(
                    Podcast6945.this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionRationale(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            ActivityCompat.requestPermissions(Podcast6945.this,
                                                              new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                                              Podcast6945.this.pendingRequestCode);
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            Podcast6945.this.pendingRequestCode = -1;
                            pendingItemId = -1;
                            break;
                        }
                    }
                },
                                        new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        Podcast6945.this.pendingRequestCode = -1;
                        pendingItemId = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(
                    Podcast6945.this,
                    new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                    requestCode);
            }
        } else {
            // Permission is granted
            switch (requestCode) {
            // With the permission already held, the matching sound type is set at once and the
            // pending state is cleared.
            case RINGTONE_REQUEST:
                setRingtone(itemId, RingtoneManager.TYPE_RINGTONE);
                break;
            case NOTIFICATION_REQUEST:
                setRingtone(itemId, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case ALARM_REQUEST:
                setRingtone(itemId, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
            }
            this.pendingRequestCode = -1;
            pendingItemId = -1;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[],
                                           int[] grantResults) {
        switch (requestCode) {
        case RINGTONE_REQUEST:
            // An empty result array, which Android gives when the request is interrupted, is
            // treated as denied.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // Permission was granted, do the ringtone operation
                setRingtone(pendingItemId, RingtoneManager.TYPE_RINGTONE);
            }
            break;
        case NOTIFICATION_REQUEST:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // Permission was granted, do the notification sound operation
                setRingtone(pendingItemId, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;
        case ALARM_REQUEST:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // Permission was granted, do the alarm operation
                setRingtone(pendingItemId, RingtoneManager.TYPE_ALARM);
            }
            break;
        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }
        // The pending request is cleared whatever the outcome, including codes passed to the base
        // class.
        this.pendingRequestCode = -1;
        pendingItemId = -1;
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
        case DIALOG_SHOW_TRACK_INFO:
            // The inflated info view is kept in trackInfoView so onPrepareDialog can fill it and
            // onSaveInstanceState can read its scroll offset.
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            dialog = new AlertDialog.Builder(this)
                     .setTitle(R.string.track_info_dialog_title)
                     .setView(trackInfoView)
                     .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(DialogInterface dialogInterface, int which) {
                    showingTrackInfo = false;
                }
            })
                     .setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(DialogInterface dialogInterface) {
                    showingTrackInfo = false;
                }
            })
                     .create();
            break;
        case DIALOG_PROGRESS_TRACK_INFO:
            {
                // The indeterminate progress dialog stands for a running lookup; cancelling it
                // stops the task.
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        // A cancel with no running task leaves the dialog for the system to
                        // dismiss normally.
                        if (currentTask != null) {
                            currentTask.cancel(true);
                            currentTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_PROGRESS_TRACK_INFO);
                        }
                    }
                });
                break;
            }
        default:
            dialog = super.onCreateDialog(id);
            break;
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_SHOW_TRACK_INFO) {
            // Runs each time the managed dialog is shown, including after recreation; each of the
            // five sections is shown with its text when the text is non-empty and hidden
            // otherwise.
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    // A null or empty title shows the no-title string instead.
                    titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
                                      : getString(R.string.track_has_no_title));
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // Setting scrollTo before layout would be lost, so the saved offset is
                        // applied in a runnable posted to the scroll view.
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Restore the saved scroll position once laid out
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                        return;
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
                return;
            }
        } else if (id == DIALOG_PROGRESS_TRACK_INFO) {
            // Showing the progress dialog starts the lookup for pendingItem; the task's listener
            // later calls showTrackInfo, which swaps dialogs.
            final AudioItem item = pendingItem;
            if (item != null) {
                // Live streams are queried for stream status only when their URL is new in the
                // isNewHtml sense; otherwise info is shown at once without status.
                if (item.type.isLiveStream()) {
                    if (isNewHtml(item.uri)) {
                        pendingItem = item;
                        TrackInfoListener listener = new TrackInfoListener() {
                            @Override
                            public void onTrackInfo(ShoutcastStatus status) {
                                showTrackInfo(item, status);
                            }
                        };
                        // Kept in currentTask so cancelling the progress dialog or destroying the
                        // activity can cancel it.
                        ShoutcastStatusTask statusTask = new ShoutcastStatusTask(listener);
                        currentTask = statusTask;
                        statusTask.execute(new String[] { item.uri });
                        return;
                    }
                    showTrackInfo(item, ShoutcastStatus.empty());
                    return;
                }
                pendingItem = item;
                TrackInfoListener listener = new TrackInfoListener() {
                    @Override
                    public void onTrackInfo(ShoutcastStatus status) {
                        showTrackInfo(item, status);
                    }
                };
                // Asset items are read through an AssetFileDescriptor; remote and other items go
                // to RemoteTrackInfoTask with their URI.
                if (item.isAsset()) {
                    AssetTrackInfoTask assetTask = new AssetTrackInfoTask(listener);
                    currentTask = assetTask;
                    try {
                        String uri = item.uri;
                        String folder = playlist.folder;
                        // The playlist's folder is prefixed when non-empty; example: folder audio
                        // and uri ep1.mp3 give audio/ep1.mp3, while an empty or null folder leaves
                        // ep1.mp3.
                        String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                        assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
                        return;
                    } catch (IOException e) {
                        // When the asset cannot be opened, basic info without stream status is
                        // shown instead of leaving the progress dialog up.
                        e.printStackTrace();
                        currentTask = null;
                        pendingItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    showTrackInfo(item, ShoutcastStatus.empty());
                                }
                            });
                        }
                        return;
                    }
                }
                RemoteTrackInfoTask remoteTask = new RemoteTrackInfoTask(listener);
                currentTask = remoteTask;
                remoteTask.execute(new String[] { item.uri });
                return;
            }
            // With no pending item there is nothing to look up, so the progress dialog is removed
            // in a posted runnable.
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        removeDialog(DIALOG_PROGRESS_TRACK_INFO);
                    }
                });
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Items not handled here, or handled without effect such as repeat changes with no
        // playlist, fall through to the base class.
        boolean processed = false;
        switch (item.getItemId()) {
        case R.id.repeat_mode_off:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                processed = true;
            }
            break;
        case R.id.repeat_mode_single:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                processed = true;
            }
            break;
        case R.id.repeat_mode_all:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                processed = true;
            }
            break;
        case R.id.shuffle_mode_off:
        case R.id.shuffle_mode_on:
            // Shuffle mode is not changed from this screen
            break;
        case R.id.preferences:
            Intent prefs = new Intent(this, PodcastPreferences.class); // Display preferences
            startActivity(prefs);
            processed = true;
            break;
        case R.id.share:
            String toShare = "";
            // Sharing prefers the service's current track: its title wrapped in listening_to
            // unless empty or the no-track text, followed by a space and its URI. Without one the
            // playlist's current item is described, and an empty result falls back to the app
            // name.
            if (audioService != null && audioService.hasCurrentTrack()) {
                String listeningTo = audioService.getCurrentTitle();
                if (listeningTo != null && listeningTo.length() > 0 && !listeningTo.equals(getString(R.string.no_track))) {
                    listeningTo = getString(R.string.listening_to, listeningTo);
                    toShare = listeningTo;
                }
                AudioItem audioItem = audioService.getCurrentItem();
                if (audioItem != null) {
                    String link = audioItem.uri;
                    if (toShare.length() > 0) {
                        toShare += " ";
                    }
                    toShare += link;
                }
            } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                toShare = describeTrack(playlist.getCurrentItem());
            }
            if (toShare.length() == 0) {
                toShare = getString(R.string.listening_to, AppUtils.getAppName(
                                        this,
                                        defaultIconRes));
            }
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_TEXT, toShare);
            startActivity(shareIntent);
            processed = true;
            break;
        case R.id.goto_current_track:
            boolean createIntent = false;
            Intent intent = null;
            int trackIndex = 0;
            // Opens the detail screen only when the service is playing this playlist and it has a
            // current index; otherwise a no-current-track toast appears.
            if (playlist != null && audioService != null) {
                boolean thisPlaylistIsSet =
                    playlist.isSameAs(audioService.getPlaylist());
                trackIndex = playlist.getCurrentIndex();
                if (thisPlaylistIsSet && trackIndex != -1) {
                    // Start Podcast6945_Episode intent
                    createIntent = true;
                    intent = new Intent(this, Podcast6945_Episode.class);
                    // Clear this activity
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    // Position currently playing track
                    intent.putExtra("TRACK_INDEX", trackIndex);
                    // Store the current playlist in PlaylistManager for Podcast6945_Episode
                    Podcast6945_PlaylistManager.setCurrentPlaylist(playlist);
                }
            }
            if (createIntent) {
                startActivity(intent);
            } else {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            }
            processed = true;
            break;
        case R.id.refresh:
            // The scroll position is saved before expansion replaces the list.
            saveListState();
            expandPlaylist();
            processed = true;
            break;
        case R.id.stop:
            // Stop is consumed even when the service is unbound.
            if (audioService != null) {
                Intent i = new Intent(audioService.getStopAction(), null, this, audioService
                                      .getClass());
                startService(i);
            }
            processed = true;
            break;
        default:
            break;
        }
        return processed || super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Go to current track is visible only when the service holds this playlist and the
        // playlist has a current index.
        MenuItem item = menu.findItem(R.id.goto_current_track);
        if (item != null) {
            boolean isCurrent = false;
            if (playlist != null && audioService != null) {
                boolean thisPlaylistIsSet =
                    playlist.isSameAs(audioService.getPlaylist());
                int trackIndex = playlist.getCurrentIndex();
                if (thisPlaylistIsSet && trackIndex != -1) {
                    isCurrent = true;
                }
            }
            item.setVisible(isCurrent);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.podcast_list_options_menu, menu);
        // When visible, share is pinned as an action with its icon; otherwise it is removed from
        // the menu.
        if (shareOptionVisible) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item exists only for expandable playlists; a spinner request made before the
        // menu was built is replayed now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        // Uses the base class's three-argument overload with this inflater.
        return super.onCreateOptionsMenu(menuInflater, menu, true);
    }

    @Override
    public void onDestroy() {
        // A running lookup is cancelled so its listener does not post to a destroyed activity.
        if (currentTask != null) {
            currentTask.cancel(true);
            currentTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        // The list state is saved on every pause, so recreation and restarts return to the same
        // row.
        saveListState();
        configRetained = false;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // An expandable playlist is refreshed from the manager's stored status on restart:
        // EXPANDED triggers a new expansion, SAVED a load with a one-day maximum age, and any
        // other status leaves the current list.
        if (playlistExpandable) {
            AdManager.onRestart();
            PlaylistStatus status = Podcast6945_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(PLAYLIST_MAX_AGE_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configRetained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // A pending item is saved only when present; onCreate treats its presence as a lookup
        // still wanted.
        if (pendingItem != null) {
            outState.putParcelable(PENDING_ITEM_KEY, pendingItem);
        }
        outState.putString(LAST_BAD_HTML_KEY, lastBadHtml);
        outState.putBoolean(SHOWING_TRACK_INFO_KEY, showingTrackInfo);
        // The scroll offset is read from the live dialog view only while the dialog is showing;
        // otherwise the bundle gets no offset and onCreate defaults it to 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(TRACK_INFO_SCROLL_KEY, trackInfoScrollY);
            }
        }
        outState.putString(TRACK_INFO_TITLE_KEY, trackInfoTitle);
        outState.putString(TRACK_INFO_ALBUM_KEY, trackInfoAlbum);
        outState.putString(TRACK_INFO_ARTIST_KEY, trackInfoArtist);
        outState.putString(TRACK_INFO_YEAR_KEY, trackInfoYear);
        outState.putString(TRACK_INFO_SHOUTCAST_KEY, trackInfoShoutcast);
        outState.putString(TRACK_INFO_DESCRIPTION_KEY, trackInfoDescription);
        outState.putBoolean(START_PROGRESS_WHEN_READY_KEY, startProgressWhenReady);
        outState.putBoolean(MUST_REFRESH_ACTION_KEY, needRefreshAction);
        outState.putBoolean(PLAYLIST_IS_EXPANDABLE_KEY, playlistExpandable);
        outState.putString(STATUS_TEXT_KEY, statusText);
    }

    @Override
    public void onStart() {
        super.onStart();
        // The default play mode is re-read each start, so preference changes apply when returning
        // to this screen.
        playMode = PodcastPreferences.getDefaultPlayMode(this);
        // The audio service is bound, not started, with the START action and player type 2.
        if (!audioServiceBound && !audioServiceStarting) {
            audioServiceStarting = true;
            Intent intent = new Intent("com.mivorio.dev137436.app311241.audio.action.START", null, this,
                                       AudioService.class);
            intent.putExtra("com.mivorio.dev137436.app311241.extra.PLAYER_TYPE", 2);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is started as well as bound, with BIND_IMPORTANT, so it can keep
        // running after unbinding; when it is already bound its data files are merged and switched
        // again.
        if (!cacheBound && !cacheStarted) {
            cacheStarted = true;
            Intent intent = new Intent("com.mivorio.dev137436.app311241.AudioCache.action.START", null,
                                       getApplicationContext(), AudioCacheService.class);
            startService(intent);
            bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else if (cacheBound && audioCacheService != null) {
            audioCacheService.mergeFile(GLOBAL_CACHE_DATA_FILE);
            audioCacheService.switchTo(LOCAL_CACHE_DATA_FILE);
        }
        // Each receiver is registered once and set to null in onStop, so the null checks prevent
        // registering twice across start and stop cycles.
        if (audioCacheReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev137436.app311241.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev137436.app311241.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.mivorio.dev137436.app311241.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.mivorio.dev137436.app311241.AudioCache.broadcast.DELETED");
            filter.addAction("com.mivorio.dev137436.app311241.AudioCache.broadcast.LOADED");
            filter.addAction("com.mivorio.dev137436.app311241.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev137436.app311241.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheReceiver = new AudioCacheServiceReceiver();
            if (audioCacheReceiver != null) {
                broadcastManager.registerReceiver(audioCacheReceiver, filter);
            }
        }
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev137436.app311241.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev137436.app311241.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev137436.app311241.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev137436.app311241.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev137436.app311241.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter(RINGTONE_SET_ACTION);
            filter.addAction(SET_RINGTONE_ERROR_ACTION);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter(ACTION_PLAYLIST_LOADED);
            filter.addAction(ACTION_PLAYLIST_NOT_LOADED);
            filter.addAction(ACTION_PLAYLIST_SAVED);
            filter.addAction(ACTION_PLAYLIST_EXPANDED);
            filter.addAction(ACTION_PLAYLIST_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // The playlist is saved only for expandable playlists and only when the manager is not
        // already saving or expanding.
        if (playlistExpandable && !Podcast6945_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        // Cancelled before unbinding, so an unfinished pass stops before the list's onPostExecute
        // redraw.
        if (cacheRefreshTask != null) {
            cacheRefreshTask.cancel(true);
            cacheRefreshTask = null;
        }
        // Unbinding resets both audio flags so the next onStart binds again.
        if (audioServiceBound) {
            unbindService(audioConnection);
            audioServiceBound = false;
            audioServiceStarting = false;
        }
        // The adapter drops its cache reference before the cache service is unbound.
        EpisodeAdapter adapter = (EpisodeAdapter)recycler.getAdapter();
        if (adapter != null) {
            adapter.setCacheLookup(null);
        }
        // The save request is made while audioCacheService still holds the bound instance.
        AudioCacheService.requestSave(this, audioCacheService);
        // Both cache flags reset so the next onStart starts and binds the cache service again.
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheStarted = false;
            audioCacheService = null;
        }
        // Every receiver is unregistered and set to null, matching the registration guards in
        // onStart.
        if (audioCacheReceiver != null) {
            broadcastManager.unregisterReceiver(audioCacheReceiver);
            audioCacheReceiver = null;
        }
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // Views cached for updates are dropped and will be looked up again after the next start.
        titleView = null;
        seekBar = null;
        // Hiding the spinner also clears the deferred spinner request.
        hideRefreshProgress();
    }

    @Override
    protected void onToolbarSwatchReady(int color, int textColor) {
        // -1 means no toolbar colour was found, so the previous value is kept.
        if (color != -1) {
            toolbarColor = color;
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        // Supplies the audio_main layout that onCreate's view lookups rely on.
        setContentView(R.layout.audio_main);
    }
}
