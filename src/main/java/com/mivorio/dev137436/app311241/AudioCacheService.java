package com.mivorio.dev137436.app311241;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import com.mivorio.dev137436.app311241.CacheItem.CacheEntry;
import com.mivorio.dev137436.app311241.CacheLookup.CacheLookupListener;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Started and bound service holding the current AudioCacheMap. Other maps are kept by filename in
 * a static registry. Saving, loading and downloading run in separate services whose results come
 * back as local broadcasts.
 */
public class AudioCacheService extends Service implements CacheLookup
{	
	/**
	 * Turns downloader broadcasts into cache status updates, the pending-download set and the
	 * foreground notification.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			String acf = intent.getStringExtra("com.mivorio.dev137436.app311241.extra.AUDIO_CACHE_FILENAME");
			// True when the event comes from a download started for the cache file that is current
			// now. Events tagged with another cache file are handled here only if the current map
			// already has an entry for the URI.
			boolean isactive = acf != null && acf.equals(currentFile);
			if ("com.mivorio.dev137436.app311241.FileDownloader.broadcast.DOWNLOADING".equals(action))
			{
				// The downloader has started downloading the file.
				String fromUri = intent.getStringExtra("com.mivorio.dev137436.app311241.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0)
				{
					if (isactive || cache.hasEntry(fromUri))
					{
						String toPath = intent.getStringExtra("com.mivorio.dev137436.app311241.extra.TO_PATH");
						// Downloads that start elsewhere but belong to this cache also become
						// pending, so their end goes through onDownloadFinished. The set ignores
						// duplicates.
						cache.setStatus(fromUri, CacheEntry.DOWNLOADING);
						addPending(fromUri);
                        broadcastDownloading(fromUri, toPath);
					}
				}
			}
			else if ("com.mivorio.dev137436.app311241.FileDownloader.broadcast.DOWNLOADED".equals(action))
			{
				//Event indicating that download is complete and the file is ready for access. Update the cache.
				// Also, if autoplay is enabled for this transaction, send the intent.
				String fromUri = intent.getStringExtra("com.mivorio.dev137436.app311241.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0)
				{
					if (isactive || cache.hasEntry(fromUri))
					{
						String toPath = intent.getStringExtra("com.mivorio.dev137436.app311241.extra.TO_PATH");
						cache.setDownloaded(fromUri, true);
						cache.setStatus(fromUri, CacheEntry.DOWNLOADED);
						boolean autoplay = intent.getBooleanExtra("com.mivorio.dev137436.app311241.extra.AUTOPLAY", false);
						if (autoplay)
						{
							PendingIntent pending = intent.getParcelableExtra("com.mivorio.dev137436.app311241.extra.AUTOPLAY_INTENT");
							if (pending != null)
							{
								try
								{
									// A PendingIntent cancelled by its creator throws
									// CanceledException, which is ignored here.
									pending.send();
								}
								catch (PendingIntent.CanceledException e)
								{
								}
							}
						}
						// Must be read before removePending, which drops fromUri from the pending
						// set. Checking afterwards would miss downloads that were pending only,
						// and activeDownloads would never be decremented for them.
						boolean isactivedownload = isactive || isPending(fromUri);
						// Positively update the state of the cache section. If this is
						// the primary download, also notify the cache that the primary download has finished.
						removePending(fromUri);
                        broadcastDownloaded(fromUri, toPath);
						if (isactivedownload)
							onDownloadFinished();
					}
					// For a download tagged with a different cache file, AudioCacheUpdater records
					// the result in that file. This also runs when the current map has the URI, so
					// both places learn of it. sendSetDownloaded does nothing if acf, fromUri or
					// toPath is null or empty.
					if (!isactive)
					{
						// Let the updater record the download in the cache file it belongs to
						String toPath = intent.getStringExtra("com.mivorio.dev137436.app311241.extra.TO_PATH");
						sendSetDownloaded(acf, fromUri, toPath, intent);
					}
				}
			}
			else if ("com.mivorio.dev137436.app311241.FileDownloader.broadcast.PROGRESS".equals(action))
			{
				// Event updating download progress.
				String fromUri = intent.getStringExtra("com.mivorio.dev137436.app311241.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0)
				{
					if (isactive || cache.hasEntry(fromUri))
					{
						long progress = intent.getLongExtra("com.mivorio.dev137436.app311241.extra.PROGRESS_BYTES", 0);
						long total = intent.getLongExtra("com.mivorio.dev137436.app311241.extra.TOTAL_BYTES", 0);
						String toPath = intent.getStringExtra("com.mivorio.dev137436.app311241.extra.TO_PATH");
						String shortname = "";
						if (toPath != null)
							shortname = AudioCacheService.getFileName(toPath);
						// The builder is shared. The content text must be set on each use, or the
						// previous file name would remain.
						NotificationCompat.Builder builder = getNotificationBuilder()
								.setContentText(shortname)
								.setProgress((int) total, (int) progress, false);
						Notification notification = builder.build();
						// Uses the foreground notification's id, so progress replaces that
						// notification rather than adding one.
						notificationManager.notify(R.id.audio_download_notification, notification);
					}
				}
			}
			else if ("com.mivorio.dev137436.app311241.FileDownloader.broadcast.CANCELLED".equals(action))
			{
				String fromUri = intent.getStringExtra("com.mivorio.dev137436.app311241.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0)
				{
					// Update the cached status
					if (isactive || cache.hasEntry(fromUri))
					{
						cache.setStatus(fromUri, CacheEntry.CANCELLED);
						boolean isactivedownload = isactive || isPending(fromUri);
						// Positively update the state of the cache section.
						// Also, if this is the primary download, notify the cache.
						removePending(fromUri);
						if (isactivedownload)
							onDownloadFinished();
					}
				}
			}
			else if ("com.mivorio.dev137436.app311241.FileDownloader.broadcast.ERROR".equals(action))
			{
				String fromUri = intent.getStringExtra("com.mivorio.dev137436.app311241.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0)
				{
					// Negatively update the state of the cache section.
					if (isactive || cache.hasEntry(fromUri))
					{
						cache.setStatus(fromUri, CacheEntry.ERROR);
						// Broadcast the error message if there is one, otherwise a plain error.
						String message = intent.getStringExtra("com.mivorio.dev137436.app311241.extra.ERROR_MESSAGE");
						if (message != null && message.length() > 0)
						{
							Intent errorIntent = new Intent();
							errorIntent.setAction("com.mivorio.dev137436.app311241.AudioCache.broadcast.ERROR");
							errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
							errorIntent.putExtra("com.mivorio.dev137436.app311241.extra.ERROR_MESSAGE", message);
							localBroadcastManager.sendBroadcast(errorIntent);
						}
						else
							broadcastError();
						boolean isactivedownload = isactive || isPending(fromUri);
						// If this is the primary download, notify the cache that it has finished.
						removePending(fromUri);
						if (isactivedownload)
							onDownloadFinished();
					}
				}
			}
		}
	}

	/**
	 * An empty string means no cache file has been selected yet.
	 */
	private String currentFile = "";
	private String queuedLoadFile = "";

