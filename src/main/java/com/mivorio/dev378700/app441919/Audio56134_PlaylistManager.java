/*
 * Runs playlist load, expand and save requests on an IntentService worker thread, reports each
 * outcome as a local broadcast, and persists the current status to shared preferences so the
 * static query methods can read it from anywhere. Load reads a stored playlist through
 * PlaylistStore and rejects it when its timestamp falls outside a maximum age. Expand builds a
 * full playlist from four resource string arrays plus the metadata of the held playlist. Save
 * writes the held playlist to a file. The held playlist is a static field shared by all three
 * steps, so expand and save act on whatever the last load, expand or setLoadedPlaylist stored.
 * Cancel requests take effect in onStartCommand on the main thread, flagging the running loader or
 * expander so the worker notices.
 */
package com.mivorio.dev378700.app441919;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.mivorio.dev378700.app441919.Playlist.PlaylistExpander;
import com.mivorio.dev378700.app441919.Playlist.PlaylistStore;
import com.mivorio.dev378700.app441919.Playlist.PlaylistStore.LoadState;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio56134_PlaylistManager extends IntentService {
    private static final String PKG = "com.mivorio.dev378700.app441919.";
    private static final String CLS = "Audio56134.PlaylistManager.";
    private static final String PREFS = "com.mivorio.dev378700.app441919.Audio56134.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";
    /**
     * Broadcast actions are the package and class prefixes plus "broadcast.", so
     * ACTION_PLAYLIST_LOADED ends in "broadcast.PLAYLIST_LOADED"; request actions below use
     * "action." instead.
     */
    private static final String BROADCAST_PREFL = PKG + CLS + "broadcast.";
    public static final String ACTION_PLAYLIST_LOADED = BROADCAST_PREFL + "PLAYLIST_LOADED";
    public static final String ACTION_PLAYLIST_SAVED = BROADCAST_PREFL + "PLAYLIST_SAVED";
    public static final String ACTION_PLAYLIST_NOT_LOADED = BROADCAST_PREFL + "PLAYLIST_NOT_LOADED";
    public static final String ACTION_PLAYLIST_EXPANDED = BROADCAST_PREFL + "PLAYLIST_EXPANDED";
    public static final String ACTION_PLAYLIST_ERROR = BROADCAST_PREFL + "ERROR";
    private static final String LOAD_PREFL = PKG + CLS + "action.";
    public static final String ACTION_LOAD = LOAD_PREFL + "LOAD";
    public static final String ACTION_EXPAND = LOAD_PREFL + "EXPAND";
    public static final String ACTION_SAVE = LOAD_PREFL + "SAVE";
    public static final String ACTION_CANCEL = LOAD_PREFL + "CANCEL";
    /**
     * Extra keys use a separate prefix that omits CLS.
     */
    public static final String EXTRA_PREFL = PKG + "PlaylistManager.extra.";
    public static final String EXTRA_FILENAME = EXTRA_PREFL + "FILENAME";
    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFL + "PLAYLIST_ID";
    public static final String EXTRA_FILES_RES_ID = EXTRA_PREFL + "FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFL + "TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFL + "DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFL + "TRACK_TYPES_RES_ID";
    public static final String EXTRA_STATUS = EXTRA_PREFL + "STATUS";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFL + "SAVE_AFTER_EXPANDING";
    public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFL + "MAX_AGE_MILLISECS";
    /**
     * Written on the main thread in onStartCommand and read on the worker thread, hence volatile;
     * nothing resets it, so it stays set for the life of this service instance.
     */
    private volatile boolean cancelled;
    /**
     * Mirrors the last value written to preferences by setStatus; broadcasts report it by name.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Held in a field so onStartCommand and onDestroy can cancel whichever store is loading or
     * saving.
     */
    private volatile PlaylistStore playlistLoader;
    private volatile PlaylistExpander playlistExpander;
    /**
     * Static so it outlives the service instance and is readable through getLoadedPlaylist; expand
     * and save read it.
     */
    private static Playlist loadedPlaylist;
    private LocalBroadcastManager broadcastManager;

	public Audio56134_PlaylistManager() {
		super(Audio56134_PlaylistManager.class.getSimpleName());
	}

    /**
     * Sets max age 0, which turns off the age check because loadPlaylist only checks when maxAge
     * is above zero; leaving the extra out would apply the one-day default.
     */
    static Intent createLoadIntent(Context ctx, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, ctx, Audio56134_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns UNKNOWN when no status was ever stored; stored strings come only from setStatus via
     * name(), so valueOf gets a valid constant.
     */
    static PlaylistStatus getStatus(ContextWrapper c) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;

        SharedPreferences p = c.getSharedPreferences(PREFS, MODE_PRIVATE);
        if (p != null) {
            if (p.contains(PREF_STATUS)) {
                String statusStr = p.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
                result = PlaylistStatus.valueOf(statusStr);
            }
        }

        return result;
    }

    /**
     * EXPANDING counts as both loading and saving, since an expand may end with a save.
     */
    static boolean isLoading(ContextWrapper c) {
        PlaylistStatus status = getStatus(c);
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSaving(ContextWrapper c) {
        PlaylistStatus status = getStatus(c);
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper c) {
        PlaylistStatus status = getStatus(c);
        return (status == PlaylistStatus.EXPANDING);
    }

    public static String getActionPrefix() {
        return PKG + CLS;
    }

    static void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Skips cancelling the store while saving so a write in progress can finish; the expander
        // is cancelled either way.
        if (status != PlaylistStatus.SAVING) {
            // Don't stop saving

            if (playlistLoader != null) {
                if (playlistLoader.isRunning() || playlistLoader.isPending()) {
                    playlistLoader.state = LoadState.CANCELLED;
                }
            }
        }

        if (playlistExpander != null) {
            if (playlistExpander.isPending() || playlistExpander.isRunning()) {
                playlistExpander.cancel();
            }
        }

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // Runs before the intent is queued, so a cancel reaches a load or expand already running
        // on the worker thread instead of waiting behind it.
        if (intent != null) {
            String intentAction = intent.getAction();
            if (ACTION_CANCEL.equals(intentAction)) {
                cancelled = true;

                if (playlistLoader != null) {
                    playlistLoader.state = LoadState.CANCELLED;
                }

                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }

                this.stopSelf();
            }
        }

        // Cancel intents are still passed on and queued; onHandleIntent does nothing for them.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
	protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }

        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // defaults to one day
            final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                    86400000L);

            // A missing or empty filename ends the load with ERROR_LOADING; the error broadcast
            // has no filename extra when it was null.
            if ((filename == null) || ("".equals(filename))) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }

            Playlist playlist = loadPlaylist(filename, maxAge);

            // Checked after loading returns, so a playlist read before the cancel is discarded and
            // never stored.
            if (cancelled
                    || ((playlistLoader != null) && playlistLoader.isCancelled())
                    || ((playlistExpander != null) && playlistExpander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
            } else if (playlist != null) {
                if (playlist != null) {
                    Intent signal = new Intent();
                    signal.setAction(ACTION_PLAYLIST_LOADED);
                    signal.addCategory(Intent.CATEGORY_DEFAULT);
                    // Stored before the broadcast so receivers calling getLoadedPlaylist see the
                    // new playlist.
                    setLoadedPlaylist(playlist);
                    signal.putExtra(EXTRA_FILENAME, filename);
                    signal.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcastManager.sendBroadcast(signal);
                }

            } else {
                Intent signal = new Intent();
                signal.setAction(ACTION_PLAYLIST_NOT_LOADED);
                signal.addCategory(Intent.CATEGORY_DEFAULT);
                // Status gives the reason: STALE, NOT_FOUND or ERROR_LOADING, or still LOADING
                // when the store reported cancellation or failure without throwing.
                signal.putExtra(EXTRA_STATUS, status.name());
                signal.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(signal);
            }
        } else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            Playlist collapsedPlaylist = loadedPlaylist;
            Playlist expandedPlaylist = null;

            if (collapsedPlaylist != null) {
                String playlistId = collapsedPlaylist.id;
                // All four ids must name string arrays; a missing extra yields 0, which Resources
                // rejects with NotFoundException.
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A null filename passes this test, but savePlaylist then rejects it and
                // broadcasts ERROR_SAVING.
                boolean savePlaylist = (!("".equals(filename))
                        && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

                if (cancelled) {
                    // ignore
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, collapsedPlaylist.id);
                } else {
                    // EXPAND

                    if (collapsedPlaylist != null) {
                        Resources res = getResources();
                        if (res != null) {
                            // Kept in the field so a cancel can stop the build; metadata is copied
                            // from the collapsed playlist before the tracks are added.
                            playlistExpander = new PlaylistExpander(collapsedPlaylist.id,
                                    collapsedPlaylist.ownerClass);
                            if (playlistExpander != null) {
                                String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descriptionsResId);
                                String[] trackTypes = res.getStringArray(trackTypesResId);
                                playlistExpander.artist = collapsedPlaylist.artist;
                                playlistExpander.artwork = collapsedPlaylist.artwork;
                                playlistExpander.album = collapsedPlaylist.album;
                                playlistExpander.genre = collapsedPlaylist.genre;
                                expandedPlaylist = playlistExpander.addTracks(files, titles, descriptions,
                                        trackTypes).build();
                            }
                        }
                    }
                }

                // Checked after build so a cancel that arrives mid-build discards the result
                // instead of storing it.
                if ((playlistExpander != null) && playlistExpander.isCancelled()) {
                    // stopped in the act
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else if (expandedPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService is told about the collapsed playlist, not the expanded one.
                    AudioService.onPlaylistExpanded(collapsedPlaylist);

                    if (expandedPlaylist != null) {
                        Intent signal = new Intent();
                        signal.setAction(ACTION_PLAYLIST_EXPANDED);
                        signal.addCategory(Intent.CATEGORY_DEFAULT);
                        // Replaces the held playlist before broadcasting, so receivers and a
                        // following save use the expanded version.
                        setLoadedPlaylist(expandedPlaylist);
                        signal.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                        broadcastManager.sendBroadcast(signal);
                    }

                    if (savePlaylist) {
                        savePlaylist(expandedPlaylist, filename);
                    }
                } else {
                    // ERROR
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else {
                // ERROR
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
            }
        } else if (ACTION_SAVE.equals(action)) {
            // Saves the held playlist; if none is held or the filename is missing, savePlaylist
            // broadcasts ERROR_SAVING.
            setStatus(PlaylistStatus.SAVING);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            savePlaylist(loadedPlaylist, filename);
        } else if (ACTION_CANCEL.equals(action)) {
            // Cancellation is handled in onStartCommand
        }
	}

    /**
     * Returns the stored playlist, or null with status set to the reason. The time is taken before
     * load so read time does not count toward age. With maxAge 86400000 and a timestamp 25 hours
     * old, age is 90000000, above maxAge, so the result is STALE; a timestamp in the future gives
     * a negative age and is also STALE.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;
        playlistLoader = new PlaylistStore();
        if (playlistLoader != null) {
            try {
                long now = System.currentTimeMillis();
                playlistLoader.load(this, filename);

                // A cancelled or failed load returns null and leaves status at LOADING.
                if ((!playlistLoader.isCancelled()) && (!playlistLoader.isFailed())) {
                    long age = now - playlistLoader.timestamp;
                    if (maxAge > 0) {
                        if (age < 0L) {
                            // too young
                            setStatus(PlaylistStatus.STALE);
                            return null;
                        }
                        if (age > maxAge) {
                            // too old
                            setStatus(PlaylistStatus.STALE);
                            return null;
                        }
                    }

                    // The store is loaded first and only read into a Playlist after the age check
                    // passes.
                    playlist = playlistLoader.readPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);

                    AudioService.onPlaylistLoaded(playlist);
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
     * Writes the playlist with a new PlaylistStore, then broadcasts success. Any invalid input or
     * IOException falls through to ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {

        if ((playlist != null) && (filename != null) && (!"".equals(filename))) {
            setStatus(PlaylistStatus.SAVING);
            // Replaces the field, so onDestroy finds this saving store but skips cancelling it
            // while status is SAVING.
            playlistLoader = new PlaylistStore(playlist);
            if (playlistLoader != null) {
                try {
                    playlistLoader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Updates the field before the preference so broadcasts on this thread report the new value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatusPref(PREF_STATUS, status);
    }

    private void saveStatusPref(String key, PlaylistStatus status) {
        SharedPreferences p = getSharedPreferences(PREFS, MODE_PRIVATE);
        if (p != null) {
            SharedPreferences.Editor e = p.edit();
            if (e != null) {
                e.putString(key, status.name());
                // commit writes synchronously, so a getStatus call right after sees this value.
                e.commit();
            }
        }
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent signal = new Intent();
        signal.setAction(ACTION_PLAYLIST_SAVED);
        signal.addCategory(Intent.CATEGORY_DEFAULT);
        signal.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(signal);
    }

    /**
     * Reports the current status, so callers set the status first, as each one here does; filename
     * and id are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent signal = new Intent();
        signal.setAction(ACTION_PLAYLIST_ERROR);
        signal.addCategory(Intent.CATEGORY_DEFAULT);
        signal.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) signal.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null) signal.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(signal);
    }
}
