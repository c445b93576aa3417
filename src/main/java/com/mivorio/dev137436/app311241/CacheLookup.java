package com.mivorio.dev137436.app311241;

/** Interface to search in a cache
 *
 */
public interface CacheLookup {
    /**
     * Receives an entry together with the name of its cache.
     */
    interface CacheLookupListener {
        void onEntry(String cacheName, CacheItem.CacheEntry entry);
    }
    CacheItem.CacheEntry getEntry(String key);
    int getIndex(String key);
}