	/**
	 * Only results for the file in savingFile are acted on. Others are ignored.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.mivorio.dev137436.app311241.AudioCacheSaver.broadcast.SAVED".equals(action))
			{
				String acf = intent.getStringExtra("com.mivorio.dev137436.app311241.extra.FILENAME");
				if (acf != null && acf.equals(savingFile))
				{
					// Only a successful save advances lastSaveMillis, so a cancelled or failed
					// save leaves the cache marked as changed. It takes the save's start time, so
					// changes made while the save ran stay marked as changed.
					lastSaveMillis = saveStartMillis;
                    broadcastSaved(acf);
					// Clearing savingFile lets startSaver accept this filename again. A load
					// queued during the save runs once the save ends, whatever its outcome.
					savingFile = "";
					if (queuedLoadFile != null && queuedLoadFile.length() > 0)
					{
						loadFile(queuedLoadFile);
						queuedLoadFile = "";
					}
				}
			}
			else if ("com.mivorio.dev137436.app311241.AudioCacheSaver.broadcast.CANCELLED".equals(action))
			{
				String acf = intent.getStringExtra("com.mivorio.dev137436.app311241.extra.FILENAME");
				if (acf != null && acf.equals(savingFile))
				{
                    broadcastCancelled(acf);
					savingFile = "";
					if (queuedLoadFile != null && queuedLoadFile.length() > 0)
					{
						loadFile(queuedLoadFile);
						queuedLoadFile = "";
					}
				}
			}
			else if ("com.mivorio.dev137436.app311241.AudioCacheSaver.broadcast.ERROR".equals(action))
			{
				String acf = intent.getStringExtra("com.mivorio.dev137436.app311241.extra.FILENAME");
				if (acf != null && acf.equals(savingFile))
				{
					broadcastError();
					savingFile = "";
					if (queuedLoadFile != null && queuedLoadFile.length() > 0)
					{
						loadFile(queuedLoadFile);
						queuedLoadFile = "";
					}
				}
			}
		}
	}
	/**
	 * Handles both normal loads, which are matched against currentFile or loadingFile, and merge
	 * loads, which carry MERGE_AND_DELETE.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.mivorio.dev137436.app311241.AudioCacheLoader.broadcast.LOADED".equals(action))
			{
				String acf = intent.getStringExtra("com.mivorio.dev137436.app311241.extra.FILENAME");
				if (acf != null && acf.length() > 0)
				{
					// Merge loads come from mergeFile and are never tracked in loadingFile.
					if (intent.getBooleanExtra("com.mivorio.dev137436.app311241.extra.MERGE_AND_DELETE", false))
					{
						if (mergeCache(acf))
						{
							lastChangeMillis = System.currentTimeMillis();
							broadcastLoaded(acf);
						}
					}
					else
					{
						// Load results for a file other than currentFile are dropped. This covers
						// the case where switchTo moved to another file while the load was
						// running.
						if (acf.equals(currentFile))
						{
							// merge is true, so any entries gathered in the placeholder map while
							// the load ran are merged into the map found in memory.
							selectCache(acf, true);
							if (acf.equals(queuedLoadFile))
								queuedLoadFile = "";
							lastChangeMillis = System.currentTimeMillis();
							broadcastLoaded(acf);
							// Cleared only after selectCache. If the loaded map is not in memory,
							// selectCache calls loadFile(acf). That call is skipped while
							// loadingFile still equals acf, so the same load is not started a
							// second time.
							loadingFile = "";
						}
						else if (acf.equals(loadingFile))
							loadingFile = "";
					}
				}
			}
			else if ("com.mivorio.dev137436.app311241.AudioCacheLoader.broadcast.CANCELLED".equals(action))
			{
				String acf = intent.getStringExtra("com.mivorio.dev137436.app311241.extra.FILENAME");
				if (acf != null && acf.equals(loadingFile))
				{
					broadcastCancelled(acf);
					loadingFile = "";
				}
			}
			else if ("com.mivorio.dev137436.app311241.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action))
			{
				String acf = intent.getStringExtra("com.mivorio.dev137436.app311241.extra.FILENAME");
				// A merge load whose file is missing is remembered in preferences, so mergeFile
				// will not request it again.
				if (intent.getBooleanExtra("com.mivorio.dev137436.app311241.extra.MERGE_AND_DELETE", false))
					markNotFound(AudioCacheService.this, acf);
				else if (acf != null && acf.equals(loadingFile))
				{
					broadcastError();
					loadingFile = "";
				}
			}
			else if ("com.mivorio.dev137436.app311241.AudioCacheLoader.broadcast.ERROR".equals(action))
			{
				String acf = intent.getStringExtra("com.mivorio.dev137436.app311241.extra.FILENAME");
				// Errors from merge loads are ignored. Only the load tracked in loadingFile
				// reports an error.
				if (!intent.getBooleanExtra("com.mivorio.dev137436.app311241.extra.MERGE_AND_DELETE", false))
				{
					if (acf != null && acf.equals(loadingFile))
					{
						broadcastError();
						loadingFile = "";
					}
				}
			}
		}
	}

	/**
	 * Receives the results of SET_DOWNLOADED requests, where KEY is the source URI.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.mivorio.dev137436.app311241.AudioCacheUpdater.broadcast.SAVED".equals(action))
			{
				String key = intent.getStringExtra("com.mivorio.dev137436.app311241.extra.KEY");
				if (key != null && key.length() > 0)
				{
					String path = intent.getStringExtra("com.mivorio.dev137436.app311241.extra.PATH");
					boolean autoplay = intent.getBooleanExtra("com.mivorio.dev137436.app311241.extra.AUTOPLAY", false);
					if (autoplay)
					{
						PendingIntent pending = intent.getParcelableExtra("com.mivorio.dev137436.app311241.extra.AUTOPLAY_INTENT");
						if (pending != null)
						{
							try
							{
								pending.send();
							}
							catch (PendingIntent.CanceledException e)
							{
							}
						}
					}
					// Autoplay and the DOWNLOADED broadcast happen whether or not the key is
					// pending. Only pending keys finish an active download.
					if (isPending(key))
					{
						// Positively update the state of the cache section.
						removePending(key);
                        broadcastDownloaded(key, path);
						onDownloadFinished();
					}
					else
						broadcastDownloaded(key, path);
				}
			}
			else if ("com.mivorio.dev137436.app311241.AudioCacheUpdater.broadcast.CANCELLED".equals(action))
			{
				String key = intent.getStringExtra("com.mivorio.dev137436.app311241.extra.KEY");
				if (key != null && key.length() > 0)
				{
					if (isPending(key))
					{
						removePending(key);
						onDownloadFinished();
					}
				}
			}
			else if ("com.mivorio.dev137436.app311241.AudioCacheUpdater.broadcast.ERROR".equals(action))
			{
				String key = intent.getStringExtra("com.mivorio.dev137436.app311241.extra.KEY");
				if (key != null && key.length() > 0)
				{
					if (isPending(key))
					{
						removePending(key);
						onDownloadFinished();
					}
				}
			}
		}
	}

	public AudioCacheService()
	{
	}

	/** Filename of the cache currently being saved */
	private String savingFile;
	/** Stores the time in milliseconds of the last change to the cache */
	private long lastChangeMillis;
	/** Stores the time in milliseconds of the last save */
	private long lastSaveMillis;
	/** Stores the time in milliseconds the running save started */
	private long saveStartMillis;

