/*
 * Service that queues download requests as jobs on a single worker thread, so downloads run in
 * arrival order. onStartCommand adds a job to the shared list, or cancels matching jobs on a
 * CANCEL request; each job removes itself when done and posts an idle check to the main thread,
 * which stops the service once the list is empty. A download follows redirects by hand, rejects
 * listed content types, streams to a ".part" file beside the target and renames it into place only
 * when complete. Broadcasts carry the request's extras: DOWNLOADING, throttled PROGRESS, then
 * DOWNLOADED, ERROR or CANCELLED.
 */
package com.mivorio.dev137436.app311241;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Downloads files one at a time on a worker thread. Each step is reported as a local broadcast
 * that carries all extras of the request; the CANCEL action stops a queued or running download.
 */
public class FileDownloader extends Service {
    /**
     * Holds the jobs that are queued or running; it is guarded by its own lock, since the worker
     * and main threads both change it.
     */
    private final List<Job> jobs = new ArrayList<>();
    private ExecutorService worker;
    private Handler mainHandler;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Passed to stopSelf, which stops the service only if no newer start request has come in.
     */
    private int lastStartId;

    private final class Job implements Runnable {
        final Intent request;
        final String fromUri;
        final String cacheFile;
        /**
         * Volatile: it is set on the main thread and read by the worker between reads.
         */
        volatile boolean cancelled;
        /**
         * Set by the worker for each connection attempt, so cancel() can close the current one.
         */
        volatile HttpURLConnection connection;

        Job(Intent request) {
            this.request = request;
            fromUri = request.getStringExtra("com.mivorio.dev137436.app311241.extra.FROM_URI");
            cacheFile = request.getStringExtra("com.mivorio.dev137436.app311241.extra.AUDIO_CACHE_FILENAME");
        }

        void cancel() {
            cancelled = true;
            // Closing the connection ends a blocked read; done off the main thread.
            final HttpURLConnection c = connection;
            if (c != null)
                new Thread(c::disconnect).start();
        }

