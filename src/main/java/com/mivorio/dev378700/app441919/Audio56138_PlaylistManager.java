/*
 * Runs playlist load, expand and save requests one at a time on the background worker of an
 * IntentService, and reports each outcome as a local broadcast. Every step records a
 * PlaylistStatus both in a field and in private SharedPreferences, so other components can poll
 * progress through the static readStatus and is* helpers without binding to the service. A
 * successful load or expand replaces the static currentPlaylist, and expand and save read it back,
 * so a load or setCurrentPlaylist must come first. Cancel requests are caught in onStartCommand on
 * the main thread, which flips volatile flags that the worker checks after each long step.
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

public class Audio56138_PlaylistManager extends IntentService {
    /**
     * Shared prefix of the action names and, through STATUS_PREF_NAME, of the preferences file and
     * broadcast names. getActionPrefix adds "PlaylistManager." to it, so getActionPrefix() +
     * "action.LOAD" equals ACTION_LOAD.
     */
    private static final String ACTION_PREFIX = "com.mivorio.dev378700.app441919.Audio56138.";

    public static final String STATUS_PREF_NAME = ACTION_PREFIX + "PlaylistManager";
    public static final String STATUS_KEY = "STATUS";
    public static final String ACTION_LOAD = ACTION_PREFIX + "PlaylistManager.action.LOAD";
    public static final String ACTION_EXPAND = ACTION_PREFIX + "PlaylistManager.action.EXPAND";
    public static final String ACTION_SAVE = ACTION_PREFIX + "PlaylistManager.action.SAVE";
    public static final String ACTION_CANCEL = ACTION_PREFIX + "PlaylistManager.action.CANCEL";
    public static final String EXTRA_FILENAME = "com.mivorio.dev378700.app441919.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev378700.app441919.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev378700.app441919.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev378700.app441919.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev378700.app441919.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev378700.app441919.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev378700.app441919.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String BROADCAST_PREFIX = STATUS_PREF_NAME + ".broadcast.";
    public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
    public static final String EXTRA_STATUS = "com.mivorio.dev378700.app441919.PlaylistManager.extra.STATUS";
    public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev378700.app441919.PlaylistManager.extra.PLAYLIST_ID";
    private LocalBroadcastManager broadcastManager;
    /**
     * Written by onStartCommand on the main thread and read by onHandleIntent on the worker
     * thread. volatile makes each write visible across the two threads without locking.
     */
    private volatile boolean cancelled;
    /**
     * Holds the store of the most recent load or save, so a cancel or onDestroy can mark it
     * CANCELLED while it runs. It is reassigned by both loadPlaylist and savePlaylist.
     */
    private volatile Playlist.PlaylistStore loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * In-memory copy of the last status passed to setStatus. The error and load-failed broadcasts
     * send its name as EXTRA_STATUS.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Static, so it outlives any one service instance and is shared with callers of
     * getCurrentPlaylist. It is set by buildPlaylistLoadedIntent after a load or expand, and by
     * setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;

    public Audio56138_PlaylistManager() {
        super("Audio56138_PlaylistManager");
    }

    static Intent createLoadIntent(final Context context, final String filename) {
        Intent i = new Intent(ACTION_LOAD, null, context, Audio56138_PlaylistManager.class);
        i.putExtra(Audio56138_PlaylistManager.EXTRA_FILENAME, filename);
        // A maximum age of 0 turns off the age check in loadPlaylist, so a file of any age loads.
        // When the extra is absent, onHandleIntent uses a default of one day instead.
        i.putExtra(Audio56138_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, (long)0);
        return i;
    }

    /**
     * Loads the playlist from the given file, verifying its age. If load fails for some
     * common reasons it will return null.
     */

    private Playlist loadPlaylist(final String filename, final long maxAgeMilliSecs) {
        Playlist playlist = null;

        loader = new Playlist.PlaylistStore();
        if(loader != null) {
            try { // to load the playlist verifying its age

                // The time is read before the load, so age is measured from when loading began.
                // For example, with a timestamp 5,000 ms before now and a 60,000 ms limit, the age
                // is 5,000 and the playlist counts as fresh.
                final long now = System.currentTimeMillis();
                loader.load(this, filename);
                // A cancelled or failed load sets no new status here, so LOADING, set by
                // onHandleIntent, stays recorded, and null is returned.
                if (!loader.isCancelled() && !loader.isFailed()) {
                    final long age = now - loader.timestamp;
                    // A negative age means the stored timestamp lies after the load began, so it
                    // falls to STALE like an age over the limit.
                    if (maxAgeMilliSecs <= 0 || // age is not to be verified
                            age >= 0 && age <= maxAgeMilliSecs) // OR is successfully verified
                    {
                        playlist = loader.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // The service is told about the playlist before onHandleIntent broadcasts
                        // it.
                        AudioService.onPlaylistLoaded(playlist);
                    } else { // age verification failed
                        setStatus(PlaylistStatus.STALE);
                    }
                } // else: playlist will be null
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist; // returns null if cancelled, timeout, stale or error
    }

    private void saveStatusPref(final String key, final PlaylistStatus status) {
        final SharedPreferences pref = this.getSharedPreferences(STATUS_PREF_NAME, Context.MODE_PRIVATE);
        if(pref != null) {
            final SharedPreferences.Editor editor = pref.edit();
            if(editor != null) {
                editor.putString(key, status.name());
                // commit writes to storage synchronously, so readStatus in another component sees
                // the new value as soon as setStatus returns.
                editor.commit();
            }
        }
    }

    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        saveStatusPref(STATUS_KEY, status);
    }

    /**
     * Returns UNKNOWN when no status has been stored yet. Otherwise it maps the stored enum name
     * back to its constant.
     */
    static PlaylistStatus readStatus(final ContextWrapper contextWrapper) {
        PlaylistStatus ps = PlaylistStatus.UNKNOWN;
        final SharedPreferences pref =
           contextWrapper.getSharedPreferences(STATUS_PREF_NAME, Context.MODE_PRIVATE);
        if(pref != null && pref.contains(STATUS_KEY)) {
            ps = PlaylistStatus.valueOf(pref.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
        }
        return ps;
    }

    static boolean isLoading(final ContextWrapper contextWrapper)
    {
        final PlaylistStatus status = readStatus(contextWrapper);
        // EXPANDING counts as loading as well as saving, because an expand can end in a save when
        // EXTRA_SAVE_AFTER_EXPANDING is set.
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(final ContextWrapper contextWrapper)
    {
        final PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(final ContextWrapper contextWrapper)
    {
        final PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Sends BROADCAST_ERROR carrying the current status name. The filename and playlist id extras
     * are added only when they are non-null, so receivers must allow for either being absent.
     */
    private void broadcastError(String filename, final String playlistId) {
       final Intent allDoneIntent = new Intent();
       allDoneIntent.setAction(Audio56138_PlaylistManager.BROADCAST_ERROR);
       allDoneIntent.addCategory(Intent.CATEGORY_DEFAULT);
       allDoneIntent.putExtra(Audio56138_PlaylistManager.EXTRA_STATUS, status.name());
       if(filename != null)
          allDoneIntent.putExtra(Audio56138_PlaylistManager.EXTRA_FILENAME, filename);
       if(playlistId != null)
          allDoneIntent.putExtra(Audio56138_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
       broadcastManager.sendBroadcast(allDoneIntent);
    }

    @Override
    public void onCreate() {
       super.onCreate();
       // Must be set before any intent is handled, because every broadcast method uses
       // broadcastManager. LocalBroadcastManager delivers only inside this app's process.
       broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX + "PlaylistManager.";
    }

    @Override
    public void onDestroy() {
       // A running or pending load is marked CANCELLED unless the status is SAVING, so a save that
       // is in progress is not cut off when the service is destroyed.
       if((status != PlaylistStatus.SAVING) && (loader != null) && (loader.isRunning() || loader.isPending()))
          loader.state = Playlist.PlaylistStore.LoadState.CANCELLED;
       if((expander != null) && (expander.isPending() || expander.isRunning()))
          expander.cancel();
       super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
               setStatus(PlaylistStatus.LOADING);
               final String filename = intent.getStringExtra(EXTRA_FILENAME);
               // Without the extra, the maximum age defaults to 86,400,000 ms, which is one day.
               // The load intents built by createLoadIntent pass 0, which disables the check.
               final long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
               if(filename != null && !"".equals(filename)) {
                  final Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);
                  // Cancellation is checked first, so a playlist that loaded just before a cancel
                  // is still reported as CANCELLED_LOADING rather than loaded. The expander test
                  // also reacts to a cancel left over from an earlier expand, because the field
                  // persists between intents.
                  if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                          setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                  }
                  else if(playlist != null) {
                     final Intent allDoneIntent = buildPlaylistLoadedIntent(playlist, filename, BROADCAST_PLAYLIST_LOADED);
                     broadcastManager.sendBroadcast(allDoneIntent);
                  }
                  else {
                     // Covers a stale, missing, unreadable or silently failed file. The broadcast
                     // carries whichever status loadPlaylist last set.
                     final Intent allDoneIntent = buildPlaylistLoadFailedIntent(filename);
                     broadcastManager.sendBroadcast(allDoneIntent);
                  }
               } else {
                  setStatus(PlaylistStatus.ERROR_LOADING);
                  broadcastError(filename, null);
               }
            }
             else if(ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // The local variable hides the static field of the same name. After a successful
                // expand, the static field holds the expanded playlist, while
                // AudioService.onPlaylistExpanded receives this earlier one.
                final Playlist currentPlaylist = getCurrentPlaylist();
                if(currentPlaylist != null) {
                   final String playlistId = currentPlaylist.id;
                   // Each resource id defaults to 0 when its extra is missing. getStringArray
                   // throws Resources.NotFoundException for an id that does not exist, so callers
                   // must supply all four.
                   final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                   final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                   final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                   final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                   final String filename = intent.getStringExtra(EXTRA_FILENAME);
                   // An empty filename turns the save off. A missing (null) filename still reads
                   // the flag, and savePlaylist then rejects it with ERROR_SAVING.
                   final boolean saveAfterExpanding = ("".equals(filename) ? false :
                        intent.getBooleanExtra(Audio56138_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, false));
                   Playlist expandedPlaylist;
                   if(cancelled) {
                           setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                     broadcastError(null, currentPlaylist.id);
                     expandedPlaylist = null;
                   }
                   else if(currentPlaylist != null) {
                            final Resources resources = this.getResources();
                            if(resources != null) {
                                expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.ownerClass);
                                if(expander != null) {
                                    final String[] files = resources.getStringArray(filesResId);
                                    final String[] titles = resources.getStringArray(titlesResId);
                                    final String[] descriptions = resources.getStringArray(descriptionsResId);
                                    final String[] trackTypes = resources.getStringArray(trackTypesResId);
                                    expander.artist = currentPlaylist.artist;
                                    expander.description = currentPlaylist.description;
                                    expander.artwork = currentPlaylist.artwork;
                                    expander.link = currentPlaylist.link;
                                    // The expander copies the artist, description, artwork and
                                    // link from the current playlist, then appends one track for
                                    // each entry of the four string arrays.
                                    expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                                }
                                else
                                    expandedPlaylist = null;
                       }
                       else
                          expandedPlaylist = null;
                   }
                   else
                      expandedPlaylist = null;
                    // A cancel that arrives while addTracks runs is detected here, after the work
                    // is done. It returns before any expanded broadcast, save or change to
                    // currentPlaylist.
                    if (expander != null && expander.isCancelled()) {
                             setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                       broadcastError(null, playlistId);
                       return;
                    }
                   if(expandedPlaylist != null) {
                           setStatus(PlaylistStatus.EXPANDED);
                     AudioService.onPlaylistExpanded(currentPlaylist);
                     // A null filename leaves out EXTRA_FILENAME, so receivers of the expanded
                     // broadcast get only the playlist id. This call also makes the expanded
                     // playlist the static current one.
                     final Intent allDoneIntent = buildPlaylistLoadedIntent(expandedPlaylist, null, BROADCAST_PLAYLIST_EXPANDED);
                     broadcastManager.sendBroadcast(allDoneIntent);
                     // Saving happens only after the expanded broadcast has been sent, so
                     // receivers see EXPANDED before the status moves on to SAVING and then SAVED
                     // or ERROR_SAVING.
                     if(saveAfterExpanding)
                        savePlaylist(expandedPlaylist, filename);
                   }
                   else {
                           setStatus(PlaylistStatus.ERROR_EXPANDING);
                     broadcastError(null, playlistId);
                   }
                }
                else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                   broadcastError(null, null);
                }
            }
             else if(ACTION_SAVE.equals(action)) {
                // SAVING is stored before the save starts. This matters to onDestroy, which will
                // not cancel the store while this status is in place.
                setStatus(PlaylistStatus.SAVING);
                final Playlist currentPlaylist = getCurrentPlaylist();
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // If no playlist has been loaded, currentPlaylist is null and savePlaylist reports
                // ERROR_SAVING.
                savePlaylist(currentPlaylist, filename);
            }
            else if(ACTION_CANCEL.equals(action)) {
                    // cancelling is handled in onStartCommand
            }

        }
    }

    private void savePlaylist(final Playlist playlist, final String filename) {
       if(playlist != null && filename != null && !"".equals(filename)) {
          setStatus(PlaylistStatus.SAVING);
          // The store is rebuilt around the playlist being saved and kept in loader, replacing any
          // earlier load store.
          loader = new Playlist.PlaylistStore(playlist);
          if(loader != null) {
             // The flag starts as true and is cleared only after save returns without throwing.
             // Any IOException therefore leads to ERROR_SAVING and an error broadcast.
             boolean saveFailed = true;
             try {
                // callee will throw IOException if saving cannot be completed
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                saveFailed = false;
                broadcastSaved(filename);
             }
             catch(IOException e) {
                e.printStackTrace();
             }
             if(saveFailed) {
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
         }
      }
      else {
            setStatus(PlaylistStatus.ERROR_SAVING);
         broadcastError(filename, null);
      }
    }

    private void broadcastSaved(final String filename) {
       final Intent allDoneIntent = new Intent();
       allDoneIntent.setAction(Audio56138_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
       allDoneIntent.addCategory(Intent.CATEGORY_DEFAULT);
       allDoneIntent.putExtra(Audio56138_PlaylistManager.EXTRA_FILENAME, filename);
       broadcastManager.sendBroadcast(allDoneIntent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
    currentPlaylist = playlist;
    }

    private Intent buildPlaylistLoadedIntent(final Playlist playlist,
          final String filename, final String broadcastAction) {
       final Intent allDoneIntent = new Intent();
       allDoneIntent.setAction(broadcastAction);
       allDoneIntent.addCategory(Intent.CATEGORY_DEFAULT);
       // Building the intent also publishes the playlist as the static current one, so
       // getCurrentPlaylist returns it even before the broadcast is received.
       currentPlaylist = playlist;
       if(filename != null)
          allDoneIntent.putExtra(EXTRA_FILENAME, filename);
       allDoneIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
       return allDoneIntent;
    }

    private Intent buildPlaylistLoadFailedIntent(final String filename) {
       final Intent allDoneIntent = new Intent();
       allDoneIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
       allDoneIntent.addCategory(Intent.CATEGORY_DEFAULT);
       allDoneIntent.putExtra(EXTRA_STATUS, status.name());
       allDoneIntent.putExtra(EXTRA_FILENAME, filename);
       return allDoneIntent;
    }

    @Override
   public int onStartCommand(Intent i, int flags, int startId) {
       if(i != null && ACTION_CANCEL.equals(i.getAction())) {
          // Sets the shared flag and marks any live store and expander as cancelled. The worker
          // observes these only at its next check, after the current load or expand step returns.
          cancelled = true;
          if(loader != null)
             loader.state = Playlist.PlaylistStore.LoadState.CANCELLED;
          if(expander != null)
             expander.cancel();
          stopSelf();
       }
       return super.onStartCommand(i, flags, startId);
    }

}