	/**
	 * Listener for handling cache entries
	 */
	private CacheLookupListener entryListener;

	/** Reports the result of deleting cache files */
	private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener()
	{
		@Override
		public void onDeleted(String key, String path, boolean success)
		{
			if (success)
				broadcastDeleted(key, path);
			else
			{
				String message = AudioCacheService.this.getString(R.string.unable_to_delete_file, path);
				broadcastErrorMessage(key, message);
			}
		}
	};

	/**
	 * Internal cache pseudo-map
	 */
	private AudioCacheMap cache = new AudioCacheMap(cacheCapacity(), deleteListener);
	
	/**
	 * Updates the current cache status and broadcasts the event to local
	 * listeners.
	 */
	private CacheLookupListener statusListener = new CacheLookupListener()
	{
		@Override
		public void onEntry(String fromUri, CacheEntry entry)
		{
			// Any status change marks the cache as changed, so saveIfChanged will write it.
			lastChangeMillis = System.currentTimeMillis();
			Intent intent = new Intent();
			intent.setAction("com.mivorio.dev137436.app311241.AudioCache.broadcast.STATUS_CHANGE");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			// The status travels as the CacheEntry constant's name.
			intent.putExtra("com.mivorio.dev137436.app311241.extra.STATUS", entry.name());
			intent.putExtra("com.mivorio.dev137436.app311241.extra.FILE", fromUri);
			localBroadcastManager.sendBroadcast(intent);
			if (entryListener != null)
				entryListener.onEntry(fromUri, entry);
		}
	};

	/** Number of active downloads currently in progress */
	private int activeDownloads;

	/**
	 * Static, so the field initializer can call it before construction completes. Every
	 * AudioCacheMap this service creates gets this capacity.
	 */
	static int cacheCapacity()
	{
		return 1024;
	}


	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;

	//region In-memory caches
	/**
	 * Map supports multiple caches
	 */
	private static Map<String, AudioCacheMap> cacheMaps;

	//endregion

	/** Filename of the cache currently being loaded */
	private String loadingFile;

	private Set<String> pendingDownloads;

	// Notification Manager
	private NotificationCompat.Builder notificationBuilder;
	private NotificationManager notificationManager;

