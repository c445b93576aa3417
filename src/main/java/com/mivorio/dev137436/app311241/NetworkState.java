/*
 * Static helpers answer connectivity and cache-directory questions from one application Context
 * stored by init. Until init runs, activeNetwork and cacheDir return null, so isAvailable, isWifi
 * and isCacheAllowed report false. canDownload adds an unmetered check on top of isAvailable.
 */
package com.mivorio.dev137436.app311241;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;

import java.io.File;

/**
 * Network and storage queries of the app. Holds the application Context that the queries need;
 * the app's activities and services hand it over in onCreate.
 */
public final class NetworkState {
    private static Context appContext;

    private NetworkState() {
    }

    static void init(Context context) {
        // Stores the application context rather than the caller, so a destroyed activity is not
        // kept alive by this field.
        appContext = context.getApplicationContext();
    }

    static Context context() {
        return appContext;
    }

    private static NetworkInfo activeNetwork() {
        if (appContext == null)
            return null;
        ConnectivityManager cm = (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm != null ? cm.getActiveNetworkInfo() : null;
    }

    static boolean isAvailable() {
        NetworkInfo info = activeNetwork();
        return info != null && info.isConnected();
    }

    static boolean canDownload() {
        if (!isAvailable())
            return false;
        ConnectivityManager cm = (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Metered networks, typically mobile data, count as not downloadable.
        return !cm.isActiveNetworkMetered();
    }

    static boolean isWifi() {
        NetworkInfo info = activeNetwork();
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    /** The audio cache directory: on external storage when it is mounted, else in the files dir. */
    static File cacheDir() {
        if (appContext == null)
            return null;
        // getExternalFilesDir can return null even when storage is mounted, so the files dir is
        // the fallback in both cases.
        File base = isExternalStorageAvailable() ? appContext.getExternalFilesDir(null) : null;
        return new File(base != null ? base : appContext.getFilesDir(), "audio_cache");
    }

    static boolean isCacheAllowed() {
        File dir = cacheDir();
        // Creates the directory on first use; returns false when it cannot be made or written.
        return dir != null && (dir.isDirectory() || dir.mkdirs()) && dir.canWrite();
    }

    static boolean isExternalStorageAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
