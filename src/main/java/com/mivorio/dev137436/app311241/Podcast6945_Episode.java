/*
 * Shows one podcast episode from a shared playlist and lets the user play, pause, stream,
 * download, delete, rewind or share it. onStart loads the track, binds to an audio playback
 * service and an audio cache service, and registers three local broadcast receivers. onStop saves
 * the cache, unbinds both services and unregisters the receivers, so the service references are
 * usable only between those two calls. loadTrack fills the text views for the track at trackIndex,
 * and syncWithService and updateSeekBar copy the player's state into the buttons, seek bar,
 * blinking time and status line. Broadcasts from the player, the downloader and the cache keep the
 * status and the download menu items current for the file at trackIndex.
 */
package com.mivorio.dev137436.app311241;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Date;

/**
 * Screen for a single episode, with all playback and download work handed to the two bound
 * services; player type 2 marks the intents and broadcasts that belong to this screen.
 */
public class Podcast6945_Episode extends MivorioActivity {


    /**
     * Shared by every instance; gates the download entries in both the context menu and the
     * options menu.
     */
    private static boolean downloadEnabled = true;
    /**
     * Shared checker used by isParentReachable with the "material" key.
     */
    private static MivorioActivity.ParentReachabilityChecker parentReachabilityChecker = new MivorioActivity.ParentReachabilityChecker();

    /**
     * Playlist being shown; onStart and onNewIntent fetch it from Podcast6945_PlaylistManager, and
     * onServiceConnected may swap in the service's own instance when both are the same playlist.
     */
    private Playlist playlist;
    /**
     * Bound cache service; null until audioCacheConnection connects and again after onStop or a
     * disconnect, so every use checks it first.
     */
    private AudioCacheService audioCache;
    /**
     * Set when a cache bind is requested, before the connection arrives; together with
     * audioCacheBound it keeps onStart from binding a second time.
     */
    private boolean audioCacheStarted;
    private boolean audioCacheBound;
    /**
     * Bound playback service; null before connection and after onStop, and every method here
     * checks for that.
     */
    private AudioService audioService;
    private FileDownloaderReceiver fileDownloaderReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private AudioCacheServiceReceiver audioCacheReceiver;
    /**
     * Local broadcast manager through which all three receivers are registered and unregistered,
     * so only broadcasts sent inside this app reach them.
     */
    private android.support.v4.content.LocalBroadcastManager broadcastManager;
    /**
     * True only after onServiceConnected gets a live service; startAndBind reads it to decide
     * between binding and a direct seek bar refresh.
     */
    private boolean audioServiceBound;
    /**
     * Set when a bind to the playback service is requested and cleared in onStop; it stops onStart
     * and startAndBind from binding again while a connection is pending.
     */
    private boolean audioServiceStarting;
    /**
     * The four menu items are captured in onCreateOptionsMenu and stay null until the menu exists,
     * so the update methods skip any null item.
     */
    private MenuItem gotoItem;
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;
    private ProgressBar downloadProgress;
    /**
     * Index of the shown track in playlist; -1 means none is loaded. Only loadTrack changes it,
     * and onSaveInstanceState stores it under "Track".
     */
    private int trackIndex = -1;
    private boolean shareEnabled = false;
    /**
     * How the play button starts a remote, uncached track; onStart replaces the default with the
     * user's preference.
     */
    private PlayMode playMode = PlayMode.STREAM;
    /**
     * Initial tint for the controls; applyToolbarColor replaces it with either the given color or
     * the toolbar theme's text color.
     */
    private int tintColor = -536870913;

    // Views
    private SeekBar seekBar;
    /**
     * The view fields below are looked up lazily on first use; onStop clears statusText and
     * seekBar so the next start looks them up again.
     */
    private TextView statusText;
    private TextView currentTimeView;
    private TextView totalTimeView;
    /**
     * Toggles the current time view while playback is paused; startBlinking and stopBlinking
     * control it.
     */
    private RepeatingTask timeBlinker;
    /**
     * Flipped on each blink so the time text alternates between visible and invisible.
     */
    private boolean timeBlinkVisible;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private View buttonsView;

    /**
     * Last swatch color from onToolbarSwatchReady, used as the background of the controls and the
     * header.
     */
    private int swatchColor;


    /**
     * The blinker is built here because its runnable only reads fields; it checks currentTimeView
     * for null since the task may run before that view has been looked up.
     */
    public Podcast6945_Episode() {

        timeBlinker = new RepeatingTask(new Runnable() {
            @Override
            public void run() {
                if (currentTimeView != null) {
                    currentTimeView.setVisibility(timeBlinkVisible ? View.VISIBLE : View.INVISIBLE);
                    timeBlinkVisible = !timeBlinkVisible;
                }
            }
        });
    }

