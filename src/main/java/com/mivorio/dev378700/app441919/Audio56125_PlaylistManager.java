/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. Each step records a status in a volatile
 * field and in private shared preferences, so the static query helpers can read it through any
 * context. A statically held current playlist is replaced by successful loads and expansions, and
 * that playlist is what expand works on and save writes. Cancel requests are handled in
 * onStartCommand on the main thread before queueing, where they set a flag, cancel the active
 * loader or expander, and stop the service.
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
import java.util.concurrent.TimeUnit;

public class Audio56125_PlaylistManager extends IntentService {
    /**
     * Static so the playlist outlives this service instance, which the IntentService stops once
     * its queue is empty.
     */
    private static Playlist currentPlaylist;
    /**
     * Volatile because the worker thread writes it while onDestroy and sendError read it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager broadcastManager;
    /**
     * Set on the main thread and read on the worker, and never reset, so once set it affects every
     * later intent this instance handles.
     */
    private volatile boolean cancelRequested;
    /**
     * Holds the store currently loading or saving, so main-thread code can cancel it while the
     * worker is busy.
     */
    private volatile Playlist.PlaylistStore loader;
    private volatile Playlist.PlaylistExpander expander;

    public Audio56125_PlaylistManager() {
        super("Audio56125_PlaylistManager");
    }

