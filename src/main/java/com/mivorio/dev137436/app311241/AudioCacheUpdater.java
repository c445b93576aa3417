package com.mivorio.dev137436.app311241;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class AudioCacheUpdater extends IntentService {

    private static String channelId = "audio_cache";
    private static int notificationId = R.id.audio_cache_save_notification;

    private boolean isForeground;
    private LocalBroadcastManager localBroadcastManager;
    private CancelSignal cancelSignal;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    /**
     * The request extras are copied so receivers can tell which request was cancelled.
     */
    private void sendCancelled(Intent intent) {
        // Broadcast the cancelled action
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.mivorio.dev137436.app311241.AudioCacheUpdater.broadcast.CANCELLED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null) {
            broadcastIntent.putExtras(intent.getExtras());
        }
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    private void sendError(Intent intent) {
        // Broadcast the error action
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.mivorio.dev137436.app311241.AudioCacheUpdater.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null && intent.getExtras() != null) {
            broadcastIntent.putExtras(intent.getExtras());
        }
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    @Override
    public void onCreate() {
        super.onCreate();


        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);

        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(channelId, getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
    }

    @Override
    public void onDestroy() {
        if (this.cancelSignal != null) {
            this.cancelSignal.cancel();
            this.cancelSignal = null;
        }
        if (this.isForeground) {
            stopForeground(true);
            this.isForeground = false;
        }

        super.onDestroy();
    }

    /**
     * This method is invoked on the worker thread with a request to process.
     * Only one Intent is processed at a time, but the processing happens on a
     * worker thread that runs independently from other application logic.
     * So, if this code takes a long time, it will hold up other requests to
     * the same IntentService, but it will not hold up anything else.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // Every exit from the handling below still leaves the foreground state
        handling:
        if (intent != null) {
            final String action = intent.getAction();
            // SET_DOWNLOADED needs three non-empty extras: the cache filename, the item key and
            // the item path. If any is missing, ERROR is sent and nothing is loaded or saved.
            if ("com.mivorio.dev137436.app311241.AudioCacheUpdater.action.SET_DOWNLOADED".equals(action)) {
                String target = intent.getStringExtra("com.mivorio.dev137436.app311241.extra.AUDIO_CACHE_FILENAME");
                if (target == null || target.length() < 1) {
                    // No filename to save
                    sendError(intent);
                    break handling;
                }

                String itemKey = intent.getStringExtra("com.mivorio.dev137436.app311241.extra.KEY");
                if (itemKey == null || itemKey.length() < 1) {
                    sendError(intent);
                    break handling;
                }

                String fullPath = intent.getStringExtra("com.mivorio.dev137436.app311241.extra.PATH");
                if (fullPath == null || fullPath.length() < 1) {
                    sendError(intent);
                    break handling;
                }

                // Load the existing cache map first
                AudioCacheMap cacheMap = new AudioCacheMap();

                // The load has its own signal so a CANCEL that arrives during the load is
                // reported.
                CancelSignal signal = new CancelSignalImpl();
                this.cancelSignal = signal;
                try {
                    cacheMap.load(this, target, signal);
                    // After a cancelled load, the entry is neither updated nor saved.
                    if (signal.isCancelled()) {
                        sendCancelled(intent);
                        this.cancelSignal = null;
                        break handling;
                    }
                    // The signal is cleared between load and save. A CANCEL arriving in that gap
                    // finds null and cancels nothing.
                    this.cancelSignal = null;
                } catch (FileNotFoundException e) {
                    // This is ok
                } catch (IOException e) {
                    e.printStackTrace();
                    sendError(intent);
                    this.cancelSignal = null;
                    break handling;
                }

                // The entry for itemKey gets its path, the downloaded flag and the DOWNLOADED
                // status before the whole map is saved.
                cacheMap.setFilePath(itemKey, fullPath);
                cacheMap.setDownloaded(itemKey, true);
                cacheMap.setStatus(itemKey, CacheItem.CacheEntry.DOWNLOADED);

                // Only save if there is a target specified
                boolean completedOk = false;
                if (target != null && target.length() > 0) {
                    signal = new CancelSignalImpl();
                    this.cancelSignal = signal;
                    try {
                        cacheMap.save(this, target, signal);

                        // On cancel, break handling skips the ERROR broadcast and leaves
                        // cancelSignal set until onDestroy cancels and clears it.
                        if (signal.isCancelled()) {
                            sendCancelled(intent);
                            break handling;
                        }
                        this.cancelSignal = null;

                        // Broadcast the save complete action
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("com.mivorio.dev137436.app311241.AudioCacheUpdater.broadcast.SAVED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        if (intent != null) {
                            broadcastIntent.putExtras(intent.getExtras());
                        }
                        localBroadcastManager.sendBroadcast(broadcastIntent);

                        // completedOk stays false only when save throws an IOException, which
                        // leads to ERROR below.
                        completedOk = true;

                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }

                if (!completedOk) {
                    sendError(intent);
                }
            } else if ("com.mivorio.dev137436.app311241.AudioCacheUpdater.action.CANCEL".equals(action)) {
            }
        }

        // Every path reaches this point, including each break handling, so foreground is always
        // dropped after a request.
        if (this.isForeground) {
            stopForeground(true);
            this.isForeground = false;
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            // From API 26 every non-null start goes foreground before the intent is queued.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                Notification note = new NotificationCompat.Builder(getApplicationContext(), channelId)
                        .setContentTitle(getString(R.string.audio_notification_saving))
                        .setContentText("")
                        .setCategory(Notification.CATEGORY_SERVICE)
                        .setSmallIcon(R.drawable.ic_save_white_24dp)
                        .setShowWhen(false)
                        .build();

                this.isForeground = true;
                startForeground(notificationId, note);
            }

            String action = intent.getAction();
            // CANCEL cancels whichever signal is current, either for the load or for the save. If
            // neither is running, it only leaves foreground and stops the service.
            if (action != null && action.equals("com.mivorio.dev137436.app311241.AudioCacheUpdater.action.CANCEL")) {
                if (this.cancelSignal != null) {
                    this.cancelSignal.cancel();
                }
                stopForeground(true);
                this.isForeground = false;
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }
}
