/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * reporting each outcome as a local broadcast and recording progress as a PlaylistStatus in
 * private shared preferences. onHandleIntent picks the work by intent action. Load reads through
 * Playlist.PlaylistStore and checks the data's age, expand builds a new playlist from four
 * string-array resources with Playlist.PlaylistExpander, and save writes through a new store. The
 * static currentPlaylist passes results between requests: a successful load or expansion sets it
 * before broadcasting, and expand and save read it, so a load must succeed before either does
 * useful work. A CANCEL intent is acted on in onStartCommand, which sets flags that the worker
 * checks around loading and expanding.
 */
package com.mivorio.dev378700.app441919;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio56131_PlaylistManager extends IntentService {

    /**
     * Preference key holding the name of the last PlaylistStatus set by setStatus; loadStatus
     * reads it back.
     */
    private static final String STATUS = "STATUS";

    private static final String PREFERENCES_NAME = "com.mivorio.dev378700.app441919.Audio56131.PlaylistManager";

    private static final String PLAYLIST_MANAGER_ACTION_LOAD = "com.mivorio.dev378700.app441919.Audio56131.PlaylistManager.action.LOAD";
    private static final String PLAYLIST_MANAGER_ACTION_EXPAND = "com.mivorio.dev378700.app441919.Audio56131.PlaylistManager.action.EXPAND";
    private static final String PLAYLIST_MANAGER_ACTION_SAVE = "com.mivorio.dev378700.app441919.Audio56131.PlaylistManager.action.SAVE";
    private static final String PLAYLIST_MANAGER_ACTION_CANCEL = "com.mivorio.dev378700.app441919.Audio56131.PlaylistManager.action.CANCEL";

    private static final String PLAYLIST_MANAGER_BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev378700.app441919.Audio56131.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String PLAYLIST_MANAGER_BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev378700.app441919.Audio56131.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String PLAYLIST_MANAGER_BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev378700.app441919.Audio56131.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String PLAYLIST_MANAGER_BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev378700.app441919.Audio56131.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String PLAYLIST_MANAGER_BROADCAST_ERROR = "com.mivorio.dev378700.app441919.Audio56131.PlaylistManager.broadcast.ERROR";

    /**
     * Extra keys shared by request intents and outgoing broadcasts, so a receiver reads the
     * filename, playlist id and status under the same names the requests use.
     */
    private static final String PLAYLIST_MANAGER_FILENAME = "com.mivorio.dev378700.app441919.PlaylistManager.extra.FILENAME";
    private static final String PLAYLIST_MANAGER_MAX_AGE_MILLISECS = "com.mivorio.dev378700.app441919.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String PLAYLIST_MANAGER_PLAYLIST_ID = "com.mivorio.dev378700.app441919.PlaylistManager.extra.PLAYLIST_ID";
    private static final String PLAYLIST_MANAGER_STATUS = "com.mivorio.dev378700.app441919.PlaylistManager.extra.STATUS";

    /**
     * Each of these carries a string-array resource id for an expand request; missing extras come
     * back as 0.
     */
    private static final String PLAYLIST_MANAGER_EXTRA_FILES_RES_ID = "com.mivorio.dev378700.app441919.PlaylistManager.extra.FILES_RES_ID";
    private static final String PLAYLIST_MANAGER_EXTRA_TITLES_RES_ID = "com.mivorio.dev378700.app441919.PlaylistManager.extra.TITLES_RES_ID";
    private static final String PLAYLIST_MANAGER_EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev378700.app441919.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String PLAYLIST_MANAGER_EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev378700.app441919.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String PLAYLIST_MANAGER_SAVE_AFTER_EXPANDING = "com.mivorio.dev378700.app441919.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Created in onCreate; every broadcast goes through it, so receivers must register with
     * LocalBroadcastManager, not with the system.
     */
    private android.support.v4.content.LocalBroadcastManager broadcastManager;
    /**
     * Written on the worker thread and read on the main thread by onStartCommand and onDestroy,
     * hence volatile; it holds whichever store the latest load or save created.
     */
    private volatile Playlist.PlaylistStore playlistLoader;
    /**
     * Copy of the status also kept in preferences; broadcasts read this field for their STATUS
     * extra.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Static, so it outlives one service instance and is shared with other classes through the
     * getters below.
     */
    private static Playlist currentPlaylist = null;
    /**
     * Set only from onStartCommand on a CANCEL request and read by the worker in onHandleIntent.
     */
    private volatile boolean cancelled;
    private volatile Playlist.PlaylistExpander playlistExpander;


    public Audio56131_PlaylistManager() {
        super("Audio56131_PlaylistManager");
    }

    /**
     * The age extra is 0, which turns off the staleness check in loadPlaylist, so this intent
     * accepts a stored playlist of any age.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(PLAYLIST_MANAGER_ACTION_LOAD, null, context, Audio56131_PlaylistManager.class);
        intent.putExtra(PLAYLIST_MANAGER_FILENAME, filename);
        intent.putExtra(PLAYLIST_MANAGER_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    public static String getKeyPrefix() {
        return PREFERENCES_NAME + ".";
    }

    static void setCurrentPlaylist(Playlist playlist) {
        Audio56131_PlaylistManager.currentPlaylist = playlist;

    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These static checks read the persisted status, not the field, so they work from any
     * ContextWrapper with no reference to a running service.
     */
    static boolean isExpanding(ContextWrapper context) {
        return Audio56131_PlaylistManager.loadStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = Audio56131_PlaylistManager.loadStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts as both loading and busy, while SAVING counts only as busy.
     */
    static boolean isBusy(ContextWrapper context) {
        PlaylistStatus status = Audio56131_PlaylistManager.loadStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }


    /**
     * Returns UNKNOWN when the key has never been written; a stored value must be the exact name
     * of a PlaylistStatus constant because valueOf throws otherwise.
     */
    static PlaylistStatus loadStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains(STATUS)) {
                String statusStr = prefs.getString(STATUS, PlaylistStatus.UNKNOWN.name());
                result = PlaylistStatus.valueOf(statusStr);
            }
        }
        return result;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is left alone, so destroying the service does not mark a write as
        // cancelled; only a running or pending load has its state set to CANCELLED.
        if (status != PlaylistStatus.SAVING && playlistLoader != null && (playlistLoader.isRunning() || playlistLoader.isPending())) {
            playlistLoader.state = Playlist.PlaylistStore.LoadState.CANCELLED;
        }
        if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            // Each branch sets a working status first, so pollers see LOADING, EXPANDING or SAVING
            // before any slow work begins.
            if (PLAYLIST_MANAGER_ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(PLAYLIST_MANAGER_FILENAME);
                // The one-day default applies only when the extra is absent; createLoadIntent
                // always supplies 0, which disables the age check.
                long maxAgeMillisecs = intent.getLongExtra(PLAYLIST_MANAGER_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                    // Cancellation is checked after loading, so a cancel arriving during the load
                    // replaces whatever status loadPlaylist set with CANCELLED_LOADING and sends
                    // an error broadcast.
                    if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        sendErrorBroadcast(filename, null);
                    } else {
                        if (playlist != null) {
                            handlePlaylist(filename, playlist);
                        } else {
                            // The load produced nothing; the STATUS extra tells receivers why, for
                            // example STALE, NOT_FOUND or ERROR_LOADING.
                            Intent notification = new Intent();
                            notification.setAction(PLAYLIST_MANAGER_BROADCAST_PLAYLIST_NOT_LOADED);
                            notification.addCategory(Intent.CATEGORY_DEFAULT);
                            notification.putExtra(PLAYLIST_MANAGER_STATUS, status.name());
                            notification.putExtra(PLAYLIST_MANAGER_FILENAME, filename);
                            broadcastManager.sendBroadcast(notification);
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    sendErrorBroadcast(filename, null);
                }
            } else if (PLAYLIST_MANAGER_ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                final Playlist sourcePlaylist = currentPlaylist;
                Playlist expandedPlaylist = null;
                if (sourcePlaylist != null) {
                    String playlistId = sourcePlaylist.id;
                    int filesResId = intent.getIntExtra(PLAYLIST_MANAGER_EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(PLAYLIST_MANAGER_EXTRA_TITLES_RES_ID, 0);
                    int descrsResId = intent.getIntExtra(PLAYLIST_MANAGER_EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackResId = intent.getIntExtra(PLAYLIST_MANAGER_EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(PLAYLIST_MANAGER_FILENAME);
                    // Only an empty filename blocks saving here; a null filename still sets the
                    // flag, and savePlaylist then reports ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(PLAYLIST_MANAGER_SAVE_AFTER_EXPANDING, false);

                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendErrorBroadcast(null, sourcePlaylist.id);
                    } else {
                        if (sourcePlaylist != null) {
                            Resources resources = getResources();
                            if (resources != null) {
                                playlistExpander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.ownerClass);
                                if (playlistExpander != null) {
                                    // Each id must come from the request: 0 is not a valid
                                    // resource id and getStringArray throws for it.
                                    final String[] files = resources.getStringArray(filesResId);
                                    final String[] titles = resources.getStringArray(titlesResId);
                                    final String[] descrs = resources.getStringArray(descrsResId);
                                    final String[] tracks = resources.getStringArray(trackResId);

                                    // Copies the source playlist's metadata onto the builder so
                                    // the expanded playlist keeps it; the tracks come only from
                                    // the resource arrays.
                                    playlistExpander.description = sourcePlaylist.description;
                                    playlistExpander.genre = sourcePlaylist.genre;
                                    playlistExpander.trackType = sourcePlaylist.trackType;
                                    playlistExpander.sortOrder = sourcePlaylist.sortOrder;
                                    expandedPlaylist = playlistExpander.addTracks(files, titles, descrs, tracks).build();

                                }
                            }
                        }
                    }
                    // Runs after the cancelled branch as well, so a cancelled expansion also reports its outcome here
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendErrorBroadcast(null, playlistId);
                    } else {
                        if (expandedPlaylist != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            // AudioService is told about the source playlist; the expanded one
                            // becomes current in notifyPlaylistExpanded.
                            AudioService.onPlaylistExpanded(sourcePlaylist);
                            handleExpandedPlaylist(playlistId, expandedPlaylist, filename, saveAfterExpanding);
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            sendErrorBroadcast(null, playlistId);
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendErrorBroadcast(null, null);
                }
            } else if (PLAYLIST_MANAGER_ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(PLAYLIST_MANAGER_FILENAME);
                // Saves whatever playlist a prior load or expansion left current; if none did,
                // savePlaylist reports ERROR_SAVING.
                savePlaylist(currentPlaylist, filename);
            } else if (PLAYLIST_MANAGER_ACTION_CANCEL.equals(action)) {
                // cancellation is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (PLAYLIST_MANAGER_ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistLoader != null) {
                    playlistLoader.state = Playlist.PlaylistStore.LoadState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                // The CANCEL intent is still passed to super below and queued, and onHandleIntent
                // ignores it when its turn comes.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;
        playlistLoader = new Playlist.PlaylistStore();
        if (playlistLoader != null) {
            try {
                // The time is taken before the load starts, so a slow load does not add to the
                // measured age.
                long now = System.currentTimeMillis();
                playlistLoader.load(this, filename);
                if (playlistLoader.isCancelled() || playlistLoader.isFailed()) {
                    playlist = null;
                } else {
                    // Age of the stored data: with a one-day limit of 86,400,000 ms and a
                    // timestamp 90,000,000 ms before now, loadedAt is 90,000,000, which exceeds
                    // the limit, so the status becomes STALE and null is returned. A timestamp
                    // later than now gives a negative age and is also treated as stale.
                    long loadedAt = now - playlistLoader.timestamp;
                    if (maxAgeMillisecs > 0 && (loadedAt < 0 || loadedAt > maxAgeMillisecs)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        // Only a fresh playlist is read, made FRESH and passed to AudioService;
                        // the stale, cancelled and failed paths all return null.
                        playlist = playlistLoader.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException fnfe) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    private void handlePlaylist(final String filename, final Playlist playlist) {
        if (playlist != null) {
            Intent notification = new Intent();
            notification.setAction(PLAYLIST_MANAGER_BROADCAST_PLAYLIST_LOADED);
            notification.addCategory(Intent.CATEGORY_DEFAULT);
            // The playlist is made current before the broadcast is sent, so a receiver calling
            // getCurrentPlaylist sees the one just loaded.
            setCurrentPlaylist(playlist);
            notification.putExtra(PLAYLIST_MANAGER_FILENAME, filename);
            notification.putExtra(PLAYLIST_MANAGER_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(notification);
        }
    }

    /**
     * The status extra is always attached, and filename and id only when known, so receivers must
     * expect either one to be missing.
     */
    private void sendErrorBroadcast(String filename, String playlistId) {
        Intent notification = new Intent();
        notification.setAction(PLAYLIST_MANAGER_BROADCAST_ERROR);
        notification.addCategory(Intent.CATEGORY_DEFAULT);
        notification.putExtra(PLAYLIST_MANAGER_STATUS, status.name());
        if (filename != null) {
            notification.putExtra(PLAYLIST_MANAGER_FILENAME, filename);
        }
        if (playlistId != null) {
            notification.putExtra(PLAYLIST_MANAGER_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(notification);
    }

    private void handleExpandedPlaylist(String playlistId, Playlist expandedPlaylist, String filename, boolean saveAfterExpanding) {
        notifyPlaylistExpanded(playlistId, expandedPlaylist);
        if (saveAfterExpanding) {
            savePlaylist(expandedPlaylist, filename);
        }
    }

    /**
     * Null or empty filenames and a null playlist are rejected with ERROR_SAVING and an error
     * broadcast, so every call ends in a saved or error broadcast.
     */
    private void savePlaylist(Playlist playlist, final String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Replacing playlistLoader with the saving store, together with the SAVING status,
            // keeps onDestroy from marking this write cancelled.
            playlistLoader = new Playlist.PlaylistStore(playlist);
            if (playlistLoader != null) {
                try {
                    playlistLoader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    sendPlaylistSavedBroadcast(filename);
                } catch (IOException ioe) {
                    ioe.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    sendErrorBroadcast(filename, null);
                }
            }
        } else {
            setStatus(PlaylistStatus.ERROR_SAVING);
            sendErrorBroadcast(filename, null);
        }
    }

    private void sendPlaylistSavedBroadcast(String filename) {
        Intent notification = new Intent();
        notification.setAction(PLAYLIST_MANAGER_BROADCAST_PLAYLIST_SAVED);
        notification.addCategory(Intent.CATEGORY_DEFAULT);
        notification.putExtra(PLAYLIST_MANAGER_FILENAME, filename);
        broadcastManager.sendBroadcast(notification);
    }

    /**
     * The playlistId argument is not used; the broadcast carries the expanded playlist's own id,
     * and the expanded playlist is made current before the broadcast goes out.
     */
    private void notifyPlaylistExpanded(String playlistId, Playlist expandedPlaylist) {
        if (expandedPlaylist != null) {
            Intent notification = new Intent();
            notification.setAction(PLAYLIST_MANAGER_BROADCAST_PLAYLIST_EXPANDED);
            notification.addCategory(Intent.CATEGORY_DEFAULT);
            setCurrentPlaylist(expandedPlaylist);
            notification.putExtra(PLAYLIST_MANAGER_PLAYLIST_ID, expandedPlaylist.id);
            broadcastManager.sendBroadcast(notification);
        }
    }

    /**
     * Updates the field and the stored preference together, so broadcasts and the static status
     * checks report the same value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus(STATUS, status);
    }

    private void saveStatus(String key, PlaylistStatus statusValue) {
        SharedPreferences prefs = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, statusValue.name());
                // commit writes before returning, so once setStatus returns, a status check from
                // another component sees the new value; running it on the worker thread keeps that
                // write off the main thread.
                editor.commit();
            }
        }
    }
}
