/*
 * Activity for a soundboard playlist built from resource arrays. It lists the tracks in a
 * RecyclerView, drives playback through a bound AudioService and offers per-track actions: play,
 * cache download, share, track info, and setting a track as ringtone, notification or alarm sound.
 * The playlist is either built straight from the resources or, when expandable, obtained from the
 * Audio56135_PlaylistManager service, whose LOAD, EXPAND and SAVE results come back as local
 * broadcasts and are reconciled with the service's playlist. onStart binds the playback service
 * and registers three receivers, and onStop saves, unbinds and unregisters them. Track info uses
 * managed dialogs: the progress dialog starts a background lookup in onPrepareDialog, and listener
 * classes fill the trackInfo fields before the info dialog is shown.
 */
package com.mivorio.dev378700.app441919;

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

import java.io.File;
import java.io.IOException;

public class Audio56135 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
	/**
	 * Name of the JSON file the playlist manager service works on; every LOAD, SAVE and EXPAND
	 * request sends it, and so does the load intent built for download-then-play.
	 */
	private static final String PLAYLIST_JSON_FILENAME = "Audio56135_playlist.json";
	/**
	 * Identifier set on both playlists this activity builds: the one built directly in onCreate
	 * and the seed sent with an expand request.
	 */
	private static final String PLAYLIST_ID = "Audio56135/playlist_12";
	/**
	 * Platform line separator used to join the lines of the track info title and the stream
	 * statistics text.
	 */
	private static final String LINE_SEPARATOR = System.getProperty("line.separator");

	private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * Handles playback broadcasts from the audio service; it is registered in onStart and removed
	 * in onStop. Every action is ignored unless the service holds the same playlist this screen
	 * shows, so broadcasts about another list's playback leave this list alone.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();

			if (!isPlayingThisPlaylist()) {
				return;
			}

			if ("com.mivorio.dev378700.app441919.broadcast.STATE_CHANGED".equals(action)) {
				final String state = intent.getStringExtra("com.mivorio.dev378700.app441919.extra.STATE");
				final int playerType = intent.getIntExtra("com.mivorio.dev378700.app441919.extra.PLAYER_TYPE", 0);

				// A state change can alter how any row looks, so the whole list is rebound rather
				// than a single row.
				final RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}

				return;
			}

			if ("com.mivorio.dev378700.app441919.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					final int seekPosition = intent.getIntExtra("com.mivorio.dev378700.app441919.extra.SEEK_POSITION", 0);
					// The max is re-read from the service on each update so the bar follows the
					// current track's duration, and the same position is shown as text through
					// formatTime.
					seekBar.setMax(audioService.getDuration());
					seekBar.setProgress(seekPosition);
					setTimeText(formatTime(seekPosition));
				}
				else {
					showIndicators();
				}

				return;
			}

			if ("com.mivorio.dev378700.app441919.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				updateNowPlaying();
				return;
			}

			if ("com.mivorio.dev378700.app441919.broadcast.TRACK_CHANGED".equals(action)) {
				return;
			}

			// Only a non-null error message replaces the status text; an ERROR broadcast without
			// one leaves the status as it was.
			if ("com.mivorio.dev378700.app441919.broadcast.ERROR".equals(action)) {
				final String errorText = intent.getStringExtra("com.mivorio.dev378700.app441919.extra.ERROR_MESSAGE");
				if (errorText != null) {
					setStatusText(errorText);
				}
			}
		}
	}

	/**
	 * Any broadcast from the cache service just refreshes the indicators; the intent's action is
	 * not inspected.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			updateIndicators();
		}
	}

	private SetRingtoneReceiver setRingtoneReceiver;
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();

			if ("com.mivorio.dev378700.app441919.SetRingtoneService.RINGTONE_SET".equals(action)) {
			}
			else if ("com.mivorio.dev378700.app441919.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	private PlaylistManagerReceiver playlistManagerReceiver;
	/**
	 * Handles results from the playlist manager service, the other side of loadPlaylist,
	 * startPlaylistExpand and savePlaylist. The manager hands the playlist over through its static
	 * getCurrentPlaylist, not in the intent.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();

			if ("com.mivorio.dev378700.app441919.Audio56135.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before playlist is replaced because isSamePlaylist compares against the
				// current field. It is also true when the service has no playlist at all, so an
				// idle service takes up the loaded list.
				final boolean playingThisList = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
				// Both modes are read before the swap and copied onto the new object, so the modes
				// in effect before loading carry over.
				final Playlist.RepeatMode repeatMode = getRepeatMode();
				final Playlist.ShuffleMode shuffleMode = getShuffleMode();

				final Playlist loadedPlaylist = Audio56135_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					// Runs before refreshList so the new object already holds the service's
					// current index and playback state when rows are drawn from it; it does
					// nothing without a connected service.
					applyPlaylistToService(playlist);

					refreshList();

					// A freshly loaded list is written back through the manager. The EXPANDED
					// branch skips this because the expand request asks the manager to save after
					// expanding.
					savePlaylist();

					if (playingThisList) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 1;
					}

					showControls();
					showIndicators();
					updateIndicators();
				}

				return;
			}

			if ("com.mivorio.dev378700.app441919.Audio56135.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No usable saved playlist was loaded, so the list is rebuilt by an expand
				// request; its result arrives later as PLAYLIST_EXPANDED or ERROR.
				startPlaylistExpand();
				return;
			}

			if ("com.mivorio.dev378700.app441919.Audio56135.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				final boolean playingThisList = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
				final Playlist.RepeatMode repeatMode = getRepeatMode();
				final Playlist.ShuffleMode shuffleMode = getShuffleMode();

				final Playlist expandedPlaylist = Audio56135_PlaylistManager.getCurrentPlaylist();
				if (expandedPlaylist != null) {
					playlist = expandedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					applyPlaylistToService(playlist);

					refreshList();

					if (playingThisList) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 1;
					}

					updateIndicators();
				}

				// The refresh spinner started by startPlaylistExpand stops whether or not an
				// expanded playlist was available.
				hideRefreshAction();

				return;
			}

			if ("com.mivorio.dev378700.app441919.Audio56135.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			}
			else if ("com.mivorio.dev378700.app441919.Audio56135.PlaylistManager.broadcast.ERROR".equals(action)) {
				final String statusString = intent.getStringExtra("com.mivorio.dev378700.app441919.PlaylistManager.extra.STATUS");
				if (statusString != null) {
					final PlaylistStatus status = PlaylistStatus.valueOf(statusString);
					// Only ERROR_EXPANDING is acted on here: it stops the refresh spinner an
					// expand request started. Other error statuses leave the screen unchanged.
					switch (status) {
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

	/**
	 * Keys for the values onSaveInstanceState writes and onCreate reads back, so the track info
	 * dialog state, the refresh spinner and the status text survive recreation.
	 */
	private static final String SAVED_STATE_BOOL_SHOWINGTRACKINFO = "ShowingTrackInfo";
	private static final String SAVED_STATE_BOOL_START_PROGRESS_ACTION = "StartProgressWhenActionReady";
	private static final String SAVED_STATE_BOOL_NEED_REFRESH = "NeedRefreshAction";
	private static final String SAVED_STATE_STRING_STATUS_TEXT = "StatusText";
	private static final String SAVED_STATE_PARCELABLE_AUDIO_ITEM = "GettingTrackInfo";
	/**
	 * Holds the value StreamInfoListener.onError stores after a failed stream lookup; hasNewHtml
	 * skips a new lookup when an item's uri equals it. Being volatile, a write from another thread
	 * is visible here.
	 */
	volatile String lastBadHtml;
	private static final String SAVED_STATE_STRING_LAST_BAD_HTML = "LastBad7Html";

	/**
	 * Vertical scroll of the track info dialog. onSaveInstanceState captures it, onPrepareDialog
	 * reapplies it with a posted scrollTo, and it is reset to 0 whenever new info is shown.
	 */
	int trackInfoScrollY;

	/**
	 * Item whose info the progress dialog is fetching. It is set before
	 * showDialog(DIALOG_PROGRESS) and cleared when a result, an error or a cancel ends the lookup.
	 * It is also saved in the state bundle, and its presence on restore makes onCreate pass a max
	 * age of 0 to loadPlaylist.
	 */
	AudioItem pendingTrackItem;

	/**
	 * Running lookup task, kept so that cancelling the progress dialog or destroying the activity
	 * can cancel it.
	 */
	TrackInfoTask infoTaskRunning;
	private static final String SAVED_STATE_STRING_TRACKINFO_TITLE = "TrackInfoTitle";
	private static final String SAVED_STATE_STRING_TRACKINFO_ALBUM = "TrackInfoAlbum";
	private static final String SAVED_STATE_STRING_TRACKINFO_ARTIST = "TrackInfoArtist";
	private static final String SAVED_STATE_STRING_TRACKINFO_YEAR = "TrackInfoYear";
	private static final String SAVED_STATE_STRING_TRACKINFO_SHOUTCAST = "TrackInfoShoutcast";
	private static final String SAVED_STATE_STRING_TRACKINFO_DESCRIPTION = "TrackInfoDescription";
	private static final String SAVED_STATE_INT_TRACKINFO_SCROLL_Y = "TrackInfoScrollY";
	/**
	 * Text shown in the track info dialog. onTrackInfoLoaded, TagInfoListener or
	 * AssetErrorRunnable fill these fields and onPrepareDialog reads them; a null or empty value
	 * hides that section.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	private static final String SAVED_STATE_BOOL_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
	/**
	 * True when the track resources need the playlist manager to expand them. The playlist is then
	 * loaded and expanded through the manager service and saved on stop; otherwise onCreate builds
	 * it directly.
	 */
	private boolean playlistExpandable;
	/**
	 * Requests playing track 0 once both the playlist and the service are ready. It is true only
	 * on a fresh launch that does not come from a notification, and is cleared once an autoplay
	 * attempt runs.
	 */
	private boolean autoPlayOnStart;
	/**
	 * True from onRetainCustomNonConfigurationInstance until the next onPause. While set,
	 * onDestroy and onUserLeaveHint do not stop playback, because the activity is only being
	 * recreated for a configuration change.
	 */
	private boolean retainedForConfigChange;
	/**
	 * Refresh menu item whose action view serves as a progress spinner. It is null before
	 * onCreateOptionsMenu runs and when the refresh action is removed.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Set when a spinner was requested before refreshMenuItem existed; onCreateOptionsMenu replays
	 * it, and the flag is saved across recreation.
	 */
	private boolean progressPending;
	/**
	 * Whether the options menu keeps the refresh action; onCreate sets it for expandable
	 * playlists.
	 */
	private boolean needRefreshAction;
	boolean showingTrackInfo;
	/**
	 * Playlist the list shows. Manager broadcasts replace it, and when the service already holds
	 * the same list it is replaced by the service's own object so both share one cursor.
	 */
	private Playlist playlist;
	private PlaylistLoadTask playlistLoadTask;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView trackTitleView;
	private int toolbarColor;
	private String statusText;
	/**
	 * -1 means not yet resolved; onCreate fills it from the theme, and the share fallback passes
	 * it when looking up the app name.
	 */
	int accentColor = -1;

	/**
	 * Ringtone request waiting on a permission: the request code (1 ringtone, 2 notification, 3
	 * alarm) and the track index. Both return to -1 once the request completes, is refused or is
	 * cancelled.
	 */
	private int pendingRequestCode = -1;
	private int pendingTrackIndex = -1;

	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * One Toast reused by setRepeatMode, so repeated taps update a single message instead of
	 * queueing new ones.
	 */
	private Toast toast = null;

	private int mainFlags = -536870913;
	private int secondaryFlags = -536870913;

	/**
	 * serviceBound is true while connected; bindRequested keeps onStart from binding again while a
	 * bind is still pending. onStop resets both after unbinding.
	 */
	private boolean serviceBound = false;
	private boolean bindRequested = false;
	private AudioService audioService;
	/**
	 * Connection to the playback service. On connect it reconciles playlists. If the service holds
	 * a non-empty copy of this playlist, the activity adopts the service's object. If the service
	 * holds nothing, the activity's playlist is pushed to it. A different non-empty playlist on
	 * the service is left alone. Pending autoplay runs afterwards.
	 */
	private ServiceConnection playbackConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
			serviceBound = true;
			showIndicators();

			if (playlist != null && audioService != null) {
				final Playlist oldPlaylist = audioService.getPlaylist();

				if (oldPlaylist != null && oldPlaylist.size() != 0) {
					if (playlist.isSamePlaylist(oldPlaylist)) {
						// Adopting the service's object keeps the current index and playback state
						// in one place; the adapter is pointed at the same object.
						playlist = oldPlaylist;

						audioService.playerType = 1;
						audioService.setAutoPlay(false);
						updateIndicators();

						final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(oldPlaylist);
						}
					}
				}
				else {
					audioService.setPlaylist(playlist);
					audioService.playerType = 1;
					audioService.setAutoPlay(false);
				}

				updateIndicators();

				// An explicit track from the launch intent takes priority over autoplay-on-start,
				// and both flags are cleared so refreshList does not start playback again.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);

					autoPlayTrack = -1;
					autoPlayOnStart = false;
					return;
				}

				if (autoPlayOnStart) {
					playTrack(0);

					autoPlayOnStart = false;
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			serviceBound = false;
		}
	};

	private boolean audioCacheBound;
	private AudioCacheService audioCacheService;
	/**
	 * On connect it selects the shared cache file before merging this activity's own cache file
	 * into it, then refreshes the indicators.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
			audioCacheBound = true;
			audioCacheService.selectFile("audio_cache.dat");
			audioCacheService.mergeAndDelete("Audio56135_cache.dat");
			updateIndicators();
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			audioCacheBound = false;
			playlistLoadTask = null;
			updateIndicators();
		}
	};

	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;
	private boolean shareActionEnabled = true;

	private boolean timeBlinkVisible = false;
	/**
	 * Each run flips the current-time view between visible and invisible; it does nothing until
	 * the view has been looked up.
	 */
	private BlinkHelper timeBlinkTask = new BlinkHelper(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(timeBlinkVisible ? View.VISIBLE : View.INVISIBLE);
				timeBlinkVisible = !timeBlinkVisible;
			}
		}
	});

	private final Handler handler = new Handler();
	/**
	 * Reads the position from the service and shows it on the seek bar and as text, with 0:00
	 * shown for a position of -1. Without a seek bar it falls back to showIndicators.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService == null) {
				return;
			}

			if (seekBar != null) {
				final int position = audioService.getPosition();
				if (position != -1) {
					seekBar.setProgress(position);
					setTimeText(formatTime(position));
				}
				else {
					seekBar.setProgress(position);
					setTimeText("0:00");
				}

				if (audioService.isPlaying()) {
					// Reposts itself one second later only while playing, so the loop ends on
					// pause or stop and has to be posted again to restart.
					seekBar.postDelayed(progressUpdater, 1000);
				}

				return;
			}

			showIndicators();
		}
	};

	private static final String SAVED_STATE_INT_AUTO_PLAY_TRACK = "AutoPlayTrack";
	private int autoPlayTrack = -1;

	private static boolean ready = true;

	@Override
	public void onClick(View view) {
		if (view == null) {
			return;
		}

		final int viewId = view.getId();
		// Play first hands this activity's playlist to the service so the service plays this list.
		// It then sends the play action with the playlist's current index, or 0 without a
		// playlist.
		if (viewId == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 1;

				final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

				final int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
				intent.putExtra("com.mivorio.dev378700.app441919.extra.TRACK_INDEX", trackIndex);
				intent.putExtra("com.mivorio.dev378700.app441919.extra.PLAYER_TYPE", 1);

				startService(intent);

				// Analytics values are computed but not reported.
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
			}
		}
		else if (viewId == R.id.pause) {
			if (audioService != null) {
				startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
			}
		}
		else if (viewId == R.id.stop) {
			if (audioService != null) {
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
		}
		else if (viewId == R.id.prev) {
			// When the service is playing this list it moves to the other track itself. Otherwise
			// only the local cursor moves and the rows are redrawn; nothing starts playing.
			if (isPlayingThisPlaylist()) {
				startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
			}
			else if (playlist != null) {
				playlist.previous();

				final RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else if (viewId == R.id.next) {
			if (isPlayingThisPlaylist()) {
				startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
			}
			else if (playlist != null) {
				playlist.next(Playlist.Advance.MANUAL);

				final RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else if (viewId == R.id.indicator_shuffle) {
			final Playlist.ShuffleMode currentMode = getShuffleMode();
			Playlist.ShuffleMode newMode;
			String message;
			if (currentMode == Playlist.ShuffleMode.SEQUENTIAL) {
				newMode = Playlist.ShuffleMode.SHUFFLE;
				message = getString(R.string.audio_shuffle_is_on);
			}
			else {
				newMode = Playlist.ShuffleMode.SEQUENTIAL;
				message = getString(R.string.audio_shuffle_is_off);
			}
		}
		else if (viewId == R.id.indicator_repeat) {
			// Each tap cycles the repeat mode from OFF to ONE_TRACK to ALL_TRACKS and back to OFF,
			// with a toast naming the new mode.
			final Playlist.RepeatMode currentMode = getRepeatMode();
			switch (currentMode) {
				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;

				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;

				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
			}
		}
	}

	/**
	 * Resolves the repeat mode from the saved preference first. The playlist, the service and
	 * finally OFF are used in that order only when the preference lookup yields null.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode mode = loadRepeatModePref();
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.repeatMode;
			}
			else if (audioService != null) {
				mode = audioService.getRepeatMode();
			}
			else {
				mode = Playlist.RepeatMode.OFF;
			}
		}

		return mode;
	}

	/**
	 * Same lookup order as getRepeatMode: preference, playlist, service, then SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode shuffleMode = loadShuffleModePref();
		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			}
			else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			}
			else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		return shuffleMode;
	}

	/**
	 * Reads REPEAT_MODE from the preferences file that setRepeatMode writes; with no stored value
	 * it yields OFF.
	 */
	private Playlist.RepeatMode loadRepeatModePref() {
		Playlist.RepeatMode mode = null;

		final SharedPreferences prefs = getSharedPreferences("com.mivorio.dev378700.app441919.SoundBoardActivity", Context.MODE_PRIVATE);
		if (prefs != null) {
			mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}

		return mode;
	}

	private Playlist.ShuffleMode loadShuffleModePref() {
		return Playlist.ShuffleMode.SEQUENTIAL;
	}

	/**
	 * Asks the playlist manager service to expand this activity's track resources. Before the
	 * service starts, a seed playlist carrying the id, modes and owner class is set as the
	 * manager's current playlist; the resource array ids travel in the intent. The result returns
	 * as PLAYLIST_EXPANDED or ERROR, and the spinner started here stops in those handlers.
	 */
	private void startPlaylistExpand() {
		final Intent intent = new Intent("com.mivorio.dev378700.app441919.Audio56135.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio56135_PlaylistManager.class);

		final Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
		builder.id = PLAYLIST_ID;
		builder.origin = Playlist.Origin.MANUAL;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.ownerClass = getClass().getName();

		Audio56135_PlaylistManager.setCurrentPlaylist(builder.build());

		intent.putExtra("com.mivorio.dev378700.app441919.PlaylistManager.extra.FILES_RES_ID", R.array.Audio56135_track_files);
		intent.putExtra("com.mivorio.dev378700.app441919.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio56135_track_titles);
		intent.putExtra("com.mivorio.dev378700.app441919.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio56135_track_descriptions);
		intent.putExtra("com.mivorio.dev378700.app441919.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio56135_track_types);
		intent.putExtra("com.mivorio.dev378700.app441919.PlaylistManager.extra.FILENAME", PLAYLIST_JSON_FILENAME);
		// Makes the manager save the result itself, which is why the EXPANDED handler does not
		// call savePlaylist.
		intent.putExtra("com.mivorio.dev378700.app441919.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(intent);

		showRefreshAction();
	}

	private View trackInfoView;
	/**
	 * Managed dialog ids passed to showDialog, removeDialog, onCreateDialog and onPrepareDialog.
	 */
	static final int DIALOG_PROGRESS = 3;
	static final int DIALOG_TRACKINFO = 2;

	/**
	 * Fills the track info fields from an item and optional stream info. Album, artist and year
	 * are left empty here, and the description comes from the item. With no stream info (null or
	 * the same object as ShoutcastInfo.empty()), only the item title is used.
	 */
	private void onTrackInfoLoaded(AudioItem item, ShoutcastInfo shoutcastInfo) {
		String title, album = "", artist = "", year = "", shoutcast = "";

		if (shoutcastInfo == null || shoutcastInfo == ShoutcastInfo.empty()) {
			title = item.title;
		}
		else {
			// A non-empty song title is added after a blank line: item "Radio" and song "Tune"
			// give "Radio", an empty line, then "Tune".
			title = shoutcastInfo.getSongTitle().length() > 0 ? item.title + LINE_SEPARATOR + LINE_SEPARATOR + shoutcastInfo.getSongTitle() : item.title;
			// A non-zero status selects the online text and zero the offline text; the listener,
			// peak, max and bitrate lines follow, one per line.
			final String statusText = getString(shoutcastInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
			shoutcast = statusText
					+ LINE_SEPARATOR
					+ getString(R.string.metadata_current_listeners, shoutcastInfo.currentListeners, shoutcastInfo.uniqueListeners)
					+ LINE_SEPARATOR
					+ getString(R.string.metadata_peak_listeners, shoutcastInfo.peakListeners)
					+ LINE_SEPARATOR
					+ getString(R.string.metadata_max_listeners, shoutcastInfo.maxListeners)
					+ LINE_SEPARATOR
					+ getString(R.string.metadata_bitrate, shoutcastInfo.bitrate);
		}
		String description = item.description;

		trackInfoTitle = title;
		trackInfoAlbum = album;
		trackInfoArtist = artist;
		trackInfoYear = year;
		trackInfoShoutcast = shoutcast;
		trackInfoDescription = description;
	}

	/**
	 * Builds the share text for an item. A non-empty title gets the non-empty album, artist and
	 * year in parentheses, comma-separated in that order: title "Song", album "Live", no artist
	 * and year "1999" give "Song (Live, 1999)". A url item then has a space and its uri appended.
	 * Without a title the uri alone is used. The result is always wrapped in the listening_to
	 * string.
	 */
	private String formatNowPlaying(AudioItem item) {
		String text = "";

		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				final String album = item.album;
				final String artist = item.artist;
				final String track = item.year;

				final boolean hasAlbum = album != null && album.length() > 0;
				final boolean hasArtist = artist != null && artist.length() > 0;
				final boolean hasTrack = track != null && track.length() > 0;

				if (hasAlbum || hasArtist || hasTrack) {
					title = title + " (";

					if (hasAlbum) {
						title = title + album;
						if (hasArtist) {
							title = title + ", " + artist;
						}
						if (hasTrack) {
							title = title + ", " + track;
						}
					}
					else if (hasArtist) {
						title = title + artist;
						if (hasTrack) {
							title = title + ", " + track;
						}
					}
					else if (hasTrack) {
						title = title + track;
					}

					title = title + ")";
				}

				text = item.isUrl() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
			}
			else {
				final String path = item.uri;
				if (path != null && path.length() > 0) {
					text = item.uri;
				}
			}
		}

		return getString(R.string.listening_to, text);
	}

	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * Storage-permission step of setting a tone. It stores the request, then checks
	 * write-external-storage permission. If the permission is missing, the request continues in
	 * onRequestPermissionsResult, with an explanation dialog first when the platform says a
	 * rationale should be shown. If it is held, codes 1, 2 and 3 map to ringtone, notification and
	 * alarm, and the pending values are cleared at once.
	 */
	private void requestPermissionAndSetAs(final int requestCode, int trackIndex) {
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;

		if (android.support.v4.content.ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								// Runs when the user accepts the explanation. The stored code
								// becomes the permission request code so
								// onRequestPermissionsResult can map the answer back to a tone
								// type.
								ActivityCompat.requestPermissions(Audio56135.this, new String[]{ android.Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRequestCode);
								break;

							// The negative button also ends up here, because showConfirmDialog
							// gives both buttons the same listener; anything other than OK drops
							// the pending request.
							default:
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
					}
				});
			}
			else {
				ActivityCompat.requestPermissions(this, new String[]{ android.Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
			}
			return;
		}

		switch (requestCode) {
			case 1:
				setAsRingtoneType(trackIndex, RingtoneManager.TYPE_RINGTONE);
				break;

			case 2:
				setAsRingtoneType(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;

			case 3:
				setAsRingtoneType(trackIndex, RingtoneManager.TYPE_ALARM);
				break;
		}

		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * Both buttons share okListener, so callers tell them apart by the which argument; a back
	 * press or outside touch goes to cancelListener instead.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener okListener, DialogInterface.OnCancelListener cancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, okListener).setNegativeButton(android.R.string.cancel, okListener).setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * True for a non-null url that differs from lastBadHtml. onPrepareDialog uses it to choose
	 * between starting a stream lookup and showing empty stream info.
	 */
	private boolean hasNewHtml(String url) {
		return url != null && !url.equals(lastBadHtml);
	}

	/**
	 * True only when the cache service is bound and the path it gives for this name exists on
	 * disk; a null or empty name counts as missing.
	 */
	private boolean hasFile(String path) {
		return audioCacheService != null && path != null && path.length() > 0 && new File(audioCacheService.getFilePath(path)).exists();
	}

	private static String formatTime(int position) {
		return TimeFormatter.format(position);
	}

	private static String getAnalyticsEventName() {
		return "Soundboard".toLowerCase() + "_event";
	}

	/**
	 * Final step of setting a tone. It checks external storage, the playlist, the index, that the
	 * item is not a live stream and, for the ringtone type only, that the device has telephony.
	 * The first failed check shows a toast and stops. SetRingtoneService then does the work and
	 * reports back by broadcast.
	 */
	private void setAsRingtoneType(int trackIndex, int ringtoneType) {
		if (!isExternalStorageMounted()) {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
			return;
		}

		if (playlist == null) {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}

		// An out-of-range index yields null and the could-not-get-item toast instead of an
		// exception.
		AudioItem item = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
		if (item == null) {
			Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			return;
		}

		if (item.type.isLiveStream()) {
			Toast.makeText(this, getString(R.string.unable_to_set_live_stream, ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
			return;
		}

		if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
			Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
			return;
		}

		final Intent intent = new Intent(this, SetRingtoneService.class);
		intent.putExtra("com.mivorio.dev378700.app441919.SetRingtoneService.AUDIO_ITEM", item);
		intent.putExtra("com.mivorio.dev378700.app441919.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
		intent.putExtra("com.mivorio.dev378700.app441919.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
		startService(intent);
	}

	/**
	 * Names only the three RingtoneManager types used here; any other value throws
	 * IllegalArgumentException, so callers must pass one of them.
	 */
	private String ringtoneTypeName(int type) {
		switch (type) {
			case RingtoneManager.TYPE_ALARM:
				return getString(R.string.alarm_sound);

			case RingtoneManager.TYPE_NOTIFICATION:
				return getString(R.string.notification_sound);

			case RingtoneManager.TYPE_RINGTONE:
				return getString(R.string.ringtone);

			default:
				break;
		}

		throw new IllegalArgumentException("Invalid type: " + type);
	}

	/**
	 * Also keeps the text in statusText for the saved state. The view is looked up lazily and
	 * found again after onStop or playTrack clear the cached reference.
	 */
	private void setStatusText(String text) {
		statusText = text;

		if (trackTitleView == null) {
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}

		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}

	private void setTimeText(String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}

		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	/**
	 * Applies a repeat mode to the service and the playlist when each is present, and persists it
	 * under REPEAT_MODE, which getRepeatMode reads first. The toast appears only for a non-empty
	 * message, so menu selections, which pass null, change the mode silently.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}

		if (playlist != null) {
			playlist.repeatMode = mode;
		}

		final SharedPreferences prefs = getSharedPreferences("com.mivorio.dev378700.app441919.SoundBoardActivity", Context.MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(Audio56135.this, "", Toast.LENGTH_SHORT);
			}

			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	// The following checks do nothing and always report false.
	private static boolean showControls() {
		return false;
	}

	private static boolean showIndicators() {
		return false;
	}

	private static boolean updateIndicators() {
		return false;
	}

	private static boolean updateNowPlaying() {
		return false;
	}

	/**
	 * Hands a new playlist object to the service while keeping the service's place in it. If the
	 * service's list does not match the activity's playlist field and is a different list, the
	 * method returns and the service is left untouched. If it is the same list, the new object's
	 * index is aligned with what the service is playing. The service's playback state is copied
	 * over before setPlaylist.
	 */
	private void applyPlaylistToService(Playlist newPlaylist) {
		if (audioService == null || newPlaylist == null) {
			return;
		}

		final Playlist currentPlaylist = audioService.getPlaylist();
		if (currentPlaylist != null) {
			Playlist.ensureInitialized();

			if (!currentPlaylist.matches(playlist)) {
				if (!currentPlaylist.isSamePlaylist(newPlaylist)) {
					return;
				}

				int playlistTrackIndex = currentPlaylist.getCurrentIndex();
				// The service's cursor is used only if the item at that index is the service's
				// current item. Otherwise the current item is searched in the new list by item,
				// then by uri, with -1 meaning not found. For example, a service at index 3 that
				// is playing an item now at index 5 of the new list gives 5.
				if (playlistTrackIndex == -1 || !AudioItem.areSame(currentPlaylist.getItem(playlistTrackIndex), audioService.getCurrentItem())) {
					final AudioItem audioItem = audioService.getCurrentItem();
					if (audioItem != null) {
						playlistTrackIndex = newPlaylist.indexOf(audioItem);
						if (playlistTrackIndex == -1) {
							playlistTrackIndex = newPlaylist.indexOfUri(audioItem.uri);
						}
					}
					else {
						playlistTrackIndex = -1;
					}
				}

				// An index that is not valid leaves the new list's own current index unchanged.
				if (newPlaylist.isValidIndex(playlistTrackIndex)) {
					newPlaylist.setCurrentIndex(playlistTrackIndex);
				}
			}

			newPlaylist.playbackState = audioService.getPlaybackState();
		}

		audioService.setPlaylist(newPlaylist);
		audioService.playerType = 1;
	}

	/**
	 * Binds the playlist to the list, creating the adapter on first use, and restores the saved
	 * scroll. It then runs pending autoplay. An explicit track wins over autoplay-on-start, and
	 * playback starts only if the service is stopped or is paused on another playlist, so a paused
	 * track of this list is not restarted. The attempted flag is cleared either way.
	 */
	private void refreshList() {
		if (recyclerView == null) {
			return;
		}

		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio56135));
		}
		else {
			final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		restoreScrollPosition();

		if (playlist == null || audioService == null) {
			return;
		}

		if (autoPlayTrack >= 0) {
			final Playlist currentPlaylist = audioService.getPlaylist();
			final boolean isCurrentPlaylist = playlist.isSamePlaylist(currentPlaylist);
			if (audioService.isStopped() || (audioService.isPaused() && !isCurrentPlaylist)) {
				playTrack(autoPlayTrack);
			}

			autoPlayTrack = -1;
		}
		else if (autoPlayOnStart) {
			final Playlist currentPlaylist = audioService.getPlaylist();
			final boolean isCurrentPlaylist = playlist.isSamePlaylist(currentPlaylist);
			if (audioService.isStopped() || (audioService.isPaused() && !isCurrentPlaylist)) {
				playTrack(0);
			}
		}
		else {
			return;
		}

		autoPlayOnStart = false;
	}

	/**
	 * Scrolls back to the first visible row saved by saveScrollPosition, defaulting to row 0.
	 */
	private void restoreScrollPosition() {
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			int listItemIndex = prefs.getInt("listIndex", 0);

			if (layoutManager != null) {
				layoutManager.scrollToPosition(listItemIndex);
			}
		}
	}

	private void saveScrollPosition() {
		if (layoutManager == null) {
			return;
		}

		// NO_POSITION, as with an empty list, is stored as 0.
		int listItemIndex = layoutManager.findFirstCompletelyVisibleItemPosition();

		listItemIndex = listItemIndex == RecyclerView.NO_POSITION ? 0 : listItemIndex;

		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();

			if (editor != null) {
				editor.putInt("listIndex", listItemIndex);
				editor.commit();
			}
		}
	}

	/**
	 * Moves the playlist cursor. Then, if the adapter has an item at that position and the service
	 * is connected, it gives the service this playlist and sends play for that index.
	 * trackTitleView is cleared so the next status update finds the view again. If the connection
	 * was lost while audioService is still set, the play intent is also used to rebind.
	 */
	private void playTrack(int track) {
		if (playlist != null) {
			playlist.setCurrentIndex(track);
		}

		final PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		final AudioItem item = adapter != null ? (AudioItem) adapter.getItem(track) : null;
		if (item == null || audioService == null) {
			return;
		}

		audioService.setPlaylist(playlist);
		audioService.playerType = 1;
		audioService.setAutoPlay(false);

		final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
		intent.putExtra("com.mivorio.dev378700.app441919.extra.TRACK_INDEX", track);
		startService(intent);

		trackTitleView = null;

		if (!serviceBound) {
			bindRequested = true;
			bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
		}
	}

	/**
	 * True only when the service and the playlist both exist and the service holds the same
	 * playlist; the broadcast receiver and prev/next depend on it.
	 */
	private boolean isPlayingThisPlaylist() {
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * Before Android M no runtime grant exists for this, so the check passes there.
	 */
	private boolean canWriteSettings() {
		return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(this);
	}

	/**
	 * Write-settings step, used when the app may not yet write system settings. It stores the
	 * request, asks the user, and on OK opens the system write-settings screen for this package;
	 * onActivityResult continues with requestPermissionAndSetAs.
	 */
	private void requestWriteSettingsAndSetAs(int requestCode, int trackIndex) {
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;

		showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						final Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.mivorio.dev378700.app441919"));
						startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
						break;

					default:
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
						break;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		});
	}

	/**
	 * Request code for the write-settings screen, kept apart from codes 1, 2 and 3 used for the
	 * storage permission.
	 */
	private static final int REQUEST_WRITE_SETTINGS = 50;
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// On return the ability to write settings is checked again. If it was granted and a
		// request is still pending, the flow moves on to the storage-permission step; otherwise
		// the pending request is dropped.
		if (requestCode == REQUEST_WRITE_SETTINGS) {
			if (canWriteSettings()) {
				if(pendingRequestCode != -1 && pendingTrackIndex != -1) {
					requestPermissionAndSetAs(pendingRequestCode, pendingTrackIndex);
				}
			}
			else {
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	private static final int WRITE_EXTERNAL_STORAGE_PERMISSION_REQUEST_SET_RINGTONE = 1;
	private static final int WRITE_EXTERNAL_STORAGE_PERMISSION_REQUEST_SET_NOTIFICATION = 2;
	private static final int WRITE_EXTERNAL_STORAGE_PERMISSION_REQUEST_SET_ALARM = 3;

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		// For codes 1 to 3 a granted answer sets the stored track as the matching tone type; other
		// codes go to the superclass.
		switch (requestCode) {
			case WRITE_EXTERNAL_STORAGE_PERMISSION_REQUEST_SET_RINGTONE: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtoneType(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
			} break;

			case WRITE_EXTERNAL_STORAGE_PERMISSION_REQUEST_SET_NOTIFICATION: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtoneType(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
			} break;

			case WRITE_EXTERNAL_STORAGE_PERMISSION_REQUEST_SET_ALARM: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtoneType(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
			} break;

			default: {
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			} break;
		}

		// Cleared after the switch so setAsRingtoneType above still sees the stored index; this
		// also runs for codes passed to the superclass.
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * A null telephony service counts as having telephony; only PHONE_TYPE_NONE means none.
	 * Without telephony the ringtone entry is hidden and setting a ringtone is refused.
	 */
	private boolean hasTelephony() {
		TelephonyManager telephony = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		return telephony == null || telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private LocalBroadcastManager localBroadcastManager;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Created before anything registers receivers; onStart and onStop use it.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio56135_activity_title);

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (accentColor == -1) {
			accentColor = ThemeHelper.getAccentColor(this);
		}

		// Records that a track info lookup was in progress when the state was saved; it affects
		// the playlist max age below.
		boolean pending = false;
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean(SAVED_STATE_BOOL_SHOWINGTRACKINFO);
			lastBadHtml = savedInstanceState.getString(SAVED_STATE_STRING_LAST_BAD_HTML);
			pendingTrackItem = (AudioItem) savedInstanceState.getParcelable(SAVED_STATE_PARCELABLE_AUDIO_ITEM);
			if (pendingTrackItem != null) {
				pending = true;
			}

			trackInfoTitle = savedInstanceState.getString(SAVED_STATE_STRING_TRACKINFO_TITLE);
			trackInfoAlbum = savedInstanceState.getString(SAVED_STATE_STRING_TRACKINFO_ALBUM);
			trackInfoArtist = savedInstanceState.getString(SAVED_STATE_STRING_TRACKINFO_ARTIST);
			trackInfoYear = savedInstanceState.getString(SAVED_STATE_STRING_TRACKINFO_YEAR);
			trackInfoShoutcast = savedInstanceState.getString(SAVED_STATE_STRING_TRACKINFO_SHOUTCAST);
			trackInfoDescription = savedInstanceState.getString(SAVED_STATE_STRING_TRACKINFO_DESCRIPTION);

			trackInfoScrollY = savedInstanceState.getInt(SAVED_STATE_INT_TRACKINFO_SCROLL_Y, 0);

			statusText = savedInstanceState.getString(SAVED_STATE_STRING_STATUS_TEXT);
			if (statusText != null) {
				setStatusText(statusText);
			}

			progressPending = savedInstanceState.getBoolean(SAVED_STATE_BOOL_START_PROGRESS_ACTION);
			needRefreshAction = savedInstanceState.getBoolean(SAVED_STATE_BOOL_NEED_REFRESH);
			playlistExpandable = savedInstanceState.getBoolean(SAVED_STATE_BOOL_PLAYLIST_IS_EXPANDABLE);
		}

		boolean fromNotification = false;
		final Intent intent = getIntent();
		if (intent != null) {
			// The auto-play track extra applies only on a fresh start; after recreation it is
			// ignored, so a rotation does not replay it.
			autoPlayTrack = savedInstanceState == null ? intent.getIntExtra(SAVED_STATE_INT_AUTO_PLAY_TRACK, -1) : -1;
			fromNotification = intent.getBooleanExtra("fromNotification", false);
		}

		// A fresh launch autoplays unless it came from a notification.
		autoPlayOnStart = savedInstanceState == null && !fromNotification;

		// When the manager is not already loading, this decides how the playlist is obtained.
		// While it is loading, the result will arrive as a broadcast and only the refresh state is
		// set here.
		if (!Audio56135_PlaylistManager.isLoading(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio56135_track_types, R.array.Audio56135_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;

				// Max age for the saved playlist: one day (1000*60*60*24 = 86,400,000 ms), or 0
				// when track info is showing or a lookup was pending.
				long maxAgeMillSecs = showingTrackInfo || pending ? 0 : 1000 * 60 * 60 * 24;
				loadPlaylist(maxAgeMillSecs);
			}
			else {
				// Non-expandable tracks are built straight from the four resource arrays with the
				// saved modes and shown at once.
				final Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
				builder.id = PLAYLIST_ID;
				final Playlist.PlaylistExpander trackBuilder = builder.addTracks(this, R.array.Audio56135_track_files, R.array.Audio56135_track_titles, R.array.Audio56135_track_descriptions, R.array.Audio56135_track_types);
				trackBuilder.origin = Playlist.Origin.MANUAL;
				trackBuilder.shuffleMode = getShuffleMode();
				trackBuilder.repeatMode = getRepeatMode();
				trackBuilder.ownerClass = getClass().getName();

				playlist = trackBuilder.build();

				refreshList();
			}
		}
		else {
			// After recreation these flags were restored from the bundle, so they are recomputed
			// only on a fresh start.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio56135_track_types, R.array.Audio56135_track_files);
				needRefreshAction = playlistExpandable;
			}

			if (Audio56135_PlaylistManager.isExpanding(this)) {
				showRefreshAction();
			}
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdHelper.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		// Set the initial rotation
		final WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
		final Display defaultDisplay = windowManager.getDefaultDisplay();
		if (defaultDisplay != null) {
			initialRotation = defaultDisplay.getRotation();
		}
	}

	/**
	 * -1 until onCreate reads the display; onPause stops playback only while the current rotation
	 * equals this value.
	 */
	private int initialRotation = -1;

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio56135_activity_title);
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
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		final MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.soundboard_list_options_menu, menu);

		if (shareActionEnabled) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else {
			menu.removeItem(R.id.share);
		}

		// The refresh item is kept only when needed. Its reference lets showRefreshAction start
		// the spinner, and a spinner requested before the menu existed starts here.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);

			if (progressPending) {
				showRefreshAction();
			}
		}
		else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public void onPause() {
		super.onPause();

		// Stops playback when the activity pauses while playing and the display is at the rotation
		// recorded in onCreate; a pause at any other rotation leaves it playing.
		if (audioService != null && audioService.isPlaying()) {
			WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
			Display defaultDisplay = windowManager.getDefaultDisplay();
			if (defaultDisplay != null) {
				int rotation = defaultDisplay.getRotation();
				if (initialRotation == rotation) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
			}
		}

		// Saved on each pause so refreshList can return to the same row.
		saveScrollPosition();

		// Cleared so the flag covers only a configuration change that is still in progress.
		retainedForConfigChange = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		switch (id) {
			case DIALOG_PROGRESS:
				// Starts the info lookup for pendingTrackItem. Without an item there is nothing to
				// fetch, so a runnable is posted that closes the progress dialog and shows an
				// error toast.
				AudioItem item = pendingTrackItem;
				if (item == null) {
					if (handler != null) {
						handler.post(new TrackInfoErrorRunnable(this));
					}

					return;
				}

				// Live streams use a stream metadata lookup. It is skipped when the uri equals
				// lastBadHtml, and the dialog then opens with empty stream info.
				if (item.type.isLiveStream()) {
					if (hasNewHtml(item.uri)) {
						pendingTrackItem = item;
						StreamInfoListener streamInfoListener = new StreamInfoListener(this, item);
						final StreamInfoTask streamInfoTask = new StreamInfoTask(streamInfoListener);
						infoTaskRunning = streamInfoTask;
						streamInfoTask.execute(new String[]{ item.uri });
					}
					else {
						showTrackInfoDialog(item, ShoutcastInfo.empty());
					}

					return;
				}

				pendingTrackItem = item;
				TagInfoListener tagInfoListener = new TagInfoListener(this, item);

				// Non-asset items are read remotely by uri. Assets are opened from the app's
				// assets, under the playlist folder when it is non-empty: folder "sounds" and uri
				// "a.mp3" give "sounds/a.mp3".
				if (!item.isAsset()) {
					final RemoteTrackInfoTask infoTask = new RemoteTrackInfoTask(tagInfoListener);
					infoTaskRunning = infoTask;
					infoTask.execute(new String[]{ item.uri });
					return;
				}

				final AssetTrackInfoTask infoTask = new AssetTrackInfoTask(tagInfoListener);
				infoTaskRunning = infoTask;

				try {
					final String path = item.uri;
					final String folder = playlist != null ? playlist.folder : null;
					final String filename = folder != null && !"".equals(folder) ? folder + "/" + path : path;
					final AssetFileDescriptor assetFileDescriptor = getAssets().openFd(filename);
					infoTask.execute(new AssetFileDescriptor[]{ assetFileDescriptor });
				}
				catch (IOException ioe) {
					// A missing or unreadable asset clears the lookup state and posts
					// AssetErrorRunnable, which shows the info without tags.
					ioe.printStackTrace();
					infoTaskRunning = null;
					pendingTrackItem = null;

					if (handler != null) {
						handler.post(new AssetErrorRunnable(this, item));
					}
				}

				return;

			case DIALOG_TRACKINFO:
				// Fills the view inflated by onCreateDialog; nothing happens when the dialog has
				// already been dismissed or the view does not exist yet.
				if (!showingTrackInfo || trackInfoView == null) {
					break;
				}

				TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (titleText != null) {
					// An empty or null title shows the track_has_no_title text.
					titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
				}

				View heading = trackInfoView.findViewById(R.id.artist_heading);
				View line = trackInfoView.findViewById(R.id.artist_line);
				final TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
				// Each section's heading, divider and text are shown for a non-empty value and set
				// to GONE otherwise, so an empty section takes no space. The same pattern repeats
				// for album, year, stream info and description.
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}

					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}

					if (artistText != null) {
						artistText.setText(trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}

					if (line != null) {
						line.setVisibility(View.GONE);
					}

					if (artistText != null) {
						artistText.setVisibility(View.GONE);
					}
				}

				heading = trackInfoView.findViewById(R.id.album_heading);
				line = trackInfoView.findViewById(R.id.album_line);
				final TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}

					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}

					if (albumText != null) {
						albumText.setText(trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}

					if (line != null) {
						line.setVisibility(View.GONE);
					}

					if (albumText != null) {
						albumText.setVisibility(View.GONE);
					}
				}

				heading = trackInfoView.findViewById(R.id.year_heading);
				line = trackInfoView.findViewById(R.id.year_line);
				final TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}

					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}

					if (yearText != null) {
						yearText.setText(trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}

					if (line != null) {
						line.setVisibility(View.GONE);
					}

					if (yearText != null) {
						yearText.setVisibility(View.GONE);
					}
				}

				heading = trackInfoView.findViewById(R.id.shoutcast_heading);
				line = trackInfoView.findViewById(R.id.shoutcast_line);
				final TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}

					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}

					if (shoutcastText != null) {
						shoutcastText.setText(trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}

					if (line != null) {
						line.setVisibility(View.GONE);
					}

					if (shoutcastText != null) {
						shoutcastText.setVisibility(View.GONE);
					}
				}

				heading = trackInfoView.findViewById(R.id.description_heading);
				line = trackInfoView.findViewById(R.id.description_line);
				final TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}

					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}

					if (descriptionText != null) {
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);

						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// Posted so the scroll happens after the view has been laid out,
							// restoring the position saved before recreation.
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				}
				else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}

					if (line != null) {
						line.setVisibility(View.GONE);
					}

					if (descriptionText != null) {
						descriptionText.setVisibility(View.GONE);
					}
				}

				break;

			default:
				break;
		}
	}

	/**
	 * Closes the progress dialog and tells the user that no track info could be fetched; it is
	 * posted when the dialog has no pending item.
	 */
	static final class TrackInfoErrorRunnable implements Runnable {
		final Audio56135 audio;

		TrackInfoErrorRunnable(Audio56135 audio) {
			this.audio = audio;
		}

		@Override
		public final void run() {
			audio.removeDialog(Audio56135.DIALOG_PROGRESS);
			Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Starts the spinner in the refresh item or, when the menu has not been created yet, records
	 * the request in progressPending for onCreateOptionsMenu.
	 */
	private void showRefreshAction() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			progressPending = false;
		}
		else {
			progressPending = true;
		}
	}

	/**
	 * progressPending is cleared even without a menu item, so a stopped spinner is not replayed
	 * later.
	 */
	private void hideRefreshAction() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}

		progressPending = false;
	}

	/**
	 * Asks the playlist manager to load the saved JSON playlist with the given maximum age. The
	 * answer is PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter starts an expand.
	 */
	private void loadPlaylist(long maxAgeMilliSecs) {
		final Intent intent = new Intent("com.mivorio.dev378700.app441919.Audio56135.PlaylistManager.action.LOAD", null, this, Audio56135_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev378700.app441919.PlaylistManager.extra.FILENAME", PLAYLIST_JSON_FILENAME);
		intent.putExtra("com.mivorio.dev378700.app441919.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliSecs);
		startService(intent);
	}

	/**
	 * Background pass that reconciles the cache service's records with the playlist and with files
	 * on disk. It returns whether anything changed so onPostExecute can redraw the rows. It reads
	 * the activity's fields from a worker thread and returns false without a playlist or a bound
	 * cache service.
	 */
	final class CacheUpdateTask extends AsyncTask<Void, Void, Boolean> {
		Audio56135 activity;

		@Override
		protected Boolean doInBackground(Void... params) {
			boolean changed = false;

			final Playlist playlist = activity.playlist;
			if (playlist == null || activity.audioCacheService == null) {
				if (activity.playlist != null) {
					AudioCacheService service = activity.audioCacheService;
				}

				return changed;
			}

			// A file counts as present only while caching is enabled, so with the cache disabled
			// the next pass clears the cached flag of this playlist's items and resets DOWNLOADED
			// entries to NONE.
			final boolean cacheEnabled = CachePreferences.isCacheEnabled();
			final boolean autoDownloadEnabled = CachePreferences.isAutoDownloadEnabled();

			if (activity.audioService != null) {
				final boolean playingCurrentList = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
				// When another list is playing, the empty item is compared instead, so no row
				// counts as the current one.
				final AudioItem playingItem = playingCurrentList ? activity.audioService.getCurrentItem() : AudioItem.empty();

				final int trackCount = activity.playlist.size();

				for (int i = 0; i < trackCount && !isCancelled(); ++i) {
					final AudioItem item = activity.playlist.getItem(i);
					if (item == null) {
						continue;
					}

					final String url = item.uri;

					final boolean isCurrentItem = item.matches(playingItem);

					final boolean contains = activity.audioCacheService.hasItem(url);
					if (contains) {
						final CacheItem cacheItem = activity.audioCacheService.getItem(url);

						// A cached flag with no file behind it is cleared.
						if (cacheItem.cached) {
							final boolean hasFile = cacheEnabled && activity.hasFile(cacheItem.fileName);
							if (!hasFile) {
								activity.audioCacheService.setItemFlag(url, false);
								changed = true;
							}
						}
						else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
							// A DOWNLOADED entry becomes cached when its file exists and goes back
							// to NONE when it does not; either way it counts as a change.
							final boolean hasFile = cacheEnabled && activity.hasFile(cacheItem.fileName);
							if (!hasFile) {
								activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
							}
							else {
								activity.audioCacheService.setItemFlag(url, true);
							}

							changed = true;
						}

						final CacheItem.CacheState cacheState = cacheItem.state;
						// With auto-download on, queued items that are downloadable and not live
						// streams are queued again on the cache service.
						if (autoDownloadEnabled && cacheState == CacheItem.CacheState.QUEUED) {
							if (item.isDownloadable() && !item.type.isLiveStream()) {
								activity.audioCacheService.queueDownload(item.uri);
							}
						}
						else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
							// A row marked PLAYING or STREAMING that is not the current item of
							// this playlist is marked STOPPED.
							if (!playingCurrentList || !isCurrentItem) {
								activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
								changed = true;
							}
						}
					}

					// The current item of this playlist gets STREAMING or PLAYING while playing,
					// PAUSED while paused; any other service state leaves it as it is.
					if (playingCurrentList && isCurrentItem) {
						if (activity.audioService.isPlaying()) {
							activity.audioCacheService.setItemStatus(url, activity.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
							changed = true;
						}
						else if (activity.audioService.isPaused()) {
							activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.PAUSED);
							changed = true;
						}
					}
				}
			}
			else {
				// Without a playback service only cached flags and DOWNLOADED entries are
				// reconciled; rows with neither are skipped and do not count as a change.
				final int trackCount = activity.playlist.size();

				for (int i = 0; i < trackCount && !isCancelled(); ++i) {
					final AudioItem item = activity.playlist.getItem(i);
					if (item == null) {
						continue;
					}

					final String url = item.uri;
					final boolean contains = activity.audioCacheService.hasItem(url);
					if (!contains) {
						continue;
					}

					final CacheItem cacheItem = activity.audioCacheService.getItem(url);
					if (cacheItem.cached) {
						final boolean hasFile = cacheEnabled && activity.hasFile(cacheItem.fileName);
						if (hasFile) {
							continue;
						}

						activity.audioCacheService.setItemFlag(url, false);
					}
					else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
						final boolean hasFile = cacheEnabled && activity.hasFile(cacheItem.fileName);
						if (!hasFile) {
							activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
						}
						else {
							activity.audioCacheService.setItemFlag(url, true);
						}
					}
					else {
						continue;
					}

					changed = true;
				}
			}

			return changed;
		}

		@Override
		protected void onPostExecute(Boolean changed) {
			// A cancelled task, such as one cancelled in onStop, leaves the list alone.
			if (isCancelled()) {
				return;
			}

			if (changed && activity.recyclerView != null) {
				final RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}

		@Override
		protected void onCancelled() {
		}

	}

	/**
	 * Context menu group ids; each entry's item id is the track index, as added in
	 * onCreateItemContextMenu.
	 */
	private static final int MENU_RINGTONE = 1;
	private static final int MENU_NOTIFICATION_SOUND = 2;
	private static final int MENU_ALARM_SOUND = 3;
	private static final int MENU_SHARE = 4;

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The item id carries the track index and the group id the action; -1 is not a track and
		// goes to the superclass.
		final int track = item.getItemId();

		if (track == -1) {
			return super.onContextItemSelected(item);
		}

		switch (item.getGroupId()) {
			case MENU_RINGTONE:
				if (!ringtoneMenuEnabled) {
					break;
				}

				// If the app may not write system settings, the flow starts at the settings
				// screen; otherwise it goes straight to the storage-permission step. Notification
				// and alarm below follow the same path.
				if (canWriteSettings()) {
					requestPermissionAndSetAs(WRITE_EXTERNAL_STORAGE_PERMISSION_REQUEST_SET_RINGTONE, track);
				}
				else {
					requestWriteSettingsAndSetAs(WRITE_EXTERNAL_STORAGE_PERMISSION_REQUEST_SET_RINGTONE, track);
				}

				break;

			case MENU_NOTIFICATION_SOUND:
				if (!notificationMenuEnabled) {
					break;
				}

				if (canWriteSettings()) {
					requestPermissionAndSetAs(WRITE_EXTERNAL_STORAGE_PERMISSION_REQUEST_SET_NOTIFICATION, track);
				}
				else {
					requestWriteSettingsAndSetAs(WRITE_EXTERNAL_STORAGE_PERMISSION_REQUEST_SET_NOTIFICATION, track);
				}

				break;

			case MENU_ALARM_SOUND:
				if (!alarmMenuEnabled) {
					break;
				}

				if (canWriteSettings()) {
					requestPermissionAndSetAs(WRITE_EXTERNAL_STORAGE_PERMISSION_REQUEST_SET_ALARM, track);
				}
				else {
					requestWriteSettingsAndSetAs(WRITE_EXTERNAL_STORAGE_PERMISSION_REQUEST_SET_ALARM, track);
				}

				break;

			case MENU_SHARE:
				if (!shareMenuEnabled) {
					break;
				}

				// Shares the formatted text of the chosen track, falling back to the app-name text
				// when formatting yields an empty string.
				Intent intent = null;

				String shareText;
				if (playlist != null) {
					AudioItem shareItem = playlist.getItem(track);
					if (shareItem != null) {
						shareText = formatNowPlaying(shareItem);
						if (shareText.length() == 0) {
							shareText = getString(R.string.listening_to, ThemeHelper.getAppName(this, accentColor));
						}

						intent = new Intent(Intent.ACTION_SEND);
						intent.setType("text/plain");
						intent.putExtra(Intent.EXTRA_TEXT, shareText);
					}
					else {
						Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					}
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}

				if (intent != null) {
					startActivity(intent);
				}

				break;

			case 6:
				// Show track info
				if (playlist == null) {
					break;
				}

				AudioItem audioItem = playlist.getItem(track);
				if (audioItem != null) {
					// Stored before showDialog because onPrepareDialog reads pendingTrackItem to
					// start the lookup.
					pendingTrackItem = audioItem;
					showDialog(DIALOG_PROGRESS);
				}

				break;

			case 11:
				// Stream the track while it is being cached
				if (playlist == null) {
					break;
				}

				audioItem = playlist.getItem(track);
				if (audioItem == null) {
					break;
				}

				if (!audioItem.isDownloadable() || audioItem.type.isLiveStream()) {
					break;
				}

				// Each PendingIntent gets a fresh request code from IdGenerator, so intents for
				// different tracks are not merged into one.
				final int requestCode = IdGenerator.next();
				final Playlist playlistForStreaming = playlist;
				final String itemTitle = audioItem.title;
				// Play intent that the cache service fires for autoplay. It carries the track
				// index, player type, playlist id, manager prefix, the title when present, and a
				// pending load intent for the saved playlist.
				final Intent playIntent = new Intent("com.mivorio.dev378700.app441919.audio.action.PLAY", null, this, AudioService.class);
				playIntent.putExtra("com.mivorio.dev378700.app441919.extra.TRACK_INDEX", track);
				playIntent.putExtra("com.mivorio.dev378700.app441919.extra.PLAYER_TYPE", 1);

				if (playlistForStreaming != null) {
					playIntent.putExtra("com.mivorio.dev378700.app441919.extra.PLAYLIST_ID", playlistForStreaming.id);
				}

				playIntent.putExtra("com.mivorio.dev378700.app441919.extra.PLAYLIST_MANAGER_PREFIX", Audio56135_PlaylistManager.getActionPrefix());

				if (itemTitle != null && !itemTitle.isEmpty()) {
					playIntent.putExtra("com.mivorio.dev378700.app441919.extra.TITLE", itemTitle);
				}

				final Intent loadIntent = Audio56135_PlaylistManager.createLoadIntent(this, PLAYLIST_JSON_FILENAME);
				final PendingIntent loadPlaylistIntent = PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0);
				playIntent.putExtra("com.mivorio.dev378700.app441919.extra.PLAYLIST_LOAD_INTENT", loadPlaylistIntent);
				final PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);

				if (playPendingIntent != null) {
					// A bound cache service starts the download directly; otherwise the same
					// request goes out as a DOWNLOAD intent with autoplay on.
					if (audioCacheService != null) {
						audioCacheService.startDownload(audioItem.uri, false, true, playPendingIntent);
					}
					else {
						final Intent downloadIntent = new Intent("com.mivorio.dev378700.app441919.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
						downloadIntent.putExtra("com.mivorio.dev378700.app441919.extra.FROM_URI", audioItem.uri);
						downloadIntent.putExtra("com.mivorio.dev378700.app441919.extra.AUTOPLAY", true);
						downloadIntent.putExtra("com.mivorio.dev378700.app441919.extra.AUTOPLAY_INTENT", playPendingIntent);
						startService(downloadIntent);
					}

				}
				else {
					Toast.makeText(Audio56135.this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
					return true;
				}

				getAnalyticsEventName();
				getActivityTitleForAnalytics();

				break;

			case 12:
				// Download the track to the cache
				if (playlist == null) {
					break;
				}

				audioItem = playlist.getItem(track);
				if (audioItem == null  || !audioItem.isDownloadable() || audioItem.type.isLiveStream()) {
					break;
				}

				// Queues a cache download without playing, either directly or through a DOWNLOAD
				// intent with autoplay off.
				if (audioCacheService != null) {
					audioCacheService.queueDownload(audioItem.uri);
				}
				else {
					final Intent cacheIntent = new Intent("com.mivorio.dev378700.app441919.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					cacheIntent.putExtra("com.mivorio.dev378700.app441919.extra.FROM_URI", audioItem.uri);
					cacheIntent.putExtra("com.mivorio.dev378700.app441919.extra.AUTOPLAY", false);
					startService(cacheIntent);
				}

				break;

			case 13:
				// Cancel the download
				if (playlist == null || audioCacheService == null) {
					break;
				}

				audioItem = playlist.getItem(track);
				if (audioItem == null) {
					break;
				}

				audioCacheService.cancelDownload(audioItem.uri);
				break;

			case 14:
			case 15:
				// Play the track
				playTrack(track);

				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				break;

			case 16:
				// Pause the track
				if (audioService == null || playlist == null) {
					break;
				}

				// Pause and stop act only when the service plays this list and the chosen row is
				// its current track.
				boolean playingCurrentList = playlist.isSamePlaylist(audioService.getPlaylist());
				if (!playingCurrentList || !playlist.isCurrentIndex(track)) {
					break;
				}

				audioService.playerType = 1;
				audioService.setAutoPlay(false);

				Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(pauseIntent);
				break;

			case 17:
				// Stop the track
				if (audioService == null || playlist == null) {
					break;
				}

				playingCurrentList = playlist.isSamePlaylist(audioService.getPlaylist());
				if (!playingCurrentList || !playlist.isCurrentIndex(track)) {
					break;
				}

				audioService.playerType = 1;
				audioService.setAutoPlay(false);

				Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(stopIntent);
				break;

			case 18:
				// Reset the track, stopping it first when it is playing
				if (audioService == null || playlist == null) {
					break;
				}

				boolean changed = false;
				// For the current track the service position is reset along with the cached
				// progress. For any other row only the cached progress is reset, which needs a
				// bound cache service.
				if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(track)) {
					audioService.playerType = 1;
					audioService.setAutoPlay(false);
					audioService.resetPosition();

					if (audioCacheService != null) {
						audioCacheService.setItemProgress(playlist.getUri(track), 0);
					}

					changed = true;
				}
				else if (audioCacheService != null) {
					audioCacheService.setItemProgress(playlist.getUri(track), 0);
					changed = true;
				}

				if (changed) {
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}

				break;

			case 19:
				// Delete the cached file
				if (playlist == null) {
					break;
				}

				audioItem = playlist.getItem(track);
				if (audioItem == null) {
					break;
				}

				// Deletes through the bound cache service, or sends a DELETE intent when it is not
				// bound.
				if (audioCacheService != null) {
					audioCacheService.deleteCache(audioItem.uri);
				}
				else {
					final Intent deleteIntent = new Intent("com.mivorio.dev378700.app441919.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
					deleteIntent.putExtra("com.mivorio.dev378700.app441919.extra.FROM_URI", audioItem.uri);
					startService(deleteIntent);
				}

				break;

			default:
				return super.onContextItemSelected(item);
		}

		return true;
	}

	@Override
	public void onItemClick(int track) {
		// Negative positions are ignored.
		if (track < 0) {
			return;
		}

		playTrack(track);

		getAnalyticsEventName();
		getActivityTitleForAnalytics();
	}

	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int track) {
		if (playlist == null || !playlist.isValidIndex(track)) {
			return;
		}

		final AudioItem audioItem = playlist.getItem(track);
		if (audioItem != null) {
			menu.setHeaderTitle(audioItem.title);
		}
		else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}

		// The ringtone entry appears only on devices with telephony, matching the check in
		// setAsRingtoneType.
		if (ringtoneMenuEnabled) {
			if (hasTelephony()) {
				menu.add(MENU_RINGTONE, track, Menu.NONE, R.string.audio_context_menu_ringtone);
			}
		}

		if (notificationMenuEnabled) {
			menu.add(MENU_NOTIFICATION_SOUND, track, Menu.NONE, R.string.audio_context_menu_notification_sound);
		}

		if (alarmMenuEnabled) {
			menu.add(MENU_ALARM_SOUND, track, Menu.NONE, R.string.audio_context_menu_alarm_sound);
		}

		if (shareMenuEnabled) {
			menu.add(MENU_SHARE, track, Menu.NONE, R.string.audio_context_menu_share);
		}
	}

	/**
	 * The playlist is set as the manager's current playlist before the SAVE request starts,
	 * because the intent carries only the file name.
	 */
	private void savePlaylist() {
		final Intent intent = new Intent("com.mivorio.dev378700.app441919.Audio56135.PlaylistManager.action.SAVE", null, this, Audio56135_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev378700.app441919.PlaylistManager.extra.FILENAME", PLAYLIST_JSON_FILENAME);
		Audio56135_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		AdHelper.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;

		switch (id) {
			case DIALOG_PROGRESS:
				final ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);

				// Cancelling stops the running lookup and removes the dialog so the next
				// showDialog builds a fresh one; nothing happens when no task is running.
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						if (infoTaskRunning != null) {
							infoTaskRunning.cancel(true);
							infoTaskRunning = null;
							pendingTrackItem = null;

							Audio56135.this.removeDialog(DIALOG_PROGRESS);
						}
					}
				});

				return progressDialog;

			case DIALOG_TRACKINFO:
				// Kept in trackInfoView, which onPrepareDialog fills and onSaveInstanceState reads
				// for the scroll position.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

				dialog = new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView).
						setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// OK or cancel clears showingTrackInfo, so the saved state no
								// longer reports the dialog as open.
								showingTrackInfo = false;
							}
						}).
						setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								showingTrackInfo = false;
							}
						}).create();
				break;

			default:
				dialog = super.onCreateDialog(id);
				break;
		}

		return dialog;
	}

	/**
	 * Called by StreamInfoListener, or directly when no lookup is needed. The lookup state is
	 * cleared at once. The dialog work is posted to the handler so it runs on the thread that
	 * created the activity: remove the progress dialog, fill the fields, reset the scroll, then
	 * show the info dialog.
	 */
	void showTrackInfoDialog(final AudioItem item, final ShoutcastInfo shoutcastInfo) {
		infoTaskRunning = null;
		pendingTrackItem = null;

		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(DIALOG_PROGRESS);

					onTrackInfoLoaded(item, shoutcastInfo);

					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACKINFO);
					hasNewHtml(item.uri);
				}
			});
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		// Looked up on every start because onStop clears the reference.
		seekBar = (SeekBar)findViewById(R.id.seek_bar);
		playerType = PodcastPreferences.getPlayerType(this);

		// Binds once; bindRequested blocks a second bind while the first has not connected.
		if (!serviceBound && !bindRequested) {
			bindRequested = true;

			// The bind targets SoundboardService, and onServiceConnected casts the service from
			// the returned binder to AudioService.
			final Intent playIntent = new Intent("com.mivorio.dev378700.app441919.soundboard.action.START", null, this, SoundboardService.class);
			playIntent.putExtra("com.mivorio.dev378700.app441919.extra.PLAYER_TYPE", 1);
			bindService(playIntent, playbackConnection, Context.BIND_AUTO_CREATE);
		}

		// Each receiver is registered only when its field is null. onStop unregisters and nulls
		// all three, so starts and stops stay paired.
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev378700.app441919.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev378700.app441919.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev378700.app441919.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev378700.app441919.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev378700.app441919.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}

		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev378700.app441919.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev378700.app441919.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
			}
		}

		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev378700.app441919.Audio56135.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev378700.app441919.Audio56135.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev378700.app441919.Audio56135.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev378700.app441919.Audio56135.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev378700.app441919.Audio56135.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		// For expandable playlists the manager's saved status decides what happens: EXPANDED
		// starts a fresh expand, SAVED reloads the file with a one-day max age, and any other
		// status does nothing.
		if (playlistExpandable) {
			AdHelper.reset();

			PlaylistStatus status = Audio56135_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				startPlaylistExpand();
				return;
			}

			if (status == PlaylistStatus.SAVED) {
				loadPlaylist(1000 * 60 * 60 * 24);
			}
		}
	}

	@Override
	protected void onToolbarSwatchReady(int color, int secondaryColor) {
		// -1 means no color, so the previous toolbar color is kept.
		if (color != -1) {
			toolbarColor = color;
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean selected = false;

		switch (item.getItemId()) {
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();

				selected = true;

				break;

			// The scroll is saved first so the list returns to the same row after the expanded
			// playlist arrives.
			case R.id.refresh:
				saveScrollPosition();
				startPlaylistExpand();

				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				selected = true;
				break;

			case R.id.share:
				String shareMessage = "";

				// Prefers the service's now-playing text, unless it equals the no_track text, with
				// the uri appended for url items. Otherwise it uses the playlist's current item,
				// and finally the app-name text.
				if (audioService != null && audioService.hasCurrentTrack()) {
					String artistAndTitle = audioService.getNowPlayingText();
					if (artistAndTitle != null && artistAndTitle.length() > 0 && !artistAndTitle.equals(getString(R.string.no_track))) {
						shareMessage = getString(R.string.listening_to, artistAndTitle);
					}

					AudioItem audioItem = audioService.getCurrentItem();
					if (audioItem != null && audioItem.isUrl()) {
						if (shareMessage.length() > 0) {
							shareMessage = shareMessage + " ";
						}

						shareMessage = shareMessage + audioItem.uri;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1){
					AudioItem audioItem = playlist.getCurrentItem();
					shareMessage = formatNowPlaying(audioItem);
				}

				if (shareMessage.length() == 0) {
					shareMessage = getString(R.string.listening_to, ThemeHelper.getAppName(this, accentColor));
				}

				final Intent sendIntent = new Intent(Intent.ACTION_SEND);
				sendIntent.setType("text/plain");
				sendIntent.putExtra(Intent.EXTRA_TEXT, shareMessage);
				startActivity(sendIntent);

				selected = true;
				break;

			case R.id.shuffle_mode_off: {
				final Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
				break;
			}

			case R.id.shuffle_mode_on: {
				final Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
				break;
			}

			case R.id.stop:
				if (audioService != null) {
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}

				selected = true;

				break;

			// The repeat menu items change the mode silently by passing no message, and only when
			// a playlist exists.
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					selected = true;
				}

				break;

			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					selected = true;
				}

				break;

			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					selected = true;
				}

				break;
		}

		return selected || super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem item = menu.findItem(R.id.repeat_mode);
		if (item != null) {
			SubMenu subMenu = item.getSubMenu();
			if (subMenu != null) {
				Playlist.RepeatMode repeatMode = getRepeatMode();

				// Maps the mode to its radio item: OFF to repeat_mode_off, ONE_TRACK to
				// repeat_mode_single, anything else to repeat_mode_all.
				int itemId = repeatMode != Playlist.RepeatMode.OFF ? repeatMode != Playlist.RepeatMode.ONE_TRACK ? R.id.repeat_mode_all : R.id.repeat_mode_single : R.id.repeat_mode_off;
				item = subMenu.findItem(itemId);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected void onUserLeaveHint() {
		// When the user leaves while playback runs, the stop action is sent, unless the activity
		// is being recreated for a configuration change.
		if (audioService != null && !retainedForConfigChange && audioService.isPlaying()) {
			Intent pauseIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
			startService(pauseIntent);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks a configuration change so that onDestroy keeps playback running.
		retainedForConfigChange = true;

		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// Saved only while a lookup is in progress; onCreate treats its presence as a pending
		// lookup.
		final AudioItem item = pendingTrackItem;
		if (item != null) {
			outState.putParcelable(SAVED_STATE_PARCELABLE_AUDIO_ITEM, item);
		}

		outState.putString(SAVED_STATE_STRING_LAST_BAD_HTML, lastBadHtml);

		outState.putBoolean(SAVED_STATE_BOOL_SHOWINGTRACKINFO, showingTrackInfo);
		// The scroll is read from the live dialog only while it is showing; otherwise none is
		// saved and onCreate restores 0.
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt(SAVED_STATE_INT_TRACKINFO_SCROLL_Y, trackInfoScrollY);
			}
		}

		outState.putString(SAVED_STATE_STRING_TRACKINFO_TITLE, trackInfoTitle);
		outState.putString(SAVED_STATE_STRING_TRACKINFO_ALBUM, trackInfoAlbum);
		outState.putString(SAVED_STATE_STRING_TRACKINFO_ARTIST, trackInfoArtist);
		outState.putString(SAVED_STATE_STRING_TRACKINFO_YEAR, trackInfoYear);
		outState.putString(SAVED_STATE_STRING_TRACKINFO_SHOUTCAST, trackInfoShoutcast);
		outState.putString(SAVED_STATE_STRING_TRACKINFO_DESCRIPTION, trackInfoDescription);

		outState.putBoolean(SAVED_STATE_BOOL_START_PROGRESS_ACTION, progressPending);
		outState.putBoolean(SAVED_STATE_BOOL_NEED_REFRESH, needRefreshAction);
		outState.putBoolean(SAVED_STATE_BOOL_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
		outState.putString(SAVED_STATE_STRING_STATUS_TEXT, statusText);
	}

	@Override
	public void onStop() {
		super.onStop();

		// Expandable playlists are saved on stop unless the manager is already saving or
		// expanding.
		if (playlistExpandable && !Audio56135_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		// Cancelled so the task cannot redraw the list after the activity stops.
		if (cacheUpdateTask != null) {
			cacheUpdateTask.cancel(true);
			cacheUpdateTask = null;
		}

		if (serviceBound) {
			unbindService(playbackConnection);
			serviceBound = false;
			bindRequested = false;
		}

		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (setRingtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		if (playlistManagerReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// Cached views are dropped so the next start looks them up again.
		trackTitleView = null;
		seekBar = null;

		hideRefreshAction();
	}

	@Override
	public void onDestroy() {
		// A real destroy stops playback, while a configuration-change recreation keeps it. Any
		// running info lookup is cancelled, and the item and service references are dropped before
		// super runs.
		if (audioService != null && !retainedForConfigChange && audioService.isPlaying()) {
			startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
		}

		if (infoTaskRunning != null) {
			infoTaskRunning.cancel(true);
			infoTaskRunning = null;
		}

		pendingTrackItem = null;
		audioService = null;

		super.onDestroy();
	}

	/**
	 * Current cache reconciliation task; onStop cancels and clears it.
	 */
	CacheUpdateTask cacheUpdateTask;
}
