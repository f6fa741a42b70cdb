package com.selvolin.dev1;

/**
 * One URI tracked by an AudioCacheMap.
 */
public class CacheItem {

    /**
     * READY is the initial status; the others are set as the item is queued and downloaded.
     */
    public enum CacheStatus {
        READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR
    }

    int size;
    boolean downloaded;
    CacheStatus status = CacheStatus.READY;
    /**
     * An empty string means the item has no temp file.
     */
    String tempPath = "";

    /**
     * The item of a URI that is not tracked: not downloaded, READY, no temp path.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
