/*
 * A background service that loads, expands and saves a playlist, one queued request at a time on
 * its worker thread. It reports each outcome through local broadcasts and writes a status to
 * private SharedPreferences, so other components can poll it through readStatus and the isXxx
 * helpers. The last loaded or expanded playlist is kept in a static field shared across service
 * instances. Expand and save both work on that field, so a load or setLastPlaylist must come
 * before them. Cancel requests are caught in onStartCommand on the main thread and flag the
 * running loader or expander; onHandleIntent checks those flags once the work returns.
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

public class Audio56139_PlaylistManager extends IntentService {
    private static final String ACTION_LOAD = "com.mivorio.dev378700.app441919.Audio56139.PlaylistManager.action.LOAD";
    private static final String ACTION_LOAD_COMPLETED = "com.mivorio.dev378700.app441919.Audio56139.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String ACTION_LOAD_FAILED = "com.mivorio.dev378700.app441919.Audio56139.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_SAVE_COMPLETED = "com.mivorio.dev378700.app441919.Audio56139.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String ACTION_EXPAND_COMPLETED = "com.mivorio.dev378700.app441919.Audio56139.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_EXPAND = "com.mivorio.dev378700.app441919.Audio56139.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.mivorio.dev378700.app441919.Audio56139.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.mivorio.dev378700.app441919.Audio56139.PlaylistManager.action.CANCEL";
    private static final String ERROR = "com.mivorio.dev378700.app441919.Audio56139.PlaylistManager.broadcast.ERROR";
    private static final String EXTRA_FILENAME = "com.mivorio.dev378700.app441919.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev378700.app441919.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev378700.app441919.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS = "com.mivorio.dev378700.app441919.PlaylistManager.extra.STATUS";
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev378700.app441919.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev378700.app441919.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev378700.app441919.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev378700.app441919.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev378700.app441919.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String PREFERENCES_NAME = "com.mivorio.dev378700.app441919.Audio56139.PlaylistManager";
    /**
     * Static, so it outlives each service instance for the life of the process. It is written only
     * by a successful load, a successful expand and setLastPlaylist.
     */
    private static Playlist lastPlaylist = null;
    /**
     * 1000 * 60 * 60 * 24 = 86,400,000 ms, one day. It applies only to load intents that carry no
     * max-age extra.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = (long) 1000 * 60 * 60 * 24;
    /**
     * These fields are volatile because onStartCommand and onDestroy run on the main thread while
     * onHandleIntent runs on the worker thread. Nothing in the shown code resets cancelled within
     * an instance.
     */
    private volatile boolean cancelled;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistStore loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set in onCreate; every broadcast helper depends on it.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * This is the common prefix of the action and broadcast names. The extra keys use a different
     * prefix that does not start with it.
     */
    public static String getPrefix() {
        return "com.mivorio.dev378700.app441919.Audio56139.PlaylistManager.";
    }

    /**
     * Returns UNKNOWN when no status has been stored yet. The value persists across instances, so
     * it reflects the last status written by any instance. PlaylistStatus.valueOf throws
     * IllegalArgumentException if the stored text is not a constant name.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sts = context.getSharedPreferences(PREFERENCES_NAME,
                Context.MODE_PRIVATE);
        if ((sts != null) && sts.contains("STATUS")) {
            status = PlaylistStatus.valueOf(sts.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * The max age is set to 0, which loadPlaylist treats as accepting a saved playlist of any age.
     * Loads started through this intent therefore never end STALE.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent load = new Intent(ACTION_LOAD, null, context, Audio56139_PlaylistManager.class);
        load.putExtra(EXTRA_FILENAME, filename);
        load.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
        return load;
    }

    static Playlist getLastPlaylist() {
        return lastPlaylist;
    }

    static void setLastPlaylist(Playlist playlist) {
        Audio56139_PlaylistManager.lastPlaylist = playlist;
    }

    /**
     * These checks read the persisted status, not an instance field, so any component can call
     * them with only a context.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.EXPANDING);
    }

    public Audio56139_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Audio56139_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Mark request as cancelled (with exception of save).
        if ((status != PlaylistStatus.SAVING) && (loader != null) && (loader.isRunning() || loader.isPending())) {
            loader.state = Playlist.PlaylistStore.LoadState.CANCELLED;
        }
        // Unlike the loader, the expander is cancelled even while a save is in progress.
        if ((expander != null) && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }


    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is stored before the filename is checked, so pollers briefly see LOADING
                // even for an invalid request.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
                // A null or empty filename ends with ERROR_LOADING. broadcastError omits a null
                // filename from the broadcast.
                if ((filename == null) || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                Playlist playlist = loadPlaylist(filename, maxAge);
                // The expander field can hold one left over from an earlier expand in this
                // instance, so its cancelled state also turns this load into CANCELLED_LOADING.
                if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                // The playlist is null after STALE, NOT_FOUND or ERROR_LOADING, or after a
                // cancelled or failed load that left the status LOADING. LOAD_FAILED carries that
                // status name.
                if (playlist != null) {
                    if (playlist != null) {
                        Intent broadcast = new Intent();
                        broadcast.setAction(ACTION_LOAD_COMPLETED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // The static is set before the broadcast, so receivers that call
                        // getLastPlaylist see the new playlist.
                        Audio56139_PlaylistManager.lastPlaylist = playlist;
                        broadcast.putExtra(EXTRA_FILENAME, filename);
                        broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(broadcast);
                    }
                } else {
                    Intent broadcast = new Intent();
                    broadcast.setAction(ACTION_LOAD_FAILED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra(EXTRA_STATUS, status.name());
                    broadcast.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(broadcast);
                }

            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expanding needs a playlist already in the static field. Without one, the error
                // broadcast carries neither a filename nor an id.
                final Playlist playlist = Audio56139_PlaylistManager.lastPlaylist;
                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                String playlistId = playlist.id;
                Playlist expandedPlaylist = null;
                // All four ids must name string-array resources. A missing extra yields 0, which
                // getStringArray rejects with Resources.NotFoundException.
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                boolean save = false;
                // A null filename passes this test, because "".equals(null) is false. The flag can
                // then be true, and savePlaylistFile reports ERROR_SAVING.
                if (!"".equals(filename)) {
                    save = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                }

                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                } else if (playlist != null) {
                    Resources res = this.getResources();
                    if (res != null) {
                        // The expander gets the source playlist's id and owner class, plus its
                        // artist, album, artwork and genre.
                        expander = new Playlist.PlaylistExpander(playlist.id, playlist.ownerClass);
                        if (expander != null) {
                            String[] filesArray = res.getStringArray(filesResId);
                            String[] titlesArray = res.getStringArray(titlesResId);
                            String[] descriptionsArray = res.getStringArray(descriptionsResId);
                            String[] trackTypesArray = res.getStringArray(trackTypesResId);
                            expander.artist = playlist.artist;
                            expander.album = playlist.album;
                            expander.artwork = playlist.artwork;
                            expander.genre = playlist.genre;
                            expandedPlaylist = expander.addTracks(filesArray, titlesArray, descriptionsArray, trackTypesArray).build();
                        }
                    }
                }

                // Cancellation is checked first, so a cancel that arrives during addTracks wins
                // over a playlist that was built.
                if ((expander != null) && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else if (expandedPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService is passed the source playlist, not expandedPlaylist.
                    AudioService.onPlaylistExpanded(playlist);
                    if (expandedPlaylist != null) {
                        Intent broadcast = new Intent();
                        broadcast.setAction(ACTION_EXPAND_COMPLETED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // The expanded playlist replaces the static one, so a later SAVE request
                        // writes the expanded version.
                        Audio56139_PlaylistManager.lastPlaylist = expandedPlaylist;
                        broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                        broadcastManager.sendBroadcast(broadcast);
                    }
                    // Saving happens after the EXPANDED broadcast, so the status then moves on to
                    // SAVING and then to SAVED or ERROR_SAVING.
                    if (save) {
                        savePlaylistFile(expandedPlaylist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Saves whatever is in the static field. If nothing is loaded, or the filename is
                // null or empty, the result is ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylistFile(Audio56139_PlaylistManager.lastPlaylist, filename);

            } else if (ACTION_CANCEL.equals(action)) {
            }
        }
        return;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread before the intent is queued, so a cancel reaches a request
        // already running on the worker thread. Any other intent only gets handled after the
        // current request.
        if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistStore.LoadState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            // Stopping the service also triggers onDestroy, which repeats the cancellation checks.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistStore();
        if (loader != null) {
            try {
                // The start time is taken before load, so age is measured from when the request
                // began.
                long loadStartMillis = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.isFailed()) {
                    // For example, a start of 90,000,000 and a saved timestamp of 2,000,000 give
                    // an age of 88,000,000. That exceeds the one-day default of 86,400,000, so the
                    // result is STALE.
                    long creationAge = loadStartMillis - loader.timestamp;
                    // A non-positive max age accepts a saved playlist of any age.
                    if ((maxAge <= 0) || ((creationAge >= 0) && (creationAge <= maxAge))) {
                        playlist = loader.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException e) {
                // This catch must come before the IOException one, because FileNotFoundException
                // is its subclass.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    private void savePlaylistFile(Playlist playlist, String filename) {
        // Called from both EXPAND and SAVE handling. Invalid input sends an error broadcast
        // instead of throwing.
        if ((playlist == null) || (filename == null) || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // Replacing the loader field means onDestroy sees this store. While the status is
            // SAVING, onDestroy leaves it uncancelled.
            loader = new Playlist.PlaylistStore(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastSaved(filename);
                    // Returning here skips the shared error path below, which is reached only when
                    // save throws IOException.
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
        return;
    }

    private void broadcastError(String filename, String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction(ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // The status field is read here, so every caller stores its error status first.
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcast.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcast);
    }

    private void setStatus(PlaylistStatus status) {
        this.status = status;
        // The field feeds the broadcasts; the preferences serve readStatus in other components.
        putStatus("STATUS", status);
    }

    private void broadcastSaved(String filename) {
        Intent broadcast = new Intent();
        broadcast.setAction(ACTION_SAVE_COMPLETED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcast);
    }

    private void putStatus(String key, PlaylistStatus status) {
        SharedPreferences sts = getSharedPreferences(PREFERENCES_NAME,
                Context.MODE_PRIVATE);
        if (sts != null) {
            SharedPreferences.Editor edit = sts.edit();
            if (edit != null) {
                edit.putString(key, status.name());
                // commit writes synchronously, so the stored status is updated before setStatus
                // returns and before any broadcast sent after it.
                edit.commit();
            }
        }
    }
}
