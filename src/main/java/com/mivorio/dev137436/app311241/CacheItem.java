/*
 * Holds the cache state of one audio file and maps each status to a user-visible label read from
 * string resources; empty() gives the state of a file that has no record.
 */
package com.mivorio.dev137436.app311241;

import android.content.Context;

/**
 * Snapshot of one audio cache record: whether the file is downloaded, its name inside the cache
 * directory and its status.
 */
public final class CacheItem {
    /** Names travel as text and are persisted: never rename. */
    public enum CacheEntry {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, STREAMING, PLAYING, PAUSED, STOPPED;

        /**
         * NONE, READY and STOPPED fall to the default and give an empty label, which
         * EpisodeAdapter's append skips, so these statuses add nothing to a row.
         */
        public CharSequence getLabel(Context context) {
            switch (this) {
                case QUEUED: return context.getString(R.string.status_queued);
                case DOWNLOADING: return context.getString(R.string.status_downloading);
                case DOWNLOADED: return context.getString(R.string.status_downloaded);
                case CANCELLED: return context.getString(R.string.status_cancelled);
                case ERROR: return context.getString(R.string.status_error);
                case STREAMING: return context.getString(R.string.status_streaming);
                case PLAYING: return context.getString(R.string.status_playing);
                case PAUSED: return context.getString(R.string.status_paused);
                default: return "";
            }
        }
    }

    public boolean cached;
    public String fileName;
    public CacheEntry status;

    /**
     * Used where no record exists: not cached, a blank file name and status NONE, so callers can
     * read the fields without null checks.
     */
    static CacheItem empty() {
        CacheItem item = new CacheItem();
        item.cached = false;
        item.fileName = "";
        item.status = CacheEntry.NONE;
        return item;
    }
}
