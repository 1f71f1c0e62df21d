/*
 * Tests the playlist manager service by sending it intents through the AppHost rule, letting its
 * work finish with runUntilIdle, then checking the broadcasts the host recorded under SOURCE and
 * the manager's static current playlist. That static playlist is state shared between tests and
 * service, so each test sets it, or clears it, before it starts the service. The save, load,
 * expand and cancel actions are checked for their success paths, their error statuses and the
 * order of their broadcasts.
 */
package com.dalroren.hisn.almuslim.kamilan;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Passed to host.last and host.actions to pick out the broadcasts that came from the manager.
     */
    private static final String SOURCE = "Audioplayer_1587065871_08400d2584.PlaylistManager";

    @Rule
    public final AppHost host = new AppHost();

    /**
     * Builds an explicit intent to the manager carrying the file name; the file name may be null,
     * as for CANCEL.
     */
    private Intent intent(String action, String fileName) {
        return new Intent(action, null, host.app, Audioplayer_1587065871_08400d2584_PlaylistManager.class)
                .putExtra(Audioplayer_1587065871_08400d2584_PlaylistManager.EXTRA_FILENAME, fileName);
    }

    /**
     * Reads the status extra of the latest recorded broadcast with the given name.
     */
    private String status(String name) {
        return host.last(SOURCE, name).getStringExtra(Audioplayer_1587065871_08400d2584_PlaylistManager.EXTRA_STATUS);
    }

    /**
     * Flattens each track to "file|title|description|trackType", so two playlists compare equal
     * only when all four fields match in the same track order; null fields become "null".
     */
    private static List<String> titles(Playlist playlist) {
        List<String> titles = new ArrayList<>();
        for (Playlist.Track track : playlist.tracks) {
            titles.add(track.file + "|" + track.title + "|" + track.description + "|" + track.trackType);
        }
        return titles;
    }

    @Test
    public void expandsSavesAndLoadsAPlaylist() throws Exception {
        Audioplayer_1587065871_08400d2584_PlaylistManager.setCurrentPlaylist(
                new Playlist("list-1", "source", "Title", "About", "cover.png", "Author", Collections.<Playlist.Track>emptyList()));
        // Platform string arrays serve as the track data: files, titles, descriptions and types
        // come from four separate array resources.
        host.start(intent(Audioplayer_1587065871_08400d2584_PlaylistManager.ACTION_EXPAND, "playlist-1")
                .putExtra(Audioplayer_1587065871_08400d2584_PlaylistManager.EXTRA_FILES_RES_ID, android.R.array.emailAddressTypes)
                .putExtra(Audioplayer_1587065871_08400d2584_PlaylistManager.EXTRA_TITLES_RES_ID, android.R.array.postalAddressTypes)
                .putExtra(Audioplayer_1587065871_08400d2584_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, android.R.array.imProtocols)
                .putExtra(Audioplayer_1587065871_08400d2584_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, android.R.array.phoneTypes)
                .putExtra(Audioplayer_1587065871_08400d2584_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, true));
        host.runUntilIdle();

        // With save-after-expanding set, a single start must broadcast the expansion first and
        // then the save.
        assertEquals(java.util.Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), host.actions(SOURCE));
        assertEquals("list-1", host.last(SOURCE, "PLAYLIST_EXPANDED").getStringExtra(Audioplayer_1587065871_08400d2584_PlaylistManager.EXTRA_PLAYLIST_ID));
        Playlist expanded = Audioplayer_1587065871_08400d2584_PlaylistManager.getCurrentPlaylist();
        String[] files = host.app.getResources().getStringArray(android.R.array.emailAddressTypes);
        assertEquals(files.length, expanded.tracks.size());
        assertEquals(host.app.getResources().getStringArray(android.R.array.postalAddressTypes)[1], expanded.tracks.get(1).title);
        assertEquals("Author", expanded.author);

        // Clearing the in-memory playlist makes the LOAD read the saved file instead of reusing
        // the expanded object.
        Audioplayer_1587065871_08400d2584_PlaylistManager.setCurrentPlaylist(null);
        host.start(intent(Audioplayer_1587065871_08400d2584_PlaylistManager.ACTION_LOAD, "playlist-1"));
        host.runUntilIdle();
        Playlist loaded = Audioplayer_1587065871_08400d2584_PlaylistManager.getCurrentPlaylist();
        assertEquals("list-1", host.last(SOURCE, "PLAYLIST_LOADED").getStringExtra(Audioplayer_1587065871_08400d2584_PlaylistManager.EXTRA_PLAYLIST_ID));
        assertArrayEquals(new String[] {"list-1", "source", "Title", "About", "cover.png", "Author"},
                new String[] {loaded.id, loaded.source, loaded.title, loaded.description, loaded.image, loaded.author});
        assertEquals(titles(expanded), titles(loaded));
        // A successful load also installs the same instance as the audio service's playlist.
        assertSame(loaded, AudioService.playlist);
        assertEquals(LoadStatus.FRESH, Audioplayer_1587065871_08400d2584_PlaylistManager.readStatus(host.app));
    }

    @Test
    public void loadAndSaveRules() throws Exception {
        Audioplayer_1587065871_08400d2584_PlaylistManager.setCurrentPlaylist(null);
        // With no current playlist there is nothing to save, so the save ends with an ERROR
        // broadcast.
        host.start(intent(Audioplayer_1587065871_08400d2584_PlaylistManager.ACTION_SAVE, "playlist-2"));
        host.runUntilIdle();
        assertEquals("ERROR_SAVING", status("ERROR"));

        Audioplayer_1587065871_08400d2584_PlaylistManager.setCurrentPlaylist(
                new Playlist("list-2", null, null, null, null, null, Collections.<Playlist.Track>emptyList()));
        host.start(intent(Audioplayer_1587065871_08400d2584_PlaylistManager.ACTION_SAVE, "playlist-2"));
        host.runUntilIdle();
        // The file is now at least 20 ms old, which is more than the 10 ms max age, so the load
        // reports STALE instead of loading.
        Thread.sleep(20);
        host.start(intent(Audioplayer_1587065871_08400d2584_PlaylistManager.ACTION_LOAD, "playlist-2")
                .putExtra(Audioplayer_1587065871_08400d2584_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 10L));
        host.runUntilIdle();
        assertEquals("STALE", status("PLAYLIST_NOT_LOADED"));

        // A name with no saved file gives NOT_FOUND, and readStatus keeps that result.
        host.start(intent(Audioplayer_1587065871_08400d2584_PlaylistManager.ACTION_LOAD, "playlist-none"));
        host.runUntilIdle();
        assertEquals("NOT_FOUND", status("PLAYLIST_NOT_LOADED"));
        assertEquals(LoadStatus.NOT_FOUND, Audioplayer_1587065871_08400d2584_PlaylistManager.readStatus(host.app));

        // An empty file name is reported as a loading error, not as NOT_FOUND.
        host.start(intent(Audioplayer_1587065871_08400d2584_PlaylistManager.ACTION_LOAD, ""));
        host.runUntilIdle();
        assertEquals("ERROR_LOADING", status("ERROR"));
    }

    @Test
    public void cancelEndsALoadAsCancelled() throws Exception {
        Audioplayer_1587065871_08400d2584_PlaylistManager.setCurrentPlaylist(
                new Playlist("list-3", null, null, null, null, null, Collections.<Playlist.Track>emptyList()));
        Audioplayer_1587065871_08400d2584_PlaylistManager manager =
                host.start(intent(Audioplayer_1587065871_08400d2584_PlaylistManager.ACTION_SAVE, "playlist-3"));
        // The worker is kept busy until the CANCEL has arrived.
        CountDownLatch cancelled = new CountDownLatch(1);
        // The private worker looper is read by reflection so that a blocking task can be queued
        // ahead of the LOAD.
        Looper worker = ReflectionHelpers.getField(manager, "mServiceLooper");
        new Handler(worker).post(() -> {
            try {
                // Blocks the worker thread, so the LOAD stays queued behind this task.
                cancelled.await();
            } catch (InterruptedException e) {
                // Restores the interrupt flag that await cleared.
                Thread.currentThread().interrupt();
            }
        });
        host.start(intent(Audioplayer_1587065871_08400d2584_PlaylistManager.ACTION_LOAD, "playlist-3"));
        host.start(intent(Audioplayer_1587065871_08400d2584_PlaylistManager.ACTION_CANCEL, null));
        // Releasing the worker only after both starts means the LOAD runs after the CANCEL has
        // been handled.
        cancelled.countDown();
        host.runUntilIdle();

        assertEquals("CANCELLED_LOADING", status("ERROR"));
        // A cancelled load must not also report success.
        assertNull(host.last(SOURCE, "PLAYLIST_LOADED"));
    }
}
