package com.selvolin.dev1;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download in the cache file it belongs to when that file is not the current
 * one. The cache is the registered one, else the one read from the file, else a new one. Started
 * as a foreground service.
 */
public class AudioCacheUpdater extends IntentService {

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(R.id.audio_cache_updater_notification, AudioCacheSaver.createNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // An intent with any other action is ignored and gets no broadcast.
        if (!"com.selvolin.dev1.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            return;
        }
        String fileName = intent.getStringExtra("com.selvolin.dev1.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.selvolin.dev1.extra.KEY");
        LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(this);
        try {
            // A registered cache is used as it is, so what it holds in memory is written, and it
            // is not replaced by the file's contents.
            AudioCacheMap cache = AudioCacheService.getCache(fileName);
            if (cache == null) {
                // A cache read here is never registered. It lives only for this request.
                cache = new AudioCacheMap(AudioCacheService.getCacheCapacity(), null);
                try {
                    cache.load(this, fileName);
                } catch (FileNotFoundException e) {
                    // no file yet: the new cache starts it
                }
            }
            // setDownloaded and setStatus each add the key when it is not tracked yet.
            cache.setDownloaded(key, true);
            cache.setStatus(key, CacheItem.CacheStatus.DOWNLOADED);
            cache.save(this, fileName);
        } catch (IOException | JSONException e) {
            e.printStackTrace();
            Intent i = new Intent("com.selvolin.dev1.AudioCacheUpdater.broadcast.ERROR");
            i.addCategory(Intent.CATEGORY_DEFAULT);
            i.putExtra("com.selvolin.dev1.extra.KEY", key);
            broadcastManager.sendBroadcast(i);
            return;
        }
        Intent i = new Intent("com.selvolin.dev1.AudioCacheUpdater.broadcast.SAVED");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        // SAVED carries every extra of the request, including the file name and the key.
        i.putExtras(intent);
        broadcastManager.sendBroadcast(i);
    }
}
