/*
 * Shows a fixed list of audio tracks in a RecyclerView and lets the user play, share or inspect
 * each one, or set it as a ringtone, notification or alarm sound. The playlist is either built at
 * once from string-array resources or loaded and expanded by the Audio56127_PlaylistManager
 * service, which answers through local broadcasts to PlaylistManagerReceiver; the receiver swaps
 * in the new playlist and pushes it to the bound AudioService. onStart binds the playback service
 * and registers three receivers, and onStop saves, unbinds and unregisters them, so they exist
 * only between those calls. Track details are fetched while progress dialog 3 is up; the task
 * callbacks fill the trackInfo fields and then open info dialog 2. Setting a sound runs a
 * write-settings step, then a storage-permission step, with pendingRequestCode and
 * pendingItemIndex carrying the request across the callbacks.
 */
package com.mivorio.dev378700.app441919;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.mivorio.dev378700.app441919.Playlist.RepeatMode;
import com.mivorio.dev378700.app441919.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * The activity passes itself to PlaylistAdapter three times in refreshAdapter, as the context, the
 * row click handler and the row context-menu handler.
 */
public class Audio56127 extends MivorioActivity
    implements View.OnClickListener, 
    	PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
	/**
	 * Static, so a single checker is shared by every instance of this activity; isParentReachable
	 * asks it about the "material" parent.
	 */
	private static MivorioActivity.ParentChecker themeChecker = new MivorioActivity.ParentChecker();
	private static boolean firstRun = true;
	
	@Override
	public String[] getParentClassNamesArray() {
		// Reads the activity_000_classes resource array on every call instead of caching it.
		String[] names = getResources().getStringArray(R.array.activity_000_classes);
		
    	return names;
	}
	@Override
	protected boolean isParentReachable() {
		return themeChecker.isReachable(this, "material");
	}
	
	/**
	 * Text for the track info dialog. It is filled by showTrackInfo, by the TrackInfoCallback or
	 * by the asset-error fallback, read in onPrepareDialog, and saved to and restored from the
	 * instance bundle so an open dialog shows the same text after recreation.
	 */
	String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription;
	/**
	 * Vertical scroll of the info dialog's ScrollView. It is captured in onSaveInstanceState,
	 * reapplied in onPrepareDialog and reset to 0 whenever a new track's info is shown.
	 */
	int trackInfoScrollY;
	/**
	 * True while dialog 2 is meant to be visible; the OK button and cancel clear it. onCreate also
	 * reads it to pick a load max age of 0 instead of one day.
	 */
	boolean showingTrackInfo;
	private View trackInfoView;
	/**
	 * The running info fetch (StreamInfoTask, AssetTrackInfoTask or RemoteTrackInfoTask).
	 * Cancelling the progress dialog cancels it, and so does onDestroy.
	 */
	TrackInfoTask metadataTask;
	/**
	 * The item whose info is being fetched. While it is set, preparing dialog 3 starts a fetch for
	 * it; it is saved as "GettingTrackInfo" so a fetch that was running when the activity was
	 * recreated starts again.
	 */
	AudioItem pendingTrack;
	/**
	 * Written from the StreamInfoTask error callback and read by hasChangedHtml. The volatile
	 * keyword makes a write from any thread visible to the thread that runs the dialog code.
	 */
	volatile String lastBadHtml;
	
	/**
	 * Every UI change is posted through handler, so dialogs are removed and shown on the thread
	 * that created the handler, which is the activity's main thread because the field is set at
	 * construction. The task references are cleared at once, before the posted work runs.
	 */
	private void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
		metadataTask = null;
		pendingTrack = null;
		if (handler != null) {
			Runnable runnable = new Runnable() {
				@Override
				public void run() {
					// Progress dialog 3 is removed, not just dismissed, so it is built again on
					// its next showDialog and its cancel listener sees the current task.
					removeDialog(3);
					String shoutcast = "";
		        	// The comparison with ShoutcastInfo.empty() is by reference, so only a real
		        	// result object builds the stream-status section.
		        	if (info != null && info != ShoutcastInfo.empty()) {
		        		String crlf = System.getProperty("line.separator");
		        		String endl = crlf;
		        		if (info.getSongTitle().length() > 0) {
		        			// crlf and endl hold the same separator, so two in a row leave one
		        			// blank line: item title "Radio" and song "Tune" give "Radio", an
		        			// empty line, then "Tune".
		        			trackInfoTitle = item.title + crlf + endl + info.getSongTitle();
		        		} else {
		        			trackInfoTitle = item.title;
		        		}
		        		// The status line uses info.status to pick online when it is non-zero and
		        		// offline when it is zero. It is followed by the current/unique listener,
		        		// peak, max listener and bitrate lines, each joined with the line
		        		// separator.
		        		shoutcast = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) +
		        			endl +
		        			getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + endl +
		        			getString(R.string.metadata_peak_listeners, info.peakListeners) + endl +
		        			getString(R.string.metadata_max_listeners, info.maxListeners) + endl +
		        			getString(R.string.metadata_bitrate, info.bitrate);
		        	} else {
		        		trackInfoTitle = item.title;
		        	}
		        	trackInfoShoutcast = shoutcast;
		        	// Streams carry no tag data here, so artist, album and year are emptied;
		        	// onPrepareDialog hides any section whose text is empty.
		        	trackInfoArtist = "";
		        	trackInfoAlbum = "";
		        	trackInfoYear = "";
		        	trackInfoDescription = item.description;
		        	trackInfoScrollY = 0;
		        	showingTrackInfo = true;
		        	// Dialog 2 is prepared from the fields set just above, which is why all of
		        	// them are assigned before this call.
		        	showDialog(2);
					hasChangedHtml(item.uri);
				}
			};
			handler.post(runnable);
		}
	}
	
	/**
	 * These request codes double as context-menu group ids and as the permission request codes
	 * that come back in onRequestPermissionsResult. Their values 1 to 3 do not clash with the
	 * MENU_ ids below or with the write-settings code 50.
	 */
	private static final int REQUEST_SET_RINGTONE = 1;
	private static final int REQUEST_SET_NOTIFICATION = 2;
	private static final int REQUEST_SET_ALARM = 3;
	private SetRingtoneReceiver ringtoneReceiver;
	/**
	 * -1 means no request is pending. Both values are set when a sound request starts, carried
	 * through the permission dialogs, and reset on deny, cancel or completion.
	 */
	private int pendingRequestCode = -1;
	private int pendingItemIndex = -1;
	private PlaylistManagerReceiver playlistManagerReceiver;
	/**
	 * Refreshed from PodcastPreferences in every onStart.
	 */
	private PlayerType streamType = PlayerType.STREAM;
	/**
	 * A single Toast is reused by setRepeatMode, so rapid repeat changes replace the visible text
	 * instead of queueing several toasts.
	 */
	private Toast toast = null;
	private PlaylistLoadTask loadTask;
	protected LinearLayoutManager layoutManager;
	protected RecyclerView recyclerView;
	private TextView trackTitleView;
	private int pendingIndex = -536870913;
    private int pendingOffset = -536870913;
	/**
	 * serviceBound is true from onServiceConnected until unbind or disconnect. serviceStarted is
	 * set as soon as a bind is requested, so onStart and playTrackAt do not bind twice before the
	 * connection arrives.
	 */
	private boolean serviceBound = false;
	private boolean serviceStarted = false;
    private Playlist playlist;
    /**
     * All four flags start true. onCreateItemContextMenu reads them to decide which entries to
     * add, and onContextItemSelected checks them again before acting.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuVisible = true;
    private int toolbarColor;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private boolean blinkVisible = false;
	/**
	 * Created on the main thread during construction; dialog updates from task callbacks are
	 * posted through it.
	 */
	private final Handler handler = new Handler();
	/**
	 * Rotation captured in onCreate. onPause compares it with the current rotation to tell a
	 * rotation apart from leaving the screen.
	 */
	private int displayRotation = -1;
	/**
	 * Track index from the launching intent's "AutoPlayTrack" extra, or -1. It is used once, by
	 * onServiceConnected or refreshAdapter, whichever runs with both the playlist and the service
	 * available.
	 */
	private int autoPlayTrack = -1;
	/**
	 * True only on a fresh launch that did not come from the notification; it starts track 0 once
	 * the playlist and service are both ready, and is then cleared.
	 */
	private boolean autoPlayPending;
	/**
	 * Last error text shown in the title view; it is saved so it is shown again after recreation.
	 */
	private String statusText;
	/**
	 * Null until the options menu is created with a refresh entry; showRefreshAction and
	 * hideRefreshAction expand and collapse it.
	 */
	private MenuItem refreshMenuItem;
    private boolean needRefreshAction;
    /**
     * Set when the refresh progress was asked for before the menu existed; onCreateOptionsMenu
     * then shows it.
     */
    private boolean progressWhenReady;
    /**
     * Set by onRetainCustomNonConfigurationInstance during a configuration change and cleared in
     * onPause. While it is true, onUserLeaveHint and onDestroy do not stop playback.
     */
    private boolean retainingInstance;
    /**
     * True when the resource arrays describe a playlist that the manager must expand; it controls
     * saving in onStop and reloading in onRestart.
     */
    private boolean playlistExpandable;
	private CacheSyncTask cacheSyncTask;
	private LocalBroadcastManager broadcastManager;
	/**
	 * -1 means not yet resolved; onCreate resolves it once from the accent color and the share
	 * text uses it for the app name.
	 */
	int themeIndex = -1;
    private ServiceConnection audioConnection = new ServiceConnection() {
    	@Override
    	public void onServiceConnected(ComponentName className, IBinder binder) {
    		// The binder holds a reference to the service; its get() result is checked together
    		// with playlist before it is used.
    		audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
    		serviceBound = true;
    		
    		if (playlist != null && audioService != null) {
    			Playlist servicePlaylist = audioService.getPlaylist();
    			// When the service has no tracks it takes this playlist, with autoplay off so
    			// nothing starts on its own.
    			if (servicePlaylist == null || servicePlaylist.size() == 0) {
    				audioService.setPlaylist(playlist);
    				audioService.playerType = 1;
    				audioService.setAutoPlay(false);
    			} else if (playlist.isSamePlaylist(servicePlaylist)) {
    				playlist = servicePlaylist;
    				audioService.playerType = 1;
    				audioService.setAutoPlay(false);
    				PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
    				if (playlistAdapter != null) {
    					playlistAdapter.setPlaylist(servicePlaylist);
    				}
    			}
    			// A specific track from the intent wins over the plain pending autoplay of track
    			// 0. Both flags are cleared here, so refreshAdapter does not start playback a
    			// second time.
    			if (autoPlayTrack >= 0) {
        			playTrackAt(autoPlayTrack);
        			autoPlayTrack = -1;
        			autoPlayPending = false;
        		} else if (autoPlayPending) {
        			playTrackAt(0);
        			autoPlayPending = false;
        		}
    		}
    	}
    	@Override
    	public void onServiceDisconnected(ComponentName className) {
    		// Only the flag is cleared; audioService keeps its last reference until onDestroy.
    		serviceBound = false;
    	}
    };
 	private ServiceConnection cacheConnection = new ServiceConnection() {
 		@Override
		public void onServiceConnected(ComponentName className, IBinder binder) {
			// The cache file is selected before the merge, so the entries from
			// "Audio56127_cache.dat" are merged into "audio_cache.dat" and not the other way
			// round.
			cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
			cacheBound = true;
			cacheService.selectFile("audio_cache.dat");
			cacheService.mergeAndDelete("Audio56127_cache.dat");
		}
 		@Override
		public void onServiceDisconnected(ComponentName className) {
			// Losing the cache service also drops loadTask.
			cacheBound = false;
			loadTask = null;
		}
	};
	private AudioCacheService cacheService;
	private boolean cacheBound;
	private AudioService audioService;
	private AudioServiceReceiver audioServiceNockie;
	
	private static String formatTime(int msecs) {
		// All time text in this activity goes through TimeFormatter, for example the seek position
		// in AudioServiceReceiver and progressUpdater.
		return TimeFormatter.format(msecs);
	}

	private static String getEventName() {
		// Yields "soundboard_event".
		return "Soundboard".toLowerCase() + "_event";
	}
	
	/**
	 * Builds "Title (Artist, Album, Year)" from only the parts that are non-empty. For example,
	 * title "Song" with album "Hits" and no artist or year gives "Song (Hits)", and artist "Band"
	 * with album "Hits" gives "Song (Band, Hits)". URL items get the uri appended after a space.
	 * An item with no title falls back to its uri alone. The result is always wrapped in the
	 * listening_to format string.
	 */
	private String describeTrack(AudioItem item) {
		String description = "";
        if (item != null) {
        	String title = item.title;
        	if (title != null && title.length() > 0) {
        		boolean hasArtist = false, hasAlbum = false, hasYear = false;
        		String artist = item.artist;
        		String album = item.album;
        		String year = item.year;
        		if (artist != null && artist.length() > 0) hasArtist = true;
        		if (album != null && album.length() > 0) hasAlbum = true;
        		if (year != null && year.length() > 0) hasYear = true;
        		// The parentheses are added only when at least one detail exists, so a title with
        		// no details is used unchanged.
        		if (hasArtist || hasAlbum || hasYear) {
        			String details = title + " (";
        			if (hasArtist) {
        				details += artist;
        				if (hasAlbum) details += ", " + album;
        				if (hasYear) details += ", " + year;
        			} else {
        				if (hasAlbum) {
        					details += album;
        					if (hasYear) details += ", " + year;
        				} else if (hasYear) {
        					details += year;
        				}
        			}
        			title = details + ")";
        		}
        		description = title;
	        	if (item.isUrl()) {
					if (description.length() > 0) description += " "; 
					description += item.uri;
				}
        	} else if (item.uri != null && item.uri.length() > 0) {
        		description = item.uri;
        	}
        }
        description = getString(R.string.listening_to, description);
        return description;
    }
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case 50: { // write settings permission request
			if (canWriteSettings()) {
				if (pendingRequestCode != -1 && pendingItemIndex != -1) {
					setSoundWithPermission(pendingRequestCode, pendingItemIndex);
				}
			} else {
				pendingRequestCode = -1;
				pendingItemIndex = -1;
			}
			break;
		}
		default:
			break;
		}
		
		// The superclass sees every result, including code 50, after the local handling.
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
    protected boolean isToolbarEnabled() {
    	return true;
    }
	
	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio56127_activity_title);
	}

	@Override
    public void onBackPressed() {
		super.onBackPressed();
    }
	
	@Override
	public void onCreate(Bundle state) {
		super.onCreate(state);
		// Receivers are registered with this manager in onStart, so it must be set here first.
		broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio56127_activity_title);
		
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		// Row changes do not resize the RecyclerView, which allows setHasFixedSize.
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		
		// Becomes true when a track-info fetch was running at save time. The load then uses max
		// age 0, as it does when the info dialog was open.
		boolean savedShowingTrackInfo = false;
		
		if (themeIndex == -1) themeIndex = ThemeHelper.getAccentColor(this);
		if (state != null) {
			// Restores everything onSaveInstanceState wrote, so the dialogs, status text and
			// refresh progress look the same after recreation.
			showingTrackInfo = state.getBoolean("ShowingTrackInfo");
			lastBadHtml = state.getString("LastBad7Html");
			pendingTrack = (AudioItem) state.getParcelable("GettingTrackInfo");
			if (pendingTrack != null) {
				savedShowingTrackInfo = true;
			}
			trackInfoTitle = state.getString("TrackInfoTitle");
            trackInfoAlbum = state.getString("TrackInfoAlbum");
            trackInfoArtist = state.getString("TrackInfoArtist");
            trackInfoYear = state.getString("TrackInfoYear");
            trackInfoShoutcast = state.getString("TrackInfoShoutcast");
            trackInfoDescription = state.getString("TrackInfoDescription");
            trackInfoScrollY = state.getInt("TrackInfoScrollY", 0);
            statusText = state.getString("StatusText");
            if (statusText != null) showStatusText(statusText);
            progressWhenReady = state.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = state.getBoolean("NeedRefreshAction");
            playlistExpandable = state.getBoolean("PlaylistIsExpandable");
		}
		Intent intent = getIntent();
		boolean fromNotification = false;
		// Intent extras are read only on a fresh start, so recreation never replays an autoplay
		// request.
		if (intent != null && state == null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			fromNotification = intent.getBooleanExtra("fromNotification", false);
		}
		// Examples: a fresh launch gives true; a launch with fromNotification=true gives false;
		// any recreation (state != null) gives false.
		autoPlayPending = state == null && !fromNotification;
		
		// When the manager is idle, an expandable playlist is loaded from
		// "Audio56127_playlist.json" through the manager; otherwise a MANUAL playlist with id
		// "Audio56127/playlist_4" is built at once from the files, titles, descriptions and types
		// arrays and shown.
		if (!Audio56127_PlaylistManager.isLoadingOrExpanding(this)) {
			boolean gotPlaylistFiles = Playlist.isExpandable(this, 
				R.array.Audio56127_track_types, R.array.Audio56127_track_files);
			playlistExpandable = gotPlaylistFiles;
			if (gotPlaylistFiles) {
				needRefreshAction = true;
				// The max age is 0 when the info dialog was open or a fetch was pending, and
				// 86400000 ms (24 hours) otherwise.
				loadPlaylist(showingTrackInfo || savedShowingTrackInfo ?
					0L :
					86400000L);
			} else {
				Playlist.PlaylistExpander pe = new Playlist.PlaylistExpander(this);
				pe.id = "Audio56127/playlist_4";
				pe = pe.addTracks(this, 
					R.array.Audio56127_track_files, R.array.Audio56127_track_titles,
					R.array.Audio56127_track_descriptions, R.array.Audio56127_track_types);
				pe.origin = Playlist.Origin.MANUAL;
				pe.shuffleMode = getShuffleMode();
				pe.repeatMode = getRepeatMode();
				pe.ownerClass = getClass().getName();
				this.playlist = pe.build();
			
				refreshAdapter();			
			}
		} else {
			if (state == null) {
				playlistExpandable = Playlist.isExpandable(this, 
					R.array.Audio56127_track_types, R.array.Audio56127_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Audio56127_PlaylistManager.isExpanding(this)) {
				showRefreshAction();
			}
		}
		
		// Hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdHelper.loadBanner(this, adLayout);
		
		// Rotation is recorded for the rotation check in onPause.
		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}
	}
	
	private void loadPlaylist(long maxAge) {
		// The manager answers with a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED local broadcast, which
		// PlaylistManagerReceiver handles; NOT_LOADED leads to expandPlaylist.
		Intent intent = new Intent("com.mivorio.dev378700.app441919.Audio56127.PlaylistManager.action.LOAD", null, this, Audio56127_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev378700.app441919.PlaylistManager.extra.FILENAME", "Audio56127_playlist.json");
        intent.putExtra("com.mivorio.dev378700.app441919.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		switch(id) {
		case 2: {
			LayoutInflater inflater = LayoutInflater.from(this);
			trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
			return new android.support.v7.app.AlertDialog.Builder(this)
				.setCancelable(true)
				.setView(trackInfoView)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int button) {
						// Clearing the flag stops onSaveInstanceState from recording the dialog as
						// open, so it is not shown again after recreation.
						showingTrackInfo = false;
					}
				})
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						showingTrackInfo = false;
					}
				})
				.create();
		}
		case 3: {
			ProgressDialog progressDialog = new ProgressDialog(this);
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					// Cancel stops the task and clears pendingTrack, so a later recreation does
					// not restart the fetch. Nothing happens when no task is running.
					if (metadataTask != null) {
						metadataTask.cancel(true);
						metadataTask = null;
						pendingTrack = null;
						removeDialog(3);
					}
				}
			});
			return progressDialog;
		}
		default:
			return super.onCreateDialog(id);
		}
	}
	
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		
		final Audio56127 activity = this;
		
        if (id == 2) {
	        if (showingTrackInfo && trackInfoView != null) {
	         	// titleId is used only when the title is empty, so in that case the dialog shows
	         	// the track_has_no_title string.
	         	int titleId = trackInfoTitle != null && trackInfoTitle.length() > 0 ?
             		0 : R.string.track_has_no_title;
	        	TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
	        	if (textView != null) {
	        		textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
	        			trackInfoTitle : getString(titleId));
	        	}
	        	// Each of the five sections (artist, album, year, stream status, description)
	        	// works the same way: heading, divider line and text are shown together when the
	        	// value is non-empty and all set to GONE otherwise. Any view missing from the
	        	// layout is skipped.
	        	View heading = trackInfoView.findViewById(R.id.artist_heading);
	        	View line = trackInfoView.findViewById(R.id.artist_line);
	        	textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
	        	if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
	        		if (heading != null) heading.setVisibility(View.VISIBLE);
	        		if (line != null) line.setVisibility(View.VISIBLE);
	        		if (textView != null) {
	        			textView.setText(trackInfoArtist);
	        			textView.setVisibility(View.VISIBLE);
	        		}
	        	} else {
	        		if (heading != null) heading.setVisibility(View.GONE);
	        		if (line != null) line.setVisibility(View.GONE);
	        		if (textView != null) textView.setVisibility(View.GONE);
	        	}
	        	heading = trackInfoView.findViewById(R.id.album_heading);
	        	line = trackInfoView.findViewById(R.id.album_line);
	        	textView = (TextView) trackInfoView.findViewById(R.id.album_text);
	        	if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
	        		if (heading != null) heading.setVisibility(View.VISIBLE);
	        		if (line != null) line.setVisibility(View.VISIBLE);
	        		if (textView != null) {
	        			textView.setText(trackInfoAlbum);
	        			textView.setVisibility(View.VISIBLE);
	        		}
	        	} else {
	        		if (heading != null) heading.setVisibility(View.GONE);
	        		if (line != null) line.setVisibility(View.GONE);
	        		if (textView != null) textView.setVisibility(View.GONE);
	        	}
	        	heading = trackInfoView.findViewById(R.id.year_heading);
	        	line = trackInfoView.findViewById(R.id.year_line);
	        	textView = (TextView) trackInfoView.findViewById(R.id.year_text);
	        	if (trackInfoYear != null && trackInfoYear.length() > 0) {
	        		if (heading != null) heading.setVisibility(View.VISIBLE);
	        		if (line != null) line.setVisibility(View.VISIBLE);
	        		if (textView != null) {
	        			textView.setText(trackInfoYear);
	        			textView.setVisibility(View.VISIBLE);
	        		}
	        	} else {
	        		if (heading != null) heading.setVisibility(View.GONE);
	        		if (line != null) line.setVisibility(View.GONE);
	        		if (textView != null) textView.setVisibility(View.GONE);
	        	}
	        	heading = trackInfoView.findViewById(R.id.shoutcast_heading);
	        	line = trackInfoView.findViewById(R.id.shoutcast_line);
	        	textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
	        	if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
	        		if (heading != null) heading.setVisibility(View.VISIBLE);
	        		if (line != null) line.setVisibility(View.VISIBLE);
	        		if (textView != null) {
	        			textView.setText(trackInfoShoutcast);
	        			textView.setVisibility(View.VISIBLE);
	        		}
	        	} else {
	        		if (heading != null) heading.setVisibility(View.GONE);
	        		if (line != null) line.setVisibility(View.GONE);
	        		if (textView != null) textView.setVisibility(View.GONE);
	        	}
	        	heading = trackInfoView.findViewById(R.id.description_heading);
	        	line = trackInfoView.findViewById(R.id.description_line);
	        	textView = (TextView) trackInfoView.findViewById(R.id.description_text);
	        	if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
	        		if (heading != null) heading.setVisibility(View.VISIBLE);
	        		if (line != null) line.setVisibility(View.VISIBLE);
	        		if (textView != null) {
	        			textView.setText(trackInfoDescription);
	        			textView.setVisibility(View.VISIBLE);
	        			
	        			final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
	    				if (scrollView != null) {
	    			        // The scroll is posted so it runs after the view is laid out, when the
	    			        // content height is known and the saved offset can be reached.
	    			        scrollView.post(new Runnable() { 
	    			        	@Override
	    			            public void run() { 
	    			                scrollView.scrollTo(0, trackInfoScrollY); 
	    			            } 
	    			        });
	    				}
	        		}
	        	} else {
	        		if (heading != null) heading.setVisibility(View.GONE);
	        		if (line != null) line.setVisibility(View.GONE);
	        		if (textView != null) textView.setVisibility(View.GONE);
	        	}
	        }
        } else if (id == 3) {
        	// pendingTrack is set by the MENU_TRACK_INFO context action or restored from the
        	// bundle before showDialog(3) brings control here.
        	if (pendingTrack != null) {
        		final AudioItem item = pendingTrack;
        		if (item.type.isLiveStream()) {
        			// A live stream is queried over the network unless its uri equals lastBadHtml;
        			// in that case the info dialog opens at once with empty stream info.
        			if (hasChangedHtml(item.uri)) {
	        			pendingTrack = item;
	        			StreamInfoTask.RemoteTrackInfoListener listener = new StreamInfoTask.RemoteTrackInfoListener() {
	        				@Override
	        				public void onInfo(ShoutcastInfo info) {
	        					showTrackInfo(item, info);
	        				}
	        				@Override
	        				public void onError(String html, int errorCode) {
	        					// Only bad-HTML and unreachable errors are remembered in
	        					// lastBadHtml; other error codes leave it unchanged.
	        					if (errorCode == StreamInfoTask.ERROR_BAD_HTML || errorCode == StreamInfoTask.ERROR_UNREACHABLE) {
	        						lastBadHtml = html;
	        					}
	        				}
	        			};
	        			metadataTask = new StreamInfoTask(listener);
	        			((StreamInfoTask) metadataTask).execute(new String[]{item.uri});
        			} else {
        				showTrackInfo(item, ShoutcastInfo.empty());
        			}
        		} else {
	        		pendingTrack = item;
	        		
	        		// A single callback serves both asset and remote items. It copies the tag
	        		// fields, or empties them when info is null, then swaps the progress dialog
	        		// for the info dialog.
	        		TrackInfoCallback callback = new TrackInfoCallback() {
	        			@Override
	        			public void onTrackInfo(TrackInfo info) {
	        				removeDialog(3);
	        				pendingTrack = null;
	        				trackInfoTitle = item.title;
	        				if (info != null) {
	        					trackInfoArtist = info.artist;
	        					trackInfoAlbum = info.album;
	        					trackInfoYear = info.year;
	        				} else {
	        					trackInfoArtist = "";
	        					trackInfoAlbum = "";
	        					trackInfoYear = "";
	        				}
	        				trackInfoShoutcast = "";
	        				trackInfoDescription = item.description;
	    					trackInfoScrollY = 0;
							showingTrackInfo = true;
	    					metadataTask = null;
							showDialog(2);
	        			}
	        		};
	        		
	           		// Asset paths are prefixed with the playlist folder when it is set: folder
	           		// "sounds" and uri "a.mp3" open "sounds/a.mp3".
	           		if (item.isAsset()) {
	           			AssetTrackInfoTask assetTask = new AssetTrackInfoTask(callback);
	           			metadataTask = assetTask;
	        			try {
	        				String uri = item.uri;
	        				String folder = playlist != null ? playlist.folder : null;
	        				if (folder != null && !"".equals(folder)) uri = folder + '/' + uri;
	        				AssetFileDescriptor afd = getAssets().openFd(uri);
	        				assetTask.execute(new AssetFileDescriptor[]{afd});
	        			} catch (IOException e) {
	        				e.printStackTrace();
	        				metadataTask = null;
	        				pendingTrack = null;
	        				Runnable runnable = new Runnable() {
	        					@Override
	        					public void run() {
	        						removeDialog(3);
	        						pendingTrack = null;
	        						metadataTask = null;
	        						trackInfoTitle = item.title;
	        						trackInfoArtist = "";
	        						trackInfoAlbum = "";
	        						trackInfoYear = "";
	        						trackInfoShoutcast = "";
	        						trackInfoDescription = item.description;
	        						trackInfoScrollY = 0;
	        						showingTrackInfo = true;
	        						showDialog(2);
	        					}
	        				};
	        				if (handler != null) handler.post(runnable);
	        			}
	        		} else {
	        			// Items that are neither live streams nor assets are read by
	        			// RemoteTrackInfoTask from item.uri.
	        			metadataTask = new RemoteTrackInfoTask(callback);
	        			((RemoteTrackInfoTask) metadataTask).execute(new String[]{item.uri});
	        		}
        		}
        	} else {
        		// With no pending track, for example after a restore that saved none, the progress
        		// dialog is removed and an error toast is shown.
        		Runnable runnable = new Runnable() {
        			@Override
    				public void run() {
    					removeDialog(3);
						Toast.makeText(activity, 
							R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    				}
    			};
    			if (handler != null) handler.post(runnable);
        	}
        }	
	}
	
    /**
     * Returns true only for a non-null text that differs from lastBadHtml; null gives false.
     */
    private boolean hasChangedHtml(String text) {
		if (text != null && !text.equals(lastBadHtml)) return true;
		return false;
	}

	/**
	 * Receives AudioService broadcasts through the local broadcast manager while the activity is
	 * started. Every broadcast is ignored unless the service is playing this playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
    	public void onReceive(Context context, Intent intent) {
    		String action = intent.getAction();
    		
    		if (!isPlayingThisPlaylist()) return;
    		
    		if ("com.mivorio.dev378700.app441919.broadcast.STATE_CHANGED".equals(action)) {
    			String state = intent.getStringExtra("com.mivorio.dev378700.app441919.extra.STATE");
    			int playerType = intent.getIntExtra("com.mivorio.dev378700.app441919.extra.PLAYER_TYPE", 0);
    			RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					// A state change redraws all rows, because the playing indicator can move
					// between rows.
					adapter.notifyDataSetChanged();
				}
    		} else if ("com.mivorio.dev378700.app441919.broadcast.POSITION_CHANGED".equals(action)) {
        		if (seekBar != null) {
        			int seekPos = intent.getIntExtra("com.mivorio.dev378700.app441919.extra.SEEK_POSITION", 0);
        			// The seek bar's maximum is taken from the service's duration on each position
        			// broadcast, so it follows track changes.
        			seekBar.setMax(audioService.getDuration());
        			seekBar.setProgress(seekPos);
        			if (currentTimeView == null) {
        				currentTimeView = (TextView) findViewById(R.id.time_current);
        			}
        			if (currentTimeView != null){
        				currentTimeView.setText(formatTime(seekPos));
                    }
        		}
        	} else if ("com.mivorio.dev378700.app441919.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        		// ignore
        	} else if ("com.mivorio.dev378700.app441919.broadcast.TRACK_CHANGED".equals(action)) {
        		// ignore
        	} else if ("com.mivorio.dev378700.app441919.broadcast.ERROR".equals(action)) {
    			String text = intent.getStringExtra("com.mivorio.dev378700.app441919.extra.ERROR_MESSAGE");
    			if (text != null) {
    				// Service errors replace the title text through showStatusText, which also
    				// keeps the text for recreation.
    				showStatusText(text);
    			}
        	}
    	}
    }
	
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
    	public void onReceive(Context context, Intent intent) {
    	}
    }
	
	/**
	 * Updates the seek bar and time label once, then posts itself again 1000 ms later through the
	 * seek bar, but only while the service is playing; stopping playback ends the loop. A position
	 * of -1 shows "0:00".
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int pos = audioService.getPosition();
					if (pos != -1) {
						seekBar.setProgress(pos);
						if (currentTimeView == null) {
	        				currentTimeView = (TextView) findViewById(R.id.time_current);
						}
						if (currentTimeView != null){
            				currentTimeView.setText(formatTime(pos));
                        }
       				} else {
       					seekBar.setProgress(pos);
						if (currentTimeView == null) {
        					currentTimeView = (TextView) findViewById(R.id.time_current);
						}
						if (currentTimeView != null) {
							currentTimeView.setText("0:00");
                        }
       				}
       				if (audioService.isPlaying()) {
       					seekBar.postDelayed(progressUpdater, 1000L);
       				}
       			}
       		}
		}
	};
	
	/**
	 * Each run flips the current-time view between visible and invisible; BlinkHelper decides when
	 * it runs.
	 */
	private BlinkHelper blinkRunner = new BlinkHelper(new Runnable() {
		@Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = ! blinkVisible;
            }
        }
    });
	
    private boolean canWriteSettings() {
    	// On API 23 and later, modifying system sound settings needs the separate write-settings
    	// grant; earlier versions always report true.
    	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
    		return Settings.System.canWrite(this);
    	}
    	return true;
    }
    
    private boolean hasPhoneService() {
    	TelephonyManager telephonyManager = 
			(TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
    	// Reports false only when a TelephonyManager exists and says PHONE_TYPE_NONE; a missing
    	// manager counts as having phone service.
    	if (telephonyManager != null && telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
    		return false;
    	}
    	return true;
    }
    
    private static boolean isExternalStorageMounted() {
    	String state = Environment.getExternalStorageState();
    	// Only the MEDIA_MOUNTED state counts; read-only and every other state give false.
    	if (Environment.MEDIA_MOUNTED.equals(state)) {
    		return true;
    	}
    	return false;
	}

    /**
     * Records the request, then checks WRITE_EXTERNAL_STORAGE. Without the permission it shows a
     * rationale dialog or requests directly, using soundType as the request code, so
     * onRequestPermissionsResult can tell which sound to set. With the permission it maps
     * soundType to a RingtoneManager type, sets the sound, and clears the pending values.
     */
    private void setSoundWithPermission(int soundType, int position) {
		pendingRequestCode = soundType;
		pendingItemIndex = position;
		
    	if (ContextCompat.checkSelfPermission(this, 
    		Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
        	PackageManager.PERMISSION_GRANTED) {
        	
        	if (ActivityCompat.shouldShowRequestPermissionRationale(this, 
        		Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
        		// Explain why we need permission, then try to request it
        		String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                	@Override
                	public void onClick(DialogInterface dialog, int button) {
                		switch (button) {
                		case DialogInterface.BUTTON_POSITIVE:
                			ActivityCompat.requestPermissions(Audio56127.this,
                				new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                				pendingRequestCode);
                			break;
                		case DialogInterface.BUTTON_NEGATIVE:
                			pendingRequestCode = -1;
                			pendingItemIndex = -1;
                			break;
                		default:
                			pendingRequestCode = -1;
                			pendingItemIndex = -1;
                			break;
                		}
                	}
                };
                showPermissionDialog(message, listener, new DialogInterface.OnCancelListener() {
                	@Override
					public void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
             			pendingItemIndex = -1;
					}
                });
            } else {
                // The result will be received in onRequestPermissionsResult().
                ActivityCompat.requestPermissions(this, 
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    soundType);
            }
        } else {
        	// An unknown soundType sets nothing, but the pending values are still cleared below.
        	switch (soundType) {
        	case REQUEST_SET_RINGTONE:
        		setTrackAsSound(position, RingtoneManager.TYPE_RINGTONE);
        		break;
        	case REQUEST_SET_NOTIFICATION:
        		setTrackAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
        		break;
        	case REQUEST_SET_ALARM:
        		setTrackAsSound(position, RingtoneManager.TYPE_ALARM);
        		break;
        	default:
        		break;
        	}
            
        	pendingRequestCode = -1;
        	pendingItemIndex = -1;
        }
	}
    
    /**
     * Explains why the system write-settings grant is needed. OK opens the system screen for this
     * package with request code 50, and the answer arrives in onActivityResult; Cancel or
     * dismissing clears the pending request.
     */
    private void requestSettingsPermission(int soundType, int position) {
    	pendingRequestCode = soundType;
    	pendingItemIndex = position;
    	String message = getString(R.string.write_settings_permission_request);
    	DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
    		@Override
        	public void onClick(DialogInterface dialog, int button) {
        		switch(button) {
        		case DialogInterface.BUTTON_POSITIVE:
        			Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                    // The package: uri makes the system screen open on this app's own entry.
                    intent.setData(Uri.parse("package:com.mivorio.dev378700.app441919"));
                    // the result arrives in onActivityResult()
                    startActivityForResult(intent, 50);
        			break;
        		case DialogInterface.BUTTON_NEGATIVE:
        			pendingRequestCode = -1;
        			pendingItemIndex = -1;
        			break;
        		default:
        			pendingRequestCode = -1;
        			pendingItemIndex = -1;
        			break;
        		}
        	}
        };
        showPermissionDialog(message, listener, new DialogInterface.OnCancelListener() {
        	@Override
			public void onCancel(DialogInterface dialog) {
				pendingRequestCode = -1;
     			pendingItemIndex = -1;
			}
        });
	}
    
    private void showPermissionDialog(String message, 
    	DialogInterface.OnClickListener listener, 
    	DialogInterface.OnCancelListener cancelListener) {
     	android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        // The same click listener serves both buttons and tells them apart by the button argument.
        builder.setMessage(message)
	        .setPositiveButton(android.R.string.ok, listener)
	        .setNegativeButton(android.R.string.cancel, listener)
	        .setOnCancelListener(cancelListener);
        builder.create().show();
    }
    
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    	switch (requestCode) {
    	case REQUEST_SET_RINGTONE: {
    		// If request is cancelled, the result arrays are empty.
    		if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
    			setTrackAsSound(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
    		}
    		break;
    	}
    	case REQUEST_SET_NOTIFICATION: {
    		// If request is cancelled, the result arrays are empty.
    		if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
    			setTrackAsSound(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
    		}
    		break;
    	}
    	case REQUEST_SET_ALARM: {
    		// If request is cancelled, the result arrays are empty.
    		if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
    			setTrackAsSound(pendingItemIndex, RingtoneManager.TYPE_ALARM);
    		}
    		break;
    	}
    	default:
    		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    		break;
    	}
    	
    	// Pending values are cleared after every result, including denials and codes passed to the
    	// superclass.
    	pendingRequestCode = -1;
     	pendingItemIndex = -1;
    }
    
	/**
	 * Checks in order: external storage mounted, playlist present, valid index, not a live stream,
	 * and phone service for ringtones. The first failed check shows a toast and stops. Otherwise
	 * SetRingtoneService receives the item, the playlist folder and the RingtoneManager type.
	 */
	private void setTrackAsSound(int position, int type) {
    	
    	if (isExternalStorageMounted()) {
    		if (playlist != null) {
    			AudioItem item = null;
    			if (playlist.isValidIndex(position)) {
    				item = playlist.getItem(position);
    			} 
    			if (item != null) {
    				if (item.type.isLiveStream()) {
    					String sound = getSoundTypeLabel(type);
    					String message = getString(R.string.unable_to_set_live_stream, sound);
    					Toast.makeText(this, message,
							Toast.LENGTH_LONG).show();
    					return;
    				}
    				if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE) {
	            		Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
		                    Toast.LENGTH_LONG).show();
	            		return;
	            	}
    				Intent intent = new Intent(this, SetRingtoneService.class);
    				intent.putExtra("com.mivorio.dev378700.app441919.SetRingtoneService.AUDIO_ITEM", item);
    				intent.putExtra("com.mivorio.dev378700.app441919.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
    				intent.putExtra("com.mivorio.dev378700.app441919.SetRingtoneService.RINGTONE_TYPE", type);
    				startService(intent);
    			} else {
	            	Toast.makeText(this, 
	                   	R.string.error_could_not_get_selected_item,
	                   	Toast.LENGTH_LONG).show();
    			} 
    		} else {
    			Toast.makeText(this, 
            		R.string.error_no_playlist,
                	Toast.LENGTH_LONG).show();
    		}
    	} else {
    		// getSoundTypeLabel throws for any type other than the three RingtoneManager types
    		// used in this class.
    		String sound = getSoundTypeLabel(type);
    		String message = getString(R.string.unable_to_set_no_external_storage, sound);
    		Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    	}
    }
	
	/**
	 * Registered in onStart for RINGTONE_SET and ERROR from SetRingtoneService; neither branch
	 * does anything yet.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
    	public void onReceive(Context context, Intent intent) {
    		String action = intent.getAction();
            
    		if ("com.mivorio.dev378700.app441919.SetRingtoneService.RINGTONE_SET".equals(action)) {
    		} else if ("com.mivorio.dev378700.app441919.SetRingtoneService.ERROR".equals(action)) {
    		}
    	}
    }
	
	/**
	 * Handles the playlist manager's results. LOADED and EXPANDED install the new playlist,
	 * NOT_LOADED starts an expansion, and ERROR with ERROR_EXPANDING hides the refresh progress.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
    	public void onReceive(Context context, Intent intent) {
    		String action = intent.getAction();
            
    		if ("com.mivorio.dev378700.app441919.Audio56127.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
    			// isPlaying is worked out before the playlist field is replaced, so it compares
    			// the service's playlist with the old one; a service with no playlist also counts.
    			boolean isPlaying = false;
    	   		if (audioService != null) {
    	   			Playlist servicePlaylist = audioService.getPlaylist();
    				if (servicePlaylist == null || servicePlaylist.isSamePlaylist(playlist)) {
    	    			isPlaying = true;
    	    		}
    	    	}
    			// Modes are read before the swap so the new playlist keeps the user's repeat and
    			// shuffle settings.
    			RepeatMode repeatMode = getRepeatMode();
    			ShuffleMode shuffleMode = getShuffleMode();

    			// The manager passes its result through a static holder rather than through the
    			// broadcast intent.
    			Playlist newPlaylist = Audio56127_PlaylistManager.getLoadedPlaylist();
            	if (newPlaylist != null) {
    				playlist = newPlaylist;
    				playlist.repeatMode = repeatMode;
    				playlist.shuffleMode = shuffleMode;
    				
    				// The field already points at newPlaylist here, which syncServicePlaylist
    				// depends on when it compares with the playlist field.
    				syncServicePlaylist(playlist);
    				
            		refreshAdapter();
		    		// A freshly loaded playlist is saved back at once; the expanded branch below
		    		// skips this because expandPlaylist asks the manager to save after expanding.
		    		savePlaylist();
		    		if (isPlaying) {
		    			audioService.setPlaylist(playlist);
		    			audioService.playerType = 1;
		    		}
            	}
    		} else if ("com.mivorio.dev378700.app441919.Audio56127.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
    			// No cached playlist could be loaded, so it is rebuilt from the resource arrays.
    			expandPlaylist();
    			return;
    		} else if ("com.mivorio.dev378700.app441919.Audio56127.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
    			boolean isPlaying = false;
    	   		if (audioService != null) {
    	   			Playlist servicePlaylist = audioService.getPlaylist();
    	    		if (servicePlaylist == null || servicePlaylist.isSamePlaylist(playlist)) {
    	    			isPlaying = true;
	    	        } 
    	    	}
    			RepeatMode repeatMode = getRepeatMode();
    			ShuffleMode shuffleMode = getShuffleMode();
    			
    			Playlist newPlaylist = Audio56127_PlaylistManager.getLoadedPlaylist();
            	if (newPlaylist != null) {
            		playlist = newPlaylist;
            		playlist.repeatMode = repeatMode;
            		playlist.shuffleMode = shuffleMode;
            		
            		syncServicePlaylist(playlist);
            		
            		refreshAdapter();
            		if (isPlaying) {
		    			audioService.setPlaylist(playlist);
		    			audioService.playerType = 1;
		    		}
		    	}
            	// The refresh progress is hidden even when the manager returned no playlist.
            	hideRefreshAction();
    		} else if ("com.mivorio.dev378700.app441919.Audio56127.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            	// nothing to do here
    		} else if ("com.mivorio.dev378700.app441919.Audio56127.PlaylistManager.broadcast.ERROR".equals(action)) {
    			String status = intent.getStringExtra("com.mivorio.dev378700.app441919.PlaylistManager.extra.STATUS");
    			if (status != null) {
    				// Enum.valueOf throws IllegalArgumentException for a status string that is not
    				// a PlaylistStatus name.
    				PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
    				switch (playlistStatus) {
    				case ERROR_EXPANDING:
    					hideRefreshAction();
    					break;
    				default:
    					break;
    				}
    			}
    		}
    	}
    }
	
	// Carries the service's current track position over to a newly loaded playlist.
	private void syncServicePlaylist(Playlist newPlaylist) {
		// When the service's playlist matches the playlist field, only the playback state is
		// copied. Otherwise the new list must have the same identity as the service's playlist, or
		// nothing changes at all. The service's current index is kept when it still points at the
		// service's current item; otherwise the item is looked up in the new list, first as an
		// item and then by uri.
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				// Playlist.ensureInitialized runs before matches, which is the first comparison
				// that needs it.
				Playlist.ensureInitialized();
				if (!servicePlaylist.matches(playlist)) {
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					// Example: the service plays "b.mp3" at index 1 and the new list holds it at
					// index 3; index 1 no longer points at the current item, so indexOf finds 3
					// and the new list becomes current at 3. An item not found gives -1, which
					// isValidIndex rejects, so the index is left as it is.
					int trackIndex = servicePlaylist.getCurrentIndex();
					if (trackIndex == -1 || !AudioItem.areSame(
						servicePlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							trackIndex = newPlaylist.indexOf(currentItem);
							if (trackIndex == -1) {
								trackIndex = newPlaylist.indexOfUri(currentItem.uri);
							}
						} else {
							trackIndex = -1;
						}
					}
					if (newPlaylist.isValidIndex(trackIndex)) {
						newPlaylist.setCurrentIndex(trackIndex);
					}
				}
				// The playback state is copied in both the matching and the re-indexed cases, so
				// the list shows the service's play or pause state.
				newPlaylist.playbackState = audioService.getPlaybackState();
			}
			// The service receives the new list in every case except the early return, which
			// leaves a different playlist in the service untouched.
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 1;
		}
	}
    
	/**
	 * Creates the adapter on first use and otherwise swaps its playlist, then restores the saved
	 * scroll position. It then consumes any pending autoplay, which needs both the playlist and
	 * the service.
	 */
	private void refreshAdapter() {
		if (recyclerView == null) return;
		
		if (recyclerView.getAdapter() == null) {
	        PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, 
	        	playlist, R.layout.audio_list_row_audio56127);
        	recyclerView.setAdapter(adapter);
    	} else {
    		PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (playlistAdapter != null) {
				playlistAdapter.setPlaylist(playlist);
			}
    	}
        restoreScrollPosition();
            	
        if (playlist != null && audioService != null) {
            boolean isPlaying = false;
            if (autoPlayTrack >= 0) {
            	Playlist servicePlaylist = audioService.getPlaylist();
            	isPlaying = playlist.isSamePlaylist(servicePlaylist);
    			// && binds tighter than ||, so playback starts when the service is stopped, or
    			// when it is paused on a different playlist. A service paused on this playlist is
    			// left paused.
    			if (audioService.isStopped() || audioService.isPaused() && !isPlaying) {
					playTrackAt(autoPlayTrack);
	    		}
				// The requested track is dropped after one attempt, even when playback was not
				// started.
				autoPlayTrack = -1;
            } else {
            	// Without a pending autoplay it returns before the flag is cleared; there is
            	// nothing to clear.
            	if (!autoPlayPending) return;
            	Playlist servicePlaylist = audioService.getPlaylist();
            	isPlaying = playlist.isSamePlaylist(servicePlaylist);
            	if (audioService.isStopped() || audioService.isPaused() && !isPlaying) {
					playTrackAt(0);
		    	}
            }
            autoPlayPending = false;
		}
	}
	
	private RepeatMode getRepeatMode() {
		// The stored preference wins. The fallbacks to the playlist, the service and OFF apply
		// only when readRepeatModePref returns null, which happens only when no preferences object
		// is returned.
		RepeatMode result = readRepeatModePref();
		if (result == null) {
			if (playlist != null) {
				result = playlist.repeatMode;
			} else if (audioService != null){
				result = audioService.getRepeatMode();
			} else {
				result = RepeatMode.OFF;
			}
		}
		return result;
	}
	
	private ShuffleMode getShuffleMode() {
		// result starts as SEQUENTIAL, so this method returns SEQUENTIAL.
		ShuffleMode result = ShuffleMode.SEQUENTIAL;
		if (result == null) {
			if (playlist != null) {
				result = playlist.shuffleMode;
			} else if (audioService != null){
				result = audioService.getShuffleMode();
			} else {
				result = ShuffleMode.SEQUENTIAL;
			}
		}
		return result;
	}
	
	private RepeatMode readRepeatModePref() {
		// These are the same preferences file and key that setRepeatMode writes, using
		// RepeatMode.name(); valueOf throws if the stored text is not a RepeatMode name.
		SharedPreferences preferences = getSharedPreferences(
			"com.mivorio.dev378700.app441919.SoundBoardActivity", Context.MODE_PRIVATE);
		if (preferences != null) {
	        return RepeatMode.valueOf(preferences.getString(
	        	"REPEAT_MODE", RepeatMode.OFF.name()));
		}
		return null;
	}

	private void restoreScrollPosition() {
		// The list position lives in this activity's own preferences under "listIndex" and
		// defaults to the top row.
		SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            int listIndex = preferences.getInt("listIndex", 0);
	        if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
        }
	}

	private void saveScrollPosition() {
		if (layoutManager != null) {
			// -1 means no row is fully visible, which is stored as 0. commit() writes
			// synchronously before onPause returns.
			int position = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (position == -1) position = 0;
			SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
    	        SharedPreferences.Editor editor = preferences.edit();
          		if (editor != null) {
            		editor.putInt("listIndex", position);
            		editor.commit();
          		}
            }
    	}
	}

	private boolean isPlayingThisPlaylist() {
		// True only when the service and playlist both exist and the service holds the same
		// playlist.
		return audioService != null && playlist != null && 
			playlist.isSamePlaylist(audioService.getPlaylist());
	}
	
	private boolean cachedFileExists(String fileName) {
		// Needs the cache service to resolve the file path; without it, or with an empty name, the
		// answer is false.
		return cacheService != null && fileName != null && fileName.length() > 0
			&& new File(cacheService.getFilePath(fileName)).exists();
	}
	
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks a configuration change so onUserLeaveHint and onDestroy keep playback running;
		// onPause clears the mark.
		retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

	@Override
	public void onResume() {
    	super.onResume();
	}

	/**
	 * Moves the playlist's current index, then takes the item from the adapter at that position.
	 * When both the item and the service exist, it gives the service the playlist and sends a play
	 * intent with TRACK_INDEX. When the service is not bound yet, it also binds with that intent.
	 */
	private void playTrackAt(int position) {
    	if (playlist != null) {
    		playlist.setCurrentIndex(position);
    	}
    	// recyclerView is set in onCreate, so it exists by the time clicks arrive.
    	PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
    	AudioItem item = null;
    	if (playlistAdapter != null) {
    		item = (AudioItem) playlistAdapter.getItem(position);
    	}
    	if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 1;
			audioService.setAutoPlay(false);
	    	Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
	    	intent.putExtra("com.mivorio.dev378700.app441919.extra.TRACK_INDEX", position);
	        startService(intent);
	        // Clearing the cached title view makes showStatusText look it up again.
	        trackTitleView = null;
	        if (!serviceBound) {
				serviceStarted = true;
	            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
			}
    	}
    }
	
	@Override
	public void onStart() {
		super.onStart();
		// The seek bar is looked up on each start because onStop sets it to null.
		seekBar = (SeekBar) findViewById(R.id.seek_bar);
		
		streamType = PodcastPreferences.getPlayerType(this);
		
		// The first start binds SoundboardService with player type 1; onServiceConnected then
		// hands over the playlist and handles autoplay. serviceStarted stops a second bind while
		// the first is pending.
		if (!serviceBound) {
			if (!serviceStarted) {
				serviceStarted = true;
				Intent intent = new Intent("com.mivorio.dev378700.app441919.soundboard.action.START", null, 
		        	this, SoundboardService.class);
	            intent.putExtra("com.mivorio.dev378700.app441919.extra.PLAYER_TYPE", 1);
		        bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
			}
		} 
		// Each receiver is registered only when its field is null; onStop unregisters it and sets
		// the field to null, so each start registers exactly one.
		if (audioServiceNockie == null) {
	        IntentFilter filter = new IntentFilter("com.mivorio.dev378700.app441919.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev378700.app441919.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev378700.app441919.broadcast.POSITION_CHANGED");
	     	filter.addAction("com.mivorio.dev378700.app441919.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev378700.app441919.broadcast.ERROR");
	        // Intents carrying the broadcast actions must also match the DEFAULT category to reach
	        // this receiver.
	        filter.addCategory(Intent.CATEGORY_DEFAULT);
	        audioServiceNockie = new AudioServiceReceiver();
	        if (audioServiceNockie != null) broadcastManager.registerReceiver(audioServiceNockie, filter);
		}
		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev378700.app441919.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev378700.app441919.SetRingtoneService.ERROR");
	        filter.addCategory(Intent.CATEGORY_DEFAULT);
	        ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) broadcastManager.registerReceiver(ringtoneReceiver, filter);
		}
		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev378700.app441919.Audio56127.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev378700.app441919.Audio56127.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev378700.app441919.Audio56127.PlaylistManager.broadcast.PLAYLIST_SAVED");
	     	filter.addAction("com.mivorio.dev378700.app441919.Audio56127.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev378700.app441919.Audio56127.PlaylistManager.broadcast.ERROR");
	        filter.addCategory(Intent.CATEGORY_DEFAULT);
	        playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) broadcastManager.registerReceiver(playlistManagerReceiver, filter);
		}
	}
	@Override
    public void onStop() {
    	super.onStop();
    	
    	if (playlistExpandable && !Audio56127_PlaylistManager.isSavingOrExpanding(this)) {
    		savePlaylist();
    	}
    	// Cancels the cache sync so it stops touching the views after the screen is gone.
    	if (cacheSyncTask != null) {
    		cacheSyncTask.cancel(true);
    		cacheSyncTask = null;
	    }
    	if (serviceBound) {
           	unbindService(audioConnection);
           	serviceBound = false;
           	// Resetting serviceStarted makes the next onStart bind again.
           	serviceStarted = false;
           }
        // Receivers are unregistered and set to null so onStart can register fresh ones.
        if (audioServiceNockie != null) {
           	broadcastManager.unregisterReceiver(audioServiceNockie);
           	audioServiceNockie = null;
        }
        if (ringtoneReceiver != null) {
           	broadcastManager.unregisterReceiver(ringtoneReceiver);
           	ringtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
        	broadcastManager.unregisterReceiver(playlistManagerReceiver);
        	playlistManagerReceiver = null;
        }
        trackTitleView = null;
        seekBar = null;
        
        // Collapses the refresh progress and clears progressWhenReady, so the progress is not
        // restored when the menu is next created.
        hideRefreshAction();

    }
	
	private void showRefreshAction() {
        // When the menu does not exist yet, the request is remembered and onCreateOptionsMenu
        // shows the progress.
        if (refreshMenuItem != null) {
        	android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            progressWhenReady = false;
        } else {
        	progressWhenReady = true;
        }
    }
      
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
        	android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressWhenReady = false;
    }
    
	/**
	 * Sends the EXPAND action with the four resource array ids, the JSON file name and
	 * SAVE_AFTER_EXPANDING. Before that, it seeds the manager's static holder with a MANUAL
	 * playlist that has the id and modes but no tracks. The answer arrives as PLAYLIST_EXPANDED.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.mivorio.dev378700.app441919.Audio56127.PlaylistManager.action.EXPAND", 
			null, getApplicationContext(), Audio56127_PlaylistManager.class);
		
		Playlist.PlaylistExpander pe = new Playlist.PlaylistExpander(this);
		pe.id = "Audio56127/playlist_4";
		pe.origin = Playlist.Origin.MANUAL;
		pe.shuffleMode = getShuffleMode();
		pe.repeatMode = getRepeatMode();
		pe.ownerClass = getClass().getName();
		// The seed must be in place before startService so the manager finds it when the EXPAND
		// intent arrives.
		Audio56127_PlaylistManager.setLoadedPlaylist(pe.build());
		
		intent.putExtra("com.mivorio.dev378700.app441919.PlaylistManager.extra.FILES_RES_ID", 
			R.array.Audio56127_track_files);
    	intent.putExtra("com.mivorio.dev378700.app441919.PlaylistManager.extra.TITLES_RES_ID", 
			R.array.Audio56127_track_titles);
    	intent.putExtra("com.mivorio.dev378700.app441919.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 
			R.array.Audio56127_track_descriptions);
    	intent.putExtra("com.mivorio.dev378700.app441919.PlaylistManager.extra.TRACK_TYPES_RES_ID", 
			R.array.Audio56127_track_types);
    	intent.putExtra("com.mivorio.dev378700.app441919.PlaylistManager.extra.FILENAME", "Audio56127_playlist.json");
    	intent.putExtra("com.mivorio.dev378700.app441919.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    	
    	startService(intent);
    	showRefreshAction();
	}
	
	private void savePlaylist() {
		Intent intent = new Intent("com.mivorio.dev378700.app441919.Audio56127.PlaylistManager.action.SAVE", null, this, Audio56127_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev378700.app441919.PlaylistManager.extra.FILENAME", "Audio56127_playlist.json");
		// The playlist is handed over through the static holder before the SAVE intent is sent, so
		// the manager saves this instance.
		Audio56127_PlaylistManager.setLoadedPlaylist(playlist);
		startService(intent);
	}
	
	@Override
    protected void onUserLeaveHint() {
	 	// stop if user hits HOME or switches activity
    	if (audioService != null && !retainingInstance && audioService.isPlaying()) {
   			Intent intent = new Intent(audioService.getStopAction(), null, 
    			this, audioService.getClass());
   			startService(intent);
    	}
    }
	
	@Override
	protected String getActivityTypeForAnalytics() {
		return "Soundboard";
	}
	
	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}
	
	@Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
    	super.onRestoreInstanceState(savedInstanceState);
    }

	@Override
	public void onSaveInstanceState(Bundle state) {
		super.onSaveInstanceState(state);
		if (pendingTrack != null) {
			state.putParcelable("GettingTrackInfo", pendingTrack);
		}
		state.putString("LastBad7Html", lastBadHtml);
		state.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the live dialog view only while it is shown; otherwise
		// the last stored value stays in the field and is not written.
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				state.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		state.putString("TrackInfoTitle", trackInfoTitle);
		state.putString("TrackInfoAlbum", trackInfoAlbum);
		state.putString("TrackInfoArtist", trackInfoArtist);
		state.putString("TrackInfoYear", trackInfoYear);
		state.putString("TrackInfoShoutcast", trackInfoShoutcast);
		state.putString("TrackInfoDescription", trackInfoDescription);
		state.putBoolean("StartProgressWhenActionReady", progressWhenReady);
		state.putBoolean("NeedRefreshAction", needRefreshAction);
		state.putBoolean("PlaylistIsExpandable", playlistExpandable);
		state.putString("StatusText", statusText);
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Only expandable playlists are refreshed on restart. After an EXPANDED status the
		// playlist is expanded again; after SAVED the file is loaded again when it is under 24
		// hours old.
		if (playlistExpandable) {
			AdHelper.reset();
			PlaylistStatus status = Audio56127_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
				return;
			}
			if (status == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
			}
		}
	}

    @Override
    protected void onToolbarSwatchReady(int rgbColor, int index) {
    	// -1 means no color, and the previous toolbar color is kept.
    	if (rgbColor != -1){
        	toolbarColor = rgbColor;
    	}
    }
    
    @Override
    public void onDelayedAdLoad() {
    	super.onDelayedAdLoad();
    	
        // The ad banner is loaded again into the same layout once delayed ad loading is allowed.
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadBanner(this, adLayout);
    }

    @Override
    public void onDestroy() {
    	// Playback stops when the activity is destroyed, except when it is being recreated for a
    	// configuration change.
    	if (audioService != null && !retainingInstance && audioService.isPlaying()) {
   			Intent intent = new Intent(audioService.getStopAction(), null, 
    			this, audioService.getClass());
   			startService(intent);
    	}
    	
    	if (metadataTask != null) {
			metadataTask.cancel(true);
			metadataTask = null;
		}

		// Clearing pendingTrack means no fetch result is shown for this instance after onDestroy.
		pendingTrack = null;
		
		audioService = null;
    	
    	super.onDestroy();
    }
    
    @Override
    protected void setContentView() {
    	setContentView(R.layout.audio_main);
    }
    
    /**
     * Runs in the background and reconciles the cache service's records for each playlist item
     * with the files on disk and with the service's playback state. It returns true when any
     * record changed, and onPostExecute then redraws the list; cancellation stops the loop between
     * items.
     */
    final class CacheSyncTask extends AsyncTask<Object, Integer, Boolean> {
		
		@Override
		protected Boolean doInBackground(Object... params) {
			boolean wasChanged = false;
			
			if (playlist != null && cacheService != null) {
				boolean keepFiles = CachePreferences.isCacheEnabled();
				boolean downloadQueue = CachePreferences.isAutoDownloadEnabled();
				
				if (audioService != null) {
					boolean isServicePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
					// When the service plays another playlist, AudioItem.empty() is used as the
					// current item in the matches check below.
					AudioItem currentItem = isServicePlaylist ? 
						audioService.getCurrentItem() : AudioItem.empty();
					
					int count = playlist.size();
					for (int n = 0; n < count && !isCancelled(); n++) {
						AudioItem item = playlist.getItem(n);
						if (item != null) {
							String uri = item.uri;
							boolean onRadiog = item.matches(currentItem);
							// only set status where it's different to the
							// item's current status
							if (cacheService.hasItem(uri)) {
								CacheItem cacheItem = cacheService.getItem(uri);
								// A cached item keeps its flag only when files are kept and the
								// file exists. A DOWNLOADED item becomes cached when its file is
								// kept and present, and is reset to NONE otherwise.
								if (cacheItem.cached) {
									if (!(keepFiles && cachedFileExists(cacheItem.fileName))) {
										cacheService.setItemFlag(uri, false);
										wasChanged = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (keepFiles && cachedFileExists(cacheItem.fileName)) {
										cacheService.setItemFlag(uri, true);
									} else {
										cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
									}
									wasChanged = true;
								}
								// The state comes from the cacheItem object fetched above, before
								// the updates made in this iteration.
								CacheItem.CacheState cacheState = cacheItem.state;
								// With auto-download on, queued items are queued again, but only
								// downloadable, non-live ones.
								if (downloadQueue && cacheState == CacheItem.CacheState.QUEUED) {
									if (item.isDownloadable() && !item.type.isLiveStream()) {
										cacheService.queueDownload(item.uri);
									}
								} else if ((cacheState == CacheItem.CacheState.PLAYING ||
									cacheState == CacheItem.CacheState.STREAMING) &&
									(!isServicePlaylist || !onRadiog)) {
									cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
									wasChanged = true;
								}
							}
							// The service's current item gets STREAMING or PLAYING while playing,
							// depending on isStreaming, or PAUSED while paused; a stopped service
							// changes nothing here.
							if (isServicePlaylist && onRadiog) {
								if (audioService.isPlaying()) {
									if (audioService.isStreaming()) {
										cacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
									} else {
										cacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
									}
									wasChanged = true;
								} else if (audioService.isPaused()) {
									cacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
									wasChanged = true;
								}
							}
						}
					}
				} else {
					// Without the playback service, only the cached flag and file checks run; each
					// continue skips setting wasChanged.
					int count = playlist.size();
					for (int n = 0; n < count && !isCancelled(); n++) {
						AudioItem item = playlist.getItem(n);
						if (item != null) {
							String uri = item.uri;
							if (cacheService.hasItem(uri)) {
								CacheItem cacheItem = cacheService.getItem(uri);
								if (cacheItem.cached) {
									if (keepFiles && cachedFileExists(cacheItem.fileName)) {
										continue;
									} else {
										cacheService.setItemFlag(uri, false);
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (keepFiles && cachedFileExists(cacheItem.fileName)) {
										cacheService.setItemFlag(uri, true);
									} else {
										cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
									}
								} else {
									continue;
								}
								wasChanged = true;
							}
						}
					}
				}
			} else if (playlist != null) {
				AudioCacheService service = cacheService;
			}
			
			return wasChanged;
		}
		
		@Override
		protected final void onPostExecute(Boolean result) {
			// The list is redrawn only for a finished, uncancelled run that changed something.
			if (!isCancelled() && result && recyclerView != null) {
        		RecyclerView.Adapter adapter = recyclerView.getAdapter();
    			if (adapter != null) {
    				adapter.notifyDataSetChanged();
    			}
			}
		}
		
		@Override
		protected final void onCancelled() {
		}
	}
    
    @Override
    public void onPause() {
    	super.onPause();

    	// Example: rotation 0 at onCreate and still 0 here means the user is leaving, so playback
    	// stops. A new rotation means a rotation is under way, and playback continues.
    	if (audioService != null && audioService.isPlaying()) {
    		Display display = ((WindowManager) 
    			getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
            if (display != null) {
	    		int rotation = display.getRotation();
	    		if (displayRotation == rotation) {
		    		Intent intent = new Intent(audioService.getStopAction(), null, 
		    			this, audioService.getClass());
		    		startService(intent);
	    		}
            }
    	}
    	
        saveScrollPosition();
        
        // Clearing the flag here means a later Home press or destroy stops playback again.
        retainingInstance = false;
    }

	
	//--- clicks ---
    
    @Override
    public void onClick(View view) {
    	if (view != null) {
	        switch (view.getId()) {
	        	case R.id.play:
	        		if (audioService != null) {
	        			// Play gives the service this playlist first and starts at the playlist's
	        			// current index, or at index 0 when there is no playlist.
	        			audioService.setPlaylist(playlist);
	        			audioService.playerType = 1;
	            	    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
	            	    int cIndex = playlist != null ? playlist.getCurrentIndex() : 0;
	            	    intent.putExtra("com.mivorio.dev378700.app441919.extra.TRACK_INDEX", cIndex);
	            	    intent.putExtra("com.mivorio.dev378700.app441919.extra.PLAYER_TYPE", 1);
	                    startService(intent);
	            	    
	                    getEventName();
	                    getActivityTitleForAnalytics();
	            	}
	        		break;
	        	case R.id.pause:
	        		if (audioService != null) {
	        			Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
		                startService(intent);
	        		}
	                break;
	            case R.id.stop:
	                if (audioService != null) {
	            	    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
	                    startService(intent);
	                }
	                break;
	            case R.id.prev:
	                // When the service plays this playlist, previous and next go to the service;
	                // otherwise only the local current index moves and the list is redrawn.
	                if (isPlayingThisPlaylist()) {
	                	Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
		                startService(intent);
	                } else {
	                	if (playlist != null) {
	                		playlist.previous();
	            			RecyclerView.Adapter adapter = recyclerView.getAdapter();
	            			if (adapter != null) {
	            				adapter.notifyDataSetChanged();
	            			}
		            	} else {
		            		Toast.makeText(this, 
		            			R.string.error_no_playlist,
		            			Toast.LENGTH_LONG).show();
				        }
	                }
	                break;
	            case R.id.next:
	                if (isPlayingThisPlaylist()) {
	                	Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
		                startService(intent);
	                } else {
	                	if (playlist != null) {
	                		playlist.next(Playlist.Advance.MANUAL);
	            			RecyclerView.Adapter adapter = recyclerView.getAdapter();
	            			if (adapter != null) {
	            				adapter.notifyDataSetChanged();
	            			}
		            	} else {
		            		Toast.makeText(this, 
		            			R.string.error_no_playlist,
		            			Toast.LENGTH_LONG).show();
				        }
	                }
	                break;
	            case R.id.indicator_shuffle:
	            case R.id.indicator_repeat:
	            	if (view.getId() == R.id.indicator_shuffle) {
	            		ShuffleMode shuffleMode = getShuffleMode(); 
	            		int messageId = 0;
	            		if (shuffleMode == ShuffleMode.SEQUENTIAL) {
	            			shuffleMode = ShuffleMode.SHUFFLE;
	            			messageId = R.string.audio_shuffle_is_on;
	            		} else {
	            			shuffleMode = ShuffleMode.SEQUENTIAL;
	            			messageId = R.string.audio_shuffle_is_off;
	            		}
	            		getString(messageId);
	            		break;
	            	}
	            	
	            	// Each tap cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast
	            	// naming the new mode.
	            	RepeatMode repeatMode = getRepeatMode();
	            	switch (repeatMode) {
	            	case OFF:
	            		setRepeatMode(RepeatMode.ONE_TRACK, 
	            			getString(R.string.repeating_current_song));
	            		break;
	            	case ONE_TRACK:
	            		setRepeatMode(RepeatMode.ALL_TRACKS, 
	            			getString(R.string.repeating_all_songs));
	            		break;
	            	case ALL_TRACKS:
	            		setRepeatMode(RepeatMode.OFF, 
	            			getString(R.string.repeat_is_off));
	            		break;
	            	default:
	            		break;
	            	}
	            	break;
	        }
    	}
    }

    @Override
    public final void onItemClick(int position) {
    	// Negative positions, such as a row with no adapter position, are ignored.
    	if (position < 0) return;
    	
		playTrackAt(position);

		getEventName();
        getActivityTitleForAnalytics();
    }
    
    /**
     * Applies the mode to the service and the playlist, and stores its name in the preferences
     * read by readRepeatModePref. A null or empty message, as the options menu passes, shows no
     * toast.
     */
    private void setRepeatMode(RepeatMode repeatMode, String message) {
    	if (audioService != null) {
    		audioService.setRepeatMode(repeatMode);
    	}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
    	
		SharedPreferences preferences = getSharedPreferences(
			"com.mivorio.dev378700.app441919.SoundBoardActivity", Context.MODE_PRIVATE);
		if (preferences != null) {
    		SharedPreferences.Editor editor = preferences.edit();
    		if (editor != null) {
				editor.putString("REPEAT_MODE", 
        			repeatMode.name());
				editor.commit();
			}
    	}
		
		if (message != null && message.length() > 0) {
            if (message != null && message.length() > 0) {
            	if (toast == null) {
            		toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            	}
            	if (toast != null) {
	            	toast.setText(message);
	            	toast.show();
            	}
            }
		}
	}
    
    private void showStatusText(final String text) {
    	// The text is kept in statusText so onSaveInstanceState can store it and onCreate can show
    	// it again.
    	statusText = text;
    	if (trackTitleView == null) trackTitleView = (TextView) findViewById(R.id.track_title);
    	if (trackTitleView != null) {
    		trackTitleView.setText(text);
    	}
    }
    
    private String getSoundTypeLabel(int type) {
    	int resid = 0;
		switch (type) {
		case RingtoneManager.TYPE_RINGTONE:
			resid = R.string.ringtone;
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			resid = R.string.notification_sound;
			break;
		case RingtoneManager.TYPE_ALARM:
			resid = R.string.alarm_sound;
			break;
		default:
			// Any type other than ringtone, notification or alarm throws IllegalArgumentException.
			throw new IllegalArgumentException("Invalid type: " + type);
		}
		
		return getString(resid);
    }
    
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
    	if (playlist != null && playlist.isValidIndex(position)) {
	    	AudioItem item = playlist.getItem(position);
			if (item != null) {
	    		menu.setHeaderTitle(item.title);
	    	} else {
	    		menu.setHeaderTitle(R.string.audio_context_menu_title);
	    	}
			
			if (ringtoneEnabled && hasPhoneService()) {
				menu.add(REQUEST_SET_RINGTONE, position, 0, 
					R.string.audio_context_menu_ringtone);
			}
			if (notificationEnabled) {
				menu.add(REQUEST_SET_NOTIFICATION, position, 0,
					R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled) {
				menu.add(REQUEST_SET_ALARM, position, 0,
					R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled) {
				menu.add(MENU_SHARE, position, 0, 
					R.string.audio_context_menu_share);
			}
    	}
    }
    
    /**
     * Group ids handled in onContextItemSelected next to REQUEST_SET_RINGTONE,
     * REQUEST_SET_NOTIFICATION and REQUEST_SET_ALARM.
     */
    private static final int MENU_SHARE = 4;
    private static final int MENU_TRACK_INFO = 6;
    private static final int MENU_CACHE_AND_PLAY = 11;
    private static final int MENU_CACHE = 12;
    private static final int MENU_CANCEL_DOWNLOAD = 13;
    private static final int MENU_PAUSE = 16;
    private static final int MENU_STOP = 17;
    private static final int MENU_STOP_AND_REMOVE = 18;
    private static final int MENU_UNCACHE = 19;
    
	@Override
	public boolean onContextItemSelected(MenuItem menuItem) {
		// The item id carries the row position set in onCreateItemContextMenu; -1 is passed to the
		// superclass.
		int songId = menuItem.getItemId();
		if (songId == -1) return super.onContextItemSelected(menuItem);
		
		AudioItem item = null;
		Intent intent = null;
		
		switch(menuItem.getGroupId()) {
        case REQUEST_SET_RINGTONE:
        	// The write-settings grant is checked first; the storage permission is handled next by
        	// setSoundWithPermission.
        	if (ringtoneEnabled) {
	    		if (canWriteSettings()) {
	    			setSoundWithPermission(REQUEST_SET_RINGTONE, songId);
	    		} else {
	    			requestSettingsPermission(REQUEST_SET_RINGTONE, songId);
	    		}
        	}
        	break;
        case REQUEST_SET_NOTIFICATION:
        	if (notificationEnabled) {
            	if (canWriteSettings()) {
            		setSoundWithPermission(REQUEST_SET_NOTIFICATION, songId);
            	} else {
            		requestSettingsPermission(REQUEST_SET_NOTIFICATION, songId);
            	}
        	}
            break;
        case REQUEST_SET_ALARM:
        	if (alarmEnabled) {
	        	if (canWriteSettings()) {
            		setSoundWithPermission(REQUEST_SET_ALARM, songId);
	        	} else {
	        		requestSettingsPermission(REQUEST_SET_ALARM, songId);
	        	}
        	}
        	break;
        case MENU_SHARE:
        	if (shareEnabled) {
        	
        		// The share text comes from describeTrack; the app-name variant is used only if
        		// that text is empty.
        		String message = "";
        		if (this.playlist != null) {
        			item = playlist.getItem(songId);
        			if (item != null) {
        				message = describeTrack(item);
        				if (message.length() == 0) {
	                		message = getString(R.string.listening_to, ThemeHelper.getAppName(this, themeIndex));
	                	}
        				intent = new Intent(Intent.ACTION_SEND);
        				intent.setType("text/plain");
        				intent.putExtra(Intent.EXTRA_TEXT, message);
        			} else {
        				Toast.makeText(this, 
    		                R.string.error_could_not_get_selected_item,
    		                Toast.LENGTH_LONG).show();
        			} 
        		} else {
        			Toast.makeText(this, 
    		        	R.string.error_no_playlist,
    		        	Toast.LENGTH_LONG).show();
        		}
        		if (intent != null) {
        			startActivity(intent);
        		}
        	}
            break;
        case MENU_PAUSE:
        	// Pause and stop act only when the service holds this playlist and the chosen row is
        	// its current track.
        	if (audioService != null && playlist != null && 
        	     playlist.isSamePlaylist(audioService.getPlaylist()) && 
        	     playlist.isCurrentIndex(songId)) {
        		audioService.playerType = 1;
    			audioService.setAutoPlay(false);
        		intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
            break;
        case MENU_STOP:
        	if (audioService != null && playlist != null && 
        	     playlist.isSamePlaylist(audioService.getPlaylist()) && 
        	     playlist.isCurrentIndex(songId)) {
        		audioService.playerType = 1;
    			audioService.setAutoPlay(false);
        		intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
            break;
        // On the current track of a playlist the service holds, the playback position and the
        // cached progress are reset. Otherwise only the cached progress is reset, which needs the
        // cache service. The list is redrawn when either happens.
        case MENU_STOP_AND_REMOVE: {
        	boolean stopped = false;
        	if (audioService != null && playlist != null) {
        		if (playlist.isSamePlaylist(audioService.getPlaylist()) && 
        		     playlist.isCurrentIndex(songId)) {
        			audioService.playerType = 1;
    				audioService.setAutoPlay(false);
    			
    				audioService.resetPosition();
    			
        			if (cacheService != null) { 
        				cacheService.setItemProgress(playlist.getUri(songId), 0);
        			}
        			stopped = true;
    			} else if (cacheService != null) {
					cacheService.setItemProgress(playlist.getUri(songId), 0);
    				stopped = true;
    			}
        		if (stopped) {
        			RecyclerView.Adapter adapter = recyclerView.getAdapter();
            		if (adapter != null) {
            			adapter.notifyDataSetChanged();
            		}
            	}
        	}
        	break;
        }
        case MENU_CACHE:
        	if (playlist != null) {
            	item = playlist.getItem(songId);
    			// Only downloadable, non-live items are queued, through the bound cache service or
    			// by a DOWNLOAD intent with autoplay off.
    			if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
    				if (cacheService != null) {
    					cacheService.queueDownload(item.uri);
    				} else {
                    	intent = new Intent("com.mivorio.dev378700.app441919.AudioCache.action.DOWNLOAD", null, 
    		                getApplicationContext(), AudioCacheService.class);
    	                intent.putExtra("com.mivorio.dev378700.app441919.extra.FROM_URI", item.uri);
    	                intent.putExtra("com.mivorio.dev378700.app441919.extra.AUTOPLAY", false);
    	                startService(intent);
    				}
    			}
            }
            break;
        case MENU_CACHE_AND_PLAY:
        	if (playlist != null) {
            	item = playlist.getItem(songId);
    			if (item != null && item.isDownloadable()) {
    				if (!item.type.isLiveStream()) {
	    				int trackIndex = songId;
	    				// Fresh request codes from IdGenerator keep this PendingIntent and the
	    				// playlist-load one from replacing earlier ones that share the same
	    				// intent.
	    				int requestCode = IdGenerator.next();
	    				
	    				Playlist currentPlaylist = playlist;
						String title = item.title;
    					
    					// The PLAY intent carries the track index, player type 1, playlist id,
    					// manager prefix, title and a PendingIntent that reloads
    					// "Audio56127_playlist.json". It is wrapped in a PendingIntent that the
    					// cache service fires once the download finishes.
    					Intent playIntent = new Intent("com.mivorio.dev378700.app441919.audio.action.PLAY", null,
                			this, AudioService.class);
    					
						playIntent.putExtra("com.mivorio.dev378700.app441919.extra.TRACK_INDEX", trackIndex);
    					playIntent.putExtra("com.mivorio.dev378700.app441919.extra.PLAYER_TYPE", 1);
    					
    					if (currentPlaylist != null) {
                			playIntent.putExtra("com.mivorio.dev378700.app441919.extra.PLAYLIST_ID", 
                				currentPlaylist.id);
                		}
    					playIntent.putExtra("com.mivorio.dev378700.app441919.extra.PLAYLIST_MANAGER_PREFIX", 
							Audio56127_PlaylistManager.getActionPrefix());
        			
	        			if (title != null && !title.isEmpty()) {
				            playIntent.putExtra("com.mivorio.dev378700.app441919.extra.TITLE", title);
				        }
				        String filename = "Audio56127_playlist.json";
				        Intent loadIntent = Audio56127_PlaylistManager.createLoadIntent(this, filename);
				        PendingIntent loadPendingIntent = PendingIntent.getService(this, IdGenerator.next(), 
					       loadIntent, 0);
				        playIntent.putExtra("com.mivorio.dev378700.app441919.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);
					    
				        PendingIntent pendingIntent = PendingIntent.getService(this, requestCode,
				        	playIntent, 0);
						
				        if (pendingIntent != null) {
						    if (cacheService != null) {
						    	cacheService.startDownload(item.uri, false, true, pendingIntent);
						    } else {
	                	    	intent = new Intent("com.mivorio.dev378700.app441919.AudioCache.action.DOWNLOAD", null, 
	    			                getApplicationContext(), AudioCacheService.class);
	    	                	intent.putExtra("com.mivorio.dev378700.app441919.extra.FROM_URI", item.uri);
	    	                	intent.putExtra("com.mivorio.dev378700.app441919.extra.AUTOPLAY", true);
	    	                	intent.putExtra("com.mivorio.dev378700.app441919.extra.AUTOPLAY_INTENT", pendingIntent);
	    	                	startService(intent);
						    }
						    
						    getEventName();
	                        getActivityTitleForAnalytics();
				        } else {
				        	Toast.makeText(this, 
			    		        R.string.error_unable_to_start_audio_service,
			    		        Toast.LENGTH_LONG).show();
				        }
    				}
    			}
            }
            break;
        case MENU_CANCEL_DOWNLOAD:
        	// A download is cancelled only through a bound cache service.
        	if (playlist != null && cacheService != null) {
            	item = playlist.getItem(songId);
    			if (item != null) {
        	    	cacheService.cancelDownload(item.uri);
    			}
            }
            break;
        case MENU_TRACK_INFO:
        	if (playlist != null) {
            	item = playlist.getItem(songId);
    			if (item != null) {
    				// pendingTrack must be set before showDialog(3), because preparing that dialog
    				// starts the fetch for it.
    				pendingTrack = item;
    				showDialog(3);
    			}
        	}
        	break;
        case MENU_UNCACHE:
        	if (playlist != null) {
            	item = playlist.getItem(songId);
    			if (item != null) {
    				// With the cache service bound, the cached copy is deleted directly; otherwise
    				// a DELETE intent starts the service to do it.
    				if (cacheService == null) {
    					intent = new Intent("com.mivorio.dev378700.app441919.AudioCache.action.DELETE", null, 
    						getApplicationContext(), AudioCacheService.class);
    					intent.putExtra("com.mivorio.dev378700.app441919.extra.FROM_URI", item.uri);
    					startService(intent);
    				} else {
    					cacheService.deleteCache(item.uri);
    				}
    			}
            }
            break;
        // Both ids play the chosen row.
        case 14:
        case 15:
        	// play the selected track
        	playTrackAt(songId);
        	getEventName();
        	getActivityTitleForAnalytics();
        	break;
        default:
        	return super.onContextItemSelected(menuItem);
		}
		
		// Every group handled above reports the selection as consumed.
		return true;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.soundboard_list_options_menu, menu);
		// Share is always shown in the toolbar with its own icon, or removed when shareMenuVisible
		// is false.
		if (shareMenuVisible) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		// The refresh entry is kept, and remembered for the progress display, only for expandable
		// playlists; a progress request made before the menu existed is shown now.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressWhenReady) {
				showRefreshAction();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(menuInflater, menu, false);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled;
		switch (item.getItemId()) {
		// This screen has no current-track navigation; the item only shows a toast.
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
			break;
		case R.id.refresh:
			// The scroll position is saved before expansion replaces the list, so refreshAdapter
			// can restore it afterwards.
			saveScrollPosition();
			expandPlaylist();
			getEventName();
			getActivityTitleForAnalytics();
			handled = true;
			break;
		case R.id.repeat_mode_all:
			// Repeat choices from the menu apply only when a playlist exists; otherwise they are
			// reported as not handled and go to the superclass.
			if (playlist != null) {
				setRepeatMode(RepeatMode.ALL_TRACKS, null);
				handled = true;
				break;
			}
			handled = false;
			break;
		case R.id.repeat_mode_off:
			if (playlist != null) {
				setRepeatMode(RepeatMode.OFF, null);
				handled = true;
				break;
			}
			handled = false;
			break;
		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(RepeatMode.ONE_TRACK, null);
				handled = true;
				break;
			}
			handled = false;
			break;
		case R.id.share: {
			String message = "";
			// Share text prefers the service's now-playing text, unless it is the no_track
			// placeholder, and appends the uri for URL items. Without a current service track it
			// describes the playlist's current item. When both are empty it falls back to the app
			// name.
			if (audioService != null && audioService.hasCurrentTrack()) {
				String nowPlaying = audioService.getNowPlayingText();
				if (nowPlaying != null && nowPlaying.length() > 0
						&& !nowPlaying.equals(getString(R.string.no_track))) {
					message = getString(R.string.listening_to, nowPlaying);
				}
				AudioItem currentItem = audioService.getCurrentItem();
				if (currentItem != null && currentItem.isUrl()) {
					if (message.length() > 0) {
						message = message + " ";
					}
					message = message + currentItem.uri;
				}
			} else if (playlist != null && playlist.getCurrentIndex() != -1) {
				message = describeTrack(playlist.getCurrentItem());
			}
			String text = message.length() == 0
					? getString(R.string.listening_to, ThemeHelper.getAppName(this, themeIndex)) : message;
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, text);
			startActivity(intent);
			handled = true;
			break;
		}
		// The shuffle menu items report not handled, so the superclass receives them.
		case R.id.shuffle_mode_off: {
			ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
			handled = false;
			break;
		}
		case R.id.shuffle_mode_on: {
			ShuffleMode shuffleMode = ShuffleMode.SHUFFLE;
			handled = false;
			break;
		}
		case R.id.stop:
			if (audioService != null) {
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
			handled = true;
			break;
		default:
			handled = false;
			break;
		}
		// Anything not handled here goes to the superclass.
		return handled || super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Checks the repeat submenu entry matching getRepeatMode; modes other than ONE_TRACK and
		// ALL_TRACKS check the off entry.
		MenuItem item = menu.findItem(R.id.repeat_mode);
		if (item != null) {
			SubMenu subMenu = item.getSubMenu();
			if (subMenu != null) {
				RepeatMode repeatMode = getRepeatMode();
				int checkedId = R.id.repeat_mode_off;
				switch (repeatMode) {
				case ONE_TRACK:
					checkedId = R.id.repeat_mode_single;
					break;
				case ALL_TRACKS:
					checkedId = R.id.repeat_mode_all;
					break;
				default:
					break;
				}
				MenuItem checkedItem = subMenu.findItem(checkedId);
				if (checkedItem != null) {
					checkedItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

}
