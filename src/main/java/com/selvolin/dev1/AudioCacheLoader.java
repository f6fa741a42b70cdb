/*
 * Runs on the IntentService worker thread. It reads a saved cache file into a new map sized to the
 * service's cache capacity, registers the map under the file name, and reports the outcome by a
 * local broadcast. The action tells success, a missing file, or any other read or parse error. The
 * broadcast carries the file name and echoes the request's MERGE_AND_DELETE flag, false when
 * absent.
 */
package com.selvolin.dev1;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the app-private file FILENAME into a new cache and registers it under that name before
 * broadcasting LOADED, so the receiver finds it with AudioCacheService.getCache.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.selvolin.dev1.extra.FILENAME");
        AudioCacheMap cache = new AudioCacheMap(AudioCacheService.getCacheCapacity(), null);
        String action;
        try {
            cache.load(this, fileName);
            // Registration happens only after load returns, so the registry never holds a
            // half-filled map, and a failed load registers nothing.
            AudioCacheService.registerCache(fileName, cache);
            action = "com.selvolin.dev1.AudioCacheLoader.broadcast.LOADED";
        } catch (FileNotFoundException e) {
            action = "com.selvolin.dev1.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
        } catch (IOException | JSONException e) {
            e.printStackTrace();
            action = "com.selvolin.dev1.AudioCacheLoader.broadcast.ERROR";
        }
        Intent i = new Intent(action);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.selvolin.dev1.extra.FILENAME", fileName);
        i.putExtra("com.selvolin.dev1.extra.MERGE_AND_DELETE",
                intent.getBooleanExtra("com.selvolin.dev1.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(i);
    }
}
