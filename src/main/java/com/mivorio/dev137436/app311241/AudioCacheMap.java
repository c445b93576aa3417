/*
 * Per-URI cache records (status, downloaded flag, saved position, file path) live in an
 * access-ordered LinkedHashMap capped at capacity, and every accessor of that map synchronizes on
 * this object. Setters go through obtain, which creates a missing record, evicts least recently
 * used ones via trim and reports statuses to statusListener. save and load move the whole table to
 * and from a binary file in the app's files directory, checking the cancel signal once per record.
 */
package com.mivorio.dev137436.app311241;

import android.content.Context;
import android.net.Uri;

import com.mivorio.dev137436.app311241.CacheItem.CacheEntry;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Cache records keyed by source URI: status, downloaded flag, saved play position (index) and the
 * downloaded file. Kept in least-recently-used order; persisted per file in the app's files dir.
 */
public class AudioCacheMap {
    public interface DeleteListener {
        void onDeleted(String key, String path, boolean success);
    }

    /**
     * Shared empty map with no delete listener; built when the class loads, so it takes the
     * capacity AudioCacheService reports at that moment.
     */
    static final AudioCacheMap DUMMY = new AudioCacheMap(AudioCacheService.cacheCapacity(), null);

    /**
     * Every saved file starts with MAGIC then VERSION; load rejects any file whose first two ints
     * differ, so a change to the record layout needs a new VERSION.
     */
    private static final int MAGIC = 0x41434d50;
    private static final int VERSION = 1;

    /**
     * Mutable value per key; index -1 means no saved position and an empty filePath means no file.
     */
    private static final class Record {
        CacheEntry status = CacheEntry.NONE;
        boolean cached;
        int index = -1;
        String filePath = "";
        String fileName = "";

        Record copy() {
            Record r = new Record();
            r.status = status;
            r.cached = cached;
            r.index = index;
            r.filePath = filePath;
            r.fileName = fileName;
            return r;
        }
    }

    public CacheLookup.CacheLookupListener statusListener;
    public DeleteListener deleteListener;

    private final int capacity;
    /** Access order: the eldest entry is the least recently used. */
    private final LinkedHashMap<String, Record> records = new LinkedHashMap<>(16, 0.75f, true);

    public AudioCacheMap() {
        this(AudioCacheService.cacheCapacity(), null);
    }

    public AudioCacheMap(int capacity, DeleteListener listener) {
        this.capacity = capacity;
        this.deleteListener = listener;
    }

    /** The record of key; when absent it is created, room is made for it and it is reported. */
    private Record obtain(String key, CacheEntry status) {
        Record r = records.get(key);
        if (r == null) {
            r = new Record();
            if (status != null)
                r.status = status;
            // In access order the new record goes last, and its key is passed to trim as keep, so
            // it can never evict itself even when every other record is protected.
            records.put(key, r);
            trim(key);
            // A new record is announced with its initial status; setStatus relies on this and
            // sends no second notice when the status already matches.
            notifyStatus(key, r);
        }
        return r;
    }

    private void notifyStatus(String key, Record r) {
        CacheLookup.CacheLookupListener l = statusListener;
        if (l != null)
            l.onEntry(key, r.status);
    }

    /** Evicts least recently used entries past capacity, never a queued or running download. */
    private void trim(String keep) {
        while (records.size() > capacity) {
            String victim = null;
            Record record = null;
            // Iteration runs from least to most recently used and does not itself reorder, so the
            // first unprotected entry found is the eldest; if none is found the map stays above
            // capacity.
            for (Map.Entry<String, Record> e : records.entrySet()) {
                CacheEntry s = e.getValue().status;
                if (!e.getKey().equals(keep) && s != CacheEntry.QUEUED && s != CacheEntry.DOWNLOADING) {
                    victim = e.getKey();
                    record = e.getValue();
                    break;
                }
            }
            if (victim == null)
                return;
            records.remove(victim);
            File f = new File(record.filePath);
            // The file is deleted only when a path was set and exists; deleteListener then hears
            // the result, and a record without a file is dropped silently.
            if (record.filePath.length() > 0 && f.exists()) {
                boolean ok = f.delete();
                if (deleteListener != null)
                    deleteListener.onDeleted(victim, record.filePath, ok);
            }
        }
    }

    public synchronized boolean hasEntry(String key) {
        return key != null && records.get(key) != null;
    }

    public synchronized void setStatus(String key, CacheEntry status) {
        // For a new key obtain has already stored and announced status, so the check below is
        // false; an existing key is announced only when its status really differs.
        Record r = obtain(key, status);
        if (r.status != status) {
            r.status = status;
            notifyStatus(key, r);
        }
    }

    public synchronized void setDownloaded(String key, boolean cached) {
        Record r = obtain(key, null);
        if (r.cached != cached) {
            r.cached = cached;
            notifyStatus(key, r);
        }
    }

    public synchronized void setEntry(String key, int index, CacheEntry status) {
        // Creating with status and then calling setStatus yields exactly one notice: the creation
        // notice for a new key, or the change notice for an existing one.
        obtain(key, status).index = index;
        setStatus(key, status);
    }

    public synchronized int getIndex(String key) {
        Record r = key != null ? records.get(key) : null;
        return r != null ? r.index : -1;
    }

    public synchronized void setIndex(String key, int index) {
        obtain(key, null).index = index;
    }

