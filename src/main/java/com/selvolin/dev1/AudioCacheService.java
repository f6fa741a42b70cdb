/*
 * Keeps an in-memory cache of audio downloads for the active cache file and drives helper services
 * that download files, save and load caches, and record downloads into other cache files. Callers
 * bind or send start intents to choose a current file and to request downloads and deletes. Four
 * inner receivers take the helpers' local broadcasts, update currentCache and relay the results
 * under this service's own broadcast actions. Caches are registered by file name in a static map
 * shared by every instance in the process. A foreground notification is raised for each started
 * download and dropped once foregroundCount falls to zero, at which point pending changes are
 * saved. One save and one load are tracked at a time by file name, and a change timestamp compared
 * with the last confirmed save decides whether a save is needed.
 */
package com.selvolin.dev1;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Suppresses the IDE hint about the explicit type arguments written in the ArrayList, ArraySet,
 * ConcurrentHashMap and ServiceBinder constructions below.
 */
@SuppressWarnings("Convert2Diamond")
public class AudioCacheService extends Service implements AudioCacheApi {

    /**
     * Channel id used both when onCreate creates the channel on Android O and later and when
     * getNotificationBuilder builds the download notification, so the two must stay equal.
     */
    public static final String AUDIO_MANAGER_NOTIFICATION_CHANNEL = "audio_cache";

    /**
     * Maps cache file names to their caches; it stays null until the first registerCache call, and
     * since a ConcurrentHashMap rejects null values, a null cache is removed rather than stored.
     */
    private static Map<String, AudioCacheMap> audioCaches;
    /**
     * Capacity handed to each AudioCacheMap this service constructs, in the field initializer, in
     * activateFile and in onCreate.
     */
    private static final int CACHE_CAPACITY = 1024;

    /**
     * Package-level access to the capacity for other classes in this package.
     */
    static int getCacheCapacity() {
        return CACHE_CAPACITY;
    }

