/*
 * Declares the operations that a client bound to the cache service can call. Most take the source
 * URI of an audio file as the key of its cache item, while setCurrentFile and mergeAndDelete take
 * the name of a cache file and getCacheDirectory takes nothing. Item state is read through
 * getItem, isDownloaded and isTracked, and changed through the setItem methods.
 */
package com.selvolin.dev1;

import android.app.PendingIntent;

/**
 * The public binder functions of AudioCacheService, as a bound client sees them through
 * ServiceBinder.getService().
 */
public interface AudioCacheApi {

    boolean download(String fromUri);

    boolean startDownload(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);

    void cancelDownload(String fromUri);

    boolean deleteCached(String fromUri);

    void setCurrentFile(String fileName);

    void mergeAndDelete(String fileName);

    String getCacheDirectory();

    String getFilePath(String fromUri);

    String getTempPath(String fromUri);

    boolean isDownloaded(String fromUri);

    boolean isTracked(String fromUri);

    CacheItem getItem(String fromUri);

    void setItemDownloaded(String fromUri, boolean downloaded);

    void setItemStatus(String fromUri, CacheItem.CacheStatus newStatus);

    void setItemSize(String key, int size);

    void setItemProgressStatus(String fromUri, int newSize, CacheItem.CacheStatus status);
}
