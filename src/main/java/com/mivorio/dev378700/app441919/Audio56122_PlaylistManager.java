/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread.
 * The outcome is reported through local broadcasts. Each step records a PlaylistStatus both in a
 * field and in private shared preferences under "STATUS", so the static queries can read progress
 * from other components. A static current playlist links the steps: a successful load or expansion
 * replaces it, and expand and save act on whatever it holds, so one of those must have run first.
 * A cancel request is handled in onStartCommand on the main thread, so it can stop work that the
 * worker thread is still running.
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

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio56122_PlaylistManager  extends IntentService
{
	/**
	 * Returns UNKNOWN when nothing has been stored yet; otherwise it parses the enum name that
	 * setStatus wrote.
	 */
	static PlaylistStatus getStatus(ContextWrapper context)
	{
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences settings = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);

		if ((settings != null) && settings.contains("STATUS"))
		{
			String value = settings.getString("STATUS", PlaylistStatus.UNKNOWN.name());
			result = PlaylistStatus.valueOf(value);
		}

		return result;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}

	static boolean isExpanding(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.EXPANDING);
	}

	public static String getPreferencesName()
	{
		return PREFERENCES_NAME + ".";
	}

	/**
	 * Static, so it outlives a single service instance and is shared with callers in the same
	 * process.
	 */
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}
	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}

	private static final String PREFERENCES_NAME = "com.mivorio.dev378700.app441919.Audio56122.PlaylistManager";
	private static final String ACTION_LOAD = "com.mivorio.dev378700.app441919.Audio56122.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.mivorio.dev378700.app441919.Audio56122.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.mivorio.dev378700.app441919.Audio56122.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.mivorio.dev378700.app441919.Audio56122.PlaylistManager.action.CANCEL";

	public static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev378700.app441919.Audio56122.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev378700.app441919.Audio56122.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev378700.app441919.Audio56122.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev378700.app441919.Audio56122.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_ERROR = "com.mivorio.dev378700.app441919.Audio56122.PlaylistManager.broadcast.ERROR";

	private static final String EXTRA_FILENAME = "com.mivorio.dev378700.app441919.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev378700.app441919.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev378700.app441919.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev378700.app441919.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev378700.app441919.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev378700.app441919.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_STATUS = "com.mivorio.dev378700.app441919.PlaylistManager.extra.STATUS";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev378700.app441919.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev378700.app441919.PlaylistManager.extra.MAX_AGE_MILLISECS";

	// Default max playlist age of 1 day in milliseconds!
	private static final long DEFAULT_PLAYLIST_MAX_AGE = 24 * 60 * 60 * 1000;

	private static Playlist currentPlaylist;

	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * uses these fields on the worker thread.
	 */
	private volatile Playlist.PlaylistStore playlistTask;
	private volatile Playlist.PlaylistExpander playlistExpander;
	/**
	 * Only ever set to true here, so it stays true for the rest of this service instance.
	 */
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Assigned in onCreate; every broadcast helper depends on it.
	 */
	private LocalBroadcastManager broadcastManager;

	public Audio56122_PlaylistManager()
	{
		super("Audio56122_PlaylistManager");
	}

	/**
	 * Carries the current status name so a receiver can tell which phase failed; the filename and
	 * id extras are added only when they are non-null.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			intent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastPlaylistSaved(String filename)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * commit writes synchronously, so a getStatus call made right afterwards sees the new value.
	 */
	private void saveStatus(String key, PlaylistStatus status)
	{
		SharedPreferences settings = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);

		if (settings != null)
		{
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null)
			{
				editor.putString(key, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Keeps the in-memory status, which onDestroy and the broadcasts read, in step with the
	 * persisted copy.
	 */
	private void setStatus(PlaylistStatus s)
	{
		status = s;
		saveStatus("STATUS", status);
	}

	/**
	 * A null playlist or a null or empty filename goes straight to ERROR_SAVING with an error
	 * broadcast. Otherwise the status moves through SAVING to SAVED with a saved broadcast, or to
	 * ERROR_SAVING when an IOException is thrown.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		if ((playlist == null) || (filename == null) || ("".equals(filename)))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		setStatus(PlaylistStatus.SAVING);

		// Kept in the shared field so that a cancel request can reach the store; onDestroy leaves
		// it alone while the status is SAVING.
		playlistTask = new Playlist.PlaylistStore(playlist);

		if (playlistTask != null)
		{
			try
			{
				playlistTask.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}

	/**
	 * Returns null when the store ends cancelled or failed, when the file is missing, on an
	 * IOException, or when the playlist is stale. Only a fresh file is actually read into a
	 * Playlist.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
	{
		Playlist result = null;
		playlistTask = new Playlist.PlaylistStore();

		if(playlistTask != null)
		{
			try
			{
				// This is the current time taken just before loading, not the file's time; age is
				// this time minus the timestamp stored in the file.
				final long fileSaved = System.currentTimeMillis();
				playlistTask.load(this, filename);

				if(!playlistTask.isCancelled() && !playlistTask.isFailed())
				{
					long age = fileSaved - playlistTask.timestamp;

					// A max age of 0 or less turns the check off. Example: with a max age of
					// 86,400,000 ms and a timestamp 90,000,000 ms old, the result is STALE and
					// null; a timestamp in the future (negative age) is also treated as stale.
					if((maxAgeMillisecs > 0) && ((age < 0) || (age > maxAgeMillisecs)))
					{
						// Playlist is older then maxAgeMillisecs so can't be used!
						setStatus(PlaylistStatus.STALE);
					}
					else
					{
						result = playlistTask.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);

						// The loaded playlist goes to AudioService here, before onHandleIntent
						// sends the loaded broadcast.
						AudioService.onPlaylistLoaded(result);
					}
				}
			}
			catch (FileNotFoundException e)
			{
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch(IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return result;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * Runs on the main thread before the intent is queued, so a cancel reaches the store and
	 * expander while an earlier intent is still being handled. The cancel intent is still passed
	 * on to super and later reaches the empty branch in onHandleIntent.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action))
			{
				cancelled = true;
				if (playlistTask != null)
				{
					playlistTask.state = Playlist.PlaylistStore.LoadState.CANCELLED;
				}
				if (playlistExpander != null)
				{
					playlistExpander.cancel();
				}

				stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * An in-progress save is left to finish, while a running or pending load or expansion is
	 * cancelled.
	 */
	@Override
	public void onDestroy()
	{
		if (status != PlaylistStatus.SAVING)
		{
			if ((playlistTask != null) && (playlistTask.isRunning() || playlistTask.isPending()))
			{
				playlistTask.state = Playlist.PlaylistStore.LoadState.CANCELLED;
			}
		}
		if ((playlistExpander != null) && (playlistExpander.isRunning() || playlistExpander.isPending()))
		{
			playlistExpander.cancel();
		}

		super.onDestroy();
	}

	/**
	 * Create a new intent to load a playlist from a file.
	 *
	 * @param context A reference to the application's Context object
	 * @param filename The name of the playlist file to load from
	 *
	 * @return A new intent to load the playlist.
	 */
	static Intent newLoadIntent(Context context, String filename)
	{
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio56122_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();

			if (ACTION_LOAD.equals(action))
			{
				setStatus(PlaylistStatus.LOADING);

				String filename = intent.getStringExtra(EXTRA_FILENAME);
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_PLAYLIST_MAX_AGE);

				Playlist playlist = null;

				if((filename != null) && (!"".equals(filename)))
				{
					playlist = loadPlaylist(filename, maxAge);
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}

				// Cancellation is checked after loading returns, and any of the three cancel
				// signals routes the request to CANCELLED_LOADING.
				if(!cancelled && ((playlistTask == null) || !playlistTask.isCancelled()) &&
						((playlistExpander == null) || !playlistExpander.isCancelled()))
				{
					if (playlist != null)
					{
						if (playlist != null)
						{
							Intent bintent = new Intent();
							bintent.setAction(BROADCAST_PLAYLIST_LOADED);
							bintent.addCategory(Intent.CATEGORY_DEFAULT);
							// Set before the broadcast so receivers calling getCurrentPlaylist
							// already see the new playlist.
							currentPlaylist = playlist;
							bintent.putExtra(EXTRA_FILENAME, filename);
							bintent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(bintent);
						}
					}
					else
					{
						// A null result covers STALE, NOT_FOUND and ERROR_LOADING, so the status
						// extra is what lets a receiver tell them apart.
						Intent bintent = new Intent();
						bintent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						bintent.addCategory(Intent.CATEGORY_DEFAULT);
						bintent.putExtra(EXTRA_STATUS, status.name());
						bintent.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(bintent);
					}
				}
				else
				{
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);

				// Expansion builds on the current playlist; without one, the request ends in
				// ERROR_EXPANDING with no extras.
				Playlist base = currentPlaylist;

				if (base != null)
				{
					String playlistId = base.id;
					// Resource ids default to 0 when missing, and getStringArray is called with
					// whatever value arrives.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypeResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);

					boolean saveAfterExpanding = false;

					// The save flag is read only when the filename is not an empty string.
					if (!"".equals(filename))
					{
						saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					}

					Playlist playlist = null;

					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, base.id);
					}
					else if (base != null)
					{
						Resources res = getResources();
						if (res != null)
						{
							// The expander takes the base id and owner class, copies the base
							// artist, description, album and artwork, and build returns a new
							// Playlist that replaces currentPlaylist on success.
							playlistExpander = new Playlist.PlaylistExpander(base.id, base.ownerClass);
							if (playlistExpander != null)
							{
								String[] files = res.getStringArray(filesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] descriptions = res.getStringArray(descriptionsResId);
								String[] trackTypes = res.getStringArray(trackTypeResId);

								playlistExpander.artist = base.artist;
								playlistExpander.description = base.description;
								playlistExpander.album = base.album;
								playlistExpander.artwork = base.artwork;

								playlist = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}

					// Checked after building, because a cancel can arrive from the main thread
					// while addTracks is running.
					if((playlistExpander != null) && playlistExpander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else
					{
						if(playlist != null)
						{
							setStatus(PlaylistStatus.EXPANDED);

							// AudioService receives the base playlist as it was before expansion,
							// and currentPlaylist is replaced only afterwards.
							AudioService.onPlaylistExpanded(base);

							if (playlist != null)
							{
								Intent bintent = new Intent();
								bintent.setAction(BROADCAST_PLAYLIST_EXPANDED);
								bintent.addCategory(Intent.CATEGORY_DEFAULT);
								currentPlaylist = playlist;
								bintent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								broadcastManager.sendBroadcast(bintent);
							}

							// The save runs inside the same request, so the status goes from
							// EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
							if (saveAfterExpanding)
							{
								savePlaylist(playlist, filename);
							}
						}
						else
						{
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						}
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action))
			{
				setStatus(PlaylistStatus.SAVING);

				// Saves whatever the last load or expansion left in currentPlaylist; savePlaylist
				// reports ERROR_SAVING when it is null.
				Playlist base = currentPlaylist;
				String filename = intent.getStringExtra(EXTRA_FILENAME);

				savePlaylist(base, filename);
			}
			else if (ACTION_CANCEL.equals(action))
			{
			}
		}
	}
}
