/*
 * Loads, expands and saves playlists on an IntentService worker thread, reporting each outcome
 * through local broadcasts and a status name kept in a private SharedPreferences file. Callers
 * send ACTION_LOAD, ACTION_EXPAND or ACTION_SAVE intents, which onHandleIntent handles one at a
 * time, while onStartCommand handles ACTION_CANCEL at once on the main thread by flagging the live
 * store and expander. The loaded or expanded playlist lives in a static field, so expand and save
 * act on whatever an earlier load, expand or setCurrentPlaylist left there. Static helpers such as
 * isLoading read the stored status, so callers can check progress without binding to the service.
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

public class Audio56130_PlaylistManager extends IntentService
{
  private static final String PM_PREFIX =
   "com.mivorio.dev378700.app441919.Audio56130.PlaylistManager.";
  private static final String EXTRA_PREFIX =
   "com.mivorio.dev378700.app441919.PlaylistManager.extra.";
  public static final String PM_PREF_FILE =
   "com.mivorio.dev378700.app441919.Audio56130.PlaylistManager";
  /**
   * Key under which setStatus stores the PlaylistStatus name; readStatus turns it back into a
   * constant with valueOf.
   */
  public static final String PM_PREF_STATUS = "STATUS";
  
  public static final String ACTION_CANCEL = PM_PREFIX + "action.CANCEL";
  public static final String ACTION_LOAD = PM_PREFIX + "action.LOAD";
  public static final String ACTION_EXPAND = PM_PREFIX + "action.EXPAND";
  public static final String ACTION_SAVE = PM_PREFIX + "action.SAVE";
  
  public static final String BROADCAST_PLAYLIST_LOADED = PM_PREFIX
   + "broadcast.PLAYLIST_LOADED";
  public static final String BROADCAST_PLAYLIST_NOT_LOADED = PM_PREFIX
   + "broadcast.PLAYLIST_NOT_LOADED";
  public static final String BROADCAST_PLAYLIST_EXPANDED = PM_PREFIX
   + "broadcast.PLAYLIST_EXPANDED";
  public static final String BROADCAST_PLAYLIST_SAVED = PM_PREFIX
   + "broadcast.PLAYLIST_SAVED";
  public static final String BROADCAST_ERROR = PM_PREFIX
   + "broadcast.ERROR";

  /**
   * Maximum playlist age in milliseconds; loadPlaylist treats zero or a negative value as no
   * limit.
   */
  public static final String EXTRA_MAX_AGE_MILLISECS =
   EXTRA_PREFIX + "MAX_AGE_MILLISECS";
  public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
  public static final String EXTRA_PLAYLIST_ID =
   EXTRA_PREFIX + "PLAYLIST_ID";
  public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
  public static final String EXTRA_FILES_RES_ID =
   EXTRA_PREFIX + "FILES_RES_ID";
  public static final String EXTRA_TITLES_RES_ID =
   EXTRA_PREFIX + "TITLES_RES_ID";
  public static final String EXTRA_DESCRIPTIONS_RES_ID =
   EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
  public static final String EXTRA_TRACK_TYPES_RES_ID =
   EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
  public static final String EXTRA_SAVE_AFTER_EXPANDING =
   EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

  /**
   * One day (24 * 60 * 60 * 1000 ms), used only when a load intent carries no max-age extra.
   */
  private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000;

  /**
   * Static, so the playlist outlives each intent and service instance and can be read through the
   * static accessors.
   */
  private static Playlist currentPlaylist;
  
  /**
   * Volatile because the main thread (onStartCommand, onDestroy) writes to the store and expander
   * while the worker thread uses them.
   */
  private volatile Playlist.PlaylistStore store;
  /**
   * Mirrors the last status written to preferences; broadcasts read their EXTRA_STATUS from this
   * field.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  /**
   * Set only by ACTION_CANCEL and never cleared, so it stays true for the rest of this instance's
   * life.
   */
  private volatile boolean cancelled;

  private volatile Playlist.PlaylistExpander expander;

	private LocalBroadcastManager broadcastManager;
  
  /**
   * Creates an Intent to load a Playlist
   * 
   * @param context
   * @param jsonFileName
   *          The name of the file that contains the playlist
   * @return The built Intent
   */
  static Intent createLoadIntent(Context context, String jsonFileName)
  {
    Intent intent =
      new Intent(ACTION_LOAD, null, context, Audio56130_PlaylistManager.class);
    intent.putExtra(EXTRA_FILENAME, jsonFileName);
    intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L); // 0 = no age limit
    return intent;
  }

  static boolean isExpanding(ContextWrapper context)
  {
    return readStatus(context) == PlaylistStatus.EXPANDING;
  }

  static boolean isLoading(ContextWrapper context)
  {
    // EXPANDING counts as loading here and as saving in isSaving, because an expand can finish
    // with a save.
    PlaylistStatus pmPref = readStatus(context);
    return pmPref == PlaylistStatus.LOADING
     || pmPref == PlaylistStatus.EXPANDING;
  }

  static boolean isSaving(ContextWrapper context)
  {
    PlaylistStatus pmPref = readStatus(context);
    return pmPref == PlaylistStatus.SAVING
     || pmPref == PlaylistStatus.EXPANDING;
  }

  /**
   * A missing key gives UNKNOWN; a stored string that is not a constant name makes valueOf throw
   * IllegalArgumentException.
   */
  static PlaylistStatus readStatus(ContextWrapper context)
  {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    SharedPreferences prefs = context.getSharedPreferences(PM_PREF_FILE, Context.MODE_PRIVATE);
    if ((prefs != null) && prefs.contains(PM_PREF_STATUS))
    {
      status =
       PlaylistStatus.valueOf(prefs.getString(PM_PREF_STATUS, status.name()));
    }
    return status;
  }

  static Playlist getCurrentPlaylist()
  {
    return currentPlaylist;
  }

  static void setCurrentPlaylist(Playlist playlist)
  {
    currentPlaylist = playlist;
  }

  public static String getActionPrefix()
  {
    return PM_PREFIX;
  }

  public Audio56130_PlaylistManager()
  {
    super("Audio56130_PlaylistManager");
  }

  @Override
  public void onCreate()
  {
    super.onCreate();
    // Every broadcast helper uses this manager, so it must be set before onHandleIntent runs.
    broadcastManager = LocalBroadcastManager
		 .getInstance(this);
  }
  
  @Override
  public void onDestroy()
  {
    // cancel loading and expansion, but not a save in progress
    if ((status != PlaylistStatus.SAVING) && (store != null)
     && (store.isPending() || store.isRunning()))
    {
      store.state = Playlist.PlaylistStore.LoadState.CANCELLED;
    }
    if ((expander != null) && (expander.isPending() || expander.isRunning()))
    {
      expander.cancel();
    }
    super.onDestroy();
  }
  
  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    // Cancel is handled here because onHandleIntent would only reach it after the running intent
    // finished; the super call still queues it, where it does nothing.
    if ((intent != null) && ACTION_CANCEL.equals(intent.getAction()))
    {
      cancelled = true;
      if (store != null)
      {
        store.state = Playlist.PlaylistStore.LoadState.CANCELLED;
      }
      if (expander != null)
      {
        expander.cancel();
      }
      // Calling stopSelf without a start id stops the service even if later start requests are
      // still waiting.
      stopSelf();
    }
    return super.onStartCommand(intent, flags, startId);
  }

  /**
   * Called on a worker thread to perform the work asked for by an intent.
   * 
   * @param intent The value passed to startService(Intent).
   */
  @Override
  protected void onHandleIntent(Intent intent)
  {
    if (intent != null)
    {
      final String action = intent.getAction();

      if (ACTION_LOAD.equals(action))
      {
        // LOADING is written before the filename check, so an empty name moves LOADING to
        // ERROR_LOADING.
        setStatus(PlaylistStatus.LOADING);
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        // createLoadIntent always puts 0 here; the one-day default applies only to intents built
        // some other way.
        final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
         DEFAULT_MAX_AGE_MILLISECS);
        Playlist playlist = null;
        if ((filename == null) || "".equals(filename))
        {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
        }
        else
        {
          playlist = loadPlaylist(filename, maxAge);
          // Cancel can come from this instance's flag, from the store, or from an expander left by
          // an earlier expand. A cancelled abort wins even when loadPlaylist has already set FRESH
          // and notified AudioService.
          boolean abort = cancelled
           || ((store != null) && store.isCancelled())
           || ((expander != null) && expander.isCancelled());

          if (abort)
          {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, null);
          }
          else if (playlist != null)
          {
            if (playlist != null)
            {
              Intent localIntent = new Intent();
              localIntent.setAction(BROADCAST_PLAYLIST_LOADED);
              localIntent.addCategory(Intent.CATEGORY_DEFAULT);
              // The shared playlist is replaced only on a successful load, so a failed load keeps
              // the previous one.
              currentPlaylist = playlist;
              localIntent.putExtra(EXTRA_FILENAME, filename);
              localIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(localIntent);
            }
          }
          else
          {
            // With no abort and no playlist, EXTRA_STATUS is STALE, NOT_FOUND or ERROR_LOADING, or
            // still LOADING when the store reported a failure without throwing.
            Intent localIntent = new Intent();
            localIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
            localIntent.addCategory(Intent.CATEGORY_DEFAULT);
            localIntent.putExtra(EXTRA_STATUS, status.name());
          localIntent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(localIntent);
          }
        }
      }
      else if (ACTION_EXPAND.equals(action))
      {
        setStatus(PlaylistStatus.EXPANDING);
        // Expansion needs a compact playlist already in the shared field from an earlier load or
        // setCurrentPlaylist.
        Playlist compactPlaylist = currentPlaylist;
        if (compactPlaylist == null)
        {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
          return;
        }
        String cId = null;
        int filesId = 0;
        int titleId = 0;
        int descId = 0;
        int typeId = 0;
        String filename = null;
        Playlist expandedPlaylist = null;
        boolean storeAfterExpand = false;
        if (compactPlaylist != null)
        {
          cId = compactPlaylist.id;
          // All four resource ids must be supplied: any left at the default 0 makes getStringArray
          // throw Resources.NotFoundException.
          filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
          titleId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
          descId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
          typeId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
          filename = intent.getStringExtra(EXTRA_FILENAME);
          // Saving needs both the flag and a non-empty name. A null filename still passes this
          // check, so savePlaylist then ends in ERROR_SAVING after the EXPANDED broadcast.
          storeAfterExpand = !"".equals(filename)
           && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
        }
        if (cancelled)
        {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, compactPlaylist.id);
        }
        else if (compactPlaylist != null)
        {
          Resources resources = this.getResources();
          if (resources != null)
          {
            // The expander goes into the field before building, so onStartCommand or onDestroy can
            // cancel it while tracks are added.
            expander =
             new Playlist.PlaylistExpander(compactPlaylist.id,
              compactPlaylist.ownerClass);
            if (expander != null)
            {
              String[] filenames =
               resources.getStringArray(filesId);
              String[] titles = resources.getStringArray(titleId);
              String[] descriptions =
               resources.getStringArray(descId);
              String[] trackTypes = resources.getStringArray(typeId);
              // Album-level metadata is copied from the compact playlist; the track details come
              // from the four string arrays.
              expander.artist = compactPlaylist.artist;
              expander.artwork = compactPlaylist.artwork;
              expander.album = compactPlaylist.album;
              expander.genre = compactPlaylist.genre;
              expandedPlaylist =
               expander
                .addTracks(filenames, titles, descriptions, trackTypes)
                .build();
            }
          }
        }
        // Checked after build, so a cancel that arrives during expansion throws away an already
        // built playlist.
        boolean abort = (expander != null) && expander.isCancelled();
        if (abort)
        {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, cId);
        }
        else if (expandedPlaylist != null)
        {
          setStatus(PlaylistStatus.EXPANDED);
          // AudioService gets the compact playlist, before the shared field is replaced with the
          // expanded one.
          AudioService.onPlaylistExpanded(compactPlaylist);

          if (expandedPlaylist != null)
          {
            Intent localIntent = new Intent();
            localIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            localIntent.addCategory(Intent.CATEGORY_DEFAULT);
            currentPlaylist = expandedPlaylist;
            localIntent.putExtra(EXTRA_PLAYLIST_ID, 
             expandedPlaylist.id);
        broadcastManager.sendBroadcast(localIntent);
          }

          if (storeAfterExpand)
          {
            // The save runs on this same worker thread, so SAVED or ERROR_SAVING always comes
            // after the EXPANDED broadcast.
            savePlaylist(expandedPlaylist, filename);
          }
        }
        else
        {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, cId);
        }
      }
      else if (ACTION_SAVE.equals(action))
      {
        setStatus(PlaylistStatus.SAVING);
        // Saves whatever playlist is shared now; a null playlist or a missing or empty filename
        // ends in ERROR_SAVING.
        Playlist playlist = currentPlaylist;
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        savePlaylist(playlist, filename);
      }
      else if (ACTION_CANCEL.equals(action))
      {
        // cancellation is handled in onStartCommand
      }
    }

  }
  
  private Playlist loadPlaylist(String jsonFileName, long maxAge)
  {
    Playlist playlist = null;
    // A new store for each load replaces the field, so a cancel always reaches the current
    // operation.
    store = new Playlist.PlaylistStore();
    if (store != null)
    {
      try
      {
        // The time is taken before loading, so the time spent reading the file does not count
        // toward the age.
        long now = System.currentTimeMillis();
        store.load(this, jsonFileName);
        if (!store.isCancelled()
         && !store.isFailed())
        {
          long saved = store.timestamp;
          long age = now - saved;
          // Example: with maxAge 86400000, a save 10 hours old gives age 36000000 and is FRESH,
          // while one 2 days old is STALE. A timestamp in the future gives a negative age, which
          // is also STALE.
          if ((maxAge <= 0) || ((age >= 0) && (age <= maxAge)))
          {
            playlist = store.readPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            AudioService.onPlaylistLoaded(playlist);
          }
          else
          {
            setStatus(PlaylistStatus.STALE);
          }
        }
      }
      catch (FileNotFoundException e)
      {
        // A missing file is reported as NOT_FOUND and is not printed, unlike other I/O errors.
        setStatus(PlaylistStatus.NOT_FOUND);
      }
      catch (IOException e)
      {
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    return playlist;
  }
  
  /**
   * Save a playlist to a file
   * 
   * @param playlist
   * @param filename
   */
  private void savePlaylist(Playlist playlist, String filename)
  {
    if ((playlist != null)
     && (filename != null)
     && (!"".equals(filename)))
    {
      setStatus(PlaylistStatus.SAVING);
      // The store field now holds the save, and onDestroy leaves it alone while status is SAVING.
      store = new Playlist.PlaylistStore(playlist);
      if (store == null)
      {
        return;
      }
      try
      {
        store.save(this, filename);
        setStatus(PlaylistStatus.SAVED);
        broadcastPlaylistSaved(filename);
        // Returning here skips the error path below; a failed guard or an IOException falls
        // through to ERROR_SAVING and an error broadcast.
        return;
      }
      catch (IOException e)
      {
        e.printStackTrace();
      }
    }
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(filename, null);
  }
  
  /**
   * The field feeds broadcast extras and the preference feeds the static queries, so both must
   * change together.
   */
  private void setStatus(PlaylistStatus newStatus)
  {
    status = newStatus;
    writeStatusPref(PM_PREF_STATUS, newStatus);
  }

  private void broadcastError(String filename, String playlistId)
  {
    Intent localIntent = new Intent();
    localIntent.setAction(BROADCAST_ERROR);
    localIntent.addCategory(Intent.CATEGORY_DEFAULT);
    localIntent.putExtra(EXTRA_STATUS, status.name());
    // These extras are left out when null, so receivers must check that they are present before
    // reading them.
    if (filename != null)
    {
      localIntent.putExtra(EXTRA_FILENAME, filename);
    }
    if (playlistId != null)
    {
      localIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    }
	broadcastManager.sendBroadcast(localIntent);
  }

  private void broadcastPlaylistSaved(String filename)
  {
    Intent localIntent = new Intent();
    localIntent.setAction(BROADCAST_PLAYLIST_SAVED);
    localIntent.addCategory(Intent.CATEGORY_DEFAULT);
    localIntent.putExtra(EXTRA_FILENAME, filename);
	broadcastManager.sendBroadcast(localIntent);
  }
  
  private void writeStatusPref(String key, PlaylistStatus value)
  {
    SharedPreferences prefs = getSharedPreferences(PM_PREF_FILE, Context.MODE_PRIVATE);
    if (prefs != null)
    {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null)
      {
        editor.putString(key, value.name());
        // commit writes synchronously, so the new status is on disk before the broadcast that
        // follows it.
        editor.commit();
      }
    }
  }
}
