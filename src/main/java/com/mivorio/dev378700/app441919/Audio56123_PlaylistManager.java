/*
 * Runs playlist load, expand and save requests one at a time on a background worker and reports
 * each outcome to the rest of the app through local broadcasts. Callers start it with an action
 * intent, and onHandleIntent sends that intent to loadPlaylist, the expand branch or savePlaylist.
 * Each step records a PlaylistStatus through setStatus, which writes it to shared preferences so
 * that the static query methods can read it from any component. The loaded or expanded playlist is
 * kept in a static field shared by every instance, so an expand or save request only works after a
 * successful load or setCurrentPlaylist. A cancel request skips the work queue and sets flags that
 * the running step checks.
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

public class Audio56123_PlaylistManager extends IntentService {
	private static final String ACTION_LOAD = "com.mivorio.dev378700.app441919.Audio56123.PlaylistManager.action.LOAD";
	private static final String ACTION_SAVE = "com.mivorio.dev378700.app441919.Audio56123.PlaylistManager.action.SAVE";
	private static final String ACTION_EXPAND = "com.mivorio.dev378700.app441919.Audio56123.PlaylistManager.action.EXPAND";
	private static final String ACTION_CANCEL = "com.mivorio.dev378700.app441919.Audio56123.PlaylistManager.action.CANCEL";

	/**
	 * Broadcast actions begin with the same prefix that getActionPrefix returns, so a receiver can
	 * match them by prefix; the EXTRA_ keys below do not share it.
	 */
	static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev378700.app441919.Audio56123.PlaylistManager.broadcast.PLAYLIST_LOADED";
	static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev378700.app441919.Audio56123.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

	static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev378700.app441919.Audio56123.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev378700.app441919.Audio56123.PlaylistManager.broadcast.PLAYLIST_SAVED";
	static final String BROADCAST_ERROR = "com.mivorio.dev378700.app441919.Audio56123.PlaylistManager.broadcast.ERROR";

	static final String EXTRA_FILENAME_PARAM = "com.mivorio.dev378700.app441919.PlaylistManager.extra.FILENAME";
	static final String EXTRA_FILES_RES_ID_PARAM = "com.mivorio.dev378700.app441919.PlaylistManager.extra.FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID_PARAM = "com.mivorio.dev378700.app441919.PlaylistManager.extra.TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID_PARAM = "com.mivorio.dev378700.app441919.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID_PARAM = "com.mivorio.dev378700.app441919.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	static final String EXTRA_SAVE_AFTER_EXPANDING_PARAM = "com.mivorio.dev378700.app441919.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	static final String EXTRA_MAX_AGE_MILLISECS_PARAM = "com.mivorio.dev378700.app441919.PlaylistManager.extra.MAX_AGE_MILLISECS";
	static final String EXTRA_STATUS_PARAM = "com.mivorio.dev378700.app441919.PlaylistManager.extra.STATUS";
	static final String EXTRA_PLAYLIST_ID_PARAM = "com.mivorio.dev378700.app441919.PlaylistManager.extra.PLAYLIST_ID";

	private static final String PREFERENCES_FILENAME = "com.mivorio.dev378700.app441919.Audio56123.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";

	/**
	 * Static, so it outlives any one service instance; load and expand replace it, and save and
	 * expand read it.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Volatile because onStartCommand and onDestroy read these on the main thread while
	 * onHandleIntent replaces them on the worker thread.
	 */
	private volatile Playlist.PlaylistStore loader;
	private volatile Playlist.PlaylistExpander expander;
	private LocalBroadcastManager broadcastManager;

	/**
	 * Set by a cancel request and never cleared in this class, so it stays true for the rest of
	 * this instance's life.
	 */
	private volatile boolean cancelled;
	private volatile PlaylistStatus status;

	public Audio56123_PlaylistManager() {
		super("Audio56123_PlaylistManager");
		// Only the in-memory value starts as UNKNOWN; the stored preference keeps whatever an
		// earlier instance last wrote until setStatus runs.
		status = PlaylistStatus.UNKNOWN;
	}

	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio56123_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME_PARAM, filename);
		// A max age of 0 turns off the staleness check in loadPlaylist, so a playlist started this
		// way loads however old it is.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS_PARAM, 0L);
		return intent;
	}

	/**
	 * Returns the playlist only when loading finished without cancel or failure and the stored
	 * copy is fresh enough; otherwise returns null and leaves the reason in status.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist result = null;
		loader = new Playlist.PlaylistStore();

		if (loader != null) {
			try {
				// The time is taken before load runs, so age is measured from when the request
				// started, not from when the file was read.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.isFailed()) {
					long age = now - loader.timestamp;
					// With maxAgeMillis 1000 and a timestamp 1500 ms before now, age is 1500, so
					// the result is STALE and null is returned. A timestamp in the future gives a
					// negative age and is also treated as stale.
					if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						result = loader.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(result);
					}
				}
			} catch (FileNotFoundException ex) {
				// FileNotFoundException is a subclass of IOException, so it must be caught first
				// to get NOT_FOUND instead of ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ex) {
				ex.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return result;
	}

	public static String getActionPrefix() {
		return "com.mivorio.dev378700.app441919.Audio56123.PlaylistManager.";
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * A null playlist, or a null or empty filename, is reported as ERROR_SAVING without touching
	 * storage; otherwise the status goes SAVING and then SAVED or ERROR_SAVING, with a matching
	 * broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			sendErrorBroadcast(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistStore(playlist);

			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					sendSavedBroadcast(filename);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					sendErrorBroadcast(filename, null);
				}
			}
		}
	}

	/**
	 * Every status change is also written to preferences, so readStatus in other components
	 * follows this service step by step.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus(PREF_STATUS, status);
	}

	private void sendSavedBroadcast(String filename) {
		Intent intent = new Intent();
		intent.setAction(Audio56123_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME_PARAM, filename);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Reads the status that the last setStatus call stored, or UNKNOWN if nothing was stored yet.
	 * valueOf throws IllegalArgumentException if the stored text is not a constant name, but
	 * saveStatus always writes name().
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPreferences =
				context.getSharedPreferences(PREFERENCES_FILENAME, Context.MODE_PRIVATE);

		if (sharedPreferences != null && sharedPreferences.contains(PREF_STATUS)) {
			status = PlaylistStatus.valueOf(sharedPreferences.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		}

		return status;
	}

	private void saveStatus(String key, PlaylistStatus value){
		SharedPreferences sharedPreferences =
				getSharedPreferences(PREFERENCES_FILENAME, Context.MODE_PRIVATE);

		if (sharedPreferences != null) {
			SharedPreferences.Editor editor = sharedPreferences.edit();

			if (editor != null) {
				editor.putString(key, value.name());
				// commit writes synchronously, so the status is on disk before the next step of
				// onHandleIntent runs.
				editor.commit();
			}
		}
	}

	private void sendErrorBroadcast(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(Audio56123_PlaylistManager.BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Receivers tell the error cause apart by this status name, for example NOT_FOUND versus
		// CANCELLED_LOADING, because the action is the same for all errors.
		intent.putExtra(EXTRA_STATUS_PARAM, status.name());

		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME_PARAM, filename);
		}

		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID_PARAM, playlistId);
		}

		broadcastManager.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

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

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager =  LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// While a save is in progress the store is left alone. Any pending or running expander is
		// still cancelled.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isPending() || loader.isRunning())) {
				loader.state = Playlist.PlaylistStore.LoadState.CANCELLED;
			}
		}

		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// A load request does not clear currentPlaylist; it changes only if this load
				// succeeds.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME_PARAM);
				final long maxAgeMilliSecs = intent.getLongExtra(
						EXTRA_MAX_AGE_MILLISECS_PARAM, 0x05265c00);

				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					sendErrorBroadcast(filename, null);
				}	else {
					Playlist playlist =  loadPlaylist(filename, maxAgeMilliSecs);

					// Cancellation is checked after loadPlaylist returns, so a cancel during
					// loading is reported as CANCELLED_LOADING even though loadPlaylist returned
					// null.
					if (cancelled || (loader != null && loader.isCancelled()) ||
							(expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						sendErrorBroadcast(filename, null);
					} else {
						if (playlist != null) {
							if (playlist != null) {
								Intent loadedIntent = new Intent();
								loadedIntent.setAction(Audio56123_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
								loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
								currentPlaylist = playlist;
								loadedIntent.putExtra(EXTRA_FILENAME_PARAM, filename);
								loadedIntent.putExtra(EXTRA_PLAYLIST_ID_PARAM, playlist.id);
								broadcastManager.sendBroadcast(loadedIntent);
							}
						} else {
							// The not-loaded broadcast covers STALE, NOT_FOUND and ERROR_LOADING
							// alike; its status extra carries whichever one loadPlaylist set.
							Intent notLoadedIntent = new Intent();
							notLoadedIntent.setAction(Audio56123_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
							notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							notLoadedIntent.putExtra(EXTRA_STATUS_PARAM, status.name());
							notLoadedIntent.putExtra(EXTRA_FILENAME_PARAM, filename);
							broadcastManager.sendBroadcast(notLoadedIntent);
						}
					}
				}
			} else	if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				if (currentPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					sendErrorBroadcast(null, null);
				} else {
					String playlistId = currentPlaylist.id;
					// The four resource ids default to 0. Resources.getStringArray throws
					// Resources.NotFoundException for an id that does not exist, so an expand
					// request needs all four ids.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID_PARAM, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID_PARAM, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID_PARAM, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID_PARAM, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME_PARAM);
					// An empty filename turns saving off here. A missing (null) filename still
					// passes, and savePlaylist then reports ERROR_SAVING for it.
					final boolean saveAfterExpanding = !"".equals(filename) &&
							intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING_PARAM, false);
					Playlist expanded = null;

					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						sendErrorBroadcast(null, currentPlaylist.id);
					} else if (currentPlaylist != null) {
						Resources resources = getResources();

						if (resources != null) {
							// The expander starts from the current playlist's id and ownerClass,
							// and its artist, album, artwork and genre are copied from that
							// playlist, so the expanded result keeps the same metadata.
							expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.ownerClass);

							if (expander != null) {
								final String[] filenames = resources.getStringArray(filesResId);
								final String[] titles = resources.getStringArray(titlesResId);
								final String[] descriptions = resources.getStringArray(descriptionsResId);
								final String[] trackTypes = resources.getStringArray(trackTypesResId);

								expander.artist = currentPlaylist.artist;
								expander.album = currentPlaylist.album;
								expander.artwork = currentPlaylist.artwork;
								expander.genre = currentPlaylist.genre;

								expanded = expander.addTracks(filenames, titles, descriptions, trackTypes).build();
							}
						}
					}

					// The expander's cancel flag is checked before the result. A cancel that
					// arrives during addTracks or build therefore wins, even if build returned a
					// playlist.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						sendErrorBroadcast(null, playlistId);
					} else if (expanded != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// This runs before currentPlaylist is replaced below, so AudioService
						// receives the playlist as it was before expansion.
						AudioService.onPlaylistExpanded(currentPlaylist);

						if (expanded != null) {
							Intent expandedIntent = new Intent();
							expandedIntent.setAction(Audio56123_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
							expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = expanded;
							expandedIntent.putExtra(EXTRA_PLAYLIST_ID_PARAM, expanded.id);
							broadcastManager.sendBroadcast(expandedIntent);
						}

						if (saveAfterExpanding) {
							// The save runs after the EXPANDED broadcast, so receivers may see
							// PLAYLIST_EXPANDED and then PLAYLIST_SAVED or ERROR for the same
							// request.
							savePlaylist(expanded, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						sendErrorBroadcast(null, playlistId);
					}
				}
			} else if (ACTION_SAVE.equals(action)) {
				// savePlaylist sets SAVING again or replaces it with ERROR_SAVING when the
				// playlist or filename is missing.
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra(EXTRA_FILENAME_PARAM);
				savePlaylist(currentPlaylist, filename);
			}
		}
	}

	@Override
	public int onStartCommand (Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();

			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;

				if (loader != null) {
					loader.state = Playlist.PlaylistStore.LoadState.CANCELLED;
				}

				if (expander != null) {
					expander.cancel();
				}

				// The cancel intent is still passed to super below and later reaches
				// onHandleIntent, where it matches no action branch and does nothing.
				stopSelf();
			}
		}

			return super.onStartCommand(intent, flags, startId);
	}
}
