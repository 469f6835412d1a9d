/*
 * An IntentService that loads, expands and saves playlists one request at a time on its worker
 * thread, reports each outcome as a local broadcast, and writes a status value to
 * SharedPreferences. onHandleIntent picks a path by action: a load goes through loadPlaylist and
 * stores the result in the static loadedPlaylist, an expand uses that playlist as a template and
 * replaces it with the expanded one, and a save writes it out through savePlaylist. A cancel
 * request is caught in onStartCommand on the main thread, which sets volatile flags that the
 * worker checks. The static helpers read the persisted status so other components can query
 * progress without a service instance.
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

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio56127_PlaylistManager extends IntentService {
    /**
     * Shared by every action and broadcast name and exposed through getActionPrefix; the extra
     * keys use a different prefix and do not include it.
     */
    private static final String ACTION_PREFIX = "com.mivorio.dev378700.app441919.Audio56127.PlaylistManager.";
    public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    public static final String EXTRA_FILENAME = "com.mivorio.dev378700.app441919.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev378700.app441919.PlaylistManager.extra.PLAYLIST_ID";
    /**
     * A value of 0, as createLoadIntent sets, turns off the age check in loadPlaylist; when the
     * extra is absent the one-day default applies.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev378700.app441919.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev378700.app441919.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev378700.app441919.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev378700.app441919.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev378700.app441919.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev378700.app441919.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    public static final String PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String ERROR = ACTION_PREFIX + "broadcast.ERROR";
    public static final String EXTRA_STATUS = "com.mivorio.dev378700.app441919.PlaylistManager.extra.STATUS";
    private static final String SHARED_PREFS_NAME = "com.mivorio.dev378700.app441919.Audio56127.PlaylistManager";
    public static final String SHARED_PREFS_STATUS_KEY = "STATUS";
    /**
     * 60*60*24*1000 = 86,400,000, which fits in an int, so the int product does not overflow
     * before it is widened to long.
     */
    private static final long PLAYLIST_MAX_AGE_MILLISECS_DEFAULT = 60 * 60 * 24 * 1000; // One day in ms.

    private LocalBroadcastManager localBroadcastManager;

    /**
     * Volatile because the worker thread writes it and onDestroy reads it on the main thread; it
     * is also put into NOT_LOADED and ERROR broadcasts.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Holds the store for the current load or save, so onStartCommand and onDestroy can cancel it
     * by setting its state.
     */
    private volatile Playlist.PlaylistStore loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only by a cancel intent in onStartCommand; the load and expand paths on the worker
     * thread check it.
     */
    private volatile boolean cancelled;

    /**
     * Static so it outlives each service instance; it is replaced after a successful load or
     * expand and is also reachable through getLoadedPlaylist and setLoadedPlaylist.
     */
    private static Playlist loadedPlaylist; // If null then there is no loaded playlist.

    public Audio56127_PlaylistManager() {
        super("Audio56127_PlaylistManager");
    }

    /**
     * Passes a max age of 0, so a playlist loaded through this intent is accepted however old its
     * timestamp is.
     */
    static Intent createLoadIntent(Context context, String playlistFilename) {
        Intent i = new Intent(ACTION_LOAD, null, context, Audio56127_PlaylistManager.class);
        i.putExtra(EXTRA_FILENAME, playlistFilename);
        i.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) 0);
        return i;
    }

    /**
     * Runs on the IntentService worker thread, one intent at a time, so load, expand and save
     * never overlap within one instance.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, PLAYLIST_MAX_AGE_MILLISECS_DEFAULT);

                // A null filename leaves the filename extra out of the error broadcast, because
                // broadcastError only adds non-null values.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null); // We have no ID so we pass null (everything is null by default)
                    return;
                }

                // This local variable hides the static field; the static copy is only updated
                // later by broadcastPlaylistLoaded.
                Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillisecs);

                // Cancellation is checked after loading finishes, so a cancel that arrives during
                // the load is reported as CANCELLED_LOADING even if a playlist was read.
                if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null); // We have no ID so we pass null (everything is null by default)
                }
                else if (loadedPlaylist != null) {
                    broadcastPlaylistLoaded(filename, loadedPlaylist);
                } else {
                    // The broadcast carries whatever status loadPlaylist left behind, such as
                    // STALE or NOT_FOUND, so receivers can tell why nothing was loaded.
                    broadcastPlaylistNotLoaded(filename);
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                boolean error = false;
                Playlist expandedPlaylist = null;
                // Reads the static field once, so a setLoadedPlaylist call from another thread
                // cannot change the template partway through the expansion.
                Playlist templatePlaylist = loadedPlaylist;
                String playlistId = null; // We save the ID locally (only if we started expanding) because at the end playlist may be null which means we can't use its ID
                if (templatePlaylist != null) {
                    playlistId = templatePlaylist.id;
                    // Missing resource IDs default to 0 and are passed straight to getStringArray
                    // below.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String saveAsFilename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving needs both the flag and a filename that is not empty; a null filename
                    // passes this test, and savePlaylist then rejects it with ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(saveAsFilename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    if (cancelled) { // Cancel before expanding if we can
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, templatePlaylist.id);
                    } else if (templatePlaylist != null) {
                        final Resources resources = getResources();
                        if (resources != null) {
                            // Stored in the field rather than a local so onStartCommand and
                            // onDestroy can cancel it while addTracks is running.
                            expander = new Playlist.PlaylistExpander(templatePlaylist.id, templatePlaylist.ownerClass);
                            if (expander != null) {
                                final String[] files = resources.getStringArray(filesResId);
                                final String[] titles = resources.getStringArray(titlesResId);
                                final String[] descriptions = resources.getStringArray(descriptionsResId);
                                final String[] trackTypes = resources.getStringArray(trackTypesResId);
                                // Assign (copy) metadata to the expander from the template (so it's the same for each track in this expanded playlist).
                                expander.artist = templatePlaylist.artist;
                                expander.album = templatePlaylist.album;
                                expander.genre = templatePlaylist.genre;
                                expander.artwork = templatePlaylist.artwork;
                                // The four resource arrays are passed as parallel lists, one entry
                                // per track, and share the metadata copied above.
                                expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // A cancel that arrives during addTracks takes priority over any result that
                    // was built, and it is reported with the ID saved before expansion.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expandedPlaylist != null) {
                        // AudioService receives the template playlist, while
                        // broadcastPlaylistExpanded then replaces the static loadedPlaylist with
                        // the expanded one.
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(templatePlaylist);
                        broadcastPlaylistExpanded(expandedPlaylist);

                        // If requested, we save the expanded playlist to persistent storage too.
                        if (saveAfterExpanding) {
                            // savePlaylist sets SAVING and then SAVED or ERROR_SAVING, so after a
                            // save the persisted status is no longer EXPANDED.
                            savePlaylist(expandedPlaylist, saveAsFilename);
                        }
                    } else {
                        // Deferred to the check below, so a failed build sends a single
                        // ERROR_EXPANDING broadcast with the playlist ID.
                        error = true;
                    }
                } else {
                    // Nothing has been loaded yet, so there is no template and no ID to report.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null); // We have no ID so we pass null (everything is null by default)
                }

                if (error) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saves whatever the static playlist holds at this moment; if nothing has been
                // loaded, savePlaylist reports ERROR_SAVING.
                savePlaylist(loadedPlaylist, filename);
            }
            else if (ACTION_CANCEL.equals(action)) {
                // Nothing to do here, cancelling is handled in onStartCommand and onDestroy.
            }
        }
    }

    /**
     * Runs on the main thread before the intent is queued, so a cancel takes effect while the
     * worker is still busy. The cancel intent is still passed to super, which queues it, and it
     * later reaches the empty branch in onHandleIntent.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    // The store is cancelled by writing its state directly, while the expander is
                    // cancelled through its cancel method.
                    loader.state = Playlist.PlaylistStore.LoadState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Each change is written at once, so readStatus and the isXxx helpers in other components see
     * the newest state.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        persistStatus(SHARED_PREFS_STATUS_KEY, status);
    }

    private void broadcastPlaylistLoaded(String filename, Playlist playlist) {
        Intent i = new Intent();
        i.setAction(PLAYLIST_LOADED);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        // The static playlist is set only here on the load path, which means only after a playlist
        // was actually read.
        loadedPlaylist = playlist;
        i.putExtra(EXTRA_FILENAME, filename);
        i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        localBroadcastManager.sendBroadcast(i);
    }

    /**
     * Returns null when the file is missing, stale, failed, cancelled or unreadable; the reason is
     * left in status.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist loadedPlaylist = null;

        loader = new Playlist.PlaylistStore();
        if (loader != null) {
            try {
                // The time is taken before load, so the time the load takes does not add to the
                // age.
                final long nowMillisecs = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.isFailed()) { // Only check these if loading was not cancelled or failed
                    final long ageMillisecs = nowMillisecs - loader.timestamp;
                    // With maxAge 86,400,000 and a timestamp 90,000,000 ms in the past, the age is
                    // greater than maxAge and the result is STALE. A timestamp in the future gives
                    // a negative age and is also STALE. A maxAge of 0 skips this check.
                    if (maxAgeMillisecs > 0 && (ageMillisecs < 0 || ageMillisecs > maxAgeMillisecs)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        loadedPlaylist = loader.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(loadedPlaylist);
                    }
                }
            } catch (FileNotFoundException e) {
                // Caught before IOException because it is a subclass, so a missing file gets
                // NOT_FOUND instead of ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return loadedPlaylist;
    }

    private void broadcastPlaylistNotLoaded(String filename) {
        Intent i = new Intent();
        i.setAction(PLAYLIST_NOT_LOADED);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        // Get the status into the intent
        i.putExtra(EXTRA_STATUS, status.name());
        // Add the filename, so the caller can match this up to any request
        i.putExtra(EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(i);
    }

    private void broadcastPlaylistExpanded(Playlist playlist) {
        Intent i = new Intent();
        i.setAction(PLAYLIST_EXPANDED);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        // Update the loaded playlist so that it's the new expanded playlist
        loadedPlaylist = playlist;
        // A null playlist still sends the broadcast, just without an ID, and it also clears the
        // static playlist.
        if (playlist != null) {
            i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        }
        localBroadcastManager.sendBroadcast(i);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent i = new Intent();
        i.setAction(PLAYLIST_SAVED);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(i);
    }

    /**
     * The current status goes into every error broadcast, so receivers can tell a cancellation
     * from a failure and match the error by filename or ID.
     */
    private void broadcastError(String filename, String id) {
        Intent i = new Intent();
        i.setAction(ERROR);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            i.putExtra(EXTRA_FILENAME, filename);
        }
        if (id != null) {
            i.putExtra(EXTRA_PLAYLIST_ID, id);
        }
        localBroadcastManager.sendBroadcast(i);
    }

    private void persistStatus(String key, PlaylistStatus status) {
        // Both this write and readStatus use the same private preferences file, and that file is
        // the only link between the service and its static helpers.
        SharedPreferences sp = getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
        if (sp != null) {
            SharedPreferences.Editor e = sp.edit();
            if (e != null) {
                e.putString(key, status.name());
                // commit writes synchronously, so by the time the worker sends its broadcast the
                // new status is already stored.
                e.commit();
            }
        }
    }

    /**
     * valueOf throws IllegalArgumentException for a string that is not a constant name; this class
     * only stores values from name(), and UNKNOWN is returned when no status has been written.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus retVal = PlaylistStatus.UNKNOWN;
        SharedPreferences sp = context.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
        if (sp != null && sp.contains(SHARED_PREFS_STATUS_KEY)) {
            retVal = PlaylistStatus.valueOf(sp.getString(SHARED_PREFS_STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
        }
        return retVal;
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    static void setLoadedPlaylist(Playlist newPlaylist) {
        loadedPlaylist = newPlaylist;
    }

    /**
     * These helpers read the stored status, not the instance field, so they work from any context
     * even when no service instance exists.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }

    /**
     * Replaces the loader field with a store that wraps the playlist; onDestroy skips cancelling
     * it while status is SAVING, so a save in progress is not interrupted.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        boolean error = false;
        if (playlist == null || filename == null || "".equals(filename)) {
            error = true;
        }
        else {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistStore(playlist);
            if (loader == null) {
                return;
            }

            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
            } catch (IOException e) {
                // If the save failed we have no recourse, record and broadcast the error.
                e.printStackTrace();
                error = true;
            }
        }

        // A null playlist or a filename that is null or empty ends up here along with IO failures,
        // and in each case the result is ERROR_SAVING and an error broadcast.
        if (error) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }

    }

    @Override
    public void onCreate() {
        super.onCreate();

        // onCreate runs before any onHandleIntent call, so every broadcast method can rely on this
        // field being set.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Called when the queue empties or after stopSelf from a cancel; it cancels a pending or
     * running load or expansion so that work does not keep going after the service is gone.
     */
    @Override
    public void onDestroy() {
        // On destroy, cancel any long-running ops
        if (status != PlaylistStatus.SAVING &&
            loader != null &&
            (loader.isPending() || loader.isRunning())) {
            // If we are currently loading we cancel.
            loader.state = Playlist.PlaylistStore.LoadState.CANCELLED;
        }

        if (expander != null &&
            (expander.isPending() || expander.isRunning())) {
            // If we are currently expanding we cancel.
            expander.cancel();
        }

        super.onDestroy();
    }
}
