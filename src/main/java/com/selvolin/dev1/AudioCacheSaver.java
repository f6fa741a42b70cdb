package com.selvolin.dev1;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.IOException;

/**
 * Writes the registered cache of FILENAME to the app-private file FILENAME. Started as a
 * foreground service, so it shows its notification as soon as a request comes in.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * The notification that the saver and the updater show while they run in the foreground.
     */
    static Notification createNotification(Context context) {
        // Also used by AudioCacheUpdater, which shows it under its own notification id.
        return new NotificationCompat.Builder(context, AudioCacheService.AUDIO_MANAGER_NOTIFICATION_CHANNEL)
                .setContentTitle(context.getString(R.string.status_saving_cache))
                .setCategory(Notification.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.ic_menu_save)
                .setOngoing(true)
                .setShowWhen(false)
                .build();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on every start request, before the base class queues the intent, so the
        // notification is up while a save waits and while it runs.
        startForeground(R.id.audio_cache_saver_notification, createNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.selvolin.dev1.extra.FILENAME");
        // Only a cache registered under the same name can be saved. Without one, the result stays
        // ERROR.
        AudioCacheMap cache = AudioCacheService.getCache(fileName);
        String action = "com.selvolin.dev1.AudioCacheSaver.broadcast.ERROR";
        if (cache != null) {
            try {
                cache.save(this, fileName);
                action = "com.selvolin.dev1.AudioCacheSaver.broadcast.SAVED";
            } catch (IOException | JSONException e) {
                e.printStackTrace();
            }
        }
        Intent i = new Intent(action);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        // FILENAME is sent back for every result, so the receiver can tell which cache it
        // concerns.
        i.putExtra("com.selvolin.dev1.extra.FILENAME", fileName);
        LocalBroadcastManager.getInstance(this).sendBroadcast(i);
    }
}
