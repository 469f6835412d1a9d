/*
 * Loads, expands and saves a playlist on the IntentService worker thread, records each stage as a
 * status in shared preferences, and reports outcomes through local broadcasts. Callers send action
 * intents, and onHandleIntent runs LOAD, EXPAND and SAVE one at a time. CANCEL is caught in
 * onStartCommand, which runs on the main thread, so it can flag a job that is still running. A
 * loaded or expanded playlist becomes the static current playlist, which EXPAND and SAVE read, so
 * those two need an earlier successful load or a setCurrentPlaylist call. The static status
 * queries read the stored preference rather than the instance field, so other components can call
 * them without a reference to the service.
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

public class Audio56133_PlaylistManager extends IntentService
{
    /**
     * Preferences file holding the "STATUS" key, written by storeStatus and read by
     * readStoredStatus.
     */
    private static final String PREFS_NAME =
            "com.mivorio.dev378700.app441919.Audio56133.PlaylistManager";

    private static final String ACTION_LOAD =
            "com.mivorio.dev378700.app441919.Audio56133.PlaylistManager.action.LOAD";
    private static final String ACTION_SAVE =
            "com.mivorio.dev378700.app441919.Audio56133.PlaylistManager.action.SAVE";
    private static final String ACTION_EXPAND =
            "com.mivorio.dev378700.app441919.Audio56133.PlaylistManager.action.EXPAND";
    private static final String ACTION_CANCEL =
            "com.mivorio.dev378700.app441919.Audio56133.PlaylistManager.action.CANCEL";

    /**
     * Each resource-id extra names a string array resource; a missing extra is read as 0.
     */
    private static final String EXTRA_FILES_RES_ID =
            "com.mivorio.dev378700.app441919.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID =
            "com.mivorio.dev378700.app441919.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.mivorio.dev378700.app441919.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.mivorio.dev378700.app441919.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.mivorio.dev378700.app441919.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_FILENAME =
            "com.mivorio.dev378700.app441919.PlaylistManager.extra.FILENAME";
    /**
     * A value of 0 or less turns off the staleness test in loadPlaylist; an absent extra is read
     * as one day.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS =
            "com.mivorio.dev378700.app441919.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_ID =
            "com.mivorio.dev378700.app441919.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * Carries PlaylistStatus.name(), so receivers can rebuild the enum with valueOf.
     */
    private static final String EXTRA_STATUS =
            "com.mivorio.dev378700.app441919.PlaylistManager.extra.STATUS";

    /**
     * Sent through LocalBroadcastManager, so only receivers registered in this app's process get
     * them.
     */
    private static final String BROADCAST_PLAYLIST_LOADED =
            "com.mivorio.dev378700.app441919.Audio56133.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED =
            "com.mivorio.dev378700.app441919.Audio56133.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED =
            "com.mivorio.dev378700.app441919.Audio56133.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED =
            "com.mivorio.dev378700.app441919.Audio56133.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR =
            "com.mivorio.dev378700.app441919.Audio56133.PlaylistManager.broadcast.ERROR";

    /**
     * Builds an explicit intent for this service. The max age of 0L makes loadPlaylist accept a
     * stored playlist whatever its timestamp, because its staleness test needs maxAgeMilliSecs >
     * 0.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null,
                context, Audio56133_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Creates a new store and publishes it in playlistStore before loading, so onStartCommand and
     * onDestroy can mark that store cancelled. Returns null on cancellation, failure, staleness, a
     * missing file or an IOException, and the stored status tells those cases apart. Example: with
     * a max age of 86400000 and a store timestamp 90000000 ms before startTime, the age 90000000
     * exceeds the limit, so the status becomes STALE and null is returned. A negative age, meaning
     * the timestamp is after startTime, also counts as stale.
     */
    private Playlist loadPlaylist(String filename,
                                  long maxAgeMilliSecs) {
        PlaylistStatus status;
        Playlist playlist = null;
        playlistStore = new Playlist.PlaylistStore();
        if (playlistStore != null) {
            try {
                long startTime = System.currentTimeMillis();
                playlistStore.load(this, filename);
                // When the store reports cancelled or failed, no status is set here, so the
                // LOADING status set by onHandleIntent remains.
                if ( !playlistStore.isCancelled() && !playlistStore.isFailed()) {
                    long playlistAge = startTime - playlistStore.timestamp;
                    if ((maxAgeMilliSecs > 0) &&
                            ((playlistAge < 0) || (playlistAge > maxAgeMilliSecs))) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = playlistStore.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is notified before onHandleIntent sends the loaded
                        // broadcast.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
                // Returning inside the try means the setStatus after the catches runs only when an
                // exception was caught.
                return playlist;
            } catch (FileNotFoundException e) {
                status = PlaylistStatus.NOT_FOUND;
            } catch (IOException e) {
                e.printStackTrace();
                status = PlaylistStatus.ERROR_LOADING;
            }
            setStatus(status);
        }
        return playlist;
    }


    /**
     * These fields are volatile because onStartCommand and onDestroy run on the main thread while
     * onHandleIntent runs on the worker thread.
     */
    private volatile Playlist.PlaylistStore playlistStore;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Mirrors the last setStatus value; the error and not-loaded broadcasts send this field, not
     * the stored preference.
     */
    private volatile PlaylistStatus status =
            PlaylistStatus.UNKNOWN;

    private LocalBroadcastManager broadcaster;
    private volatile boolean cancelRequested;
    /**
     * Static, so the playlist outlives each service instance for as long as the process lives and
     * is shared with the static accessors.
     */
    private static Playlist currentPlaylist;

    public Audio56133_PlaylistManager() {
        super("Audio56133_PlaylistManager");
    }

    /**
     * Returns UNKNOWN when the key is absent. valueOf throws IllegalArgumentException if the
     * stored text is not a PlaylistStatus constant name.
     */
    static PlaylistStatus readStoredStatus(ContextWrapper context) {
        String statusName;
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs =
                context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains("STATUS")) {
                statusName = prefs.getString("STATUS",
                        PlaylistStatus.UNKNOWN.name());
                result = PlaylistStatus.valueOf(statusName);
            }
        }
        return result;
    }

    /**
     * Matches the start of the action and broadcast names, but not the extra names, which lack the
     * "Audio56133." segment.
     */
    public static String getActionPrefix() {
        return "com.mivorio.dev378700.app441919.Audio56133.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist, or a null or empty filename, skips the save and falls through to
     * ERROR_SAVING plus an error broadcast. An IOException from save ends the same way. Only a
     * completed save sets SAVED and sends the saved broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        boolean saved = false;
        if ((playlist != null) &&
                (filename != null) && ( !"".equals(filename))) {
            setStatus(PlaylistStatus.SAVING);
            playlistStore = new Playlist.PlaylistStore(playlist);
            if (playlistStore != null) {
                try {
                    playlistStore.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                    saved = true;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } else {
                return;
            }
        }
        if ( !saved) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Writes both the field and the preference, so the static isSaving/isLoading queries agree
     * with this instance.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        storeStatus("STATUS", status);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * commit() writes synchronously, so the new status is on disk before the worker continues.
     */
    private void storeStatus(String name, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(name, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Sends the current status field, so every caller calls setStatus first. Filename and playlist
     * id are attached only when not null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(intent);
    }
    
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Returns true only when the stored status is EXPANDING; the result may be stale if the
     * process ended mid-expansion.
     */
    static boolean isExpanding(ContextWrapper context) {
        return (readStoredStatus(context) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStoredStatus(context);
        return ((status == PlaylistStatus.LOADING) ||
                (status == PlaylistStatus.EXPANDING));
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStoredStatus(context);
        return ((status == PlaylistStatus.SAVING) ||
                (status == PlaylistStatus.EXPANDING));
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast method dereferences broadcaster, so it must be set here before any
        // intent is handled.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        /*
        Only allow cancellation while loading or expanding, not while saving.
        */
        if (( status != PlaylistStatus.SAVING) &&
                (playlistStore != null) &&
                (playlistStore.isPending() || playlistStore.isRunning()))
        {
            playlistStore.state = Playlist.PlaylistStore.LoadState.CANCELLED;
        }
        // Unlike the store, the expander is cancelled whatever the current status is.
        if (( playlistExpander != null) &&
                (playlistExpander.isPending() || playlistExpander.isRunning()))
        {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Playlist playlist;
        if (intent != null) {
            String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                // An absent extra gives null, which leads to ERROR_LOADING below.
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to one day.
                final long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        86400000L);
                playlist = null;
                if ((filename != null) && ( !"".equals(filename))) {
                    playlist = loadPlaylist(filename, maxAgeMilliSecs);

                    // Cancellation is checked before the result. A cancelled expander left over
                    // from an earlier EXPAND in this instance also makes this load report
                    // CANCELLED_LOADING.
                    if (cancelRequested ||
                            (playlistStore != null) && playlistStore.isCancelled() ||
                            (playlistExpander != null) && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            Intent playlistLoadedIntent = new Intent();
                            playlistLoadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist is assigned before the broadcast, so receivers
                            // calling getCurrentPlaylist see the new playlist.
                            currentPlaylist = playlist;
                            playlistLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                            playlistLoadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcaster.sendBroadcast(playlistLoadedIntent);
                        }
                    } else {
                        Intent playlistNotLoadedIntent = new Intent();
                        playlistNotLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        playlistNotLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status may be STALE, NOT_FOUND, ERROR_LOADING, or LOADING when the
                        // store reported a failure without throwing.
                        playlistNotLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                        playlistNotLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcaster.sendBroadcast(playlistNotLoadedIntent);
                    }
                } else {
                    // Reached only for a null or empty filename.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                String playlistId = null;
                Resources resources;
                boolean saveAfterExpanding;
                int filesResId, titlesResId, descriptionsResId, trackTypesResId;
                String filesArray[], titlesArray[],
                        descriptionsArray[], trackTypesArray[];
                playlist = null;
                // EXPAND starts from the static current playlist, so without a prior load it goes
                // straight to ERROR_EXPANDING.
                Playlist sourcePlaylist = getCurrentPlaylist();
                if (sourcePlaylist != null) {
                    playlistId = sourcePlaylist.id;
                    // A missing id stays 0, which is not a valid resource id, so getStringArray
                    // below cannot resolve it.
                    filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty filename forces no save. A null filename keeps the flag, and
                    // savePlaylist then rejects it with ERROR_SAVING.
                    saveAfterExpanding =
                            ("".equals(filename)) ? false :
                                    intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    // cancelRequested is set by a CANCEL handled earlier in onStartCommand and is
                    // never cleared in this instance.
                    if (cancelRequested) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, sourcePlaylist.id);
                    } else if (sourcePlaylist != null) {
                        if ((resources = getResources()) != null) {
                            // The expander takes the source id, owner class and metadata, then
                            // adds tracks from the four arrays. build() yields the playlist that
                            // replaces the current one.
                            playlistExpander =
                                    new Playlist.PlaylistExpander(sourcePlaylist.id,
                                            sourcePlaylist.ownerClass);
                            if (playlistExpander != null) {
                                filesArray = resources.getStringArray(filesResId);
                                titlesArray = resources.getStringArray(titlesResId);
                                descriptionsArray = resources.getStringArray(descriptionsResId);
                                trackTypesArray = resources.getStringArray(trackTypesResId);
                                playlistExpander.description = sourcePlaylist.description;
                                playlistExpander.album = sourcePlaylist.album;
                                playlistExpander.artist = sourcePlaylist.artist;
                                playlistExpander.artwork = sourcePlaylist.artwork;
                                playlist = playlistExpander.addTracks(filesArray, titlesArray, descriptionsArray, trackTypesArray).build();
                            }
                        }
                    }
                    // A cancel that arrived during addTracks or build outranks a built result.
                    if ((playlistExpander != null) && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the source playlist, not the newly built one.
                        AudioService.onPlaylistExpanded(sourcePlaylist);
                        if (playlist != null) {
                            Intent playlistExpandedIntent = new Intent();
                            playlistExpandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            playlistExpandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
                            playlistExpandedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcaster.sendBroadcast(playlistExpandedIntent);
                        }
                        // Saving runs after the expanded broadcast, and its status (SAVED or
                        // ERROR_SAVING) replaces EXPANDED.
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else{
                    // No current playlist, so no playlist id can be reported.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again only when its inputs are valid; otherwise it sets
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                Playlist current = getCurrentPlaylist();
                savePlaylist(current, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Do nothing, cancellation is handled in onStartCommand().
            }
        }
    }

    /**
     * Runs on the main thread before the intent is queued, so a CANCEL can flag the job the worker
     * is running now. The CANCEL intent is still passed to super and queued, and onHandleIntent
     * ignores it. stopSelf leads to onDestroy, which repeats the cancellation checks.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        boolean cancel = ACTION_CANCEL.equals((intent == null) ? null :
                intent.getAction());
        if (cancel) {
            cancelRequested = true;
            if (playlistStore != null) {
                playlistStore.state = Playlist.PlaylistStore.LoadState.CANCELLED;
            }
            if (playlistExpander != null) {
                playlistExpander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

}
