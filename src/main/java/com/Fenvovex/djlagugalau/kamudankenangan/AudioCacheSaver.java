package com.Fenvovex.djlagugalau.kamudankenangan;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes the cache map registered under FILENAME to that file in the app's files on its worker
 * thread, and broadcasts SAVED or ERROR with FILENAME. It is started as a foreground service, so
 * it calls startForeground as the platform demands.
 */
public class AudioCacheSaver
    extends IntentService
{
    // its own notification id, so that ending it leaves the download notification alone
    private static final int NOTIFICATION_ID = 1;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        showForeground(this, NOTIFICATION_ID);
        return super.onStartCommand(intent, flags, startId);
    }

    // A service started with startForegroundService calls this at once, as the platform demands;
    // the notification goes on the cache service's "audio_cache" channel.
    static void showForeground(Service service, int notificationId) {
        service.startForeground(notificationId, new NotificationCompat.Builder(service, "audio_cache")
            .setSmallIcon(android.R.drawable.ic_menu_save)
            .build());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.Fenvovex.djlagugalau.kamudankenangan.extra.FILENAME");
        AudioCacheMap cacheMap = AudioCacheService.findCache(fileName);
        String action = "com.Fenvovex.djlagugalau.kamudankenangan.AudioCacheSaver.broadcast.ERROR";
        if (cacheMap != null) {
            try (FileOutputStream out = openFileOutput(fileName, MODE_PRIVATE)) {
                cacheMap.writeTo(out);
                action = "com.Fenvovex.djlagugalau.kamudankenangan.AudioCacheSaver.broadcast.SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        Intent reply = new Intent(action);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra("com.Fenvovex.djlagugalau.kamudankenangan.extra.FILENAME", fileName);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
