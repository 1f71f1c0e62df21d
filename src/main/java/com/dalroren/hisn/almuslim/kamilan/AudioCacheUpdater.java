package com.dalroren.hisn.almuslim.kamilan;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a download that finished for a cache that is not current (SET_DOWNLOADED): takes the
 * map registered under AUDIO_CACHE_FILENAME, or else loads its file (a new map when there is
 * none), marks KEY cached and DOWNLOADED at PATH, saves the file, and replies SAVED with the
 * intent's extras, or ERROR.
 */
public class AudioCacheUpdater extends IntentService {

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Started with startForegroundService, so it must go into the foreground.
        startForeground(R.id.audio_cache_updater_notification, AudioCacheSaver.notification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (!"com.dalroren.hisn.almuslim.kamilan.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            return;
        }
        String fileName = intent.getStringExtra("com.dalroren.hisn.almuslim.kamilan.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.dalroren.hisn.almuslim.kamilan.extra.KEY");
        String path = intent.getStringExtra("com.dalroren.hisn.almuslim.kamilan.extra.PATH");
        String result = "SAVED";
        try {
            AudioCacheMap cacheMap = AudioCacheService.getCacheMap(fileName);
            if (cacheMap == null) {
                cacheMap = new AudioCacheMap(AudioCacheService.getMaxCacheSize(), null);
                try {
                    cacheMap.load(this, fileName);
                } catch (FileNotFoundException e) {
                    // No file yet: the item goes into a new map.
                }
            }
            cacheMap.setFileName(key, new File(path).getName());
            cacheMap.setCached(key, true);
            cacheMap.setStatus(key, CacheItem.Status.DOWNLOADED);
            cacheMap.save(this, fileName);
        } catch (IOException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        Intent reply = new Intent("com.dalroren.hisn.almuslim.kamilan.AudioCacheUpdater.broadcast." + result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtras(intent.getExtras());
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
