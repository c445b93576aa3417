/*
 * Shows a radio playlist in a RecyclerView and drives a separately running AudioService through
 * start intents, while a bound reference to that service supplies playback state for the on-screen
 * controls. onCreate either builds the playlist from resource arrays or asks
 * Radio64555_PlaylistManager to load or expand a saved JSON copy. onStart binds the audio service
 * and registers three local broadcast receivers, and onStop releases them and saves an expandable
 * playlist. The playlist field, the audioService reference and the trackInfo fields are shared by
 * the callbacks, and the adapter, the managed dialogs and the receivers all read them. Track info
 * runs in order: a context menu choice opens a progress dialog, onPrepareDialog starts a
 * background fetch, and showTrackInfo swaps in the filled info dialog.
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
import android.graphics.PorterDuff;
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
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own click listener for the transport buttons and its own adapter callback
 * target; refreshPlaylistList passes this for each listener argument of the PlaylistAdapter it
 * creates.
 */
public class Radio64555 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener, EpisodeAdapter.AdapterListener, EpisodeAdapter.AdapterCallbacks
{
	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Radio";
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Radio64555_activity_title);
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return this.getResources().getStringArray(R.array.activity_000_classes);
	}

	private static boolean debugEnabled = true;

	/**
	 * The checker is held in a static field, so every instance of this activity shares one checker
	 * when asking about the "material" parent.
	 */
	@Override
	protected boolean isParentReachable() {
		return parentReachabilityChecker.isReachable(this, "material");
	}
	private static MivorioActivity.ParentReachabilityChecker parentReachabilityChecker = new MivorioActivity.ParentReachabilityChecker();

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// This must be set before onStart, which registers all three receivers through it.
		broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Radio64555_activity_title);

		// The music_controls stub is swapped to the radio_controls layout. With NO_ID the inflated
		// root keeps whatever id that layout gives it instead of taking a new one.
		final ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.radio_controls);
			stub.setInflatedId(View.NO_ID);
			final View inflated = stub.inflate();
			if (inflated == null) {
				stub.setVisibility(View.GONE);
			}
		}
		// The buttons are lazy caches shared with updatePlayPauseButtons, so a lookup happens only
		// while a field is still null.
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		if (stopButton == null) {
			stopButton = (ImageButton) findViewById(R.id.stop);
		}
		if (stopButton != null) {
			stopButton.setOnClickListener(this);
		}

		// There is no null check: later code calls recyclerView.getAdapter() in many places, so
		// the audio_main layout must contain the recycler view.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// The field starts at -1, so the default icon is resolved on every fresh instance.
		// buildNowPlayingText and the share paths later use it to get the app name.
		if (defaultIconRes == -1)
		{
			defaultIconRes = AppUtils.getDefaultIconRes(this);
		}

		// True when track info was showing or being fetched before a restart.
		boolean restoringTrackInfo;
		// These keys mirror the ones written in onSaveInstanceState; renaming one on either side
		// silently loses that value.
		if (savedInstanceState != null)
		{
			// Restore UI state
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			restoringTrackInfo = showingTrackInfo;

			lastBadHtml = savedInstanceState.getString("LastBad7Html");

			// A saved pendingTrackItem means the progress dialog was still fetching when the
			// activity went away, so the restart counts as restoring track info.
			pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrackItem != null) {
				restoringTrackInfo = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			// Pushing the saved text through setTrackTitle also stores it back into statusText for
			// the next save.
			if (statusText != null) {
				setTrackTitle(statusText);
			}

			progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");

			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else {
			restoringTrackInfo = false;
		}
		final Intent intent = getIntent();
		if (intent != null) {
			// -1 means no auto-play request. The value is consumed once, either by
			// onServiceConnected or by refreshPlaylistList, whichever finds both a playlist and a
			// service.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
		}

		// Load the playlist unless one is already being loaded or expanded.
		pendingAutoPlay = false;
		// When the manager is already busy, no second request is sent; the result arrives later
		// through PlaylistManagerReceiver.
		if (!Radio64555_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Radio64555_track_types, R.array.Radio64555_track_files);
			// The expandable path is asynchronous: the manager answers with PLAYLIST_LOADED, or
			// with PLAYLIST_NOT_LOADED, which makes the receiver call expandPlaylist.
			if (playlistExpandable) {
				needRefreshAction = true;
				// A fresh start accepts a saved playlist file up to one day old. After a restart with
				// the track info dialog shown or being fetched, 0 is passed as the maximum age instead.
				loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L);
			} else {
				// Build the playlist from the static arrays.
				final Playlist.Builder builder = new Playlist.Builder(this);
				// This key, and the id set below, must match the values expandPlaylist uses,
				// because playlists are compared across the two paths.
				builder.key = "Radio64555/radio_playlist_2";
				final Playlist.Builder resourceBuilder = builder.addTracks(this,
						R.array.Radio64555_track_files, R.array.Radio64555_track_titles,
						R.array.Radio64555_track_descriptions, R.array.Radio64555_track_types);
				resourceBuilder.type = Playlist.PlaylistType.AUTOMATIC;
				// On a fresh instance, playlist and audioService are both still null (binding
				// happens in onStart), so getPlaylistMode returns SEQUENTIAL here.
				resourceBuilder.playbackOrder = getPlaylistMode();
				resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
				resourceBuilder.id = getClass().getName();
				playlist = resourceBuilder.build();

				// audioService is not bound yet, so this only creates the adapter and restores the
				// scroll position; the auto-play branch inside is skipped.
				refreshPlaylistList();
			}
		} else {
			// A restored instance already carries both flags from its saved state, so they are
			// recomputed only on a fresh start.
			if (savedInstanceState == null) {
				final boolean hasPlaylist =
						Playlist.isExpandable(this, R.array.Radio64555_track_types,
								R.array.Radio64555_track_files);
				playlistExpandable = hasPlaylist;
				needRefreshAction = hasPlaylist;
			}
			if (Radio64555_PlaylistManager.isExpanding(this)) {
				// If the options menu is not built yet, showRefreshAction only sets
				// progressWhenReady, and onCreateOptionsMenu shows the spinner later.
				showRefreshAction();
			}
		}

		// Make the volume control keys affect STREAM_MUSIC volume by default.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
		final Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}

		// Passing -1 applies the theme's toolbar text color until onToolbarSwatchReady supplies a
		// swatch.
		applyToolbarColors(-1);
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	protected void onToolbarSwatchReady(int swatch, int swatchBorder)
	{
		// -1 means no swatch was produced. The background then stays as it is, but the text and
		// icon colors are still reapplied from swatchBorder.
		if (swatch != -1) {
			toolbarColor = swatch;
			final LinearLayout musicControl = (LinearLayout) findViewById(R.id.music_controls);
			if (musicControl != null) {
				musicControl.setBackgroundColor(toolbarColor);
			}
		}
		applyToolbarColors(swatchBorder);
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	/**
	 * Reloaded from PodcastPreferences in every onStart.
	 */
	private PlayMode mediaType = PlayMode.STREAM;
	int defaultIconRes = -1;

	/**
	 * True from showTrackInfo until the info dialog is dismissed with OK or cancelled. It is saved
	 * across restarts, and onPrepareDialog fills the dialog only while it is set.
	 */
	boolean showingTrackInfo;
	/**
	 * Managed dialog ids passed to showDialog and removeDialog. This one and DIALOG_TRACK_INFO
	 * must stay distinct, because onCreateDialog and onPrepareDialog switch on them.
	 */
	private static final int DIALOG_GETTING_TRACK_INFO = 3;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item. It is set only when the playlist
	 * is expandable.
	 */
	private boolean needRefreshAction;
	/**
	 * Records a spinner request made before refreshMenuItem existed, so onCreateOptionsMenu can
	 * apply it once the item is found.
	 */
	private boolean progressWhenReady;
	private MenuItem refreshMenuItem;

	/**
	 * The info dialog's contents. showTrackInfo writes them, onPrepareDialog reads them, and they
	 * are saved and restored with the instance state.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	/**
	 * isNewHtml compares an item's uri against this. On a match, the Shoutcast fetch is skipped
	 * and empty metadata is shown instead.
	 */
	volatile String lastBadHtml;
	/**
	 * The running info fetch. Cancelling the progress dialog and onDestroy both cancel it.
	 */
	Cancelable trackInfoTask;
	/**
	 * Non-null only while info for this item is being fetched; showTrackInfo clears it again.
	 */
	AudioItem pendingTrackItem;
	private View trackInfoView;

	private SeekBar seekBar;
	private TextView timeCurrentView;
	private TextView trackTitleView;
	private String statusText;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;

	private final static int DIALOG_TRACK_INFO = 2;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private boolean playlistExpandable;

	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private CacheSyncTask cacheSyncTask;

	private LocalBroadcastManager broadcastManager;

	/**
	 * -1 means no request is pending. Otherwise these fields hold the ringtone kind (1 to 3) and
	 * the track position across the permission and settings round trips.
	 */
	private int pendingPermissionType = -1;
	private int pendingItemId = -1;
	private int autoPlayTrack = -1;

	/**
	 * Flipped by blinkUpdater on each run to make the time text flash while playback is paused.
	 */
	private boolean blinkVisible = false;
	/**
	 * bindRequested is set as soon as bindService is called, and serviceBound only once the
	 * connection arrives. onStop unbinds when either is set, so a bind still in flight is also
	 * released.
	 */
	private boolean bindRequested = false;
	private boolean serviceBound = false;
	private boolean ringtoneMenuEnabled = false;
	private boolean notificationMenuEnabled = false;
	private boolean alarmMenuEnabled = false;
	private boolean shareMenuEnabled = false;
	private boolean shareActionEnabled = false;

	private AudioService audioService;
	private AudioCacheService audioCacheService;
	private boolean cacheBound;
	private CacheLookup pendingDialogCache;
	private boolean pendingAutoPlay;

	private Playlist playlist;

	/**
	 * Initial text colors, which applyToolbarColors replaces during onCreate and again when a
	 * swatch arrives.
	 */
	private int normalTextColor = -536870913;
	private int activeTextColor = -536870913;
	private int toolbarColor;
	private int displayRotation = -1;
	/**
	 * Set while the framework collects the non-configuration instance and cleared again in
	 * onPause.
	 */
	private boolean retainingInstance;

	/**
	 * One Toast is reused, so a rapid second message replaces the shown text instead of queueing
	 * another toast.
	 */
	private Toast toast = null;

	/**
	 * Asks the manager service to read the named JSON file. A saved file older than maxAgeMillis
	 * is subject to the manager's age check; the outcome comes back only as a broadcast.
	 */
	private void loadPlaylist(long maxAgeMillis)
	{
		final Intent intent =
				new Intent("com.mivorio.dev137436.app311241.Radio64555.PlaylistManager.action.LOAD", null, this, Radio64555_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev137436.app311241.PlaylistManager.extra.FILENAME", "Radio64555_playlist.json");
		intent.putExtra("com.mivorio.dev137436.app311241.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	@Override
	public void onPause()
	{
		super.onPause();

		// Save the current position so we can start in the same place next time.
		saveListState();

		retainingInstance = false;
	}

	private void applyToolbarColors(int swatchBorder)
	{
		// With -1, the text color comes from the toolbar theme when that attribute resolves to a
		// nonzero theme. Otherwise the swatch border color is used directly.
		if (swatchBorder == -1) {
			final int toolbarTheme = ThemeUtils.resolveThemeAttribute(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				normalTextColor = ThemeUtils.getTextColor(ThemeUtils.withTheme(this, toolbarTheme));
			}
		} else {
			normalTextColor = swatchBorder;
		}

		activeTextColor = normalTextColor;
		final int toolbarTheme = ThemeUtils.resolveThemeAttribute(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0) {
			activeTextColor = ThemeUtils.getActiveTextColor(ThemeUtils.withTheme(this, toolbarTheme), normalTextColor);
		}

		final ImageView playIcon = (ImageView) findViewById(R.id.play);
		if (playIcon != null) {
			// SRC_IN tinting recolors the icon's opaque pixels to the text color and keeps its
			// shape.
			playIcon.setColorFilter(normalTextColor, PorterDuff.Mode.SRC_IN);
		}

		final ImageView pauseIcon = (ImageView) findViewById(R.id.pause);
		if (pauseIcon != null) {
			pauseIcon.setColorFilter(normalTextColor, PorterDuff.Mode.SRC_IN);
		}

		TextView titleTextView = (TextView) findViewById(R.id.track_title);
		if (titleTextView != null) {
			titleTextView.setTextColor(normalTextColor);
		}

		TextView timeTextView = (TextView) findViewById(R.id.time_current);
		if (timeTextView != null) {
			timeTextView.setTextColor(normalTextColor);
		}

		final ImageView stopIcon = (ImageView) findViewById(R.id.stop);
		if (stopIcon != null) {
			stopIcon.setColorFilter(normalTextColor, PorterDuff.Mode.SRC_IN);
		}
	}

	private void saveListState()
	{
		if (layoutManager != null) {
			// This returns -1 when no row is completely visible (for example, an empty list), so 0
			// is stored instead.
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == -1) {
				index = 0;
			}
			final SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				final SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					// listIndex is read back by restoreListScroll. playerState and currentTrack
					// are stored only when a playlist exists, and commit writes synchronously.
					editor.putInt("listIndex", index);
					if (playlist != null) {
						editor.putString("playerState", playlist.state.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	private void playTrack(int index)
	{
		if (playlist != null) {
			// The current index is set before the service gets the playlist, so the shared
			// playlist object already points at the chosen track.
			playlist.setCurrentIndex(index);
		}
		final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		// Playback starts only when the adapter has an item at that index and a service reference
		// exists; the adapter is assumed to be a PlaylistAdapter.
		if ((adapter != null ? (AudioItem) adapter.getItem(index) : null) != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setPlayWhenReady(false);
			final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.mivorio.dev137436.app311241.extra.TRACK_INDEX", index);
			startService(intent);
			// Clearing the cached view makes the next updateProgressUi call re-read the title from
			// the service, because updateProgressUi sets the title only while this view is null.
			trackTitleView = null;
			// audioService can still be non-null after onServiceDisconnected. In that case the
			// service is bound again, and onServiceConnected refreshes the UI instead of the code
			// below.
			if (!serviceBound) {
				bindRequested = true;
				bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
				return;
			}
			updateProgressUi();
		}
	}

	private boolean isNewHtml(String html)
	{
		// A null uri counts as not new, so a live stream without a uri shows empty metadata rather
		// than starting a fetch.
		return (html != null && !html.equals(lastBadHtml));
	}

	@Override
	public final void onItemClick(int position)
	{
		// A negative position (RecyclerView reports -1 for no position) is ignored.
		if (position < 0) {
			return;
		}
		playTrack(position);
	}

	/**
	 * Each entry stores the track index as its item id and the action as its group id;
	 * onContextItemSelected reads both back.
	 */
	@Override
	public final void showContextMenu(ContextMenu menu, int index)
	{
		if (playlist == null || !playlist.isValidIndex(index)) {
			return;
		}
		final AudioItem item = playlist.getItem(index);
		if (item != null) {
			menu.setHeaderTitle(item.title);
			menu.add(6, index, Menu.NONE, R.string.audio_context_menu_track_info);
		} else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}

		// The ringtone entry also requires a device with a phone radio; setRingtone repeats that
		// check.
		if (ringtoneMenuEnabled && hasTelephony()) {
			menu.add(1, index, Menu.NONE, R.string.audio_context_menu_ringtone);
		}
		if (notificationMenuEnabled) {
			menu.add(2, index, Menu.NONE, R.string.audio_context_menu_notification_sound);
		}
		if (alarmMenuEnabled) {
			menu.add(3, index, Menu.NONE, R.string.audio_context_menu_alarm_sound);
		}
		if (shareMenuEnabled) {
			menu.add(4, index, Menu.NONE, R.string.audio_context_menu_share);
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		Intent intent;
		// The item id carries the track index, so -1 marks a menu item that did not come from
		// showContextMenu.
		final int position = item.getItemId();
		if (position == -1) {
			return super.onContextItemSelected(item);
		}

		switch(item.getGroupId())
		{
			case 1:
				// Set Ringtone.
				if (ringtoneMenuEnabled) {
					if (canWriteSettings()) {
						saveToRingtoneWithPermission(1, position);
					} else {
						requestWriteSettingsPermission(1, position);
					}
				}
				break;
			case 2:
				// Set Notification Sound.
				if (notificationMenuEnabled) {
					if (canWriteSettings()) {
						saveToRingtoneWithPermission(2, position);
					} else {
						requestWriteSettingsPermission(2, position);
					}
				}
				break;
			case 3:
				// Set Alarm Sound.
				if (alarmMenuEnabled) {
					if (canWriteSettings()) {
						saveToRingtoneWithPermission(3, position);
					} else {
						requestWriteSettingsPermission(3, position);
					}
				}
				break;
			case 4:
				// Share this track.
				if (shareMenuEnabled) {
					intent = null;
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null) {
							String shareText = buildNowPlayingText(audioItem);
							// Falls back to naming the app when no track text could be built.
							if (shareText.length() == 0) {
								shareText = getString(R.string.listening_to, AppUtils.getAppName(this, defaultIconRes));
							}
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, shareText);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (intent != null) {
						startActivity(intent);
					}
				}
				break;
			case 6:
				// Track Info
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null) {
						// The item is stored before showDialog, because onPrepareDialog for the
						// progress dialog reads pendingTrackItem to decide what to fetch.
						pendingTrackItem = audioItem;
						showDialog(DIALOG_GETTING_TRACK_INFO);
					}
				}
				break;
			// Download and then play. The cache service receives a PendingIntent that later starts
			// AudioService PLAY with this track, the playlist id, the manager prefix and a second
			// PendingIntent that reloads the playlist file.
			case 11:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
						// Each PendingIntent gets its own request code from IdGenerator.
						// PendingIntents with equal intents and codes are otherwise merged and
						// lose their differing extras.
						final int requestId = IdGenerator.next();
						Playlist currentPlaylist = playlist;
						String title = audioItem.title;
						Intent audioServiceIntent = new Intent("com.mivorio.dev137436.app311241.audio.action.PLAY", null, this, AudioService.class);
						audioServiceIntent.putExtra("com.mivorio.dev137436.app311241.extra.TRACK_INDEX", position);
						audioServiceIntent.putExtra("com.mivorio.dev137436.app311241.extra.PLAYER_TYPE", 3);
						if (currentPlaylist != null) {
							audioServiceIntent.putExtra("com.mivorio.dev137436.app311241.extra.PLAYLIST_ID", currentPlaylist.id);
						}
						audioServiceIntent.putExtra("com.mivorio.dev137436.app311241.extra.PLAYLIST_MANAGER_PREFIX",
								Radio64555_PlaylistManager.getActionPrefix());
						if (title != null && !title.isEmpty()) {
							audioServiceIntent.putExtra("com.mivorio.dev137436.app311241.extra.TITLE", title);
						}
						final Intent reloadIntent =
								Radio64555_PlaylistManager.createLoadIntent(this, "Radio64555_playlist.json");
						final PendingIntent pendingReloadIntent =
								PendingIntent.getService(this, IdGenerator.next(), reloadIntent, 0);
						audioServiceIntent.putExtra("com.mivorio.dev137436.app311241.extra.PLAYLIST_LOAD_INTENT", pendingReloadIntent);
						final PendingIntent audioServicePendingIntent =
								PendingIntent.getService(this, requestId, audioServiceIntent, 0);
						if (audioServicePendingIntent != null) {
							// A bound cache service is called directly. Without one, a DOWNLOAD
							// intent with AUTOPLAY set to true carries the same PendingIntent.
							if (audioCacheService != null) {
								audioCacheService.download(audioItem.uri, false, true,
										audioServicePendingIntent);
							} else {
								Intent cacheServiceIntent = new Intent("com.mivorio.dev137436.app311241.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								cacheServiceIntent.putExtra("com.mivorio.dev137436.app311241.extra.FROM_URI", audioItem.uri);
								cacheServiceIntent.putExtra("com.mivorio.dev137436.app311241.extra.AUTOPLAY", true);
								cacheServiceIntent.putExtra("com.mivorio.dev137436.app311241.extra.AUTOPLAY_INTENT", audioServicePendingIntent);
								startService(cacheServiceIntent);
							}
						} else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}
				break;
			case 12:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					// Non-cacheable items and live streams are skipped. This group downloads
					// without autoplay.
					if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
						if (audioCacheService != null) {
							audioCacheService.download(audioItem.uri, false);
						} else {
							intent = new Intent("com.mivorio.dev137436.app311241.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.mivorio.dev137436.app311241.extra.FROM_URI", audioItem.uri);
							intent.putExtra("com.mivorio.dev137436.app311241.extra.AUTOPLAY", false);
							startService(intent);
						}
					}
				}
				break;
			case 13:
				// Cancelling needs the bound cache service; when it is not bound, nothing happens.
				if (playlist != null && audioCacheService != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null) {
						audioCacheService.cancelDownload(audioItem.uri);
					}
				}
				break;
			case 14:
			case 15:
				playTrack(position);
				break;
			case 16:
				// Pause and stop apply only while the service holds this playlist and the position
				// is available, so another player's playback is left alone.
				if (audioService != null && playlist != null) {
					if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isAvailable(position)) {
						audioService.playerType = 3;
						audioService.setPlayWhenReady(false);
						intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(intent);
					}
				}
				break;
			case 17:
				if (audioService != null && playlist != null) {
					if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isAvailable(position)) {
						audioService.playerType = 3;
						audioService.setPlayWhenReady(false);
						intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(intent);
					}
				}
				break;
			case 18:
				if (audioService != null && playlist != null) {
					boolean reset = false;
					// Reset to the start. When this playlist is playing, the player seeks to 0 and
					// the cache index is reset; otherwise only the cache index is reset, and only
					// if the cache service is bound.
					if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isAvailable(position)) {
						audioService.playerType = 3;
						audioService.setPlayWhenReady(false);
						audioService.seekTo(0);
						if (audioCacheService != null) {
							audioCacheService.setIndex(playlist.getUri(position), 0);
						}
						reset = true;
					} else if (audioCacheService != null) {
						audioCacheService.setIndex(playlist.getUri(position), 0);
						reset = true;
					}
					if (reset) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			case 19:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null) {
						// An unbound cache service gets a DELETE intent instead of the direct
						// call.
						if (audioCacheService == null) {
							intent = new Intent("com.mivorio.dev137436.app311241.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.mivorio.dev137436.app311241.extra.FROM_URI", audioItem.uri);
							startService(intent);
						} else {
							audioCacheService.deleteCache(audioItem.uri);
						}
					}
				}
				break;
			default:
				return super.onContextItemSelected(item);
		}
		// Every listed group reports the item as handled, even when a guard inside it skipped the
		// action.
		return true;
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog;
		switch(id)
		{
			case DIALOG_GETTING_TRACK_INFO:
				// The progress dialog has no fixed length. Cancelling it stops the fetch and
				// removes the dialog, so the next showDialog creates a new one.
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialogInterface)
					{
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrackItem = null;
							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
				});
				break;
			case DIALOG_TRACK_INFO:
				// The contents are filled in by onPrepareDialog().
				LayoutInflater inflater = LayoutInflater.from(this);
				// The view is kept in trackInfoView because onPrepareDialog and
				// onSaveInstanceState look up its children after creation.
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								showingTrackInfo = false;
							}
						})
						.create();
				break;
			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		// If the artist/album is empty, don't show them.
		TextView textView;
		View headingView;
		View lineView;
		String text;
		switch(id)
		{
			case DIALOG_TRACK_INFO:
				// showTrackInfo sets artist, album and year to empty strings, so after a fetch
				// those rows are GONE and only title, Shoutcast status and description can show.
				if (showingTrackInfo && trackInfoView != null) {
					textView = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (textView != null) {
						// An empty or null title shows the "no title" string instead.
						text = (trackInfoTitle != null && (trackInfoTitle.length() > 0)) ? trackInfoTitle : getString(R.string.track_has_no_title);
						textView.setText(text);
					}
					// Artist.
					headingView = trackInfoView.findViewById(R.id.artist_heading);
					lineView = trackInfoView.findViewById(R.id.artist_line);
					textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if (headingView != null) {
							headingView.setVisibility(View.VISIBLE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoArtist);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (headingView != null) {
							headingView.setVisibility(View.GONE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}
					// Album.
					headingView = trackInfoView.findViewById(R.id.album_heading);
					lineView = trackInfoView.findViewById(R.id.album_line);
					textView = (TextView) trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (headingView != null) {
							headingView.setVisibility(View.VISIBLE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoAlbum);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (headingView != null) {
							headingView.setVisibility(View.GONE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}
					// Year.
					headingView = trackInfoView.findViewById(R.id.year_heading);
					lineView = trackInfoView.findViewById(R.id.year_line);
					textView = (TextView) trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (headingView != null) {
							headingView.setVisibility(View.VISIBLE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoYear);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (headingView != null) {
							headingView.setVisibility(View.GONE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}
					// Shoutcast.
					headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
					lineView = trackInfoView.findViewById(R.id.shoutcast_line);
					textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if (headingView != null) {
							headingView.setVisibility(View.VISIBLE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoShoutcast);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (headingView != null) {
							headingView.setVisibility(View.GONE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}
					// Description.
					final View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
					final View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
					final TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if (descriptionHeadingView != null) {
							descriptionHeadingView.setVisibility(View.VISIBLE);
						}
						if (descriptionLineView != null) {
							descriptionLineView.setVisibility(View.VISIBLE);
						}
						if (descriptionTextView != null) {
							descriptionTextView.setText(trackInfoDescription);
							descriptionTextView.setVisibility(View.VISIBLE);
							final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								// Posting delays the scroll until the ScrollView has laid out its
								// new text. The value is 0 after a fresh fetch and the saved
								// offset after a restart.
								scrollView.post(new Runnable() {
									@Override
									public void run() {
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					} else {
						if (descriptionHeadingView != null) {
							descriptionHeadingView.setVisibility(View.GONE);
						}
						if (descriptionLineView != null) {
							descriptionLineView.setVisibility(View.GONE);
						}
						if (descriptionTextView != null) {
							descriptionTextView.setVisibility(View.GONE);
						}
					}
				}
				break;
			case DIALOG_GETTING_TRACK_INFO:
				final AudioItem audioItem = pendingTrackItem;
				// Nothing to fetch, so the dialog is removed. The removal is posted so that it
				// runs after the current showDialog call has finished.
				if (audioItem == null) {
					if (handler != null) {
						handler.post(new Runnable() {
							@Override
							public void run() {
								removeDialog(DIALOG_GETTING_TRACK_INFO);
							}
						});
					}
					return;
				}
				// Live streams query the Shoutcast server, unless isNewHtml rejects the uri, in
				// which case empty metadata is shown right away.
				if (audioItem.type.isLiveStream()) {
					if (isNewHtml(audioItem.uri)) {
						// Get the track info from the shoutcast server.
						pendingTrackItem = audioItem;
						final TrackInfoListener callback = new TrackInfoListener() {
							@Override
							public void onTrackInfo(ShoutcastStatus metadata) {
								showTrackInfo(audioItem, metadata);
							}
						};
						ShoutcastStatusTask shoutcastInfoTask = new ShoutcastStatusTask(callback);
						this.trackInfoTask = shoutcastInfoTask;
						shoutcastInfoTask.execute(new String[]{audioItem.uri});
					} else {
						showTrackInfo(audioItem, ShoutcastStatus.empty());
					}
				} else {
					pendingTrackItem = audioItem;
					final TrackInfoListener callback = new TrackInfoListener() {
						@Override
						public void onTrackInfo(ShoutcastStatus metadata) {
							showTrackInfo(audioItem, metadata);
						}
					};
					// All three fetch routes report through the same callback into showTrackInfo
					// with the original item.
					if (audioItem.isAsset()) {
						AssetTrackInfoTask assetInfoTask = new AssetTrackInfoTask(callback);
						this.trackInfoTask = assetInfoTask;
						try {
							String assetName = audioItem.uri;
							// Check for match in assets/folder/fileName
							if (playlist != null && !(playlist.folder == null || "".equals(playlist.folder))) {
								assetName = playlist.folder + "/" + assetName;
							}
							final AssetFileDescriptor assetFd = getAssets().openFd(assetName);
							assetInfoTask.execute(new AssetFileDescriptor[]{assetFd});
						} catch (IOException e) {
							e.printStackTrace();
							trackInfoTask = null;
							pendingTrackItem = null;
							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public void run() {
										removeDialog(DIALOG_GETTING_TRACK_INFO);
									}
								});
							}
						}
					} else {
						RemoteTrackInfoTask urlInfoTask = new RemoteTrackInfoTask(callback);
						this.trackInfoTask = urlInfoTask;
						urlInfoTask.execute(new String[]{audioItem.uri});
					}
				}
				break;
		}
	}

	@Override
	public void onDestroy()
	{
		// onSaveInstanceState has already run by now, so clearing pendingTrackItem here does not
		// affect the saved state.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackItem = null;
		audioService = null;
		super.onDestroy();
	}

	private void showTrackInfo(final AudioItem audioItem, final ShoutcastStatus metadata)
	{
		// The fetch is over, so a later save no longer marks the track info as pending.
		trackInfoTask = null;
		pendingTrackItem = null;
		if (handler != null) {
			// Everything below runs from the handler's queue on the main thread after the callback
			// returns, so swapping and showing dialogs stays on the UI thread.
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(DIALOG_GETTING_TRACK_INFO);
					String shoutcastInfo = "";
					// The comparison with ShoutcastStatus.empty() is by reference. A song title is
					// appended below the item title after a blank line, for example "Station", a
					// blank line, then "Song".
					if (metadata != null && metadata != ShoutcastStatus.empty()) {
						final String newline = System.getProperty("line.separator");
						if (metadata.getSongTitle().length() > 0) {
							trackInfoTitle = audioItem.title + newline + newline + metadata.getSongTitle();
						} else {
							trackInfoTitle = audioItem.title;
						}
						// A streamStatus of 0 reads as offline; any other value reads as online.
						shoutcastInfo = getString(metadata.streamStatus == 0 ? R.string.metadata_status_offline : R.string.metadata_status_online) + newline;
						shoutcastInfo += getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + newline;
						shoutcastInfo += getString(R.string.metadata_peak_listeners, metadata.peakListeners) + newline;
						shoutcastInfo += getString(R.string.metadata_max_listeners, metadata.maxListeners) + newline;
						shoutcastInfo += getString(R.string.metadata_bitrate, metadata.bitrate);
					} else {
						trackInfoTitle = audioItem.title;
					}
					trackInfoShoutcast = shoutcastInfo;
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = audioItem.description;
					trackInfoScrollY = 0;
					// This must be set before showDialog, because onPrepareDialog fills the info
					// dialog only while it is true.
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
				}
			});
		}
	}

	@Override
	public void onStart()
	{
		super.onStart();
		mediaType = PodcastPreferences.getDefaultPlayMode(this);

		// Binds only when no connection exists or is pending. onStop clears both flags, so each
		// start binds once.
		if (!serviceBound && !bindRequested) {
			bindRequested = true;
			final Intent playIntent = new Intent("com.mivorio.dev137436.app311241.audio.action.START", null, this, AudioService.class);
			playIntent.putExtra("com.mivorio.dev137436.app311241.extra.PLAYER_TYPE", 3);
			bindService(playIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}

		// Each receiver is registered only while its field is null, and onStop unregisters it and
		// nulls the field, so a start never registers one twice.
		if (audioServiceReceiver == null)
		{
			final IntentFilter filter = new IntentFilter("com.mivorio.dev137436.app311241.broadcast.STATE_CHANGED");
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
		if (ringtoneReceiver == null) {
			final IntentFilter filter = new IntentFilter("com.mivorio.dev137436.app311241.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev137436.app311241.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}
		if (playlistReceiver == null) {
			final IntentFilter filter = new IntentFilter("com.mivorio.dev137436.app311241.Radio64555.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev137436.app311241.Radio64555.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev137436.app311241.Radio64555.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev137436.app311241.Radio64555.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev137436.app311241.Radio64555.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}

		// On a first start audioService is still null, so this does nothing. On later starts it
		// uses the reference kept from the previous connection, because onStop does not clear it.
		updateProgressUi();
	}

	private ServiceConnection audioServiceConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder service)
		{
			// The reference's get() may give null; every use below checks audioService first.
			audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
			serviceBound = true;

			updateProgressUi();

			if (audioService != null && isPlayingThisPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
				// A paused track from this playlist makes the time text blink again after
				// reconnecting.
				if (blinkUpdater != null) {
					blinkUpdater.start();
				}
			}
			if (playlist != null && audioService != null) {
				// Make sure the service is using the same playlist we're using.
				final Playlist servicePlaylist = audioService.getPlaylist();
				// An empty service gets our playlist. A service holding the same playlist gives us
				// its instance, so both sides share the current index and state. A different
				// playlist in the service is left untouched.
				if (servicePlaylist == null || servicePlaylist.size() == 0) {
					// Service doesn't have our playlist, give it one.
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setPlayWhenReady(false);
				} else if (playlist.isSameAs(servicePlaylist)) {
					// Use the service's playlist.
					playlist = servicePlaylist;
					audioService.playerType = 3;
					audioService.setPlayWhenReady(false);
					final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(servicePlaylist);
					}
				}
				// A pending auto-play starts once the service is bound; an explicit track from the
				// intent takes priority over track 0.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					pendingAutoPlay = false;
				} else if (pendingAutoPlay) {
					playTrack(0);
					pendingAutoPlay = false;
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			serviceBound = false;
		}
	};

	private ServiceConnection cacheServiceConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder service)
		{
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
			cacheBound = true;
			// On each connection, audio_cache.dat is merged before the service switches to this
			// screen's own cache file.
			audioCacheService.mergeFile("audio_cache.dat");
			audioCacheService.switchTo("Radio64555_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			cacheBound = false;
			pendingDialogCache = null;
		}
	};

	@Override
	public void onStop()
	{
		super.onStop();

		// An expandable playlist is saved unless the manager is already saving or expanding one.
		if (playlistExpandable && !Radio64555_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// Unbinding also clears bindRequested, so a connection that never arrived does not leave a
		// stale request behind.
		if (serviceBound || bindRequested) {
			unbindService(audioServiceConnection);
			serviceBound = false;
			bindRequested = false;
		}
		// The blink restarts when the service connects again on the next start.
		if (blinkUpdater != null) {
			blinkUpdater.stop();
		}
		if (audioServiceReceiver != null)
		{
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		// Clearing the cached views makes the next lookups find views again, and clearing
		// trackTitleView lets updateProgressUi reset the title.
		trackTitleView = null;
		seekBar = null;
		hideRefreshAction();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		// The request code is the ringtone kind (1 ringtone, 2 notification, 3 alarm), which is
		// mapped to the RingtoneManager type. The pending fields are reset afterwards whatever the
		// result.
		switch (requestCode) {
			case 1:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingItemId, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingItemId, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingItemId, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
		pendingPermissionType = -1;
		pendingItemId = -1;
	}

	@Override
	public void onClick(View view)
	{
		if (view == null) {
			return;
		}

		final int viewId = view.getId();
		if (viewId == R.id.play) {
			if (audioService != null) {
				// Play hands the service this playlist and starts at its current track, or at 0
				// when no playlist exists.
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;
				final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.mivorio.dev137436.app311241.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
				intent.putExtra("com.mivorio.dev137436.app311241.extra.PLAYER_TYPE", 3);
				startService(intent);
			}
		} else if (viewId == R.id.pause) {
			if (audioService != null) {
				final Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(intent);
			}
		} else if (viewId == R.id.stop) {
			if (audioService != null) {
				final Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
		} else if (viewId == R.id.prev) {
			// When the service plays this playlist, prev and next go to it. Otherwise only the
			// local current index moves and the list is redrawn.
			if (isPlayingThisPlaylist()) {
				final Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
				startService(intent);
			} else if (playlist != null) {
				playlist.previous();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (viewId == R.id.next) {
			if (isPlayingThisPlaylist()) {
				final Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(intent);
			} else if (playlist != null) {
				playlist.next(Playlist.AdvanceMode.MANUAL);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (viewId == R.id.indicator_shuffle) {
			// Toggle the shuffle indicator off/on.
			if (getPlaylistMode() == Playlist.PlaybackOrder.SEQUENTIAL) {
				setPlaylistMode(Playlist.PlaybackOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			} else {
				setPlaylistMode(Playlist.PlaybackOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		} else if (viewId == R.id.indicator_repeat) {
			Playlist.RepeatMode newMode = Playlist.RepeatMode.OFF;
			// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then OFF again. Without a playlist the
			// mode counts as OFF, so a tap selects ONE_TRACK.
			final Playlist.RepeatMode mode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
			switch(mode)
			{
				case OFF:
					newMode = Playlist.RepeatMode.ONE_TRACK;
					setRepeatMode(newMode, getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					newMode = Playlist.RepeatMode.ALL_TRACKS;
					setRepeatMode(newMode, getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					newMode = Playlist.RepeatMode.OFF;
					setRepeatMode(newMode, getString(R.string.repeat_is_off));
					break;
				default:
					break;
			}
		}
	}

	/**
	 * Reconciles cache entries with the files on disk and with the player's state in the
	 * background, then redraws the list once if any status changed.
	 */
	final class CacheSyncTask extends AsyncTask
	{
		/**
		 * This must be assigned before execute(), because both background and post-execute steps
		 * dereference it.
		 */
		Radio64555 radio;

		@Override
		protected final void onPostExecute(Object result)
		{
			final Boolean statusChanged = (Boolean) result;
			// The result is always a Boolean from doInBackground, and the redraw is skipped when
			// the task was cancelled.
			if (!isCancelled() && statusChanged && radio.recyclerView != null) {
				RecyclerView.Adapter adapter = radio.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}

		@Override
		protected final void onCancelled()
		{
		}

		@Override
		protected final Object doInBackground(Object[] params)
		{
			// Without a playlist or a bound cache service there is nothing to check, and the task
			// reports no change.
			if (radio.playlist == null || radio.audioCacheService == null) {
				return Boolean.FALSE;
			}
			// With caching disallowed, every cached-file check is false, so each pinned entry is
			// unflagged and each entry marked downloaded is reset to NONE.
			final boolean cacheAllowed = NetworkState.isCacheAllowed();
			final boolean downloadAllowed = NetworkState.isWifi();
			boolean statusChanged = false;
			final int itemCount = radio.playlist.size();
			// Without a running service only the pinned and downloaded flags are repaired; play
			// statuses are left as they are.
			if (radio.audioService == null) {
				// Service not running: only fix the pinned and downloaded states.
				for (int i = 0; i < itemCount; i++) {
					if (isCancelled()) {
						break;
					}
					final AudioItem audioItem = radio.playlist.getItem(i);
					if (audioItem == null) {
						continue;
					}
					final String uri = audioItem.uri;
					if (radio.audioCacheService.hasEntry(uri)) {
						final CacheItem cacheEntry = radio.audioCacheService.getCacheItem(uri);
						// A pinned entry whose file is gone loses its flag. An unpinned entry
						// marked DOWNLOADED is pinned if its file exists and reset to NONE if not.
						if (cacheEntry.cached) {
							final boolean cacheFileExists = cacheAllowed && radio.cacheFileExists(cacheEntry.fileName);
							if (!cacheFileExists) {
								radio.audioCacheService.setFlag(uri, false);
								statusChanged = true;
							}
						} else if (cacheEntry.status == CacheItem.CacheEntry.DOWNLOADED) {
							// Not pinned but the status was set to downloaded, fix it.
							final boolean cacheFileExists = cacheAllowed && radio.cacheFileExists(cacheEntry.fileName);
							if (cacheFileExists) {
								radio.audioCacheService.setFlag(uri, true);
							} else {
								radio.audioCacheService.setStatus(uri, CacheItem.CacheEntry.NONE);
							}
							statusChanged = true;
						}
					}
				}
			} else {
				// Service is running. Make sure the status of the current item
				// reflects the audio service's current state.
				final boolean samePlaylist = radio.playlist.isSameAs(radio.audioService.getPlaylist());
				// When the service plays another playlist, AudioItem.empty() is used in place of
				// the service's current item.
				final AudioItem currentItem = samePlaylist ? radio.audioService.getCurrentItem() : AudioItem.empty();
				for (int i = 0; i < itemCount; i++) {
					if (isCancelled()) {
						break;
					}
					final AudioItem audioItem = radio.playlist.getItem(i);
					if (audioItem == null) {
						continue;
					}
					final String uri = audioItem.uri;
					final boolean isCurrentTrack = audioItem.isSameAs(currentItem);
					if (radio.audioCacheService.hasEntry(uri)) {
						final CacheItem cacheEntry = radio.audioCacheService.getCacheItem(uri);
						if (cacheEntry.cached) {
							final boolean cacheFileExists = cacheAllowed && radio.cacheFileExists(cacheEntry.fileName);
							if (!cacheFileExists) {
								radio.audioCacheService.setFlag(uri, false);
								statusChanged = true;
							}
						} else if (cacheEntry.status == CacheItem.CacheEntry.DOWNLOADED) {
							// Not pinned but the status was set to downloaded, fix it.
							final boolean cacheFileExists = cacheAllowed && radio.cacheFileExists(cacheEntry.fileName);
							if (cacheFileExists) {
								radio.audioCacheService.setFlag(uri, true);
							} else {
								radio.audioCacheService.setStatus(uri, CacheItem.CacheEntry.NONE);
							}
							statusChanged = true;
						}
						CacheItem.CacheEntry newStatus = cacheEntry.status;
						// Queued entries start downloading only on Wi-Fi, and only for cacheable
						// items that are not live streams.
						if (downloadAllowed && newStatus == CacheItem.CacheEntry.QUEUED) {
							if (audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
								// Queue it now.
								radio.audioCacheService.download(audioItem.uri, false);
							}
						} else if (newStatus == CacheItem.CacheEntry.PLAYING || newStatus == CacheItem.CacheEntry.STREAMING) {
							// Any PLAYING or STREAMING entry other than the service's current
							// track on this playlist is set to STOPPED.
							if (!samePlaylist || !isCurrentTrack) {
								// Stop playing non-current items.
								radio.audioCacheService.setStatus(uri, CacheItem.CacheEntry.STOPPED);
								statusChanged = true;
							}
						}
					}

					// The current track's status is copied from the service: STREAMING or PLAYING
					// while playing, PAUSED while paused, and unchanged otherwise.
					if (samePlaylist && isCurrentTrack) {
						// Set the current track status from the player service's state.
						if (radio.audioService.isPlaying()) {
							if (radio.audioService.isStreaming()) {
								radio.audioCacheService.setStatus(uri, CacheItem.CacheEntry.STREAMING);
							} else {
								radio.audioCacheService.setStatus(uri, CacheItem.CacheEntry.PLAYING);
							}
							statusChanged = true;
						} else if (radio.audioService.isPaused()) {
							radio.audioCacheService.setStatus(uri, CacheItem.CacheEntry.PAUSED);
							statusChanged = true;
						}
					}
				}
			}
			return statusChanged;
		}
	}

	private boolean cacheFileExists(String cacheName)
	{
		// A null or empty name, or no bound cache service, counts as no file.
		return audioCacheService != null && cacheName != null && cacheName.length() > 0
				&& new File(audioCacheService.getCacheFilePath(cacheName)).exists();
	}

	private static boolean isExternalStorageMounted()
	{
		final String state = Environment.getExternalStorageState();
		return Environment.MEDIA_MOUNTED.equals(state);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		final MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);
		// The share item is either forced into the toolbar with an icon or removed from the menu
		// entirely.
		if (shareActionEnabled) {
			final MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null)
				{
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		// The refresh item is kept only for expandable playlists. A spinner requested before this
		// point is shown as soon as the item is found.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressWhenReady) {
				showRefreshAction();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = false;
		final int id = item.getItemId();
		switch(id)
		{
			// Repeat choices are handled only when a playlist exists. The shuffle choices leave
			// handled false, so they also reach the base class.
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;
			case R.id.shuffle_mode_on:
				setPlaylistMode(Playlist.PlaybackOrder.SHUFFLE, null);
				break;
			case R.id.shuffle_mode_off:
				setPlaylistMode(Playlist.PlaybackOrder.SEQUENTIAL, null);
				break;
			case R.id.refresh:
				// Saving the scroll position first lets refreshPlaylistList restore it after the
				// expanded playlist arrives.
				saveListState();
				expandPlaylist();
				handled = true;
				break;
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			case R.id.stop:
				if (audioService != null) {
					final Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				handled = true;
				break;
			case R.id.share:
				String shareText = "";

				// The text is built from the service's current title, unless the title is empty or
				// the "no track" string, plus the item's uri when it is shareable. Without a
				// current track in the service, it comes from the local playlist's current item.
				if (audioService != null && audioService.hasCurrentTrack()) {
					String title = audioService.getCurrentTitle();
					if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
						shareText = getString(R.string.listening_to, title);
					}
					final AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.isShareable()) {
						if (shareText.length() > 0) {
							shareText += " ";
						}
						shareText += currentItem.uri;
					}
				} else {
					if (playlist != null && playlist.getCurrentIndex() != -1) {
						shareText = buildNowPlayingText(playlist.getCurrentItem());
					}
				}
				// When no text could be built, the share names the app instead.
				if (shareText.length() == 0) {
					shareText = getString(R.string.listening_to, AppUtils.getAppName(this, defaultIconRes));
				}
				final Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, shareText);
				startActivity(intent);
				handled = true;
				break;
		}
		if (handled) {
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		return super.onPrepareOptionsMenu(menu);
	}

	private void updatePlayPauseButtons(boolean playing)
	{
		// The playing state counts only when the service plays this playlist, so another
		// playlist's playback still shows the play button.
		playing = playing && isPlayingThisPlaylist();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (playing) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (playing) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState)
	{
		super.onSaveInstanceState(savedInstanceState);
		if (pendingTrackItem != null) {
			savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackItem);
		}
		savedInstanceState.putString("LastBad7Html", lastBadHtml);
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the live dialog view at save time, because the field is
		// not updated while the user scrolls.
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
		savedInstanceState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
		savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		savedInstanceState.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	private void showToast(String message)
	{
		if (message != null && message.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();
		// After a restart the manager's status decides: EXPANDED runs the expansion again, and
		// SAVED reloads the file with a one-day age limit.
		if (playlistExpandable) {
			AdManager.onRestart();
			// Check to see if the playlist manager has a playlist saved or expanded.
			PlaylistStatus status = Radio64555_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(DateUtils.DAY_IN_MILLIS);
			}
		}
	}

	private void expandPlaylist()
	{
		final Intent intent = new Intent("com.mivorio.dev137436.app311241.Radio64555.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Radio64555_PlaylistManager.class);
		// The manager receives an empty playlist shell with the same key, id and order as onCreate
		// through a static hand-off before the intent is sent. It fills the shell from the
		// resource arrays named by the extras.
		final Playlist.Builder builder = new Playlist.Builder(this);
		builder.key = "Radio64555/radio_playlist_2";
		builder.type = Playlist.PlaylistType.AUTOMATIC;
		builder.playbackOrder = getPlaylistMode();
		builder.repeatMode = Playlist.RepeatMode.OFF;
		builder.id = getClass().getName();
		Radio64555_PlaylistManager.setCurrentPlaylist(builder.build());
		intent.putExtra("com.mivorio.dev137436.app311241.PlaylistManager.extra.FILES_RES_ID", R.array.Radio64555_track_files);
		intent.putExtra("com.mivorio.dev137436.app311241.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio64555_track_titles);
		intent.putExtra("com.mivorio.dev137436.app311241.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio64555_track_descriptions);
		intent.putExtra("com.mivorio.dev137436.app311241.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio64555_track_types);
		intent.putExtra("com.mivorio.dev137436.app311241.PlaylistManager.extra.FILENAME", "Radio64555_playlist.json");
		// The manager saves the expanded result itself, which is why the PLAYLIST_EXPANDED handler
		// does not call savePlaylist.
		intent.putExtra("com.mivorio.dev137436.app311241.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		showRefreshAction();
	}

	private void savePlaylist()
	{
		final Intent intent =
				new Intent("com.mivorio.dev137436.app311241.Radio64555.PlaylistManager.action.SAVE", null, this, Radio64555_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev137436.app311241.PlaylistManager.extra.FILENAME", "Radio64555_playlist.json");
		// The playlist is handed over through the same static slot that expandPlaylist uses, and
		// it must be set before the SAVE intent is sent.
		Radio64555_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	private void restoreListScroll()
	{
		final SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			// With nothing saved, the list scrolls to position 0.
			int index = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(index);
			}
		}
	}

	private void showRefreshAction()
	{
		// Without a menu item yet, the request is remembered in progressWhenReady and applied by
		// onCreateOptionsMenu.
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
			progressWhenReady = false;
		} else {
			progressWhenReady = true;
		}
	}

	private void hideRefreshAction()
	{
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
		}
		progressWhenReady = false;
	}

	private void refreshPlaylistList()
	{
		if (recyclerView == null) {
			return;
		}
		RecyclerView.Adapter adapter = recyclerView.getAdapter();
		if (adapter == null) {
			// The adapter is created on the first call; later calls only swap in the current
			// playlist.
			adapter = new PlaylistAdapter(this, this, this, playlist);
			recyclerView.setAdapter(adapter);
		} else {
			adapter = recyclerView.getAdapter();
			if (adapter != null) {
				((PlaylistAdapter)adapter).setPlaylist(playlist);
			}
		}
		restoreListScroll();
		if (playlist != null && audioService != null) {
			// Auto-play starts only when the service is active or paused on another playlist; the
			// request is consumed even if it did not play. Without a pending request the method
			// returns early and leaves pendingAutoPlay alone.
			if (autoPlayTrack >= 0) {
				boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isActive() || (audioService.isPaused() && !isSamePlaylist)) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else if (pendingAutoPlay) {
				boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isActive() || (audioService.isPaused() && !isSamePlaylist)) {
					playTrack(0);
				}
			} else {
				return;
			}
			pendingAutoPlay = false;
		}
	}

	private void syncWithServicePlaylist(Playlist newPlaylist)
	{
		if (audioService != null && newPlaylist != null) {
			final Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				// A service playlist that differs from ours but matches the new one lends its
				// current track. Its index is kept when the item there still matches the playing
				// item; otherwise the item is searched for, then its URI. For example, a track
				// moved from 4 to 6 is found at 6.
				if (!servicePlaylist.isEqualTo(playlist)) {
					if (!servicePlaylist.isSameAs(newPlaylist)) {
						// A service holding an unrelated playlist is left unchanged, and the new
						// playlist is not handed to it.
						return;
					}
					// Find the service's current track in the new playlist.
					int trackIndex = servicePlaylist.getCurrentIndex();
					if (trackIndex == -1 || !AudioItem.isSameTrack(servicePlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
						final AudioItem serviceItem = audioService.getCurrentItem();
						if (serviceItem != null) {
							trackIndex = newPlaylist.indexOf(serviceItem);
							if (trackIndex == -1) {
								trackIndex = newPlaylist.indexOfUri(serviceItem.uri);
							}
						} else {
							trackIndex = -1;
						}
					}
					if (newPlaylist.isValidIndex(trackIndex)) {
						newPlaylist.setCurrentIndex(trackIndex);
					}
				}
				// The service's playback state is copied whenever it has a playlist. The new
				// playlist is then given to the service, including when the service had none.
				newPlaylist.state = audioService.getPlaybackState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	/**
	 * pendingPermissionType holds the kind (1 ringtone, 2 notification, 3 alarm) and
	 * pendingItemId holds the track position. The kind is also used as the permission
	 * request code, which onRequestPermissionsResult maps back.
	 */
	private void saveToRingtoneWithPermission(int ringtoneType, int index)
	{
		pendingPermissionType = ringtoneType;
		pendingItemId = index;
		// Without the storage permission the user sees a rationale dialog when the platform asks
		// for one, or the system request directly. In both cases the ringtone kind is the request
		// code.
		if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				final String message = getString(R.string.file_save_permission_request);
				final DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int button) {
						switch (button) {
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Radio64555.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionType);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingPermissionType = -1;
								pendingItemId = -1;
								break;
						}
					}
				};
				final DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingPermissionType = -1;
						pendingItemId = -1;
					}
				};
				showPermissionDialog(message, clickListener, cancelListener);
			} else {
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, ringtoneType);
			}
		} else {
			switch (ringtoneType) {
				case 1:
					// Set the ringtone. Permissions granted.
					setRingtone(index, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					// Set the notification sound. Permissions granted.
					setRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					// Set the alarm sound. Permissions granted.
					setRingtone(index, RingtoneManager.TYPE_ALARM);
					break;
			}
			// The pending fields are cleared only on the immediate path; the request paths clear
			// them in the result or dialog handlers.
			pendingPermissionType = -1;
			pendingItemId = -1;
		}
	}

	private void setRingtone(int position, int type)
	{
		Intent intent = null;
		AudioItem audioItem = null;
		// The checks run in order: external storage mounted, playlist present, valid index, not a
		// live stream, and a phone radio for the ringtone type. Each failure shows a toast and
		// starts nothing.
		if (isExternalStorageMounted()) {
			if (playlist != null) {
				if (playlist.isValidIndex(position)) {
					audioItem = playlist.getItem(position);
				} else {
					audioItem = null;
				}
				if (audioItem != null) {
					if (audioItem.type.isLiveStream()) {
						final String message = getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type));
						Toast.makeText(this, message, Toast.LENGTH_LONG).show();
						return;
					}
					if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}

					// The service receives the item, the playlist folder and the RingtoneManager
					// type; its result comes back to SetRingtoneReceiver.
					intent = new Intent(Radio64555.this, SetRingtoneService.class);
					intent.putExtra("com.mivorio.dev137436.app311241.SetRingtoneService.AUDIO_ITEM", audioItem);
					intent.putExtra("com.mivorio.dev137436.app311241.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.mivorio.dev137436.app311241.SetRingtoneService.RINGTONE_TYPE", type);
					startService(intent);
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			final String message = getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type));
			Toast.makeText(this, message, Toast.LENGTH_LONG).show();
		}
	}

	private String getRingtoneTypeName(int ringtoneType)
	{
		int resId;
		switch(ringtoneType)
		{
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
				// Callers here pass only the three RingtoneManager types; any other value throws.
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return getString(resId);
	}

	private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener)
	{
		// One click listener serves both buttons and tells them apart by the button code it
		// receives.
		new AlertDialog.Builder(this).setMessage(message)
				.setPositiveButton(android.R.string.ok, clickListener)
				.setNegativeButton(android.R.string.cancel, clickListener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();
			// Both results are received and ignored.
			if ("com.mivorio.dev137436.app311241.SetRingtoneService.RINGTONE_SET".equals(action)) {
				// Nothing to do.
			} else if ("com.mivorio.dev137436.app311241.SetRingtoneService.ERROR".equals(action)) {
				// Nothing to do.
			}
		}
	}

	//
	// Respond to broadcasts from the AudioService.
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();
			// Broadcasts are ignored unless the service is playing this activity's playlist.
			if (!isPlayingThisPlaylist()) {
				return;
			}
			if ("com.mivorio.dev137436.app311241.broadcast.STATE_CHANGED".equals(action)) {
				String state = intent.getStringExtra("com.mivorio.dev137436.app311241.extra.STATE");
				// The STATE extra must name an AudioService.PlaybackState constant; valueOf throws
				// for null or unknown text.
				AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);
				switch (playbackState) {
					// Paused starts the blinking time text. Playing, Preparing and Stopped stop it
					// and leave the text visible.
					case Paused:
						updatePlayPauseButtons(false);
						if (blinkUpdater != null) {
							blinkUpdater.start();
						}
						break;
					case Playing:
						updateProgressUi();
						updatePlayPauseButtons(true);
						if (blinkUpdater != null && timeCurrentView != null) {
							blinkUpdater.stop();
							timeCurrentView.setVisibility(View.VISIBLE);
						}
						break;
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getCurrentTitle());
						}
						updatePlayPauseButtons(true);
						if (blinkUpdater != null && timeCurrentView != null) {
							blinkUpdater.stop();
							timeCurrentView.setVisibility(View.VISIBLE);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setTimeText("0:00");
						break;
					case Stopped:
						if (seekBar == null) {
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setTimeText("0:00");
						updatePlayPauseButtons(false);
						if (blinkUpdater != null && timeCurrentView != null) {
							blinkUpdater.stop();
							timeCurrentView.setVisibility(View.VISIBLE);
						}
						// On Stopped the title is cleared, unless it already shows the "no track"
						// string.
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					default:
						break;
				}
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.mivorio.dev137436.app311241.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					// The position is in milliseconds, for example 65000 formats as a minute and
					// five seconds.
					final int position = intent.getIntExtra("com.mivorio.dev137436.app311241.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setTimeText(TimeFormat.formatMillis(position));
				} else {
					final int position = intent.getIntExtra("com.mivorio.dev137436.app311241.extra.SEEK_POSITION", 0);
					setTimeText(TimeFormat.formatMillis(position));
				}
			} else if ("com.mivorio.dev137436.app311241.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String text = intent.getStringExtra("com.mivorio.dev137436.app311241.extra.NOW_PLAYING_TEXT");
				// Empty text becomes "no track". While the player is stopped, new text is blanked
				// unless the title already shows "no track".
				if (text == null || text.length() == 0) {
					text = getString(R.string.no_track);
				} else {
					if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							text = "";
						}
					}
				}
				setTrackTitle(text);
			} else if ("com.mivorio.dev137436.app311241.broadcast.ERROR".equals(action)) {
				String message = intent.getStringExtra("com.mivorio.dev137436.app311241.extra.ERROR_MESSAGE");
				if (message != null) {
					setTrackTitle(message);
				}
			}
		}
	}

	private void setTimeText(String formatted)
	{
		if (timeCurrentView == null) {
			timeCurrentView = (TextView) findViewById(R.id.time_current);
		}
		if (timeCurrentView != null) {
			timeCurrentView.setText(formatted);
		}
	}

	private void setTrackTitle(String text)
	{
		// statusText is what onSaveInstanceState stores, so it tracks every title change,
		// including when the view is missing.
		statusText = text;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}

	private boolean isPlayingThisPlaylist()
	{
		return (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()));
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();
			if ("com.mivorio.dev137436.app311241.Radio64555.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// shouldPlay is computed against the old playlist before it is replaced: true when
				// the service has no playlist or holds the same one.
				boolean shouldPlay = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)));
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				// Read before the replacement, so the new playlist keeps the old one's playback
				// order, while repeat is reset to OFF.
				Playlist.PlaybackOrder playbackOrder = getPlaylistMode();
				Playlist newList = Radio64555_PlaylistManager.getCurrentPlaylist();
				if (newList != null) {
					playlist = newList;
					playlist.repeatMode = repeatMode;
					playlist.playbackOrder = playbackOrder;
					syncWithServicePlaylist(playlist);

					refreshPlaylistList();
					// A loaded playlist is saved again at once, so the file reflects the new
					// state.
					savePlaylist();
					if (shouldPlay) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					updateProgressUi();
					if (audioService != null && isPlayingThisPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
						if (blinkUpdater != null) {
							blinkUpdater.start();
						}
					}
				}
			} else if ("com.mivorio.dev137436.app311241.Radio64555.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// A failed load falls back to building the playlist from the resource arrays.
				expandPlaylist();
			} else if ("com.mivorio.dev137436.app311241.Radio64555.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean shouldPlay = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)));
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.PlaybackOrder playbackOrder = getPlaylistMode();
				Playlist newList = Radio64555_PlaylistManager.getCurrentPlaylist();
				if (newList != null) {
					playlist = newList;
					playlist.repeatMode = repeatMode;
					playlist.playbackOrder = playbackOrder;
					syncWithServicePlaylist(playlist);

					refreshPlaylistList();
					if (shouldPlay) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}
				// The spinner is hidden even when the manager produced no playlist.
				hideRefreshAction();
			} else if ("com.mivorio.dev137436.app311241.Radio64555.PlaylistManager.broadcast.ERROR".equals(action)) {
				// Include a status extra.
				final String status = intent.getStringExtra("com.mivorio.dev137436.app311241.PlaylistManager.extra.STATUS");
				if (status != null) {
					// The STATUS extra must name a PlaylistStatus constant. Only ERROR_EXPANDING
					// has an effect, hiding the refresh spinner.
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
					switch(playlistStatus)
					{
						case ERROR_EXPANDING:
							hideRefreshAction();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	//
	// Receiver for broadcasts from the AudioCacheService; it takes no action.
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	/**
	 * Created when the activity is constructed on the main thread, so posted runnables run there.
	 */
	private final Handler handler = new Handler();

	/**
	 * Each run flips the time text between visible and invisible; RepeatingTask sets the rate.
	 */
	private RepeatingTask blinkUpdater = new RepeatingTask(new Runnable() {
		@Override
		public void run() {
			if (timeCurrentView != null) {
				if (blinkVisible) {
					timeCurrentView.setVisibility(View.VISIBLE);
				} else {
					timeCurrentView.setVisibility(View.INVISIBLE);
				}
				blinkVisible = !blinkVisible;
			}
		}
	});

	//
	// Update the time and seekbar progress every second while playing.
	private Runnable progressRunnable = new Runnable()
	{
		@Override
		public void run()
		{
			// The runnable reschedules itself every second only while the service reports playing,
			// so the updates stop on their own after a pause or stop.
			if (audioService == null) {
				return;
			}
			if (seekBar != null) {
				final int position = audioService.getPosition();
				// A position of -1 shows 0:00.
				if (position != -1) {
					seekBar.setProgress(position);
					setTimeText(TimeFormat.formatMillis(position));
				} else {
					seekBar.setProgress(position);
					setTimeText("0:00");
				}
				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressRunnable, 1000);
				}
			} else {
				final int position = audioService.getPosition();
				if (position != -1) {
					setTimeText(TimeFormat.formatMillis(position));
				} else {
					setTimeText("0:00");
				}
				if (audioService.isPlaying()) {
					timeCurrentView.postDelayed(progressRunnable, 1000);
				}
			}
		}
	};

	private void updateProgressUi()
	{
		// Works only while the service plays this playlist. The title is taken from the service
		// only when trackTitleView is null, which playTrack and onStop arrange.
		if (audioService != null && isPlayingThisPlaylist()) {
			if (audioService.hasCurrentTrack()) {
				if (trackTitleView == null) {
					setTrackTitle(audioService.getCurrentTitle());
				}
				final int seekPosition = audioService.getPosition();
				setTimeText(seekPosition != -1 ? TimeFormat.formatMillis(seekPosition) : "0:00");
				if (audioService.isPlaying() && timeCurrentView != null) {
					// Starts the one-second loop in progressRunnable when playback is running.
					timeCurrentView.postDelayed(progressRunnable, 1000);
				}
			} else {
				setTimeText("0:00");
			}
			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	private SharedPreferences getAudioPreferences()
	{
		// A named preferences file, separate from the per-activity preferences used for the list
		// position.
		return getSharedPreferences("com.mivorio.dev137436.app311241.AudioActivity", Context.MODE_PRIVATE);
	}

	private void setPlaylistMode(Playlist.PlaybackOrder playbackOrder, String message)
	{
		if (playlist != null) {
			// The order is applied to both the local and the service playlist, then stored under
			// PLAYLIST_MODE.
			playlist.playbackOrder = playbackOrder;
		}
		final Playlist servicePlaylist;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		} else {
			servicePlaylist = null;
		}
		if (servicePlaylist != null) {
			servicePlaylist.playbackOrder = playbackOrder;
		}
		final SharedPreferences prefs = getAudioPreferences();
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", playbackOrder.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	private Playlist.PlaybackOrder getPlaylistMode()
	{
		Playlist.PlaybackOrder order = null;
		// order is still null here, so the fallback chain always runs: local playlist, then the
		// service's order, then SEQUENTIAL.
		if (order == null) {
			if (playlist != null) {
				order = playlist.playbackOrder;
			} else if (audioService != null) {
				order = audioService.getPlaybackOrder();
			} else {
				order = Playlist.PlaybackOrder.SEQUENTIAL;
			}
		}
		return order;
	}

	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
	{
		if (audioService != null) {
			// The service is updated through its setter, the local playlist directly, and the
			// choice is stored under REPEAT_MODE.
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		final SharedPreferences prefs = getAudioPreferences();
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	private String buildNowPlayingText(AudioItem item)
	{
		String itemText = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = (artist != null && artist.length() > 0);
				boolean hasAlbum = (album != null && album.length() > 0);
				boolean hasYear = (year != null && year.length() > 0);
				// Metadata is appended in parentheses, for example title "Song", artist "A" and
				// year "1999" give "Song (A, 1999)". A shareable item also gets its uri appended
				// after a space.
				if (hasArtist || hasAlbum || hasYear) {
					title = title + " (";
					if (hasArtist) {
						title = title + artist;
						if (hasAlbum) {
							title = title + ", " + album;
						}
						if (hasYear) {
							title = title + ", " + year;
						}
					} else if (hasAlbum) {
						title = title + album;
						if (hasYear) {
							title = title + ", " + year;
						}
					} else if (hasYear) {
						title = title + year;
					}
					title = title + ")";
				}
				if (item.isShareable()) {
					if (title.length() > 0) {
						title += " ";
					}
					title += item.uri;
				}
				itemText = title;
			} else {
				String uri = item.uri;
				if (uri != null && uri.length() > 0) {
					itemText = item.uri;
				}
			}
		}
		return getString(R.string.listening_to, itemText);
	}

	private void requestWriteSettingsPermission(int ringtoneType, int index)
	{
		pendingPermissionType = ringtoneType;
		pendingItemId = index;
		final String message = getString(R.string.write_settings_permission_request);
		final DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int button) {
				switch (button) {
					case DialogInterface.BUTTON_POSITIVE: {
						// Opens the system Write Settings page for this package. Request code 50
						// brings the user back to onActivityResult.
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.mivorio.dev137436.app311241"));
						startActivityForResult(intent, 50);
						break;
					}
					case DialogInterface.BUTTON_NEGATIVE:
					default:
						pendingPermissionType = -1;
						pendingItemId = -1;
						break;
				}
			}
		};
		final DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingPermissionType = -1;
				pendingItemId = -1;
			}
		};
		showPermissionDialog(message, clickListener, cancelListener);
	}

	private boolean canWriteSettings()
	{
		// Before API 23 no special grant exists, so writing settings is assumed allowed.
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Check to see if we got Write Settings permission and if so, save the file.
		switch (requestCode) {
			case 50:
				if (canWriteSettings()) {
					// With the grant, the stored request restarts at the storage permission step;
					// without it, the request is dropped.
					if (pendingPermissionType != -1 && pendingItemId != -1) {
						saveToRingtoneWithPermission(pendingPermissionType, pendingItemId);
					}
				} else {
					pendingPermissionType = -1;
					pendingItemId = -1;
				}
				break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	private boolean hasTelephony()
	{
		TelephonyManager telManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		// Only a phone type of NONE counts as no telephony; a missing TelephonyManager counts as
		// having it.
		if (telManager != null && telManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
			return false;
		}
		return true;
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		// Loads the banner into the same layout that onCreate used.
		AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// Set just before the framework keeps the non-configuration instance; onPause clears it.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}
}
