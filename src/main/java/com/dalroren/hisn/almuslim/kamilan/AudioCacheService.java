/*
 * Keeps the audio cache of the selected cache file in an AudioCacheMap, starts downloads, saves
 * and loads caches through separate services, and reports every change as app-local broadcasts.
 * Commands arrive either as intents in onStartCommand or as direct calls to the public methods.
 * The helper services answer with broadcasts, and four receivers registered in onCreate turn those
 * answers into map updates. Maps pass to and from those services by file name through a static
 * registry. Each started download raises one foreground notification count and each end event
 * lowers it; at zero the service saves unsaved changes and leaves the foreground.
 */
package com.dalroren.hisn.almuslim.kamilan;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service 
  implements CacheStatusListener
  {
    /**
     * Each receiver field is null while its receiver is unregistered. onCreate registers only the
     * null ones, and onDestroy unregisters them and sets them back to null, so nothing is
     * registered twice.
     */
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    /**
     * Registry shared by every instance, keyed by cache file name and created on the first put as
     * a ConcurrentHashMap. startSaver publishes the map here before starting the saver, which
     * receives only the name. selectCache and the merge-load path look maps up here, so a map can
     * outlive the service that created it.
     */
    private static Map<String, AudioCacheMap> cacheMaps;
    
    /**
     * Set in onCreate. PROGRESS updates are posted through it under the same id as the foreground
     * notification, which replaces that notification in place.
     */
    private NotificationManager notificationManager;
    /**
     * Built lazily by getNotificationBuilder and reused for every notification. Values set on it
     * stay until a later call overwrites them.
     */
    private NotificationCompat.Builder notificationBuilder;
    /**
     * URIs whose downloads this service tracks. It is null rather than empty, because every place
     * that removes a URI resets an emptied set to null. Membership decides whether an end event
     * counts down activeDownloads.
     */
    private Set<String> downloadingUris;
    /**
     * Number of downloads started under the foreground notification. It is raised only in
     * showForegroundNotification and lowered by tracked end events. It is clamped at 0, and at 0
     * the service saves and leaves the foreground.
     */
    private int activeDownloads;
    
    /**
     * Name of the selected cache, assigned only by selectCache. It fills in a missing FILENAME for
     * save and load commands. It is also stamped on each download, so end events can be matched to
     * the cache that started them.
     */
    String currentFileName = "";
    /**
     * Stamped on every item status change and after each load; hasUnsavedChanges compares it with
     * lastSavedTime.
     */
    private long lastUpdateTime;
    /**
     * Set only when a matching SAVED reply arrives, and set to that save's start time rather than
     * to the time of the reply.
     */
    private long lastSavedTime;
    /**
     * When the save in flight was started; SAVED stamps it as lastSavedTime, so changes made while
     * it ran still count as unsaved.
     */
    private long savingStartTime;
    /**
     * Name of the save or load in flight, "" when none. A second request for the same name is
     * skipped until a reply clears it; selecting a registered cache also clears the load.
     */
    private String savingFileName;
    private String loadingFileName;
    /**
     * A file to load once the save in flight ends. Each saver reply for that save starts this load
     * and then clears the name. startLoader and a plain LOADED for the name also clear it.
     */
    private String nextFileName = "";
    
    // Notifies about the result of deleting a cached file
    private AudioCacheMap.DeleteResultListener mapListener = new AudioCacheMap.DeleteResultListener() {
      @Override
      public void onDeleteResult(String fromUri, String toPath, boolean deleteResult) {
        if (deleteResult)
          AudioCacheService.this.broadcastDeleted(fromUri, toPath);
        else
          AudioCacheService.this.broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, toPath));
      }
    };
    
    // Cache of the currently selected file
    AudioCacheMap cacheMap = new AudioCacheMap(getMaxCacheSize(), mapListener);
    
    /**
     * Optional extra observer; when non-null, it hears each status change after the broadcast has
     * gone out.
     */
    private CacheStatusListener.StatusCallback listener;
    
    // When status of a cache item changes, notify
    private CacheStatusListener.StatusCallback itemListener = new CacheStatusListener.StatusCallback() {
      @Override
      public void onStatusChanged(String fileName, CacheItem.Status status) {
        // Stamping the time first makes hasUnsavedChanges true after any item change, so the next
        // saveIfChanged writes the file.
        AudioCacheService.this.lastUpdateTime = System.currentTimeMillis();
        
        AudioCacheService.this.broadcastStatusChange(fileName, status);
        
        if (AudioCacheService.this.listener != null) {
          AudioCacheService.this.listener.onStatusChanged(fileName, status);
        }
      }
    };
    
    /**
     * Fixed capacity for every AudioCacheMap this service creates. It is static so the cacheMap
     * field initializer can use it.
     */
    static int getMaxCacheSize() {
      return 1024;
    }
    
    /**
     * Counts one download per call. startForeground with the same id replaces the previous
     * notification, so many downloads share one notification while activeDownloads tracks how many
     * are running.
     */
    private void showForegroundNotification(Notification notification) {
      activeDownloads += 1;
      startForeground(R.id.audio_download_notification, notification);
    }
    
    /**
     * Registers or replaces a map under a name. A null map removes the entry instead, and a null
     * or empty name does nothing. For example, putCacheMap("a", null) drops "a", and
     * getCacheMap("a") then returns null.
     */
    public static void putCacheMap(String fileName, AudioCacheMap cacheMap) {
      if (fileName == null || fileName.length() <= 0) {
        return;
      }
      if (cacheMaps == null) {
        cacheMaps = new ConcurrentHashMap<>();
      }
      if (cacheMap != null) {
        cacheMaps.put(fileName, cacheMap);
      } else {
        cacheMaps.remove(fileName);
      }
    }
    
    /**
     * Records a true flag under the key notfound_ followed by the file name, in private
     * preferences named AudioCacheService. apply writes asynchronously, so the flag may not yet be
     * on disk when this returns. A null or empty name is ignored.
     */
    private static void markNotFound(Context context, String fileName) {
      if (fileName == null || fileName.length() <= 0) {
        return;
      }
      SharedPreferences preferences = context.getSharedPreferences(AudioCacheService.class.getSimpleName(), MODE_PRIVATE);
      if (preferences != null) {
        SharedPreferences.Editor editor = preferences.edit();
        if (editor != null) {
          editor.putBoolean("notfound_" + fileName, true);
          editor.apply();
        }
      }
    }
    
    /**
     * Starts AudioCacheSaver for one name. The map is published in the registry first because the
     * intent carries only the name. savingFileName and savingStartTime are set before the start so
     * that the reply can be matched and timed.
     */
    private void startSaver(String fileName, AudioCacheMap cache) {
      if (fileName == null || fileName.length() <= 0) {
        return;
      }
      if (cache == null) {
        return;
      }
      // Only a repeat of the same name is skipped. A different name starts at once and replaces
      // savingFileName, after which replies for the earlier save no longer match.
      if (fileName.equals(this.savingFileName)) {
        return;
      }
      Intent intent = new Intent(this, AudioCacheSaver.class);
      AudioCacheService.putCacheMap(fileName, cache);
      intent.putExtra("com.dalroren.hisn.almuslim.kamilan.extra.FILENAME", fileName);
      this.savingFileName = fileName;
      this.savingStartTime = System.currentTimeMillis();
      // On API 26 and later this uses startForegroundService, so the saver has to enter the
      // foreground soon after it starts.
      ContextCompat.startForegroundService(this, intent);
    }
    
    /**
     * Returns null for a null or empty name, and before any map has been registered.
     */
    public static AudioCacheMap getCacheMap(String fileName) {
      if (fileName != null && fileName.length() > 0 && cacheMaps != null) {
        return cacheMaps.get(fileName);
      }
      return null;
    }
    
    /**
     * Nothing starts when there are no unsaved changes. With an empty currentFileName, startSaver
     * returns at its first check.
     */
    private void saveIfChanged() {
      if (hasUnsavedChanges()) {
        startSaver(this.currentFileName, cacheMap);
      }
    }
    
    // Sends a status change broadcast
    private void broadcastStatusChange(String fileName, CacheItem.Status status) {
      Intent intent = new Intent();
      intent.setAction("com.dalroren.hisn.almuslim.kamilan.AudioCache.broadcast.STATUS_CHANGE");
      intent.addCategory("android.intent.category.DEFAULT");
      intent.putExtra("com.dalroren.hisn.almuslim.kamilan.extra.STATUS", status.name());
      intent.putExtra("com.dalroren.hisn.almuslim.kamilan.extra.FILE", fileName);
      this.broadcastManager.sendBroadcast(intent);
    }
    
    // Sends an already in cache broadcast
    private void broadcastAlreadyInCache(String fromUri, String toPath) {
      Intent intent = new Intent();
      intent.setAction("com.dalroren.hisn.almuslim.kamilan.AudioCache.broadcast.ALREADY_IN_CACHE");
      intent.addCategory("android.intent.category.DEFAULT");
      intent.putExtra("com.dalroren.hisn.almuslim.kamilan.extra.FROM_URI", fromUri);
      intent.putExtra("com.dalroren.hisn.almuslim.kamilan.extra.TO_PATH", toPath);
      this.broadcastManager.sendBroadcast(intent);
    }
    
    // Sends a downloading broadcast
    private void broadcastDownloading(String fromUri, String toPath) {
      Intent intent = new Intent();
      intent.setAction("com.dalroren.hisn.almuslim.kamilan.AudioCache.broadcast.DOWNLOADING");
      intent.addCategory("android.intent.category.DEFAULT");
      intent.putExtra("com.dalroren.hisn.almuslim.kamilan.extra.FROM_URI", fromUri);
      intent.putExtra("com.dalroren.hisn.almuslim.kamilan.extra.TO_PATH", toPath);
      this.broadcastManager.sendBroadcast(intent);
    }
    
    // Sends a saved cache broadcast
    private void broadcastSaved(String fileName) {
      Intent intent = new Intent();
      intent.setAction("com.dalroren.hisn.almuslim.kamilan.AudioCache.broadcast.SAVED");
      intent.addCategory("android.intent.category.DEFAULT");
      intent.putExtra("com.dalroren.hisn.almuslim.kamilan.extra.FILENAME", fileName);
      this.broadcastManager.sendBroadcast(intent);
    }
    
    // Checks if current file's cache items have been changed but not saved yet.
    private boolean hasUnsavedChanges() {
      // Compares timestamps instead of keeping a flag. Example: a save starts at 900, an item
      // changes at 1000, and SAVED sets lastSavedTime to 900; since 1000 > 900, the change stays
      // unsaved. Equal times count as saved.
      return this.lastUpdateTime > this.lastSavedTime;
    }
    
    /**
     * Uses the audio_cache channel created in onCreate. The notification is ongoing, alerts only
     * once and shows no timestamp, so repeated progress updates replace it silently.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
      if (notificationBuilder == null) {
        notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
          .setContentTitle(getString(R.string.status_downloading))
          .setCategory("service")
          .setSmallIcon(android.R.drawable.stat_sys_download)
          .setTicker("")
          .setOnlyAlertOnce(true)
          .setOngoing(true)
          .setShowWhen(false);
      }
      return notificationBuilder;
    }
    
    // Returns the part of a path after the last '/' or, if there is none, after the last '\'
    private static String extractFileName(String path) {
      if (path == null) {
        return "";
      }
      int lastIndexOf = path.lastIndexOf('/');
      if (lastIndexOf < 0) {
        lastIndexOf = path.lastIndexOf('\\');
      }
      if (lastIndexOf >= 0) {
        path = path.substring(lastIndexOf + 1);
      }
      return path;
    }
    
    /**
     * Set in onCreate. Every broadcast sent and received here stays inside the app.
     */
    LocalBroadcastManager broadcastManager;
    
    @Override
    public IBinder onBind(Intent intent) {
      // Each bind gets a new ServiceBinder holding this instance.
      return new ServiceBinder<>(this);
    }
    
    @Override
    public void onCreate() {
      super.onCreate();
      this.broadcastManager = LocalBroadcastManager.getInstance(this);

      // Create notification channel
      this.notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
      // NotificationChannel exists only from API 26; on older versions the builder's channel id is
      // ignored.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        NotificationChannel channel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
        channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
        channel.setShowBadge(false);
        channel.enableLights(false);
        channel.enableVibration(false);
        this.notificationManager.createNotificationChannel(channel);
      }
      
      // Create initial cache if not already created
      if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
        cacheMap = new AudioCacheMap(getMaxCacheSize(), mapListener);
      }
      
      // The status callback is attached here rather than in the field initializer, so item changes
      // reach broadcasts only once broadcastManager exists.
      cacheMap.statusCallback = itemListener;
      
      // Register for FileDownload events
      if (downloaderReceiver == null) {
        IntentFilter filter = new IntentFilter("com.dalroren.hisn.almuslim.kamilan.FileDownloader.broadcast.DOWNLOADED");
        filter.addAction("com.dalroren.hisn.almuslim.kamilan.FileDownloader.broadcast.DOWNLOADING");
        filter.addAction("com.dalroren.hisn.almuslim.kamilan.FileDownloader.broadcast.PROGRESS");
        filter.addAction("com.dalroren.hisn.almuslim.kamilan.FileDownloader.broadcast.CANCELLED");
        filter.addAction("com.dalroren.hisn.almuslim.kamilan.FileDownloader.broadcast.ERROR");
        filter.addCategory("android.intent.category.DEFAULT");
        downloaderReceiver = new FileDownloaderReceiver();
        this.broadcastManager.registerReceiver(downloaderReceiver, filter);
      }
      
      // Register for AudioCacheSaver events
      if (saverReceiver == null) {
        IntentFilter filter = new IntentFilter("com.dalroren.hisn.almuslim.kamilan.AudioCacheSaver.broadcast.SAVED");
        filter.addAction("com.dalroren.hisn.almuslim.kamilan.AudioCacheSaver.broadcast.CANCELLED");
        filter.addAction("com.dalroren.hisn.almuslim.kamilan.AudioCacheSaver.broadcast.ERROR");
        filter.addCategory("android.intent.category.DEFAULT");
        saverReceiver = new AudioCacheSaverReceiver();
        this.broadcastManager.registerReceiver(saverReceiver, filter);
        // savingFileName starts as null. "" marks that no save is in flight, and startSaver's
        // equals check and the saver replies compare against it.
        savingFileName = "";
      }
      
      // Register for AudioCacheLoader events
      if (loaderReceiver == null) {
        IntentFilter filter = new IntentFilter("com.dalroren.hisn.almuslim.kamilan.AudioCacheLoader.broadcast.LOADED");
        filter.addAction("com.dalroren.hisn.almuslim.kamilan.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
        filter.addAction("com.dalroren.hisn.almuslim.kamilan.AudioCacheLoader.broadcast.CANCELLED");
        filter.addAction("com.dalroren.hisn.almuslim.kamilan.AudioCacheLoader.broadcast.ERROR");
        filter.addCategory("android.intent.category.DEFAULT");
        loaderReceiver = new AudioCacheLoaderReceiver();
        this.broadcastManager.registerReceiver(loaderReceiver, filter);
        loadingFileName = "";
      }
      
      // Register for AudioCacheUpdater events
      if (updaterReceiver == null) {
        IntentFilter filter = new IntentFilter("com.dalroren.hisn.almuslim.kamilan.AudioCacheUpdater.broadcast.SAVED");
        filter.addAction("com.dalroren.hisn.almuslim.kamilan.AudioCacheUpdater.broadcast.CANCELLED");
        filter.addAction("com.dalroren.hisn.almuslim.kamilan.AudioCacheUpdater.broadcast.ERROR");
        filter.addCategory("android.intent.category.DEFAULT");
        updaterReceiver = new AudioCacheUpdaterReceiver();
        this.broadcastManager.registerReceiver(updaterReceiver, filter);
      }
    }
    
    @Override
    public void onDestroy() {
      
      // Deregister for FileDownloader events
      if (downloaderReceiver != null) {
        this.broadcastManager.unregisterReceiver(downloaderReceiver);
        downloaderReceiver = null;
      }
      
      // Deregister for AudioCacheSaver events
      if (saverReceiver != null) {
        this.broadcastManager.unregisterReceiver(saverReceiver);
        saverReceiver = null;
        savingFileName = "";
      }
      
      // Deregister for AudioCacheLoader events
      if (loaderReceiver != null) {
        this.broadcastManager.unregisterReceiver(loaderReceiver);
        loaderReceiver = null;
        loadingFileName = "";
      }
      
      // Deregister for AudioCacheUpdater events
      if (updaterReceiver != null) {
        this.broadcastManager.unregisterReceiver(updaterReceiver);
        updaterReceiver = null;
      }
      
      // Saves under currentFileName only if items changed since the last confirmed save. With the
      // saver receiver already gone, its reply does not update lastSavedTime.
      saveIfChanged();
      
      if (cacheMap != null) {
        // Detached so that a map kept in the registry no longer calls into this destroyed
        // instance. cacheMap then becomes null, and every delegate becomes a no-op.
        cacheMap.statusCallback = null;
        cacheMap.deleteListener = null;
      }
      cacheMap = null;
      
      super.onDestroy();
    }
    
    @Override
    public void onLowMemory() {
      super.onLowMemory();
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
      String action = intent.getAction();
      if (action.equals("com.dalroren.hisn.almuslim.kamilan.AudioCache.action.START")) {
        
      } else if (action.equals("com.dalroren.hisn.almuslim.kamilan.AudioCache.action.SAVE_CACHE")) {
        // Save current cache
        String filename = intent.getStringExtra("com.dalroren.hisn.almuslim.kamilan.extra.FILENAME");
        if ((filename == null || filename.length() == 0) && currentFileName != null && currentFileName.length() > 0) {
          filename = currentFileName;
        }
        // Without ONLY_IF_CHANGED the save always starts. With it, a lastUpdateTime of 500 against
        // a lastSavedTime of 500 skips the save.
        if (intent.getBooleanExtra("com.dalroren.hisn.almuslim.kamilan.extra.ONLY_IF_CHANGED", false) == false || hasUnsavedChanges()) {
          saveCache(filename);
        }
      } else if (action.equals("com.dalroren.hisn.almuslim.kamilan.AudioCache.action.LOAD_CACHE")) {
        // Load selected cache
        String filename = intent.getStringExtra("com.dalroren.hisn.almuslim.kamilan.extra.FILENAME");
        if ((filename == null || filename.length() == 0) && currentFileName != null && currentFileName.length() > 0) {
          filename = currentFileName;
        }
        startLoader(filename);
      } else if (action.equals("com.dalroren.hisn.almuslim.kamilan.AudioCache.action.SET_ITEM")) {
        
      } else if (action.equals("com.dalroren.hisn.almuslim.kamilan.AudioCache.action.DOWNLOAD")) {
        String fromUri = intent.getStringExtra("com.dalroren.hisn.almuslim.kamilan.extra.FROM_URI");
        boolean overwrite = intent.getBooleanExtra("com.dalroren.hisn.almuslim.kamilan.extra.OVERWRITE", false);
        boolean autoPlay = intent.getBooleanExtra("com.dalroren.hisn.almuslim.kamilan.extra.AUTOPLAY", false);
        PendingIntent autoPlayIntent = intent.getParcelableExtra("com.dalroren.hisn.almuslim.kamilan.extra.AUTOPLAY_INTENT");
        // The autoplay PendingIntent is passed on to FileDownloader; it fires only from a later
        // DOWNLOADED or updater SAVED broadcast that carries it back.
        download(fromUri, overwrite, autoPlay, autoPlayIntent);
      } else if (action.equals("com.dalroren.hisn.almuslim.kamilan.AudioCache.action.DELETE")) {
        String fromUri = intent.getStringExtra("com.dalroren.hisn.almuslim.kamilan.extra.FROM_URI");
        deleteCache(fromUri);
      }

      // START_NOT_STICKY: if the process is killed, the system does not restart the service for
      // these commands.
      return START_NOT_STICKY;
    }
    
    @Override
    public boolean onUnbind(Intent intent) {
      // Returning true asks the system to call onRebind when clients bind again after all of them
      // had unbound.
      return true;
    }
    
    @Override
    public void onTaskRemoved(Intent rootIntent) {
      super.onTaskRemoved(rootIntent);
    }
    
    // Manually triggers a save of current cache on a background thread
    final void saveCache(String fileName) {
      startSaver(fileName, cacheMap);
    }
    
    // Sets progress for a cache item
    public final void setItemProgress(String key, int progress) {
      if (cacheMap != null) {
        cacheMap.setProgress(key, progress);
      }
    }
    
    // Sets status and progress for a cache item
    public final void setItemStatusAndProgress(String key, int progress, CacheItem.Status status) {
      if (cacheMap != null) {
        cacheMap.setProgressAndStatus(key, progress, status);
      }
    }
    
    // Sets status for a cache item
    public final void setItemStatus(String key, CacheItem.Status status) {
      if (cacheMap != null) {
        cacheMap.setStatus(key, status);
      }
    }
    
    // Sends a downloaded broadcast
    final void broadcastDownloaded(String fromUri, String toPath) {
      Intent intent = new Intent();
      intent.setAction("com.dalroren.hisn.almuslim.kamilan.AudioCache.broadcast.DOWNLOADED");
      intent.addCategory("android.intent.category.DEFAULT");
      intent.putExtra("com.dalroren.hisn.almuslim.kamilan.extra.FROM_URI", fromUri);
      intent.putExtra("com.dalroren.hisn.almuslim.kamilan.extra.TO_PATH", toPath);
      this.broadcastManager.sendBroadcast(intent);
    }
    
    // Selects a different cache by filename
    final void selectCache(String fileName, boolean merge) {
      AudioCacheMap savedCache = AudioCacheService.getCacheMap(fileName);
      
      if (savedCache == null) { // new cache, create empty, then load it
        cacheMap = new AudioCacheMap(getMaxCacheSize(), mapListener);
        cacheMap.statusCallback = itemListener;
        AudioCacheService.putCacheMap(fileName, cacheMap);
        startLoader(fileName);
      } else {
        // Moving latest cache into new cache, no loading required
        savedCache.deleteListener = mapListener;
        savedCache.statusCallback = itemListener;
        // The identity check keeps a map from merging into itself when the name selects the
        // current map again.
        if (merge && cacheMap != null && savedCache != cacheMap) {
          savedCache.mergeFrom(cacheMap);
        }
        cacheMap = savedCache;
        // A load still in flight no longer replaces the map selected here.
        loadingFileName = "";
      }
      currentFileName = fileName;
    }
    
    // Downloads a file into the current cache
    public final boolean download(final String fromUri, boolean overwrite, boolean autoPlay, PendingIntent autoPlayIntent) {
      if (isDownloading(fromUri)) {
        return true;
      }
      
      if (cacheMap == null || fromUri == null || fromUri.length() <= 0) {
        return false;
      }
      
      if (overwrite == false && cacheMap.isCached(fromUri)) {
        // If already cached, return true
        String filePath = cacheMap.getPath(fromUri);
        if (new File(filePath).exists()) {
          cacheMap.setStatus(fromUri, CacheItem.Status.READY);
          broadcastAlreadyInCache(fromUri, filePath);
          return true;
        }
      }
      
      if (ConnectivityChecker.isAvailable() == false) {
        return false;
      }
      
      // If cache not found, mark as queued and download
      cacheMap.setStatus(fromUri, CacheItem.Status.QUEUED);
      // The directory is created on every start. createFileName plus setFileName fix the target,
      // so getPath below returns it.
      new File(this.cacheMap.getDirectory()).mkdirs();
      String filename = cacheMap.createFileName(fromUri);
      
      cacheMap.setFileName(fromUri, filename);
      
      Intent intent = new Intent(this, FileDownloader.class);
      intent.putExtra("com.dalroren.hisn.almuslim.kamilan.extra.FROM_URI", fromUri);
      intent.putExtra("com.dalroren.hisn.almuslim.kamilan.extra.TO_PATH", cacheMap.getPath(fromUri));
      intent.putExtra("com.dalroren.hisn.almuslim.kamilan.extra.ACCEPT_HEADER", "audio/*");
      intent.putExtra("com.dalroren.hisn.almuslim.kamilan.extra.AUTOPLAY", autoPlay);
      // Tags the download with the cache it was started for. Receivers compare this tag with
      // currentFileName to tell whether an event belongs to the current cache.
      intent.putExtra("com.dalroren.hisn.almuslim.kamilan.extra.AUDIO_CACHE_FILENAME", currentFileName);
      intent.putExtra("com.dalroren.hisn.almuslim.kamilan.extra.TIMESTAMP", System.currentTimeMillis());
      if (autoPlayIntent != null) {
        intent.putExtra("com.dalroren.hisn.almuslim.kamilan.extra.AUTOPLAY_INTENT", autoPlayIntent);
      }
      // The downloader is always told not to overwrite, whatever the overwrite argument was. That
      // argument only skips the already-cached shortcut above.
      intent.putExtra("com.dalroren.hisn.almuslim.kamilan.extra.OVERWRITE", false);
      ArrayList<String> unacceptableTypes = new ArrayList<>();
      unacceptableTypes.add("text/html");
      intent.putStringArrayListExtra("com.dalroren.hisn.almuslim.kamilan.extra.UNACCEPTABLE_MIME_TYPES", unacceptableTypes);
      
      // Create notification; only a started download counts, as only it sends an end event.
      showForegroundNotification(getNotificationBuilder()
        .setContentText("")
        .build());
      
      // addDownloading comes after startService, so isDownloading reports true for this URI from
      // this call onward.
      startService(intent);
      
      addDownloading(fromUri);
      
      return true;
    }
    
    // Public access to the cache dir of current cache
    public final String getCacheDirectory() {
      String directory = "";
      if (cacheMap != null) {
        directory = cacheMap.getDirectory();
      }
      return directory;
    }
    
    // Start a background load of a cache
    final void startLoader(String fileName) {
      if (fileName == null || fileName.length() <= 0) {
        return;
      }
      if (fileName.equals(this.loadingFileName)) {
        return;
      }
      // Start the load
      Intent intent = new Intent(this, AudioCacheLoader.class);
      intent.putExtra("com.dalroren.hisn.almuslim.kamilan.extra.FILENAME", fileName);
      this.loadingFileName = fileName;
      startService(intent);
      if (fileName.equals(nextFileName)) {
        nextFileName = "";
      }
    }
    
    // Sends a file deleted broadcast
    final void broadcastDeleted(String fromUri, String toPath) {
      Intent intent = new Intent();
      intent.setAction("com.dalroren.hisn.almuslim.kamilan.AudioCache.broadcast.DELETED");
      intent.addCategory("android.intent.category.DEFAULT");
      intent.putExtra("com.dalroren.hisn.almuslim.kamilan.extra.FROM_URI", fromUri);
      intent.putExtra("com.dalroren.hisn.almuslim.kamilan.extra.TO_PATH", toPath);
      this.broadcastManager.sendBroadcast(intent);
    }
    
    /**
     * Forwards pinned as the item's cached flag on the current map.
     */
    public final void setItemPinned(String key, boolean pinned) {
      if (cacheMap != null) {
        cacheMap.setCached(key, pinned);
      }
    }
    
    // Sends an error broadcast
    final void broadcastError() {
      Intent intent = new Intent();
      intent.setAction("com.dalroren.hisn.almuslim.kamilan.AudioCache.broadcast.ERROR");
      intent.addCategory("android.intent.category.DEFAULT");
      intent.putExtra("com.dalroren.hisn.almuslim.kamilan.extra.FILE", "");
      this.broadcastManager.sendBroadcast(intent);
    }
    
    // Sends an error broadcast
    final void broadcastErrorMessage(String fileName, String errorMessage) {
      Intent intent = new Intent();
      intent.setAction("com.dalroren.hisn.almuslim.kamilan.AudioCache.broadcast.ERROR");
      intent.addCategory("android.intent.category.DEFAULT");
      intent.putExtra("com.dalroren.hisn.almuslim.kamilan.extra.ERROR_MESSAGE", errorMessage);
      intent.putExtra("com.dalroren.hisn.almuslim.kamilan.extra.FILE", fileName);
      this.broadcastManager.sendBroadcast(intent);
    }
    
    /**
     * False while no download is tracked, because the set is null then.
     */
    final boolean isDownloading(String fromUri) {
      return downloadingUris != null && fromUri != null && downloadingUris.contains(fromUri);
    }
    
    /**
     * The set ignores duplicates, so a URI added both by download and by a DOWNLOADING event is
     * held once.
     */
    private void addDownloading(String fromUri) {
      if (downloadingUris == null) {
        downloadingUris = new ArraySet<>();
      }
      downloadingUris.add(fromUri);
    }
    
    /**
     * Forgets a download's URI and, if it was counted, counts it down. At zero it saves, then
     * removes the notification. Callers decide whether it was counted before the URI is forgotten.
     */
    private void endDownload(String fromUri, boolean counted) {
      if (downloadingUris != null) {
        downloadingUris.remove(fromUri);
        if (downloadingUris.isEmpty()) {
          downloadingUris = null;
        }
      }
      // Example: with activeDownloads at 1 and counted true, the count falls to 0, changes are
      // saved and the notification is removed. A count already below 1 is reset to 0 the same way.
      if (counted) {
        activeDownloads -= 1;
        if (activeDownloads <= 0) {
          activeDownloads = 0;
          saveIfChanged();
          stopForeground(true);
        }
      }
    }
    
    // Downloads an item without overwriting it
    public final boolean downloadItem(String fromUri) {
      return download(fromUri, false, false, null);
    }
    
    // Deletes the downloaded file of a cached item
    public final boolean deleteCache(final String fileName) {
      if (cacheMap == null || fileName == null || fileName.length() <= 0) {
        return false;
      }
      if (ConnectivityChecker.isAvailable() == false) {
        return false;
      }
      
      if (cacheMap.isCached(fileName)) {
        final String filePath = cacheMap.getPath(fileName);
        if (filePath != null && filePath.length() > 0) {
          boolean filesNeedDeletion = new File(filePath).exists();
          if (filesNeedDeletion) {
            // Updates the map that held the item, even after a switch of cache or onDestroy.
            final AudioCacheMap map = this.cacheMap;
            FileDeleteTask.DeleteCallback callback = new FileDeleteTask.DeleteCallback() {
              @Override
              public void onDeleted(boolean deleteResult) {
                // On success the item is unmarked and set to READY before DELETED goes out.
                if (deleteResult) {
                  map.setCached(fileName, false);
                  map.setStatus(fileName, CacheItem.Status.READY);
                  
                  AudioCacheService.this.broadcastDeleted(fileName, filePath);
                } else {
                  AudioCacheService.this.broadcastErrorMessage(fileName, getString(R.string.unable_to_delete_file, filePath));
                }
              }
            };
            FileDeleteTask deleteTask = new FileDeleteTask(callback);
            deleteTask.execute(new String[] { filePath });
          } else {
            this.cacheMap.setCached(fileName, false);
            this.cacheMap.setStatus(fileName, CacheItem.Status.READY);
          }
        }
      } else {
        return false;
      }
      return true;
    }
    
    // Delegates
    
    public final CacheItem getCacheItem(String key) {
      if (cacheMap != null) {
        return cacheMap.getItem(key);
      }
      return CacheItem.empty();
    }
    
    public final boolean hasItem(String key) {
      if (cacheMap != null) {
        return cacheMap.containsItem(key);
      }
      return false;
    }
    
    public final boolean isCached(String key) {
      if (cacheMap != null) {
        return cacheMap.isCached(key);
      }
      return false;
    }
    
    /**
     * This and getItemLocation fall back to "" after onDestroy.
     */
    public final String getItemPath(String key) {
      if (cacheMap != null) {
        return cacheMap.getPath(key);
      }
      return "";
    }
    
    public final String getItemLocation(String key) {
      if (cacheMap != null) {
        return cacheMap.getLocation(key);
      }
      return "";
    }
    
    // Sends a loaded item broadcast
    final void broadcastLoaded(String fileName) {
      Intent intent = new Intent();
      intent.setAction("com.dalroren.hisn.almuslim.kamilan.AudioCache.broadcast.LOADED");
      intent.addCategory("android.intent.category.DEFAULT");
      intent.putExtra("com.dalroren.hisn.almuslim.kamilan.extra.FILENAME", fileName);
      this.broadcastManager.sendBroadcast(intent);
    }
    
    // Sends a cancelled item broadcast
    final void broadcastCancelled(String fileName) {
      Intent intent = new Intent();
      intent.setAction("com.dalroren.hisn.almuslim.kamilan.AudioCache.broadcast.CANCELLED");
      intent.addCategory("android.intent.category.DEFAULT");
      intent.putExtra("com.dalroren.hisn.almuslim.kamilan.extra.FILENAME", fileName);
      this.broadcastManager.sendBroadcast(intent);
    }
    
    /**
     * Handles events for downloads in the current cache or for URIs the current map holds.
     * DOWNLOADED for other caches is forwarded to AudioCacheUpdater; ERROR and CANCELLED for them
     * only end the tracked download. Only one branch matches an action, and each return ends the
     * whole handler.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        String filename = intent.getStringExtra("com.dalroren.hisn.almuslim.kamilan.extra.AUDIO_CACHE_FILENAME");
        // The tag is the currentFileName at download time. Example: a download starts under "a",
        // then selectCache("b") runs; its events carry "a", so they are handled only if b's map
        // holds the URI. A null tag is never current.
        boolean isCurrentCache = (filename != null && filename.equals(currentFileName));
        
        if ("com.dalroren.hisn.almuslim.kamilan.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
          String fromUri = intent.getStringExtra("com.dalroren.hisn.almuslim.kamilan.extra.FROM_URI");
          // Adding the URI here makes later end events for it count down activeDownloads.
          if (fromUri != null && fromUri.length() > 0 && (isCurrentCache == true || AudioCacheService.this.cacheMap.containsItem(fromUri))) {
            String toPath = intent.getStringExtra("com.dalroren.hisn.almuslim.kamilan.extra.TO_PATH");
            AudioCacheService.this.cacheMap.setStatus(fromUri, CacheItem.Status.DOWNLOADING);
            addDownloading(fromUri);
            broadcastDownloading(fromUri, toPath);
          }
        }
        
        if ("com.dalroren.hisn.almuslim.kamilan.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
          // Download done, call callbacks and check for pending status
          String fromUri = intent.getStringExtra("com.dalroren.hisn.almuslim.kamilan.extra.FROM_URI");
          if (fromUri == null || fromUri.length() <= 0) {
            return;
          }
          // Both branches below may run: an item that the current map holds but that is tagged for
          // another cache is updated here and also forwarded to the updater.
          if (isCurrentCache || AudioCacheService.this.cacheMap.containsItem(fromUri)) {
            // Item belongs to the current cache or is known to it
            String toPath = intent.getStringExtra("com.dalroren.hisn.almuslim.kamilan.extra.TO_PATH");
            AudioCacheService.this.cacheMap.setCached(fromUri, true);
            AudioCacheService.this.cacheMap.setStatus(fromUri, CacheItem.Status.DOWNLOADED);
            
            // Check autoplay intent and start it
            boolean autoPlay = intent.getBooleanExtra("com.dalroren.hisn.almuslim.kamilan.extra.AUTOPLAY", false);
            if (autoPlay) {
              PendingIntent pendingIntent = intent.getParcelableExtra("com.dalroren.hisn.almuslim.kamilan.extra.AUTOPLAY_INTENT");
              if (pendingIntent != null) {
                // A cancelled PendingIntent throws CanceledException; the exception is ignored and
                // autoplay is simply skipped.
                try {
                  pendingIntent.send();
                } catch (PendingIntent.CanceledException e) {
                  // pass
                }
              }
            }
            
            // Only count down downloads that this service is tracking
            boolean downloading = (isCurrentCache || AudioCacheService.this.isDownloading(fromUri));
            if (AudioCacheService.this.downloadingUris != null) {
              AudioCacheService.this.downloadingUris.remove(fromUri);
              if (AudioCacheService.this.downloadingUris.isEmpty()) {
                AudioCacheService.this.downloadingUris = null;
              }
            }
            
            // Broadcast downloaded event
            broadcastDownloaded(fromUri, toPath);
            
            // Stop foreground service if downloading has ended
            if (downloading) {
              AudioCacheService.this.activeDownloads -= 1;
              if (AudioCacheService.this.activeDownloads <= 0) {
                AudioCacheService.this.activeDownloads = 0;
                saveIfChanged();
                stopForeground(true);
              }
            }
          }
          // Downloads for another cache are handed to AudioCacheUpdater with the original extras
          // plus the cache name, KEY and PATH; all three must be non-empty. The updater's SAVED
          // reply counts down only a URI that is still tracked, so a URI removed above is not
          // counted twice.
          if (isCurrentCache == false) {
            String filePath = intent.getStringExtra("com.dalroren.hisn.almuslim.kamilan.extra.TO_PATH");
            if (filename != null && filename.length() > 0) {
              if (fromUri != null && fromUri.length() > 0) {
                if (filePath != null && filePath.length() > 0) {
                  Intent broadcastIntent = new Intent("com.dalroren.hisn.almuslim.kamilan.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                  if (intent != null) {
                    broadcastIntent.putExtras(intent.getExtras());
                  }
                  broadcastIntent.putExtra("com.dalroren.hisn.almuslim.kamilan.extra.AUDIO_CACHE_FILENAME", filename);
                  broadcastIntent.putExtra("com.dalroren.hisn.almuslim.kamilan.extra.KEY", fromUri);
                  broadcastIntent.putExtra("com.dalroren.hisn.almuslim.kamilan.extra.PATH", filePath);
                  // Started as a foreground service, so on API 26 and later the updater has to
                  // enter the foreground soon after it starts.
                  ContextCompat.startForegroundService(AudioCacheService.this, broadcastIntent);
                }
              }
            }
          }
        }
        
        if ("com.dalroren.hisn.almuslim.kamilan.FileDownloader.broadcast.PROGRESS".equals(action)) {
          String fromUri = intent.getStringExtra("com.dalroren.hisn.almuslim.kamilan.extra.FROM_URI");
          if (fromUri == null || fromUri.length() <= 0) {
            return;
          }
          if (isCurrentCache || AudioCacheService.this.cacheMap.containsItem(fromUri)) {
            // Item belongs to the current cache or is known to it

            long recv = intent.getLongExtra("com.dalroren.hisn.almuslim.kamilan.extra.PROGRESS_BYTES", 0);
            long total = intent.getLongExtra("com.dalroren.hisn.almuslim.kamilan.extra.TOTAL_BYTES", 0);
            
            String displayName = "";
            String toPath = intent.getStringExtra("com.dalroren.hisn.almuslim.kamilan.extra.TO_PATH");
            if (toPath != null) {
              displayName = extractFileName(toPath);
            }
            // Uses the same builder and id as the foreground notification, so this replaces it.
            // Example: recv 512 of total 2048 shows the bar a quarter full, and a toPath of
            // /x/y/a.mp3 shows a.mp3.
            Notification notification = AudioCacheService.this.getNotificationBuilder()
              .setContentText(displayName)
              .setProgress((int) total, (int) recv, false)
              .build();
            AudioCacheService.this.notificationManager.notify(R.id.audio_download_notification, notification);
          }
        }
        
        if ("com.dalroren.hisn.almuslim.kamilan.FileDownloader.broadcast.ERROR".equals(action)) {
          // Download failed, update status and check for pending downloads
          String fromUri = intent.getStringExtra("com.dalroren.hisn.almuslim.kamilan.extra.FROM_URI");
          if (fromUri == null || fromUri.length() <= 0) {
            return;
          }
          if (isCurrentCache || AudioCacheService.this.cacheMap.containsItem(fromUri)) {
            // Item belongs to the current cache or is known to it
            AudioCacheService.this.cacheMap.setStatus(fromUri, CacheItem.Status.ERROR);
            
            // If an error message is available, send that in the error broadcast
            String errorMessage = intent.getStringExtra("com.dalroren.hisn.almuslim.kamilan.extra.ERROR_MESSAGE");
            // A downloader message is forwarded together with the URI; otherwise the generic error
            // with no item is sent.
            if (errorMessage != null && errorMessage.length() > 0) {
              Intent errorIntent = new Intent();
              errorIntent.setAction("com.dalroren.hisn.almuslim.kamilan.AudioCache.broadcast.ERROR");
              errorIntent.addCategory("android.intent.category.DEFAULT");
              errorIntent.putExtra("com.dalroren.hisn.almuslim.kamilan.extra.ERROR_MESSAGE", errorMessage);
              errorIntent.putExtra("com.dalroren.hisn.almuslim.kamilan.extra.FILE", fromUri);
              AudioCacheService.this.broadcastManager.sendBroadcast(errorIntent);
            } else {
              broadcastError();
            }
          }
          
          // A download tracked here ends here, whichever cache is current now.
          endDownload(fromUri, isCurrentCache || isDownloading(fromUri));
        }
        
        if ("com.dalroren.hisn.almuslim.kamilan.FileDownloader.broadcast.CANCELLED".equals(action)) {
          // Download cancelled, update status and check for pending downloads
          String fromUri = intent.getStringExtra("com.dalroren.hisn.almuslim.kamilan.extra.FROM_URI");
          if (fromUri == null || fromUri.length() <= 0) {
            return;
          }
          if (isCurrentCache || AudioCacheService.this.cacheMap.containsItem(fromUri)) {
            // Item belongs to the current cache or is known to it
            AudioCacheService.this.cacheMap.setStatus(fromUri, CacheItem.Status.CANCELLED);
          }
          
          // A download tracked here ends here, whichever cache is current now.
          endDownload(fromUri, isCurrentCache || isDownloading(fromUri));
        }
      }
    }
    
    /**
     * Applies loader replies. LOADED either merges another file's map into the current cache or
     * adopts the loaded map. CANCELLED and the error replies act only when the name matches the
     * load in flight, so stale replies are ignored.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        
        if ("com.dalroren.hisn.almuslim.kamilan.AudioCacheLoader.broadcast.LOADED".equals(action)) {
          String filename = intent.getStringExtra("com.dalroren.hisn.almuslim.kamilan.extra.FILENAME");
          if (filename != null && filename.length() > 0) {
            boolean merge = intent.getBooleanExtra("com.dalroren.hisn.almuslim.kamilan.extra.MERGE_AND_DELETE", false);
            // Merge path: folds another file's map into the current cache and retires that file.
            // The loaded map must already be in the registry, and nothing happens when the name is
            // the current one.
            if (merge) {
              // Merge the loaded cache, then delete its file
              if (filename != null && filename.length() > 0) {
                if (filename.equals(currentFileName) == false) {
                  AudioCacheMap cache = AudioCacheService.getCacheMap(filename);
                  if (cache != null) {
                    cache.deleteListener = mapListener;
                    cache.statusCallback = itemListener;
                    
                    // Merge the current cache into the loaded one
                    if (cache != cacheMap && cacheMap != null) {
                      // The current items are merged into the loaded map, which then becomes the
                      // current map and is registered under currentFileName.
                      cache.mergeFrom(cacheMap);
                    }
                    cacheMap = cache;
                    
                    AudioCacheService.putCacheMap(currentFileName, cacheMap);
                    
                    // getFileStreamPath resolves the name inside the app's private files
                    // directory. The file is deleted in the background and the result is ignored.
                    File file = AudioCacheService.this.getFileStreamPath(filename);
                    String filePath = file.getAbsolutePath();
                    if (file.exists()) {
                      FileDeleteTask.DeleteCallback callback = new NoOpDeleteCallback(AudioCacheService.this, filePath);
                      FileDeleteTask deleteTask = new FileDeleteTask(callback);
                      deleteTask.execute(new String[] { filePath });
                    }
                    
                    // The name is flagged as not found and dropped from the registry, so selecting
                    // it later starts from an empty map and a fresh load.
                    AudioCacheService.markNotFound(AudioCacheService.this, filename);
                    
                    if (filename != null && filename.length() > 0 && cacheMaps != null) {
                      cacheMaps.remove(filename);
                    }
                    
                    // Stamped so that the merged items count as unsaved and the next saveIfChanged
                    // writes them under currentFileName.
                    lastUpdateTime = System.currentTimeMillis();
                    
                    broadcastLoaded(filename);
                  }
                }
              }
            } else {
              // Moving latest cache into new cache, no loading required
              if (filename.equals(currentFileName) || filename.equals(loadingFileName)) {
                // For the current file, merges the in-memory map, including changes made during
                // the load, into the loaded one. Another file's load replaces the current map.
                selectCache(filename, filename.equals(currentFileName));
                
                if (filename.equals(nextFileName)) {
                  nextFileName = "";
                }
                // Stamped so the adopted map counts as unsaved.
                lastUpdateTime = System.currentTimeMillis();
                broadcastLoaded(filename);
                // Cleared only after selectCache. When the name is the one being loaded and no map
                // is registered for it, selectCache's startLoader sees the same name in flight and
                // does not start a second load.
                loadingFileName = "";
              }
            }
          }
        }

        if ("com.dalroren.hisn.almuslim.kamilan.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
          String filename = intent.getStringExtra("com.dalroren.hisn.almuslim.kamilan.extra.FILENAME");
          // Only the load in flight is reported; a late cancellation for an older name is dropped.
          if (filename != null && filename.equals(loadingFileName)) {
            broadcastCancelled(filename);
            loadingFileName = "";
          }
        }

        if ("com.dalroren.hisn.almuslim.kamilan.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
          String filename = intent.getStringExtra("com.dalroren.hisn.almuslim.kamilan.extra.FILENAME");
          boolean merge = intent.getBooleanExtra("com.dalroren.hisn.almuslim.kamilan.extra.MERGE_AND_DELETE", false);
          // During a merge, a missing file is only flagged. Otherwise the load in flight fails
          // with a generic error broadcast.
          if (merge) {
            AudioCacheService.markNotFound(AudioCacheService.this, filename);
          } else {
            if (filename != null && filename.equals(loadingFileName)) {
              broadcastError();
              loadingFileName = "";
            }
          }
        }

        if ("com.dalroren.hisn.almuslim.kamilan.AudioCacheLoader.broadcast.ERROR".equals(action)) {
          String filename = intent.getStringExtra("com.dalroren.hisn.almuslim.kamilan.extra.FILENAME");
          boolean merge = intent.getBooleanExtra("com.dalroren.hisn.almuslim.kamilan.extra.MERGE_AND_DELETE", false);
          if (merge) {
            // Merging, errors are ignored
          } else {
            // Not merging, current cache
            if (filename != null && filename.equals(loadingFileName)) {
              broadcastError();
              loadingFileName = "";
            }
          }
        }
      }
    }
    
    // Audio cache saver broadcast
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        
        if ("com.dalroren.hisn.almuslim.kamilan.AudioCacheSaver.broadcast.SAVED".equals(action)) {
          String filename = intent.getStringExtra("com.dalroren.hisn.almuslim.kamilan.extra.FILENAME");
          if (filename != null && filename.equals(savingFileName)) {
            lastSavedTime = savingStartTime;
            broadcastSaved(filename);
            savingFileName = "";
            if (nextFileName != null && nextFileName.length() > 0) {
              startLoader(nextFileName);
              // Cleared here as well, because startLoader clears it only when the load actually
              // starts, not when it skips a name already loading.
              nextFileName = "";
            }
          }
        }
        
        if ("com.dalroren.hisn.almuslim.kamilan.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
          String filename = intent.getStringExtra("com.dalroren.hisn.almuslim.kamilan.extra.FILENAME");
          if (filename != null && filename.equals(savingFileName)) {
            broadcastCancelled(filename);
            savingFileName = "";
            if (nextFileName != null && nextFileName.length() > 0) {
              startLoader(nextFileName);
              nextFileName = "";
            }
          }
        }
        
        if ("com.dalroren.hisn.almuslim.kamilan.AudioCacheSaver.broadcast.ERROR".equals(action)) {
          String filename = intent.getStringExtra("com.dalroren.hisn.almuslim.kamilan.extra.FILENAME");
          if (filename != null && filename.equals(savingFileName)) {
            broadcastError();
            savingFileName = "";
            if (nextFileName != null && nextFileName.length() > 0) {
              startLoader(nextFileName);
              nextFileName = "";
            }
          }
        }
      }
    }
    
    // Audio cache updater broadcast
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        
        if ("com.dalroren.hisn.almuslim.kamilan.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
          
          // Another cache's item was marked as downloaded
          String key = intent.getStringExtra("com.dalroren.hisn.almuslim.kamilan.extra.KEY");
          if (key == null || key.length() <= 0) {
            return;
          }
          String toPath = intent.getStringExtra("com.dalroren.hisn.almuslim.kamilan.extra.PATH");
          
          // Check autoplay intent and start it
          boolean autoPlay = intent.getBooleanExtra("com.dalroren.hisn.almuslim.kamilan.extra.AUTOPLAY", false);
          if (autoPlay) {
            PendingIntent pendingIntent = intent.getParcelableExtra("com.dalroren.hisn.almuslim.kamilan.extra.AUTOPLAY_INTENT");
            if (pendingIntent != null) {
              try {
                pendingIntent.send();
              } catch (PendingIntent.CanceledException e) {
                // pass
              }
            }
          }
          
          // Only count down downloads that this service is tracking
          boolean downloading = isDownloading(key);
          if (downloadingUris != null) {
            downloadingUris.remove(key);
            if (downloadingUris.isEmpty()) {
              downloadingUris = null;
            }
          }
          
          // Broadcast downloaded event
          broadcastDownloaded(key, toPath);
          
          // Stop foreground service if downloading has ended
          if (downloading) {
            AudioCacheService.this.activeDownloads -= 1;
            if (AudioCacheService.this.activeDownloads <= 0) {
              AudioCacheService.this.activeDownloads = 0;
              saveIfChanged();
              stopForeground(true);
            }
          }
        }
        
        if ("com.dalroren.hisn.almuslim.kamilan.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
          String key = intent.getStringExtra("com.dalroren.hisn.almuslim.kamilan.extra.KEY");
          if (key != null && key.length() > 0) {
            
            // endDownload runs only for a URI that is still tracked, so counted is passed as true.
            if (isDownloading(key)) {
              endDownload(key, true);
            }
          }
        }
        
        if ("com.dalroren.hisn.almuslim.kamilan.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
          String key = intent.getStringExtra("com.dalroren.hisn.almuslim.kamilan.extra.KEY");
          if (key != null && key.length() > 0) {
            if (isDownloading(key)) {
              endDownload(key, true);
            }
          }
        }
      }
    }

}
