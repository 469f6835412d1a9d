/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * while cancel requests are handled at once in onStartCommand. Each step records a PlaylistStatus
 * both in a field and in private SharedPreferences, so the static is* helpers can query progress
 * from other components. Results and failures go out as local broadcasts. A loaded or expanded
 * playlist is kept in the static currentPlaylist, which later EXPAND and SAVE intents take as
 * their input.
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

public class Audio56136_PlaylistManager extends IntentService
{
	/**
	 * Static, so it outlives any one service instance and is shared with callers of
	 * getCurrentPlaylist and setCurrentPlaylist; onHandleIntent replaces it before sending the
	 * loaded or expanded broadcast, so receivers already see the new playlist.
	 */
	private static Playlist currentPlaylist = null;

	/**
	 * These fields are volatile because handleActionCancel writes them on the main thread while
	 * onHandleIntent reads them on the worker thread.
	 */
	private	volatile	boolean		cancelled = false;
	private	volatile	PlaylistStatus		status = PlaylistStatus.UNKNOWN;
	private	volatile	Playlist.PlaylistStore	loader = null;
	private	volatile	Playlist.PlaylistExpander	expander = null;

	/**
	 * Assigned in onCreate, which runs before any intent is handled, so every broadcast helper can
	 * use it.
	 */
	private LocalBroadcastManager broadcaster;

	public Audio56136_PlaylistManager()
	{
		super( "Audio56136_PlaylistManager" );
	}

	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, whereas an intent lacking the
	 * extra gets DEFAULT_MAX_AGE_MILLISECS.
	 */
	static Intent createLoadIntent ( Context context, String filename )
	{
		Intent intent = new Intent( Audio56136_PlaylistManager.ACTION_LOAD, null, context, Audio56136_PlaylistManager.class );
		intent.putExtra( Audio56136_PlaylistManager.EXTRA_FILENAME, filename );
		intent.putExtra( Audio56136_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L );
		return intent;
	}

	/**
	 * Returns null when the file is stale, missing, unreadable, cancelled or failed; only a fresh
	 * read also notifies AudioService. A cancelled or failed store leaves the status at the
	 * caller's LOADING.
	 */
	private Playlist loadPlaylist ( String filename, long maxAgeMillisecs )
	{
		Playlist playlist = null;

		// Kept in a field rather than a local so handleActionCancel and onDestroy can mark this
		// load cancelled while it runs.
		this.loader = new Playlist.PlaylistStore();
		if ( this.loader != null )
		{
			try
			{
				// Taken before load so the age is measured from when the request started. Example:
				// a max age of one day (86,400,000 ms) and a stored timestamp 90,000,000 ms
				// earlier gives age 90,000,000, which is over the limit, so the status is STALE.
				long now = System.currentTimeMillis();

				this.loader.load( this, filename );

				if ( !( this.loader.isCancelled() ) && !( this.loader.isFailed() ) )
				{
					long age = ( now - this.loader.timestamp );
					// A negative age means the stored timestamp lies after now and is also treated
					// as stale; with maxAgeMillisecs at 0 or below, any age is accepted.
					if ( ( maxAgeMillisecs > 0 ) && ( ( age < 0 ) || ( age > maxAgeMillisecs ) ) )
					{
						setStatus( PlaylistStatus.STALE );
					}
					else
					{
						playlist = this.loader.readPlaylist( this );
						setStatus( PlaylistStatus.FRESH );
						AudioService.onPlaylistLoaded( playlist );
					}
				}
			}
			catch ( FileNotFoundException e )
			{
				setStatus( PlaylistStatus.NOT_FOUND );
			}
			catch ( IOException exc )
			{
				exc.printStackTrace();
				setStatus( PlaylistStatus.ERROR_LOADING );
			}
		}

		return playlist;
	}

	/**
	 * Callers must call this before broadcastError or building a status broadcast, because those
	 * read this.status.
	 */
	private void setStatus ( PlaylistStatus status )
	{
		this.status = status;
		saveStatus( Audio56136_PlaylistManager.STATUS, status );
	}

