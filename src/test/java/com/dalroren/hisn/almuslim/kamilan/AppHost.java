package com.dalroren.hisn.almuslim.kamilan;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

/**
 * Does Android's part under Robolectric: points java.io.tmpdir at the app's cache directory as
 * Android does, creates and starts each service that the app starts, runs their work to the end,
 * and records every local broadcast that the app sends.
 */
final class AppHost extends ExternalResource {
    final Application app = RuntimeEnvironment.getApplication();
    final List<Intent> broadcasts = new ArrayList<>();
    final Map<Class<?>, ServiceController<? extends Service>> services = new LinkedHashMap<>();
    private final ExecutorService asyncTasks = Executors.newSingleThreadExecutor();
    private int startId;
    private String tmpdir;
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
        }
    };

    AppHost() {
        IntentFilter filter = new IntentFilter();
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String source : new String[] {"AudioCache", "FileDownloader", "AudioCacheSaver", "AudioCacheLoader",
                "AudioCacheUpdater", "Audioplayer_1587065871_08400d2584.PlaylistManager"}) {
            for (String name : new String[] {"STATUS_CHANGE", "ALREADY_IN_CACHE", "DOWNLOADING", "PROGRESS",
                    "DOWNLOADED", "DELETED", "SAVED", "LOADED", "FILE_NOT_FOUND", "CANCELLED", "ERROR",
                    "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"}) {
                filter.addAction("com.dalroren.hisn.almuslim.kamilan." + source + ".broadcast." + name);
            }
        }
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        // AsyncTasks run on one background thread that runUntilIdle can wait for.
        ShadowPausedAsyncTask.overrideExecutor(asyncTasks);
    }

    @Override
    protected void before() {
        tmpdir = System.setProperty("java.io.tmpdir", app.getCacheDir().getPath());
    }

    @Override
    protected void after() {
        // LocalBroadcastManager outlives the test: the services' receivers and this one go.
        for (ServiceController<? extends Service> controller : services.values()) {
            controller.destroy();
        }
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        asyncTasks.shutdown();
        System.setProperty("java.io.tmpdir", tmpdir);
    }

    /** Starts the service the intent names, creating it first when it is not running. */
    @SuppressWarnings("unchecked")
    <T extends Service> T start(Intent intent) {
        try {
            Class<T> serviceClass = (Class<T>) Class.forName(intent.getComponent().getClassName());
            ServiceController<T> controller = (ServiceController<T>) services.get(serviceClass);
            if (controller == null) {
                controller = Robolectric.buildService(serviceClass, intent).create();
                services.put(serviceClass, controller);
            }
            return controller.withIntent(intent).startCommand(0, ++startId).get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Runs services' workers, background tasks and the main thread until nothing more happens. */
    void runUntilIdle() throws Exception {
        int seen = -1;
        while (seen != broadcasts.size() || shadowOf(app).peekNextStartedService() != null) {
            seen = broadcasts.size();
            for (Intent next; (next = shadowOf(app).getNextStartedService()) != null; ) {
                start(next);
            }
            for (ServiceController<? extends Service> controller : services.values()) {
                if (controller.get() instanceof IntentService) {
                    Looper looper = ReflectionHelpers.getField(controller.get(), "mServiceLooper");
                    shadowOf(looper).idle();
                }
            }
            asyncTasks.submit(() -> { }).get();
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** The actions of the recorded broadcasts, the given source's prefix cut off. */
    List<String> actions(String source) {
        List<String> actions = new ArrayList<>();
        for (Intent intent : broadcasts) {
            String prefix = "com.dalroren.hisn.almuslim.kamilan." + source + ".broadcast.";
            if (intent.getAction().startsWith(prefix)) {
                actions.add(intent.getAction().substring(prefix.length()));
            }
        }
        return actions;
    }

    /** The last recorded broadcast of that source and name. */
    Intent last(String source, String name) {
        Intent found = null;
        for (Intent intent : broadcasts) {
            if (intent.getAction().equals("com.dalroren.hisn.almuslim.kamilan." + source + ".broadcast." + name)) {
                found = intent;
            }
        }
        return found;
    }
}