    public synchronized CacheEntry getEntry(String key) {
        Record r = key != null ? records.get(key) : null;
        return r != null ? r.status : CacheEntry.NONE;
    }

    public synchronized boolean isCached(String key) {
        Record r = key != null ? records.get(key) : null;
        return r != null && r.cached;
    }

    public synchronized CacheItem getCacheItem(String key) {
        Record r = key != null ? records.get(key) : null;
        CacheItem item = CacheItem.empty();
        if (r != null) {
            item.cached = r.cached;
            item.fileName = r.fileName;
            item.status = r.status;
        }
        return item;
    }

    public String getCachePath() {
        File dir = NetworkState.cacheDir();
        return dir != null ? dir.getPath() : "";
    }

    public String createFilePath(String uri) {
        String ext = ".mp3";
        String segment = Uri.parse(uri).getLastPathSegment();
        if (segment != null && segment.matches(".*\\.[A-Za-z0-9]{1,5}"))
            ext = segment.substring(segment.lastIndexOf('.'));
        return getCachePath() + "/" + hash(uri) + ext;
    }

    private static String hash(String s) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-1").digest(s.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest)
                sb.append(String.format("%02x", b & 0xff));
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            return Integer.toHexString(s.hashCode());
        }
    }

    public synchronized void setFilePath(String key, String path) {
        Record r = obtain(key, null);
        r.filePath = path != null ? path : "";
        r.fileName = AudioCacheService.getFileName(r.filePath);
    }

    public synchronized String getFilePath(String key) {
        Record r = key != null ? records.get(key) : null;
        return r != null ? r.filePath : "";
    }

    public synchronized String getTempPath(String key) {
        String path = getFilePath(key);
        return path.length() > 0 ? path + ".part" : "";
    }

    private synchronized List<Map.Entry<String, Record>> snapshot() {
        List<Map.Entry<String, Record>> list = new ArrayList<>(records.size());
        for (Map.Entry<String, Record> e : records.entrySet())
            list.add(new AbstractMap.SimpleEntry<>(e.getKey(), e.getValue().copy()));
        return list;
    }

    /** Copies every record of other in; where both have a key, other's record wins. */
    public void mergeFrom(AudioCacheMap other) {
        if (other == null || other == this)
            return;
        // The snapshot takes and releases other's lock before this one is taken, so the two locks
        // are never held together and two maps merging into each other cannot deadlock.
        List<Map.Entry<String, Record>> list = other.snapshot();
        synchronized (this) {
            for (Map.Entry<String, Record> e : list)
                records.put(e.getKey(), e.getValue());
            // Merged records were put last, so capacity is enforced by evicting this map's older
            // records first; no key is protected.
            trim(null);
        }
    }

    public void save(Context context, String filename, CancelSignal cancel) throws IOException {
        List<Map.Entry<String, Record>> list = snapshot();
        File target = context.getFileStreamPath(filename);
        // Written to a .tmp sibling and renamed over the target at the end, so the target keeps
        // its previous content until a full write succeeds.
        File tmp = context.getFileStreamPath(filename + ".tmp");
        boolean cancelled = false;
        try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(tmp)))) {
            out.writeInt(MAGIC);
            out.writeInt(VERSION);
            // The count is written up front; a cancel that cuts the loop short leaves fewer
            // records than announced, which is why that temp file is deleted rather than renamed.
            out.writeInt(list.size());
            for (Map.Entry<String, Record> e : list) {
                if (cancel != null && cancel.isCancelled()) {
                    cancelled = true;
                    break;
                }
                Record r = e.getValue();
                out.writeUTF(e.getKey());
                out.writeUTF(r.status.name());
                out.writeBoolean(r.cached);
                out.writeInt(r.index);
                out.writeUTF(r.filePath);
            }
        }
        if (cancelled || (cancel != null && cancel.isCancelled())) {
            tmp.delete();
            return;
        }
        if (!tmp.renameTo(target)) {
            tmp.delete();
            throw new IOException("Cannot write " + target);
        }
    }

    public void load(Context context, String filename, CancelSignal cancel) throws IOException {
        File file = context.getFileStreamPath(filename);
        if (!file.isFile())
            throw new FileNotFoundException(file.getPath());
        // Records are gathered apart and swapped in only at the end, so a failed or cancelled read
        // leaves the current contents unchanged.
        LinkedHashMap<String, Record> loaded = new LinkedHashMap<>();
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(file)))) {
            if (in.readInt() != MAGIC || in.readInt() != VERSION)
                throw new IOException("Unknown cache file format: " + filename);
            int count = in.readInt();
            for (int i = 0; i < count; i++) {
                // Returns normally; the caller must check the signal to tell this from a completed
                // load.
                if (cancel != null && cancel.isCancelled())
                    return;
                String key = in.readUTF();
                Record r = new Record();
                try {
                    r.status = CacheEntry.valueOf(in.readUTF());
                } catch (IllegalArgumentException e) {
                    throw new IOException("Bad cache entry in " + filename, e);
                }
                r.cached = in.readBoolean();
                r.index = in.readInt();
                r.filePath = in.readUTF();
                r.fileName = AudioCacheService.getFileName(r.filePath);
                loaded.put(key, r);
            }
        }
        // The file lists records eldest first, as snapshot wrote them, so access order is
        // restored; listeners are not told and capacity waits for the next trim.
        synchronized (this) {
            records.clear();
            records.putAll(loaded);
        }
    }
}
