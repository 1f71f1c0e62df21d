package com.dalroren.hisn.almuslim.kamilan;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the app's private file FILENAME into a new cache map, registers it with
 * AudioCacheService.putCacheMap and replies LOADED; FILE_NOT_FOUND when there is no such file,
 * ERROR when it cannot be read. MERGE_AND_DELETE is handed back in the reply.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.dalroren.hisn.almuslim.kamilan.extra.FILENAME");
        String result = "LOADED";
        try {
            AudioCacheMap cacheMap = new AudioCacheMap(AudioCacheService.getMaxCacheSize(), null);
            cacheMap.load(this, fileName);
            AudioCacheService.putCacheMap(fileName, cacheMap);
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        Intent reply = new Intent("com.dalroren.hisn.almuslim.kamilan.AudioCacheLoader.broadcast." + result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra("com.dalroren.hisn.almuslim.kamilan.extra.FILENAME", fileName);
        reply.putExtra("com.dalroren.hisn.almuslim.kamilan.extra.MERGE_AND_DELETE",
                intent.getBooleanExtra("com.dalroren.hisn.almuslim.kamilan.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
