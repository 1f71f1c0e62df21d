/*
 * Drives AudioCacheService through intents under Robolectric. AppHost starts each service the app
 * starts and records the local broadcasts. A LocalServer serves small MP3 bodies over HTTP. Each
 * test sends actions, calls host.runUntilIdle so that downloads, saves and loads finish, and then
 * checks cache state, files on disk and the order of broadcasts. Tests that call selectCache first
 * send START, because it has to be called on the instance that host.start returns.
 */
package com.dalroren.hisn.almuslim.kamilan;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Common prefix of every extra key the service reads and sends; each key used here is this
     * prefix plus a suffix such as FROM_URI, FILE, STATUS or TO_PATH.
     */
    private static final String EXTRA = "com.dalroren.hisn.almuslim.kamilan.extra.";

    /**
     * Before each test the rule points java.io.tmpdir at the app cache directory. After each test
     * it destroys every service it created and unregisters its broadcast receiver.
     */
    @Rule
    public final AppHost host = new AppHost();

    /**
     * Each test instance gets its own server, and both URLs are registered in field initializers,
     * so every test can download first and second without setup of its own; the empty constructor
     * exists only to declare the exception those initializers can throw.
     */
    private final LocalServer server = new LocalServer();
    private final String first = server.serve("/first.mp3", "audio/mpeg", 200, new byte[] {1, 1});
    private final String second = server.serve("/second.mp3", "audio/mpeg", 200, new byte[] {2, 2});

    public AudioCacheServiceTest() throws Exception {
    }

    @After
    public void stopServer() {
        server.close();
    }

    /**
     * Host.start creates the service on the first call and reuses it on later calls, so every call
     * returns the same instance until the test removes its controller; the start command runs at
     * once, but any work it queues waits for runUntilIdle.
     */
    private AudioCacheService send(String action, String extra, String value) {
        Intent intent = new Intent("com.dalroren.hisn.almuslim.kamilan.AudioCache.action." + action, null, host.app, AudioCacheService.class);
        return host.start(intent.putExtra(EXTRA + extra, value));
    }

    /**
     * Both downloads are queued before anything runs, so the second arrives while the first is
     * still waiting; the method returns only after all the work has settled.
     */
    private AudioCacheService downloadBoth() throws Exception {
        send("DOWNLOAD", "FROM_URI", first);
        AudioCacheService service = send("DOWNLOAD", "FROM_URI", second);
        host.runUntilIdle();
        return service;
    }

    /**
     * Joins, in broadcast order and separated by spaces, the STATUS extra of each STATUS_CHANGE
     * broadcast whose FILE extra is the given URI; a full download gives QUEUED DOWNLOADING
     * DOWNLOADED.
     */
    private String statuses(String uri) {
        StringBuilder statuses = new StringBuilder();
        for (Intent intent : host.broadcasts) {
            if (intent.getAction().endsWith("AudioCache.broadcast.STATUS_CHANGE") && uri.equals(intent.getStringExtra(EXTRA + "FILE"))) {
                statuses.append(intent.getStringExtra(EXTRA + "STATUS")).append(' ');
            }
        }
        return statuses.toString().trim();
    }

    @Test
    public void downloadsIntoTheCache() throws Exception {
        AudioCacheService service = downloadBoth();

        assertTrue(service.isCached(first) && service.isCached(second));
        assertArrayEquals(new byte[] {1, 1}, Files.readAllBytes(new File(service.getItemPath(first)).toPath()));
        assertArrayEquals(new byte[] {2, 2}, Files.readAllBytes(new File(service.getItemPath(second)).toPath()));
        assertEquals(new File(host.app.getCacheDir(), "audio_cache").getPath(), service.getCacheDirectory());
        assertEquals("QUEUED DOWNLOADING DOWNLOADED", statuses(first));
        assertEquals("QUEUED DOWNLOADING DOWNLOADED", statuses(second));
        // The last DOWNLOADED broadcast belongs to second, because second was queued last, so its
        // TO_PATH must match second's item path.
        assertEquals(service.getItemPath(second), host.last("AudioCache", "DOWNLOADED").getStringExtra(EXTRA + "TO_PATH"));
        // Once the queue is empty the service is expected to leave the foreground.
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void aCachedUriIsNotDownloadedAgainAndAnEmptyOneStartsNothing() throws Exception {
        AudioCacheService service = downloadBoth();
        // Clearing here leaves only the broadcasts that the repeated download sends.
        host.broadcasts.clear();

        // The answer for a URI that is already cached comes during host.start itself, before any
        // runUntilIdle: a READY status change and then ALREADY_IN_CACHE.
        send("DOWNLOAD", "FROM_URI", first);
        assertEquals(Arrays.asList("STATUS_CHANGE", "ALREADY_IN_CACHE"), host.actions("AudioCache"));
        assertEquals("READY", statuses(first));
        // An empty URI queues no other service, so nothing is pending right after the send.
        send("DOWNLOAD", "FROM_URI", "");
        assertNull(shadowOf(host.app).peekNextStartedService());
        host.runUntilIdle();
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void deletesACachedItemsFileOnly() throws Exception {
        AudioCacheService service = downloadBoth();
        File file = new File(service.getItemPath(first));
        host.broadcasts.clear();

        // Deleting a URI the cache never held sends no AudioCache broadcast at all.
        send("DELETE", "FROM_URI", server.url("/unknown.mp3"));
        host.runUntilIdle();
        assertEquals(Arrays.asList(), host.actions("AudioCache"));

        send("DELETE", "FROM_URI", first);
        host.runUntilIdle();
        assertFalse(file.exists());
        assertFalse(service.isCached(first));
        // After the delete, the item's location falls back to the remote URI.
        assertEquals(first, service.getItemLocation(first));
        assertEquals(file.getPath(), host.last("AudioCache", "DELETED").getStringExtra(EXTRA + "TO_PATH"));
        assertTrue(service.isCached(second));

        // Destroyed while a delete runs: the delete still ends.
        File secondFile = new File(service.getItemPath(second));
        send("DELETE", "FROM_URI", second);
        // The controller is removed from host.services before it is destroyed, so runUntilIdle no
        // longer idles its looper and AppHost's after does not destroy it a second time.
        host.services.remove(AudioCacheService.class).destroy();
        host.runUntilIdle();
        assertFalse(secondFile.exists());
    }

    @Test
    @SuppressWarnings("unchecked")
    public void servesABoundClient() throws Exception {
        downloadBoth();
        // OnBind is expected to return a ServiceBinder whose getService gives the running
        // instance, which the test then calls directly.
        AudioCacheService service = ((ServiceBinder<AudioCacheService>) host.services.get(AudioCacheService.class)
                .get().onBind(new Intent(host.app, AudioCacheService.class))).getService();

        assertEquals(CacheItem.Status.DOWNLOADED, service.getCacheItem(first).status);
        // A downloaded item's location is its local path.
        assertEquals(service.getItemPath(first), service.getItemLocation(first));
        host.broadcasts.clear();
        // These calls go straight to the service instead of through intents; runUntilIdle then
        // delivers their broadcasts.
        service.setItemStatusAndProgress(first, 40, CacheItem.Status.ERROR);
        service.setItemPinned(second, false);
        host.runUntilIdle();
        assertEquals("ERROR", statuses(first));
        assertEquals(40, service.getCacheItem(first).progress);
        // Unpinning second makes it count as not cached, and its location reverts to the URI.
        assertFalse(service.isCached(second));
        assertEquals(second, service.getItemLocation(second));
    }

    @Test
    public void aFullCacheDropsTheLeastRecentlyUsedItemAndItsFile() throws Exception {
        AudioCacheService service = send("START", "FILENAME", null);
        // A map with capacity 1 is registered under the name before selectCache, so the service
        // uses this map and the first download fills it.
        AudioCacheService.putCacheMap("lru-cache", new AudioCacheMap(1, null));
        service.selectCache("lru-cache", false);
        send("DOWNLOAD", "FROM_URI", first);
        host.runUntilIdle();
        File file = new File(service.getItemPath(first));
        assertTrue(file.exists());

        // Downloading second into the full map evicts first: its file is removed, and a DELETED
        // broadcast carries first as FROM_URI.
        send("DOWNLOAD", "FROM_URI", second);
        host.runUntilIdle();
        assertFalse(file.exists());
        assertFalse(service.hasItem(first));
        assertEquals(first, host.last("AudioCache", "DELETED").getStringExtra(EXTRA + "FROM_URI"));
        assertTrue(service.isCached(second));
    }

    @Test
    public void savesTheNamedCacheWhenDownloadsEndAndLoadsItBack() throws Exception {
        AudioCacheService service = send("START", "FILENAME", null);
        service.selectCache("cache-one", false);
        send("DOWNLOAD", "FROM_URI", first);
        host.runUntilIdle();
        // The finished download alone triggers a save of the selected cache, reported with
        // FILENAME cache-one and written to the app's files directory.
        assertEquals("cache-one", host.last("AudioCache", "SAVED").getStringExtra(EXTRA + "FILENAME"));
        assertTrue(host.app.getFileStreamPath("cache-one").exists());

        send("SAVE_CACHE", "FILENAME", "cache-copy");
        host.runUntilIdle();
        assertEquals("cache-copy", host.last("AudioCache", "SAVED").getStringExtra(EXTRA + "FILENAME"));
        String path = service.getItemPath(first);
        AudioCacheMap before = service.cacheMap;
        // With no map registered for cache-copy, LOAD_CACHE must read the saved file, and the test
        // expects the loaded map to be registered under that name and made current.
        AudioCacheService.putCacheMap("cache-copy", null);
        send("LOAD_CACHE", "FILENAME", "cache-copy");
        host.runUntilIdle();
        assertNotSame(before, service.cacheMap);
        assertSame(AudioCacheService.getCacheMap("cache-copy"), service.cacheMap);
        assertEquals("cache-copy", service.currentFileName);
        assertTrue(service.isCached(first));
        // Paths survive the save and load, so the loaded entry still points at the same file.
        assertEquals(path, service.getItemPath(first));
    }

    @Test
    public void saveAndLoadRules() throws Exception {
        // Loading a name that was never saved sends only ERROR.
        send("LOAD_CACHE", "FILENAME", "cache-none");
        host.runUntilIdle();
        assertEquals(Arrays.asList("ERROR"), host.actions("AudioCache"));

        // Nothing changed since the service started, so ONLY_IF_CHANGED saves nothing.
        Intent onlyIfChanged = new Intent("com.dalroren.hisn.almuslim.kamilan.AudioCache.action.SAVE_CACHE", null, host.app, AudioCacheService.class);
        host.start(onlyIfChanged.putExtra(EXTRA + "FILENAME", "cache-two").putExtra(EXTRA + "ONLY_IF_CHANGED", true));
        // Host.start does not take started services off the queue, so an empty queue here shows
        // that no saver was started.
        assertNull(shadowOf(host.app).getNextStartedService());
        // A second save of a name waits for the reply to the first.
        send("SAVE_CACHE", "FILENAME", "cache-two");
        send("SAVE_CACHE", "FILENAME", "cache-two");
        // Two saves of one name, back to back, start only one AudioCacheSaver.
        assertEquals(AudioCacheSaver.class.getName(), shadowOf(host.app).getNextStartedService().getComponent().getClassName());
        assertNull(shadowOf(host.app).getNextStartedService());

        // A change made while a save runs still counts as unsaved after the save.
        AudioCacheService service = send("SAVE_CACHE", "FILENAME", "cache-three");
        // The saver is started by hand and its worker looper idled, so the save runs before the
        // change below.
        AudioCacheSaver saver = host.start(shadowOf(host.app).getNextStartedService());
        shadowOf((Looper) ReflectionHelpers.getField(saver, "mServiceLooper")).idle();
        // The 2 ms pause puts the change at a later time than the save.
        Thread.sleep(2);
        service.setItemStatus(first, CacheItem.Status.ERROR);
        host.runUntilIdle();
        assertEquals("cache-three", host.last("AudioCache", "SAVED").getStringExtra(EXTRA + "FILENAME"));
        host.start(onlyIfChanged);
        // Because the change came after the save, ONLY_IF_CHANGED now starts a saver.
        assertNotNull(shadowOf(host.app).getNextStartedService());
    }

    @Test
    public void aLoadedCacheTakesInTheChangesMadeWhileItLoaded() throws Exception {
        // A map that holds first as cached is written to the file cache-merge before the service
        // exists, so selecting that name loads it from disk.
        AudioCacheMap saved = new AudioCacheMap(8, null);
        saved.setCached(first, true);
        saved.save(host.app, "cache-merge");
        AudioCacheService service = send("START", "FILENAME", null);
        service.selectCache("cache-merge", false);
        // This change is made before the load has run and must still be there after it.
        service.setItemStatus(second, CacheItem.Status.ERROR);
        host.runUntilIdle();

        assertEquals("cache-merge", host.last("AudioCache", "LOADED").getStringExtra(EXTRA + "FILENAME"));
        assertTrue(service.isCached(first));
        assertEquals(CacheItem.Status.ERROR, service.getCacheItem(second).status);
    }

    @Test
    public void recordsADownloadForACacheThatIsNoLongerCurrent() throws Exception {
        AudioCacheService service = send("START", "FILENAME", null);
        service.selectCache("cache-earlier", false);
        // Saving gives cache-earlier a file on disk.
        send("SAVE_CACHE", "FILENAME", "cache-earlier");
        host.runUntilIdle();
        send("DOWNLOAD", "FROM_URI", first);
        // The download was started for cache-earlier; the service then switches to cache-later and
        // the in-memory map for cache-earlier is cleared, so the test looks for the finished
        // download in the saved file rather than in the current map.
        service.selectCache("cache-later", false);
        AudioCacheService.putCacheMap("cache-earlier", null);
        host.runUntilIdle();

        String path = host.last("AudioCache", "DOWNLOADED").getStringExtra(EXTRA + "TO_PATH");
        assertEquals(first, host.last("AudioCache", "DOWNLOADED").getStringExtra(EXTRA + "FROM_URI"));
        AudioCacheMap earlier = new AudioCacheMap(8, null);
        earlier.load(host.app, "cache-earlier");
        assertTrue(earlier.isCached(first));
        assertEquals(path, earlier.getPath(first));
        assertFalse(service.hasItem(first));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void aFailedDownloadForACacheThatIsNoLongerCurrentStillEnds() throws Exception {
        AudioCacheService service = send("START", "FILENAME", null);
        service.selectCache("cache-left", false);
        // A 404 makes the download fail after the cache it was started for is no longer selected.
        String missing = server.serve("/missing.mp3", "audio/mpeg", 404, new byte[0]);
        send("DOWNLOAD", "FROM_URI", missing);
        service.selectCache("cache-now", false);
        host.runUntilIdle();

        assertFalse(service.isDownloading(missing));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void mapRules() throws Exception {
        AudioCacheMap map = new AudioCacheMap(2, null);
        // Names made from URLs end in .mp3 even when the URL has a query, and the same file name
        // under two different paths gives two different names.
        String name = map.createFileName("http://127.0.0.1/a/track.mp3?x=1");
        assertTrue(name.endsWith(".mp3"));
        assertFalse(name.equals(map.createFileName("http://127.0.0.1/b/track.mp3")));

        map.setStatus("a", CacheItem.Status.READY);
        map.setStatus("b", CacheItem.Status.READY);
        // With capacity 2, reading a marks it as used, so adding c evicts b, the least recently
        // used item.
        map.getItem("a");
        map.setStatus("c", CacheItem.Status.READY);
        assertTrue(map.containsItem("a") && map.containsItem("c"));
        assertFalse(map.containsItem("b"));

        AudioCacheMap other = new AudioCacheMap(2, null);
        other.setCached("c", true);
        // MergeFrom takes in c's cached flag; with no path set, c's location is the key itself.
        map.mergeFrom(other);
        assertTrue(map.isCached("c"));
        assertEquals("c", map.getLocation("c"));
    }
}