	//region Service lifecycle overrides

	LocalBroadcastManager localBroadcastManager;

	@Override
	public IBinder onBind(Intent intent)
	{
		return new ServiceBinder<>(this);
	}

	@Override
	public void onCreate()
	{
		super.onCreate();

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		notificationManager = (NotificationManager) getSystemService(Service.NOTIFICATION_SERVICE);
		// Notification channels exist from Android 8.0. The id "audio_cache" must match the
		// builder.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
			final int importance = NotificationManager.IMPORTANCE_LOW;
			NotificationChannel channel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), importance);
			channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			channel.setShowBadge(false);
			channel.enableLights(false);
			channel.enableVibration(false);
			notificationManager.createNotificationChannel(channel);
		}

		// Initial cache object is the dummy cache
		if (cache == null || cache == AudioCacheMap.DUMMY)
			cache = new AudioCacheMap(cacheCapacity(), deleteListener);
		// The map built by the field initializer has no status listener yet, because
		// statusListener is declared after cache. It is attached here.
		cache.statusListener = statusListener;

		if (downloaderReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.mivorio.dev137436.app311241.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.mivorio.dev137436.app311241.FileDownloader.broadcast.DOWNLOADING");
			filter.addAction("com.mivorio.dev137436.app311241.FileDownloader.broadcast.PROGRESS");
			filter.addAction("com.mivorio.dev137436.app311241.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev137436.app311241.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null)
				localBroadcastManager.registerReceiver(downloaderReceiver, filter);
		}
		
		if (saverReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.mivorio.dev137436.app311241.AudioCacheSaver.broadcast.SAVED");
			filter.addAction("com.mivorio.dev137436.app311241.AudioCacheSaver.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev137436.app311241.AudioCacheSaver.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			if (saverReceiver != null)
			{
				localBroadcastManager.registerReceiver(saverReceiver, filter);
				savingFile = "";
			}
		}

		if (loaderReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.mivorio.dev137436.app311241.AudioCacheLoader.broadcast.LOADED");
			filter.addAction("com.mivorio.dev137436.app311241.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			filter.addAction("com.mivorio.dev137436.app311241.AudioCacheLoader.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev137436.app311241.AudioCacheLoader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			if (loaderReceiver != null)
			{
				localBroadcastManager.registerReceiver(loaderReceiver, filter);
				loadingFile = "";
			}
		}

		if (updaterReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.mivorio.dev137436.app311241.AudioCacheUpdater.broadcast.SAVED");
			filter.addAction("com.mivorio.dev137436.app311241.AudioCacheUpdater.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev137436.app311241.AudioCacheUpdater.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			updaterReceiver = new AudioCacheUpdaterReceiver();
			if (updaterReceiver != null)
				localBroadcastManager.registerReceiver(updaterReceiver, filter);
		}
	}

	@Override
	public void onDestroy()
	{
		// Receivers are removed before saveIfChanged, so this instance will not see the result of
		// the save started below.
		if (downloaderReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if (saverReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			savingFile = "";
		}
		if (loaderReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingFile = "";
		}
		if (updaterReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}


		saveIfChanged();
		if (cache != null)
		{
			// Maps stay in the static registry after the service is gone. Detaching the listeners
			// stops them calling back into the destroyed instance; selectCache and mergeCache
			// attach them again.
			cache.statusListener = null;
			cache.deleteListener = null;
		}
		// After this, every CacheLookup method returns its default value (-1, NONE, "" or false).
		cache = null;

		super.onDestroy();
	}

	@Override
	public void onLowMemory()
	{
		super.onLowMemory();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		String action = intent.getAction();
		// Starting the service with this action only creates it.
		if (action.equals("com.mivorio.dev137436.app311241.AudioCache.action.START"))
		{
		}
		else if (action.equals("com.mivorio.dev137436.app311241.AudioCache.action.SAVE_CACHE"))
		{
			// Save the given cache, or the current one if no filename is given.
			String filename = intent.getStringExtra("com.mivorio.dev137436.app311241.extra.FILENAME");
			// An empty or missing filename falls back to currentFile. If both are empty,
			// startSaver ignores the request.
			if ((filename == null || filename.length() == 0) && currentFile != null && currentFile.length() > 0)
				filename = currentFile;
			// With ONLY_IF_CHANGED set, nothing is written unless there are unsaved changes.
			boolean onlyifchanged = intent.getBooleanExtra("com.mivorio.dev137436.app311241.extra.ONLY_IF_CHANGED", false);
			if (!onlyifchanged || hasPendingChanges())
				saveFile(filename);
		}
		else if (action.equals("com.mivorio.dev137436.app311241.AudioCache.action.LOAD_CACHE"))
		{
			String filename = intent.getStringExtra("com.mivorio.dev137436.app311241.extra.FILENAME");
			if ((filename == null || filename.length() == 0) && currentFile != null && currentFile.length() > 0)
				filename = currentFile;
			loadFile(filename);
		}
		else if (action.equals("com.mivorio.dev137436.app311241.AudioCache.action.SET_ITEM"))
		{
		}
		else if (action.equals("com.mivorio.dev137436.app311241.AudioCache.action.DOWNLOAD"))
		{
			String fromuri = intent.getStringExtra("com.mivorio.dev137436.app311241.extra.FROM_URI");
			boolean overwrite = intent.getBooleanExtra("com.mivorio.dev137436.app311241.extra.OVERWRITE", false);
			boolean autoplay = intent.getBooleanExtra("com.mivorio.dev137436.app311241.extra.AUTOPLAY", false);
			PendingIntent autoplayintent = intent.getParcelableExtra("com.mivorio.dev137436.app311241.extra.AUTOPLAY_INTENT");
			download(fromuri, overwrite, autoplay, autoplayintent);
		}
		else if (action.equals("com.mivorio.dev137436.app311241.AudioCache.action.DELETE"))
		{
			String fromuri = intent.getStringExtra("com.mivorio.dev137436.app311241.extra.FROM_URI");
			deleteCache(fromuri);
		}
		// The system does not recreate the service after killing it.
		return Service.START_NOT_STICKY;
	}

	@Override
	public void onTaskRemoved(Intent rootIntent)
	{
		super.onTaskRemoved(rootIntent);
	}

	@Override
	public boolean onUnbind(Intent intent)
	{
		// Returning true makes later binds go through onRebind.
		return true;
	}


	/**
	 * Remembers in shared preferences that the given cache file was not
	 * found, so that it is not loaded for merging again.
	 *
	 * @param context  A context.
	 * @param filename The cache filename.
	 */
	static private void markNotFound(Context context, String filename)
	{
		if (filename != null && filename.length() > 0)
		{
			// Preferences file and key prefix shared with mergeFile.
			SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
			if (prefs != null)
			{
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null)
				{
					editor.putBoolean("notfound_" + filename, true);
					editor.apply();
				}
			}
		}
	}

	/**
	 * Returns the part after the last separator. A forward slash wins, and backslashes are only
	 * looked for when there is none. For example, "/a/b/c.mp3" gives "c.mp3", "a\\b.mp3" gives
	 * "b.mp3", "x/y\\z" gives "y\\z", and a path with no separator is returned whole.
	 */
	static String getFileName(String path)
	{
		if (path == null)
			return "";
		int p = path.lastIndexOf('/');
		if (p < 0)
			p = path.lastIndexOf('\\');
		if (p >= 0)
			return path.substring(p + 1);
		return path;
	}

	/**
	 * Initiates save of the cache to persistent storage. This starts a
	 * service that will subsequently broadcast a result.
	 */
	private void saveFile(String filename)
	{
		startSaver(filename, cache);
	}

	/**
	 * A running instance saves directly. Otherwise the service is started with a save request that
	 * applies only if there are changes.
	 */
	static void requestSave(Context context, AudioCacheService service)
	{
		if (service != null)
			service.saveIfChanged();
		else
		{
			Intent intent = new Intent("com.mivorio.dev137436.app311241.AudioCache.action.SAVE_CACHE", null, context.getApplicationContext(), AudioCacheService.class);
			intent.putExtra("com.mivorio.dev137436.app311241.extra.ONLY_IF_CHANGED", true);
			context.startService(intent);
		}
	}

	private void saveIfChanged()
	{
		if (hasPendingChanges())
		{
			startSaver(currentFile, cache);
		}
	}

	private boolean hasPendingChanges()
	{
		// Dirty check. Each status change stamps lastChangeMillis, and a successful save stamps
		// lastSaveMillis.
		return lastChangeMillis > lastSaveMillis;
	}

	/**
	 * Starts a service to save the specified cache to persistent storage.
	 *
	 * @param filename    The filename under which to store the cache.
	 * @param audioCache  The current cache.
	 */
	private void startSaver(String filename, AudioCacheMap audioCache)
	{
		// Skipped when the same file is already being saved. The saver intent carries only the
		// filename, so the map is first made reachable by that name through registerCache.
		if (filename != null && filename.length() > 0 &&
				audioCache != null && !filename.equals(savingFile))
		{
			Intent intent = new Intent(this, AudioCacheSaver.class);
			registerCache(filename, audioCache);
			intent.putExtra("com.mivorio.dev137436.app311241.extra.FILENAME", filename);
			savingFile = filename;
			saveStartMillis = System.currentTimeMillis();
			// On Android 8.0 and later, a service started this way must call startForeground soon
			// after it starts.
			ContextCompat.startForegroundService(this, intent);
		}
	}

	/**
	 * Sets the current audio cache. The given filename is the name of the
	 * current cache. If the cache with this filename is already in memory,
	 * it is set as the current cache. If not, a new empty cache is made
	 * current and the saved copy is loaded from persistent storage.
	 *
	 * @param filename The filename of the cache to set.
	 * @param merge    Whether to merge the previous current cache into the one found in memory.
	 */
	private void selectCache(String filename, boolean merge)
	{
		// On a miss, an empty map becomes current at once, and the loader's LOADED broadcast later
		// calls this again with the loaded map.
		AudioCacheMap audioCache = getCacheMap(filename);
		if (audioCache == null)
		{
			cache = new AudioCacheMap(cacheCapacity(), deleteListener);
			cache.statusListener = statusListener;
			registerCache(filename, cache);
			// Load the cache from persistent storage.
			// Broadcast a cache loaded event and set the current cache
			// when it's done.
			loadFile(filename);
		}
		else
		{
			// A map taken from the registry may still hold listeners of an earlier instance, so
			// they are replaced.
			audioCache.deleteListener = deleteListener;
			audioCache.statusListener = statusListener;
			// Entries from the previously current map are carried into the selected one only when
			// merge is true.
			if (merge && cache != null && audioCache != cache)
				audioCache.mergeFrom(cache);
			cache = audioCache;
		}
		currentFile = filename;
	}

	/**
	 * Merges the current cache into the in-memory cache registered under the
	 * given filename, makes that the current cache and deletes its saved file.
	 *
	 * @param filename The filename of the loaded cache.
	 * @return true if the cache was found in memory.
	 */
	private boolean mergeCache(String filename)
	{
		// Only for a cache file that is not current, and only if its map is still in memory. The
		// current map is merged into it. It then becomes current and is registered under
		// currentFile. The merged file's saved copy is deleted and marked not found, and its
		// registry slot is removed.
		if (filename != null && filename.length() > 0 && !filename.equals(currentFile))
		{
			AudioCacheMap audioCache = getCacheMap(filename);
			if (audioCache != null)
			{
				if (audioCache != null)
				{
					audioCache.deleteListener = deleteListener;
					audioCache.statusListener = statusListener;
					if (audioCache != cache && cache != null)
						audioCache.mergeFrom(cache);
					cache = audioCache;
					registerCache(currentFile, cache);
				}
				File file = getFileStreamPath(filename);
				String absolutePath = file.getAbsolutePath();
				if (file.exists())
				{
					new FileDeleteTask(new FileDeleteTask.Callback()
					{
						@Override
						public void onFinished(boolean success)
						{
						}
					}).execute(new String[]{absolutePath});
				}
				// Prevents mergeFile from loading this file again.
				markNotFound(this, filename);
				if (filename != null && filename.length() > 0 && cacheMaps != null)
					cacheMaps.remove(filename);
				return true;
			}
		}
		return false;
	}

	/**
	 * Reloads a previously saved cache given by the filename.
	 *
	 * @param filename File to load.
	 */
	final void loadFile(String filename)
	{
		// The same file is never loaded twice at once. loadingFile is set before the loader
		// starts, so result broadcasts can be matched against it.
		if (filename != null && filename.length() > 0 && !filename.equals(loadingFile))
		{
			Intent intent = new Intent(this, AudioCacheLoader.class);
			intent.putExtra("com.mivorio.dev137436.app311241.extra.FILENAME", filename);
			loadingFile = filename;
			// Load the cache from persistent storage.
			// Broadcast a cache loaded event and set the current cache
			// when it's done.
			startService(intent);
			if (filename.equals(queuedLoadFile))
				queuedLoadFile = "";
		}
	}

	/**
	 * Loads the given cache from persistent storage and merges it into the
	 * current cache, unless it was marked as not found.
	 *
	 * @param filename File to merge.
	 */
	public final void mergeFile(String filename)
	{
		if (filename.length() > 0)
		{
			boolean notfound = false;
			if (filename.length() > 0)
			{
				SharedPreferences prefs = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
				if (prefs != null)
					notfound = prefs.getBoolean("notfound_"+filename, false);
			}
			if (!notfound && !filename.equals(currentFile))
			{
				Intent intent = new Intent(this, AudioCacheLoader.class);
				intent.putExtra("com.mivorio.dev137436.app311241.extra.FILENAME", filename);
				intent.putExtra("com.mivorio.dev137436.app311241.extra.MERGE_AND_DELETE", true);
				// Load the cache from persistent storage.
				// Broadcast a cache loaded event when it's done.
				startService(intent);
			}
		}
	}

	/**
	 * Switches to a different underlying audio cache file. If the cache is
	 * already in memory, it is set as the current cache. If not, a new empty
	 * cache is made current and the saved copy is loaded from persistent
	 * storage.
	 *
	 * @param filename The filename of the cache to switch to.
	 */
	public final void switchTo(String filename)
	{
		if (filename.length() > 0)
		{
			if (cache != null)
			{
				if (filename.equals(currentFile))
					return;
				// First selection. The map in use before any file was chosen is merged into the
				// target so its entries are kept.
				if (currentFile == null || currentFile.length() <= 0)
				{
					selectCache(filename, true);
					return;
				}
				// Before the different cache is loaded, first save the current cache to persistent storage.
				// This will be overwritten if it is found in memory when we later return back to it.
				// Note that if the cache is NOT found in memory in selectCache, we could prematurely
				// overwrite it if we do not precede selectCache with this saveFile call.
				registerCache(currentFile, cache);
				saveFile(currentFile);
			}
			// Reached without saving when there is no current map.
			selectCache(filename, false);
		}
	}


	/**
	 * Store a cache map in RAM for later retrieval; a null map removes the entry.
	 */
	public static void registerCache(String filename, AudioCacheMap audioCache)
	{
		// ConcurrentHashMap does not accept null values, so a null map means removal. The registry
		// is static and outlives any one service instance.
		if (filename != null && filename.length() > 0)
		{
			if (cacheMaps == null)
				cacheMaps = new ConcurrentHashMap<>();
			if (cacheMaps != null)
			{
				if (audioCache != null)
					cacheMaps.put(filename, audioCache);
				else
					cacheMaps.remove(filename);
			}
		}
	}

	/**
	 * Gets a currently in-memory copy of a cache map, or null if there is none.
	 */
	public static AudioCacheMap getCacheMap(String filename)
	{
		if (filename != null && filename.length() > 0 && cacheMaps != null)
			return cacheMaps.get(filename);
		return null;
	}

	//region Cache Lookup interface implementation

	@Override
	public final int getIndex(String uri)
	{
		if (cache != null)
			return cache.getIndex(uri);
		return -1;
	}

	public final void setIndex(String uri, int i)
	{
		if (cache != null)
			cache.setIndex(uri, i);
	}

	public final void setEntry(String uri, int index, CacheEntry entry)
	{
		if (cache != null)
			cache.setEntry(uri, index, entry);
	}

	public final void setStatus(String uri, CacheEntry entry)
	{
		if (cache != null)
			cache.setStatus(uri, entry);
	}

	@Override
	public final CacheEntry getEntry(String uri)
	{
		// NONE when the service has no current map.
		return cache != null ? cache.getEntry(uri) : CacheEntry.NONE;
	}

	public final String getCachePath()
	{
		return cache != null ? cache.getCachePath() : "";
	}

	public final String getCacheFilePath(String fileName)
	{
		return cache != null ? new File(cache.getCachePath(), fileName).getPath() : "";
	}

	public final void setFlag(String uri, boolean downloaded)
	{
		if (cache != null)
			cache.setDownloaded(uri, downloaded);
	}

	/**
	 * pendingDownloads is null whenever it would be empty, and isPending allows for that.
	 */
	private void addPending(String uri)
	{
		if (pendingDownloads == null)
			pendingDownloads =  new ArraySet<>();
		pendingDownloads.add(uri);
	}

	private void removePending(String uri)
	{
		if (pendingDownloads != null)
		{
			pendingDownloads.remove(uri);
			if (pendingDownloads.isEmpty())
				pendingDownloads = null;
		}
	}

	final boolean isPending(String uri)
	{
		return pendingDownloads != null && uri != null && pendingDownloads.contains(uri);
	}

	public final void cancelDownload(String uri)
	{
		if (cache != null && uri != null && uri.length() > 0)
		{
			CacheEntry entry = cache.getEntry(uri);
			// Only queued or running downloads can be cancelled. The outcome arrives as a
			// CANCELLED broadcast.
			if (entry == CacheEntry.QUEUED || entry == CacheEntry.DOWNLOADING)
			{
				// Ask the downloader to cancel this download
				Intent intent = new Intent("com.mivorio.dev137436.app311241.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
				intent.putExtra("com.mivorio.dev137436.app311241.extra.FROM_URI", uri);
				intent.putExtra("com.mivorio.dev137436.app311241.extra.TIMESTAMP", System.currentTimeMillis());
				intent.putExtra("com.mivorio.dev137436.app311241.extra.AUDIO_CACHE_FILENAME", currentFile);
				startService(intent);
			}
		}
	}

	public final boolean deleteCache(final String uri)
	{
		// Returns true once a cached URI is handled, even though the file deletion itself runs
		// later. It returns false with no cache, an empty URI, or an uncached URI.
		if (cache != null && uri != null && uri.length() > 0)
		{
			if (cache.isCached(uri))
			{
				// Launch the delete job after this point.
				String path = cache.getFilePath(uri);
				if (path != null && path.length() > 0)
				{
					File f = new File(path);
					// A file already gone only resets the entry, and no DELETED broadcast is sent.
					if (!f.exists())
					{
						cache.setDownloaded(uri, false);
						cache.setStatus(uri, CacheEntry.READY);
					}
					else
					{
						new FileDeleteTask(new FileDeleteTask.Callback()
						{
							@Override
							public void onFinished(boolean success)
							{
								// The result arrives later and is reported through a DELETED or
								// ERROR broadcast.
								if (success)
								{
									cache.setDownloaded(uri, false);
									cache.setStatus(uri, CacheEntry.READY);
									broadcastDeleted(uri, path);
								}
								else
								{
									String message = AudioCacheService.this.getString(R.string.unable_to_delete_file, path);
									broadcastErrorMessage(uri, message);
								}
							}
						}).execute(path);
					}
				}
				return true;
			}
		}
		return false;
	}

	public final CacheItem getCacheItem(String fromUri)
	{
		return cache != null ? cache.getCacheItem(fromUri) : CacheItem.empty();
	}

	public final boolean hasEntry(String uri)
	{
		return cache != null && cache.hasEntry(uri);
	}

	public final boolean isCached(String uri)
	{
		return cache != null && cache.isCached(uri);
	}

	public final String getFilePath(String uri)
	{
		return cache != null ? cache.getFilePath(uri) : "";
	}

	public final String getTempPath(String uri)
	{
		return cache != null ? cache.getTempPath(uri) : "";
	}

	//endregion

	public final boolean download(String fromUri, boolean autoplay)
	{
		return download(fromUri, false, autoplay, null);
	}

	/**
	 * Downloads a file to local storage.
	 *
	 * @param fromUri   Remote source file.
	 * @param overwrite If true, overwrites the previous file.
	 * @param autoplay  If true, plays the file once downloaded.
	 * @return true if the file is already cached or its download is pending or was started.
	 */
	public final boolean download(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent)
	{
		// Checked before the foreground notification is started, so repeated requests for a URI
		// that is still pending do not raise activeDownloads again.
		if (isPending(fromUri))
			return true;	
		
		// Each call that gets past the pending check counts as one active download.
		// onDownloadFinished undoes the count, also when no download is started below, and the
		// notification is dropped when the count reaches zero.
		startForegroundNotification(getNotificationBuilder()
				.setContentText("")
				.build());

		// If the file already exists and the overwrite flag is not set,
		// only report it as ready. Otherwise, start the download.
		if (cache == null || fromUri == null || fromUri.length() <= 0)
		{
			onDownloadFinished();
			return false;
		}
		// An existing file is reported as ready, with no download, unless overwrite is set. A
		// cached entry whose file is gone is downloaded again.
		if (!overwrite && cache.isCached(fromUri))
		{
			String to = cache.getFilePath(fromUri);
			File f = new File(to);
			if (f.exists())
			{
				// We already downloaded this file. Send the "already in cache"
				// message.
				cache.setStatus(fromUri, CacheEntry.READY);
                broadcastAlreadyInCache(fromUri, to);
                onDownloadFinished();
                return true;
			}
		}
		if (!NetworkState.isAvailable())
		{
			onDownloadFinished();
			return false;
		}

		// Mark as being loaded
		cache.setStatus(fromUri, CacheEntry.QUEUED);
		// Makes sure the cache directory exists before the downloader writes to it. The result is
		// not checked.
		File dir = new File(cache.getCachePath());
		dir.mkdirs();
		// The path is stored in the map first, so TO_PATH below reads back the same value.
		cache.setFilePath(fromUri, cache.createFilePath(fromUri));
		// Start the download job
		Intent intent = new Intent(this, FileDownloader.class);
		intent.putExtra("com.mivorio.dev137436.app311241.extra.FROM_URI", fromUri);
		intent.putExtra("com.mivorio.dev137436.app311241.extra.TO_PATH", cache.getFilePath(fromUri));
		intent.putExtra("com.mivorio.dev137436.app311241.extra.ACCEPT_HEADER", "audio/*");
		intent.putExtra("com.mivorio.dev137436.app311241.extra.AUTOPLAY", autoplay);
		// Tags the download with the current cache file, so its broadcasts can be matched in
		// FileDownloaderReceiver.
		intent.putExtra("com.mivorio.dev137436.app311241.extra.AUDIO_CACHE_FILENAME", currentFile);
		intent.putExtra("com.mivorio.dev137436.app311241.extra.TIMESTAMP", System.currentTimeMillis());
		if (autoplayIntent != null)
			intent.putExtra("com.mivorio.dev137436.app311241.extra.AUTOPLAY_INTENT", autoplayIntent);
		// The overwrite decision has already been made above.
		intent.putExtra("com.mivorio.dev137436.app311241.extra.OVERWRITE", false); // Handled by cache service
		ArrayList<String> bogus = new ArrayList<>();
		bogus.add("text/html");
		intent.putStringArrayListExtra("com.mivorio.dev137436.app311241.extra.UNACCEPTABLE_MIME_TYPES", bogus);
		startService(intent);

		// Stays pending until a DOWNLOADED, CANCELLED or ERROR broadcast, or an updater result,
		// removes it.
		addPending(fromUri);
		return true;
	}

	private void sendSetDownloaded(String filename, String fromUri, String toPath, Intent baseIntent)
	{
		if (filename == null || filename.isEmpty() ||
			fromUri == null || fromUri.isEmpty() ||
			toPath == null || toPath.isEmpty())
			return;

		Intent intent = new Intent("com.mivorio.dev137436.app311241.AudioCacheUpdater.action.SET_DOWNLOADED", null, this.getApplicationContext(), AudioCacheUpdater.class);
		// Keeps all of the downloader's extras, such as AUTOPLAY and AUTOPLAY_INTENT, then
		// overrides the cache filename, key and path.
		if (baseIntent != null)
			intent.putExtras(baseIntent.getExtras());
		intent.putExtra("com.mivorio.dev137436.app311241.extra.AUDIO_CACHE_FILENAME", filename);
		intent.putExtra("com.mivorio.dev137436.app311241.extra.KEY", fromUri);
		intent.putExtra("com.mivorio.dev137436.app311241.extra.PATH", toPath);
		ContextCompat.startForegroundService(this, intent);
	}

	//region Notifications

	private NotificationCompat.Builder getNotificationBuilder()
	{
		// Built once and reused for the foreground and progress notifications. The channel id must
		// match the one created in onCreate.
		if (notificationBuilder == null)
		{
			notificationBuilder =
					new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
							.setContentTitle(getString(R.string.status_downloading))
							.setCategory(Notification.CATEGORY_SERVICE)
							.setSmallIcon(android.R.drawable.stat_sys_download)
							.setTicker("")
							.setOnlyAlertOnce(true)
							.setOngoing(true)
							.setShowWhen(false);
		}
		return notificationBuilder;
	}

	private void startForegroundNotification(Notification notification)
	{
		++activeDownloads;
		startForeground(R.id.audio_download_notification, notification);
	}
	//endregion

	private void onDownloadFinished()
	{
		// Clamped at zero. When no downloads remain, any pending changes are saved and the
		// foreground notification is removed.
		--activeDownloads;
		if (activeDownloads <= 0)
		{
			activeDownloads = 0;
			saveIfChanged(); // Saves only if there are pending changes

			// No downloads are left, so the foreground notification
			// can now be removed.
			stopForeground(true);
		}
	}

	 // Broadcasting methods
    final void broadcastLoaded(String filename )
    {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev137436.app311241.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev137436.app311241.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String filename)
    {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev137436.app311241.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev137436.app311241.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastDownloaded(String fromUri, String toPath)
    {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev137436.app311241.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev137436.app311241.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivorio.dev137436.app311241.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastAlreadyInCache(String fromUri, String toPath)
    {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev137436.app311241.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev137436.app311241.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivorio.dev137436.app311241.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastDownloading(String fromUri, String toPath)
    {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev137436.app311241.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev137436.app311241.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivorio.dev137436.app311241.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Error with no details. FILE is sent as an empty string.
     */
    final void broadcastError()
    {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev137436.app311241.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev137436.app311241.extra.FILE", "");
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastErrorMessage(String fromUri, String errorMessage)
    {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev137436.app311241.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev137436.app311241.extra.ERROR_MESSAGE", errorMessage);
        intent.putExtra("com.mivorio.dev137436.app311241.extra.FILE", fromUri);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastSaved(String filename)
    {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev137436.app311241.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev137436.app311241.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String fromUri, String toPath)
    {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev137436.app311241.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev137436.app311241.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivorio.dev137436.app311241.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

}
