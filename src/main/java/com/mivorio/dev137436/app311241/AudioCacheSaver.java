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

import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class AudioCacheSaver extends IntentService {

    /**
     * The Saver and Updater use the same channel id and notification id, so they share one channel
     * and one ongoing notification slot.
     */
    private static String channelId = "audio_cache";
    private static int notificationId = R.id.audio_cache_save_notification;

    private boolean isForeground;
    private LocalBroadcastManager localBroadcastManager;
    private CancelSignal cancelSignal;


    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Every result broadcast goes through this instance, so it must be set before any request
        // is handled.
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);

        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist only from API 26. That matches the API level at which
        // onStartCommand goes foreground.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(channelId, getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            // Low importance, hidden on the lock screen, with no badge, lights or vibration, so
            // the saving notice stays quiet.
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
    }

    @Override
    public void onDestroy() {
        // A save may still be running when the service is destroyed. Cancelling its signal makes the
        // isCancelled() check in onHandleIntent report CANCELLED.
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

        // If this extra is missing or empty, or there is no cache map for it, the request ends
        // with the ERROR broadcast.
        String target = intent.getStringExtra("com.mivorio.dev137436.app311241.extra.FILENAME");

        AudioCacheMap cacheMap = AudioCacheService.getCacheMap(target);

        boolean completedOk = false;

        if (cacheMap != null && target != null && target.length() > 0) {
            // Each request gets a new signal. CANCEL in onStartCommand and onDestroy act on
            // whichever signal is current.
            CancelSignal signal = new CancelSignalImpl();
            this.cancelSignal = signal;

            try {
                cacheMap.save(this, target, signal);

                // save returned normally, but a cancelled signal means the result is reported as
                // CANCELLED instead of SAVED.
                if (signal.isCancelled()) {
                    // Broadcast the cancelled action
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.mivorio.dev137436.app311241.AudioCacheSaver.broadcast.CANCELLED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    if (intent != null) {
                        // The request extras are copied into the broadcast so receivers can match
                        // the result to the file they asked for.
                        broadcastIntent.putExtras(intent.getExtras());
                    }
                    localBroadcastManager.sendBroadcast(broadcastIntent);
                } else {
                    // Broadcast the save complete action
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.mivorio.dev137436.app311241.AudioCacheSaver.broadcast.SAVED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    if (intent != null) {
                        broadcastIntent.putExtras(intent.getExtras());
                    }
                    localBroadcastManager.sendBroadcast(broadcastIntent);
                }

                // This is set for both CANCELLED and SAVED, so ERROR is sent only for invalid
                // input or an IOException from save.
                completedOk = true;

            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        if (!completedOk) {
            // Broadcast the error action
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction("com.mivorio.dev137436.app311241.AudioCacheSaver.broadcast.ERROR");
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            if (intent != null) {
                broadcastIntent.putExtras(intent.getExtras());
            }
            localBroadcastManager.sendBroadcast(broadcastIntent);
        }

        // Foreground is dropped after each request. The next onStartCommand on API 26+ enters it
        // again.
        if (this.isForeground) {
            stopForeground(true);
            this.isForeground = false;
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            // From API 26 every non-null start goes foreground on the main thread, before the
            // intent reaches the worker.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                Notification note = new NotificationCompat.Builder(getApplicationContext(), channelId)
                        .setContentTitle(getString(R.string.audio_notification_saving))
                        .setContentText("")
                        .setCategory(Notification.CATEGORY_SERVICE)
                        .setSmallIcon(R.drawable.ic_save_white_24dp)
                        .setShowWhen(false)
                        .build();

                this.isForeground = true;
                startForeground(AudioCacheSaver.notificationId, note);
            }

            String action = intent.getAction();
            // CANCEL cancels the current signal, leaves foreground and stops the service. The
            // intent is still passed to super below.
            if (action != null && action.equals("com.mivorio.dev137436.app311241.AudioCacheSaver.action.CANCEL")) {
                if (this.cancelSignal != null) {
                    this.cancelSignal.cancel();
                }
                stopForeground(true);
                this.isForeground = false;
                stopSelf();
            }
        }

        // IntentService queues the intent here for onHandleIntent on its worker thread.
        return super.onStartCommand(intent, flags, startId);
    }
}
