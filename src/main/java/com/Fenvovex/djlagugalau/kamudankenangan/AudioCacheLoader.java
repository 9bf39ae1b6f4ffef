package com.Fenvovex.djlagugalau.kamudankenangan;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache map saved under FILENAME in the app's files on its worker thread, registers it
 * with AudioCacheService under that name, and broadcasts LOADED, FILE_NOT_FOUND or ERROR. Each
 * reply carries FILENAME and MERGE_AND_DELETE back, so the service knows which request it answers.
 */
public class AudioCacheLoader
    extends IntentService
{
    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.Fenvovex.djlagugalau.kamudankenangan.extra.FILENAME");
        boolean mergeAndDelete = intent.getBooleanExtra(
            "com.Fenvovex.djlagugalau.kamudankenangan.extra.MERGE_AND_DELETE",
            false
        );
        String action;
        try (FileInputStream in = openFileInput(fileName)) {
            AudioCacheMap cacheMap = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
            cacheMap.readFrom(in);
            AudioCacheService.registerCache(fileName, cacheMap);
            action = "com.Fenvovex.djlagugalau.kamudankenangan.AudioCacheLoader.broadcast.LOADED";
        } catch (FileNotFoundException e) {
            action = "com.Fenvovex.djlagugalau.kamudankenangan.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
        } catch (IOException e) {
            e.printStackTrace();
            action = "com.Fenvovex.djlagugalau.kamudankenangan.AudioCacheLoader.broadcast.ERROR";
        }
        Intent reply = new Intent(action);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra("com.Fenvovex.djlagugalau.kamudankenangan.extra.FILENAME", fileName);
        reply.putExtra("com.Fenvovex.djlagugalau.kamudankenangan.extra.MERGE_AND_DELETE", mergeAndDelete);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
