/*
 * Runs playlist loading, expansion and saving as queued background jobs, and reports each outcome
 * as a local broadcast. LOAD reads a playlist file, checks its age, and stores the result in the
 * static currentPlaylist. EXPAND rebuilds that current playlist from four string-array resources
 * and can then save it. SAVE writes the current playlist to a file. Each step writes its
 * LoadStatus both to a field and to SharedPreferences, so other code can poll the state through
 * the static helpers without holding the service. CANCEL is handled at once on the calling thread,
 * not in the queue.
 */
package com.dalroren.hisn.almuslim.kamilan;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1587065871_08400d2584_PlaylistManager extends IntentService {
    private final static String PACKAGE_NAME = "com.dalroren.hisn.almuslim.kamilan.Audioplayer_1587065871_08400d2584";

    private final static String PREFS_NAME = PACKAGE_NAME + ".PlaylistManager";

    private final static String ACTION_PREFIX = PACKAGE_NAME + ".PlaylistManager.";

    /**
     * Extras use this prefix, which differs from the one used for actions and broadcasts, so
     * callers should use the EXTRA_ constants rather than build keys themselves.
     */
    private final static String EXTRA_PREFIX = "com.dalroren.hisn.almuslim.kamilan.PlaylistManager.extra.";

    /**
     * Action: Load a playlist.
     * Requires:
     * <ul>
     * <li> FILENAME with the file name</li>
     * <li> MAX_AGE_MILLISECS with the maximum reasonable age of a playlist. A cached playlist will
     * be used only if its age is less or equal to this, otherwise STALE status is returned </li>
     * </ul>
     */
    public final static String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";

    /**
     * Action: Expand a playlist.
     * Requires:
     * <ul>
     * <li> FILES_RES_ID </li>
     * <li> TITLES_RES_ID </li>
     * <li> DESCRIPTIONS_RES_ID </li>
     * <li> TRACK_TYPES_RES_ID </li>
     * </ul>
     */
    public final static String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";

    /**
     * Action: Save a playlist.
     * Requires:
     * <ul>
     * <li> FILENAME </li>
     * </ul>
     */
    public final static String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";

    /**
     * Needs no extras; it is acted on in onStartCommand before it reaches the work queue, so it
     * can interrupt a job already running.
     */
    public final static String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    public final static String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    public final static String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    public final static String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    public final static String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    public final static String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    public final static String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    public final static String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    public final static String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    public final static String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";

    public final static String BROADCAST_PREFIX = PACKAGE_NAME + ".PlaylistManager.broadcast.";

    /**
     * Broadcast event: A playlist is loaded.
     * Params:
     * <ul>
     * <li> FILENAME, if any </li>
     * <li> PLAYLIST_ID </li>
     * </ul>
     */
    public final static String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";

    /**
     * Broadcast event: The requested playlist can't be loaded.
     * Params:
     * <ul>
     * <li> STATUS </li>
     * <li> FILENAME, if any </li>
     * </ul>
     */
    public final static String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";

    /**
     * Broadcast event: A playlist is expanded.
     * Params:
     * <ul>
     * <li> PLAYLIST_ID </li>
     * </ul>
     */
    public final static String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";

    /**
     * Broadcast event: A playlist is saved.
     * Params:
     * <ul>
     * <li> FILENAME </li>
     * </ul>
     */
    public final static String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";

    /**
     * Carries STATUS with the status name at send time, plus FILENAME and PLAYLIST_ID only when
     * the failing path knows them.
     */
    public final static String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Set from the main thread by CANCEL and read on the worker thread; it is never reset, so it
     * stays true for the rest of this service instance's life.
     */
    private volatile boolean cancelled = false;
    private LocalBroadcastManager broadcaster;
    /**
     * Kept in a field so that CANCEL and onDestroy, running on the main thread, can mark the file
     * job that the worker is running as cancelled.
     */
    private volatile Playlist.PlaylistFile playlistFile;
    private volatile Playlist.Expander playlistExpander;

    // keeps a reference to the currently active playlist
    private static Playlist currentPlaylist;

    // keeps track of the current status
    private volatile LoadStatus status = LoadStatus.UNKNOWN;

    /**
     * The name passed to IntentService names its worker thread.
     */
    public Audioplayer_1587065871_08400d2584_PlaylistManager() {
        super(Audioplayer_1587065871_08400d2584_PlaylistManager.class.getSimpleName());
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Local broadcasts are delivered only inside this app's process.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();

            // This runs on the main thread while the worker may be busy, so it flags the running
            // file and expander jobs to stop instead of waiting its turn.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;

                if (playlistFile != null) {
                    playlistFile.state = Playlist.PlaylistFile.State.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }

                this.stopSelf();
            }
        }
        // CANCEL is still passed on and queued, so onHandleIntent later sees it and does nothing
        // in its empty CANCEL branch.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // Unfinished load jobs are marked cancelled when the service dies, but a file being saved
        // is left alone so the write is not cut short.
        if (status != LoadStatus.SAVING &&
                (playlistFile != null) &&
                (
                        playlistFile.state == Playlist.PlaylistFile.State.READY ||
                                playlistFile.state == Playlist.PlaylistFile.State.RUNNING
                )) {
            playlistFile.state = Playlist.PlaylistFile.State.CANCELLED;
        }

        if ((playlistExpander != null) &&
                (
                        playlistExpander.state == Playlist.Expander.State.READY ||
                                playlistExpander.state == Playlist.Expander.State.RUNNING
                )) {
            playlistExpander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String fileName;

            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(LoadStatus.LOADING);

                fileName = intent.getStringExtra(EXTRA_FILENAME);

                // The default is one day: 24 × 3600 × 1000 = 86,400,000 ms.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 3600 * 1000);

                // no file, nothing to do
                if ((fileName == null) || "".equals(fileName)) {
                    setStatus(LoadStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                    return;
                }

                Playlist playlist = loadPlaylist(fileName, maxAge);

                // Checked after loading returns, so a CANCEL that arrived during the read reports
                // CANCELLED_LOADING even if a playlist was built.
                if (cancelled ||
                        (playlistFile != null && playlistFile.isCancelled()) ||
                        (playlistExpander != null && playlistExpander.isCancelled())) {
                    setStatus(LoadStatus.CANCELLED_LOADING);
                    broadcastError(fileName, null);
                    return;
                }

                // Here status holds the reason loadPlaylist set, for example STALE or NOT_FOUND,
                // and it goes out with a not-loaded broadcast rather than an error.
                if (playlist == null) {
                    // broadcast playlist not loaded
                    Intent localIntent = new Intent();
                    localIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    localIntent.putExtra(EXTRA_STATUS, status.name());
                    localIntent.putExtra(EXTRA_FILENAME, fileName);
                    broadcaster.sendBroadcast(localIntent);
                    return;
                }

                // broadcast playlist loaded
                Intent localIntent = new Intent();
                localIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // Stored in a static field, so the playlist outlives this service instance and
                // later EXPAND or SAVE jobs can use it.
                currentPlaylist = playlist;
                localIntent.putExtra(EXTRA_FILENAME, fileName);
                localIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                broadcaster.sendBroadcast(localIntent);
            }
            else if (ACTION_EXPAND.equals(action)) {
                setStatus(LoadStatus.EXPANDING);
                Playlist playlist = null;

                // EXPAND works only on a playlist that an earlier LOAD or setCurrentPlaylist put
                // in place.
                if (currentPlaylist == null) {
                    setStatus(LoadStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                String playlistId = currentPlaylist.id;

                // All four resource ids are required; a missing extra yields 0, which
                // getStringArray cannot resolve.
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                fileName = intent.getStringExtra(EXTRA_FILENAME);

                boolean saveFile = false;
                // A null file name passes this test and reads the flag; savePlaylist then rejects
                // the null name with ERROR_SAVING.
                if (!"".equals(fileName)) {
                    saveFile = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                }

                // we expand the playlist if it hasn't been cancelled
                if (cancelled) {
                    setStatus(LoadStatus.CANCELLED_EXPANDING);
                    broadcastError(null, currentPlaylist.id);
                } else if (currentPlaylist != null) {
                    // loads static strings
                    final Resources res = getResources();
                    if (res != null) {
                        // expands the playlist
                        playlistExpander = new Playlist.Expander(currentPlaylist.id, currentPlaylist.source);

                        final String[] files = res.getStringArray(filesResId);
                        final String[] titles = res.getStringArray(titlesResId);
                        final String[] descr = res.getStringArray(descResId);
                        final String[] trackTypes = res.getStringArray(trackTypesResId);

                        playlistExpander.title       = currentPlaylist.title;
                        playlistExpander.description = currentPlaylist.description;
                        playlistExpander.image       = currentPlaylist.image;
                        playlistExpander.author      = currentPlaylist.author;

                        playlist = playlistExpander
                                .setResources(files, titles, descr, trackTypes)
                                .expand();
                    }
                }

                // A cancel during expand() takes priority over whatever result expand() returned.
                if ((playlistExpander != null) && (playlistExpander.isCancelled())) {
                    setStatus(LoadStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }

                if (playlist != null) {
                    setStatus(LoadStatus.EXPANDED);

                    // we inform the AudioService that the current playlist has been expanded
                    AudioService.onPlaylistExpanded(currentPlaylist);

                    // broadcast playlist expanded
                    Intent localIntent = new Intent();
                    localIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                    localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    currentPlaylist = playlist;
                    localIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcaster.sendBroadcast(localIntent);

                    // The save happens after the EXPANDED broadcast, so listeners hear about the
                    // expansion before any SAVED or ERROR broadcast.
                    if (saveFile) {
                        savePlaylist(playlist, fileName);
                    }
                } else {
                    // broadcast error
                    setStatus(LoadStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
                return;
            }
            else if (ACTION_SAVE.equals(action)) {
                setStatus(LoadStatus.SAVING);

                fileName = intent.getStringExtra(EXTRA_FILENAME);

                // If no playlist has been loaded, currentPlaylist is null and savePlaylist reports
                // ERROR_SAVING.
                savePlaylist(currentPlaylist, fileName);
                return;
            }
            else if (ACTION_CANCEL.equals(action)) {
            }
        }
    }

    ///////////////////////////////////////////////////////////////////////////
    //
    // helpers
    //
    ///////////////////////////////////////////////////////////////////////////

    private Playlist loadPlaylist(String fileName, long maxAge) {
        Playlist playlist = null;
        LoadStatus errStatus = LoadStatus.UNKNOWN;

        playlistFile = new Playlist.PlaylistFile();

        if (playlistFile != null) {
            try {
                // The time is taken before reading, and the age is measured against the timestamp
                // stored in the file.
                long timestamp = System.currentTimeMillis();

                playlistFile.load(this, fileName);

                if (!playlistFile.isCancelled() &&
                        (playlistFile.state != Playlist.PlaylistFile.State.FAILED)) {

                    boolean fresh = true;
                    long playlistAge = timestamp - playlistFile.timestamp;

                    // A maxAge of zero or less turns off the age check. A negative age, meaning a
                    // file time in the future, counts as stale. With the default of 86,400,000 ms,
                    // a file saved 90,000,000 ms ago is STALE.
                    if ((maxAge > 0) && ((playlistAge < 0) || (playlistAge > maxAge))) {
                        // playlist too old
                        fresh = false;
                        setStatus(LoadStatus.STALE);
                    }

                    if (fresh) {
                        playlist = new Playlist(playlistFile, this);
                        setStatus(LoadStatus.FRESH);
                        // AudioService is told about every fresh playlist, even one that the
                        // cancellation check in onHandleIntent later drops.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException e) {
                errStatus = LoadStatus.NOT_FOUND;
            } catch (IOException e) {
                e.printStackTrace();
                errStatus = LoadStatus.ERROR_LOADING;
            } finally {
                // errStatus changes only in the catch blocks, so the finally block overrides the
                // status only after an exception.
                if (errStatus != LoadStatus.UNKNOWN) {
                    setStatus(errStatus);
                }
            }
        }

        return playlist;
    }

    private void savePlaylist(Playlist playlist, String fileName) {
        if (playlist != null && (fileName != null) && !"".equals(fileName)) {
            setStatus(LoadStatus.SAVING);
            // This replaces the field that onDestroy inspects; because status is SAVING, onDestroy
            // does not cancel it.
            playlistFile = new Playlist.PlaylistFile(playlist);
            try {
                playlistFile.save(this, fileName);
                setStatus(LoadStatus.SAVED);
                broadcastPlaylistSaved(fileName);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // Reached for a null playlist, a null or empty file name, or an IOException during the
        // write.
        setStatus(LoadStatus.ERROR_SAVING);
        broadcastError(fileName, null);
    }

    private void broadcastError(String fileName, String playlistId) {
        Intent localIntent = new Intent();
        localIntent.setAction(BROADCAST_ERROR);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra(EXTRA_STATUS, status.name());

        if (fileName != null) {
            localIntent.putExtra(EXTRA_FILENAME, fileName);
        }

        if (playlistId != null) {
            localIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcaster.sendBroadcast(localIntent);
    }

    private void broadcastPlaylistSaved(String fileName) {
        Intent localIntent = new Intent();
        localIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra(EXTRA_FILENAME, fileName);
        broadcaster.sendBroadcast(localIntent);
    }

    /**
     * The field serves this instance, and the SharedPreferences copy lets readStatus answer for
     * code that has no reference to the service.
     */
    private void setStatus(LoadStatus newStatus) {
        status = newStatus;
        saveStatus("STATUS", newStatus);
    }

    static LoadStatus readStatus(ContextWrapper contextWrapper) {
        LoadStatus retVal = LoadStatus.UNKNOWN;

        SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if ((prefs != null) && (prefs.contains("STATUS"))) {
            String status = prefs.getString("STATUS", LoadStatus.UNKNOWN.name());
            // The stored string is always written from a LoadStatus name, so valueOf can map it
            // back to a constant.
            retVal = LoadStatus.valueOf(status);
        }

        return retVal;
    }

    private void saveStatus(String name, LoadStatus status) {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString(name, status.name());
                // commit() writes synchronously, so a readStatus call made right after sees the
                // new value.
                editor.commit();
            }
        }
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist newCurrentPlaylist) {
        currentPlaylist = newCurrentPlaylist;
    }

    /**
     * These helpers read the persisted status, which reflects the last step any instance recorded.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return (readStatus(contextWrapper) == LoadStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        LoadStatus status = readStatus(contextWrapper);
        return ((status == LoadStatus.LOADING) || (status == LoadStatus.EXPANDING));
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        LoadStatus status = readStatus(contextWrapper);
        return ((status == LoadStatus.SAVING) || (status == LoadStatus.EXPANDING));
    }

    /**
     * A max age of 0 disables the age check, so a playlist built this way is never reported STALE.
     */
    static Intent createLoadIntent(Context context, String fileName) {
        Intent retval =
                new Intent(ACTION_LOAD, null,
                        context, Audioplayer_1587065871_08400d2584_PlaylistManager.class);

        retval.putExtra(EXTRA_FILENAME, fileName);
        retval.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return retval;
    }
}
