/*
 * Foreground playback service around one MediaPlayer at a time. A PLAY intent selects a playlist,
 * taken from the static registry or requested through a PendingIntent and replayed once loaded,
 * then startTrack builds a player for the item's source and prepareAsync leads to onPrepared,
 * which starts playback after gaining audio focus. Every state change passes through setState,
 * which stamps the playlist and cache, broadcasts STATE_CHANGED, drives the one-second position
 * ticks and shows or removes the notification. cacheService is null until its binding connects, so
 * every use checks it.
 */
package com.mivorio.dev137436.app311241;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import com.mivorio.dev137436.app311241.CacheItem.CacheEntry;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * Plays the items of a playlist with MediaPlayer: assets, local files, downloaded copies from the
 * audio cache, or the remote stream. Started with the audio actions and bound by the audio screens;
 * tells them what happens through local broadcasts and keeps a notification while it plays.
 */
public class AudioService extends Service implements AudioFocusCallback, MediaPlayer.OnPreparedListener,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener
{
	public enum PlaybackState
	{
		Stopped, Preparing, Playing, Paused
	}

	private static final String ACTION_PLAY = "com.mivorio.dev137436.app311241.audio.action.PLAY";
	private static final String ACTION_PAUSE = "com.mivorio.dev137436.app311241.audio.action.PAUSE";
	private static final String ACTION_STOP = "com.mivorio.dev137436.app311241.audio.action.STOP";
	private static final String ACTION_PREV = "com.mivorio.dev137436.app311241.audio.action.PREV";
	private static final String ACTION_NEXT = "com.mivorio.dev137436.app311241.audio.action.NEXT";
	private static final String CHANNEL_ID = "audio_playback";
	private static final int NOTIFICATION_ID = 4101;

	/** The running instance; main thread only. */
	static AudioService instance;

	/** Playlists the playlist managers loaded, by id; main thread only. */
	private static final Map<String, Playlist> playlists = new HashMap<>();

	/** 2 = podcast, 3 = radio; echoed in STATE_CHANGED. */
	public int playerType;

	/** Index of the current track in the held playlist, -1 for none. */
	public int currentTrack = -1;

	private Playlist playlist;
	private PlaybackState state = PlaybackState.Stopped;
	private MediaPlayer player;
	private AudioItem currentItem;
	/**
	 * True between onPrepared and releasePlayer; position, duration, direct seeks and resuming all
	 * require it.
	 */
	private boolean prepared;
	/**
	 * True when the network URL itself is the data source rather than an asset, local file or
	 * downloaded copy.
	 */
	private boolean streaming;
	private boolean playWhenReady = true;
	private boolean playlistSetByActivity;
	/**
	 * Marks a pause caused by full focus loss, so onFocusGain resumes only such pauses;
	 * startPlayer clears it.
	 */
	private boolean pausedByFocusLoss;
	/**
	 * Tracks whether a screen is bound, so stop and onUnbind end the service only when it is idle
	 * and unbound.
	 */
	private boolean bound;
	/**
	 * Milliseconds to seek to once prepared; 0 means the start.
	 */
	private int seekOnPrepare;
	private AudioFocusHelper focusHelper;
	private AudioCacheService cacheService;
	private LocalBroadcastManager broadcastManager;
	/**
	 * The PLAY intent waiting for its playlist; the playlist receiver replays it.
	 */
	private Intent pendingPlay;
	private BroadcastReceiver playlistReceiver;
	private final Handler handler = new Handler(Looper.getMainLooper());

	private final Runnable positionTask = new Runnable()
	{
		@Override
		public void run()
		{
			// Reschedules itself every 1000 ms only while Playing; setState removes the task
			// before reposting it, so a single tick chain runs at a time.
			if (state == PlaybackState.Playing && player != null)
			{
				Intent intent = broadcast("com.mivorio.dev137436.app311241.broadcast.POSITION_CHANGED");
				intent.putExtra("com.mivorio.dev137436.app311241.extra.FILE", getCurrentItem().uri);
				intent.putExtra("com.mivorio.dev137436.app311241.extra.SEEK_POSITION", player.getCurrentPosition());
				broadcastManager.sendBroadcast(intent);
				handler.postDelayed(this, 1000);
			}
		}
	};

