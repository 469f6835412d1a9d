/*
 * Runs playlist load, expand and save requests one after another on an IntentService worker thread
 * and reports each outcome through local broadcasts. A LOAD reads a stored playlist and keeps it
 * only if it is fresh enough. An EXPAND adds tracks from string-array resources to the current
 * playlist and can then save it. A SAVE writes the current playlist to a file. The static current
 * playlist is shared by these requests, so EXPAND and SAVE work on whatever the last successful
 * LOAD or EXPAND, or setCurrentPlaylist, left there; each status change is also persisted to
 * private SharedPreferences so other components can poll progress through the static helpers.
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

public class Audio56126_PlaylistManager extends IntentService {
    /**
     * Set in onCreate; every broadcast method depends on it, so none of them may run before
     * onCreate.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Written on the main thread by onStartCommand and read on the worker thread, hence volatile;
     * once set it is not cleared for the rest of this service instance's life.
     */
    private volatile boolean cancelled;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Holds the store of the load or save in progress so onStartCommand and onDestroy, on the main
     * thread, can mark it cancelled; each load and each save replaces it.
     */
    private volatile Playlist.PlaylistStore loader;
    /**
     * Static, so the playlist outlives the service instance and is shared by every request and by
     * setCurrentPlaylist and getCurrentPlaylist within the process.
     */
    private static Playlist currentPlaylist = null;
    /**
     * In-memory copy of the last status; setStatus keeps the persisted copy equal to it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * The status extra always carries the current status name so receivers can tell which failure
     * happened; filename and playlist id are added only when non-null, so receivers must handle
     * their absence.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(getPrefsName() + "broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev378700.app441919.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            intent.putExtra("com.mivorio.dev378700.app441919.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            intent.putExtra("com.mivorio.dev378700.app441919.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(getPrefsName() + "broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev378700.app441919.PlaylistManager.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Returns the playlist only if the store neither fails nor is cancelled and the age check
     * passes; otherwise null, with status STALE, NOT_FOUND or ERROR_LOADING, or still LOADING when
     * the store reports failed or cancelled without throwing.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;
        // Stored in the field before loading so a CANCEL arriving meanwhile can mark this very
        // store cancelled.
        loader = new Playlist.PlaylistStore();
        if (loader != null) {
            try {
                // Captured before the load starts, so the age is measured from the start of this
                // request.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.isFailed()) {
                    // Check whether the playlist is stale.
                    long millisecsSinceLoaded = now - loader.timestamp;
                    // A max age of zero or less disables the check, as createLoadIntent's 0 does.
                    // With the one-day default of 86,400,000 ms, a timestamp 3,600,000 ms old is
                    // fresh and one 90,000,000 ms old is stale; a negative age, meaning a
                    // timestamp later than now, is also stale.
                    if ((maxAgeMillisecs <= 0) || ((millisecsSinceLoaded >= 0) && (millisecsSinceLoaded <= maxAgeMillisecs))) {
                        playlist = loader.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told about the playlist before onHandleIntent sends its
                        // PLAYLIST_LOADED broadcast.
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Uses the same preferences file as readStatus; commit writes synchronously, so a read right
     * afterwards sees the new value.
     */
    private void putStatus(String key, PlaylistStatus status){
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev378700.app441919.Audio56126.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString(key, status.name());
                prefsEditor.commit();
            }
        }
    }

    /**
     * Needs a playlist and a non-null, non-empty filename; a missing input or an IOException ends
     * in ERROR_SAVING plus an error broadcast with the filename and no id. Only success sends
     * PLAYLIST_SAVED, returning early to skip that error path.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        boolean isSaved = (playlist != null) && (filename != null) && !"".equals(filename);
        if (isSaved) {
            setStatus(PlaylistStatus.SAVING);
            // Replacing loader with the saving store, while status is SAVING, makes onDestroy
            // leave this save alone.
            loader = new Playlist.PlaylistStore(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastSaved(filename);
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, (String) null);
    }

    static void setCurrentPlaylist(Playlist playlist){
        currentPlaylist = playlist;
    }

    /**
     * Every status change goes through here so the field and the persisted value stay in step.
     */
    private void setStatus(PlaylistStatus status){
        this.status = status;
        putStatus("STATUS", status);
    }

    /**
     * Max age 0 disables the staleness check, so this intent loads the file whatever its stored
     * timestamp.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent expandIntent = new Intent(getPrefsName() + "action.LOAD", null, context, Audio56126_PlaylistManager.class);
        expandIntent.putExtra("com.mivorio.dev378700.app441919.PlaylistManager.extra.FILENAME", filename);
        expandIntent.putExtra("com.mivorio.dev378700.app441919.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return expandIntent;
    }

    /**
     * Reads the value written by setStatus, possibly by an earlier service instance; UNKNOWN until
     * any status has been stored.
     */
    static PlaylistStatus readStatus(ContextWrapper context){
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences("com.mivorio.dev378700.app441919.Audio56126.PlaylistManager", Context.MODE_PRIVATE);
        if ((prefs != null) && prefs.contains("STATUS"))
            result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        return result;
    }

    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING makes both isLoading and isSaving return true.
     */
    static boolean isLoading(ContextWrapper context){
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSaving(ContextWrapper context){
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    public static String getPrefsName(){
        return "com.mivorio.dev378700.app441919.Audio56126.PlaylistManager.";
    }

    /**
     * The string passed to IntentService names its worker thread.
     */
    public Audio56126_PlaylistManager() {
        super("Audio56126_PlaylistManager");
    }

    @Override
    public void onCreate(){
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy(){
        // A pending or running load is marked cancelled and an active expander is cancelled, but a
        // store in SAVING status is left to finish.
        if ((status != PlaylistStatus.SAVING)
                && (loader != null)
                && (loader.isPending() || loader.isRunning())){
            loader.state = Playlist.PlaylistStore.LoadState.CANCELLED;
        }
        if ((expander != null)
                && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if ((getPrefsName() + "action.LOAD").equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra("com.mivorio.dev378700.app441919.PlaylistManager.extra.FILENAME");
                // Defaults to one day, 1000 * 60 * 60 * 24 = 86,400,000 ms, when the extra is
                // absent.
                long maxAgeMillisecs = intent.getLongExtra("com.mivorio.dev378700.app441919.PlaylistManager.extra.MAX_AGE_MILLISECS", 1000 * 60 * 60 * 24);
                if ((filename != null) && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                    // Don't broadcast the playlist if loading has been cancelled.
                    boolean notCancelled = !cancelled && ((loader == null) || !loader.isCancelled())
                            && ((expander == null) || !expander.isCancelled());
                    // The flag and both workers are checked because a CANCEL may have reached any
                    // of them.
                    if (notCancelled) {
                        // Broadcast the result even if the playlist is null.
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(getPrefsName() + "broadcast.PLAYLIST_LOADED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Set currentPlaylist before broadcasting.
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra("com.mivorio.dev378700.app441919.PlaylistManager.extra.FILENAME", filename);
                            broadcastIntent.putExtra("com.mivorio.dev378700.app441919.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        } else {
                            // A null playlist reports the status left by loadPlaylist, such as
                            // STALE or NOT_FOUND, so the receiver can tell why nothing was loaded.
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(getPrefsName() + "broadcast.PLAYLIST_NOT_LOADED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcastIntent.putExtra("com.mivorio.dev378700.app441919.PlaylistManager.extra.STATUS", status.name());
                            broadcastIntent.putExtra("com.mivorio.dev378700.app441919.PlaylistManager.extra.FILENAME", filename);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, (String) null);
                    }
                } else {
                    // Reached when the filename extra is missing or empty.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, (String) null);
                }
            } else if ((getPrefsName() + "action.EXPAND").equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Read once so the whole expand works on one playlist even if setCurrentPlaylist
                // runs meanwhile.
                Playlist sourcePlaylist = currentPlaylist;
                if (sourcePlaylist != null) {
                    String playlistId = sourcePlaylist.id;
                    // Each id defaults to 0 when absent, and Resources.getStringArray throws
                    // NotFoundException for an id that does not exist, so callers must supply all
                    // four.
                    int filesResId = intent.getIntExtra("com.mivorio.dev378700.app441919.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra("com.mivorio.dev378700.app441919.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra("com.mivorio.dev378700.app441919.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra("com.mivorio.dev378700.app441919.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String filename = intent.getStringExtra("com.mivorio.dev378700.app441919.PlaylistManager.extra.FILENAME");
                    // If the filename is an empty string then we don't save the playlist.
                    boolean saveAfterExpanding = !"".equals(filename)
                            && intent.getBooleanExtra("com.mivorio.dev378700.app441919.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                    /* EXPANDING PLAYLIST... */
                    Playlist playlist = null;
                    // A cancel seen before expanding reports CANCELLED_EXPANDING and leaves
                    // playlist null.
                    if (cancelled){
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError((String) null, sourcePlaylist.id);
                    } else {
                        Resources resources = getResources();
                        if ((resources != null)
                                && ((expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.ownerClass)) != null)) {
                            String[] filenames = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);
                            // Seeding the expander with the source playlist's arrays makes the
                            // resource tracks get added after the existing ones.
                            expander.files = sourcePlaylist.files;
                            expander.descriptions = sourcePlaylist.descriptions;
                            expander.titles = sourcePlaylist.titles;
                            expander.trackTypes = sourcePlaylist.trackTypes;
                            playlist = expander
                                    .addTracks(filenames, titles, descriptions, trackTypes)
                                    .build();
                        }
                    }
                    // A result built while the expander was being cancelled is discarded.
                    boolean notCancelled = (expander == null) || !expander.isCancelled();
                    if (notCancelled) {
                        if (playlist != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            AudioService.onPlaylistExpanded(sourcePlaylist);
                            if (playlist != null) {
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(getPrefsName() + "broadcast.PLAYLIST_EXPANDED");
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // Replaced before broadcasting so receivers calling
                                // getCurrentPlaylist see the expanded playlist.
                                currentPlaylist = playlist;
                                broadcastIntent.putExtra("com.mivorio.dev378700.app441919.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                                broadcastManager.sendBroadcast(broadcastIntent);
                            }

                            // SAVING PLAYLIST...
                            if (saveAfterExpanding) {
                                // Runs in the same worker call, so the status moves from EXPANDED
                                // to SAVING and then SAVED or ERROR_SAVING. A null filename passes
                                // the empty-string test above but is rejected here with
                                // ERROR_SAVING.
                                savePlaylist(playlist, filename);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError((String) null, playlistId);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError((String) null, playlistId);
                    }
                } else {
                    // Reached when there is no current playlist to expand.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError((String) null, (String) null);
                }
            } else if ((getPrefsName() + "action.SAVE").equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever the static field holds; a null playlist ends as ERROR_SAVING.
                Playlist playlist = currentPlaylist;
                String filename = intent.getStringExtra("com.mivorio.dev378700.app441919.PlaylistManager.extra.FILENAME");
                savePlaylist(playlist, filename);
            } else if ((getPrefsName() + "action.CANCEL").equals(action)) {
                // Cancelling is handled in onStartCommand.
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread before the intent is queued, so a CANCEL takes
        // effect while the worker is still busy; the CANCEL intent is still passed on and later
        // ignored by onHandleIntent.
        if ((intent != null) && ((getPrefsName() + "action.CANCEL").equals(intent.getAction()))) {
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistStore.LoadState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
