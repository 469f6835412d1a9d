/*
 * Runs playlist loading, expanding and saving on the single worker thread of an IntentService, one
 * queued intent at a time. A load reads a stored playlist, rejects it if it is older than an
 * allowed age, and makes it the shared current playlist. An expand builds a larger playlist from
 * four string-array resources plus the current playlist's metadata, and can then save it; a save
 * writes the current playlist to a named file. Each step records a status name in private shared
 * preferences, which other components can poll through the static readers, and each outcome is
 * sent as a local broadcast. Cancel requests take effect as they arrive, by flagging the running
 * store and expander.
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

public class Audio56137_PlaylistManager extends IntentService {
    /**
     * Intent actions the service accepts; the extras below are the keys for values carried by
     * those intents and by the outgoing broadcasts.
     */
    private static final String ACTION_LOAD = "com.mivorio.dev378700.app441919.Audio56137.PlaylistManager.action.LOAD";
    private static final String ACTION_CANCEL = "com.mivorio.dev378700.app441919.Audio56137.PlaylistManager.action.CANCEL";
    private static final String ACTION_EXPAND = "com.mivorio.dev378700.app441919.Audio56137.PlaylistManager.action.EXPAND";
    private static final String PLAYLIST_ID = "com.mivorio.dev378700.app441919.PlaylistManager.extra.PLAYLIST_ID";
    private static final String STATUS = "com.mivorio.dev378700.app441919.PlaylistManager.extra.STATUS";
    private static final String FILENAME = "com.mivorio.dev378700.app441919.PlaylistManager.extra.FILENAME";
    private static final String MAX_AGE_MILLISECS = "com.mivorio.dev378700.app441919.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String ACTION_SAVE = "com.mivorio.dev378700.app441919.Audio56137.PlaylistManager.action.SAVE";
    private static final String FILES_RES_ID = "com.mivorio.dev378700.app441919.PlaylistManager.extra.FILES_RES_ID";
    private static final String TITLES_RES_ID = "com.mivorio.dev378700.app441919.PlaylistManager.extra.TITLES_RES_ID";
    private static final String DESCRIPTIONS_RES_ID = "com.mivorio.dev378700.app441919.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String TRACK_TYPES_RES_ID = "com.mivorio.dev378700.app441919.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    private static final String SAVE_AFTER_EXPANDING = "com.mivorio.dev378700.app441919.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * Name of the private preferences file holding the last status, read by both the service and
     * the static readers, so the status outlives a service instance.
     */
    private static final String SHARED_PREFS = "com.mivorio.dev378700.app441919.Audio56137.PlaylistManager";
    // Key under which the last status is kept in the shared preferences
    private static final String STATUS_KEY = "STATUS";
    /**
     * Every outgoing broadcast action starts with this prefix, which getActionPrefix exposes so
     * receivers can build their filters.
     */
    private static final String ACTION_PREFIX = "com.mivorio.dev378700.app441919.Audio56137.PlaylistManager.";
    private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

    /**
     * These fields are volatile because onStartCommand and onDestroy run on the main thread and
     * touch them while onHandleIntent may be using them on the worker thread.
     */
    private volatile Playlist.PlaylistStore playlistFile;
    private volatile Playlist.PlaylistExpander expander;
    private LocalBroadcastManager broadcaster;
    private volatile boolean cancelled;
    /**
     * Static so it outlives one service instance; it is set after a successful load or expand, or
     * by setCurrentPlaylist, and expand and save both read it.
     */
    private static Playlist currentPlaylist;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audio56137_PlaylistManager() {
        super("Audio56137_PlaylistManager");
    }

    /**
     * A max age of zero turns off the freshness check in loadPlaylist, so a playlist started this
     * way loads whatever its age; an intent without this extra gets a one-day limit instead.
     */
    static Intent loadIntent(Context context, String playlistResource) {
        Intent intent = new Intent(Audio56137_PlaylistManager.ACTION_LOAD, null, context, Audio56137_PlaylistManager.class);
        return intent
            .putExtra(FILENAME, playlistResource)
            .putExtra(MAX_AGE_MILLISECS, 0L);
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Returns null without changing status when the store reports cancelled or failed; on other
     * failures it also returns null after recording STALE, NOT_FOUND or ERROR_LOADING, and
     * onHandleIntent sends that status in the not-loaded broadcast.
     */
    private Playlist loadPlaylist(String playlistResource, long maxAgeMillisecs) {
        playlistFile = new Playlist.PlaylistStore();
        if (playlistFile == null) {
            return null;
        }

        Playlist playlist = null;
        try {
            long now = System.currentTimeMillis();
            playlistFile.load(this, playlistResource);
            if (playlistFile.isCancelled() || playlistFile.isFailed()) {
                return playlist;
            }
            // Age is measured from the stored timestamp. With maxAgeMillisecs at 86,400,000, a
            // timestamp 90,000,000 ms before now gives STALE, and so does any timestamp later than
            // now, because its age is negative.
            long age = now - playlistFile.timestamp;
            if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
                status = PlaylistStatus.STALE;
                persistStatus(STATUS_KEY, status);
                return playlist;
            }
            playlist = playlistFile.readPlaylist(this);
            status = PlaylistStatus.FRESH;
            persistStatus(STATUS_KEY, status);
            // The audio service is told about the playlist before onHandleIntent sends the loaded
            // broadcast.
            AudioService.onPlaylistLoaded(playlist);
        } catch (FileNotFoundException e) {
            status = PlaylistStatus.NOT_FOUND;
            persistStatus(STATUS_KEY, status);
        } catch (IOException e) {
            e.printStackTrace();
            status = PlaylistStatus.ERROR_LOADING;
            persistStatus(STATUS_KEY, status);
        }
        return playlist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Unless the status is SAVING, a store that is still pending or running is marked
        // cancelled, and an unfinished expander is cancelled too, so worker code sees the flags as
        // the service goes away.
        if (status != PlaylistStatus.SAVING && playlistFile != null
                && (playlistFile.isPending() || playlistFile.isRunning())) {
            playlistFile.state = Playlist.PlaylistStore.LoadState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // Cancel is handled here on the main thread as the intent arrives, because
            // onHandleIntent would only reach it after the queued work ahead of it finishes; the
            // intent still goes on to the queue, where it does nothing.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistFile != null) {
                    playlistFile.state = Playlist.PlaylistStore.LoadState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                status = PlaylistStatus.LOADING;
                persistStatus(STATUS_KEY, status);
                final String playlistResource = intent.getStringExtra(FILENAME);
                // When the extra is absent the limit is one day: 24 × 60 × 60 × 1000 = 86,400,000
                // ms.
                final long maxAgeMillisecs = intent.getLongExtra(MAX_AGE_MILLISECS, 24L * 60L * 60L * 1000L);
                // A null or empty name fails at once with ERROR_LOADING, before any file access.
                if (playlistResource == null || "".equals(playlistResource)) {
                    status = PlaylistStatus.ERROR_LOADING;
                    persistStatus(STATUS_KEY, status);
                    broadcastError(playlistResource, null);
                } else {
                    Playlist playlist = loadPlaylist(playlistResource, maxAgeMillisecs);
                    // Any of three cancel signals turns the result into CANCELLED_LOADING, even
                    // when a playlist was read; the expander checked here is whatever the last
                    // expand left in the field.
                    if (cancelled || playlistFile != null && playlistFile.isCancelled() ||
                        expander != null && expander.isCancelled()) {
                        status = PlaylistStatus.CANCELLED_LOADING;
                        persistStatus(STATUS_KEY, status);
                        broadcastError(playlistResource, null);
                    } else if (playlist == null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcastIntent.putExtra(STATUS, status.name());
                            broadcastIntent.putExtra(FILENAME, playlistResource);
                            broadcaster.sendBroadcast(broadcastIntent);
                    } else {
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The loaded playlist becomes the shared current one that later expand
                            // and save intents work on.
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra(FILENAME, playlistResource);
                            broadcastIntent.putExtra(PLAYLIST_ID, playlist.id);
                            broadcaster.sendBroadcast(broadcastIntent);
                        }
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                Playlist playlist = null;
                Playlist thisPlaylist;
                status = PlaylistStatus.EXPANDING;
                persistStatus(STATUS_KEY, status);
                // Expansion always starts from the shared current playlist, so a load or
                // setCurrentPlaylist must come first; without one it ends with ERROR_EXPANDING and
                // no playlist id in the broadcast.
                thisPlaylist = currentPlaylist;
                if (thisPlaylist == null) {
                    status = PlaylistStatus.ERROR_EXPANDING;
                    persistStatus(STATUS_KEY, status);
                    broadcastError(null, null);
                    return;
                }
                final String playlistId = thisPlaylist.id;
                final int filesResId = intent.getIntExtra(FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(FILENAME);
                // Saving after expansion needs the flag set and a filename other than the empty
                // string; a null filename passes this test and is then rejected by savePlaylist
                // with ERROR_SAVING.
                final boolean saveState = !"".equals(filename) && intent.getBooleanExtra(SAVE_AFTER_EXPANDING, false);

                if (cancelled) {
                    status = PlaylistStatus.CANCELLED_EXPANDING;
                    persistStatus(STATUS_KEY, status);
                    broadcastError(null, thisPlaylist.id);
                } else if (thisPlaylist != null) {
                    Resources res = getResources();
                    if (res != null) {
                        // The new expander takes the current playlist's id and owner class and
                        // copies its artist, artwork, album and genre, then receives its tracks
                        // from the four string arrays.
                        expander = new Playlist.PlaylistExpander(thisPlaylist.id, thisPlaylist.ownerClass);
                        if (expander != null) {
                            String[] files = res.getStringArray(filesResId);
                            String[] titles = res.getStringArray(titlesResId);
                            String[] descriptions = res.getStringArray(descriptionsResId);
                            String[] trackTypes = res.getStringArray(trackTypesResId);
                            expander.artist = thisPlaylist.artist;
                            expander.artwork = thisPlaylist.artwork;
                            expander.album = thisPlaylist.album;
                            expander.genre = thisPlaylist.genre;
                            playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }
                // A cancel that arrives during addTracks or build is detected here, after the work
                // is done, and takes precedence over any result.
                if (expander != null && expander.isCancelled()) {
                    status = PlaylistStatus.CANCELLED_EXPANDING;
                    persistStatus(STATUS_KEY, status);
                    broadcastError(null, playlistId);
                } else if (playlist != null) {
                    status = PlaylistStatus.EXPANDED;
                    persistStatus(STATUS_KEY, status);
                    AudioService.onPlaylistExpanded(thisPlaylist);
                    if (playlist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The expanded playlist replaces the shared current one before the
                        // broadcast, so a save or expand that follows uses it.
                        currentPlaylist = playlist;
                        broadcastIntent.putExtra(PLAYLIST_ID, playlist.id);
                        broadcaster.sendBroadcast(broadcastIntent);
                    }
                    if (saveState) {
                        savePlaylist(playlist, filename);
                    }
                } else {
                    status = PlaylistStatus.ERROR_EXPANDING;
                    persistStatus(STATUS_KEY, status);
                    broadcastError(null, playlistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                status = PlaylistStatus.SAVING;
                persistStatus(STATUS_KEY, status);
                // Saves whatever playlist is current; if there is none, savePlaylist reports
                // ERROR_SAVING.
                savePlaylist(currentPlaylist, intent.getStringExtra(FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Works from the persisted status, so any component can call it without a reference to the
     * service; EXPANDING also counts as loading.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING also counts as saving here, alongside SAVING.
     */
    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * commit blocks until the status is written, which is acceptable because every caller runs on
     * the worker thread rather than the main thread.
     */
    private void persistStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(SHARED_PREFS, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString(key, status.name());
                ed.commit();
            }
        }
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // A missing playlist, or a null or empty filename, is reported as ERROR_SAVING without
        // touching storage.
        if (playlist == null || filename == null || "".equals(filename)) {
            status = PlaylistStatus.ERROR_SAVING;
            persistStatus(STATUS_KEY, status);
            broadcastError(filename, null);
        } else {
            status = PlaylistStatus.SAVING;
            persistStatus(STATUS_KEY, status);
            // The store is rebuilt around the playlist being saved, replacing any load store in
            // the field, so a cancel from onStartCommand now flags this save's store.
            playlistFile = new Playlist.PlaylistStore(playlist);
            if (playlistFile == null) {
                return;
            }
            try {
                playlistFile.save(this, filename);
                status = PlaylistStatus.SAVED;
                persistStatus(STATUS_KEY, status);
                broadcastSaved(filename);
            } catch (IOException e) {
                e.printStackTrace();
                status = PlaylistStatus.ERROR_SAVING;
                persistStatus(STATUS_KEY, status);
                broadcastError(filename, null);
            }
        }
    }

    private void broadcastSaved(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(FILENAME, filename);
        broadcaster.sendBroadcast(broadcastIntent);
    }

    /**
     * Receivers get the current status name to learn which step failed; filename and playlist id
     * are added only when known, so receivers must allow for them being absent.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(broadcastIntent);
    }

    /**
     * If no status key is stored the result is UNKNOWN; otherwise the stored name is turned back
     * into its enum constant.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFS, MODE_PRIVATE);
        if (prefs != null && prefs.contains(STATUS_KEY)) {
            return PlaylistStatus.valueOf(prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
        }
        return PlaylistStatus.UNKNOWN;
    }
}
