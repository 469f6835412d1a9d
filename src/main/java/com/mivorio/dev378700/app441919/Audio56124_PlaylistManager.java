/*
 * Runs playlist work on a background worker: it loads a playlist from a file, expands the current
 * playlist with tracks from string-array resources, and saves a playlist to a file, reporting each
 * outcome as a local broadcast. Intents are handled one at a time in onHandleIntent, while a
 * cancel intent is caught early in onStartCommand on the main thread and flags the running loader
 * or expander. Every status change passes through setStatus, which also writes it to
 * SharedPreferences so the static readStatus helpers can query progress without a service
 * instance. The static currentPlaylist holds the most recent result and is shared with the static
 * accessors and across service instances.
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

public class Audio56124_PlaylistManager extends IntentService {

	/**
	 * Action and broadcast names are built from getPrefix(), so senders and receivers must use
	 * these constants rather than retyping the strings.
	 */
	private static final String ACTION_CANCEL = getPrefix() + "action.CANCEL";

	private static final String ACTION_LOAD = getPrefix() + "action.LOAD";

	private static final String ACTION_EXPAND = getPrefix() + "action.EXPAND";

	private static final String ACTION_SAVE = getPrefix() + "action.SAVE";

	private static final String BROADCAST_PLAYLIST_LOADED = getPrefix() + "broadcast.PLAYLIST_LOADED";

	private static final String BROADCAST_PLAYLIST_NOT_LOADED = getPrefix() + "broadcast.PLAYLIST_NOT_LOADED";

	private static final String BROADCAST_PLAYLIST_EXPANDED = getPrefix() + "broadcast.PLAYLIST_EXPANDED";

	private static final String BROADCAST_PLAYLIST_SAVED = getPrefix() + "broadcast.PLAYLIST_SAVED";

	private static final String BROADCAST_ERROR = getPrefix() + "broadcast.ERROR";

	/**
	 * Extra keys are full literal strings that do not come from getPrefix().
	 */
	private static final String EXTRA_STATUS = "com.mivorio.dev378700.app441919.PlaylistManager.extra.STATUS";

	private static final String EXTRA_FILENAME = "com.mivorio.dev378700.app441919.PlaylistManager.extra.FILENAME";

	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev378700.app441919.PlaylistManager.extra.FILES_RES_ID";

	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev378700.app441919.PlaylistManager.extra.TITLES_RES_ID";

	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev378700.app441919.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev378700.app441919.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev378700.app441919.PlaylistManager.extra.PLAYLIST_ID";

	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev378700.app441919.PlaylistManager.extra.MAX_AGE_MILLISECS";

	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev378700.app441919.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * Private preferences file whose PREF_STATUS key stores a PlaylistStatus constant name.
	 */
	private static final String PREFERENCES_NAME = "com.mivorio.dev378700.app441919.Audio56124.PlaylistManager";

	private static final String PREF_STATUS = "STATUS";

	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * runs on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	private LocalBroadcastManager broadcastManager;

	/**
	 * The same field holds the store used for loading and the one used for saving, which is why
	 * onDestroy checks for SAVING before cancelling it.
	 */
	private volatile Playlist.PlaylistStore loader;

	private volatile Playlist.PlaylistExpander expander;

	/**
	 * Static so the result outlives this instance, which stops itself once its queue is empty.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Set only by a cancel intent and never cleared, so a cancel affects every later intent this
	 * instance handles.
	 */
	private volatile boolean cancelled;

	public Audio56124_PlaylistManager() {
		super("Audio56124_PlaylistManager");
	}

	/**
	 * A max age of 0 turns off the age check in loadPlaylist, so a stored playlist is accepted
	 * whatever its timestamp.
	 */
	static Intent createLoadIntent(Context ctx, String filename) {
		Intent intent = new Intent(Audio56124_PlaylistManager.ACTION_LOAD, null,
				ctx, Audio56124_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) 0);
		return intent;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * Returns null when the load is cancelled, fails, is stale, is not found or throws an
	 * IOException; a cancelled or failed load sets no status, so it stays LOADING. Example: with a
	 * max age of 86,400,000 and a timestamp 90,000,000 ms before startTime, the age exceeds the
	 * limit, so the status becomes STALE and null is returned.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {

		loader = new Playlist.PlaylistStore();
		Playlist playList = null;
		if (loader != null) {
			try {
				final long startTime = System.currentTimeMillis();
				loader.load(this, filename);
				if (loader.isCancelled() ||
					loader.isFailed())
				{
					// Do nothing
				}
				else {
					// A positive max age rejects playlists older than it (or dated in the future)
					final long ageMillis = startTime - loader.timestamp;
					if (maxAgeMillis > 0 &&
						(ageMillis < 0 ||
						 ageMillis > maxAgeMillis))
					{
						setStatus(PlaylistStatus.STALE);

						playList = null;
					}
					else {
						playList = loader.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);

						// AudioService is told about the new playlist before onHandleIntent sends
						// the loaded broadcast.
						AudioService.onPlaylistLoaded(playList);
					}
				}
			}
			catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
				e.printStackTrace();

				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playList;
	}

	@Override
	public void onDestroy() {
		// While saving, the loader is the save store, so it is left alone and the save is not
		// marked cancelled.
		if (status != PlaylistStatus.SAVING &&
			loader != null)
		{
			if (loader.isPending() ||
				loader.isRunning())
			{
				loader.state = Playlist.PlaylistStore.LoadState.CANCELLED;
			}
		}
		if (expander != null) {
			if (expander.isPending() ||
				expander.isRunning())
			{
				expander.cancel();
			}
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// If the extra is missing, the default max age is one day (86,400,000 ms).
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000l * 60 * 60 * 24);
				if (filename != null &&
					!"".equals(filename))
				{
					final Playlist result = loadPlaylist(filename, maxAgeMillis);
					// A load is reported only when neither the cancel flag nor a cancelled loader
					// or expander is seen; otherwise the result is dropped and CANCELLED_LOADING
					// is broadcast as an error.
					if (!cancelled &&
						(loader == null ||
						 !loader.isCancelled()) &&
						(expander == null ||
						 !expander.isCancelled()))
					{
						if (result != null) {
							if (result != null) {
								final Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								
								// currentPlaylist is set before the broadcast, so receivers that
								// call getCurrentPlaylist get the new playlist.
								currentPlaylist = result;
		
								broadcastIntent.putExtra(EXTRA_FILENAME, filename);
								broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, currentPlaylist.id);

								broadcastManager.sendBroadcast(broadcastIntent);
							}
						}
						else {
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							
							// The status name gives the reason, for example STALE, NOT_FOUND,
							// ERROR_LOADING, or LOADING after a cancelled or failed load.
							broadcastIntent.putExtra(EXTRA_STATUS, status.name());
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
					}
					else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				final Playlist newPlaylist;
				final Playlist oldPlaylist = currentPlaylist;
				if (oldPlaylist != null) {
					// The expander copies the id, owner class and metadata of the current playlist
					// and adds tracks to it.
					newPlaylist = oldPlaylist;

					final String oldPlaylistId = oldPlaylist.id;
					// A missing resource id reads as 0, so callers must send all four ids for
					// getStringArray to find the arrays.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// An empty filename turns off the save after expanding; a null filename still
					// tries to save, and savePlaylist then reports ERROR_SAVING.
					final boolean saveAfterExpanding =
							("".equals(filename)) ?
							false :
							intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					Playlist expandedPlaylist = null;
					final Resources resources;
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, oldPlaylist.id);
					}
					else if (newPlaylist == null ||
						(resources = getResources()) == null)
					{
						// Do nothing; return failure later
					}
					else if ((expander = new Playlist.PlaylistExpander(newPlaylist.id, newPlaylist.ownerClass)) != null) {
						// Track data comes from string array resources
						final String[] stringFiles = resources.getStringArray(filesResId);
						final String[] stringTitles = resources.getStringArray(titlesResId);
						final String[] stringDescriptions = resources.getStringArray(descriptionsResId);
						final String[] stringTrackTypes = resources.getStringArray(trackTypesResId);
						expander.description = newPlaylist.description;
						expander.album = newPlaylist.album;
						expander.artist = newPlaylist.artist;
						expander.artwork = newPlaylist.artwork;

						// The four arrays are passed side by side to addTracks, which matches
						// files, titles, descriptions and track types.
						expandedPlaylist = expander.addTracks(stringFiles, stringTitles, stringDescriptions, stringTrackTypes).build();
					}

					// Cancellation is checked first, so a cancelled expander reports
					// CANCELLED_EXPANDING even if build returned a playlist.
					if (expander != null &&
						expander.isCancelled())
					{
						// Playlist expansion cancelled
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, oldPlaylistId);
					}
					else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// Playlist expansion succeeded
						AudioService.onPlaylistExpanded(oldPlaylist);

						if (expandedPlaylist != null) {
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							
							currentPlaylist = expandedPlaylist;
		
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);

							broadcastManager.sendBroadcast(broadcastIntent);
						}

						// The save sets SAVING and then SAVED or ERROR_SAVING, so the last
						// persisted status comes from the save, not from EXPANDED.
						if (saveAfterExpanding) {
							savePlaylist(expandedPlaylist, filename);
						}
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, oldPlaylistId);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// The playlist saved is whatever currentPlaylist holds when this intent is
				// handled, and a null one gives ERROR_SAVING.
				final Playlist playlist = currentPlaylist;
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			}
			else if (ACTION_CANCEL.equals(action)) {
				// Do nothing
			}
		}
	}

	/**
	 * This runs on the main thread before the intent is queued, so a cancel takes effect while the
	 * worker is busy. The intent is still passed to super, and onHandleIntent ignores it when it
	 * arrives.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				// The flag is set before the loader and expander are signalled, so a worker that
				// finishes between these steps still sees the cancel.
				cancelled = true;
				if (loader != null) {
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
	 * Replaces loader with a store built from the playlist, so a later onDestroy checks this save
	 * store, not the earlier load.
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
		if (playlist == null ||
			filename == null ||
			"".equals(filename))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
		else {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistStore(playlist);
			if (loader == null) {
				return;
			}
			else {
				try {
					loader.save(this, filename);

					setStatus(PlaylistStatus.SAVED);
					broadcastSaved(filename);
				}
				catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}

	/**
	 * The value is held in memory for broadcasts and also persisted, so other components can read
	 * it through readStatus.
	 */
	private void setStatus(PlaylistStatus s) {
		status = s;
		
		writeStatus(PREF_STATUS, s);
	}

	private void broadcastSaved(final String filename) {
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);

		broadcastManager.sendBroadcast(broadcastIntent);
	}

	/**
	 * The filename and playlist id extras are added only when they are not null, so receivers must
	 * handle either one being absent.
	 */
	private void broadcastError(final String filename, final String oldPlaylistId) {
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (oldPlaylistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, oldPlaylistId);
		}

		broadcastManager.sendBroadcast(broadcastIntent);
	}

	private void writeStatus(final String prefName, final PlaylistStatus s) {
		final SharedPreferences prefs = getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString(prefName, s.name());
				// commit() writes synchronously, so a readStatus call after setStatus returns sees
				// the new value.
				prefsEditor.commit();
			}
		}
	}

	/**
	 * This and the next two helpers read only the persisted status, so they work from any
	 * ContextWrapper even when no service is running.
	 */
	static boolean isExpanding(final ContextWrapper ctxw) {
		final PlaylistStatus status = readStatus(ctxw);
		final boolean result = status == PlaylistStatus.EXPANDING;

		return result;
	}

	static boolean isLoadingOrExpanding(final ContextWrapper ctxw) {
		final PlaylistStatus status = readStatus(ctxw);
		final boolean result = status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;

		return result;
	}

	static boolean isSavingOrExpanding(final ContextWrapper ctxw) {
		final PlaylistStatus status = readStatus(ctxw);
		final boolean result = status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;

		return result;
	}

	/**
	 * Returns UNKNOWN when nothing is stored; Enum.valueOf throws IllegalArgumentException if the
	 * stored string matches no constant name.
	 */
	static PlaylistStatus readStatus(final ContextWrapper ctxw) {
		PlaylistStatus s = PlaylistStatus.UNKNOWN;

		final SharedPreferences prefs = ctxw.getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
		if (prefs != null &&
			prefs.contains(PREF_STATUS))
		{
			s = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		}

		return s;
	}

	/**
	 * Builds the shared prefix with a trailing dot, which the static action and broadcast names
	 * are appended to.
	 */
	public static String getPrefix() {
		return "com.mivorio.dev378700.app441919.Audio56124.PlaylistManager" + ".";
	}

	/**
	 * Reads the static playlist that load and expand results overwrite, so it can change between
	 * calls.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Overwrites the playlist that a later save or expand intent will act on.
	 */
	static void setCurrentPlaylist(final Playlist playlist) {
		currentPlaylist = playlist;
	}

}