    /**
     * An empty name means no file has been chosen yet; setCurrentFile then merges the unnamed
     * cache's items into the first file it activates.
     */
    private String currentFileName = "";

    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * URIs whose end event this service counts down from foregroundCount; the set is reset to null
     * whenever its last entry is removed, so null and empty mean the same thing to isPending.
     */
    private Set<String> pendingDownloads;
    /**
     * Number of outstanding counted downloads; each end event lowers it, and it is clamped to zero
     * before the foreground state is dropped.
     */
    private int foregroundCount;
    private FileDownloaderReceiver fileDownloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    /**
     * Name of the file whose save is in flight, or empty when none; only saver results for this
     * exact name are acted on.
     */
    private String savingFileName;
    /**
     * Wall-clock start of the running save; SAVED copies it into lastSavedTime rather than the
     * finish time.
     */
    private long savingStartTime;
    private AudioCacheLoaderReceiver loaderReceiver;
    /**
     * Name of the file whose load is in flight, or empty; startLoader skips a request for this
     * same name.
     */
    private String loadingFileName;
    /**
     * A load to start once the running save ends; it is cleared as soon as that load is started.
     */
    private String pendingLoadFileName = "";
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Shared by every cache this service attaches it to, so a delete performed inside a cache
     * turns into a DELETED broadcast on success or an ERROR broadcast naming the file path on
     * failure.
     */
    private AudioCacheMap.CacheDeleteListener deleteListener = new AudioCacheMap.CacheDeleteListener() {
        @Override
        public void onDeleted(String fromUri, String filePath, boolean success) {
            if (success) {
                broadcastDeleted(fromUri, filePath);
            } else {
                // The URI goes in the FILE extra and the formatted resource message, which
                // includes the file path, in ERROR_MESSAGE.
                broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, filePath));
            }
        }
    };

    /**
     * Starts with no status listener; onCreate attaches one before any caller can use the cache.
     */
    private AudioCacheMap currentCache = new AudioCacheMap(CACHE_CAPACITY, deleteListener);

    /**
     * Each status change stamps lastChangeTime, which is what makes hasUnsavedChanges true and
     * lets the next saveIfChanged start a save.
     */
    private StatusListener statusListener = new StatusListener() {
        @Override
        public void onStatusChange(String fileName, CacheItem.CacheStatus status) {
            lastChangeTime = System.currentTimeMillis();
            Intent i = new Intent();
            // Broadcasts the status as its enum name and the affected key under FILE.
            i.setAction("com.selvolin.dev1.AudioCache.broadcast.STATUS_CHANGE");
            i.addCategory(Intent.CATEGORY_DEFAULT);
            i.putExtra("com.selvolin.dev1.extra.STATUS", status.name());
            i.putExtra("com.selvolin.dev1.extra.FILE", fileName);
            localBroadcastManager.sendBroadcast(i);
            // The extra listener is only called when one has been set.
            if (listener != null) {
                listener.onStatusChange(fileName, status);
            }
        }
    };

    /**
     * Preference keys are this prefix plus a cache file name, so "notfound_" followed by the name
     * marks a file that mergeAndDelete should no longer try.
     */
    private static final String PREF_NOT_FOUND_PREFIX ="notfound_";

    /**
     * Records that a cache file was merged away or not found, so mergeAndDelete returns early for
     * it later; null or empty names are ignored, and apply writes the preference asynchronously.
     */
    private static void markNotFound(Context context, String fileName) {
        if (fileName != null && fileName.length() > 0) {
            SharedPreferences sp = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (sp != null) {
                SharedPreferences.Editor e = sp.edit();
                if (e != null) {
                    e.putBoolean(PREF_NOT_FOUND_PREFIX + fileName, true);
                    e.apply();
                }
            }
        }
    }

    /**
     * Returns null for a null or empty name and before any cache has been registered, so callers
     * must handle null.
     */
    public static AudioCacheMap getCache(String fileName) {
        if (fileName==null || fileName.length()<=0 || audioCaches==null) {
            return null;
        }
        return audioCaches.get(fileName);
    }

    /**
     * Registers or, with a null cache, unregisters a cache by file name; an empty name is ignored,
     * and the map is created on first use.
     */
    public static void registerCache(String fileName, AudioCacheMap cache) {
        if (fileName==null || fileName.length()<=0) {
            return;
        }
        if (audioCaches==null) {
            audioCaches = new ConcurrentHashMap<String, AudioCacheMap>();
        }
        if (audioCaches==null) {
            return;
        }
        if (cache!=null) {
            audioCaches.put(fileName, cache);
        } else {
            audioCaches.remove(fileName);
        }
    }

    /**
     * Starts the saver for a file unless it is already the one being saved; only one name is
     * tracked, so starting a save for another file replaces savingFileName and the earlier save's
     * result no longer matches.
     */
    private void startSaver(String fileName, AudioCacheMap cache) {
        if (fileName==null || fileName.length()<=0 || cache==null || fileName.equals(savingFileName)) {
            return;
        }
        Intent i = new Intent(this, AudioCacheSaver.class);
        // The cache is registered under the file name before the saver starts, so the static map
        // holds it under that name by the time the saver runs.
        registerCache(fileName, cache);
        i.putExtra("com.selvolin.dev1.extra.FILENAME", fileName);
        savingFileName = fileName;
        // Example: a change at 1000 ms, a save started at 2000 ms and another change at 2500 ms
        // leave lastSavedTime at 2000 after SAVED, so 2500 > 2000 still reports unsaved changes.
        savingStartTime = System.currentTimeMillis();
        // ContextCompat uses startForegroundService on Android O and later and plain startService
        // before that.
        ContextCompat.startForegroundService(this, i);
    }

    /**
     * Starts the loader for a file unless that file is already loading; a load that had been
     * queued for the same name is marked as started.
     */
    final void startLoader(String fileName) {
        if (fileName==null || fileName.length()<=0 || fileName.equals(loadingFileName)) {
            return;
        }
        Intent i = new Intent(this, AudioCacheLoader.class);
        i.putExtra("com.selvolin.dev1.extra.FILENAME", fileName);
        loadingFileName = fileName;
        // The loader is started as an ordinary service, unlike the saver and updater.
        startService(i);
        if (fileName.equals(pendingLoadFileName)) {
            pendingLoadFileName = "";
        }
    }

    /**
     * Set only from savingStartTime on a matching SAVED; compared with lastChangeTime by
     * hasUnsavedChanges.
     */
    private long lastSavedTime;
    /**
     * Stamped by status changes and by completed loads and merges.
     */
    private long lastChangeTime;
    private StatusListener listener;

    /**
     * Makes fileName the current file: with no registered cache it creates and registers a new
     * one, optionally carrying the previous items, and starts a load; with a registered cache it
     * reuses that object and, when merging, folds the old current cache into it.
     */
    private void activateFile(String fileName, boolean merge) {
        AudioCacheMap cache = getCache(fileName);
        if (cache==null) {
            AudioCacheMap previous = currentCache;
            currentCache = new AudioCacheMap(CACHE_CAPACITY, deleteListener);
            // The new cache gets the status listener here because it bypasses onCreate, where the
            // initial cache receives it.
            currentCache.statusListener = statusListener;
            // The fresh cache keeps the previous items, so LOADED folds them into the loaded one.
            if (merge && previous != null) {
                currentCache.merge(previous);
            }
            // Registered before the loader starts, so a later LOADED for this name finds this
            // cache in the map.
            registerCache(fileName, currentCache);
            startLoader(fileName);
        } else {
            // Attaching both listeners here makes a cache taken from the map report status changes
            // and deletes through this service.
            cache.deleteListener = deleteListener;
            cache.statusListener = statusListener;
            if (merge) {
                // Merging a cache with itself is skipped by the identity check.
                if (currentCache != null && cache != currentCache) {
                    cache.merge(currentCache);
                }
            }
            currentCache = cache;
        }
        // The name changes only after currentCache has switched, so the pair always refers to the
        // same file when this method returns.
        currentFileName = fileName;
    }

    /**
     * Saves the current file only when changes are newer than the last confirmed save; with no
     * current file name, startSaver returns without doing anything.
     */
    private void saveIfChanged() {
        if (!hasUnsavedChanges()) {
            return;
        }
        startSaver(currentFileName, currentCache);
    }

    /**
     * Tells listeners that a requested URI is already downloaded and where its file lives.
     */
    private void broadcastAlreadyInCache(String fromUri, String toPath) {
        Intent i = new Intent();
        i.setAction("com.selvolin.dev1.AudioCache.broadcast.ALREADY_IN_CACHE");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.selvolin.dev1.extra.FROM_URI", fromUri);
        i.putExtra("com.selvolin.dev1.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(i);
    }

    /**
     * Both times are wall-clock milliseconds. lastSavedTime is set only when the saver confirms
     * SAVED for the file that was being saved, to the time that save started.
     */
    private boolean hasUnsavedChanges() {
        return lastChangeTime > lastSavedTime;
    }

    /**
     * Builds the notification builder once and reuses it, so content text and progress set by one
     * caller carry over to the next build until they are overwritten.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), AUDIO_MANAGER_NOTIFICATION_CHANNEL)
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * The set is created on first use; an ArraySet keeps one entry per URI, so adding a URI twice
     * leaves a single entry.
     */
    private void addPendingDownload(String fromUri) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<String>();
        }
        pendingDownloads.add(fromUri);
    }

    /**
     * Each call counts one download; startForeground reuses the same notification id, so repeated
     * calls replace the shown notification instead of adding another.
     */
    private void startForegroundNotification(Notification n) {
        foregroundCount++;
        startForeground(R.id.audio_download_notification, n);
    }

    /**
     * Saves the in-memory current cache when fileName is current, otherwise the cache registered
     * for that name; a null cache makes startSaver return without saving.
     */
    private void saveCache(String fileName) {
        startSaver(fileName, currentFileName.equals(fileName) ? currentCache : getCache(fileName));
    }

    ///// RECEIVERS /////

    public class FileDownloaderReceiver extends BroadcastReceiver {
        /**
         * Handles the downloader's five broadcasts; each event is acted on only when it belongs to
         * the current file or its URI is tracked in currentCache, and statuses are always written
         * to currentCache.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // The file name was attached when the download or cancel was requested, so it matches
            // only while that file is still current.
            String fileName = intent.getStringExtra("com.selvolin.dev1.extra.AUDIO_CACHE_FILENAME");
            boolean isCurrentFile = (fileName != null && fileName.equals(currentFileName));
            if ("com.selvolin.dev1.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.selvolin.dev1.extra.FROM_URI");
                if (fromUri == null || fromUri.length() <= 0) {
                    return;
                }
                // A download for another file whose URI this cache does not hold is ignored
                // entirely.
                if (!isCurrentFile && !currentCache.contains(fromUri)) {
                    return;
                }
                String toPath = intent.getStringExtra("com.selvolin.dev1.extra.TO_PATH");
                // The status goes into currentCache even when the event names another file,
                // because the URI is tracked here as well.
                currentCache.setStatus(fromUri, CacheItem.CacheStatus.DOWNLOADING);
                // A download started elsewhere for a tracked URI becomes pending here too, and is
                // counted, so its finish event will count down the foreground count.
                if (!isPending(fromUri)) {
                    foregroundCount++;
                }
                // Adding the URI after the count check keeps a second DOWNLOADING for the same URI
                // from counting twice.
                addPendingDownload(fromUri);
                // Relays the downloader event under this service's own DOWNLOADING action with the
                // same URI and path.
                Intent i = new Intent();
                i.setAction("com.selvolin.dev1.AudioCache.broadcast.DOWNLOADING");
                i.addCategory(Intent.CATEGORY_DEFAULT);
                i.putExtra("com.selvolin.dev1.extra.FROM_URI", fromUri);
                i.putExtra("com.selvolin.dev1.extra.TO_PATH", toPath);
                localBroadcastManager.sendBroadcast(i);
            }
            // Marks the item downloaded, fires autoplay and relays the result unless the updater
            // will do so, counts the download down, and hands downloads that belong to another
            // file to the updater.
            if ("com.selvolin.dev1.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.selvolin.dev1.extra.FROM_URI");
                if (fromUri == null || fromUri.length() <= 0) {
                    return;
                }
                // For a URI shared by another file, the entry in currentCache is updated here and
                // the other file is updated through the updater further down.
                if (isCurrentFile || currentCache.contains(fromUri)) {
                    String toPath = intent.getStringExtra("com.selvolin.dev1.extra.TO_PATH");
                    // A download for another file is passed on below, and the updater then sends
                    // its autoplay intent and DOWNLOADED.
                    boolean updaterReports = !isCurrentFile && fileName != null && !fileName.isEmpty()
                            && toPath != null && !toPath.isEmpty();
                    // The downloaded flag is set before the status so the status change is
                    // observed on an item that is already marked downloaded.
                    currentCache.setDownloaded(fromUri, true);
                    currentCache.setStatus(fromUri, CacheItem.CacheStatus.DOWNLOADED);
                    // If the autoplay intent was cancelled meanwhile, the download still counts as
                    // done.
                    if (!updaterReports && intent.getBooleanExtra("com.selvolin.dev1.extra.AUTOPLAY", false)) {
                        // The pending intent arrives in the extras the downloader sent back.
                        PendingIntent pi = intent.getParcelableExtra("com.selvolin.dev1.extra.AUTOPLAY_INTENT");
                        if (pi != null) {
                            try {
                                pi.send();
                            } catch (PendingIntent.CanceledException ignored) {
                            }
                        }
                    }
                    // Computed before the URI is removed from pendingDownloads, because isPending
                    // would be false afterwards.
                    boolean decrementForeground = isCurrentFile || isPending(fromUri);
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(fromUri);
                        if (pendingDownloads.isEmpty()) {
                            // Reset to null so isPending treats an emptied set as no pending
                            // downloads.
                            pendingDownloads = null;
                        }
                    }
                    if (!updaterReports) {
                        broadcastDownloaded(fromUri, toPath);
                    }
                    // Example: two downloads raise the count to 2; the first end lowers it to 1
                    // and the notification stays, the second lowers it to 0, which saves pending
                    // changes and leaves the foreground state.
                    if (decrementForeground) {
                        foregroundCount--;
                        if (foregroundCount <= 0) {
                            foregroundCount = 0;
                            saveIfChanged();
                            // Passing true also removes the notification shown by startForeground.
                            stopForeground(true);
                        }
                    }
                }
                // Runs whether or not the block above did, so a download for another file reaches
                // that file's cache through the updater.
                if (!isCurrentFile) {
                    String toPath = intent.getStringExtra("com.selvolin.dev1.extra.TO_PATH");
                    if (fileName == null || fileName.isEmpty()
                            || fromUri == null || fromUri.isEmpty()
                            || toPath == null || toPath.isEmpty()) {
                        return;
                    }
                    // the download belongs to another cache file, so let the updater record it there
                    Intent updateIntent = new Intent("com.selvolin.dev1.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                            getApplicationContext(), AudioCacheUpdater.class);
                    if (intent != null) {
                        // Copying every extra passes the autoplay flag and its pending intent on
                        // to the updater; the three puts that follow then set the keys it reads.
                        updateIntent.putExtras(intent.getExtras());
                    }
                    updateIntent.putExtra("com.selvolin.dev1.extra.AUDIO_CACHE_FILENAME", fileName);
                    updateIntent.putExtra("com.selvolin.dev1.extra.KEY", fromUri);
                    updateIntent.putExtra("com.selvolin.dev1.extra.PATH", toPath);
                    // The updater is started as a foreground service, with ContextCompat choosing
                    // the call that suits the Android version.
                    ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
                }
                return;
            }
            // Progress only refreshes the notification; no cache state or counter changes.
            if ("com.selvolin.dev1.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.selvolin.dev1.extra.FROM_URI");
                if (fromUri == null || fromUri.length() <= 0) {
                    return;
                }
                if (!isCurrentFile && !currentCache.contains(fromUri)) {
                    return;
                }
                long progressBytes = intent.getLongExtra("com.selvolin.dev1.extra.PROGRESS_BYTES", 0);
                long totalBytes = intent.getLongExtra("com.selvolin.dev1.extra.TOTAL_BYTES", 0);
                String toPath = intent.getStringExtra("com.selvolin.dev1.extra.TO_PATH");
                // The notification shows only the last path segment, trying a forward slash first
                // and a backslash second; for example "/data/cache/song.mp3" gives "song.mp3", and
                // a null path gives an empty text.
                String subText = "";
                if (toPath != null) {
                    subText = toPath;
                    int posSlash = subText.lastIndexOf('/');
                    if (posSlash < 0) {
                        posSlash = subText.lastIndexOf('\\');
                    }
                    if (posSlash >= 0) {
                        subText = subText.substring(posSlash + 1);
                    }
                }
                // setProgress takes ints, so the byte counts are cast and counts past
                // Integer.MAX_VALUE wrap.
                Notification n = getNotificationBuilder()
                        .setContentText(subText)
                        .setProgress((int) totalBytes, (int) progressBytes, false).build();
                // Uses the same id as the foreground notification, so the progress replaces its
                // content rather than adding a second notification.
                notificationManager.notify(R.id.audio_download_notification, n);
                return;
            }
            // A cancelled download is marked CANCELLED and, if counted, removed from the pending
            // set and counted down like a finished one.
            if ("com.selvolin.dev1.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.selvolin.dev1.extra.FROM_URI");
                if (fromUri == null || fromUri.length() <= 0) {
                    return;
                }
                if (!isCurrentFile && !currentCache.contains(fromUri)) {
                    return;
                }
                currentCache.setStatus(fromUri, CacheItem.CacheStatus.CANCELLED);
                if (isCurrentFile || isPending(fromUri)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(fromUri);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    foregroundCount--;
                    if (foregroundCount <= 0) {
                        foregroundCount = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
                return;
            }
            // An errored download is marked ERROR, an error broadcast is sent, and a counted
            // download is counted down like a finished one.
            if ("com.selvolin.dev1.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.selvolin.dev1.extra.FROM_URI");
                if (fromUri == null || fromUri.length() <= 0) {
                    return;
                }
                if (!isCurrentFile && !currentCache.contains(fromUri)) {
                    return;
                }
                currentCache.setStatus(fromUri, CacheItem.CacheStatus.ERROR);
                String errorMsg = intent.getStringExtra("com.selvolin.dev1.extra.ERROR_MESSAGE");
                if (errorMsg != null && errorMsg.length() > 0) {
                    Intent i = new Intent();
                    i.setAction("com.selvolin.dev1.AudioCache.broadcast.ERROR");
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    // The downloader's message travels in the FILE extra; without a message,
                    // broadcastError sends an empty FILE instead.
                    i.putExtra("com.selvolin.dev1.extra.FILE", errorMsg);
                    localBroadcastManager.sendBroadcast(i);
                } else {
                    broadcastError();
                }
                if (isCurrentFile || isPending(fromUri)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(fromUri);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    foregroundCount--;
                    if (foregroundCount <= 0) {
                        foregroundCount = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }

    /**
     * Set in onCreate; every broadcast helper sends through it, so none of them may run before
     * onCreate.
     */
    LocalBroadcastManager localBroadcastManager;

    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        /**
         * Acts only on results for savingFileName; each of SAVED, CANCELLED and ERROR clears that
         * name and then starts a load queued in pendingLoadFileName.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.selvolin.dev1.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String fileName = intent.getStringExtra("com.selvolin.dev1.extra.FILENAME");
                // Only a confirmed save moves lastSavedTime, to the time the save started, so changes
                // made while it ran stay unsaved. CANCELLED and ERROR leave the changes unsaved.
                if (fileName != null && fileName.equals(savingFileName)) {
                    lastSavedTime = savingStartTime;
                    Intent i = new Intent();
                    i.setAction("com.selvolin.dev1.AudioCache.broadcast.SAVED");
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    i.putExtra("com.selvolin.dev1.extra.FILENAME", fileName);
                    // Relays the confirmed save under this service's SAVED action with the file
                    // name.
                    localBroadcastManager.sendBroadcast(i);
                    // Clearing the name lets startSaver accept the same file again.
                    savingFileName = "";
                    // A queued load starts only after the save has ended.
                    if (pendingLoadFileName!=null && pendingLoadFileName.length()>0) {
                        startLoader(pendingLoadFileName);
                        // Cleared here as well because startLoader keeps the queued name when it
                        // skips a file that is already loading.
                        pendingLoadFileName = "";
                    }
                }
                return;
            }
            if ("com.selvolin.dev1.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.selvolin.dev1.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    // A cancelled save leaves lastSavedTime unchanged and is relayed as CANCELLED
                    // with the file name.
                    broadcastCancelled(fileName);
                    savingFileName = "";
                    if (pendingLoadFileName!=null && pendingLoadFileName.length()>0) {
                        startLoader(pendingLoadFileName);
                        pendingLoadFileName = "";
                    }
                }
                return;
            }
            if ("com.selvolin.dev1.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.selvolin.dev1.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    // A failed save leaves lastSavedTime unchanged and is relayed as a plain
                    // error.
                    broadcastError();
                    savingFileName = "";
                    if (pendingLoadFileName!=null && pendingLoadFileName.length()>0) {
                        startLoader(pendingLoadFileName);
                        pendingLoadFileName = "";
                    }
                }
            }
        }
    }

    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        /**
         * LOADED either completes a merge-and-delete request for another file or completes a
         * normal load of the current file; other loader results only report an error or
         * cancellation for loadingFileName.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.selvolin.dev1.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra("com.selvolin.dev1.extra.FILENAME");
                if (fileName != null && fileName.length() > 0) {
                    // For merge-and-delete, the cache loaded for another file absorbs the current
                    // cache, takes its place under the current name, and its own file is deleted
                    // and marked not found.
                    if (intent.getBooleanExtra("com.selvolin.dev1.extra.MERGE_AND_DELETE", false)) {
                        boolean mergeComplete = false;
                        if (fileName.length() > 0
                                && !fileName.equals(currentFileName)) {
                            AudioCacheMap toMergeAndDelete = getCache(fileName);
                            if (toMergeAndDelete != null) {
                                toMergeAndDelete.deleteListener = deleteListener;
                                toMergeAndDelete.statusListener = statusListener;
                                // The current items are folded into the loaded cache, whose object
                                // then becomes currentCache.
                                if (toMergeAndDelete != currentCache && currentCache != null) {
                                    toMergeAndDelete.merge(currentCache);
                                }
                                currentCache = toMergeAndDelete;
                                // Re-registering points the current name at the new object; with
                                // an empty current name registerCache ignores the call.
                                registerCache(currentFileName, currentCache);
                                // getFileStreamPath resolves the name inside the app's private
                                // files directory.
                                File f = getFileStreamPath(fileName);
                                if (f.exists()) {
                                    // The delete runs in the background and its result is not
                                    // acted on.
                                    new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                        @Override
                                        public void onComplete(boolean success) {
                                        }
                                    }).execute(f.getAbsolutePath());
                                }
                                // Marking the name lets later mergeAndDelete calls for it return
                                // without starting the loader.
                                markNotFound(AudioCacheService.this, fileName);
                                if (fileName != null && fileName.length() > 0) {
                                    if (audioCaches != null) {
                                        // The merged file's name is dropped from the map, so
                                        // getCache returns null for it afterwards.
                                        audioCaches.remove(fileName);
                                    }
                                }
                                mergeComplete = true;
                            }
                        }
                        // Without a registered cache for the name, or when it names the current
                        // file, nothing is stamped or broadcast.
                        if (!mergeComplete) {
                            return;
                        }
                        // The merged content counts as a change, so the next saveIfChanged writes
                        // it.
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(fileName);
                        return;
                    }
                    // A normal load is applied only while its file is still current; a load for a
                    // file that is no longer current is ignored.
                    if (fileName.equals(currentFileName)) {
                        // If a cache is registered under the name, activateFile folds currentCache
                        // into it and makes it current.
                        activateFile(fileName, true);
                        if (fileName.equals(pendingLoadFileName)) {
                            pendingLoadFileName = "";
                        }
                        // Stamped after activation so the merged result counts as unsaved.
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(fileName);
                        // Clearing the name lets startLoader accept the same file again.
                        loadingFileName = "";
                    }
                }
                return;
            }
            // A cancelled load is relayed only when it matches loadingFileName.
            if ("com.selvolin.dev1.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.selvolin.dev1.extra.FILENAME");
                if (fileName != null && fileName.equals(loadingFileName)) {
                    broadcastCancelled(fileName);
                    loadingFileName = "";
                }
                return;
            }
            // With the merge flag, a missing file is only marked not found so mergeAndDelete stops
            // retrying it; otherwise a missing current load is reported as an error.
            if ("com.selvolin.dev1.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String fileName = intent.getStringExtra("com.selvolin.dev1.extra.FILENAME");
                if (intent.getBooleanExtra("com.selvolin.dev1.extra.MERGE_AND_DELETE", false)) {
                    markNotFound(AudioCacheService.this, fileName);
                    return;
                }
                if (fileName != null && fileName.equals(loadingFileName)) {
                    broadcastError();
                    loadingFileName = "";
                }
                return;
            }
            // A failed merge-and-delete load is dropped without a broadcast; a failed normal load
            // is reported and clears loadingFileName.
            if ("com.selvolin.dev1.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.selvolin.dev1.extra.FILENAME");
                if (intent.getBooleanExtra("com.selvolin.dev1.extra.MERGE_AND_DELETE", false)) {
                    // Fail silently
                } else if (fileName != null && fileName.equals(loadingFileName)) {
                    broadcastError();
                    loadingFileName = "";
                }
            }
        }
    }

    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        /**
         * Handles results of the updater started from the DOWNLOADED branch; each is keyed by URI,
         * and only URIs still in pendingDownloads are counted down.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.selvolin.dev1.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.selvolin.dev1.extra.KEY");
                if (key == null || key.length() <= 0) {
                    return;
                }
                String toPath = intent.getStringExtra("com.selvolin.dev1.extra.PATH");
                // Autoplay fires here for downloads the updater recorded, since the DOWNLOADED
                // branch skipped it for them.
                if (intent.getBooleanExtra("com.selvolin.dev1.extra.AUTOPLAY", false)) {
                    PendingIntent pi = intent.getParcelableExtra("com.selvolin.dev1.extra.AUTOPLAY_INTENT");
                    if (pi != null) {
                        try {
                            pi.send();
                        } catch (PendingIntent.CanceledException ignored) {
                        }
                    }
                }
                // DOWNLOADED is relayed in both branches; only a pending URI also lowers the
                // foreground count.
                if (isPending(key)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    broadcastDownloaded(key, toPath);
                    foregroundCount--;
                    if (foregroundCount <= 0) {
                        foregroundCount = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                } else {
                    broadcastDownloaded(key, toPath);
                }
                return;
            }
            // A cancelled update sends no broadcast and only releases a pending URI's count.
            if ("com.selvolin.dev1.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.selvolin.dev1.extra.KEY");
                if (key == null || key.length() <= 0) {
                    return;
                }
                if (isPending(key)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    foregroundCount--;
                    if (foregroundCount <= 0) {
                        foregroundCount = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
                return;
            }
            // A failed update sends no broadcast and only releases a pending URI's count.
            if ("com.selvolin.dev1.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.selvolin.dev1.extra.KEY");
                if (key == null || key.length() <= 0) {
                    return;
                }
                if (isPending(key)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    foregroundCount--;
                    if (foregroundCount <= 0) {
                        foregroundCount = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }

    ///// BINDER FUNCTIONS /////

    public void setItemSize(String key, int size) {
        // Writes through to currentCache, which is null only after onDestroy, so calls then do
        // nothing.
        if (currentCache != null) {
            currentCache.setSize(key, size);
        }
    }

    /**
     * Switching from a named file registers and saves it and activates the new file without
     * merging; switching from no file merges the unnamed items into the new one; the same name
     * returns at once, and a null name is not checked.
     */
    public void setCurrentFile(String fileName) {
        if (fileName.length() <= 0) {
            return;
        }
        boolean merge;
        if (currentCache != null) {
            if (fileName.equals(currentFileName)) {
                return;
            }
            if (currentFileName != null && currentFileName.length() > 0) {
                registerCache(currentFileName, currentCache);
                // Runs before activateFile changes currentCache and currentFileName, so the old
                // cache is saved under the old name.
                saveCache(currentFileName);
                merge = false;
            } else {
                // Example: items added before any file is chosen, then setCurrentFile("a") gives
                // merge true, so those items move into the cache for "a".
                merge = true;
            }
        } else {
            merge = false;
        }
        activateFile(fileName, merge);
    }

    /**
     * The next getters read currentCache and return an empty string, false or CacheItem.empty()
     * once it has been cleared by onDestroy.
     */
    public String getCacheDirectory() {
        if (currentCache != null) {
            return currentCache.getDirectory();
        }
        return "";
    }

    public String getFilePath(String fromUri) {
        if (currentCache != null) {
            return currentCache.getFilePath(fromUri);
        }
        return "";
    }

    public String getTempPath(String fromUri) {
        if (currentCache != null) {
            return currentCache.getTempPath(fromUri);
        }
        return "";
    }

    public boolean isDownloaded(String fromUri) {
        if (currentCache != null) {
            return currentCache.isDownloaded(fromUri);
        }
        return false;
    }

    public boolean isTracked(String fromUri) {
        if (currentCache != null) {
            return currentCache.contains(fromUri);
        }
        return false;
    }

    public CacheItem getItem(String fromUri) {
        if (currentCache != null) {
            return currentCache.getItem(fromUri);
        }
        return CacheItem.empty();
    }

    /**
     * Sets size and status in one call on currentCache.
     */
    public final void setItemProgressStatus(String fromUri, int newSize,
                                      CacheItem.CacheStatus status) {
        if (currentCache != null) {
            currentCache.setSizeAndStatus(fromUri, newSize, status);
        }
    }

    /**
     * The category is part of the filter match, so a receiver must list CATEGORY_DEFAULT in its
     * filter to receive any broadcast sent by these helpers.
     */
    void broadcastDownloaded(String fromUri, String toPath) {
        Intent i = new Intent();
        i.setAction("com.selvolin.dev1.AudioCache.broadcast.DOWNLOADED");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.selvolin.dev1.extra.FROM_URI", fromUri);
        i.putExtra("com.selvolin.dev1.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(i);
    }

    void broadcastDeleted(String fromUri, String toPath) {
        Intent i = new Intent();
        i.setAction("com.selvolin.dev1.AudioCache.broadcast.DELETED");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.selvolin.dev1.extra.FROM_URI", fromUri);
        i.putExtra("com.selvolin.dev1.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(i);
    }

    void broadcastLoaded(String fileName) {
        Intent i = new Intent();
        i.setAction("com.selvolin.dev1.AudioCache.broadcast.LOADED");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.selvolin.dev1.extra.FILENAME", fileName);
        localBroadcastManager.sendBroadcast(i);
    }

    void broadcastCancelled(String fileName) {
        Intent i = new Intent();
        i.setAction("com.selvolin.dev1.AudioCache.broadcast.CANCELLED");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.selvolin.dev1.extra.FILENAME", fileName);
        localBroadcastManager.sendBroadcast(i);
    }

    /**
     * Called with a URI as fileName, so the FILE extra holds the URI and ERROR_MESSAGE the text.
     */
    void broadcastErrorMessage(String fileName, String errorMessage) {
        Intent i = new Intent();
        i.setAction("com.selvolin.dev1.AudioCache.broadcast.ERROR");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.selvolin.dev1.extra.ERROR_MESSAGE", errorMessage);
        i.putExtra("com.selvolin.dev1.extra.FILE", fileName);
        localBroadcastManager.sendBroadcast(i);
    }

    /**
     * Sends an error without a message and with an empty FILE extra.
     */
    void broadcastError() {
        Intent i = new Intent();
        i.setAction("com.selvolin.dev1.AudioCache.broadcast.ERROR");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.selvolin.dev1.extra.FILE", "");
        localBroadcastManager.sendBroadcast(i);
    }

    /**
     * Null-safe: a null set or a null URI gives false.
     */
    boolean isPending(String fromUri) {
        return (pendingDownloads!=null && fromUri!=null && pendingDownloads.contains(fromUri));
    }

    /**
     * Downloads without overwriting and without autoplay.
     */
    public boolean download(String fromUri) {
        return startDownload(fromUri, false, false, null);
    }

    /**
     * Returns true when the URI is already pending, already present on disk or newly started, and
     * false when the URI is null or empty, there is no cache, or storage is unavailable.
     */
    public boolean startDownload(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        // Checked before the overwrite flag, so an overwrite request for a URI that is still
        // downloading is not restarted.
        if (isPending(fromUri)) {
            return true;
        }
        if (currentCache != null && fromUri != null && fromUri.length() > 0) {
            // The downloaded flag alone is not trusted; if the file is gone, the URI is downloaded
            // again.
            if (!overwrite && currentCache.isDownloaded(fromUri)) {
                String filePath = currentCache.getFilePath(fromUri);
                if (new File(filePath).exists()) {
                    // An item already on disk is set READY and announced with ALREADY_IN_CACHE
                    // instead of being downloaded.
                    currentCache.setStatus(fromUri, CacheItem.CacheStatus.READY);
                    broadcastAlreadyInCache(fromUri, filePath);
                    return true;
                }
            }
            if (StorageUtils.isStorageAvailable()) {
                // The foreground notification and the count go up only for a download that starts.
                Notification n = getNotificationBuilder().setContentText("").build();
                // The count rises here and the URI is added to pendingDownloads before this method
                // returns, so the later DOWNLOADING event finds it pending and does not count it
                // again.
                startForegroundNotification(n);
                currentCache.setStatus(fromUri, CacheItem.CacheStatus.QUEUED);
                // Creates the cache directory if needed before the temp path is made inside it.
                new File(currentCache.getDirectory()).mkdirs();
                // The temp path is stored on the item while TO_PATH below carries the final file
                // path.
                String tempPath = currentCache.createTempPath(fromUri);
                currentCache.setTempPath(fromUri, tempPath);
                Intent i = new Intent(this, FileDownloader.class);
                i.putExtra("com.selvolin.dev1.extra.FROM_URI", fromUri);
                i.putExtra("com.selvolin.dev1.extra.TO_PATH", currentCache.getFilePath(fromUri));
                i.putExtra("com.selvolin.dev1.extra.ACCEPT_HEADER", "audio/*");
                i.putExtra("com.selvolin.dev1.extra.AUTOPLAY", autoplay);
                // The current file name travels with the download, so each returned event can be
                // compared with currentFileName to see whether it still belongs to the current
                // file.
                i.putExtra("com.selvolin.dev1.extra.AUDIO_CACHE_FILENAME", currentFileName);
                i.putExtra("com.selvolin.dev1.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplayIntent!=null) {
                    i.putExtra("com.selvolin.dev1.extra.AUTOPLAY_INTENT", autoplayIntent);
                }
                i.putExtra("com.selvolin.dev1.extra.OVERWRITE", overwrite);
                // Passes a list holding text/html to the downloader under UNACCEPTABLE_MIME_TYPES.
                ArrayList<String> unacceptableMimeTypes = new ArrayList<String>();
                unacceptableMimeTypes.add("text/html");
                i.putStringArrayListExtra("com.selvolin.dev1.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
                startService(i);
                // Local broadcasts and the downloader's start are delivered later on the main
                // thread, so the URI is pending before any event for it arrives.
                addPendingDownload(fromUri);
                return true;
            }
        }
        return false;
    }

    /**
     * Only a QUEUED or DOWNLOADING item is cancelled; the downloader's CANCELLED broadcast then
     * updates the status and the foreground count.
     */
    public void cancelDownload(String fromUri) {
        if (currentCache == null || fromUri == null || fromUri.length() <= 0) {
            return;
        }
        CacheItem.CacheStatus status = currentCache.getStatus(fromUri);
        boolean doCancel = status == CacheItem.CacheStatus.QUEUED
                || status == CacheItem.CacheStatus.DOWNLOADING;
        if (!doCancel) {
            return;
        }
        Intent i = new Intent("com.selvolin.dev1.FileDownloader.action.CANCEL", null, getApplicationContext(),
                FileDownloader.class);
        i.putExtra("com.selvolin.dev1.extra.FROM_URI", fromUri);
        i.putExtra("com.selvolin.dev1.extra.TIMESTAMP", System.currentTimeMillis());
        i.putExtra("com.selvolin.dev1.extra.AUDIO_CACHE_FILENAME", currentFileName);
        startService(i);
    }

    /**
     * Asks the loader to load another cache file for merging into the current one; names already
     * marked not found and the current file are skipped, and the LOADED or FILE_NOT_FOUND branch
     * does the rest; a null name is not checked.
     */
    public void mergeAndDelete(String fileName) {
        if (fileName.length() <= 0) {
            return;
        }
        {
            boolean alreadyNotFound = false;
            if (fileName.length() > 0) {
                SharedPreferences sp = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
                if (sp != null) {
                    alreadyNotFound = sp.getBoolean(PREF_NOT_FOUND_PREFIX + fileName, false);
                }
            }
            if (alreadyNotFound) {
                return;
            }
        }
        if (fileName.equals(currentFileName)) {
            return;
        }
        Intent i = new Intent(this, AudioCacheLoader.class);
        i.putExtra("com.selvolin.dev1.extra.FILENAME", fileName);
        i.putExtra("com.selvolin.dev1.extra.MERGE_AND_DELETE", true);
        startService(i);
    }

    /**
     * Returns false when there is no cache, the URI is empty, storage is unavailable or the item
     * is not downloaded, and true otherwise, before a background delete has finished; its outcome
     * arrives as DELETED or ERROR.
     */
    public boolean deleteCached(final String fromUri) {
        if (currentCache == null || fromUri == null || fromUri.length() <= 0 || !StorageUtils.isStorageAvailable()) {
            return false;
        }
        if (!currentCache.isDownloaded(fromUri)) {
            return false;
        }
        final String filePath = currentCache.getFilePath(fromUri);
        final AudioCacheMap cache = currentCache;
        // An empty file path returns true without changing the item.
        if (filePath != null && filePath.length() > 0) {
            if (new File(filePath).exists()) {
                new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                    @Override
                    public void onComplete(boolean success) {
                        // This callback runs after the delete task finishes, so currentCache may
                        // have changed in the meantime; the cache that held the file is updated.
                        if (success) {
                            cache.setDownloaded(fromUri, false);
                            cache.setStatus(fromUri, CacheItem.CacheStatus.READY);
                            broadcastDeleted(fromUri, filePath);
                            return;
                        }
                        broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, filePath));
                    }
                }).execute(filePath);
            } else {
                // A file already missing from disk is reset at once with no broadcast.
                currentCache.setDownloaded(fromUri, false);
                currentCache.setStatus(fromUri, CacheItem.CacheStatus.READY);
            }
        }
        return true;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new ServiceBinder wrapping this service.
        return new ServiceBinder<AudioCacheService>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel chan = new NotificationChannel(AUDIO_MANAGER_NOTIFICATION_CHANNEL, getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            // The channel stays quiet: hidden on the lock screen, no badge, no lights and no
            // vibration.
            chan.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            chan.setShowBadge(false);
            chan.enableLights(false);
            chan.enableVibration(false);
            notificationManager.createNotificationChannel(chan);
        }
        // AudioCacheMap.EMPTY is compared by reference, and either case is replaced with a new
        // cache.
        if ((currentCache == null) || (currentCache == AudioCacheMap.EMPTY)) {
            currentCache = new AudioCacheMap(CACHE_CAPACITY, deleteListener);
        }
        // The initial cache from the field initializer gets its status listener here.
        currentCache.statusListener = statusListener;
        // Each receiver is created and registered only when its field is null, and onDestroy sets
        // the fields back to null after unregistering.
        if (fileDownloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.selvolin.dev1.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.selvolin.dev1.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.selvolin.dev1.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.selvolin.dev1.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.selvolin.dev1.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            fileDownloaderReceiver = new FileDownloaderReceiver();
            if (fileDownloaderReceiver != null) {
                localBroadcastManager.registerReceiver(fileDownloaderReceiver, filter);
            }
        }
        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.selvolin.dev1.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.selvolin.dev1.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.selvolin.dev1.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            //noinspection ConstantConditions
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, filter);
                // No save is in flight when the saver receiver is first registered.
                savingFileName = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.selvolin.dev1.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.selvolin.dev1.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.selvolin.dev1.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.selvolin.dev1.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            //noinspection ConstantConditions
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, filter);
                // No load is in flight when the loader receiver is first registered.
                loadingFileName = "";
            }
        }
        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.selvolin.dev1.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.selvolin.dev1.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.selvolin.dev1.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    /**
     * Writes through to currentCache; does nothing once onDestroy has cleared it.
     */
    public void setItemDownloaded(String fromUri, boolean downloaded) {
        if (currentCache != null) {
            currentCache.setDownloaded(fromUri, downloaded);
        }
    }

    public void setItemStatus(String fromUri, CacheItem.CacheStatus newStatus) {
        if (currentCache != null) {
            currentCache.setStatus(fromUri, newStatus);
        }
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onDestroy() {
        // Receivers are unregistered before the final save, so this instance no longer handles any
        // helper broadcast.
        if (fileDownloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(fileDownloaderReceiver);
            fileDownloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // Runs while currentCache is still set, since saveIfChanged passes it to the saver.
        saveIfChanged();
        if (currentCache != null) {
            // The cache can stay reachable through the static map, so its listeners are detached
            // to stop it from calling back into this destroyed service.
            currentCache.statusListener = null;
            currentCache.deleteListener = null;
        }
        currentCache = null;
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Dispatches on the start intent's action; an intent without an action is not checked.
        String action = intent.getAction();
        if (action.equals("com.selvolin.dev1.AudioCache.action.START")) {
            // nothing to do
        } else if (action.equals("com.selvolin.dev1.AudioCache.action.SAVE_CACHE")) {
            String fileName = intent.getStringExtra("com.selvolin.dev1.extra.FILENAME");
            // A missing file name falls back to the current file, if one is set.
            if ((fileName == null || fileName.length() == 0)
                    && currentFileName != null && currentFileName.length() > 0) {
                fileName = currentFileName;
            }
            // With ONLY_IF_CHANGED the save runs only when hasUnsavedChanges is true; without it
            // the save always starts, subject to startSaver's own checks.
            if (!intent.getBooleanExtra("com.selvolin.dev1.extra.ONLY_IF_CHANGED", false)
                    || hasUnsavedChanges()) {
                saveCache(fileName);
            }
        } else if (action.equals("com.selvolin.dev1.AudioCache.action.LOAD_CACHE")) {
            String fileName = intent.getStringExtra("com.selvolin.dev1.extra.FILENAME");
            if ((fileName == null || fileName.length() == 0)
                    && currentFileName != null && currentFileName.length() > 0) {
                fileName = currentFileName;
            }
            // startLoader ignores a null or empty name and a file that is already loading.
            startLoader(fileName);
        } else if (action.equals("com.selvolin.dev1.AudioCache.action.SET_ITEM")) {
            // nothing to do
        } else if (action.equals("com.selvolin.dev1.AudioCache.action.DOWNLOAD")) {
            String fromUri = intent.getStringExtra("com.selvolin.dev1.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.selvolin.dev1.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.selvolin.dev1.extra.AUTOPLAY", false);
            // The autoplay pending intent is optional and stays null when the extra is absent.
            PendingIntent pi = intent.getParcelableExtra("com.selvolin.dev1.extra.AUTOPLAY_INTENT");
            startDownload(fromUri, overwrite, autoplay, pi);
        } else if (action.equals("com.selvolin.dev1.AudioCache.action.DELETE")) {
            // The boolean result of deleteCached is not used for started commands.
            deleteCached(intent.getStringExtra("com.selvolin.dev1.extra.FROM_URI"));
        }
        // START_NOT_STICKY means Android does not recreate the service after killing it unless new
        // start intents arrive.
        return START_NOT_STICKY;
    }
}
