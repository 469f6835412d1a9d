/*
 * Runs playlist work on the IntentService worker thread: LOAD reads a stored playlist and checks
 * its age, EXPAND builds a larger playlist from resource string arrays starting from the current
 * one, and SAVE writes the current playlist to a file. Each step records a PlaylistStatus both in
 * a field and in private shared preferences, then reports the outcome through local broadcasts.
 * The static currentPlaylist is the shared state: successful LOAD and EXPAND replace it, and
 * EXPAND and SAVE read it, so a playlist must be loaded or set before either can succeed. CANCEL
 * is handled on the main thread by flagging the instance and cancelling the active store or
 * expander.
 */
package com.mivorio.dev378700.app441919;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio56132_PlaylistManager extends IntentService {
    /**
     * Static, so it outlives any one service instance; it is written by the loaded and expanded
     * broadcasters and by setCurrentPlaylist, and read by the EXPAND and SAVE branches.
     */
    private static Playlist currentPlaylist;

    private final static String
            LOAD = "com.mivorio.dev378700.app441919.Audio56132.PlaylistManager.action.LOAD";

    private final static String
            EXPAND = "com.mivorio.dev378700.app441919.Audio56132.PlaylistManager.action.EXPAND";

    private final static String
            SAVE = "com.mivorio.dev378700.app441919.Audio56132.PlaylistManager.action.SAVE";

    private final static String
            CANCEL = "com.mivorio.dev378700.app441919.Audio56132.PlaylistManager.action.CANCEL";

    private final static String
            EXTRA_FILENAME = "com.mivorio.dev378700.app441919.PlaylistManager.extra.FILENAME";

    private final static String
            EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev378700.app441919.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

    private final static String
            EXTRA_FILES_RES_ID = "com.mivorio.dev378700.app441919.PlaylistManager.extra.FILES_RES_ID";

    private final static String
            EXTRA_TITLES_RES_ID = "com.mivorio.dev378700.app441919.PlaylistManager.extra.TITLES_RES_ID";

    private final static String
            EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev378700.app441919.PlaylistManager.extra.MAX_AGE_MILLISECS";

    private final static String
            EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev378700.app441919.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    private final static String
            EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev378700.app441919.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    private final static String
            EXTRA_PLAYLIST_ID = "com.mivorio.dev378700.app441919.PlaylistManager.extra.PLAYLIST_ID";

    private final static String
            BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev378700.app441919.Audio56132.PlaylistManager.broadcast.PLAYLIST_LOADED";

    private final static String
            BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev378700.app441919.Audio56132.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

    /**
     * Unlike the other actions, this one and BROADCAST_PLAYLIST_SAVED are package-visible, so
     * receivers in the package can filter on them directly.
     */
    final static String
            BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev378700.app441919.Audio56132.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    final static String
            BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev378700.app441919.Audio56132.PlaylistManager.broadcast.PLAYLIST_SAVED";

    private final static String
            BROADCAST_ERROR = "com.mivorio.dev378700.app441919.Audio56132.PlaylistManager.broadcast.ERROR";

    private final static String
            EXTRA_STATUS = "com.mivorio.dev378700.app441919.PlaylistManager.extra.STATUS";

    private LocalBroadcastManager
            broadcastManager;

    /**
     * Volatile because the worker thread writes it while onDestroy and the broadcasters may read
     * it from another thread; saveStatus keeps a persisted copy for readStatus.
     */
    private volatile PlaylistStatus
            status = PlaylistStatus.UNKNOWN;

    /**
     * Set on the main thread by a CANCEL intent and read by the worker; this class only ever
     * assigns it true, so it stays set for the rest of this instance's life.
     */
    private volatile boolean
            cancelled;

    /**
     * Holds the store of the load or save in progress so onStartCommand and onDestroy can mark it
     * cancelled from another thread.
     */
    private volatile Playlist.PlaylistStore store;

    /**
     * Holds the expander of the latest EXPAND so a CANCEL or onDestroy can stop it mid-build.
     */
    private volatile Playlist.PlaylistExpander expander;

    private final static String
            PREFS_NAME = "com.mivorio.dev378700.app441919.Audio56132.PlaylistManager";

    private final static String
            PREFS_ITEM_STATUS = "STATUS";

    //region Static Getters
    static Playlist getCurrentPlaylist() {
        return Audio56132_PlaylistManager.currentPlaylist;
    }

    static boolean isExpanding(final ContextWrapper contextWrapper) {
        final PlaylistStatus playlistStatus = readStatus(contextWrapper);

        // Reads the persisted status, so this works even when the service is not running.
        return playlistStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isLoading(final ContextWrapper contextWrapper) {
        final PlaylistStatus playlistStatus = readStatus(contextWrapper);

        // EXPANDING counts as loading as well as expanding.
        return playlistStatus == PlaylistStatus.LOADING
                || playlistStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(final ContextWrapper contextWrapper) {
        final PlaylistStatus playlistStatus = readStatus(contextWrapper);

        // EXPANDING also counts as saving, matching the optional save that can follow an expand.
        return playlistStatus == PlaylistStatus.SAVING
                || playlistStatus == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns UNKNOWN when the preference key is absent; a stored string that is not a
     * PlaylistStatus name makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(final ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        final SharedPreferences sharedPreferences =
                contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        if (sharedPreferences != null) {
            if (sharedPreferences.contains(PREFS_ITEM_STATUS)) {
                status = PlaylistStatus.valueOf(sharedPreferences.getString(PREFS_ITEM_STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }
    //endregion

    //region Private Helpers
    private void saveStatus(final String name, final PlaylistStatus value) {
        final SharedPreferences sharedPreferences =
                getSharedPreferences(Audio56132_PlaylistManager.PREFS_NAME, Context.MODE_PRIVATE);

        if (sharedPreferences != null) {
            final SharedPreferences.Editor editor =
                    sharedPreferences.edit();

            if (editor != null) {
                editor.putString(name, value.name());
                // commit writes synchronously, so the new status is on disk before the broadcast
                // that usually follows, and a receiver calling readStatus sees it.
                editor.commit();
            }
        }
    }

    /**
     * Every status change goes through here so the field and the persisted copy match.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        saveStatus(Audio56132_PlaylistManager.PREFS_ITEM_STATUS, status);
    }
    //endregion

    //region IntentService
    public Audio56132_PlaylistManager() {
        super("Audio56132_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is left alone when the service is destroyed so the file write is not
        // interrupted, while a pending or running load is marked cancelled.
        if (status != PlaylistStatus.SAVING) {
            if (store != null) {
                if (store.isPending() || store.isRunning()) {
                    store.state = Playlist.PlaylistStore.LoadState.CANCELLED;
                }
            }
        }
        // An expander is cancelled regardless of status.
        if (expander != null) {
            if (expander.isPending() || expander.isRunning()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // Checked here rather than in onHandleIntent because that method takes queued intents
            // one at a time, so a queued cancel would only run after the current job finished.
            if (CANCEL.equals(action)) {
                cancelled = true;
                if (store != null) {
                    store.state = Playlist.PlaylistStore.LoadState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }

        // CANCEL is still handed to the superclass and queued, but onHandleIntent has no branch
        // for it, so it does nothing there.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String fileName =
                        intent.getStringExtra(EXTRA_FILENAME);
                final long maxAgeMillisecs =
                        intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
                if (fileName != null && !"".equals(fileName)) {
                    final Playlist playlist =
                            loadPlaylist(fileName, maxAgeMillisecs);
                    // Any of three cancel signals (the CANCEL flag, the store or the expander)
                    // turns the result into CANCELLED_LOADING, even if a playlist was read.
                    if (!cancelled
                            && (store == null || !store.isCancelled())
                            && (expander == null || !expander.isCancelled())) {
                        if (playlist != null) {
                            broadcastLoadedPlaylist(playlist, fileName);
                        } else {
                            // A null playlist leaves the status set by loadPlaylist, such as
                            // STALE, NOT_FOUND or ERROR_LOADING, or still LOADING when the store
                            // failed, and receivers get it in EXTRA_STATUS.
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                            broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                    }
                } else {
                    // A null or empty file name never reaches the store.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                }
            } else if (EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                final Playlist playlist = currentPlaylist;
                if (playlist != null) {
                    final String playlistId = playlist.id;
                    // Each resource ID defaults to 0 when absent, so callers must supply all four
                    // arrays for getStringArray to find them.
                    final int descriptionsId
                            = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int filesId
                            = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesId
                            = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int trackTypesId
                            = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String fileName
                            = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty name disables the follow-up save; a null name passes this test, but
                    // savePlaylist then rejects it with ERROR_SAVING.
                    final boolean saveAfterExpanding
                            = !"".equals(fileName) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    Playlist playlistExpanded =
                            null;
                    // A CANCEL that arrived before the build stops the expand before any resources
                    // are read.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                    } else if (playlist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // The new expander copies artist, artwork, description and genre from
                            // the current playlist, then takes the four arrays of track data
                            // together.
                            expander =
                                    new Playlist.PlaylistExpander(playlist.id, playlist.ownerClass);
                            if (expander != null) {
                                final String[] files = resources.getStringArray(filesId);
                                final String[] titles = resources.getStringArray(titlesId);
                                final String[] descriptions = resources.getStringArray(descriptionsId);
                                final String[] trackTypes = resources.getStringArray(trackTypesId);
                                expander.artist = playlist.artist;
                                expander.artwork = playlist.artwork;
                                expander.description = playlist.description;
                                expander.genre = playlist.genre;
                                playlistExpanded =
                                        expander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // Checked before the result, so a build that finished but was cancelled is
                    // reported as cancelled, not expanded.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (playlistExpanded != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService gets the original playlist, and the broadcast below then
                        // makes the expanded one current.
                        AudioService.onPlaylistExpanded(playlist);
                        broadcastExpandedPlaylist(playlistExpanded);
                        if (saveAfterExpanding) {
                            // Runs on this same worker thread, so the SAVED or error broadcast
                            // comes after the expanded broadcast.
                            savePlaylist(playlistExpanded, fileName);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (SAVE.equals(action)) {
                // SAVE writes whatever currentPlaylist holds now; if it is null, savePlaylist
                // reports ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                final Playlist playlist = currentPlaylist;
                final String fileName
                        = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, fileName);
            }
        }
    }
    //endregion

    //region Intent Builders
    static Intent buildLoadIntent(Context context, String fileName) {
        // Explicit intent aimed at this service and carrying the LOAD action.
        Intent result = new Intent(LOAD, null, context, Audio56132_PlaylistManager.class);
        result.putExtra(EXTRA_FILENAME,
                fileName);
        //** 0 disables the age check **//
        result.putExtra(EXTRA_MAX_AGE_MILLISECS,
                0L);

        return result;
    }
    //endregion

    //region Event Broadcasters
    private void broadcastLoadedPlaylist(final Playlist playlist, final String fileName) {
        if (playlist != null) {
            final Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // Set before sending, so a receiver that calls getCurrentPlaylist on the broadcast
            // gets this playlist.
            currentPlaylist = playlist;
            broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(broadcastIntent);
        }
    }

    private void broadcastExpandedPlaylist(final Playlist playlist) {
        if (playlist != null) {
            final Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // Replaces the current playlist with the expanded one before receivers hear of it.
            currentPlaylist = playlist;
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(broadcastIntent);
        }
    }

    private void broadcastError(final String fileName, final String playlistId) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Carries the status as it stands when sent, so callers must set the status before
        // broadcasting an error.
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (fileName != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void broadcastSaved(final String fileName) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
        broadcastManager.sendBroadcast(broadcastIntent);
    }
    //endregion

    //region Private Storage Helpers
    private Playlist loadPlaylist(final String fileName, final long maxAgeMillisecs) {
        // Kept in the field so CANCEL or onDestroy can mark this load cancelled while load is
        // running.
        store = new Playlist.PlaylistStore();
        Playlist loadedPlaylist =
                null;
        if (store != null) {
            try {
                // The time is taken before loading, so age is measured from when the request
                // started, not after the file read.
                long now = System.currentTimeMillis();
                store.load(this, fileName);
                boolean isCancelled = store.isCancelled();
                boolean isFailed = store.isFailed();
                // A cancelled or failed store returns null with the status left at LOADING.
                if (!isCancelled && !isFailed) {
                    final long age = now - store.timestamp;
                    // && binds tighter than ||, so a limit of 0 or less skips the check;
                    // otherwise, with now = 10,000 and timestamp = 4,000, age = 6,000 passes a
                    // 86,400,000 limit, while a timestamp after now gives a negative age and
                    // counts as STALE.
                    if (maxAgeMillisecs <= 0 || age >= 0 && age <= maxAgeMillisecs) {
                        loadedPlaylist = store.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(loadedPlaylist);
                    } else {
                        loadedPlaylist = null;
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException e) {
                loadedPlaylist = null;
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                loadedPlaylist = null;
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return loadedPlaylist;
    }

    private void savePlaylist(final Playlist playlist, final String fileName) {
        // A missing playlist, a null name or an empty name is reported as ERROR_SAVING without
        // touching storage.
        boolean isInvalid =
                playlist == null || fileName == null || "".equals(fileName);
        if (isInvalid) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // Replaces any load store, and with status SAVING onDestroy leaves this store running.
            store = new Playlist.PlaylistStore(playlist);
            if (store != null) {
                try {
                    store.save(this, fileName);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastSaved(fileName);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(fileName, null);
                }
            }
        }
    }
    //endregion

    public static String getPrefix() {
        // Common start of this class's action and broadcast names, except the extras, which omit
        // the Audio56132 segment.
        return "com.mivorio.dev378700.app441919.Audio56132.PlaylistManager.";
    }

    /**
     * Sets the shared playlist directly, without the broadcast that load and expand send.
     */
    static void setCurrentPlaylist(final Playlist playlist) {
        currentPlaylist = playlist;
    }
}
