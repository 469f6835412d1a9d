/*
 * Shows a fixed soundboard playlist in a RecyclerView and drives playback through a bound audio
 * service, sending it play, pause, stop and skip commands as service intents. On creation the
 * playlist is either built at once from resource arrays or, when expandable, requested from a
 * playlist manager service, whose results come back as local broadcasts that install the playlist,
 * sync it into the audio service and refresh the adapter. onStart binds the audio service and
 * registers three local receivers; onStop unbinds, unregisters and saves an expandable playlist.
 * Context-menu choices are routed by group id to ringtone setting behind a two-step permission
 * flow, sharing, cache downloads and playback commands. The track info dialog is filled from
 * fields that background tasks set and that are saved across recreation.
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

import java.io.File;
import java.io.IOException;

/**
 * Acts as the click listener for the player buttons and as the adapter's item-click and
 * context-menu listener, so the adapter built in refreshAdapter passes this activity for both
 * roles.
 */
public class Audio56137 extends MivorioActivity
							implements View.OnClickListener,
							PlaylistAdapter.ItemClickListener,
							PlaylistAdapter.ContextMenuListener {

	/**
	 * Keys for the instance-state bundle; onSaveInstanceState writes each one and onCreate reads
	 * it back.
	 */
	private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
	private static final String LAST_BAD_7_HTML = "LastBad7Html";
	private static final String GETTING_TRACK_INFO = "GettingTrackInfo";
	private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
	private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
	private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
	private static final String TRACK_INFO_YEAR = "TrackInfoYear";
	private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
	private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
	private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
	private static final String STATUS_TEXT = "StatusText";

	/**
	 * Bundle keys for the refresh-action and expandability flags, restored in onCreate before the
	 * playlist load is chosen.
	 */
	private static final String START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
	private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
	private static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
	/**
	 * Launch-intent extras read in onCreate: a track index to play at once, and a flag that
	 * suppresses auto-play of the first track.
	 */
	private static final String AUTO_PLAY_TRACK = "AutoPlayTrack";
	private static final String FROM_NOTIFICATION = "fromNotification";

	/**
	 * File name handed to the playlist manager for load, save and expand requests, and to the
	 * nested reload intent of download-and-play.
	 */
	private static final String PLAYLIST_FILENAME = "Audio56137_playlist.json";
	private static final String AUDIO_CACHE_FILENAME = "audio_cache.dat";

	/**
	 * Ids for the managed showDialog/onCreateDialog/onPrepareDialog cycle.
	 */
	private static final int INFO_DIALOG_ID = 2;
	private static final int PROGRESS_DIALOG_ID = 3;
	/**
	 * Context-menu group checked before the action switch in onContextItemSelected; items in it
	 * open the track info flow.
	 */
	private static final int TRACK_INFO_MENU_GROUP_ID = 6;
	private static final int INVALID_TRACK_INDEX = -1;

	private static boolean firstRun = true;
	/**
	 * Shared by every instance, so the parent-reachability check keeps one resolver across
	 * recreations.
	 */
	private static MivorioActivity.ParentChecker parentResolver = new MivorioActivity.ParentChecker();

	/**
	 * Set in onRetainCustomNonConfigurationInstance, which Android calls between onStop and
	 * onDestroy on a configuration change; onDestroy and onUserLeaveHint read it to keep playback
	 * going through a rotation. onPause resets it, so it is true only during that one teardown.
	 */
	private boolean configChanging;
	protected LinearLayoutManager layoutManager;
	protected RecyclerView recyclerView;

	private TextView trackTitleView;
	int trackInfoScrollY;

	private String statusText;
	private SeekBar seekBar;

	private TextView currentTimeView;
	private int seekPosition = -536870913;
	private int lastSeekPosition = -536870913;

	// Broadcast receivers
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	/**
	 * Obtained first in onCreate because onStart and onStop use it to register and unregister all
	 * receivers.
	 */
	private LocalBroadcastManager localBroadcastManager;

	// Message and dialog fields
	private Toast toast = null;
	private View trackInfoView;

	/**
	 * Cleared when the cache service disconnects.
	 */
	private PlaylistLoadTask cacheLoader;
	private PlayerType playerType = PlayerType.STREAM;
	int accentColor = -1;
	private int toolbarColor;

	/**
	 * Carries a ringtone type (1 ringtone, 2 notification, 3 alarm) and the chosen playlist index
	 * across the permission dialogs and the settings screen; -1 in either means nothing is
	 * pending.
	 */
	private int pendingRequestCode = -1;
	private int pendingItemIndex = -1;
	private boolean ringtoneAllowed = true;
	private boolean notificationAllowed = true;
	private boolean alarmAllowed = true;
	private boolean shareAllowed = true;

	private boolean shareEnabled = true;
	private MenuItem refreshMenuItem;
	/**
	 * Remembers a request to show refresh progress that arrived before onCreateOptionsMenu had
	 * built the refresh item; onCreateOptionsMenu replays it.
	 */
	private boolean progressWhenReady;
	/**
	 * When false the refresh item is removed from the menu; onCreate sets it from whether the
	 * playlist is expandable.
	 */
	private boolean needRefreshAction;
	private boolean playlistExpandable;
	private PlaylistCacheTask cacheTask;
	private boolean blinkVisible = false;
	private final Handler handler = new Handler();
	/**
	 * Track index from the launch intent, consumed at most once by refreshAdapter or the service
	 * connection, whichever first finds both playlist and service present.
	 */
	private int autoPlayTrack = INVALID_TRACK_INDEX;
	/**
	 * True only for a fresh launch not opened from a notification; requests playing track 0 when
	 * no explicit track was given.
	 */
	private boolean autoPlayPending;
	/**
	 * Display rotation captured in onCreate; onPause compares it with the current rotation to tell
	 * a rotation from a real pause.
	 */
	private int rotationAtPause = -1;

	/**
	 * Track info shown by the info dialog; the task callbacks fill these, onPrepareDialog reads
	 * them and onSaveInstanceState keeps them across recreation.
	 */
	String trackTitle;
	String trackAlbum;
	String trackArtist;
	String trackYear;
	String trackShoutcast;
	String trackDescription;
	/**
	 * Item whose info is being fetched; a non-null value saved in the bundle makes onCreate treat
	 * the fetch as still in progress.
	 */
	AudioItem pendingTrackInfoItem;
	TrackInfoTask trackInfoTask;
	/**
	 * URL of the last stream whose metadata fetch failed with bad HTML or no connection;
	 * hasNewHtml uses it to skip refetching that same stream.
	 */
	volatile String lastBadHtml;
	boolean showingTrackInfo;
	private Playlist playlist;

	/**
	 * bindRequested stops onStart from calling bindService a second time while a bind is
	 * outstanding but not yet connected; both flags are reset on unbind in onStop.
	 */
	private boolean audioServiceBound;
	private AudioService audioService;
	private AudioCacheService audioCacheService;
	private boolean cacheServiceBound;
	private boolean bindRequested;

	// Service connections
	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// The binder hands out the service through a reference whose get() may yield null,
			// which the check below guards.
			audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
			audioServiceBound = true;

			if (playlist != null && audioService != null) {
				Playlist existingPlaylist = audioService.getPlaylist();

				// An empty service takes this playlist; a service already holding the same
				// playlist keeps its own instance, which this activity and the adapter then adopt
				// so current index and state are shared. A different playlist in the service is
				// left untouched.
				if (existingPlaylist == null || existingPlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 1;
					audioService.setAutoPlay(false);
				}
				else if (playlist.isSamePlaylist(existingPlaylist)) {
					playlist = existingPlaylist;
					audioService.playerType = 1;
					audioService.setAutoPlay(false);
					PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(existingPlaylist);
					}
				}

				// Auto-play arrives here when refreshAdapter ran before the service connected:
				// autoPlayTrack 3 plays track 3 and resets to -1; otherwise a pending flag plays
				// track 0.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = INVALID_TRACK_INDEX;
					autoPlayPending = false;
				}
				else if (autoPlayPending) {
					playTrack(0);
					autoPlayPending = false;
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			audioServiceBound = false;
		}
	};

	/**
	 * Once bound, points the cache service at this activity's cache file and calls mergeAndDelete
	 * with the activity-specific name.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
			cacheServiceBound = true;

			audioCacheService.selectFile(AUDIO_CACHE_FILENAME);
			audioCacheService.mergeAndDelete("Audio56137_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			cacheServiceBound = false;
			cacheLoader = null;
		}
	};

	// Toggles the visibility of the current time label
	private BlinkHelper blinkUpdater = new BlinkHelper(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Copies the service position into the seek bar and time label, then reposts itself every 1000
	 * ms only while the service is playing, so after playback stops it must be posted again to
	 * resume. A position of -1 shows "0:00".
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int seek = audioService.getPosition();
					if (seek != -1) {
						seekBar.setProgress(seek);
						setCurrentTimeText(TimeFormatter.format(seek));
					}
					else {
						seekBar.setProgress(seek);
						setCurrentTimeText("0:00");
					}

					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				}
			}
		}
	};

	@Override
	public void onItemClick(int index) {
		if (index < 0) {
			return;
		}
		playTrack(index);
		getEventName();
		getActivityTitleForAnalytics();
	}

	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int index) {
		if (playlist == null || !playlist.isValidIndex(index)) {
			return;
		}
		AudioItem item = playlist.getItem(index);
		if (item != null) {
			menu.setHeaderTitle(item.title);
		}
		else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}
		if (ringtoneAllowed && hasPhoneRadio()) {
			menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
		}
		if (notificationAllowed) {
			menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
		}
		if (alarmAllowed) {
			menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
		}
		if (shareAllowed) {
			menu.add(4, index, 0, R.string.audio_context_menu_share);
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio56137_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Soundboard";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	/**
	 * Below API 23 writing system settings needs no runtime grant, so the check passes there.
	 */
	private boolean canWriteSettings() {
		return Build.VERSION.SDK_INT < Build.VERSION_CODES.M ||
				Settings.System.canWrite(this);
	}

	@Override
	protected boolean isParentReachable() {
		return parentResolver.isReachable(this, "material");
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * -1 means no swatch color was found, which keeps the previous toolbar color.
	 */
	@Override
	protected void onToolbarSwatchReady(int backgroundColor, int primaryDarkColor) {
		if (backgroundColor != -1) {
			toolbarColor = backgroundColor;
		}
	}

	/**
	 * A missing telephony manager counts as having a radio; only PHONE_TYPE_NONE, such as on a
	 * device without telephony, returns false.
	 */
	private boolean hasPhoneRadio() {
		TelephonyManager phoneManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		return phoneManager == null || phoneManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.soundboard_list_options_menu, menu);

		if (shareEnabled) {
			MenuItem shareMenuItem = menu.findItem(R.id.share);
			if (shareMenuItem != null) {
				shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				int shareIconId = R.drawable.ic_share_black_24dp;

				if (shareMenuItem != null) {
					shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareMenuItem.setIcon(shareIconId);
				}
			}
		}
		else {
			menu.removeItem(R.id.share);
		}

		// The refresh item reference is kept so showRefreshAction can expand it; a progress
		// request made before this point is replayed now.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressWhenReady) {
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
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
		if (repeatMenuItem != null) {
			SubMenu repeatMenu = repeatMenuItem.getSubMenu();
			if (repeatMenu != null) {
				int repeatItemId = R.id.repeat_mode_off;
				switch (getRepeatMode()) {
				case ONE_TRACK:
					repeatItemId = R.id.repeat_mode_single;
					break;
				case ALL_TRACKS:
					repeatItemId = R.id.repeat_mode_all;
					break;
				default:
					break;
				}

				MenuItem repeatModeItem = repeatMenu.findItem(repeatItemId);
				if (repeatModeItem != null) {
					repeatModeItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		boolean handled = false;

		switch (itemId) {
		case R.id.refresh:
			// The scroll position is saved before expanding so refreshAdapter, which restores it,
			// returns the list to the same place once the new playlist arrives.
			saveListPosition();
			startPlaylistExpand();
			getEventName();
			getActivityTitleForAnalytics();
			handled = true;
			break;
		case R.id.repeat_mode_off:
			// Repeat changes need a loaded playlist; without one the item is passed to the
			// superclass.
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				handled = true;
			}
			break;
		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
			break;
		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				handled = true;
			}
			break;
		case R.id.shuffle_mode_off:
		case R.id.shuffle_mode_on:
			// Shuffle mode cannot be changed here
			break;
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
			break;
		case R.id.stop:
			if (audioService != null) {
				startService(new Intent(audioService.getStopAction(),
						null,
						this,
						audioService.getClass()));
			}
			handled = true;
			break;
		case R.id.share: {
			// Share text comes from the service's now-playing text when it has a current track,
			// with the item's URI appended for URL items; e.g. title "Rain" on a URL item gives
			// the listening_to text for "Rain", a space, then the URI. Otherwise the playlist's
			// current item is described, and an empty result falls back to the app name.
			String text = "";

			if (audioService != null && audioService.hasCurrentTrack()) {
				String title = audioService.getNowPlayingText();
				if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
					text = getString(R.string.listening_to, title);
				}
				AudioItem currentItem = audioService.getCurrentItem();
				if (currentItem != null && currentItem.isUrl()) {
					if (text.length() > 0) {
						text += " ";
					}
					text += currentItem.uri;
				}
			}
			else if (playlist != null && playlist.getCurrentIndex() != -1) {
				text = describeItem(playlist.getCurrentItem());
			}

			if (text.length() == 0) {
				text = getString(R.string.listening_to, ThemeHelper.getAppName(this, accentColor));
			}
			Intent sendIntent = new Intent(Intent.ACTION_SEND);
			sendIntent.setType("text/plain");
			sendIntent.putExtra(Intent.EXTRA_TEXT, text);
			startActivity(sendIntent);

			handled = true;
			break;
		}
		default:
			break;
		}
		return handled || super.onOptionsItemSelected(item);
	}

	/**
	 * Applies the mode to the service and the playlist and persists its name under REPEAT_MODE,
	 * which getRepeatMode reads back first. commit writes synchronously. A single Toast is reused
	 * so repeated taps replace its text instead of queueing new toasts.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		SharedPreferences settings = getSharedPreferences("com.mivorio.dev378700.app441919.SoundBoardActivity", Context.MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(Audio56137.this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * The stored preference wins; the playlist, the service or OFF are used only when
	 * loadRepeatMode returns null, which happens only when the preferences object is null.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode repeatMode = loadRepeatMode();
		if (repeatMode == null) {
			if (playlist != null) {
				repeatMode = playlist.repeatMode;
			}
			else if (audioService != null) {
				repeatMode = audioService.getRepeatMode();
			}
			else {
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}
		return repeatMode;
	}

	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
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
	 * Defaults to OFF when nothing is stored; valueOf throws IllegalArgumentException if the
	 * stored string is not a RepeatMode name.
	 */
	private Playlist.RepeatMode loadRepeatMode() {
		SharedPreferences settings = getSharedPreferences("com.mivorio.dev378700.app441919.SoundBoardActivity", Context.MODE_PRIVATE);
		return settings != null
				? Playlist.RepeatMode.valueOf(settings.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()))
				: null;
	}

	@Override
	public boolean onContextItemSelected(MenuItem menuItem) {
		int index = menuItem.getItemId();

		if (index == -1) {
			return super.onContextItemSelected(menuItem);
		}

		int menuId = menuItem.getGroupId();

		// Track info is handled before the action switch: it records the item and shows the
		// progress dialog, whose onPrepareDialog starts the fetch.
		if (menuId == TRACK_INFO_MENU_GROUP_ID) {
			if (playlist != null) {
				AudioItem item = playlist.getItem(index);
				if (item != null) {
					pendingTrackInfoItem = item;
					showDialog(PROGRESS_DIALOG_ID);
				}
			}
			return true;
		}

		// Cases that need a service started while it is unbound fill serviceIntent, which is
		// started once after the switch; trackEvent marks playback actions.
		Intent serviceIntent = null;
		boolean trackEvent = false;

		switch (menuId) {
		case 1: // Ringtone
			// With settings writable the flow goes to the storage permission step; otherwise the
			// user is sent to the write-settings screen, which returns through onActivityResult
			// with code 50 and resumes from there.
			if (ringtoneAllowed) {
				if (canWriteSettings()) {
					setTypeWithPermission(1, index);
				}
				else {
					requestWriteSettingsPermission(1, index);
				}
			}
			break;
		case 2: // Notification sound
			if (notificationAllowed) {
				if (canWriteSettings()) {
					setTypeWithPermission(2, index);
				}
				else {
					requestWriteSettingsPermission(2, index);
				}
			}
			break;
		case 3: // Alarm sound
			if (alarmAllowed) {
				if (canWriteSettings()) {
					setTypeWithPermission(3, index);
				}
				else {
					requestWriteSettingsPermission(3, index);
				}
			}
			break;
		case 4: // Share
			if (shareAllowed) {
				Intent sendIntent = null;
				if (playlist != null) {
					AudioItem item = playlist.getItem(index);
					if (item != null) {
						String text = describeItem(item);
						if (text.length() == 0) {
							text = getString(R.string.listening_to, ThemeHelper.getAppName(this, accentColor));
						}
						sendIntent = new Intent(Intent.ACTION_SEND);
						sendIntent.setType("text/plain");
						sendIntent.putExtra(Intent.EXTRA_TEXT, text);
					}
					else {
						Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					}
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				if (sendIntent != null) {
					startActivity(sendIntent);
				}
			}
			break;
		// Builds a PLAY PendingIntent that the cache service fires after the download, carrying
		// the index, playlist id, manager prefix, title and a nested PendingIntent that reloads
		// the playlist file. Only downloadable, non-live items qualify.
		case 11: // Download and play
			if (playlist != null) {
				AudioItem item = playlist.getItem(index);
				if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
					// The play intent and the playlist load intent take separate codes from
					// IdGenerator.next(). PendingIntents with the same code and equal intents are
					// matched by the system and can be reused instead of created.
					int requestCode = IdGenerator.next();
					Playlist myPlaylist = playlist;
					String title = item.title;

					// Create play intent
					Intent intent = new Intent("com.mivorio.dev378700.app441919.audio.action.PLAY",
							null,
							this,
							AudioService.class);
					intent.putExtra("com.mivorio.dev378700.app441919.extra.TRACK_INDEX", index);
					intent.putExtra("com.mivorio.dev378700.app441919.extra.PLAYER_TYPE", 1);
					if (myPlaylist != null) {
						intent.putExtra("com.mivorio.dev378700.app441919.extra.PLAYLIST_ID", myPlaylist.id);
					}
					intent.putExtra("com.mivorio.dev378700.app441919.extra.PLAYLIST_MANAGER_PREFIX",
							Audio56137_PlaylistManager.getActionPrefix());
					if (title != null && !title.isEmpty()) {
						intent.putExtra("com.mivorio.dev378700.app441919.extra.TITLE", title);
					}

					// Create playlist load intent
					Intent loadIntent = Audio56137_PlaylistManager.loadIntent(this, PLAYLIST_FILENAME);
					intent.putExtra("com.mivorio.dev378700.app441919.extra.PLAYLIST_LOAD_INTENT",
							PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

					PendingIntent intentToAttach = PendingIntent.getService(this,
							requestCode,
							intent,
							0);
					// A bound cache service is called directly; otherwise it is started with a
					// DOWNLOAD intent that carries the autoplay flag and the PendingIntent.
					if (intentToAttach != null) {
						if (audioCacheService != null) {
							audioCacheService.startDownload(item.uri, false, true, intentToAttach);
						}
						else {
							Intent startServiceIntent = new Intent("com.mivorio.dev378700.app441919.AudioCache.action.DOWNLOAD",
									null,
									getApplicationContext(),
									AudioCacheService.class);
							startServiceIntent.putExtra("com.mivorio.dev378700.app441919.extra.FROM_URI", item.uri);
							startServiceIntent.putExtra("com.mivorio.dev378700.app441919.extra.AUTOPLAY", true);
							startServiceIntent.putExtra("com.mivorio.dev378700.app441919.extra.AUTOPLAY_INTENT", intentToAttach);
							startService(startServiceIntent);
						}
						trackEvent = true;
					}
					else {
						Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
					}
				}
			}
			break;
		case 12: // Download
			if (playlist != null) {
				AudioItem item = playlist.getItem(index);
				if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
					// Without a bound cache service the download goes through a start intent with
					// autoplay off; with one it is simply queued.
					if (audioCacheService == null) {
						serviceIntent = new Intent("com.mivorio.dev378700.app441919.AudioCache.action.DOWNLOAD",
								null,
								getApplicationContext(),
								AudioCacheService.class);
						serviceIntent.putExtra("com.mivorio.dev378700.app441919.extra.FROM_URI", item.uri);
						serviceIntent.putExtra("com.mivorio.dev378700.app441919.extra.AUTOPLAY", false);
					}
					else {
						audioCacheService.queueDownload(item.uri);
					}
				}
			}
			break;
		case 13: // Cancel download
			// Cancel needs a bound cache service; when unbound the choice does nothing.
			if (playlist != null && audioCacheService != null) {
				AudioItem item = playlist.getItem(index);
				if (item != null) {
					audioCacheService.cancelDownload(item.uri);
				}
			}
			break;
		case 14:
		case 15: // Play
			playTrack(index);
			trackEvent = true;
			break;
		case 16: // Pause
			// Pause and stop act only when the service is playing this playlist and the chosen row
			// is its current track; any other row does nothing.
			if (audioService != null && playlist != null
					&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
				audioService.playerType = 1;
				audioService.setAutoPlay(false);
				serviceIntent = new Intent(audioService.getPauseAction(),
						null,
						this,
						audioService.getClass());
			}
			break;
		case 17: // Stop
			if (audioService != null && playlist != null
					&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
				audioService.playerType = 1;
				audioService.setAutoPlay(false);
				serviceIntent = new Intent(audioService.getStopAction(),
						null,
						this,
						audioService.getClass());
			}
			break;
		case 18: // Reset progress
			if (audioService != null && playlist != null) {
				boolean needRefresh = false;

				// For the current track the service position is reset as well as the stored
				// progress; other rows reset only the stored progress. The adapter is redrawn so
				// the row shows the cleared progress.
				if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
					audioService.playerType = 1;
					audioService.setAutoPlay(false);
					audioService.resetPosition();
					if (audioCacheService != null) {
						audioCacheService.setItemProgress(playlist.getUri(index), 0);
					}
					needRefresh = true;
				}
				else if (audioCacheService != null) {
					audioCacheService.setItemProgress(playlist.getUri(index), 0);
					needRefresh = true;
				}

				if (needRefresh) {
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
			break;
		case 19: // Delete download
			if (playlist != null) {
				AudioItem item = playlist.getItem(index);
				if (item != null) {
					if (audioCacheService == null) {
						// Deleting goes through a DELETE start intent when the cache service is
						// unbound, otherwise straight to the bound service.
						serviceIntent = new Intent("com.mivorio.dev378700.app441919.AudioCache.action.DELETE",
								null,
								getApplicationContext(),
								AudioCacheService.class);
						serviceIntent.putExtra("com.mivorio.dev378700.app441919.extra.FROM_URI", item.uri);
					}
					else {
						audioCacheService.deleteCache(item.uri);
					}
				}
			}
			break;
		default:
			return super.onContextItemSelected(menuItem);
		}
		if (serviceIntent != null) {
			startService(serviceIntent);
		}
		if (trackEvent) {
			getEventName();
			getActivityTitleForAnalytics();
		}
		return true;
	}

	@Override
	public void onStart() {
		super.onStart();
		seekBar = (SeekBar) findViewById(R.id.seek_bar);

		playerType = PodcastPreferences.getPlayerType(this);

		// Bind to audio service
		if (!audioServiceBound && !bindRequested) {
			bindRequested = true;
			Intent intent = new Intent("com.mivorio.dev378700.app441919.soundboard.action.START",
					null,
					this,
					SoundboardService.class);
			intent.putExtra("com.mivorio.dev378700.app441919.extra.PLAYER_TYPE", 1);
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}

		// Register broadcast receivers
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
			IntentFilter filter = new IntentFilter("com.mivorio.dev378700.app441919.Audio56137.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev378700.app441919.Audio56137.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev378700.app441919.Audio56137.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev378700.app441919.Audio56137.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev378700.app441919.Audio56137.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}
	}

	@Override
	public void onStop() {
		super.onStop();

		if (playlistExpandable && !Audio56137_PlaylistManager.isSaving(this)) {
			savePlaylist();
		}
		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}
		// Unbind from audio service
		if (audioServiceBound) {
			unbindService(audioServiceConnection);
			audioServiceBound = false;
			bindRequested = false;
		}

		// Unregister broadcast receivers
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
		// View references are dropped so setStatusText and onStart look them up again.
		trackTitleView = null;
		seekBar = null;
		hideRefreshAction();
	}

	@Override
	public void onPause() {
		super.onPause();

		if (audioService != null && audioService.isPlaying()) {
			// Stop playback unless the screen is only being rotated
			Display disp = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
			if (disp != null) {
				int rotation = disp.getRotation();
				if (rotationAtPause == rotation) {
					startService(new Intent(audioService.getStopAction(),
							null,
							this,
							audioService.getClass()));
				}
			}
		}
		// The list position is saved on every pause so restoreListPosition finds it after
		// recreation.
		saveListPosition();

		configChanging = false;
	}

	@Override
	public void onDestroy() {
		if (audioService != null && !configChanging && audioService.isPlaying()) {
			startService(new Intent(audioService.getStopAction(),
					null,
					this,
					audioService.getClass()));
		}
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackInfoItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdHelper.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	/**
	 * Expanding the refresh item's action view shows progress; when the menu is not built yet the
	 * request is stored and replayed by onCreateOptionsMenu.
	 */
	private void showRefreshAction() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			progressWhenReady = false;
		}
		else {
			progressWhenReady = true;
		}
	}

	/**
	 * Collapses the progress and also drops any stored request.
	 */
	private void hideRefreshAction() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		progressWhenReady = false;
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdHelper.reset();
			PlaylistStatus status = Audio56137_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				startPlaylistExpand();
				return;
			}
			if (status == PlaylistStatus.SAVED) {
				startPlaylistLoad(86400000L);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		configChanging = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		if (pendingTrackInfoItem != null) {
			outState.putParcelable(GETTING_TRACK_INFO, pendingTrackInfoItem);
		}
		outState.putString(LAST_BAD_7_HTML, lastBadHtml);

		outState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);

		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
			}
		}

		outState.putString(TRACK_INFO_TITLE, trackTitle);
		outState.putString(TRACK_INFO_ALBUM, trackAlbum);
		outState.putString(TRACK_INFO_ARTIST, trackArtist);
		outState.putString(TRACK_INFO_YEAR, trackYear);
		outState.putString(TRACK_INFO_SHOUTCAST, trackShoutcast);
		outState.putString(TRACK_INFO_DESCRIPTION, trackDescription);

		outState.putBoolean(START_PROGRESS_WHEN_ACTION_READY, progressWhenReady);
		outState.putBoolean(NEED_REFRESH_ACTION, needRefreshAction);
		outState.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistExpandable);
		outState.putString(STATUS_TEXT, statusText);
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

		}

	}

	/**
	 * Receives playlist manager broadcasts and installs the resulting playlist into the activity,
	 * the service and the adapter.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String intentAction = intent.getAction();

			if ("com.mivorio.dev378700.app441919.Audio56137.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(intentAction)) {
				// Computed before the field is replaced, so it compares the service's playlist
				// with the previous one; the service is kept on the new playlist only when it had
				// none or the same one.
				boolean keepServicePlaylist = audioService != null &&
						(audioService.getPlaylist() == null ||
								audioService.getPlaylist().isSamePlaylist(playlist));

				// Repeat and shuffle are read before swapping playlists and reapplied, so the
				// loaded playlist does not change the user's modes.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist currentPlaylist = Audio56137_PlaylistManager.getCurrentPlaylist();
				if (currentPlaylist != null) {
					playlist = currentPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshAdapter();
					// A loaded playlist is written back after the modes are applied, so the saved
					// file carries them.
					savePlaylist();
					if (keepServicePlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 1;
					}
				}
			}
			else if ("com.mivorio.dev378700.app441919.Audio56137.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(intentAction)) {
				// A failed load falls back to expanding the playlist from resources.
				startPlaylistExpand();
			}
			else if ("com.mivorio.dev378700.app441919.Audio56137.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(intentAction)) {
				boolean keepServicePlaylist = audioService != null &&
						(audioService.getPlaylist() == null ||
								audioService.getPlaylist().isSamePlaylist(playlist));

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist currentPlaylist = Audio56137_PlaylistManager.getCurrentPlaylist();
				if (currentPlaylist != null) {
					playlist = currentPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshAdapter();
					if (keepServicePlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 1;
					}
				}

				// Expansion finished, so the refresh progress stops.
				hideRefreshAction();
			}
			else if ("com.mivorio.dev378700.app441919.Audio56137.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(intentAction)) {
				// Nothing to do
			}
			else if ("com.mivorio.dev378700.app441919.Audio56137.PlaylistManager.broadcast.ERROR".equals(intentAction)) {
				// valueOf throws IllegalArgumentException if the status name is not a
				// PlaylistStatus; only ERROR_EXPANDING has an effect, stopping the progress.
				String statusName = intent.getStringExtra("com.mivorio.dev378700.app441919.PlaylistManager.extra.STATUS");
				if (statusName != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(statusName);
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
	 * Updates the list and seek bar from service broadcasts, ignoring any sent while the service
	 * plays another playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String intentAction = intent.getAction();

			if (!isServiceActiveOnPlaylist()) {
				return;
			}

			if ("com.mivorio.dev378700.app441919.broadcast.STATE_CHANGED".equals(intentAction)) {
				intent.getStringExtra("com.mivorio.dev378700.app441919.extra.STATE");
				intent.getIntExtra("com.mivorio.dev378700.app441919.extra.PLAYER_TYPE", 0);
				// A state change can alter any row's play indicator, so the whole list is redrawn.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.mivorio.dev378700.app441919.broadcast.POSITION_CHANGED".equals(intentAction)) {
				if (seekBar != null) {
					int seek = intent.getIntExtra("com.mivorio.dev378700.app441919.extra.SEEK_POSITION", 0);
					// The maximum is set before the progress so the new position is not clamped to
					// a stale duration.
					seekBar.setMax(audioService.getDuration());
					seekBar.setProgress(seek);
					setCurrentTimeText(TimeFormatter.format(seek));
				}
			}
			else if ("com.mivorio.dev378700.app441919.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(intentAction)) {
				// Nothing to do
			}
			else if ("com.mivorio.dev378700.app441919.broadcast.TRACK_CHANGED".equals(intentAction)) {
				// Nothing to do
			}
			else if ("com.mivorio.dev378700.app441919.broadcast.ERROR".equals(intentAction)) {
				String errorMessage = intent.getStringExtra("com.mivorio.dev378700.app441919.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					// Service errors are shown in the track title line and kept in statusText for
					// the saved state.
					setStatusText(errorMessage);
				}
			}
		}
	}

	/**
	 * True only when the service is bound and its playlist is the same playlist as this one.
	 */
	private boolean isServiceActiveOnPlaylist() {
		return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
	}

	@Override
	protected void onUserLeaveHint() {
		if (audioService != null && !configChanging && audioService.isPlaying()) {
			startService(new Intent(audioService.getStopAction(),
					null,
					this,
					audioService.getClass()));
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		case INFO_DIALOG_ID:
			LayoutInflater inflater = LayoutInflater.from(this);
			trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

			dialog = new android.support.v7.app.AlertDialog.Builder(this)
					.setCancelable(true)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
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
			break;

		case PROGRESS_DIALOG_ID:
			ProgressDialog progressDialog = new ProgressDialog(this);
			dialog = progressDialog;
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			// Cancelling the progress dialog cancels the running task and removes the dialog, so
			// the next showDialog recreates it and onPrepareDialog starts a fresh fetch.
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					if (trackInfoTask != null) {
						trackInfoTask.cancel(true);
						trackInfoTask = null;
						pendingTrackInfoItem = null;

						removeDialog(PROGRESS_DIALOG_ID);
					}
				}
			});
			break;
		default:
			return super.onCreateDialog(id);
		}

		return dialog;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == INFO_DIALOG_ID && showingTrackInfo && trackInfoView != null) {
			TextView title = (TextView) trackInfoView.findViewById(R.id.title_text);
			if (title != null) {
				title.setText(trackTitle != null && trackTitle.length() > 0 ? trackTitle : getString(R.string.track_has_no_title));
			}

			View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
			View artistLine = trackInfoView.findViewById(R.id.artist_line);
			TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
			if (trackArtist != null && trackArtist.length() > 0) {
				if (artistHeading != null) {
					artistHeading.setVisibility(View.VISIBLE);
				}
				if (artistLine != null) {
					artistLine.setVisibility(View.VISIBLE);
				}
				if (artistText != null) {
					artistText.setText(trackArtist);
					artistText.setVisibility(View.VISIBLE);
				}
			}
			else {
				if (artistHeading != null) {
					artistHeading.setVisibility(View.GONE);
				}
				if (artistLine != null) {
					artistLine.setVisibility(View.GONE);
				}
				if (artistText != null) {
					artistText.setVisibility(View.GONE);
				}
			}

			View albumHeading = trackInfoView.findViewById(R.id.album_heading);
			View albumLine = trackInfoView.findViewById(R.id.album_line);
			TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
			if (trackAlbum != null && trackAlbum.length() > 0) {
				if (albumHeading != null) {
					albumHeading.setVisibility(View.VISIBLE);
				}
				if (albumLine != null) {
					albumLine.setVisibility(View.VISIBLE);
				}
				if (albumText != null) {
					albumText.setText(trackAlbum);
					albumText.setVisibility(View.VISIBLE);
				}
			}
			else {
				if (albumHeading != null) {
					albumHeading.setVisibility(View.GONE);
				}
				if (albumLine != null) {
					albumLine.setVisibility(View.GONE);
				}
				if (albumText != null) {
					albumText.setVisibility(View.GONE);
				}
			}

			View yearHeading = trackInfoView.findViewById(R.id.year_heading);
			View yearLine = trackInfoView.findViewById(R.id.year_line);
			TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
			if (trackYear != null && trackYear.length() > 0) {
				if (yearHeading != null) {
					yearHeading.setVisibility(View.VISIBLE);
				}
				if (yearLine != null) {
					yearLine.setVisibility(View.VISIBLE);
				}
				if (yearText != null) {
					yearText.setText(trackYear);
					yearText.setVisibility(View.VISIBLE);
				}
			}
			else {
				if (yearHeading != null) {
					yearHeading.setVisibility(View.GONE);
				}
				if (yearLine != null) {
					yearLine.setVisibility(View.GONE);
				}
				if (yearText != null) {
					yearText.setVisibility(View.GONE);
				}
			}

			View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
			View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
			TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
			if (trackShoutcast != null && trackShoutcast.length() > 0) {
				if (shoutcastHeading != null) {
					shoutcastHeading.setVisibility(View.VISIBLE);
				}
				if (shoutcastLine != null) {
					shoutcastLine.setVisibility(View.VISIBLE);
				}
				if (shoutcastText != null) {
					shoutcastText.setText(trackShoutcast);
					shoutcastText.setVisibility(View.VISIBLE);
				}
			}
			else {
				if (shoutcastHeading != null) {
					shoutcastHeading.setVisibility(View.GONE);
				}
				if (shoutcastLine != null) {
					shoutcastLine.setVisibility(View.GONE);
				}
				if (shoutcastText != null) {
					shoutcastText.setVisibility(View.GONE);
				}
			}

			View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
			View descriptionLine = trackInfoView.findViewById(R.id.description_line);
			TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
			if (trackDescription != null && trackDescription.length() > 0) {
				if (descriptionHeading != null) {
					descriptionHeading.setVisibility(View.VISIBLE);
				}
				if (descriptionLine != null) {
					descriptionLine.setVisibility(View.VISIBLE);
				}
				if (descriptionText != null) {
					descriptionText.setText(trackDescription);
					descriptionText.setVisibility(View.VISIBLE);

					// The scroll is posted so it runs after layout; scrolling before the text is
					// measured would have no room to move.
					final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
					if (scrollView != null) {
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
				if (descriptionHeading != null) {
					descriptionHeading.setVisibility(View.GONE);
				}
				if (descriptionLine != null) {
					descriptionLine.setVisibility(View.GONE);
				}
				if (descriptionText != null) {
					descriptionText.setVisibility(View.GONE);
				}
			}
		}
		else if (id == PROGRESS_DIALOG_ID) {
			// Live streams use the stream metadata task unless their URL failed last time, in
			// which case the dialog opens at once with empty stream info.
			final AudioItem item = pendingTrackInfoItem;
			if (item != null) {
				if (item.type.isLiveStream()) {
					if (hasNewHtml(item.uri)) {
						pendingTrackInfoItem = item;

						StreamInfoTask.RemoteTrackInfoListener metadataListener = new StreamInfoTask.RemoteTrackInfoListener() {

							@Override
							public void onInfo(ShoutcastInfo info) {
								showTrackInfo(item, info);
							}

							@Override
							public void onError(String url, int error) {
								// Only bad HTML and unreachable errors record the URL, so
								// hasNewHtml will skip that stream next time.
								if (error == StreamInfoTask.ERROR_BAD_HTML || error == StreamInfoTask.ERROR_UNREACHABLE) {
									lastBadHtml = url;
								}
							}

						};
						StreamInfoTask infoTask = new StreamInfoTask(metadataListener);
						trackInfoTask = infoTask;
						infoTask.execute(new String[] { item.uri });
					}
					else {
						showTrackInfo(item, ShoutcastInfo.empty());
					}
				}
				else {
					pendingTrackInfoItem = item;

					// Shared by the asset and remote tasks; a null result leaves artist, album and
					// year empty, and the title and description come from the playlist item.
					TrackInfoCallback trackCallback = new TrackInfoCallback() {

						@Override
						public void onTrackInfo(TrackInfo info) {
							removeDialog(PROGRESS_DIALOG_ID);
							pendingTrackInfoItem = null;

							trackTitle = item.title;
							if (info != null) {
								trackArtist = info.artist;
								trackAlbum = info.album;
								trackYear = info.year;
							}
							else {
								trackArtist = "";
								trackAlbum = "";
								trackYear = "";
							}
							trackShoutcast = "";
							trackDescription = item.description;
							trackInfoScrollY = 0;
							showingTrackInfo = true;

							trackInfoTask = null;
							showDialog(INFO_DIALOG_ID);
						}

					};
					if (item.isAsset()) {
						AssetTrackInfoTask assetLoader = new AssetTrackInfoTask(trackCallback);
						trackInfoTask = assetLoader;
						try {
							String uri = item.uri;
							// Assets sit under the playlist folder when it is set: folder "sounds"
							// and uri "a.mp3" open "sounds/a.mp3".
							String folder = playlist != null ? playlist.folder : null;
							if (folder != null && !"".equals(folder)) {
								uri = folder + "/" + uri;
							}
							AssetFileDescriptor asset = getAssets().openFd(uri);
							assetLoader.execute(new AssetFileDescriptor[] { asset });
						} catch (IOException e) {
							// If the asset cannot be opened, the dialog still opens, posted to the
							// handler, with the item's title and description only.
							e.printStackTrace();

							trackInfoTask = null;
							pendingTrackInfoItem = null;

							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public void run() {
										removeDialog(PROGRESS_DIALOG_ID);
										pendingTrackInfoItem = null;
										trackInfoTask = null;

										trackTitle = item.title;
										trackArtist = "";
										trackAlbum = "";
										trackYear = "";
										trackShoutcast = "";
										trackDescription = item.description;
										trackInfoScrollY = 0;
										showingTrackInfo = true;

										showDialog(INFO_DIALOG_ID);
									}
								});
							}
						}
					}
					else {
						RemoteTrackInfoTask remoteTask = new RemoteTrackInfoTask(trackCallback);
						trackInfoTask = remoteTask;
						remoteTask.execute(new String[] { item.uri });
					}
				}
			}
			else {
				// Without a pending item the progress dialog is removed and a toast explains that
				// no info was found.
				if (handler != null) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							removeDialog(PROGRESS_DIALOG_ID);

							Toast.makeText(Audio56137.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
						}
					});
				}
			}
		}
	}

	// Shows the track info dialog for a live stream once its metadata is known
	private void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
		trackInfoTask = null;
		pendingTrackInfoItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(PROGRESS_DIALOG_ID);
					setStreamTrackInfo(item, info);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(INFO_DIALOG_ID);
					hasNewHtml(item.uri);
				}
			});
		}
	}

	/**
	 * Non-empty info adds the song title below the item title after a blank line and builds a
	 * status, listeners, peak, max and bitrate block; the empty sentinel, checked by identity,
	 * leaves only the title.
	 */
	private void setStreamTrackInfo(AudioItem item, ShoutcastInfo info) {
		String trackShoutcastTemp;
		if (info != null && info != ShoutcastInfo.empty()) {
			String nl = System.getProperty("line.separator");

			trackTitle = info.getSongTitle().length() > 0 ? item.title + nl + nl + info.getSongTitle() : item.title;
			boolean online = info.status != 0;
			trackShoutcastTemp = getString(online ? R.string.metadata_status_online : R.string.metadata_status_offline) + nl;
			trackShoutcastTemp += getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + nl;
			trackShoutcastTemp += getString(R.string.metadata_peak_listeners, info.peakListeners) + nl;
			trackShoutcastTemp += getString(R.string.metadata_max_listeners, info.maxListeners) + nl;
			trackShoutcastTemp += getString(R.string.metadata_bitrate, info.bitrate);
		}
		else {
			trackTitle = item.title;
			trackShoutcastTemp = "";
		}
		trackShoutcast = trackShoutcastTemp;
		trackArtist = "";
		trackAlbum = "";
		trackYear = "";
		trackDescription = item.description;
	}

	/**
	 * False for a null URL and for the URL whose fetch last failed.
	 */
	private boolean hasNewHtml(String url) {
		return url != null && !url.equals(lastBadHtml);
	}

	/**
	 * True only with a bound cache service, a non-empty name and an existing file at the service's
	 * path for it.
	 */
	private boolean cacheFileExists(String fileName) {
		return audioCacheService != null && fileName != null && fileName.length() > 0
				&& new File(audioCacheService.getFilePath(fileName)).exists();
	}

	/**
	 * Adds artist, album and year in parentheses after the title, listing only those present:
	 * title "Rain" with only album "Nature" gives "Rain (Nature)". URL items append a space and
	 * the URI; an empty title falls back to the URI alone. The result is wrapped in the
	 * listening_to text.
	 */
	private String describeItem(AudioItem item) {
		String text = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				if (hasArtist || hasAlbum || hasYear) {
					String details = title + " (";
					if (hasArtist) {
						details += artist;
						if (hasAlbum) {
							details += ", " + album;
						}
						if (hasYear) {
							details += ", " + year;
						}
					}
					else if (hasAlbum) {
						details += album;
						if (hasYear) {
							details += ", " + year;
						}
					}
					else if (hasYear) {
						details += year;
					}
					title = details + ")";
				}
				text = item.isUrl() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
			}
			else if (item.uri != null && item.uri.length() > 0) {
				text = item.uri;
			}
		}
		return getString(R.string.listening_to, text);
	}

	// Hands a freshly loaded playlist to the service, keeping the current track selected
	private void syncServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist prevPlaylist = audioService.getPlaylist();
			if (prevPlaylist != null) {
				Playlist.ensureInitialized();
				if (!prevPlaylist.matches(playlist)) {
					if (!prevPlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					// The service's current index is kept when it still points at the service's
					// current item; otherwise the item is looked up in the new playlist, first as
					// an item and then by URI. An index that stays -1 or out of range leaves the
					// new playlist's index unchanged.
					int index = prevPlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.areSame(prevPlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem item = audioService.getCurrentItem();
						if (item != null) {
							index = newPlaylist.indexOf(item);
							if (index == -1) {
								index = newPlaylist.indexOfUri(item.uri);
							}
						}
						else {
							index = -1;
						}
					}
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// Playback state is copied so the new playlist reports the same playing or paused
				// state as the one it replaces.
				newPlaylist.playbackState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 1;
		}
	}

	/**
	 * Reconciles the cache service's records with the files on disk and the service's playback
	 * state in the background, then redraws the list if anything changed. activity must be
	 * assigned before execute, since doInBackground reads it.
	 */
	final class PlaylistCacheTask extends AsyncTask<Object, Object, Object> {
		Audio56137 activity;

		@Override
		protected Object doInBackground(Object... params) {
			boolean needRefresh = false;

			if (activity.playlist != null && activity.audioCacheService != null) {
				boolean persistCache = CachePreferences.isCacheEnabled();
				boolean autoDownloadEnabled = CachePreferences.isAutoDownloadEnabled();
				if (activity.audioService != null) {
					boolean useService = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					// When the service plays another playlist, the empty item ensures no row
					// matches as current.
					AudioItem serviceItem = useService ? activity.audioService.getCurrentItem() : AudioItem.empty();

					int count = activity.playlist.size();
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							boolean isCurrent = item.matches(serviceItem);
							if (activity.audioCacheService.hasItem(uri)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(uri);
								// A cached flag is cleared when caching is off or the file is
								// gone; a downloaded but unflagged item is flagged when its file
								// exists and reset to NONE otherwise.
								if (cacheItem.cached) {
									if (!(persistCache && activity.cacheFileExists(cacheItem.fileName))) {
										activity.audioCacheService.setItemFlag(uri, false);
										needRefresh = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (persistCache && activity.cacheFileExists(cacheItem.fileName)) {
										activity.audioCacheService.setItemFlag(uri, true);
									}
									else {
										activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
									}
									needRefresh = true;
								}
								CacheItem.CacheState cacheState = cacheItem.state;
								// Queued items are queued again when auto-download is on; a row
								// still marked PLAYING or STREAMING that is not the service's
								// current track is set to STOPPED.
								if (autoDownloadEnabled && cacheState == CacheItem.CacheState.QUEUED) {
									if (item.isDownloadable() && !item.type.isLiveStream()) {
										activity.audioCacheService.queueDownload(item.uri);
									}
								}
								else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
										&& (!useService || !isCurrent)) {
									activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
									needRefresh = true;
								}
							}
							// The service's current track gets its live status: STREAMING or
							// PLAYING while playing, PAUSED when paused.
							if (useService && isCurrent) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
									}
									else {
										activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
									}
									needRefresh = true;
								}
								else if (activity.audioService.isPaused()) {
									activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
									needRefresh = true;
								}
							}
						}
					}
				}
				else {
					// Without a service only the cached flag and downloaded state are checked; the
					// continue statements skip items that are already consistent.
					int count = activity.playlist.size();
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							if (activity.audioCacheService.hasItem(uri)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(uri);
								if (cacheItem.cached) {
									if (persistCache && activity.cacheFileExists(cacheItem.fileName)) {
										continue;
									}
									activity.audioCacheService.setItemFlag(uri, false);
								}
								else {
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}
									if (persistCache && activity.cacheFileExists(cacheItem.fileName)) {
										activity.audioCacheService.setItemFlag(uri, true);
									}
									else {
										activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
									}
								}
								needRefresh = true;
							}
						}
					}
				}
			}
			return needRefresh;
		}

		@Override
		protected void onCancelled() {
		}

		@Override
		protected void onPostExecute(Object result) {
			// The boxed Boolean from doInBackground; the list is redrawn only when a record
			// changed and the task was not cancelled.
			Boolean refresh = (Boolean) result;

			if (!isCancelled() && refresh && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Sets the local current index first, then plays only when the adapter has an item at the
	 * index and the service is bound; the same play intent is used to bind if the connection was
	 * lost.
	 */
	private void playTrack(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		if ((adapter != null ? (AudioItem) adapter.getItem(index) : null) != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 1;
			audioService.setAutoPlay(false);
			Intent intent = new Intent(audioService.getPlayAction(),
					null,
					this,
					audioService.getClass());
			intent.putExtra("com.mivorio.dev378700.app441919.extra.TRACK_INDEX", index);
			startService(intent);
			// Dropping the cached view makes setStatusText look it up again.
			trackTitleView = null;
			if (!audioServiceBound) {
				bindRequested = true;
				bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
			}
		}
	}

	/**
	 * statusText is kept even when the view is not found, so it is still saved in the instance
	 * state.
	 */
	private void setStatusText(String text) {
		statusText = text;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}

	private void setCurrentTimeText(String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	@Override
	public void onClick(View view) {
		if (view == null) {
			return;
		}
		int id = view.getId();
		switch (id) {
		case R.id.play:
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 1;
				Intent intent = new Intent(audioService.getPlayAction(),
						null,
						this,
						audioService.getClass());
				intent.putExtra("com.mivorio.dev378700.app441919.extra.TRACK_INDEX", (playlist != null ? playlist.getCurrentIndex() : 0));
				intent.putExtra("com.mivorio.dev378700.app441919.extra.PLAYER_TYPE", 1);
				startService(intent);

				getEventName();
				getActivityTitleForAnalytics();
			}
			break;
		case R.id.pause:
			if (audioService != null) {
				Intent intent = new Intent(audioService.getPauseAction(),
						null,
						this,
						audioService.getClass());
				startService(intent);
			}
			break;
		case R.id.stop:
			if (audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(),
						null,
						this,
						audioService.getClass());
				startService(intent);
			}
			break;
		case R.id.prev:
			if (isServiceActiveOnPlaylist()) {
				Intent intent = new Intent(audioService.getPreviousAction(),
						null,
						this,
						audioService.getClass());
				startService(intent);
			}
			else if (playlist != null) {
				playlist.previous();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
			break;
		case R.id.next:
			if (isServiceActiveOnPlaylist()) {
				Intent intent = new Intent(audioService.getNextAction(),
						null,
						this,
						audioService.getClass());
				startService(intent);
			}
			else if (playlist != null) {
				playlist.next(Playlist.Advance.MANUAL);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
			break;
		case R.id.indicator_shuffle:
			// Shuffle mode stays fixed; only the message is looked up
			if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
				getString(R.string.audio_shuffle_is_on);
			}
			else {
				getString(R.string.audio_shuffle_is_off);
			}
			break;
		case R.id.indicator_repeat:
			// Each tap cycles OFF to ONE_TRACK to ALL_TRACKS to OFF and shows a toast naming the
			// new mode.
			final Playlist.RepeatMode repeatMode = getRepeatMode();
			switch (repeatMode) {
			case OFF:
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
				break;
			case ONE_TRACK:
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
				break;
			case ALL_TRACKS:
				setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
				break;
			default:
				break;
			}
			break;
		}
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * The playlist travels through the manager's static current-playlist slot because the save
	 * intent carries only the file name.
	 */
	private void savePlaylist() {
		Intent saveIntent = new Intent("com.mivorio.dev378700.app441919.Audio56137.PlaylistManager.action.SAVE",
				null,
				this,
				Audio56137_PlaylistManager.class);
		saveIntent.putExtra("com.mivorio.dev378700.app441919.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		Audio56137_PlaylistManager.setCurrentPlaylist(playlist);
		startService(saveIntent);
	}

	/**
	 * maxDownloadAge goes to the manager in milliseconds; onCreate passes 0 while restoring a
	 * track info dialog and 86400000 otherwise.
	 */
	private void startPlaylistLoad(long maxDownloadAge) {
		Intent loadIntent = new Intent("com.mivorio.dev378700.app441919.Audio56137.PlaylistManager.action.LOAD",
				null,
				this,
				Audio56137_PlaylistManager.class);
		loadIntent.putExtra("com.mivorio.dev378700.app441919.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		loadIntent.putExtra("com.mivorio.dev378700.app441919.PlaylistManager.extra.MAX_AGE_MILLISECS", maxDownloadAge);
		startService(loadIntent);
	}

	/**
	 * Seeds the manager with an empty playlist holding the id, modes and owner class, then passes
	 * resource array ids for files, titles, descriptions and types; the manager expands, saves and
	 * broadcasts EXPANDED, which stops the progress shown here.
	 */
	private void startPlaylistExpand() {
		Intent expandIntent = new Intent("com.mivorio.dev378700.app441919.Audio56137.PlaylistManager.action.EXPAND",
				null,
				getApplicationContext(),
				Audio56137_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.id = "Audio56137/playlist_14";
		expander.origin = Playlist.Origin.MANUAL;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.ownerClass = getClass().getName();
		Audio56137_PlaylistManager.setCurrentPlaylist(expander.build());
		expandIntent.putExtra("com.mivorio.dev378700.app441919.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio56137_track_files);
		expandIntent.putExtra("com.mivorio.dev378700.app441919.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio56137_track_titles);
		expandIntent.putExtra("com.mivorio.dev378700.app441919.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio56137_track_descriptions);
		expandIntent.putExtra("com.mivorio.dev378700.app441919.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio56137_track_types);
		expandIntent.putExtra("com.mivorio.dev378700.app441919.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		expandIntent.putExtra("com.mivorio.dev378700.app441919.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(expandIntent);
		showRefreshAction();
	}

	/**
	 * Returns "soundboard_event".
	 */
	private static String getEventName() {
		return "Soundboard".toLowerCase() + "_event";
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio56137_activity_title);

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (accentColor == -1) {
			accentColor = ThemeHelper.getAccentColor(this);
		}

		// gettingTrackInfo is true when the info dialog was showing or a fetch was pending at save
		// time.
		boolean gettingTrackInfo = false;
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
			gettingTrackInfo = showingTrackInfo;
			lastBadHtml = savedInstanceState.getString(LAST_BAD_7_HTML);

			pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable(GETTING_TRACK_INFO);
			if (pendingTrackInfoItem != null) {
				gettingTrackInfo = true;
			}

			trackTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
			trackAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
			trackArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
			trackYear = savedInstanceState.getString(TRACK_INFO_YEAR);
			trackShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
			trackDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
			trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);

			statusText = savedInstanceState.getString(STATUS_TEXT);
			if (statusText != null) {
				setStatusText(statusText);
			}
			progressWhenReady = savedInstanceState.getBoolean(START_PROGRESS_WHEN_ACTION_READY);
			needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);
			playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE);
		}
		Intent intent = getIntent();
		boolean fromNotification = false;
		if (intent != null) {
			autoPlayTrack = intent.getIntExtra(AUTO_PLAY_TRACK, INVALID_TRACK_INDEX);
			fromNotification = intent.getBooleanExtra(FROM_NOTIFICATION, false);
		}

		// Auto-play of the first track is armed only on a fresh launch that did not come from a
		// notification.
		autoPlayPending = savedInstanceState == null && !fromNotification;

		// While the manager is already loading, expandability is computed only on a fresh start
		// (restored state already has it), and progress is shown if it is expanding.
		if (Audio56137_PlaylistManager.isLoading(this)) {
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio56137_track_types, R.array.Audio56137_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Audio56137_PlaylistManager.isExpanding(this)) {
				showRefreshAction();
			}
		}
		else {
			// Expandable playlists are loaded through the manager and arrive via
			// PlaylistManagerReceiver; others are built at once from the resource arrays and shown
			// immediately.
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio56137_track_types, R.array.Audio56137_track_files);
			if (playlistExpandable) {
				long maxDownloadAge = 86400000L;
				needRefreshAction = true;

				if (showingTrackInfo || gettingTrackInfo) {
					maxDownloadAge = 0L;
				}
				startPlaylistLoad(maxDownloadAge);
			}
			else {
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.id = "Audio56137/playlist_14";
				expander = expander.addTracks(this,
						R.array.Audio56137_track_files,
						R.array.Audio56137_track_titles,
						R.array.Audio56137_track_descriptions,
						R.array.Audio56137_track_types);
				expander.origin = Playlist.Origin.MANUAL;
				expander.shuffleMode = getShuffleMode();
				expander.repeatMode = getRepeatMode();
				expander.ownerClass = getClass().getName();
				playlist = expander.build();
				refreshAdapter();
			}
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdHelper.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		// The starting rotation is recorded for the comparison in onPause.
		Display disp = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (disp != null) {
			rotationAtPause = disp.getRotation();
		}
	}

	/**
	 * One listener serves both buttons, so it must tell them apart by the which argument.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
			DialogInterface.OnCancelListener cancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * requestCode 1, 2 or 3 doubles as the permission request code and as the ringtone type
	 * selector. The pending pair is stored first so the permission result can find the index; with
	 * the permission already granted the sound is set at once and the pair cleared.
	 */
	private void setTypeWithPermission(final int requestCode, final int index) {
		pendingRequestCode = requestCode;
		pendingItemIndex = index;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Audio56137.this,
										new String[] {
												Manifest.permission.WRITE_EXTERNAL_STORAGE,
										},
										pendingRequestCode);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingRequestCode = -1;
								pendingItemIndex = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingItemIndex = -1;
					}
				});
			}
			else {
				ActivityCompat.requestPermissions(this,
						new String[] {
								Manifest.permission.WRITE_EXTERNAL_STORAGE,
						},
						requestCode);
			}
		}
		else {
			switch (requestCode) {
				case 1:
					setAsRingtone(index, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setAsRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setAsRingtone(index, RingtoneManager.TYPE_ALARM);
					break;
				default:
					break;
			}
			pendingRequestCode = -1;
			pendingItemIndex = -1;
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
										   String permissions[], int[] grantResults) {
		switch (requestCode) {
			case 1: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case 2: {
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case 3: {
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingItemIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default: {
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			}
		}
		pendingRequestCode = -1;
		pendingItemIndex = -1;
	}

	/**
	 * Opens the system write-settings screen for this package with request code 50, keeping the
	 * type and index for onActivityResult; declining or cancelling clears them.
	 */
	private void requestWriteSettingsPermission(final int requestCode, int index) {
		pendingRequestCode = requestCode;
		pendingItemIndex = index;
		showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.mivorio.dev378700.app441919"));
						startActivityForResult(intent, 50);
						break;
					case DialogInterface.BUTTON_NEGATIVE:
					default:
						pendingRequestCode = -1;
						pendingItemIndex = -1;
						break;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingRequestCode = -1;
				pendingItemIndex = -1;
			}
		});
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (pendingRequestCode != -1 && pendingItemIndex != -1) {
					setTypeWithPermission(pendingRequestCode, pendingItemIndex);
				}
			}
			else {
				pendingRequestCode = -1;
				pendingItemIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Requires mounted external storage, a loaded playlist, a valid index and a non-live item, and
	 * a phone radio for the ringtone type; the item, playlist folder and type go to
	 * SetRingtoneService, which answers through SetRingtoneReceiver.
	 */
	private void setAsRingtone(int index, int type) {
		if (isExternalStorageMounted()) {
			if (playlist != null) {
				AudioItem item = null;

				if (playlist.isValidIndex(index)) {
					item = playlist.getItem(index);
				}

				if (item != null) {
					if (item.type.isLiveStream()) {
						Toast.makeText(Audio56137.this, getString(R.string.unable_to_set_live_stream,
								getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
					}
					else {
						if (!hasPhoneRadio() && type == RingtoneManager.TYPE_RINGTONE) {
							Toast.makeText(Audio56137.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						}
						else {
							Intent serviceIntent = new Intent(Audio56137.this, SetRingtoneService.class);

							serviceIntent.putExtra("com.mivorio.dev378700.app441919.SetRingtoneService.AUDIO_ITEM", item);
							serviceIntent.putExtra("com.mivorio.dev378700.app441919.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							serviceIntent.putExtra("com.mivorio.dev378700.app441919.SetRingtoneService.RINGTONE_TYPE", type);
							startService(serviceIntent);
						}
					}
				}
				else {
					Toast.makeText(Audio56137.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else {
				Toast.makeText(Audio56137.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else {
			// Wrong sdcard state
			Toast.makeText(Audio56137.this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)),
					Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Only the three RingtoneManager types map to names; any other value throws
	 * IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int type) {
		int stringId = 0;
		switch (type) {
		case RingtoneManager.TYPE_RINGTONE:
			stringId = R.string.ringtone;
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			stringId = R.string.notification_sound;
			break;
		case RingtoneManager.TYPE_ALARM:
			stringId = R.string.alarm_sound;
			break;
		default: throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
		}
		return getString(stringId);
	}

	// BroadcastReceivers
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String intentAction = intent.getAction();

			if ("com.mivorio.dev378700.app441919.SetRingtoneService.RINGTONE_SET".equals(intentAction)) {
				// Nothing to do
			}
			else if ("com.mivorio.dev378700.app441919.SetRingtoneService.ERROR".equals(intentAction)) {
				// Nothing to do
			}
		}
	}

	/**
	 * Reads "listIndex" from this activity's preferences, defaulting to the top row.
	 */
	private void restoreListPosition() {
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			int position = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(position);
			}
		}
	}

	private void saveListPosition() {
		if (layoutManager != null) {
			// The first fully visible row is stored; NO_POSITION, as with an empty list, stores 0.
			int position = layoutManager.findFirstCompletelyVisibleItemPosition();

			if (position == RecyclerView.NO_POSITION) {
				position = 0;
			}

			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", position);
					editor.commit();
				}
			}
		}
	}

	/**
	 * Creates the adapter the first time, with this activity as both listeners, and afterwards
	 * only swaps its playlist; then restores the scroll position and consumes any pending
	 * auto-play.
	 */
	private void refreshAdapter() {

		RecyclerView list = recyclerView;
		if (list == null) {
			return;
		}

		if (list.getAdapter() == null) {
			list.setAdapter(new PlaylistAdapter(this,
					this,
					this,
					playlist,
					R.layout.audio_list_row_audio56137));
		}
		else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		restoreListPosition();

		if (playlist != null) {
			if (audioService != null) {
				if (autoPlayTrack >= 0) {
					boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
					// Plays only when the service is stopped, or paused on another playlist, since
					// && binds before ||; a service paused on this playlist is left alone. Both
					// auto-play triggers are cleared either way, so they fire at most once, and
					// without a bound service the connection callback handles them.
					if (audioService.isStopped() || audioService.isPaused() && !sameList) {
						playTrack(autoPlayTrack);
					}
					autoPlayTrack = INVALID_TRACK_INDEX;
					autoPlayPending = false;
				}
				else if (autoPlayPending) {
					boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
					if (audioService.isStopped() || audioService.isPaused() && !sameList) {
						playTrack(0);
					}
					autoPlayPending = false;
				}
			}
		}
	}

}