        @Override
        public void run() {
            try {
                download(this);
            } finally {
                // The job is removed even when download throws, so a failed job never keeps the
                // service alive.
                synchronized (jobs) {
                    jobs.remove(this);
                }
                // stopIfIdle then runs on the main thread, like onStartCommand.
                mainHandler.post(FileDownloader.this::stopIfIdle);
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        NetworkState.init(this);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        mainHandler = new Handler(Looper.getMainLooper());
        worker = Executors.newSingleThreadExecutor();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        lastStartId = startId;
        if (intent != null) {
            if ("com.mivorio.dev137436.app311241.FileDownloader.action.CANCEL".equals(intent.getAction())) {
                String fromUri = intent.getStringExtra("com.mivorio.dev137436.app311241.extra.FROM_URI");
                String cacheFile = intent.getStringExtra("com.mivorio.dev137436.app311241.extra.AUDIO_CACHE_FILENAME");
                synchronized (jobs) {
                    for (Job job : jobs) {
                        // A job matches when both the source and the cache file name agree, with
                        // two null cache names counting as equal; a cancel with no source matches
                        // nothing.
                        if (job.fromUri != null && job.fromUri.equals(fromUri)
                                && (cacheFile == null ? job.cacheFile == null : cacheFile.equals(job.cacheFile)))
                            job.cancel();
                    }
                }
            } else {
                Job job = new Job(intent);
                synchronized (jobs) {
                    jobs.add(job);
                }
                // The executor has one thread, so a new job waits behind any running one.
                worker.execute(job);
            }
        }
        // After a CANCEL or a null intent with no jobs left, this stops the idle service at once;
        // after a new job the list is non-empty, so the service stays.
        stopIfIdle();
        // The service is not restarted after being killed, so lost jobs are not redelivered.
        return START_NOT_STICKY;
    }

    private void stopIfIdle() {
        synchronized (jobs) {
            if (jobs.isEmpty())
                stopSelf(lastStartId);
        }
    }

    @Override
    public void onDestroy() {
        synchronized (jobs) {
            for (Job job : jobs)
                job.cancel();
        }
        // shutdown still lets queued jobs run, but each one is already cancelled, so it only
        // broadcasts CANCELLED and returns.
        worker.shutdown();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private Intent result(String action, Intent request) {
        Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Copying all request extras lets a receiver tell which request a broadcast belongs to.
        if (request.getExtras() != null)
            intent.putExtras(request.getExtras());
        return intent;
    }

    private void download(Job job) {
        Intent request = job.request;
        // Cancelled while still queued: the cancel is reported without touching the network or the
        // file.
        if (job.cancelled) {
            localBroadcastManager.sendBroadcast(result("com.mivorio.dev137436.app311241.FileDownloader.broadcast.CANCELLED", request));
            return;
        }
        String toPath = request.getStringExtra("com.mivorio.dev137436.app311241.extra.TO_PATH");
        // Data goes to a sibling ".part" file, so the target path never holds a partial download.
        File part = new File(toPath + ".part");
        HttpURLConnection conn = null;
        try {
            // Thrown inside the try, so a missing source or target is reported as ERROR.
            if (job.fromUri == null || job.fromUri.length() == 0 || toPath == null || toPath.length() == 0)
                throw new IOException("No source or destination");
            localBroadcastManager.sendBroadcast(result("com.mivorio.dev137436.app311241.FileDownloader.broadcast.DOWNLOADING", request));
            URL url = new URL(job.fromUri);
            // Redirects are followed here, so that http <-> https ones are followed too.
            for (int redirects = 0; ; redirects++) {
                conn = (HttpURLConnection) url.openConnection();
                job.connection = conn;
                // Automatic following is off; the loop handles each 3xx itself.
                conn.setInstanceFollowRedirects(false);
                conn.setConnectTimeout(15000);
                conn.setReadTimeout(30000);
                String accept = request.getStringExtra("com.mivorio.dev137436.app311241.extra.ACCEPT_HEADER");
                if (accept != null)
                    conn.setRequestProperty("Accept", accept);
                int code = conn.getResponseCode();
                String location = conn.getHeaderField("Location");
                // Up to 10 redirects are followed; an 11th redirect, or a 3xx with no Location,
                // fails the status check below as an HTTP error.
                if (code >= 300 && code < 400 && location != null && redirects < 10) {
                    // Location is resolved against the current URL, so relative redirects work.
                    url = new URL(url, location);
                    // Each redirect's connection is closed before the next attempt, and
                    // job.connection is then replaced.
                    conn.disconnect();
                    continue;
                }
                if (code < 200 || code >= 300)
                    throw new IOException("HTTP " + code + " " + conn.getResponseMessage());
                break;
            }
            String type = conn.getContentType();
            ArrayList<String> unacceptable = request.getStringArrayListExtra("com.mivorio.dev137436.app311241.extra.UNACCEPTABLE_MIME_TYPES");
            if (type != null && unacceptable != null) {
                // Parameters are cut and case is folded: "text/html; charset=utf-8" becomes
                // "text/html".
                String mime = type.split(";")[0].trim().toLowerCase(Locale.US);
                for (String bad : unacceptable)
                    if (mime.equalsIgnoreCase(bad))
                        throw new IOException("Unacceptable content type " + mime + " from " + url);
            }
            // An unknown length (-1) becomes 0, which receivers get as TOTAL_BYTES.
            long total = Math.max(0, conn.getContentLengthLong());
            File dir = part.getParentFile();
            // Creates missing parent directories of the target; if this fails, opening the part
            // file throws and the download is reported as ERROR.
            if (dir != null)
                dir.mkdirs();
            long done = 0, reported = 0;
            try (InputStream in = conn.getInputStream(); OutputStream out = new FileOutputStream(part)) {
                byte[] buffer = new byte[16384];
                int n;
                // The flag is checked before each read; a cancel during a blocked read ends it
                // through the disconnect, which throws here.
                while (!job.cancelled && (n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                    done += n;
                    long now = System.currentTimeMillis();
                    // Because reported starts at 0, the first chunk is always reported, and after
                    // that at most one PROGRESS is sent every 250 ms; for example, chunks 100, 200
                    // and 400 ms after the first report produce one more report, at 400 ms.
                    if (now - reported >= 250) {
                        reported = now;
                        Intent progress = result("com.mivorio.dev137436.app311241.FileDownloader.broadcast.PROGRESS", request);
                        progress.putExtra("com.mivorio.dev137436.app311241.extra.PROGRESS_BYTES", done);
                        progress.putExtra("com.mivorio.dev137436.app311241.extra.TOTAL_BYTES", total);
                        localBroadcastManager.sendBroadcast(progress);
                    }
                }
            }
            // A cancel that ended the loop without an exception still goes to the catch, which
            // deletes the part file.
            if (job.cancelled)
                throw new IOException("Cancelled");
            File dest = new File(toPath);
            // Removes an older copy so the rename does not depend on replacing an existing file.
            dest.delete();
            if (!part.renameTo(dest))
                throw new IOException("Cannot write " + toPath);
            localBroadcastManager.sendBroadcast(result("com.mivorio.dev137436.app311241.FileDownloader.broadcast.DOWNLOADED", request));
        } catch (IOException | RuntimeException e) {
            // Any failure or cancel leaves no ".part" file behind.
            part.delete();
            // Checked again here because closing the connection on cancel surfaces as an
            // IOException, which must be reported as CANCELLED, not ERROR.
            if (job.cancelled) {
                localBroadcastManager.sendBroadcast(result("com.mivorio.dev137436.app311241.FileDownloader.broadcast.CANCELLED", request));
            } else {
                Intent error = result("com.mivorio.dev137436.app311241.FileDownloader.broadcast.ERROR", request);
                // Falls back to toString for exceptions that carry no message.
                error.putExtra("com.mivorio.dev137436.app311241.extra.ERROR_MESSAGE", e.getMessage() != null ? e.getMessage() : e.toString());
                localBroadcastManager.sendBroadcast(error);
            }
        } finally {
            // Closes the last connection, also on failure; the redirect connections were closed in
            // the loop.
            if (conn != null)
                conn.disconnect();
        }
    }
}