	private final ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		@SuppressWarnings("unchecked")
		public void onServiceConnected(ComponentName name, IBinder binder)
		{
			// Only a ServiceBinder is unwrapped; any other binder leaves cacheService null, which
			// every user checks.
			if (binder instanceof ServiceBinder)
				cacheService = ((ServiceBinder<AudioCacheService>) binder).serviceReference.get();
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			cacheService = null;
		}
	};

	//region Service lifecycle

	@Override
	public void onCreate()
	{
		super.onCreate();
		// Lets the static playlist callbacks reach the running service.
		instance = this;
		NetworkState.init(this);
		broadcastManager = LocalBroadcastManager.getInstance(this);
		focusHelper = new AudioFocusHelper(this, this);
		// BIND_AUTO_CREATE creates the cache service if needed; the connection arrives
		// asynchronously, so commands handled right after onCreate can see no cacheService.
		bindService(new Intent("com.mivorio.dev137436.app311241.AudioCache.action.START", null, this, AudioCacheService.class),
				cacheConnection, Context.BIND_AUTO_CREATE);
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		bound = true;
		return new ServiceBinder<>(this);
	}

	@Override
	public void onRebind(Intent intent)
	{
		bound = true;
	}

	@Override
	public boolean onUnbind(Intent intent)
	{
		// Returning true requests onRebind on the next bind; an idle service ends once the last
		// screen unbinds, while a playing one keeps running.
		bound = false;
		if (state == PlaybackState.Stopped)
			stopSelf();
		return true;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		String action = intent != null ? intent.getAction() : null;
		if (ACTION_PLAY.equals(action))
			play(intent);
		else if (ACTION_PAUSE.equals(action))
			pause();
		else if (ACTION_STOP.equals(action))
			stop();
		else if ((ACTION_PREV.equals(action) || ACTION_NEXT.equals(action)) && playlist != null && playlist.size() > 0)
		{
			// Ignored without a non-empty playlist; after moving the index the new item starts
			// from its saved position.
			if (ACTION_PREV.equals(action))
				playlist.previous();
			else
				playlist.next(Playlist.AdvanceMode.MANUAL);
			startTrack(playlist.getCurrentIndex(), -1);
			broadcastTrackChanged();
		}
		// START only binds: nothing to do.
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy()
	{
		// Cleared only when it still points here, so a newer instance's reference is kept.
		if (instance == this)
			instance = null;
		// Saved before release, because savePosition needs a prepared player.
		savePosition();
		releasePlayer();
		focusHelper.abandonFocus();
		if (playlistReceiver != null)
			broadcastManager.unregisterReceiver(playlistReceiver);
		unbindService(cacheConnection);
		stopForeground(true);
		super.onDestroy();
	}

	//endregion

	//region Intent contract

	public String getPlayAction()
	{
		return ACTION_PLAY;
	}

	public String getPauseAction()
	{
		return ACTION_PAUSE;
	}

	public String getStopAction()
	{
		return ACTION_STOP;
	}

	public String getPrevAction()
	{
		return ACTION_PREV;
	}

	public String getNextAction()
	{
		return ACTION_NEXT;
	}

	/**
	 * Plays item TRACK_INDEX (or the current one) of the playlist PLAYLIST_ID. A playlist this
	 * service does not have yet is asked for with PLAYLIST_LOAD_INTENT, and played once its
	 * manager reports it loaded.
	 */
	private void play(Intent intent)
	{
		// Taken only when present, so a PLAY without it keeps the previous type.
		if (intent.hasExtra("com.mivorio.dev137436.app311241.extra.PLAYER_TYPE"))
			playerType = intent.getIntExtra("com.mivorio.dev137436.app311241.extra.PLAYER_TYPE", playerType);
		String id = intent.getStringExtra("com.mivorio.dev137436.app311241.extra.PLAYLIST_ID");
		// Only a first or different playlist id triggers a lookup; a PLAY for the held list goes
		// straight to choosing the index.
		if (id != null && (playlist == null || !id.equals(playlist.id)))
		{
			Playlist loaded = playlists.get(id);
			if (loaded == null)
			{
				if (!requestPlaylist(intent, id))
					broadcastError(getString(R.string.error_no_playlist));
				// Returns either way: on success the receiver replays this intent once the
				// playlist arrives.
				return;
			}
			setPlaylist(loaded);
		}
		if (playlist == null)
		{
			broadcastError(getString(R.string.error_no_playlist));
			return;
		}
		int index = intent.getIntExtra("com.mivorio.dev137436.app311241.extra.TRACK_INDEX", -1);
		if (index < 0)
			index = playlist.isValidIndex(playlist.getCurrentIndex()) ? playlist.getCurrentIndex() : 0;
		int seekTo = intent.getIntExtra("com.mivorio.dev137436.app311241.extra.SEEK_TO", -1);
		AudioItem item = playlist.getItem(index);
		// Resumes only when the same index and the same URI are paused on a prepared player;
		// anything else rebuilds the player through startTrack.
		if (state == PlaybackState.Paused && prepared && index == currentTrack && item != null && item.isSameAs(currentItem))
		{
			// Resume where it was paused.
			if (seekTo >= 0)
				player.seekTo(seekTo);
			startPlayer();
			return;
		}
		startTrack(index, seekTo);
	}

	/** Sends the load request of a PLAY for an unknown playlist; false when it carries none or it is cancelled. */
	private boolean requestPlaylist(Intent intent, final String id)
	{
		PendingIntent loadIntent = intent.getParcelableExtra("com.mivorio.dev137436.app311241.extra.PLAYLIST_LOAD_INTENT");
		String prefix = intent.getStringExtra("com.mivorio.dev137436.app311241.extra.PLAYLIST_MANAGER_PREFIX");
		if (loadIntent == null || prefix == null)
			return false;
		// The manager's broadcast actions are built from the prefix it supplied, e.g. prefix "p."
		// gives "p.broadcast.PLAYLIST_LOADED".
		final String loadedAction = prefix + "broadcast.PLAYLIST_LOADED";
		// One outstanding request at a time: a newer PLAY for an unknown list replaces the earlier
		// receiver, and pendingPlay is overwritten below.
		if (playlistReceiver != null)
			broadcastManager.unregisterReceiver(playlistReceiver);
		playlistReceiver = new BroadcastReceiver()
		{
			@Override
			public void onReceive(Context context, Intent result)
			{
				// A LOADED broadcast naming another id is ignored and the receiver stays;
				// NOT_LOADED or ERROR end the wait whatever id they carry.
				if (loadedAction.equals(result.getAction())
						&& !id.equals(result.getStringExtra("com.mivorio.dev137436.app311241.PlaylistManager.extra.PLAYLIST_ID")))
					return;
				broadcastManager.unregisterReceiver(this);
				playlistReceiver = null;
				Intent play = pendingPlay;
				pendingPlay = null;
				// The replay also needs the id in the registry, which onPlaylistLoaded fills;
				// without it the request ends with the no-playlist error.
				if (play != null && loadedAction.equals(result.getAction()) && playlists.containsKey(id))
					play(play);
				else
					broadcastError(getString(R.string.error_no_playlist));
			}
		};
		IntentFilter filter = new IntentFilter(loadedAction);
		filter.addAction(prefix + "broadcast.PLAYLIST_NOT_LOADED");
		filter.addAction(prefix + "broadcast.ERROR");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastManager.registerReceiver(playlistReceiver, filter);
		// Stored before send so a result arriving right away still finds the intent.
		pendingPlay = intent;
		try
		{
			loadIntent.send();
		}
		catch (PendingIntent.CanceledException e)
		{
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
			pendingPlay = null;
			return false;
		}
		return true;
	}

	/** Prepares item {@code index}; playback starts when it is prepared. seekTo -1: saved position. */
	private void startTrack(int index, int seekTo)
	{
		AudioItem item = playlist.getItem(index);
		if (item == null)
		{
			broadcastError(getString(R.string.no_track));
			return;
		}
		// Switching to a different item saves where the old one stopped and marks it STOPPED in
		// the cache before its player is dropped; restarting the same item skips this.
		if (state != PlaybackState.Stopped && !item.isSameAs(currentItem))
		{
			savePosition();
			setCacheStatus(CacheEntry.STOPPED);
		}
		releasePlayer();
		playlist.setCurrentIndex(index);
		currentTrack = index;
		currentItem = item;
		// seekTo -1 takes the saved cache position; a saved 0 or -1, or no cache service yet,
		// starts at 0. e.g. a saved 73000 resumes at 73 s.
		if (seekTo < 0)
		{
			int saved = cacheService != null ? cacheService.getIndex(item.uri) : -1;
			seekTo = saved > 0 ? saved : 0;
		}
		seekOnPrepare = seekTo;
		player = new MediaPlayer();
		// A partial wake lock keeps the CPU running during playback while the screen is off.
		player.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
		player.setAudioStreamType(AudioManager.STREAM_MUSIC);
		player.setOnPreparedListener(this);
		player.setOnCompletionListener(this);
		player.setOnErrorListener(this);
		try
		{
			streaming = false;
			if (item.isAsset())
			{
				// Asset names are relative to playlist.folder when it is set, e.g. folder "audio"
				// and uri "a.mp3" open "audio/a.mp3".
				AssetFileDescriptor fd = getAssets().openFd(playlist.folder == null || playlist.folder.length() == 0
						? item.uri : playlist.folder + "/" + item.uri);
				player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
				fd.close();
			}
			else if (item.isLocal())
			{
				player.setDataSource(item.uri.startsWith("file:") ? Uri.parse(item.uri).getPath() : item.uri);
			}
			else
			{
				// A remote item plays its downloaded copy only when the cache marks it cached and
				// the file still exists; otherwise streaming is set and the URL itself is played.
				String path = cacheService != null && cacheService.isCached(item.uri) ? cacheService.getFilePath(item.uri) : "";
				streaming = path.length() == 0 || !new File(path).isFile();
				player.setDataSource(streaming ? item.uri : path);
			}
			setState(PlaybackState.Preparing);
			Intent text = broadcast("com.mivorio.dev137436.app311241.broadcast.NOW_PLAYING_TEXT_CHANGED");
			text.putExtra("com.mivorio.dev137436.app311241.extra.NOW_PLAYING_TEXT", getCurrentTitle());
			broadcastManager.sendBroadcast(text);
			// Returns at once; onPrepared or onError follows later.
			player.prepareAsync();
		}
		catch (Exception e)
		{
			// Any failure while opening the source ends in Stopped with the exception message
			// broadcast, or "null" when it has none.
			releasePlayer();
			setState(PlaybackState.Stopped);
			broadcastError(String.valueOf(e.getMessage()));
		}
	}

	private void pause()
	{
		// During Preparing the player is not paused, only the state changes; onPrepared reads that
		// state before starting.
		if (state == PlaybackState.Playing)
			player.pause();
		if (state == PlaybackState.Playing || state == PlaybackState.Preparing)
		{
			savePosition();
			setState(PlaybackState.Paused);
		}
	}

	private void stop()
	{
		savePosition();
		releasePlayer();
		focusHelper.abandonFocus();
		setState(PlaybackState.Stopped);
		// A bound service stays alive here; onUnbind ends it later.
		if (!bound)
			stopSelf();
	}

	//endregion

	//region MediaPlayer and audio focus

	@Override
	public void onPrepared(MediaPlayer mp)
	{
		prepared = true;
		// The seek happens before start, so playback begins at the saved or requested position; 0
		// needs no seek.
		if (seekOnPrepare > 0)
			mp.seekTo(seekOnPrepare);
		// A pause that came while preparing holds the track.
		if (state == PlaybackState.Preparing)
			startPlayer();
	}

	@Override
	public void onCompletion(MediaPlayer mp)
	{
		if (cacheService != null)
			cacheService.setIndex(getCurrentItem().uri, 0);
		releasePlayer();
		// next(AUTOMATIC) may move the index even when playWhenReady is false, in which case the
		// service stops there.
		if (playlist != null && playlist.next(Playlist.AdvanceMode.AUTOMATIC) && playWhenReady)
		{
			startTrack(playlist.getCurrentIndex(), -1);
			broadcastTrackChanged();
		}
		else
		{
			setState(PlaybackState.Stopped);
		}
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra)
	{
		releasePlayer();
		setState(PlaybackState.Stopped);
		broadcastError("MediaPlayer error " + what + " (" + extra + ")");
		// Returning true tells MediaPlayer the error is handled, so onCompletion does not follow.
		return true;
	}

	@Override
	public void onFocusLoss(boolean duck)
	{
		if (player == null)
			return;
		// Ducking lowers volume to 20% and keeps playing; a full loss pauses only when actually
		// playing.
		if (duck)
		{
			player.setVolume(0.2f, 0.2f);
		}
		else if (state == PlaybackState.Playing)
		{
			pause();
			pausedByFocusLoss = true;
		}
	}

	@Override
	public void onFocusGain()
	{
		if (player == null)
			return;
		// Volume is restored on any gain, which undoes a duck.
		player.setVolume(1.0f, 1.0f);
		if (pausedByFocusLoss && state == PlaybackState.Paused)
			startPlayer();
	}

	private void startPlayer()
	{
		pausedByFocusLoss = false;
		// Playback starts only when focus is granted; a refusal leaves the track Paused.
		if (focusHelper.requestFocus(AudioManager.AUDIOFOCUS_GAIN))
		{
			player.start();
			setState(PlaybackState.Playing);
		}
		else
		{
			setState(PlaybackState.Paused);
		}
	}

	private void releasePlayer()
	{
		handler.removeCallbacks(positionTask);
		if (player != null)
		{
			player.release();
			player = null;
		}
		// Cleared even when there is no player, so position and seek calls fall back until the
		// next onPrepared.
		prepared = false;
	}

	/** Writes the playback position of the current item to the audio cache. */
	private void savePosition()
	{
		// Needs a prepared player, so a track still preparing or already released keeps its
		// previous saved position.
		if (cacheService != null && prepared && player != null)
			cacheService.setIndex(getCurrentItem().uri, player.getCurrentPosition());
	}

	private void setCacheStatus(CacheEntry entry)
	{
		// An item with an empty URI, such as the empty item from getCurrentItem, is never written
		// to the cache.
		if (cacheService != null && getCurrentItem().uri.length() > 0)
			cacheService.setStatus(getCurrentItem().uri, entry);
	}

	/** Stamps the state on the playlist and the cache, tells the screens and updates the notification. */
	private void setState(PlaybackState newState)
	{
		state = newState;
		if (playlist != null)
			playlist.state = newState;
		// Playing is recorded as STREAMING or PLAYING by source; Preparing leaves the cache status
		// as it was.
		if (newState == PlaybackState.Playing)
			setCacheStatus(streaming ? CacheEntry.STREAMING : CacheEntry.PLAYING);
		else if (newState == PlaybackState.Paused)
			setCacheStatus(CacheEntry.PAUSED);
		else if (newState == PlaybackState.Stopped)
			setCacheStatus(CacheEntry.STOPPED);
		Intent intent = broadcast("com.mivorio.dev137436.app311241.broadcast.STATE_CHANGED");
		intent.putExtra("com.mivorio.dev137436.app311241.extra.STATE", newState.name());
		intent.putExtra("com.mivorio.dev137436.app311241.extra.PLAYER_TYPE", playerType);
		intent.putExtra("com.mivorio.dev137436.app311241.extra.CURRENT_ITEM", getCurrentItem());
		broadcastManager.sendBroadcast(intent);
		handler.removeCallbacks(positionTask);
		if (newState == PlaybackState.Playing)
			handler.post(positionTask);
		// Stopped drops foreground and removes the notification; every other state posts it again
		// under the same id, which updates the shown text.
		if (newState == PlaybackState.Stopped)
			stopForeground(true);
		else
			startForeground(NOTIFICATION_ID, buildNotification());
	}

	private Notification buildNotification()
	{
		NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		// From API 26 a channel must exist before posting; it is created once, at low importance.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && manager.getNotificationChannel(CHANNEL_ID) == null)
			manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, getString(R.string.app_name),
					NotificationManager.IMPORTANCE_LOW));
		Intent screen = new Intent().setClassName(this, "com.mivorio.dev137436.app311241."
				+ (playerType == 3 ? "Radio64555" : "Podcast6945")).putExtra("fromNotification", true);
		int text = state == PlaybackState.Paused ? R.string.status_paused : state == PlaybackState.Preparing
				? R.string.buffering : streaming ? R.string.status_streaming : R.string.status_playing;
		return new NotificationCompat.Builder(this, CHANNEL_ID)
				.setSmallIcon(R.drawable.ic_play_circle_outline_black_24dp)
				.setContentTitle(getCurrentTitle())
				.setContentText(getString(text))
				.setContentIntent(PendingIntent.getActivity(this, 0, screen, PendingIntent.FLAG_UPDATE_CURRENT))
				.addAction(R.drawable.ic_pause_circle_outline_black_24dp, getString(R.string.audio_context_menu_pause),
						PendingIntent.getService(this, 1, new Intent(ACTION_PAUSE, null, this, AudioService.class), 0))
				.addAction(R.drawable.ic_stop_black_24dp, getString(R.string.audio_context_menu_stop),
						PendingIntent.getService(this, 2, new Intent(ACTION_STOP, null, this, AudioService.class), 0))
				.setOngoing(state != PlaybackState.Paused)
				.build();
	}

	//endregion

	//region Broadcasts

	private Intent broadcast(String action)
	{
		Intent intent = new Intent(action);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		return intent;
	}

	private void broadcastError(String message)
	{
		Intent intent = broadcast("com.mivorio.dev137436.app311241.broadcast.ERROR");
		intent.putExtra("com.mivorio.dev137436.app311241.extra.ERROR_MESSAGE", message);
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastTrackChanged()
	{
		Intent intent = broadcast("com.mivorio.dev137436.app311241.broadcast.TRACK_CHANGED");
		intent.putExtra("com.mivorio.dev137436.app311241.extra.TRACK_INDEX", currentTrack);
		broadcastManager.sendBroadcast(intent);
	}

	//endregion

	//region Members the screens use

	public Playlist getPlaylist()
	{
		return playlist;
	}

	/**
	 * Holds another playlist. The same logical list keeps playing, its current item found again by
	 * uri; a different list stops what plays.
	 */
	public void setPlaylist(Playlist newPlaylist)
	{
		if (newPlaylist != playlist)
		{
			// Sameness is isSameAs, not object identity: a reloaded copy of the playing list keeps
			// playback, a different list stops it first.
			boolean same = newPlaylist != null && newPlaylist.isSameAs(playlist);
			if (!same && state != PlaybackState.Stopped)
				stop();
			playlist = newPlaylist;
			if (newPlaylist != null && same && state != PlaybackState.Stopped)
			{
				// The playing item is looked up in the new copy; a result below 0 leaves the new
				// list's own current index unchanged.
				currentTrack = newPlaylist.indexOf(currentItem);
				if (currentTrack >= 0)
					newPlaylist.setCurrentIndex(currentTrack);
			}
			else
			{
				// Otherwise the service follows the new list's index; the current item is
				// forgotten only for a different list.
				currentTrack = newPlaylist != null ? newPlaylist.getCurrentIndex() : -1;
				if (!same)
					currentItem = null;
			}
		}
		// Copied even when the object is unchanged, so the list always carries the service's
		// state.
		if (newPlaylist != null)
			newPlaylist.state = state;
	}

	/** When true, playlists the managers load do not replace the held one. */
	public void setPlaylistSetByActivity(boolean setByActivity)
	{
		playlistSetByActivity = setByActivity;
	}

	/** False: the next track does not start by itself when one ends. */
	public void setPlayWhenReady(boolean playWhenReady)
	{
		this.playWhenReady = playWhenReady;
	}

	public PlaybackState getPlaybackState()
	{
		return state;
	}

	public boolean isPlaying()
	{
		return state == PlaybackState.Playing;
	}

	public boolean isPaused()
	{
		return state == PlaybackState.Paused;
	}

	public boolean isStopped()
	{
		return state == PlaybackState.Stopped;
	}

	public boolean isActive()
	{
		return state != PlaybackState.Stopped;
	}

	/** The current source is the network URL. */
	public boolean isStreaming()
	{
		// False without a player, even if the last source was the network.
		return player != null && streaming;
	}

	public boolean isPlayingLocal()
	{
		return player != null && !streaming;
	}

	public boolean isPrepared()
	{
		return prepared;
	}

	public boolean hasCurrentTrack()
	{
		return playlist != null && playlist.isValidIndex(playlist.getCurrentIndex());
	}

	/** Never null: an empty item when there is none. */
	public AudioItem getCurrentItem()
	{
		if (currentItem != null)
			return currentItem;
		// currentItem is null after a different playlist was set; the playlist's item at
		// currentTrack is used then.
		AudioItem item = playlist != null ? playlist.getItem(currentTrack) : null;
		return item != null ? item : AudioItem.empty();
	}

	public String getCurrentTitle()
	{
		AudioItem item = getCurrentItem();
		if (item.title != null && item.title.length() > 0)
			return item.title;
		// Falls back to the URI, then to the no_track string.
		return item.uri.length() > 0 ? item.uri : getString(R.string.no_track);
	}

	/** Milliseconds; -1 when not prepared. */
	public int getPosition()
	{
		return player != null && prepared ? player.getCurrentPosition() : -1;
	}

	/** Milliseconds; 0 when unknown. */
	public int getDuration()
	{
		return player != null && prepared ? Math.max(player.getDuration(), 0) : 0;
	}

	public void seekTo(int ms)
	{
		// Before preparation the seek is stored for onPrepared; a later startTrack overwrites it.
		if (player != null && prepared)
			player.seekTo(ms);
		else
			seekOnPrepare = ms;
	}

	public void setRepeatMode(Playlist.RepeatMode repeatMode)
	{
		if (playlist != null)
			playlist.repeatMode = repeatMode;
	}

	public Playlist.PlaybackOrder getPlaybackOrder()
	{
		return playlist != null ? playlist.playbackOrder : Playlist.PlaybackOrder.SEQUENTIAL;
	}

	/**
	 * A playlist manager loaded a playlist (called on its worker). Kept for PLAY requests naming
	 * its id, and taken by the running service when it holds the same list and no screen set one.
	 */
	static void onPlaylistLoaded(final Playlist loaded)
	{
		if (loaded == null)
			return;
		// Posted to the main thread because the registry and instance are touched only there,
		// while managers call from their workers.
		new Handler(Looper.getMainLooper()).post(new Runnable()
		{
			@Override
			public void run()
			{
				if (loaded.id != null)
					playlists.put(loaded.id, loaded);
				AudioService service = instance;
				// The registry is filled regardless; the held list is replaced only when no screen
				// set one and the loaded list isSameAs it.
				if (service != null && !service.playlistSetByActivity && loaded.isSameAs(service.playlist))
					service.setPlaylist(loaded);
			}
		});
	}

	/** A playlist manager expanded a list: the expanded copy is kept and taken as a loaded one is. */
	static void onPlaylistExpanded(final Playlist expanded)
	{
		onPlaylistLoaded(expanded);
	}

	//endregion
}