    /**
     * Lazily fills the seekBar field; callers test the return value and then use the field
     * directly, which works because this call has already assigned it.
     */
    private SeekBar getSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }

        return seekBar;
    }

    /**
     * Prefers the cache's own entry for the file and falls back to defaultStatus only when the
     * cache is unbound or reports NONE. Example: with the file DOWNLOADED in the cache and a
     * default of PLAYING, the result is DOWNLOADED; with no cache bound it is PLAYING.
     */
    private CacheItem.CacheEntry resolveStatus(String file, CacheItem.CacheEntry defaultStatus) {
        CacheItem.CacheEntry cacheStatus = CacheItem.CacheEntry.NONE;
        if (audioCache != null)
            cacheStatus = audioCache.getEntry(file);
        return cacheStatus != CacheItem.CacheEntry.NONE ? cacheStatus : defaultStatus;
    }

    /**
     * A tint of -1 means "derive it": the text color of the toolbar theme attribute is used, and
     * if that attribute resolves to 0 the previous tintColor is kept. The chosen tint is then
     * applied to the play and pause icons and to the time, status, track and date text, each
     * skipped when its view is absent.
     */
    private void applyToolbarColor(int tintColor) {

        if (tintColor == -1) {
            int toolbarTheme = ThemeUtils.resolveThemeAttribute(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                tintColor = ThemeUtils.getTextColor(ThemeUtils.withTheme(this, toolbarTheme));
                this.tintColor = tintColor;
            }
        } else {
            this.tintColor = tintColor;
        }

        ImageView playImage = (ImageView)findViewById(R.id.play);
        if (playImage != null)
            playImage.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
        ImageView pauseImage = (ImageView)findViewById(R.id.pause);
        if (pauseImage != null)
            pauseImage.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
        TextView currentTimeText = (TextView)findViewById(R.id.time_current);
        if (currentTimeText != null)
            currentTimeText.setTextColor(this.tintColor);
        TextView statusTextView = (TextView)findViewById(R.id.status_text);
        if (statusTextView != null)
            statusTextView.setTextColor(this.tintColor);
        TextView totalTimeText = (TextView)findViewById(R.id.time_total);
        if (totalTimeText != null)
            totalTimeText.setTextColor(this.tintColor);
        TextView trackText = (TextView)findViewById(R.id.track_text);
        if (trackText != null)
            trackText.setTextColor(this.tintColor);
        TextView dateText = (TextView)findViewById(R.id.date_text);
        if (dateText != null)
            dateText.setTextColor(this.tintColor);
    }

    /**
     * startService delivers the command in the intent on every call. Binding is requested only
     * when not yet bound, because a second bind would not fire onServiceConnected again; when
     * already bound the seek bar is refreshed directly instead.
     */
    private void startAndBind(Intent intent) {
        startService(intent);

        if (!audioServiceBound) {

            // Marks the bind as in progress so onStart does not start another one before the
            // connection arrives.
            audioServiceStarting = true; // avoid multiple calls
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        else{
            updateSeekBar();
        }
    }

    /**
     * Adds an entry only when its id is not already in the menu, so repeated calls never create
     * duplicate entries.
     */
    private static void addMenuItem(ContextMenu menu, int id, int titleId) {
        if (menu.findItem(id) == null) {
            menu.add(Menu.NONE, id, 0, titleId);
        }
    }

    /**
     * STOPPED and READY clear the status line rather than showing a label; every other status
     * shows its own label.
     */
    private void setStatus(CacheItem.CacheEntry status) {
        if (statusText == null)
            statusText = (TextView)findViewById(R.id.status_text);

        if (statusText != null) {
            if (status == CacheItem.CacheEntry.STOPPED || status == CacheItem.CacheEntry.READY)
                statusText.setText("");
            else {
                statusText.setText(status.getLabel(this));
            }
        }
    }

    /**
     * Chooses how to start the track at trackIndex. Local and asset items play directly; remote
     * items that are not live streams play from the cache if cached, stream when the mode is
     * STREAM, and otherwise start a download. Any other item, or a missing playlist or index, does
     * nothing. The service is given this playlist with player type 2 first, so its later
     * broadcasts pass the filter in AudioServiceReceiver.
     */
    private void playTrack(PlayMode playMode) {
        if (playlist != null && playlist.isValidIndex(trackIndex)) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                audioService.setPlaylistSetByActivity(true);
            }
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
                if (item.isLocal() || item.isAsset()) {
                    Intent intent = new Intent("com.mivorio.dev137436.app311241.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                    intent.putExtra("com.mivorio.dev137436.app311241.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.mivorio.dev137436.app311241.extra.PLAYER_TYPE", 2);
                    // The seek bar progress in milliseconds is the resume point, for example 90000
                    // resumes at 1:30. It is also stored as the cache index for the file, so the
                    // position survives when this screen goes away.
                    int seekTo = getSeekPosition();
                    intent.putExtra("com.mivorio.dev137436.app311241.extra.SEEK_TO", seekTo);
                    if (audioCache != null)
                        audioCache.setIndex(item.uri, seekTo);
                    setStatus(CacheItem.CacheEntry.PLAYING);
                    startAndBind(intent);
                } else if (!item.type.isLiveStream() && item.isRemote()) {
                    if (audioCache != null) {
                        // A cached remote file plays through the same PLAY intent as a local one;
                        // only the status shown differs.
                        if (audioCache.isCached(item.uri)) {


                            Intent intent = new Intent("com.mivorio.dev137436.app311241.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                            intent.putExtra("com.mivorio.dev137436.app311241.extra.TRACK_INDEX", trackIndex);
                            intent.putExtra("com.mivorio.dev137436.app311241.extra.PLAYER_TYPE", 2);
                            int seekTo = getSeekPosition();
                            intent.putExtra("com.mivorio.dev137436.app311241.extra.SEEK_TO", seekTo);
                            audioCache.setIndex(item.uri, seekTo);
                            // Shows STREAMING only if the service is already on this file and
                            // still streaming it; otherwise the cached copy counts as PLAYING.
                            setStatus(audioService != null && isPlayingFile(audioService.getCurrentItem().uri) && audioService.isStreaming() ? CacheItem.CacheEntry.STREAMING : CacheItem.CacheEntry.PLAYING);
                            startAndBind(intent);
                        } else if (playMode == PlayMode.STREAM) {

                            Intent intent = new Intent("com.mivorio.dev137436.app311241.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                            intent.putExtra("com.mivorio.dev137436.app311241.extra.TRACK_INDEX", trackIndex);
                            intent.putExtra("com.mivorio.dev137436.app311241.extra.PLAYER_TYPE", 2);
                            int seekTo = getSeekPosition();
                            intent.putExtra("com.mivorio.dev137436.app311241.extra.SEEK_TO", seekTo);
                            audioCache.setIndex(item.uri, seekTo);
                            setStatus(audioService != null && isPlayingFile(audioService.getCurrentItem().uri) && audioService.isPlayingLocal() ? CacheItem.CacheEntry.PLAYING : CacheItem.CacheEntry.STREAMING);
                            startAndBind(intent);
                        } else if (isDownloadable(item.uri)) {


                            String audioFile = item.uri;
                            if (audioFile != null && audioFile.length() > 0) {
                                // External storage is checked first because the downloaded file
                                // needs it; without it only an error toast is shown.
                                if (NetworkState.isExternalStorageAvailable()) {
                                    audioCache.setIndex(item.uri, getSeekPosition());

                                    // The pending intent from Podcast6945.buildPlayPendingIntent
                                    // is tied to this track, and IdGenerator.next gives it a fresh
                                    // request code so pending intents for different tracks are
                                    // kept separate. A false return shows an error toast.
                                    if (!audioCache.download(audioFile, false, true, Podcast6945.buildPlayPendingIntent(this, playlist, trackIndex, item.title, IdGenerator.next()))) {
                                        Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                                    }
                                } else {
                                    Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    } else {
                        // Remote tracks cannot be played at all without the cache service, because
                        // each path above needs it.
                        Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
                    }
                }
            }
        }
    }

    /**
     * Shows exactly one of play or pause, and points the whole buttons container at the matching
     * listener, so a tap anywhere on it plays when stopped and pauses when playing.
     */
    private void setPlayPauseVisibility(boolean isPlaying) {
        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);

        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);

        if (buttonsView == null)
            buttonsView = findViewById(R.id.buttons);

        if (buttonsView != null)
            buttonsView.setOnClickListener(isPlaying ? pauseClickListener : playClickListener);

        if (playButton != null)
            playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
        if (pauseButton != null)
            pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
    }

    /**
     * Returns false with no cache bound, so the download entries stay hidden until the cache
     * connects. Statuses such as NONE, STREAMING, PAUSED or CANCELLED count as downloadable.
     */
    private boolean isDownloadable(String file) {
        if (audioCache == null) {
            return false;
        }

        CacheItem.CacheEntry fileStatus = audioCache.getEntry(file);
        return fileStatus != CacheItem.CacheEntry.QUEUED && fileStatus != CacheItem.CacheEntry.DOWNLOADING
                && fileStatus != CacheItem.CacheEntry.DOWNLOADED && fileStatus != CacheItem.CacheEntry.PLAYING;
    }

    /**
     * trackIndex changes only when playlist.getItem returns an item; otherwise the screen keeps
     * its previous content. After the text fields it fills status, download progress, saved
     * position and duration, then refreshes the menu and syncs with the service so the service's
     * live state has the final word.
     */
    private void loadTrack(int index) {
        if (playlist != null) {

            AudioItem item = playlist.getItem(index);
            if (item != null) {
                trackIndex = index;
                String title = item.title;
                String description = item.description;
                String details = "";
                String timestamp = "";
                // A date that parses is shown relative to now, abbreviated to minute precision;
                // one that does not parse is shown as the raw string.
                if (item.date != null && item.date.length() > 0) {
                    Date date = DateParser.parse(item.date);
                    Date now = new Date();
                    if (date != null) {
                        timestamp = DateUtils.getRelativeTimeSpanString(
                                date.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS,
                                DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
                    } else {
                        timestamp = item.date;
                    }
                }

                TextView titleText = (TextView)findViewById(R.id.title_text);
                if (titleText != null)
                    titleText.setText(title);
                TextView trackText = (TextView)findViewById(R.id.track_text);
                if (trackIndex != -1 && playlist != null) {
                    // Position is shown 1-based: trackIndex 2 in a playlist of 10 fills x_of_y
                    // with 3 and 10.
                    String currentOfTotal = getString(R.string.x_of_y, trackIndex + 1, playlist.size());
                    if (trackText != null) {
                        trackText.setText(currentOfTotal);
                        trackText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (trackText != null)
                        trackText.setVisibility(View.GONE);
                }
                TextView dateText = (TextView)findViewById(R.id.date_text);
                if (timestamp != null && timestamp.length() > 0) {
                    if (dateText != null) {
                        dateText.setText(timestamp);
                        dateText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (dateText != null)
                        dateText.setVisibility(View.GONE);
                }
                TextView descriptionText = (TextView)findViewById(R.id.description_text);
                if (descriptionText != null)
                    descriptionText.setText(description != null ? description : getString(R.string.no_description));
                TextView labelText = (TextView)findViewById(R.id.artist_heading);
                View line = findViewById(R.id.artist_line);
                TextView detailText = (TextView)findViewById(R.id.artist_text);
                if (details.length() > 0) {
                    if (labelText != null)
                        labelText.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (detailText != null) {
                        detailText.setText(details);
                        detailText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (labelText != null)
                        labelText.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (detailText != null)
                        detailText.setVisibility(View.GONE);
                }

                // The status comes from the cache entry, which is why this only does something
                // once the cache service is bound.
                updateStatus(item.uri);

                // The download bar stays up only while this file is still downloading; progress
                // broadcasts fill it in again.
                if (getCacheStatus(item.uri) != CacheItem.CacheEntry.DOWNLOADING)
                    hideDownloadProgress();
                // Shows the saved resume point before the duration; syncWithService below may then
                // replace it with the live position.
                restoreProgress(item.uri);
                // Duration is in seconds but the seek bar works in milliseconds, so 1800 seconds
                // gives a maximum of 1800000.
                if (item.duration > 0) {
                    setTotalTime(TimeFormat.formatSeconds(item.duration));
                    if (getSeekBar() != null)
                        seekBar.setMax(item.duration * 1000);
                }
                updateGotoItem();
                updateDownloadMenu();
                syncWithService();
            }
        }
    }

    /**
     * True when the service holds this same playlist, whatever its playback state and whichever
     * track it is on.
     */
    private boolean isPlaylistPlaying() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    private boolean isDownloading(String file) {
        if (audioCache == null) {
            return false;
        }

        return audioCache.getEntry(file) == CacheItem.CacheEntry.DOWNLOADING;
    }

    /**
     * Compares against the playlist's own current index, not the service's current track.
     */
    private boolean isCurrentTrack() {
        return playlist != null && playlist.getCurrentIndex() == trackIndex;
    }

    /**
     * Used for the cancel entries, which make sense while a download waits in the queue as well as
     * while it runs.
     */
    private boolean isQueuedOrDownloading(String file) {
        if (audioCache == null) {
            return false;
        }

        CacheItem.CacheEntry status = audioCache.getEntry(file);
        return status == CacheItem.CacheEntry.QUEUED || status == CacheItem.CacheEntry.DOWNLOADING;
    }

    /**
     * Also true while paused; callers check isPlaying or isPaused separately.
     */
    private boolean isCurrentTrackPlaying() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && audioService.currentTrack == trackIndex;
    }

    /**
     * Null and empty names never match. The comparison is with the file at trackIndex, not with
     * what the service is playing.
     */
    private boolean isPlayingFile(String file) {
        return file != null && file.length() > 0 && file.equals(getCurrentFile());
    }

    /**
     * Reports NONE while the cache is unbound, so a caller cannot tell "unbound" from "no entry".
     */
    private CacheItem.CacheEntry getCacheStatus(String file) {
        if (audioCache != null)
            return audioCache.getEntry(file);
        else
            return CacheItem.CacheEntry.NONE;
    }

    /**
     * Acts only when the service is on this playlist and this track. The cache entry is marked
     * PAUSED before the PAUSE command goes out, so the stored status is already updated when the
     * service responds.
     */
    private void pausePlayback() {
        if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && audioService.currentTrack == trackIndex) {

            if (audioCache != null) {
                audioCache.setStatus(getCurrentFile(), CacheItem.CacheEntry.PAUSED);
            }

            Intent intent = new Intent("com.mivorio.dev137436.app311241.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
            startService(intent);
        }
    }

    /**
     * Returns 0 without a seek bar, which makes playback start from the beginning.
     */
    private int getSeekPosition() {
        if (getSeekBar() != null)
            return seekBar.getProgress();
        else
            return 0;
    }

    private void setStatusMessage(String status) {
        if (statusText == null)
            statusText = (TextView)findViewById(R.id.status_text);

        if (statusText != null)
            statusText.setText(status);
    }

    /**
     * Returns "" when there is no playlist or no item at trackIndex; the broadcast handlers
     * compare against this, and isPlayingFile rejects the empty value.
     */
    private String getCurrentFile() {
        if (playlist != null) {
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null)
                return item.uri;
        }
        return "";
    }

    /**
     * Does nothing while the cache is unbound; audioCacheConnection calls it again once connected.
     */
    private void updateStatus(String file) {
        if (audioCache != null) {
            setStatus(audioCache.getEntry(file));
        }
    }

    private void hideDownloadProgress() {
        if (downloadProgress == null)
            downloadProgress = (ProgressBar)findViewById(R.id.download_progress);

        if (downloadProgress != null)
            downloadProgress.setVisibility(View.GONE);
    }

    /**
     * Only a saved position above zero is applied; zero or a missing entry leaves the seek bar as
     * it is.
     */
    private void restoreProgress(String file) {
        if (audioCache != null) {
            int position = audioCache.getIndex(file);
            if (position > 0 && getSeekBar() != null) {
                seekBar.setProgress(position);
                setCurrentTime(TimeFormat.formatMillis(position));
            }
        }
    }

    /**
     * The go-to item shows when the service holds this playlist but its current track differs from
     * the one on screen. The menu is invalidated only when visibility really changes, to avoid
     * needless redraws.
     */
    private void updateGotoItem() {
        if (gotoItem != null) {
            boolean currentVisible = gotoItem.isVisible();
            boolean newVisible = audioService != null && trackIndex != -1 && isPlaylistPlaying() && !isCurrentTrack();
            if (currentVisible != newVisible) {
                gotoItem.setVisible(newVisible);
                supportInvalidateOptionsMenu();
            }
        }
    }

    private void setTotalTime(String time) {
        if (totalTimeView == null)
            totalTimeView = (TextView)findViewById(R.id.time_total);

        if (totalTimeView != null)
            totalTimeView.setText(time);
    }

    /**
     * Recomputes the three download-related items from the cache. Example: a remote, uncached file
     * with status NONE shows download and hides cancel and delete; once DOWNLOADING it hides
     * download and shows cancel; once cached only delete shows. Without cache or playlist all
     * three are hidden.
     */
    private void updateDownloadMenu() {

        boolean needInvalidate = false;
        if (audioCache != null && playlist != null) {
            String file = getCurrentFile();
            AudioItem item = playlist.getItem(trackIndex);
            boolean canDownload = item != null && item.isRemote() && !audioCache.isCached(file);
            boolean currentVisibility;
            if (downloadItem != null) {
                currentVisibility = downloadItem.isVisible();
                boolean newVisibility = canDownload && isDownloadable(file);
                if (currentVisibility != newVisibility) {
                    downloadItem.setVisible(newVisibility);
                    needInvalidate = true;
                }
            }

            if (cancelDownloadItem != null) {
                currentVisibility = cancelDownloadItem.isVisible();
                boolean newVisibility = canDownload && isDownloading(file);
                if (currentVisibility != newVisibility) {
                    cancelDownloadItem.setVisible(newVisibility);
                    needInvalidate = true;
                }
            }

            if (deleteItem != null) {
                currentVisibility = deleteItem.isVisible();
                boolean newVisibility = audioCache.isCached(getCurrentFile());
                if (currentVisibility != newVisibility) {
                    deleteItem.setVisible(newVisibility);
                    needInvalidate = true;
                }
            }
        } else {
            if (downloadItem != null) {
                if (downloadItem.isVisible()) {
                    downloadItem.setVisible(false);
                    needInvalidate = true;
                }
            }
            if (cancelDownloadItem != null) {
                if (cancelDownloadItem.isVisible()) {
                    cancelDownloadItem.setVisible(false);
                    needInvalidate = true;
                }
            }
            if (deleteItem != null) {
                if (deleteItem.isVisible()) {
                    deleteItem.setVisible(false);
                    needInvalidate = true;
                }
            }
        }

        // Invalidating makes the framework call onPrepareOptionsMenu, which sets the same items
        // again.
        if (needInvalidate) {
            supportInvalidateOptionsMenu();
        }
    }

    private void setCurrentTime(String time) {
        if (currentTimeView == null)
            currentTimeView = (TextView)findViewById(R.id.time_current);

        if (currentTimeView != null)
            currentTimeView.setText(time);
    }

    /**
     * Maps the service's playback state onto the controls. Playing reads the live position and
     * prefers the cache entry as status; Paused blinks the time; Stopped resets the seek bar;
     * Preparing shows "buffering" only for a remote file not yet cached. Preparing and any other
     * state return early, leaving the status line as it was.
     */
    private void syncWithService() {
        if (audioService != null) {

            boolean isPlaying = audioService != null && audioService.isPlaying();
            setPlayPauseVisibility(isPlaying);

            AudioService.PlaybackState state = audioService.getPlaybackState();

            CacheItem.CacheEntry status;

            if (state == AudioService.PlaybackState.Playing) {
                updateSeekBar();
                stopBlinking();
                status = resolveStatus(getCurrentFile(), CacheItem.CacheEntry.PLAYING);

            } else if (state == AudioService.PlaybackState.Paused) {
                startBlinking();
                status = CacheItem.CacheEntry.PAUSED;

            } else if (state == AudioService.PlaybackState.Stopped) {
                resetSeekBar();
                stopBlinking();
                status = resolveStatus(getCurrentFile(), CacheItem.CacheEntry.STOPPED);

            } else {
                if (state == AudioService.PlaybackState.Preparing) {
                    stopBlinking();

                    if (playlist != null) {
                        AudioItem item = playlist.getItem(trackIndex);
                        if (item != null) {
                            if (item.isRemote() && (audioCache == null || !audioCache.isCached(item.uri))) {
                                setStatusMessage(getString(R.string.buffering));
                            }
                        }
                    }
                }
                return;
            }

            setStatus(status);
        }
    }

    /**
     * Puts the bar and the time text back to zero, for example after the service reports Stopped.
     */
    private void resetSeekBar() {
        if (seekBar == null)
            seekBar = (SeekBar)findViewById(R.id.seekbar);

        if (seekBar != null)
            seekBar.setProgress(0);
        setCurrentTime("0:00");
    }

    /**
     * Looks the seek bar up fresh on every call. When the service is prepared on this very track,
     * its duration and position are used and a one-second progress update is scheduled while
     * playing; otherwise the position saved in the cache is shown. The change listener is attached
     * again on every call.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null && audioService != null) {

            boolean isCurrentPlaylist = playlist != null && playlist.isSameAs(audioService.getPlaylist());
            boolean isSameTrack = isCurrentPlaylist && audioService.currentTrack == trackIndex;

            if (audioService.isPrepared() && isSameTrack) {
                seekBar.setMax(audioService.getDuration());
                int position = audioService.getPosition();
                String currentTime;
                if (position > 0) {
                    seekBar.setProgress(position);
                    currentTime = TimeFormat.formatMillis(position);
                }
                else {
                    seekBar.setProgress(0);
                    currentTime = "0:00";
                }
                setCurrentTime(currentTime);

                int total = audioService.getDuration();
                String totalTime = total > 0 ? TimeFormat.formatMillis(total) : "0:00";
                setTotalTime(totalTime);

                // Starts the one-second update chain; progressUpdater keeps rescheduling itself
                // while the service keeps playing.
                if (audioService.isPlaying())
                    seekBar.postDelayed(progressUpdater, 1000L);
            }
            else {
                AudioItem item = playlist != null ? playlist.getItem(trackIndex) : null;
                if (audioCache != null && item != null) {
                    int position = audioCache.getIndex(item.uri);
                    String currentTime;
                    if (position > 0) {
                        seekBar.setProgress(position);
                        currentTime = TimeFormat.formatMillis(position);
                    }
                    else {
                        seekBar.setProgress(0);
                        currentTime = "0:00";
                    }
                    setCurrentTime(currentTime);
                }
                else {
                    seekBar.setProgress(0);
                }
            }

            // Only user drags act. The service seeks only when it is on this track, but the time
            // text and the cache index are updated in every case, so a later play resumes from the
            // dragged point.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (fromUser && audioService != null) {
                        boolean isCurrentPlaylist = playlist != null && playlist.isSameAs(audioService.getPlaylist());
                        boolean isSameTrack = isCurrentPlaylist && audioService.currentTrack == trackIndex;
                        if (isCurrentPlaylist && isSameTrack) {
                            audioService.seekTo(progress);
                        }

                        setCurrentTime(TimeFormat.formatMillis(progress));
                        if (audioCache != null) {
                            audioCache.setIndex(getCurrentFile(), progress);
                        }
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });

            // The pause button shows only when the service plays this same track, not just any
            // track.
            setPlayPauseVisibility(audioService.isPlaying() && isSameTrack);
        }
    }

    private void startBlinking() {
        if (timeBlinker != null)
            timeBlinker.start();
    }

    /**
     * Does nothing until currentTimeView is known; otherwise it stops the blinker and leaves the
     * time visible, since a stop could land on the invisible phase.
     */
    private void stopBlinking() {
        if (timeBlinker != null && currentTimeView != null) {
            timeBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Runs the delayed status restore after a deleted-file message.
     */
    private final Handler handler = new Handler();

    //region OnClickListeners

    final class PlayClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            playTrack(playMode);
        }
    }
    /**
     * One shared listener instance, so setPlayPauseVisibility can swap listeners without
     * allocating.
     */
    private PlayClickListener playClickListener = new PlayClickListener();

    final class PauseClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            pausePlayback();
        }
    }
    /**
     * Pause listener instance reused the same way.
     */
    private PauseClickListener pauseClickListener = new PauseClickListener();
    //endregion

    //region AudioServiceReceiver
    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Handles the player's broadcasts. A state change counts only for player type 2, when the
         * playlist's current index equals trackIndex and the broadcast item matches the playlist's
         * current item; any other state change resets this screen's controls to stopped.
         */
        @Override
        public void onReceive(Context context, Intent intent) {

            final String action = intent.getAction();
            if ("com.mivorio.dev137436.app311241.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.mivorio.dev137436.app311241.extra.STATE");
                int playerType = intent.getIntExtra("com.mivorio.dev137436.app311241.extra.PLAYER_TYPE", 0);
                AudioItem item = intent.getParcelableExtra("com.mivorio.dev137436.app311241.extra.CURRENT_ITEM");

                if (playerType == 2 && playlist != null && item != null && playlist.getCurrentIndex() == trackIndex && item.isSameAs(playlist.getCurrentItem())) {

                    // Enum.valueOf throws if the state extra is missing or names no state.
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
                    setPlayPauseVisibility(state == AudioService.PlaybackState.Playing);

                    CacheItem.CacheEntry status;

                    if (state == AudioService.PlaybackState.Playing) {
                        updateSeekBar();
                        stopBlinking();
                        status = resolveStatus(getCurrentFile(), CacheItem.CacheEntry.PLAYING);

                    } else if (state == AudioService.PlaybackState.Paused) {
                        startBlinking();
                        status = CacheItem.CacheEntry.PAUSED;

                    } else if (state == AudioService.PlaybackState.Stopped) {
                        resetSeekBar();
                        stopBlinking();
                        status = resolveStatus(getCurrentFile(), CacheItem.CacheEntry.STOPPED);

                    } else {
                        if (state == AudioService.PlaybackState.Preparing) {
                            stopBlinking();
                            if (playlist != null) {
                                AudioItem currentItem = playlist.getItem(trackIndex);
                                if (currentItem != null) {
                                    if (currentItem.isRemote() && (audioCache == null || !audioCache.isCached(currentItem.uri))) {
                                        setStatusMessage(getString(R.string.buffering));
                                    }
                                }
                            }
                        }
                        // Preparing and other states leave the status line untouched, as in
                        // syncWithService.
                        return;
                    }

                    setStatus(status);

                    // On Playing the go-to item is refreshed, because the service's track may now
                    // differ from the one shown.
                    state = AudioService.PlaybackState.valueOf(stateString);
                    if (state == AudioService.PlaybackState.Playing)
                        updateGotoItem();
                } else {
                    // If track changed to a different one, does not belong to this playlist, or
                    // player is not for Podcast

                    resetSeekBar();
                    setPlayPauseVisibility(false);
                    stopBlinking();
                }
            } else if ("com.mivorio.dev137436.app311241.broadcast.POSITION_CHANGED".equals(action)) {
                String file = intent.getStringExtra("com.mivorio.dev137436.app311241.extra.FILE");
                // Positions are applied only for the file on screen and are also written to the
                // cache, so the resume point follows playback.
                if (isPlayingFile(file)) {
                    int position = intent.getIntExtra("com.mivorio.dev137436.app311241.extra.SEEK_POSITION", 0);
                    if (getSeekBar() != null) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormat.formatMillis(position));
                    }
                    if (audioCache != null)
                        audioCache.setIndex(file, position);
                }
            } else if ("com.mivorio.dev137436.app311241.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev137436.app311241.broadcast.TRACK_CHANGED".equals(action)) {
                // A missing extra gives -1, and loadTrack then changes nothing unless the playlist
                // returns an item for that index.
                int index = intent.getIntExtra("com.mivorio.dev137436.app311241.extra.TRACK_INDEX", -1);
                if (index != trackIndex) {
                    loadTrack(index);
                }
            } else if ("com.mivorio.dev137436.app311241.broadcast.ERROR".equals(action)) {
                // Player errors are shown only while the service is bound.
                if (audioService != null)
                    setStatus(CacheItem.CacheEntry.ERROR);
            }
        }
    }
    //endregion

    //region FileDownloaderReceiver
    public class FileDownloaderReceiver extends BroadcastReceiver {
        /**
         * Reflects download progress, cancellation and errors for the file on screen; broadcasts
         * for any other file are ignored.
         */
        @Override
        public void onReceive(Context context, Intent intent) {

            final String action = intent.getAction();
            if ("com.mivorio.dev137436.app311241.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev137436.app311241.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile())) {
                    long downloaded = intent.getLongExtra("com.mivorio.dev137436.app311241.extra.PROGRESS_BYTES", 0L);
                    long total = intent.getLongExtra("com.mivorio.dev137436.app311241.extra.TOTAL_BYTES", 0L);

                    // With a known total the bar gets scaled progress and max values from
                    // TimeFormat.toProgressValue and hides itself once position reaches max; with
                    // an unknown total of 0 only the downloaded byte count is shown.
                    if (total > 0) {
                        setStatusMessage(TimeFormat.formatByteProgress(context, downloaded, total, context.getString(R.string.downloading_x_of_y_bytesize)));
                        int position = TimeFormat.toProgressValue(downloaded);
                        int max = TimeFormat.toProgressValue(total);
                        if (downloadProgress == null)
                            downloadProgress = (ProgressBar)findViewById(R.id.download_progress);

                        if (downloadProgress != null) {
                            downloadProgress.setMax(max);
                            downloadProgress.setProgress(position);
                            downloadProgress.setVisibility(position < max ? View.VISIBLE : View.GONE);
                        }
                    } else {
                        setStatusMessage(TimeFormat.formatByteCount(context, downloaded, context.getString(R.string.downloading_x_bytesize)));
                    }
                    updateDownloadMenu();
                }
            } else if ("com.mivorio.dev137436.app311241.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev137436.app311241.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile())) {
                    setStatus(CacheItem.CacheEntry.CANCELLED);
                    hideDownloadProgress();
                    updateDownloadMenu();
                }
            } else if ("com.mivorio.dev137436.app311241.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev137436.app311241.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile())) {
                    // A non-empty error message from the downloader is shown in place of the
                    // generic ERROR label.
                    String message = intent.getStringExtra("com.mivorio.dev137436.app311241.extra.ERROR_MESSAGE");
                    if (message != null && message.length() > 0)
                        setStatusMessage(context.getString(R.string.error_message, message));
                    else
                        setStatus(CacheItem.CacheEntry.ERROR);
                    hideDownloadProgress();
                    updateDownloadMenu();
                }
            }
        }
    }
    //endregion

    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if(seekBar != null && audioService != null && (audioService.isPlaying() || audioService.isPaused())) {
                boolean isPlaylistPlaying = playlist != null && playlist.isSameAs(audioService.getPlaylist());
                boolean isCurrentTrack = isPlaylistPlaying && audioService.currentTrack == trackIndex;
                if (isCurrentTrack) {
                    int position = audioService.getPosition();
                    if (position > 0) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormat.formatMillis(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                if (audioService.isPlaying())
                    seekBar.postDelayed(this, 1000L);
            }
        }
    };

    //region AudioCacheServiceReceiver
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        /**
         * Handles the cache service's broadcasts; apart from LOADED, each acts only when its file
         * matches the file on screen.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev137436.app311241.AudioCache.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev137436.app311241.extra.FILENAME");
                // Either of the two cache files this screen uses counts as loaded; any other file
                // name is ignored.
                if (filename != null && (filename.equals("audio_cache.dat") || filename.equals("Podcast6945_cache.dat"))) {
                    updateDownloadMenu();
                }
            } else if ("com.mivorio.dev137436.app311241.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev137436.app311241.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile())) {
                    updateDownloadMenu();
                }
            } else if ("com.mivorio.dev137436.app311241.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.mivorio.dev137436.app311241.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {

                final String fromUri = intent.getStringExtra("com.mivorio.dev137436.app311241.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile())) {
                    hideDownloadProgress();
                    updateDownloadMenu();
                    setStatus(CacheItem.CacheEntry.DOWNLOADED);
                    if (fromUri != null && audioCache != null && playlist != null) {
                        // -1 marks "no service bound, or the service is on another file". In that
                        // case only the status is stored, not a position.
                        int seekTo = audioService != null && isPlayingFile(audioService.getCurrentItem().uri) ? audioService.getPosition() : -1;
                        if (seekTo != -1)
                            audioCache.setEntry(fromUri, seekTo, CacheItem.CacheEntry.DOWNLOADED);
                        else
                            audioCache.setStatus(fromUri, CacheItem.CacheEntry.DOWNLOADED);
                    }
                }
            } else if ("com.mivorio.dev137436.app311241.AudioCache.broadcast.DELETED".equals(action)) {
                final String fromUri = intent.getStringExtra("com.mivorio.dev137436.app311241.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile())) {
                    setStatusMessage(context.getString(R.string.status_deleted));
                    if (handler != null) {
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (audioService != null) {
                                    if (audioService.isPlaying())
                                        setStatus(CacheItem.CacheEntry.PLAYING);
                                    else if (audioService.isPaused())
                                        setStatus(CacheItem.CacheEntry.PAUSED);
                                    else if (audioCache != null)
                                        setStatus(audioCache.getEntry(getCurrentFile()));
                                } else if (audioCache != null) {
                                    setStatus(audioCache.getEntry(getCurrentFile()));
                                }
                                updateDownloadMenu();
                            }
                        }, 4500L);
                    }
                    Toast.makeText(Podcast6945_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
                }
            } else if ("com.mivorio.dev137436.app311241.AudioCache.broadcast.CANCELLED".equals(action)) {
                final String fromUri = intent.getStringExtra("com.mivorio.dev137436.app311241.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile())) {
                    setStatus(CacheItem.CacheEntry.CANCELLED);
                    updateDownloadMenu();
                }
            } else if ("com.mivorio.dev137436.app311241.AudioCache.broadcast.ERROR".equals(action)) {
                // This action carries the file name under the FILE extra, not under FROM_URI as
                // the other actions do.
                final String fromUri = intent.getStringExtra("com.mivorio.dev137436.app311241.extra.FILE");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile())) {
                    String message = intent.getStringExtra("com.mivorio.dev137436.app311241.extra.ERROR_MESSAGE");
                    if (message != null && message.length() > 0)
                        setStatusMessage(context.getString(R.string.error_message, message));
                    else
                        setStatus(CacheItem.CacheEntry.ERROR);
                    updateDownloadMenu();
                }
            } else if ("com.mivorio.dev137436.app311241.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                final String fromFile = intent.getStringExtra("com.mivorio.dev137436.app311241.extra.FILE");
                if (fromFile != null && fromFile.length() > 0 && fromFile.equals(getCurrentFile())) {
                    String status = intent.getStringExtra("com.mivorio.dev137436.app311241.extra.STATUS");
                    if (status != null) {
                        // Enum.valueOf throws if the status string names no cache entry.
                        CacheItem.CacheEntry cacheStatus = CacheItem.CacheEntry.valueOf(status);
                        setStatus(cacheStatus);
                        updateDownloadMenu();
                    }
                }
            }
        }
    }
    //endregion

    //region ServiceConnections
    private ServiceConnection audioServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            audioService = (AudioService)((ServiceBinder)binder).serviceReference.get();
            if (audioService == null)
                return;
            audioServiceBound = true;
            updateSeekBar();

            if (playlist != null) {
                // If this activity has a playlist, make sure the service is using it

                Playlist playingPlaylist = audioService.getPlaylist();
                if (playingPlaylist == null || playingPlaylist.size() == 0) {
                    // The service is not using any playlist, so switch it to this one

                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                } else if (playlist.isSameAs(playingPlaylist)) {
                    // Both playlists are the same, so use the service's instance.

                    playlist = playingPlaylist;
                } else {
                    // A different playlist: take it over only if it is not active.
                    AudioService.PlaybackState currentState = playingPlaylist.state;
                    // A foreign playlist that is preparing, playing or paused is left alone, so
                    // opening this screen never interrupts other playback.
                    if (currentState != AudioService.PlaybackState.Preparing &&
                        currentState != AudioService.PlaybackState.Playing &&
                        currentState != AudioService.PlaybackState.Paused) {


                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                }
                // The go-to and download items depend on the service, so the menu is rebuilt now
                // that it is here.
                supportInvalidateOptionsMenu();
                // When the service is paused on this track, the time starts blinking at once
                // rather than waiting for the next state broadcast.
                if (audioService != null && playlist.getCurrentIndex() == trackIndex) {
                    if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        if (currentItem != null && currentItem.isSameAs(audioService.getCurrentItem())) {
                            startBlinking();
                        }
                    }
                }
            } else {
                // With no playlist of its own, the screen takes the service's playlist only if it
                // is a non-empty type 2 playlist created by this activity class, matched by full
                // class name or by the name fragment it contains. It then loads the service's
                // current track.
                Playlist playingPlaylist = audioService.getPlaylist();
                if (playingPlaylist != null && playingPlaylist.size() > 0 && audioService.playerType == 2) {
                    String ownClassName = Podcast6945_Episode.this.getClass().getName();
                    if (ownClassName.equals(playingPlaylist.activityClassName) || ownClassName.contains(playingPlaylist.activityName)) {
                        playlist = playingPlaylist;
                        loadTrack(playlist.getCurrentIndex());
                    }
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // The references are cleared so every null check treats the service as gone.
            audioServiceBound = false;
            audioService = null;
        }
    };

    /**
     * On connection the cache merges the shared file and switches to this podcast's file, then
     * fills status, saved position and menu for the track on screen.
     */
    private ServiceConnection audioCacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            audioCache = (AudioCacheService)((ServiceBinder)binder).serviceReference.get();
            audioCacheBound = true;

            if (audioCache != null) {
                audioCache.mergeFile("audio_cache.dat");
                audioCache.switchTo("Podcast6945_cache.dat");

                // Now that we're connected to the cache service, we can check the status of our current files.

                if (playlist != null) {
                    AudioItem currentItem = playlist.getItem(trackIndex);
                    if (currentItem != null) {
                        updateStatus(currentItem.uri);
                        // A saved position is restored only when the service is not already on
                        // this track; otherwise the live position from updateSeekBar stays.
                        if (audioService == null || !(playlist.isSameAs(audioService.getPlaylist()) && audioService.currentTrack == trackIndex)) {
                            // Only restore progress if the service is not yet using this file.

                            restoreProgress(currentItem.uri);
                        }
                    }
                    updateDownloadMenu();
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Clearing audioCache makes the helpers fall back to their no-cache results.
            audioCacheBound = false;
            audioCache = null;
        }
    };
    //endregion

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int tintColor) {
        // A swatch of -1 leaves the backgrounds unchanged; the tint is still passed on, where -1
        // means derive it from the toolbar theme.
        if (swatchColor != -1) {
            this.swatchColor = swatchColor;

            LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
            if (musicControls != null)
                musicControls.setBackgroundColor(this.swatchColor);

            LinearLayout episodeHeader = (LinearLayout)findViewById(R.id.episode_header);
            if (episodeHeader != null)
                episodeHeader.setBackgroundColor(this.swatchColor);
        }

        applyToolbarColor(tintColor);
    }

    @Override
    protected void setContentView() {
        // Inflates the episode layout; onCreate then inflates the controls stub inside it.
        setContentView(R.layout.audio_episode_main);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        // False: the window color is not customised by the base activity for this screen.
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Asks the shared checker whether the parent screen can be reached, using the "material"
        // key.
        return parentReachabilityChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Class names of the parent activities, read from a string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast Episode";
    }

    @Override
    protected boolean isDetailActivity() {
        return true;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast6945_activity_title);
    }

    @Override
    public void onDelayedAdLoad() {
        // After the base class's delayed work, the banner goes into the content ad layout.
        super.onDelayedAdLoad();
        AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onBackPressed() {

        // The activity is finished before the default back handling runs.
        finish();

        super.onBackPressed();
    }

    //region onCreate
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Wires the controls: the stub is filled with episode_controls and hidden if inflation
        // yields nothing. Play, pause and the buttons container get listeners and context menus,
        // then any saved track index is read back.
        super.onCreate(savedInstanceState);
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Podcast6945_activity_title);

        ViewStub controlsStub = (ViewStub)findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.episode_controls);
            // NO_ID keeps the id the inflated layout already has instead of replacing it.
            controlsStub.setInflatedId(View.NO_ID);
            if (controlsStub.inflate() == null)
                controlsStub.setVisibility(View.GONE);
        }

        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null) {
            playButton.setOnClickListener(playClickListener);
            registerForContextMenu(playButton);
        }

        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setOnClickListener(pauseClickListener);
            registerForContextMenu(pauseButton);
        }

        if (buttonsView == null)
            buttonsView = findViewById(R.id.buttons);
        if (buttonsView != null)
            registerForContextMenu(buttonsView);

        if (savedInstanceState != null) {
            // The saved index is read back here; onStart loads it once the playlist has been
            // fetched.
            trackIndex = savedInstanceState.getInt("Track");
            if (playlist != null && trackIndex != -1)
                loadTrack(trackIndex);
        }

        if (playlist != null && trackIndex == -1) {
            Intent intent = getIntent();
            if (intent != null) {
                int track = intent.getIntExtra("TRACK_INDEX", -1);
                playlist = Podcast6945_PlaylistManager.getCurrentPlaylist();
                loadTrack(track);
            }
        }

        AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
        // Makes the hardware volume keys adjust the music stream while this screen is shown.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // -1 asks for the tint from the toolbar theme until a swatch arrives.
        applyToolbarColor(-1);
    }
    //endregion

    //region onDestroy
    @Override
    public void onDestroy(){
        super.onDestroy();
    }
    //endregion

    //region onPause
    @Override
    public void onPause(){
        super.onPause();
    }
    //endregion

    //region onResume
    @Override
    public void onResume(){
        super.onResume();
    }
    //endregion

    //region onSaveInstanceState
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState){
        super.onSaveInstanceState(savedInstanceState);
        // Stored under the same "Track" key that onCreate reads back.
        savedInstanceState.putInt("Track", trackIndex);
    }
    //endregion

    //region onRestoreInstanceState
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState){
        super.onRestoreInstanceState(savedInstanceState);
    }
    //endregion
    @Override
    public void onNewIntent(Intent intent) {
        // Makes the new intent current, adopts the manager's playlist when there is one, and loads
        // the requested track; a missing track extra of -1 leaves the shown track alone.
        if (intent != null) {
            setIntent(intent);
            Playlist currentPlaylist = Podcast6945_PlaylistManager.getCurrentPlaylist();
            if(currentPlaylist != null)
            playlist = currentPlaylist;
            int track = intent.getIntExtra("TRACK_INDEX", -1);
            if (track != -1)
                loadTrack(track);
        }
    }
    //region onStart
    @Override
    public void onStart() {
        // Runs in this order: playlist, track, play mode, service binds, receivers, seek bar.
        // Binding is asynchronous, so the track shown here lacks cache status until
        // audioCacheConnection fills it in.
        super.onStart();

        if (playlist == null) {
            playlist = Podcast6945_PlaylistManager.getCurrentPlaylist();
        }

        if (playlist != null) {
            int index = trackIndex;
            // A restored or earlier index wins over the intent's TRACK_INDEX.
            if (trackIndex != -1)
                loadTrack(trackIndex);
            else {
                Intent intent = getIntent();
                if (intent != null) {
                    index = intent.getIntExtra("TRACK_INDEX", -1);
                    if (index != -1) {
                        loadTrack(index);
                    }
                }
            }
        }
        // Read again on every start, so a change made in preferences applies when the user comes
        // back.
        playMode = PodcastPreferences.getDefaultPlayMode(this);

        if (!audioServiceBound && !audioServiceStarting) {
            audioServiceStarting = true;

            // The playback service is only bound here, with player type 2; startService for it
            // happens later through startAndBind when a track is played.
            Intent intent = new Intent("com.mivorio.dev137436.app311241.audio.action.START", null, getApplicationContext(), AudioService.class);
            intent.putExtra("com.mivorio.dev137436.app311241.extra.PLAYER_TYPE", 2);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        if (!audioCacheBound && !audioCacheStarted) {
            audioCacheStarted = true;
            Intent intent = new Intent("com.mivorio.dev137436.app311241.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            // The cache service is both started and bound, so it keeps running while the activity
            // is unbound after onStop; BIND_IMPORTANT raises its priority while this screen holds
            // it.
            startService(intent);

            bindService(intent, audioCacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else if (audioCacheBound && audioCache != null) {
            audioCache.mergeFile("audio_cache.dat");
            audioCache.switchTo("Podcast6945_cache.dat");
        }

        // Each receiver is created and registered once per start; onStop unregisters it and nulls
        // the field so the next start registers a fresh one.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev137436.app311241.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev137436.app311241.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev137436.app311241.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev137436.app311241.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev137436.app311241.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
        }

        if (fileDownloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev137436.app311241.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev137436.app311241.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.mivorio.dev137436.app311241.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev137436.app311241.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            fileDownloaderReceiver = new FileDownloaderReceiver();
            if (fileDownloaderReceiver != null)
                broadcastManager.registerReceiver(fileDownloaderReceiver, filter);
        }

        if (audioCacheReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev137436.app311241.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev137436.app311241.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.mivorio.dev137436.app311241.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.mivorio.dev137436.app311241.AudioCache.broadcast.DELETED");
            filter.addAction("com.mivorio.dev137436.app311241.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev137436.app311241.AudioCache.broadcast.ERROR");
            filter.addAction("com.mivorio.dev137436.app311241.AudioCache.broadcast.LOADED");
            filter.addAction("com.mivorio.dev137436.app311241.AudioCache.broadcast.DOWNLOADING");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheReceiver = new AudioCacheServiceReceiver();
            if (audioCacheReceiver != null)
                broadcastManager.registerReceiver(audioCacheReceiver, filter);
        }

        // Shows the position, from the service if connected and otherwise from the cache, once the
        // views are in place.
        updateSeekBar();
    }
    //endregion

    //region onStop
    @Override
    public void onStop() {
        // Asks the cache service to save, then unbinds both services whether bound or still
        // pending and drops their references. Receivers are unregistered and the cached statusText
        // and seekBar are cleared for the next start.
        super.onStop();

        AudioCacheService.requestSave(this, audioCache);
        if (audioServiceBound || audioServiceStarting) {
            unbindService(audioServiceConnection);
            audioServiceBound = false;
            audioServiceStarting = false;
            audioService = null;
        }
        if (audioCacheBound || audioCacheStarted) {
            unbindService(audioCacheConnection);
            audioCacheBound = false;
            audioCacheStarted = false;
            audioCache = null;
        }
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (fileDownloaderReceiver != null) {
            broadcastManager.unregisterReceiver(fileDownloaderReceiver);
            fileDownloaderReceiver = null;
        }
        if (audioCacheReceiver != null) {
            broadcastManager.unregisterReceiver(audioCacheReceiver);
            audioCacheReceiver = null;
        }
        statusText = null;
        seekBar = null;
    }
    //endregion

    //region onCreateContextMenu
    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        // Builds the entries that fit the track's current state; ids 11 to 19 are matched in
        // onContextItemSelected. With no cache or no playlist only the header is set.
        super.onCreateContextMenu(menu, view, menuInfo);
        if (menu == null)
            return;

        menu.setHeaderTitle(R.string.audio_context_menu_title);
        if (audioCache != null && playlist != null) {
            AudioItem item = playlist.getItem(trackIndex);
            // A remote, uncached file offers download, download-and-play, cancel and stream
            // entries depending on its cache status, plus pause and stop when the service is on
            // this track.
            if (item != null && item.isRemote() && !audioCache.isCached(getCurrentFile())) {
                if (downloadEnabled && isDownloadable(getCurrentFile())) {
                    addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
                    addMenuItem(menu, 12, R.string.audio_context_menu_download);
                }
                if (isQueuedOrDownloading(getCurrentFile()))
                    addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);

                String file = getCurrentFile();
                boolean canStream = false;
                if (audioCache != null) {
                    CacheItem.CacheEntry status = audioCache.getEntry(file);
                    // Streaming is offered only when the file is not already streaming,
                    // downloading, downloaded, playing or paused.
                    canStream = status != CacheItem.CacheEntry.STREAMING && status != CacheItem.CacheEntry.DOWNLOADING
                            && status != CacheItem.CacheEntry.DOWNLOADED && status != CacheItem.CacheEntry.PLAYING
                            && status != CacheItem.CacheEntry.PAUSED;
                }
                if (canStream)
                    addMenuItem(menu, 14, R.string.audio_context_menu_stream);
                if (isCurrentTrackPlaying() && audioService.isPlaying())
                    addMenuItem(menu, 16, R.string.audio_context_menu_pause);
                if (isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused()))
                    addMenuItem(menu, 17, R.string.audio_context_menu_stop);
            } else if (audioService == null) {
                if (!isCurrentTrackPlaying() || !audioService.isPlaying())
                    addMenuItem(menu, 15, R.string.audio_context_menu_play);
            } else {
                if (!isCurrentTrackPlaying() || !audioService.isPlaying())
                    addMenuItem(menu, 15, R.string.audio_context_menu_play);
                if (isCurrentTrackPlaying() && audioService.isPlaying())
                    addMenuItem(menu, 16, R.string.audio_context_menu_pause);
                if (isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused()))
                    addMenuItem(menu, 17, R.string.audio_context_menu_stop);
            }

            // Rewind is offered once the seek bar has moved past zero.
            if (seekBar != null && seekBar.getProgress() > 0)
                addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
            if (audioCache.isCached(getCurrentFile()))
                addMenuItem(menu, 19, R.string.audio_context_menu_delete);
        }
    }
    //endregion

    //region onContextItemSelected
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Handles the context entries. When the cache service is unbound, download and delete are
        // sent to it as intents instead, so they still run.
        switch (item.getItemId()) {
            case 11:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        // A fresh request code keeps this play-after-download pending intent apart
                        // from earlier ones.
                        int requestCode = IdGenerator.next();
                        PendingIntent playIntent = Podcast6945.buildPlayPendingIntent(this, playlist, trackIndex, audioItem.title, requestCode);
                        if (audioCache != null) {
                            audioCache.download(getCurrentFile(), false, true, playIntent);
                        } else {
                            Intent intent = new Intent("com.mivorio.dev137436.app311241.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev137436.app311241.extra.FROM_URI", getCurrentFile());
                            intent.putExtra("com.mivorio.dev137436.app311241.extra.AUTOPLAY", true);
                            intent.putExtra("com.mivorio.dev137436.app311241.extra.AUTOPLAY_INTENT", playIntent);
                            startService(intent);
                        }
                    }
                }
                return true;
            case 12:
                if (audioCache != null) {
                    audioCache.download(getCurrentFile(), false);
                } else {
                    Intent intent = new Intent("com.mivorio.dev137436.app311241.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev137436.app311241.extra.FROM_URI", getCurrentFile());
                    intent.putExtra("com.mivorio.dev137436.app311241.extra.AUTOPLAY", false);
                    startService(intent);
                }
                return true;
            case 13:
                if (audioCache != null)
                    audioCache.cancelDownload(getCurrentFile());
                return true;
            case 14:
                playTrack(PlayMode.STREAM);
                return true;
            case 15:
                playTrack(playMode);
                return true;
            case 16:
                // Pause goes through pausePlayback only when the service is on this track.
                if (isCurrentTrackPlaying())
                    pausePlayback();
                return true;
            case 17:
                if (isPlaylistPlaying()) {
                    Intent intent = new Intent("com.mivorio.dev137436.app311241.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                return true;
            case 18:
                // Seeks the service to zero whenever it holds this playlist and resets the cache
                // index of the playlist's current item. The seek bar is reset only if this screen
                // shows the service's track.
                if (isPlaylistPlaying()) {
                    audioService.seekTo(0);
                    if (audioCache != null && playlist != null) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        if (currentItem != null) {
                            audioCache.setIndex(currentItem.uri, 0);
                        }
                    }
                    if (getSeekBar() != null && isCurrentTrackPlaying()) {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                return true;
            case 19:
                if (audioCache != null) {
                    audioCache.deleteCache(getCurrentFile());
                } else {
                    Intent intent = new Intent("com.mivorio.dev137436.app311241.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev137436.app311241.extra.FROM_URI", getCurrentFile());
                    startService(intent);
                }
                return true;
            default:
                return super.onContextItemSelected(item);
        }
    }
    //endregion

    //region onCreateOptionsMenu
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Captures the download, cancel, delete and go-to items for later updates. The share item
        // is pinned with an icon when sharing is on and removed when it is off.
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.podcast_episode_options_menu, menu);
        gotoItem = menu.findItem(R.id.goto_current_track);
        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);

        if (shareEnabled) {

            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null){
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
        else{
            menu.removeItem(R.id.share);
        }

        return super.onCreateOptionsMenu(menuInflater,menu,true);
    }
    //endregion

    //region onPrepareOptionsMenu
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        // Go-to is visible when the service holds this playlist and its current index is set and
        // differs from the track on screen.
        if (gotoItem != null) {

            if (playlist != null && audioService != null) {
                boolean thisPlaylistIsSet = playlist.isSameAs(audioService.getPlaylist());
                int currentTrack = playlist.getCurrentIndex();
                gotoItem.setVisible(thisPlaylistIsSet && currentTrack != -1 && currentTrack != trackIndex);
            } else {
                gotoItem.setVisible(false);
            }
        }

        // Same rules as updateDownloadMenu, except that cancel also shows for a queued file and
        // everything hides when downloadEnabled is false.
        if (downloadEnabled && audioCache != null && playlist != null) {
            String file = getCurrentFile();
            AudioItem item = playlist.getItem(trackIndex);
            boolean canDownload = item != null && item.isRemote() && !audioCache.isCached(file);
            if (downloadItem != null)
                downloadItem.setVisible(canDownload && isDownloadable(file));
            if (cancelDownloadItem != null)
                cancelDownloadItem.setVisible(canDownload && isQueuedOrDownloading(file));
            if (deleteItem != null)
                deleteItem.setVisible(audioCache.isCached(getCurrentFile()));
        } else {
            if (downloadItem != null)
                downloadItem.setVisible(false);
            if (cancelDownloadItem != null)
                cancelDownloadItem.setVisible(false);
            if (deleteItem != null)
                deleteItem.setVisible(false);
        }

        return super.onPrepareOptionsMenu(menu);
    }
    //endregion

    //region onOptionsItemSelected
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // The same actions as the context menu, keyed by menu resource ids instead of numbers.
        switch (item.getItemId()) {
            case R.id.download:
                if (audioCache != null)
                    audioCache.download(getCurrentFile(), false);
                else {
                    Intent intent = new Intent("com.mivorio.dev137436.app311241.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev137436.app311241.extra.FROM_URI", getCurrentFile());
                    intent.putExtra("com.mivorio.dev137436.app311241.extra.AUTOPLAY", false);
                    startService(intent);
                }
                return true;
            case R.id.cancel_download:
                if (audioCache != null) {
                    audioCache.cancelDownload(getCurrentFile());
                }
                return true;
            case R.id.delete:
                if (audioCache != null) {
                    audioCache.deleteCache(getCurrentFile());
                } else {
                    Intent intent = new Intent("com.mivorio.dev137436.app311241.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev137436.app311241.extra.FROM_URI", getCurrentFile());
                    startService(intent);
                }
                return true;
            case R.id.stop:
                if (isPlaylistPlaying()) {
                    Intent intent = new Intent("com.mivorio.dev137436.app311241.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                return true;
            case R.id.goto_current_track:
                // Jumps to the playlist's current track; -1 or a missing playlist shows a toast
                // instead.
                int track = playlist != null ? playlist.getCurrentIndex() : -1;
                if (playlist != null) {
                    if (track != -1) {
                        loadTrack(track);
                    } else {
                        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                return true;
            case R.id.rewind:
                if (isPlaylistPlaying()) {
                    audioService.seekTo(0);
                    if (audioCache != null && playlist != null) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        if (currentItem != null) {
                            audioCache.setIndex(currentItem.uri, 0);
                        }
                    }
                    if (getSeekBar() != null && isCurrentTrackPlaying()) {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                return true;
            case R.id.share: {
                // Builds "title (artist, album, date) uri", leaving out any part that is empty.
                // Example: title "Ep 1", artist "A", album "B" and no timestamp give "Ep 1 (A, B)
                // " followed by the uri. A timestamp that does not parse adds nothing.
                String text = "";
                String title = getTitle().toString();

                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        String name = audioItem.title;
                        String artist = audioItem.artist;
                        String album = audioItem.album;
                        String timestamp = audioItem.date;

                        boolean hasArtistOrAlbum = false;

                        if (artist != null && artist.length() > 0)
                            hasArtistOrAlbum = true;
                        if (album != null && album.length() > 0)
                            hasArtistOrAlbum = true;

                        boolean hasTimestamp = timestamp != null && timestamp.length() > 0;

                        if (hasArtistOrAlbum || hasTimestamp) {
                            name += " (";
                            if (hasArtistOrAlbum) {
                                boolean hasArtist = false;
                                if (artist != null && artist.length() > 0) {
                                    name += artist;
                                    hasArtist = true;
                                }
                                if (album != null && album.length() > 0) {
                                    if (hasArtist)
                                        name += ", ";
                                    name += album;
                                }
                                if (hasTimestamp) {
                                    Date date = DateParser.parse(timestamp);
                                    if (date != null)
                                        name += ", " + DateUtils.formatDateTime(this, date.getTime(),
                                                DateUtils.FORMAT_SHOW_DATE |
                                                        DateUtils.FORMAT_ABBREV_ALL);
                                }
                            } else if (hasTimestamp) {
                                Date date = DateParser.parse(timestamp);
                                if (date != null)
                                    name += DateUtils.formatDateTime(this, date.getTime(),
                                            DateUtils.FORMAT_SHOW_DATE |
                                                    DateUtils.FORMAT_ABBREV_ALL);
                            }
                            name += ")";
                        }

                        text += name + " ";
                        text += audioItem.uri;
                    }

                    // With a playlist present the built text replaces the activity title, and it
                    // is empty when the item is missing.
                    title = text;
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                // The text goes through the listening_to string format and is sent as plain text
                // to any app that accepts ACTION_SEND.
                shareIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, title));
                startActivity(shareIntent);
                return true;
            }
            case R.id.preferences:
                // Opens the preferences; the play mode chosen there is read back in onStart.
                Intent intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
    //endregion

}