    /**
     * A max age of 0 accepts a file of any age, because loadPlaylist checks staleness only when
     * maxAge is above 0.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio56125_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns null on cancel, failure, staleness, a missing file or an IO error. Each case except
     * cancel or failure records its own status; those two leave the LOADING status set by the
     * caller.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;
        // Stored in the field before loading starts, so onStartCommand and onDestroy can mark it
        // cancelled mid-load.
        loader = new Playlist.PlaylistStore();
        if (loader == null) return playlist;
        try {
            long lastModified = System.currentTimeMillis();
            loader.load(this, filename);
            if (loader.isCancelled() || loader.isFailed()) { return playlist; }
            // Turns the start time into the file's age. For example, with the clock at 10,000 and
            // a timestamp of 4,000, the age is 6,000.
            lastModified -= loader.timestamp;
            // Continuing the example, a maxAge of 5,000 makes the file STALE. A negative age, from
            // a timestamp later than the start time, is also treated as stale.
            if (maxAge > 0 && (lastModified < 0 || lastModified > maxAge)) {
                setStatus(PlaylistStatus.STALE);
                return playlist;
            }
            playlist = loader.readPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            // AudioService is told before onHandleIntent broadcasts the loaded playlist.
            AudioService.onPlaylistLoaded(playlist);
        }
        catch (FileNotFoundException e) { setStatus(PlaylistStatus.NOT_FOUND); }
        catch (IOException ioe) {
            ioe.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }

    /**
     * Returns UNKNOWN when nothing is stored. A stored string that is not a constant name makes
     * valueOf throw.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(STATUS_KEY)) {
            status = PlaylistStatus.valueOf(prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    public static String getPrefix() { return PREFIX; }

    static void setCurrentPlaylist(Playlist playlist) { currentPlaylist = playlist; }

    /**
     * A null playlist or a null or empty filename skips the write and reaches the ERROR_SAVING
     * path, as an IOException does.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Replacing the loader while the status is SAVING keeps onDestroy from cancelling this
            // save.
            loader = new Playlist.PlaylistStore(playlist);
            if (loader == null) return;
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                sendPlaylistSaved(filename);
                // Returning here keeps a successful save from falling through to the error status
                // below.
                return;
            }
            catch (IOException ioe) { ioe.printStackTrace(); }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        sendError(filename, null);
    }

    /**
     * Writes both copies so that static queries reading preferences see the same value as this
     * instance.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        String key = STATUS_KEY;
        putStatus(key, status);
    }

    private void putStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, so the stored status is in place before any
                // broadcast that follows.
                editor.commit();
            }
        }
    }

    private void sendPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void sendError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Carries the current status name so receivers can tell which step failed and why.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) intent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null) intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() { return currentPlaylist; }

    /**
     * These helpers read the stored status, so they answer even when no service instance exists,
     * using whatever value was last written.
     */
    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // All broadcast senders rely on this being set, so they work only after onCreate has run.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A running save is left alone; a pending or running load is cancelled by setting its
        // state directly.
        if (status != PlaylistStatus.SAVING && loader != null) {
            if ((loader.isPending() || loader.isRunning())) {
                loader.state = Playlist.PlaylistStore.LoadState.CANCELLED;
            }
        }
        if (expander != null) {
            if ((expander.isPending() || expander.isRunning())) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent is ignored without changing the stored status.
        if (intent == null) return;
        String action = intent.getAction();

        if (ACTION_LOAD.equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // The one-day default applies only when the extra is absent; createLoadIntent always
            // supplies 0.
            long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, FRESHNESS_PERIOD_MILLISEC);
            if (filename != null && !"".equals(filename)) {
                Playlist playlist = loadPlaylist(filename, maxAge);
                // Cancellation is checked after loading, so even a completed load is discarded.
                // The expander check can also match an expander left over from an earlier expand.
                if (cancelRequested || ((loader != null && loader.isCancelled())) || ((expander != null && expander.isCancelled()))) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    sendError(filename, null);
                }
                else {
                    if (playlist != null) {
                        if (playlist != null) {
                            Intent outIntent = new Intent();
                            outIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            outIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The current playlist is replaced only when a load succeeds and was
                            // not cancelled.
                            currentPlaylist = playlist;
                            outIntent.putExtra(EXTRA_FILENAME, filename);
                            outIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(outIntent);
                        }
                    }
                    else {
                        Intent outIntent = new Intent();
                        outIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        outIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Here the status is STALE, NOT_FOUND or ERROR_LOADING, or still LOADING
                        // when the store reported a failure.
                        outIntent.putExtra(EXTRA_STATUS, status.name());
                        outIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(outIntent);
                    }
                }
            }
            else {
                setStatus(PlaylistStatus.ERROR_LOADING);
                sendError(filename, null);
            }
        }

        else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            // Expansion needs a current playlist, set by an earlier successful load or by
            // setCurrentPlaylist.
            Playlist playlist = Audio56125_PlaylistManager.currentPlaylist;
            Playlist expandedPlaylist = null;
            if (playlist != null) {
                String playlistId = playlist.id;
                // Any missing resource id extra defaults to 0.
                int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                Resources res;
                // A null filename passes this check, because "".equals(null) is false, but
                // savePlaylist then rejects it as ERROR_SAVING.
                boolean saveRequested = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                if (cancelRequested) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    sendError(null, playlist.id);
                }
                else if (playlist != null && (res = getResources()) != null) {
                    // The new expander is stored before use so a cancel arriving from the main
                    // thread can reach it.
                    expander = new Playlist.PlaylistExpander(playlist.id, playlist.ownerClass);
                    if (expander != null) {
                        String[] files = res.getStringArray(filesId);
                        String[] titles = res.getStringArray(titlesId);
                        String[] descriptions = res.getStringArray(descriptionsId);
                        String[] trackTypes = res.getStringArray(trackTypesId);
                        expander.artist = playlist.artist;
                        expander.album = playlist.album;
                        expander.artwork = playlist.artwork;
                        expander.genre = playlist.genre;
                        // The four arrays are passed together as parallel lists of track fields.
                        Playlist.PlaylistExpander builder = expander.addTracks(files, titles, descriptions, trackTypes);
                        expandedPlaylist = builder.build();
                    }
                }
                // A cancel that arrived during building wins over a built result.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    sendError(null, playlistId);
                }
                else if (expandedPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService receives the playlist as it was before expansion, while the
                    // broadcast below carries the expanded id.
                    AudioService.onPlaylistExpanded(playlist);
                    if (expandedPlaylist != null) {
                        Intent outIntent = new Intent();
                        outIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        outIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = expandedPlaylist;
                        outIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                        broadcastManager.sendBroadcast(outIntent);
                    }
                    // Saving runs after the EXPANDED broadcast, so the final stored status becomes
                    // SAVED or ERROR_SAVING.
                    if (saveRequested) savePlaylist(expandedPlaylist, filename);
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendError(null, playlistId);
                }
            }
            else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                sendError(null, null);
            }
        }

        else if (ACTION_SAVE.equals(action)) {
            // savePlaylist sets SAVING again itself when its inputs are valid.
            setStatus(PlaylistStatus.SAVING);
            savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
        }

        else if (ACTION_CANCEL.equals(action)) {
            // Nothing happens here, because onStartCommand already acted on the cancel before the
            // intent was queued.
            ;
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread before the intent is queued, so a cancel takes
        // effect while the worker is busy with earlier work.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelRequested = true;
            if (loader != null) loader.state = Playlist.PlaylistStore.LoadState.CANCELLED;
            if (expander != null) expander.cancel();
            // Stopping leads to onDestroy, which cancels any loader or expander still pending or
            // running.
            stopSelf();
        }
        // The cancel intent is still passed on and queued, where onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

    public static final String PREFIX = "com.mivorio.dev378700.app441919.Audio56125.PlaylistManager.";
    public static final String ACTION_LOAD =   PREFIX + "action.LOAD";
    public static final String ACTION_EXPAND = PREFIX + "action.EXPAND";
    public static final String ACTION_SAVE =   PREFIX + "action.SAVE";
    public static final String ACTION_CANCEL = PREFIX + "action.CANCEL";
    public static final String BROADCAST_PLAYLIST_LOADED =   PREFIX + "broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED =   PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = PREFIX + "broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED =    PREFIX + "broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR =             PREFIX + "broadcast.ERROR";

    /**
     * One day, equal to 86,400,000 milliseconds, used as the default maximum age for loads.
     */
    public static final long FRESHNESS_PERIOD_MILLISEC = TimeUnit.MILLISECONDS.convert(1L, TimeUnit.DAYS);

    // Shared preferences holding the last status
    private static final String PREFS_NAME = "com.mivorio.dev378700.app441919.Audio56125.PlaylistManager";
    /**
     * The preference key under which the status enum's name is stored.
     */
    private static final String STATUS_KEY = "STATUS";

    // Extras
    private static final String
        /** A String with the playlist file name. */
        EXTRA_FILENAME = "com.mivorio.dev378700.app441919.PlaylistManager.extra.FILENAME",

        /**
         * If loading, this is a long of the maximum acceptable age in milliseconds
         * (0 or less accepts any age).
         */
        EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev378700.app441919.PlaylistManager.extra.MAX_AGE_MILLISECS",

        /** If expanding, this is an int of the string array res of file paths. */
        EXTRA_FILES_RES_ID = "com.mivorio.dev378700.app441919.PlaylistManager.extra.FILES_RES_ID",

        /** If expanding, this is an int of the string array res of titles. */
        EXTRA_TITLES_RES_ID = "com.mivorio.dev378700.app441919.PlaylistManager.extra.TITLES_RES_ID",

        EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev378700.app441919.PlaylistManager.extra.DESCRIPTIONS_RES_ID",

        EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev378700.app441919.PlaylistManager.extra.TRACK_TYPES_RES_ID",

        /** An id of the currently loaded Playlist. */
        EXTRA_PLAYLIST_ID = "com.mivorio.dev378700.app441919.PlaylistManager.extra.PLAYLIST_ID",

        EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev378700.app441919.PlaylistManager.extra.SAVE_AFTER_EXPANDING",

        EXTRA_STATUS = "com.mivorio.dev378700.app441919.PlaylistManager.extra.STATUS";
}
