package com.selvolin.dev1;

/**
 * Told by an AudioCacheMap when the status of one of its items changes.
 */
public interface StatusListener {
    /**
     * Receives the item's new status only; the previous one is not passed.
     */
    void onStatusChange(String key, CacheItem.CacheStatus status);
}
