/*
 * Runs playlist loading, expansion and saving as background requests, reporting each outcome
 * through local broadcasts. IntentService delivers LOAD, EXPAND and SAVE intents to onHandleIntent
 * one at a time on a worker thread, while onStartCommand catches CANCEL on the main thread so it
 * can flag cancellation and stop the running loader or expander. Every step records a
 * PlaylistStatus both in a volatile field and in private shared preferences, which the static
 * helpers read back so other components can check progress. The loaded or expanded playlist lives
 * in a static field, and EXPAND and SAVE work on whatever LOAD or EXPAND last stored there.
 */
package com.mivorio.dev378700.app441919;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio56129_PlaylistManager extends IntentService {
    /**
     * Actions dispatched in onHandleIntent; CANCEL is acted on in onStartCommand instead.
     */
    public static final String ACTION_LOAD = "com.mivorio.dev378700.app441919.Audio56129.PlaylistManager.action.LOAD";
    public static final String ACTION_EXPAND = "com.mivorio.dev378700.app441919.Audio56129.PlaylistManager.action.EXPAND";
    public static final String ACTION_SAVE = "com.mivorio.dev378700.app441919.Audio56129.PlaylistManager.action.SAVE";
    public static final String ACTION_CANCEL = "com.mivorio.dev378700.app441919.Audio56129.PlaylistManager.action.CANCEL";
    /**
     * Sent through LocalBroadcastManager, so only receivers registered in the same process get
     * them.
     */
    public static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev378700.app441919.Audio56129.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev378700.app441919.Audio56129.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev378700.app441919.Audio56129.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev378700.app441919.Audio56129.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_ERROR = "com.mivorio.dev378700.app441919.Audio56129.PlaylistManager.broadcast.ERROR";
    public static final String EXTRA_FILENAME = "com.mivorio.dev378700.app441919.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev378700.app441919.PlaylistManager.extra.PLAYLIST_ID";
    /**
     * When absent, onHandleIntent uses one day; zero or less turns the age check off.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS =
            "com.mivorio.dev378700.app441919.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /**
     * Only honoured when the filename extra is not the empty string.
     */
    public static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.mivorio.dev378700.app441919.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * Ids of string array resources read during EXPAND; each defaults to 0 when absent.
     */
    public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev378700.app441919.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev378700.app441919.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.mivorio.dev378700.app441919.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.mivorio.dev378700.app441919.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Carries status.name() on NOT_LOADED and ERROR broadcasts.
     */
    public static final String EXTRA_STATUS = "com.mivorio.dev378700.app441919.PlaylistManager.extra.STATUS";

    /**
     * Preference key and preference file name under which setStatus persists the status.
     */
    static final String PREF_STATUS = "STATUS";
    static final String STATUS_PREFS = "com.mivorio.dev378700.app441919.Audio56129.PlaylistManager";

    /**
     * Sets max age to 0L explicitly, so this load skips the age check instead of falling back to
     * the one-day default.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio56129_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Loads a playlist from file.
     *
     * @param filename The filename to load
     * @param maxAgeMillis The maximum allowed age of the file (according to the device's clock). If this is zero
     * or less it will not check the age of the file
     * @return The playlist if it loaded
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        // Returns null without touching the status when the store reports cancelled or failed,
        // leaving whatever the caller set. Otherwise the status becomes STALE, FRESH, NOT_FOUND or
        // ERROR_LOADING, which broadcastPlaylistNotLoaded later reports.
        Playlist playlist = null;
        loader = new Playlist.PlaylistStore();
        if (loader != null) {
            try {
                // Taken before load so the time spent reading the file does not count toward its
                // age.
                long currentTime = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.isFailed()) {
                    // Example: maxAgeMillis 86,400,000 and a timestamp two days old gives
                    // 172,800,000, so the status is STALE and null is returned; a timestamp in the
                    // future gives a negative age and is also STALE.
                    long ageMillis = currentTime - loader.timestamp;
                    if (maxAgeMillis > 0 && (ageMillis < 0 || ageMillis > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                        return playlist;
                    }
                    playlist = loader.readPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService is told only about fresh playlists, before the caller stores it
                    // as current.
                    AudioService.onPlaylistLoaded(playlist);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
                playlist = null;
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
                playlist = null;
            }
        }
        return playlist;
    }

    /**
     * Written on the worker thread and read in onDestroy on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Returns UNKNOWN when nothing was stored; a stored name that matches no constant makes
     * valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs =
                context.getSharedPreferences(STATUS_PREFS, Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains(PREF_STATUS)) {
                String statusName = prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
                status = PlaylistStatus.valueOf(statusName);
            }
        }
        return status;
    }

    /**
     * These read the persisted status, so they reflect the last setStatus call of any instance.
     */
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Shared prefix of the action, broadcast and preference names; the EXTRA keys do not start
     * with it.
     */
    public static String getPrefix() {
        return "com.mivorio.dev378700.app441919.Audio56129.PlaylistManager.";
    }

    /**
     * Static, so it outlives a single service instance and is shared by all requests in the
     * process.
     */
    private static Playlist currentPlaylist = null;

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Volatile because onStartCommand and onDestroy touch these from the main thread while the
     * worker uses them.
     */
    private volatile Playlist.PlaylistStore loader;

    private volatile Playlist.PlaylistExpander expander;

    /**
     * A null playlist, a null or empty filename, or an IOException all end at ERROR_SAVING with an
     * error broadcast; only a completed save reaches SAVED.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Replaces any load store, so a later cancel targets this save store; onDestroy leaves
            // it alone while status is SAVING.
            loader = new Playlist.PlaylistStore(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Updates the field and the preferences together; broadcasts read the field, so status must be
     * set before broadcasting.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        putStatus(PREF_STATUS, status);
    }

    private void broadcastPlaylistLoaded(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistNotLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Lets receivers tell STALE, NOT_FOUND and ERROR_LOADING apart, or see LOADING when the
        // store failed without throwing.
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistExpanded(String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Filename and playlist id are added only when non-null, so receivers must handle their
        // absence.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    private void putStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs =
                getSharedPreferences(STATUS_PREFS, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString(key, status.name());
                // commit writes synchronously, so readStatus sees the new value once setStatus
                // returns.
                edit.commit();
            }
        }
    }

    /**
     * Set only in onStartCommand and never cleared here, so it stays true for the rest of this
     * instance's life.
     */
    private volatile boolean cancelled;

    public Audio56129_PlaylistManager() {
        // Names the worker thread IntentService creates.
        super("Audio56129_PlaylistManager");
    }

    private LocalBroadcastManager broadcastManager;

    @Override
    public void onCreate() {
        super.onCreate();
        // Created before any intent is handled, since every broadcast method depends on it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A load store is not cancelled while saving, so an in-progress save is left to finish;
        // the expander is cancelled regardless.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null) {
                if (loader.isPending() || loader.isRunning()) {
                    loader.state = Playlist.PlaylistStore.LoadState.CANCELLED;
                }
            }
        }
        if (expander != null) {
            if (expander.isPending() || expander.isRunning()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    /**
     * Handles the loading of the playlist from a file, expanding it from resources and saving it to a file.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // createLoadIntent passes 0, so the one-day default only applies to intents built
                // elsewhere.
                long maxAgeInMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                if ((filename == null) || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist playlist = loadPlaylist(filename, maxAgeInMillis);
                    // Checked after loading; an expander left cancelled by an earlier EXPAND in
                    // this instance also makes the load report CANCELLED_LOADING.
                    final boolean loadOrExpandCancelled =
                            (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled());
                    if (cancelled || loadOrExpandCancelled) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        if (playlist != null) {
                            setCurrentPlaylist(playlist);
                            broadcastPlaylistLoaded(filename, playlist.id);
                        } else {
                            // Reached for stale, missing or unreadable files and for a failed
                            // store, with the status explaining which.
                            broadcastPlaylistNotLoaded(filename);
                        }
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist currentPlaylist = getCurrentPlaylist();
                // EXPAND needs a playlist previously stored by LOAD or EXPAND.
                if (currentPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                final String playlistId = currentPlaylist.id;

                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // "".equals(null) is false, so a null filename with the flag set still triggers a
                // save, which savePlaylist then rejects with ERROR_SAVING.
                final boolean saveAfterExpanding =
                        !"".equals(filename) &&
                                intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                Playlist expandedPlaylist = null;

                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, currentPlaylist.id);
                } else {
                    Resources resources = getResources();
                    if (resources != null) {
                        // The expander copies id, owner class, artist, description, genre and
                        // plays from the current playlist, then adds the four resource arrays as
                        // tracks.
                        expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.ownerClass);
                        if (expander != null) {
                            String[] filesRes = resources.getStringArray(filesResId);
                            String[] titlesRes = resources.getStringArray(titlesResId);
                            String[] descriptionsRes = resources.getStringArray(descriptionsResId);
                            String[] trackTypesRes = resources.getStringArray(trackTypesResId);
                            expander.artist = currentPlaylist.artist;
                            expander.description = currentPlaylist.description;
                            expander.genre = currentPlaylist.genre;
                            expander.plays = currentPlaylist.plays;
                            expandedPlaylist = expander.addTracks(filesRes,
                                    titlesRes,
                                    descriptionsRes,
                                    trackTypesRes).build();
                        }
                    }
                }

                // Cancellation is checked first, so a cancelled expansion reports
                // CANCELLED_EXPANDING even if build returned a playlist.
                if ((expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else if (expandedPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                } else {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService gets the pre-expansion playlist, before the expanded one
                    // replaces it as current.
                    AudioService.onPlaylistExpanded(currentPlaylist);
                    setCurrentPlaylist(expandedPlaylist);
                    broadcastPlaylistExpanded(expandedPlaylist.id);
                    if (saveAfterExpanding) {
                        savePlaylist(expandedPlaylist, filename);
                    }
                }
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again itself; setting it here marks SAVE requests that
                // fail validation too.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Called when a new request is received. Used for handling the ACTION_CANCEL action.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread, so a cancel takes effect while the worker is still busy; the
        // intent is still passed to super, is queued, and does nothing when onHandleIntent reaches
        // it.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistStore.LoadState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            // Stopping the service triggers onDestroy, which cancels any store or expander still
            // pending or running.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
