package com.Fenvovex.djlagugalau.kamudankenangan;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Marks a download as finished in a cache map that is not the current one: KEY is set downloaded
 * at PATH in the map named AUDIO_CACHE_FILENAME (the registered one, else the one saved in that
 * file), the map is saved, and SAVED (with KEY, PATH and the autoplay extras) or ERROR (with KEY)
 * is broadcast. It is started as a foreground service, so it calls startForeground.
 */
public class AudioCacheUpdater
    extends IntentService
{
    // its own notification id, so that ending it leaves the download notification alone
    private static final int NOTIFICATION_ID = 2;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        AudioCacheSaver.showForeground(this, NOTIFICATION_ID);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.Fenvovex.djlagugalau.kamudankenangan.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.Fenvovex.djlagugalau.kamudankenangan.extra.KEY");
        String path = intent.getStringExtra("com.Fenvovex.djlagugalau.kamudankenangan.extra.PATH");
        Intent reply = new Intent("com.Fenvovex.djlagugalau.kamudankenangan.AudioCacheUpdater.broadcast.ERROR");
        try {
            AudioCacheMap cacheMap = AudioCacheService.findCache(fileName);
            if (cacheMap == null) {
                cacheMap = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
                try (FileInputStream in = openFileInput(fileName)) {
                    cacheMap.readFrom(in);
                }
            }
            // maps keep item paths relative to the cache directory
            cacheMap.setItemPath(key, AudioCacheService.fileNameOf(path));
            cacheMap.setItemSaved(key, true);
            cacheMap.setItemStatus(key, CacheItem.Status.DOWNLOADED);
            try (FileOutputStream out = openFileOutput(fileName, MODE_PRIVATE)) {
                cacheMap.writeTo(out);
            }
            reply.setAction("com.Fenvovex.djlagugalau.kamudankenangan.AudioCacheUpdater.broadcast.SAVED");
            reply.putExtra("com.Fenvovex.djlagugalau.kamudankenangan.extra.PATH", path);
            FileDownloader.putAutoplay(intent, reply);
        } catch (IOException e) {
            e.printStackTrace();
        }
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra("com.Fenvovex.djlagugalau.kamudankenangan.extra.KEY", key);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