	private void saveStatus ( String key, PlaylistStatus status )
	{
		SharedPreferences prefs = this.getSharedPreferences( Audio56136_PlaylistManager.PREFS_NAME, Context.MODE_PRIVATE );
		if ( prefs != null )
		{
			SharedPreferences.Editor editor = prefs.edit();
			if ( editor != null )
			{
				editor.putString( key, status.name() );
				// commit writes synchronously, so a status read right after this call on any
				// thread sees the new value.
				editor.commit();
			}
		}
	}

	/**
	 * Returns UNKNOWN when no status was ever stored; PlaylistStatus.valueOf throws
	 * IllegalArgumentException if the stored text is not a constant name.
	 */
	static PlaylistStatus readStatus ( ContextWrapper contextWrapper )
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		SharedPreferences prefs = contextWrapper.getSharedPreferences( Audio56136_PlaylistManager.PREFS_NAME, Context.MODE_PRIVATE );
		if ( ( prefs != null ) && prefs.contains( Audio56136_PlaylistManager.STATUS ) )
		{
			String statusName = prefs.getString( Audio56136_PlaylistManager.STATUS, PlaylistStatus.UNKNOWN.name() );
			status = PlaylistStatus.valueOf( statusName );
		}

		return status;
	}

	private void broadcastPlaylistSaved ( String filename )
	{
		Intent intent = new Intent();
		intent.setAction( Audio56136_PlaylistManager.ACTION_PLAYLIST_SAVED );
		intent.addCategory( Intent.CATEGORY_DEFAULT );
		intent.putExtra( Audio56136_PlaylistManager.EXTRA_FILENAME, filename );
		this.broadcaster.sendBroadcast( intent );
	}

	/**
	 * Either argument may be null and is then left out of the intent; the status extra always
	 * comes from the current field.
	 */
	private void broadcastError ( String filename, String playlistId )
	{
		Intent intent = new Intent();
		intent.setAction( Audio56136_PlaylistManager.ACTION_ERROR );
		intent.addCategory( Intent.CATEGORY_DEFAULT );
		intent.putExtra( Audio56136_PlaylistManager.EXTRA_STATUS, this.status.name() );

		if ( filename != null )
		{
			intent.putExtra( Audio56136_PlaylistManager.EXTRA_FILENAME, filename );
		}

		if ( playlistId != null )
		{
			intent.putExtra( Audio56136_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId );
		}

		this.broadcaster.sendBroadcast( intent );
	}

	/**
	 * A null playlist or a null or empty filename is reported as ERROR_SAVING without touching
	 * storage.
	 */
	private void savePlaylist ( final Playlist playlist, final String filename )
	{
		if ( ( playlist == null ) || ( filename == null ) || "".equals( filename ) )
		{
			setStatus( PlaylistStatus.ERROR_SAVING );
			broadcastError( filename, null );
		}
		else
		{
			setStatus( PlaylistStatus.SAVING );

			// This replaces any loader from an earlier load; onDestroy checks for SAVING so it
			// won't mark this store cancelled mid-save.
			this.loader = new Playlist.PlaylistStore( playlist );
			if ( this.loader != null )
			{
				try
				{
					this.loader.save( this, filename );
					setStatus( PlaylistStatus.SAVED );
					broadcastPlaylistSaved( filename );
				}
				catch ( IOException exc )
				{
					exc.printStackTrace();
					setStatus( PlaylistStatus.ERROR_SAVING );
					broadcastError( filename, null );
				}
			}
		}
	}

	static Playlist getCurrentPlaylist ()
	{
		return currentPlaylist;
	}

	static void setCurrentPlaylist ( Playlist playlist )
	{
		currentPlaylist = playlist;
	}

	public static String getActionPrefix ()
	{
		return Audio56136_PlaylistManager.ACTION_PREFIX;
	}

	/**
	 * These helpers read the persisted status rather than the field, so they work from any
	 * component and report the last written status even after the service has stopped.
	 */
	static boolean isExpanding ( ContextWrapper contextWrapper )
	{
		return ( readStatus( contextWrapper ) == PlaylistStatus.EXPANDING );
	}

	static boolean isLoadingOrExpanding ( ContextWrapper contextWrapper )
	{
		PlaylistStatus status = readStatus( contextWrapper );
		return ( ( status == PlaylistStatus.LOADING ) || ( status == PlaylistStatus.EXPANDING ) );
	}

	static boolean isSavingOrExpanding ( ContextWrapper contextWrapper )
	{
		PlaylistStatus status = readStatus( contextWrapper );
		return ( ( status == PlaylistStatus.SAVING ) || ( status == PlaylistStatus.EXPANDING ) );
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		this.broadcaster = LocalBroadcastManager.getInstance( this );
	}

	@Override
	public void onDestroy ()
	{
		// cancel any load, as long as we're not trying to save something!
		if ( ( this.status != PlaylistStatus.SAVING ) && ( this.loader != null ) )
		{
			if ( this.loader.isPending() || this.loader.isRunning() )
			{
				this.loader.state = Playlist.PlaylistStore.LoadState.CANCELLED;
			}
		}

		// cancel any expansion still in progress
		if ( ( this.expander != null ) )
		{
			if ( this.expander.isPending() || this.expander.isRunning() )
			{
				this.expander.cancel();
			}
		}

		super.onDestroy();
	}

  	@Override
	protected void onHandleIntent ( Intent intent )
	{
		if ( intent != null )
		{
			final String action = intent.getAction();

			// LOADING is stored first, so isLoadingOrExpanding is true for the whole request.
			if ( Audio56136_PlaylistManager.ACTION_LOAD.equals( action ) )
			{
				setStatus( PlaylistStatus.LOADING );

				final String sourceName = intent.getStringExtra( Audio56136_PlaylistManager.EXTRA_FILENAME );
				final long maxAge = intent.getLongExtra( Audio56136_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, Audio56136_PlaylistManager.DEFAULT_MAX_AGE_MILLISECS );
				if ( ( sourceName == null ) || "".equals( sourceName ) )
				{
					setStatus( PlaylistStatus.ERROR_LOADING );
					broadcastError( sourceName, null );
				}
				else
				{
					final Playlist loadedPlaylist = loadPlaylist( sourceName, maxAge );

					// the load may have been cancelled while it was running; in that case report the
					// cancellation instead of the result
					if ( this.cancelled ||
					     ( ( this.loader != null ) && this.loader.isCancelled() ) ||
					     ( ( this.expander != null ) && this.expander.isCancelled() ) )
					{
						setStatus( PlaylistStatus.CANCELLED_LOADING );
						broadcastError( sourceName, null );
					}
					else if ( loadedPlaylist == null )
					{
						final Intent broadcastIntent = new Intent();

						broadcastIntent.setAction( Audio56136_PlaylistManager.ACTION_PLAYLIST_NOT_LOADED );
						broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT );
						broadcastIntent.putExtra( Audio56136_PlaylistManager.EXTRA_STATUS, this.status.name() );
						broadcastIntent.putExtra( Audio56136_PlaylistManager.EXTRA_FILENAME, sourceName );
						this.broadcaster.sendBroadcast( broadcastIntent );
					}
					else if ( loadedPlaylist != null )
					{
						final Intent broadcastIntent = new Intent();

						broadcastIntent.setAction( Audio56136_PlaylistManager.ACTION_PLAYLIST_LOADED );
						broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT );

						currentPlaylist = loadedPlaylist;
						broadcastIntent.putExtra( Audio56136_PlaylistManager.EXTRA_FILENAME, sourceName );
						broadcastIntent.putExtra( Audio56136_PlaylistManager.EXTRA_PLAYLIST_ID, loadedPlaylist.id );

						this.broadcaster.sendBroadcast( broadcastIntent );
					}
				}
			}
			else if ( Audio56136_PlaylistManager.ACTION_EXPAND.equals( action ) )
			{
				setStatus( PlaylistStatus.EXPANDING );

				// Expansion works on whatever playlist the last load or expand left in
				// currentPlaylist; with none, the request ends as ERROR_EXPANDING with no filename
				// or id.
				Playlist basePlaylist = currentPlaylist;
				Playlist expandedPlaylist = null;
				boolean saveExpandedPlaylist = false;

				if ( basePlaylist != null )
				{
					String id = basePlaylist.id;

					// Each id must name a string array resource; the four arrays are handed to
					// addTracks in this order.
					int filesResId = intent.getIntExtra( Audio56136_PlaylistManager.EXTRA_FILES_RES_ID, 0 );
					int titlesResId = intent.getIntExtra( Audio56136_PlaylistManager.EXTRA_TITLES_RES_ID, 0 );
					int descriptionsResId = intent.getIntExtra( Audio56136_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 0 );
					int trackTypesResId = intent.getIntExtra( Audio56136_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0 );

					String expandedFilename = intent.getStringExtra( Audio56136_PlaylistManager.EXTRA_FILENAME );
					// A null filename also passes this test, so the save flag is read and
					// savePlaylist later reports ERROR_SAVING for the null name.
					if ( !"".equals( expandedFilename ) )
					{
						saveExpandedPlaylist = intent.getBooleanExtra( Audio56136_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, false );
					}

					// be sure that the user didn't cancel the expansion while we were obtaining the extra info
					if ( this.cancelled )
					{
						setStatus( PlaylistStatus.CANCELLED_EXPANDING );
						broadcastError( null, basePlaylist.id );
					}
					else if ( basePlaylist != null )
					{
						Resources resources = this.getResources();
						if ( resources != null )
						{
							this.expander = new Playlist.PlaylistExpander( basePlaylist.id, basePlaylist.ownerClass );
							if ( this.expander != null )
							{
								String[] files = resources.getStringArray( filesResId );
								String[] titles = resources.getStringArray( titlesResId );
								String[] descriptions = resources.getStringArray( descriptionsResId );
								String[] trackTypes = resources.getStringArray( trackTypesResId );

								// Album-level fields are copied from the base playlist so the
								// expanded playlist keeps them.
								this.expander.artist = basePlaylist.artist;
								this.expander.artwork = basePlaylist.artwork;
								this.expander.album = basePlaylist.album;
								this.expander.folder = basePlaylist.folder;

								expandedPlaylist = this.expander.addTracks( files, titles, descriptions, trackTypes ).build();
							}
						}
					}

					// be sure that the user didn't cancel the expansion while we were expanding it
					if ( ( this.expander != null ) && this.expander.isCancelled() )
					{
						setStatus( PlaylistStatus.CANCELLED_EXPANDING );
						broadcastError( null, id );
					}
					else if ( expandedPlaylist != null )
					{
						setStatus( PlaylistStatus.EXPANDED );

						// AudioService is handed the base playlist here, before currentPlaylist is
						// replaced with the expanded one.
						AudioService.onPlaylistExpanded( basePlaylist );

						if ( expandedPlaylist != null )
						{
							final Intent broadcastIntent = new Intent();

							broadcastIntent.setAction( Audio56136_PlaylistManager.ACTION_PLAYLIST_EXPANDED );
							broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT );

							currentPlaylist = expandedPlaylist;
							broadcastIntent.putExtra( Audio56136_PlaylistManager.EXTRA_PLAYLIST_ID, expandedPlaylist.id );

							this.broadcaster.sendBroadcast( broadcastIntent );
						}

						if ( saveExpandedPlaylist )
						{
							// Saving changes the status to SAVING and then SAVED or ERROR_SAVING,
							// and sends its own saved or error broadcast after the expanded one.
							savePlaylist( expandedPlaylist, expandedFilename );
						}
					}
					else
					{
						setStatus( PlaylistStatus.ERROR_EXPANDING );
						broadcastError( null, id );
					}
				}
				else
				{
					setStatus( PlaylistStatus.ERROR_EXPANDING );
					broadcastError( null, null );
				}
			}
			else if ( Audio56136_PlaylistManager.ACTION_SAVE.equals( action ) )
			{
				setStatus( PlaylistStatus.SAVING );

				// Saves the shared current playlist; if none was loaded or expanded, savePlaylist
				// gets null and reports ERROR_SAVING.
				Playlist playlist = currentPlaylist;
				final String filename = intent.getStringExtra( Audio56136_PlaylistManager.EXTRA_FILENAME );

				savePlaylist( playlist, filename );
			}
			else if ( Audio56136_PlaylistManager.ACTION_CANCEL.equals( action ) )
			{
				// cancelling is handled in onStartCommand
			}
		}
	}

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if ( ( intent != null ) && Audio56136_PlaylistManager.ACTION_CANCEL.equals( intent.getAction() ) )
        {
            handleActionCancel();
        }

        // The cancel intent is still passed on and queued; onHandleIntent later ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Sets the shared flag and marks any current loader or expander cancelled, then stops the
     * service, which runs onDestroy.
     */
    private void handleActionCancel()
	{
		this.cancelled = true;

		if ( this.loader != null )
		{
			this.loader.state = Playlist.PlaylistStore.LoadState.CANCELLED;
		}

		if ( this.expander != null )
		{
			this.expander.cancel();
		}

        stopSelf();
	}

	/**
	 * ACTION_PREFIX is referred to by class name before its declaration; this works because it is
	 * a constant string literal, whose value is fixed at compile time.
	 */
	public static final String ACTION_LOAD = Audio56136_PlaylistManager.ACTION_PREFIX + "action.LOAD";
	public static final String ACTION_EXPAND = Audio56136_PlaylistManager.ACTION_PREFIX + "action.EXPAND";
	public static final String ACTION_SAVE = Audio56136_PlaylistManager.ACTION_PREFIX + "action.SAVE";
	public static final String ACTION_CANCEL = Audio56136_PlaylistManager.ACTION_PREFIX + "action.CANCEL";

	public static final String ACTION_PLAYLIST_NOT_LOADED = Audio56136_PlaylistManager.ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String ACTION_PLAYLIST_LOADED = Audio56136_PlaylistManager.ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	public static final String ACTION_PLAYLIST_EXPANDED = Audio56136_PlaylistManager.ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	public static final String ACTION_PLAYLIST_SAVED = Audio56136_PlaylistManager.ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	public static final String ACTION_ERROR = Audio56136_PlaylistManager.ACTION_PREFIX + "broadcast.ERROR";

	/**
	 * Extra keys use their own prefix, separate from the one used for action names.
	 */
	public static final String EXTRA_FILENAME = Audio56136_PlaylistManager.EXTRA_PREFIX + "FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS = Audio56136_PlaylistManager.EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	public static final String EXTRA_PLAYLIST_ID = Audio56136_PlaylistManager.EXTRA_PREFIX + "PLAYLIST_ID";
	public static final String EXTRA_FILES_RES_ID = Audio56136_PlaylistManager.EXTRA_PREFIX + "FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = Audio56136_PlaylistManager.EXTRA_PREFIX + "TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = Audio56136_PlaylistManager.EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = Audio56136_PlaylistManager.EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	public static final String EXTRA_STATUS = Audio56136_PlaylistManager.EXTRA_PREFIX + "STATUS";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = Audio56136_PlaylistManager.EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

	/**
	 * saveStatus writes this key in the PREFS_NAME file and readStatus reads it from there.
	 */
	public static final String STATUS = "STATUS";
	public static final String PREFS_NAME = "com.mivorio.dev378700.app441919.Audio56136.PlaylistManager";

	// 1000 milliseconds * 60 seconds * 60 minutes * 24 hours == ONE_DAY
	public static final long DEFAULT_MAX_AGE_MILLISECS = ( 1000 * 60 * 60 * 24 );

	private static final String ACTION_PREFIX = "com.mivorio.dev378700.app441919.Audio56136.PlaylistManager.";
	private static final String EXTRA_PREFIX = "com.mivorio.dev378700.app441919.PlaylistManager.extra.";

}
