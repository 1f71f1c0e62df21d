package com.dalroren.hisn.almuslim.kamilan;

import android.content.Intent;
import android.os.Bundle;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app in its host: sends AudioCacheService a DOWNLOAD for each URI of -Duris, runs the
 * services it starts as Android would, then, given -Dcache=NAME, saves the cache under that name;
 * prints every broadcast that the app sent and each item's cached path. Not part of the tests:
 * mvn -B test -Dtest=StartApp -Duris="file:///tmp/a.mp3 http://127.0.0.1:8000/b.mp3" -Dcache=mine
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    private static final String PREFIX = "com.dalroren.hisn.almuslim.kamilan.";

    @Rule
    public final AppHost host = new AppHost();

    private AudioCacheService send(String action, String extra, String value) throws Exception {
        Intent intent = new Intent(PREFIX + "AudioCache.action." + action, null, host.app, AudioCacheService.class);
        AudioCacheService service = host.start(intent.putExtra(PREFIX + "extra." + extra, value));
        host.runUntilIdle();
        return service;
    }

    @Test
    public void run() throws Exception {
        String[] uris = System.getProperty("uris", "").trim().split("\\s+");
        AudioCacheService service = null;
        for (String uri : uris) {
            service = send("DOWNLOAD", "FROM_URI", uri);
        }
        String cache = System.getProperty("cache", "");
        if (cache.length() > 0) {
            send("SAVE_CACHE", "FILENAME", cache);
        }
        for (Intent intent : host.broadcasts) {
            StringBuilder line = new StringBuilder(intent.getAction().substring(PREFIX.length()));
            Bundle extras = intent.getExtras();
            for (String key : extras.keySet()) {
                line.append(' ').append(key.substring(key.lastIndexOf('.') + 1)).append('=').append(extras.get(key));
            }
            System.out.println(line);
        }
        for (String uri : uris) {
            System.out.println(uri + (service.isCached(uri) ? " cached at " + service.getItemPath(uri) : " not cached"));
        }
        if (cache.length() > 0) {
            System.out.println("cache " + cache + " saved at " + host.app.getFileStreamPath(cache));
        }
    }
}
