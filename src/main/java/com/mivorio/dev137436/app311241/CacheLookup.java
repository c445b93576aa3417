package com.mivorio.dev137436.app311241;

/** Interface to search in a cache
 *
 */
public interface CacheLookup {
    /**
     * Receives an entry's status together with its key.
     */
    interface CacheLookupListener {
        void onEntry(String key, CacheItem.CacheEntry entry);
    }
    CacheItem.CacheEntry getEntry(String key);
    int getIndex(String key);
}
