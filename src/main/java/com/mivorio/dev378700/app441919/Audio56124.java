/*
 * Runs a soundboard screen that lists tracks built from resource arrays. The list is built either
 * directly or through the Audio56124_PlaylistManager service, which loads, expands and saves it as
 * Audio56124_playlist.json and answers with local broadcasts. The activity binds to the playback
 * service in onStart, reconciles its own playlist with the service's when the connection arrives,
 * and sends play, pause, stop, previous and next as service intents. A per-track context menu sets
 * a track as ringtone, notification or alarm after the needed permissions, shares it, or drives
 * the cache service's download, delete and progress calls. Track details are fetched by AsyncTasks
 * behind a progress dialog and shown in a second managed dialog, with their fields kept across
 * recreation through the saved-instance bundle; receivers live from onStart to onStop, so
 * broadcasts only update a started screen.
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
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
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
 * Implements View.OnClickListener, whose onClick dispatches on the playback button ids, and serves
 * as the adapter's item-click and context-menu listener, so list taps land in onItemClick and
 * onCreateItemContextMenu.
 */
public class Audio56124 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

	private static boolean enabled = true;
	/**
	 * Static, so one checker is shared by every instance of this screen; isParentReachable asks it
	 * about the "material" key.
	 */
	private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

	/**
	 * Created while the activity is constructed, so it posts to the main thread; task callbacks
	 * use it to reach dialogs and fields on that thread.
	 */
	private final Handler handler = new Handler();

	private LocalBroadcastManager broadcastManager;
	private AudioServiceReceiver audioServiceReceiver;
	private AudioService audioService;
	/**
	 * True between onServiceConnected and either onServiceDisconnected or the unbind in onStop;
	 * playTrackAt binds only while it is false.
	 */
	private boolean serviceBound = false;
	/**
	 * Set once a bind has been requested, so onStart does not issue a second bindService while one
	 * is outstanding; playTrackAt sets it too, and onStop clears it together with serviceBound.
	 */
	private boolean serviceStartRequested = false;
	private AudioCacheService audioCacheService;
	private PlaylistManagerReceiver playlistReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private boolean cacheServiceBound;
	private PlaylistLoadTask pendingLoader;
	private CacheRefreshTask cacheRefreshTask;

	/**
	 * needRefresh keeps the refresh menu item in onCreateOptionsMenu, and progressRequested
	 * records that the refresh action should be expanded once that menu item exists. Both, with
	 * playlistExpandable, survive recreation through the bundle.
	 */
	private boolean playlistExpandable;
	private boolean needRefresh;
	private MenuItem refreshMenuItem;
	private boolean progressRequested;
	private int toolbarSwatch;
	/**
	 * -1 means not yet read; onCreate fills it from ThemeHelper.getAccentColor, and the share text
	 * uses it to pick the app name.
	 */
	private int accentIndex = -1;

	private SeekBar seekBar;
	private View trackInfoView;
	private TextView titleView;
	private TextView currentTimeView;
	private PlayerType playbackMode = PlayerType.STREAM;
	private Toast toast = null;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private Playlist playlist;
	/**
	 * A one-shot request to start playback, consumed by whichever of onServiceConnected and
	 * refreshList first has both a playlist and a service. autoPlayTrack names a track from the
	 * launching intent and wins over autoPlayPending, which starts track 0; both go back to -1 and
	 * false once used.
	 */
	private boolean autoPlayPending;
	private int autoPlayTrack = -1;
	private int resumeOffsetValue = -536870913;
	private int resumeOffsetAltValue = -536870913;

	/**
	 * State of the track info flow: pendingItem is the item whose details are being fetched behind
	 * progress dialog 3, pendingTask the AsyncTask doing it, and the trackInfo fields are what
	 * onPrepareDialog writes into info dialog 2. All of them are saved in onSaveInstanceState and
	 * read back in onCreate, so the dialogs can be rebuilt after recreation.
	 */
	AudioItem pendingItem;
	TrackInfoTask pendingTask;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	int trackInfoScrollY;
	boolean showingTrackInfo;
	/**
	 * Uri of the last stream whose info lookup failed with bad HTML or an unreachable host. It is
	 * written from the StreamInfoTask error callback, hence volatile, and isNewHtml compares
	 * against it so the same stream is not asked again.
	 */
	volatile String lastBadHtml;
	private boolean showRingtoneMenu = true;
	private boolean showNotificationMenu = true;
	private boolean showAlarmMenu = true;
	private boolean showShareMenu = true;
	private boolean showShareItem = true;

	private String statusText;

	/**
	 * Menu group and track position of a set-as-sound action waiting on a permission; -1 in either
	 * means nothing is waiting. They are read back after the settings screen returns and after the
	 * storage permission answer.
	 */
	private int pendingPermissionGroup = -1;
	private int pendingPermissionItem = -1;
	/**
	 * True from onRetainCustomNonConfigurationInstance, which runs when the activity is torn down
	 * for a configuration change, until the next onPause; onDestroy and onUserLeaveHint leave
	 * playback running while it is set.
	 */
	private boolean retainingConfig;
	private boolean titleBlinkVisible = false;
	/**
	 * Each run flips currentTimeView between shown and hidden. The flag is applied and then
	 * inverted, so starting from false the first run hides the view and the second shows it;
	 * nothing happens while the view has not been looked up.
	 */
	private BlinkHelper blinkRunnable = new BlinkHelper(new Runnable() {
		@Override
		public final void run() {
			if (Audio56124.this.currentTimeView != null) {
				Audio56124.this.currentTimeView.setVisibility(Audio56124.this.titleBlinkVisible ? View.VISIBLE : View.INVISIBLE);
				Audio56124.this.titleBlinkVisible = !Audio56124.this.titleBlinkVisible;
			}
		}
	});
	/**
	 * Copies the service's playback position into the seek bar and elapsed-time label, then
	 * reposts itself one second later only while the service reports playing, so the loop ends by
	 * itself when playback stops. A position of -1 goes to the seek bar as is while the label
	 * shows 0:00. The label view is looked up on first use.
	 */
	private Runnable progressRunnable = new Runnable() {
		@Override
		public final void run() {
			if (Audio56124.this.audioService != null) {
				if (Audio56124.this.seekBar != null) {
					final int currentPosition = Audio56124.this.audioService.getPosition();
					if (currentPosition != -1) {
						Audio56124.this.seekBar.setProgress(currentPosition);
						if (Audio56124.this.currentTimeView == null) {
							Audio56124.this.currentTimeView = (TextView) Audio56124.this.findViewById(R.id.time_current);
						}
						if (Audio56124.this.currentTimeView != null) {
							Audio56124.this.currentTimeView.setText(TimeFormatter.format(currentPosition));
						}
					}
					else {
						Audio56124.this.seekBar.setProgress(currentPosition);
						if (Audio56124.this.currentTimeView == null) {
							Audio56124.this.currentTimeView = (TextView) Audio56124.this.findViewById(R.id.time_current);
						}
						if (Audio56124.this.currentTimeView != null) {
							Audio56124.this.currentTimeView.setText("0:00");
						}
					}
					if (Audio56124.this.audioService.isPlaying()) {
						Audio56124.this.seekBar.postDelayed(this, 1000L);
					}
				}
			}
		}
	};
	/**
	 * Rotation at creation; onPause compares the current rotation with it before deciding to stop
	 * playback.
	 */
	private int displayRotation = -1;

	/**
	 * Reconciles playlists when the playback service connects, then runs any pending auto-play.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder binder) {
			// The binder is a ServiceBinder holding the service behind serviceReference; the cast
			// assumes the bound service is an AudioService.
			Audio56124.this.audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
			Audio56124.this.serviceBound = true;
			if (Audio56124.this.playlist != null && Audio56124.this.audioService != null) {
				final Playlist audioServicePlaylist = Audio56124.this.audioService.getPlaylist();
				// A missing or empty service playlist is replaced by this screen's list. When both
				// describe the same playlist, this screen adopts the service's instance so the
				// current index and playback state shown match what is playing, and the adapter is
				// pointed at it. A service on some other playlist is left as it is.
				if (audioServicePlaylist == null || audioServicePlaylist.size() == 0) {
					Audio56124.this.audioService.setPlaylist(Audio56124.this.playlist);
					Audio56124.this.audioService.playerType = 1;
					Audio56124.this.audioService.setAutoPlay(false);
				}
				else if (Audio56124.this.playlist.isSamePlaylist(audioServicePlaylist)) {
					Audio56124.this.playlist = audioServicePlaylist;
					Audio56124.this.audioService.playerType = 1;
					Audio56124.this.audioService.setAutoPlay(false);
					final PlaylistAdapter playlistAdapter = (PlaylistAdapter) Audio56124.this.recyclerView.getAdapter();
					if (playlistAdapter != null) {
						playlistAdapter.setPlaylist(audioServicePlaylist);
					}
				}
				// Runs only inside the playlist branch above, so auto-play waits for refreshList
				// when the playlist is not built yet. Clearing both flags afterwards stops
				// refreshList from starting the track a second time.
				if (Audio56124.this.autoPlayTrack >= 0) {
					Audio56124.this.playTrackAt(Audio56124.this.autoPlayTrack);
					Audio56124.this.autoPlayTrack = -1;
					Audio56124.this.autoPlayPending = false;
				}
				else if (Audio56124.this.autoPlayPending) {
					Audio56124.this.playTrackAt(0);
					Audio56124.this.autoPlayPending = false;
				}
			}
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			// Only the flag is cleared; audioService keeps its last reference until onDestroy.
			Audio56124.this.serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder binder) {
			// Once connected, the cache service is pointed at audio_cache.dat first, and only then
			// is mergeAndDelete called with Audio56124_cache.dat.
			Audio56124.this.audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
			Audio56124.this.cacheServiceBound = true;
			Audio56124.this.audioCacheService.selectFile("audio_cache.dat");
			Audio56124.this.audioCacheService.mergeAndDelete("Audio56124_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			// Losing the cache service also drops pendingLoader.
			Audio56124.this.cacheServiceBound = false;
			Audio56124.this.pendingLoader = null;
		}
	};

	/**
	 * Returns "soundboard_event": the type name lowercased plus a suffix.
	 */
	private static String getEventName() {
		return ("Soundboard").toLowerCase() + "_event";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio56124_activity_title);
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
	protected void onToolbarSwatchReady(final int vibrantColor, final int darkMutedColor) {
		// -1 is taken as no colour, so toolbarSwatch keeps its last valid vibrant colour.
		if (vibrantColor != -1) {
			toolbarSwatch = vibrantColor;
		}
	}

	@Override
	public String[] getParentClassNamesArray() {
		// Parent activity class names come from the activity_000_classes string array.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isParentReachable() {
		return Audio56124.parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Builds the share line for one item: the title, then artist, album and year in parentheses
	 * joined by ", " with missing ones skipped, then the uri after a space when the item is a URL.
	 * Without a title only the uri is used. The result always passes through the listening_to
	 * string, even when the built text is empty or the item is null. Example: title "Song", artist
	 * "Band", no album, year "1999" gives "Song (Band, 1999)".
	 */
	private String getNowPlayingText(AudioItem audioItem) {
		String itemText = "";
		if (audioItem != null) {
			String text = audioItem.title;
			if (text != null && text.length() > 0) {
				final String artist = audioItem.artist;
				final String album = audioItem.album;
				final String year = audioItem.year;
				final boolean hasArtist = artist != null && artist.length() > 0;
				final boolean hasAlbum = album != null && album.length() > 0;
				final boolean hasYear = year != null && year.length() > 0;
				if (hasArtist || hasAlbum || hasYear) {
					text += " (";
					if (hasArtist) {
						text = text + artist;
						if (hasAlbum) {
							text = text + ", " + album;
						}
						if (hasYear) {
							text = text + ", " + year;
						}
					}
					else if (hasAlbum) {
						text += album;
						if (hasYear) {
							text = text + ", " + year;
						}
					}
					else if (hasYear) {
						text += year;
					}
					text += ")";
				}
				if (audioItem.isUrl()) {
					if (text.length() > 0) {
						text += " ";
					}
					itemText = text + audioItem.uri;
				}
				else {
					itemText = text;
				}
			}
			else {
				final String uri = audioItem.uri;
				if (uri != null && uri.length() > 0) {
					itemText = audioItem.uri;
				}
			}
		}
		return this.getString(R.string.listening_to, itemText);
	}

	/**
	 * Runs the set-as-sound action for menu group menuGroup on track trackIndex once external
	 * storage can be written. Groups map to sound types as 1 to TYPE_RINGTONE, 2 to
	 * TYPE_NOTIFICATION and 3 to TYPE_ALARM, matching getSoundTypeName. The group number is also
	 * the permission request code, so onRequestPermissionsResult maps back the same way; keep both
	 * switches in step.
	 */
	private void applyAfterPermission(final int menuGroup, final int trackIndex) {
		pendingPermissionGroup = menuGroup;
		pendingPermissionItem = trackIndex;
		// Storage permission missing: when the system says a rationale is due, a confirm dialog
		// explains it first; otherwise the request goes out directly. The request code is the menu
		// group, so onRequestPermissionsResult can tell which sound type to set.
		if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				this.showConfirmDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(final DialogInterface dialogInterface, final int which) {
						switch (which) {
							// The negative button and any other value drop the pending request.
							case DialogInterface.BUTTON_POSITIVE: {
								// The stored group is used as request code; it equals menuGroup
								// here since it was stored at the top of the method.
								ActivityCompat.requestPermissions(Audio56124.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, Audio56124.this.pendingPermissionGroup);
								break;
							}
							case DialogInterface.BUTTON_NEGATIVE:
							default: {
								Audio56124.this.pendingPermissionGroup = -1;
								Audio56124.this.pendingPermissionItem = -1;
								break;
							}
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(final DialogInterface dialogInterface) {
						Audio56124.this.pendingPermissionGroup = -1;
						Audio56124.this.pendingPermissionItem = -1;
					}
				});
			}
			else {
				ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, menuGroup);
			}
		}
		else {
			// Permission already held, so the action runs at once. Groups other than 1 to 3 do
			// nothing, and the pending fields are cleared in every case.
			switch (menuGroup) {
				case 1: {
					setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				}
				case 2: {
					setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				}
				case 3: {
					setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
					break;
				}
			}
			pendingPermissionGroup = -1;
			pendingPermissionItem = -1;
		}
	}

	/**
	 * Asks the playlist manager service to load Audio56124_playlist.json, passing maxAgeMillis as
	 * the maximum age extra. The outcome arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
	 * broadcast; the latter makes PlaylistManagerReceiver rebuild the list with expandPlaylist.
	 */
	private void loadPlaylist(final long maxAgeMillis) {
		final Intent intent = new Intent("com.mivorio.dev378700.app441919.Audio56124.PlaylistManager.action.LOAD", null, this, Audio56124_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev378700.app441919.PlaylistManager.extra.FILENAME", "Audio56124_playlist.json");
		intent.putExtra("com.mivorio.dev378700.app441919.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	/**
	 * Opens the info dialog for a live stream. The dialog work is posted to the handler because
	 * this may be reached from a task callback; the pending task and item are cleared first, so
	 * the progress dialog's cancel listener finds nothing left to cancel.
	 */
	private void showTrackInfo(final AudioItem audioItem, final ShoutcastInfo shoutcastInfo) {
		pendingTask = null;
		pendingItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public final void run() {
					Audio56124.this.removeDialog(3);
					// A null result or the shared empty instance, compared by reference, means no
					// stream details and only the item title. Otherwise the song title follows
					// after a blank line, and the stream section gets five lines joined by the
					// platform line separator: online or offline status, current and unique
					// listeners, peak listeners, maximum listeners and bitrate, with no separator
					// after the last.
					if (shoutcastInfo == null || shoutcastInfo == ShoutcastInfo.empty()) {
						Audio56124.this.trackInfoTitle = audioItem.title;
						Audio56124.this.trackInfoShoutcast = "";
					}
					else {
						final String lineSeparator = System.getProperty("line.separator");
						Audio56124.this.trackInfoTitle = audioItem.title;
						if (shoutcastInfo.getSongTitle().length() > 0) {
							Audio56124.this.trackInfoTitle = Audio56124.this.trackInfoTitle + lineSeparator + lineSeparator + shoutcastInfo.getSongTitle();
						}
						Audio56124.this.trackInfoShoutcast = Audio56124.this.getString((shoutcastInfo.status != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator;
						Audio56124.this.trackInfoShoutcast = Audio56124.this.trackInfoShoutcast + Audio56124.this.getString(R.string.metadata_current_listeners, shoutcastInfo.currentListeners, shoutcastInfo.uniqueListeners) + lineSeparator;
						Audio56124.this.trackInfoShoutcast = Audio56124.this.trackInfoShoutcast + Audio56124.this.getString(R.string.metadata_peak_listeners, shoutcastInfo.peakListeners) + lineSeparator;
						Audio56124.this.trackInfoShoutcast = Audio56124.this.trackInfoShoutcast + Audio56124.this.getString(R.string.metadata_max_listeners, shoutcastInfo.maxListeners) + lineSeparator;
						Audio56124.this.trackInfoShoutcast = Audio56124.this.trackInfoShoutcast + Audio56124.this.getString(R.string.metadata_bitrate, shoutcastInfo.bitrate);
					}
					// Artist, album and year stay empty for streams, so onPrepareDialog hides
					// those sections; the description comes from the item and the dialog scrolls
					// to the top.
					Audio56124.this.trackInfoArtist = "";
					Audio56124.this.trackInfoAlbum = "";
					Audio56124.this.trackInfoYear = "";
					Audio56124.this.trackInfoDescription = audioItem.description;
					Audio56124.this.trackInfoScrollY = 0;
					Audio56124.this.showingTrackInfo = true;
					// showDialog(2) leads to onPrepareDialog, which reads the fields set above, so
					// they must be filled before this call.
					Audio56124.this.showDialog(2);
					Audio56124.this.isNewHtml(audioItem.uri);
				}
			});
		}
	}

	/**
	 * Applies the mode to the service and the local playlist, then stores its enum name under
	 * REPEAT_MODE, where loadRepeatPreference reads it back; commit writes synchronously. A
	 * non-empty message is shown through one reused Toast, so repeated taps update one toast
	 * rather than creating new ones.
	 */
	private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String message) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		final SharedPreferences sharedPreferences = this.getSharedPreferences("com.mivorio.dev378700.app441919.SoundBoardActivity", Context.MODE_PRIVATE);
		if (sharedPreferences != null) {
			final SharedPreferences.Editor edit = sharedPreferences.edit();
			if (edit != null) {
				edit.putString("REPEAT_MODE", repeatMode.name());
				edit.commit();
			}
		}
		if (message != null && message.length() > 0 && message != null && message.length() > 0) {
			if (this.toast == null) {
				this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * The same click listener is set on both buttons and tells them apart by the which argument,
	 * BUTTON_POSITIVE or BUTTON_NEGATIVE. The cancel listener covers dismissal by back or an
	 * outside touch, so each caller clears its pending state there as well.
	 */
	private void showConfirmDialog(final String message, final DialogInterface.OnClickListener positiveButtonClickListener, final DialogInterface.OnCancelListener cancelListener) {
		final android.support.v7.app.AlertDialog.Builder alertDialogBuilder = new android.support.v7.app.AlertDialog.Builder(this);
		alertDialogBuilder.setMessage(message).setPositiveButton(android.R.string.ok, positiveButtonClickListener).setNegativeButton(android.R.string.cancel, positiveButtonClickListener).setOnCancelListener(cancelListener);
		alertDialogBuilder.create().show();
	}

	/**
	 * False when the cache service is not connected or the name is empty; otherwise checks that a
	 * file exists at the path the cache service resolves for that name.
	 */
	private boolean isCachedFileAvailable(final String fileName) {
		return audioCacheService != null && fileName != null && fileName.length() > 0 && new File(audioCacheService.getFilePath(fileName)).exists();
	}

	/**
	 * False for a null uri or for the uri that last failed a stream lookup, so a broken stream is
	 * not queried again.
	 */
	private boolean isNewHtml(final String uri) {
		return uri != null && !uri.equals(lastBadHtml);
	}

	/**
	 * Used when the app may not change system settings. OK opens the system write-settings screen
	 * for this package with request code 50, and onActivityResult picks the pending action up from
	 * there; the other button or a cancel clears it.
	 */
	private void requestWriteSettingsPermission(final int menuGroup, final int trackIndex) {
		pendingPermissionGroup = menuGroup;
		pendingPermissionItem = trackIndex;
		this.showConfirmDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(final DialogInterface dialogInterface, final int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE: {
						final Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.mivorio.dev378700.app441919"));
						Audio56124.this.startActivityForResult(intent, 50);
						break;
					}
					case DialogInterface.BUTTON_NEGATIVE:
					default: {
						Audio56124.this.pendingPermissionGroup = -1;
						Audio56124.this.pendingPermissionItem = -1;
						break;
					}
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public final void onCancel(final DialogInterface dialogInterface) {
				Audio56124.this.pendingPermissionGroup = -1;
				Audio56124.this.pendingPermissionItem = -1;
			}
		});
	}

	/**
	 * Hands a freshly loaded playlist to the service without losing its place. When the service
	 * holds a playlist that neither matches this.playlist nor is the same playlist as the
	 * argument, the method returns early and the service keeps its own. The callers in
	 * PlaylistManagerReceiver assign the field before calling, so this.playlist and the argument
	 * are the same object there.
	 */
	private void updateServicePlaylist(final Playlist playlist) {
		if (audioService != null && playlist != null) {
			final Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.ensureInitialized();
				if (!servicePlaylist.matches(this.playlist)) {
					if (!servicePlaylist.isSamePlaylist(playlist)) {
						return;
					}
					// Index carry-over: the service list's index is kept when its item equals the
					// service's current item; otherwise the current item is searched in the new
					// list by item, then by uri. Example: index 3 whose item is not the one
					// playing, with the playing item at 5 in the new list, gives 5. An index of -1
					// or out of range leaves the new list's index untouched.
					int trackIndex = servicePlaylist.getCurrentIndex();
					if (trackIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
						final AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							trackIndex = playlist.indexOf(currentItem);
							if (trackIndex == -1) {
								trackIndex = playlist.indexOfUri(currentItem.uri);
							}
						}
						else {
							trackIndex = -1;
						}
					}
					if (playlist.isValidIndex(trackIndex)) {
						playlist.setCurrentIndex(trackIndex);
					}
				}
				// The playback state is copied from the service whenever it holds a playlist,
				// before the new list replaces it in the service.
				playlist.playbackState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(playlist);
			audioService.playerType = 1;
		}
	}

	/**
	 * Remembers the text for onSaveInstanceState and writes it into the track title view, which is
	 * looked up again because onStop and playTrackAt drop the reference.
	 */
	private void showStatus(final String statusText) {
		this.statusText = statusText;
		if (titleView == null) {
			titleView = (TextView) findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(statusText);
		}
	}

	/**
	 * Requires recyclerView to be set. Plays only when the adapter has an item at trackIndex
	 * and the service is connected; the index goes to the service in TRACK_INDEX.
	 */
	private void playTrackAt(final int trackIndex) {
		if (playlist != null) {
			// The index is set before the checks, so the list cursor moves even when nothing can
			// be played yet.
			playlist.setCurrentIndex(trackIndex);
		}
		final PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem audioItemAt;
		if (playlistAdapter != null) {
			audioItemAt = (AudioItem) playlistAdapter.getItem(trackIndex);
		}
		else {
			audioItemAt = null;
		}
		if (audioItemAt != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 1;
			audioService.setAutoPlay(false);
			// Playing goes through a start intent rather than a direct call, so the service is
			// started and not only bound; the track index travels in the TRACK_INDEX extra. The
			// title view reference is dropped so the next lookup finds it afresh.
			final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.mivorio.dev378700.app441919.extra.TRACK_INDEX", trackIndex);
			startService(intent);
			titleView = null;
			// If the connection is not up yet, binding with the same intent lets
			// onServiceConnected reconcile playlists once it arrives.
			if (!serviceBound) {
				serviceStartRequested = true;
				bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
			}
		}
	}

	/**
	 * Checks run before the item goes to SetRingtoneService: storage must be mounted, the index
	 * valid and the item not a live stream, and a ringtone needs telephony. Each failure
	 * shows a toast instead.
	 */
	private void setAsSound(final int trackIndex, final int soundType) {
		if (isExternalStorageMounted()) {
			if (playlist != null) {
				AudioItem audioItem;
				if (playlist.isValidIndex(trackIndex)) {
					audioItem = playlist.getItem(trackIndex);
				}
				else {
					audioItem = null;
				}
				if (audioItem != null) {
					if (audioItem.type.isLiveStream()) {
						Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
					}
					else if (!this.hasTelephony() && soundType == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					}
					else {
						final Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.mivorio.dev378700.app441919.SetRingtoneService.AUDIO_ITEM", audioItem);
						intent.putExtra("com.mivorio.dev378700.app441919.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.mivorio.dev378700.app441919.SetRingtoneService.RINGTONE_TYPE", soundType);
						this.startService(intent);
					}
				}
				else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else {
			Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * The sound type must be RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM. Any
	 * other value throws IllegalArgumentException, so callers must pass one of these.
	 */
	private String getSoundTypeName(final int soundType) {
		int nameResId;
		switch (soundType) {
			case RingtoneManager.TYPE_RINGTONE: {
				nameResId = R.string.ringtone;
				break;
			}
			case RingtoneManager.TYPE_NOTIFICATION: {
				nameResId = R.string.notification_sound;
				break;
			}
			case RingtoneManager.TYPE_ALARM: {
				nameResId = R.string.alarm_sound;
				break;
			}
			default: {
				throw new IllegalArgumentException("Invalid type: " + soundType);
			}
		}
		return this.getString(nameResId);
	}

	/**
	 * Rebuilds the list from the resource arrays in the playlist manager service. A playlist built
	 * without tracks, carrying the id, shuffle and repeat modes and owner class, is set as the
	 * manager's current playlist first; then EXPAND is sent with the ids of the file, title,
	 * description and type arrays and a request to save afterwards. The id is the same one
	 * onCreate uses, and the result arrives as PLAYLIST_EXPANDED while the refresh action shows
	 * progress.
	 */
	private void expandPlaylist() {
		final Intent intent = new Intent("com.mivorio.dev378700.app441919.Audio56124.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio56124_PlaylistManager.class);
		final Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
		playlistExpander.id = "Audio56124/playlist_2";
		playlistExpander.origin = Playlist.Origin.MANUAL;
		playlistExpander.shuffleMode = this.getShuffleModeSetting();
		playlistExpander.repeatMode = this.getRepeatModeSetting();
		playlistExpander.ownerClass = this.getClass().getName();
		Audio56124_PlaylistManager.setCurrentPlaylist(playlistExpander.build());
		intent.putExtra("com.mivorio.dev378700.app441919.PlaylistManager.extra.FILES_RES_ID", R.array.Audio56124_track_files);
		intent.putExtra("com.mivorio.dev378700.app441919.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio56124_track_titles);
		intent.putExtra("com.mivorio.dev378700.app441919.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio56124_track_descriptions);
		intent.putExtra("com.mivorio.dev378700.app441919.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio56124_track_types);
		intent.putExtra("com.mivorio.dev378700.app441919.PlaylistManager.extra.FILENAME", "Audio56124_playlist.json");
		intent.putExtra("com.mivorio.dev378700.app441919.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		this.startService(intent);
		this.showRefreshAction();
	}

	/**
	 * Creates the adapter on the first call and afterwards only swaps its playlist, then restores
	 * the saved scroll position and runs any pending auto-play. Does nothing before onCreate has
	 * set recyclerView.
	 */
	private void refreshList() {
		if (recyclerView == null) {
			return;
		}
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio56124));
		}
		else {
			final PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (playlistAdapter != null) {
				playlistAdapter.setPlaylist(playlist);
			}
		}
		restoreScrollPosition();
		if (playlist != null && audioService != null) {
			// Auto-play starts only when the service is stopped, or paused on a different
			// playlist, because && binds tighter than ||. Example: paused on this same playlist
			// does not restart, paused on another one does, and while playing nothing is
			// interrupted. autoPlayTrack is cleared whether or not it played.
			if (autoPlayTrack >= 0) {
				final boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
					this.playTrackAt(autoPlayTrack);
				}
				autoPlayTrack = -1;
			}
			else {
				if (!autoPlayPending) {
					return;
				}
				final boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
					this.playTrackAt(0);
				}
			}
			// Reached by either branch once a playlist and service exist, so autoPlayPending is
			// cleared after one attempt.
			autoPlayPending = false;
		}
	}

	/**
	 * The stored preference wins. The playlist, the service and OFF are used in that order only
	 * when loadRepeatPreference returns null, which happens when no preferences object is
	 * available.
	 */
	private Playlist.RepeatMode getRepeatModeSetting() {
		Object repeatMode = this.loadRepeatPreference();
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
		return (Playlist.RepeatMode)repeatMode;
	}

	private Playlist.ShuffleMode getShuffleModeSetting() {
		Object shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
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
		return (Playlist.ShuffleMode)shuffleMode;
	}

	/**
	 * Reads the stored mode name, defaulting to OFF when the key is absent; valueOf throws
	 * IllegalArgumentException if the stored text names no RepeatMode constant.
	 */
	private Playlist.RepeatMode loadRepeatPreference() {
		final SharedPreferences sharedPreferences = this.getSharedPreferences("com.mivorio.dev378700.app441919.SoundBoardActivity", Context.MODE_PRIVATE);
		Enum<Playlist.RepeatMode> value;
		if (sharedPreferences != null) {
			value = Playlist.RepeatMode.valueOf(sharedPreferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}
		else {
			value = null;
		}
		return (Playlist.RepeatMode)value;
	}

	/**
	 * The position lives in this activity's private preferences under listIndex and is 0 when
	 * never saved.
	 */
	private void restoreScrollPosition() {
		final SharedPreferences preferences = this.getPreferences(Context.MODE_PRIVATE);
		if (preferences != null) {
			final int listIndex = preferences.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
	}

	private void saveScrollPosition() {
		if (layoutManager != null) {
			// -1 comes back when no row is fully visible; it is stored as 0 so the restore starts
			// at the top.
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == -1) {
				listIndex = 0;
			}
			final SharedPreferences preferences = this.getPreferences(Context.MODE_PRIVATE);
			if (preferences != null) {
				final SharedPreferences.Editor edit = preferences.edit();
				if (edit != null) {
					edit.putInt("listIndex", listIndex);
					edit.commit();
				}
			}
		}
	}

	/**
	 * True only when the service is connected and holds the same playlist as this screen;
	 * previous, next and the audio broadcasts all branch on it.
	 */
	private boolean isPlayingThisPlaylist() {
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * Below API 23 there is no runtime check, so true is returned.
	 */
	private boolean canWriteSettings() {
		boolean canWrite = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			canWrite = Settings.System.canWrite(this);
		}
		return canWrite;
	}

	/**
	 * Only a manager reporting PHONE_TYPE_NONE counts as no telephony; a null manager is treated
	 * as telephony present.
	 */
	private boolean hasTelephony() {
		final TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
		boolean telephonyAvailable = false;
		if (telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
			telephonyAvailable = true;
		}
		return telephonyAvailable;
	}

	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * If the refresh menu item exists its action view is expanded now; otherwise progressRequested
	 * is set and onCreateOptionsMenu expands it once the menu is built.
	 */
	private void showRefreshAction() {
		boolean progressRequested = true;
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
			progressRequested = false;
		}
		this.progressRequested = progressRequested;
	}

	/**
	 * Collapses the action view if present and drops any deferred request.
	 */
	private void hideRefreshAction() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
		}
		this.progressRequested = false;
	}

    /**
     * The current playlist is placed in the manager's static slot before the SAVE intent is sent,
     * the same handoff expandPlaylist uses.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev378700.app441919.Audio56124.PlaylistManager.action.SAVE", null, this, Audio56124_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev378700.app441919.PlaylistManager.extra.FILENAME", "Audio56124_playlist.json");
        Audio56124_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

	@Override
	public final void onItemClick(final int position) {
		// Negative positions, such as -1 for an adapter row with no position, are ignored.
		if (position < 0) {
			return;
		}
		playTrackAt(position);
		this.getEventName();
		this.getActivityTitleForAnalytics();
	}

	/**
	 * Builds the per-track menu. Each entry uses the track position as its item id and the action
	 * as its group id, which onContextItemSelected decodes: 1 ringtone, 2 notification, 3 alarm, 4
	 * share. The ringtone entry needs telephony, and an invalid position gives an empty menu.
	 */
	@Override
	public final void onCreateItemContextMenu(final ContextMenu contextMenu, final int position) {
		if (playlist != null && playlist.isValidIndex(position)) {
			final AudioItem audioItem = playlist.getItem(position);
			if (audioItem != null) {
				contextMenu.setHeaderTitle(audioItem.title);
			}
			else {
				contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (showRingtoneMenu && this.hasTelephony()) {
				contextMenu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (showNotificationMenu) {
				contextMenu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (showAlarmMenu) {
				contextMenu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (showShareMenu) {
				contextMenu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		// Request code 50 is the write-settings screen opened by requestWriteSettingsPermission.
		// If the permission is now held, the pending action goes on to the storage step, which
		// clears the pending fields itself; if not, they are cleared here.
		if (requestCode == 50) {
			if (this.canWriteSettings()) {
				if (pendingPermissionGroup != -1 && pendingPermissionItem != -1) {
					this.applyAfterPermission(pendingPermissionGroup, pendingPermissionItem);
				}
			}
			else {
				pendingPermissionGroup = -1;
				pendingPermissionItem = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Dispatches the playback controls by view id. Play hands the playlist to the service and
	 * starts its current index, or 0 without a playlist; pause and stop are forwarded only with a
	 * connected service.
	 */
	@Override
	public void onClick(final View view) {
		if (view != null) {
			final int id = view.getId();
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 1;
					final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					int trackIndex;
					if (playlist != null) {
						trackIndex = playlist.getCurrentIndex();
					}
					else {
						trackIndex = 0;
					}
					intent.putExtra("com.mivorio.dev378700.app441919.extra.TRACK_INDEX", trackIndex);
					intent.putExtra("com.mivorio.dev378700.app441919.extra.PLAYER_TYPE", 1);
					startService(intent);
					this.getEventName();
					this.getActivityTitleForAnalytics();
				}
			}
			else if (id == R.id.pause) {
				if (audioService != null) {
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
			}
			else if (id == R.id.stop) {
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
			}
			else if (id == R.id.prev) {
				// Previous and next go to the service only when it plays this playlist; otherwise
				// just the local cursor moves and the list redraws, without starting playback.
				if (this.isPlayingThisPlaylist()) {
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
			else if (id == R.id.next) {
				if (this.isPlayingThisPlaylist()) {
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
			else if (id == R.id.indicator_shuffle) {
				if (this.getShuffleModeSetting() == Playlist.ShuffleMode.SEQUENTIAL) {
					final Playlist.ShuffleMode shuffle = Playlist.ShuffleMode.SHUFFLE;
					this.getString(R.string.audio_shuffle_is_on);
				}
				else {
					final Playlist.ShuffleMode sequential = Playlist.ShuffleMode.SEQUENTIAL;
					this.getString(R.string.audio_shuffle_is_off);
				}
			}
			else if (id == R.id.indicator_repeat) {
				// Each tap moves the repeat mode one step, OFF to ONE_TRACK to ALL_TRACKS and back
				// to OFF, with a toast naming the new mode.
				final Playlist.RepeatMode repeatModeSetting = this.getRepeatModeSetting();
				switch (repeatModeSetting) {
					case OFF: {
						this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
						break;
					}
					case ONE_TRACK: {
						this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
						break;
					}
					case ALL_TRACKS: {
						this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
						break;
					}
				}
			}
		}
	}

	@Override
	public boolean onContextItemSelected(final MenuItem menuItem) {
		// The item id carries the track position set in onCreateItemContextMenu, so -1 means no
		// track and the superclass handles it.
		final int itemId = menuItem.getItemId();
		if (itemId == -1) {
			return super.onContextItemSelected(menuItem);
		}
		final int groupId = menuItem.getGroupId();
		// Group 6 shows the track info dialog for the selected item
		if (groupId == 6) {
			if (playlist != null) {
				final AudioItem audioItem = playlist.getItem(itemId);
				if (audioItem != null) {
					pendingItem = audioItem;
					showDialog(3);
				}
			}
			return true;
		}
		switch (groupId) {
			// Set-as-sound groups check the write-settings permission first; with it the storage
			// step runs at once, without it the settings screen is requested and the action
			// resumes from onActivityResult.
			case 1: {
				if (showRingtoneMenu) {
					if (this.canWriteSettings()) {
						this.applyAfterPermission(1, itemId);
					}
					else {
						this.requestWriteSettingsPermission(1, itemId);
					}
				}
				break;
			}
			case 2: {
				if (showNotificationMenu) {
					if (this.canWriteSettings()) {
						this.applyAfterPermission(2, itemId);
					}
					else {
						this.requestWriteSettingsPermission(2, itemId);
					}
				}
				break;
			}
			case 3: {
				if (showAlarmMenu) {
					if (this.canWriteSettings()) {
						this.applyAfterPermission(3, itemId);
					}
					else {
						this.requestWriteSettingsPermission(3, itemId);
					}
				}
				break;
			}
			case 4: {
				// Shares the chosen item's text through an ACTION_SEND plain-text intent; a
				// missing item or playlist gives a toast instead.
				if (showShareMenu) {
					Intent shareIntent;
					if (playlist != null) {
						final AudioItem audioItem = playlist.getItem(itemId);
						if (audioItem != null) {
							final String nowPlayingText = this.getNowPlayingText(audioItem);
							String shareText;
							if (nowPlayingText.length() == 0) {
								shareText = this.getString(R.string.listening_to, ThemeHelper.getAppName(this, accentIndex));
							}
							else {
								shareText = nowPlayingText;
							}
							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
						}
						else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							shareIntent = null;
						}
					}
					else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						shareIntent = null;
					}
					if (shareIntent != null) {
						this.startActivity(shareIntent);
					}
				}
				break;
			}
			case 11: {
				// Download that plays when done. A PendingIntent for the service's PLAY action
				// carries the track, player type, playlist id, manager prefix, optional title and
				// a second PendingIntent that reloads the saved playlist. It goes to the cache
				// service directly when connected, otherwise inside a DOWNLOAD start intent with
				// AUTOPLAY true; only live streams and non-downloadable items are skipped.
				if (playlist != null) {
					final AudioItem audioItem = playlist.getItem(itemId);
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
						// Each PendingIntent gets its own request code from IdGenerator.
						// A PendingIntent that matches an existing one on request code and intent
						// would be reused rather than created.
						final int requestCode = IdGenerator.next();
						final Playlist currentPlaylist = playlist;
						final String title = audioItem.title;
						final Intent playIntent = new Intent("com.mivorio.dev378700.app441919.audio.action.PLAY", null, this, AudioService.class);
						playIntent.putExtra("com.mivorio.dev378700.app441919.extra.TRACK_INDEX", itemId);
						playIntent.putExtra("com.mivorio.dev378700.app441919.extra.PLAYER_TYPE", 1);
						if (currentPlaylist != null) {
							playIntent.putExtra("com.mivorio.dev378700.app441919.extra.PLAYLIST_ID", currentPlaylist.id);
						}
						playIntent.putExtra("com.mivorio.dev378700.app441919.extra.PLAYLIST_MANAGER_PREFIX", Audio56124_PlaylistManager.getPrefix());
						if (title != null && !title.isEmpty()) {
							playIntent.putExtra("com.mivorio.dev378700.app441919.extra.TITLE", title);
						}
						final Intent loadIntent = Audio56124_PlaylistManager.createLoadIntent(this, "Audio56124_playlist.json");
						playIntent.putExtra("com.mivorio.dev378700.app441919.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
						final PendingIntent downloadPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
						if (downloadPendingIntent != null) {
							if (audioCacheService != null) {
								audioCacheService.startDownload(audioItem.uri, false, true, downloadPendingIntent);
							}
							else {
								final Intent downloadIntent = new Intent("com.mivorio.dev378700.app441919.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.mivorio.dev378700.app441919.extra.FROM_URI", audioItem.uri);
								downloadIntent.putExtra("com.mivorio.dev378700.app441919.extra.AUTOPLAY", true);
								downloadIntent.putExtra("com.mivorio.dev378700.app441919.extra.AUTOPLAY_INTENT", downloadPendingIntent);
								this.startService(downloadIntent);
							}
							getEventName();
							getActivityTitleForAnalytics();
						}
						else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}
				break;
			}
			case 12: {
				// Queues a download without auto-play, directly on the connected cache service or
				// through a DOWNLOAD intent with AUTOPLAY false.
				if (playlist != null) {
					final AudioItem audioItem = playlist.getItem(itemId);
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
						if (audioCacheService == null) {
							final Intent downloadIntent = new Intent("com.mivorio.dev378700.app441919.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.mivorio.dev378700.app441919.extra.FROM_URI", audioItem.uri);
							downloadIntent.putExtra("com.mivorio.dev378700.app441919.extra.AUTOPLAY", false);
							this.startService(downloadIntent);
						}
						else {
							audioCacheService.queueDownload(audioItem.uri);
						}
					}
				}
				break;
			}
			case 13: {
				// Cancelling needs the connected cache service; there is no intent route here.
				if (playlist != null && audioCacheService != null) {
					final AudioItem audioItem = playlist.getItem(itemId);
					if (audioItem != null) {
						audioCacheService.cancelDownload(audioItem.uri);
					}
				}
				break;
			}
			// Both groups start the chosen track the same way a list tap does.
			case 14:
			case 15: {
				this.playTrackAt(itemId);
				this.getEventName();
				this.getActivityTitleForAnalytics();
				break;
			}
			// Pause and stop apply only when the chosen track is the current one in the playlist
			// the service is playing; otherwise nothing happens and the item still counts as
			// handled.
			case 16: {
				if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
					audioService.playerType = 1;
					audioService.setAutoPlay(false);
					this.startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
				break;
			}
			case 17: {
				if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
					audioService.playerType = 1;
					audioService.setAutoPlay(false);
					this.startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				break;
			}
			// Resets the stored progress to 0. For the track the service is on, the service
			// position is reset as well; for other tracks the cache service is required. The list
			// redraws only when something changed.
			case 18: {
				if (audioService != null && playlist != null) {
					boolean changed = false;
					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
						audioService.playerType = 1;
						audioService.setAutoPlay(false);
						audioService.resetPosition();
						if (audioCacheService != null) {
							audioCacheService.setItemProgress(playlist.getUri(itemId), 0);
						}
						changed = true;
					}
					else if (audioCacheService != null) {
						audioCacheService.setItemProgress(playlist.getUri(itemId), 0);
						changed = true;
					}
					if (changed) {
						final RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			}
			// Deletes the cached copy through the connected cache service, or through a DELETE
			// intent when it is not connected.
			case 19: {
				if (playlist != null) {
					final AudioItem audioItem = playlist.getItem(itemId);
					if (audioItem != null) {
						if (audioCacheService == null) {
							final Intent deleteIntent = new Intent("com.mivorio.dev378700.app441919.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
							deleteIntent.putExtra("com.mivorio.dev378700.app441919.extra.FROM_URI", audioItem.uri);
							this.startService(deleteIntent);
						}
						else {
							audioCacheService.deleteCache(audioItem.uri);
						}
					}
				}
				break;
			}
			// Unknown groups go to the superclass; every handled group reports true.
			default: {
				return super.onContextItemSelected(menuItem);
			}
		}
		return true;
	}

	/**
	 * Builds the screen, restores dialog and status state from the bundle, decides on auto-play,
	 * and gets a playlist by loading it, by building it directly, or by waiting for a manager job
	 * already running.
	 */
	@Override
	public void onCreate(final Bundle bundle) {
		// Auto-play is wanted only on a fresh launch: a restored bundle or a launch from a
		// notification turns it off. The AutoPlayTrack extra is read only without a bundle, so
		// recreation does not replay it.
		boolean autoPlayPending = true;
		super.onCreate(bundle);
		broadcastManager = LocalBroadcastManager.getInstance(this);
		this.setToolbarTitle(R.string.Audio56124_activity_title);
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		recyclerView.setLayoutManager(layoutManager = new LinearLayoutManager(this));
		if (accentIndex == -1) {
			accentIndex = ThemeHelper.getAccentColor(this);
		}
		// True when the info dialog was showing or a fetch was running before recreation; it
		// selects the maximum age passed to loadPlaylist below.
		boolean trackInfoPending = false;
		if (bundle != null) {
			trackInfoPending = (this.showingTrackInfo = bundle.getBoolean("ShowingTrackInfo"));
			// These keys must match the ones written in onSaveInstanceState, including the
			// LastBad7Html spelling.
			lastBadHtml = bundle.getString("LastBad7Html");
			pendingItem = bundle.getParcelable("GettingTrackInfo");
			if (pendingItem != null) {
				trackInfoPending = true;
			}
			trackInfoTitle = bundle.getString("TrackInfoTitle");
			trackInfoAlbum = bundle.getString("TrackInfoAlbum");
			trackInfoArtist = bundle.getString("TrackInfoArtist");
			trackInfoYear = bundle.getString("TrackInfoYear");
			trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
			trackInfoDescription = bundle.getString("TrackInfoDescription");
			trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
			statusText = bundle.getString("StatusText");
			if (statusText != null) {
				showStatus(statusText);
			}
			progressRequested = bundle.getBoolean("StartProgressWhenActionReady");
			needRefresh = bundle.getBoolean("NeedRefreshAction");
			playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
		}
		final Intent intent = this.getIntent();
		boolean fromNotification = false;
		if (intent != null) {
			autoPlayTrack = bundle == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
			fromNotification = intent.getBooleanExtra("fromNotification", false);
		}
		if (bundle != null || fromNotification) {
			autoPlayPending = false;
		}
		this.autoPlayPending = autoPlayPending;
		// No manager job running: an expandable list is loaded from its saved file and the refresh
		// menu item is kept, while a non-expandable one is built at once from the four resource
		// arrays with the stored modes and shown.
		if (!Audio56124_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio56124_track_types, R.array.Audio56124_track_files);
			if (playlistExpandable) {
				needRefresh = true;
				long maxAgeMillis = 0L;
				// DateUtils.DAY_IN_MILLIS (24 hours) is passed as the saved playlist's maximum age.
				// When a track info dialog is showing or being fetched, 0 is passed instead.
				if (!this.showingTrackInfo && !trackInfoPending) {
					maxAgeMillis = DateUtils.DAY_IN_MILLIS;
				}
				this.loadPlaylist(maxAgeMillis);
			}
			else {
				final Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
				playlistExpander.id = "Audio56124/playlist_2";
				final Playlist.PlaylistExpander expander = playlistExpander.addTracks(this, R.array.Audio56124_track_files, R.array.Audio56124_track_titles, R.array.Audio56124_track_descriptions, R.array.Audio56124_track_types);
				expander.origin = Playlist.Origin.MANUAL;
				expander.shuffleMode = getShuffleModeSetting();
				expander.repeatMode = getRepeatModeSetting();
				expander.ownerClass = getClass().getName();
				playlist = expander.build();
				this.refreshList();
			}
		}
		else {
			// A manager job is running, so its broadcast will deliver the list. On a fresh start
			// the expandable flags are worked out here since no bundle holds them, and while the
			// job is expanding the refresh action shows progress.
			if (bundle == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio56124_track_types, R.array.Audio56124_track_files);
				needRefresh = playlistExpandable;
			}
			if (Audio56124_PlaylistManager.isExpanding(this)) {
				this.showRefreshAction();
			}
		}
		// The hardware volume keys change media volume on this screen.
		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdHelper.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		// The rotation at creation is kept for the comparison in onPause.
		final Display defaultDisplay = ((WindowManager) this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (defaultDisplay != null) {
			displayRotation = defaultDisplay.getRotation();
		}
	}

	/**
	 * Managed dialogs: 2 is the track info dialog and 3 the indeterminate progress shown while
	 * info is fetched. The inflated info view is kept in trackInfoView so onPrepareDialog and
	 * onSaveInstanceState can reach its children. The default label sits between the cases, but a
	 * switch matches by value, so that order has no effect.
	 */
	@Override
	protected Dialog onCreateDialog(final int id) {
		Dialog dialog;
		switch (id) {
			case 2: {
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(final DialogInterface dialogInterface, final int which) {
						Audio56124.this.showingTrackInfo = false;
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(final DialogInterface dialogInterface) {
						Audio56124.this.showingTrackInfo = false;
					}
				}).create();
				break;
			}
			default: {
				dialog = super.onCreateDialog(id);
				break;
			}
			case 3: {
				final ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(this.getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				// Cancelling the progress dialog cancels the running fetch and clears its state;
				// removeDialog drops the dialog so the next showDialog(3) builds a new one.
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(final DialogInterface dialogInterface) {
						if (Audio56124.this.pendingTask != null) {
							Audio56124.this.pendingTask.cancel(true);
							Audio56124.this.pendingTask = null;
							Audio56124.this.pendingItem = null;
							Audio56124.this.removeDialog(3);
						}
					}
				});
				break;
			}
		}
		return dialog;
	}

	/**
	 * The share item is promoted to an always-shown action with its icon, or removed. The refresh
	 * item is kept only when needRefresh is set, and a deferred progress request is carried out
	 * now that the item exists.
	 */
	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		final MenuInflater menuInflater = this.getMenuInflater();
		menuInflater.inflate(R.menu.soundboard_list_options_menu, menu);
		if (showShareItem) {
			final MenuItem item = menu.findItem(R.id.share);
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
		if (needRefresh) {
			this.refreshMenuItem = menu.findItem(R.id.refresh);
			if (this.progressRequested) {
				this.showRefreshAction();
			}
		}
		else {
			this.refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(menuInflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdHelper.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	/**
	 * Playback stops when the activity is destroyed for good; during a configuration change
	 * retainingConfig is set and the service keeps playing. Any running info fetch is cancelled.
	 */
	@Override
	public void onDestroy() {
		if (audioService != null && !retainingConfig && audioService.isPlaying()) {
			final Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
			startService(intent);
		}
		if (pendingTask != null) {
			pendingTask.cancel(true);
			pendingTask = null;
		}
		pendingItem = null;
		audioService = null;
		super.onDestroy();
	}

	/**
	 * Repeat items count as handled only with a playlist. Anything not handled falls through to
	 * the superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(final MenuItem menuItem) {
		boolean handled;
		switch (menuItem.getItemId()) {
			default: {
				handled = false;
				break;
			}
			case R.id.repeat_mode_off: {
				handled = false;
				if (playlist != null) {
					this.setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;
			}
			case R.id.repeat_mode_single: {
				handled = false;
				if (playlist != null) {
					this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			}
			case R.id.repeat_mode_all: {
				handled = false;
				if (playlist != null) {
					this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			}
			case R.id.shuffle_mode_on: {
				final Playlist.ShuffleMode shuffle = Playlist.ShuffleMode.SHUFFLE;
				handled = false;
				break;
			}
			case R.id.shuffle_mode_off: {
				final Playlist.ShuffleMode sequential = Playlist.ShuffleMode.SEQUENTIAL;
				handled = false;
				break;
			}
			case R.id.goto_current_track: {
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			}
			case R.id.refresh: {
				// The scroll position is saved before the list is rebuilt, so refreshList can
				// restore it when PLAYLIST_EXPANDED arrives.
				this.saveScrollPosition();
				this.expandPlaylist();
				this.getEventName();
				this.getActivityTitleForAnalytics();
				handled = true;
				break;
			}
			case R.id.share: {
				// Share text prefers the service's now-playing text, ignoring the no_track
				// placeholder, plus the current item's uri when it is a URL. Without a current
				// service track the playlist's current item is described by getNowPlayingText, and
				// with nothing at all the text names the app.
				String nowPlayingText = "";
				if (audioService != null && audioService.hasCurrentTrack()) {
					final String nowPlaying = audioService.getNowPlayingText();
					if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(this.getString(R.string.no_track))) {
						nowPlayingText = this.getString(R.string.listening_to, nowPlaying);
					}
					final AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.isUrl()) {
						if (nowPlayingText.length() > 0) {
							nowPlayingText += " ";
						}
						nowPlayingText += currentItem.uri;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1) {
					nowPlayingText = this.getNowPlayingText(playlist.getCurrentItem());
				}
				String shareText;
				if (nowPlayingText.length() == 0) {
					shareText = this.getString(R.string.listening_to, ThemeHelper.getAppName(this, accentIndex));
				}
				else {
					shareText = nowPlayingText;
				}
				final Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, shareText);
				this.startActivity(intent);
				handled = true;
				break;
			}
			case R.id.stop: {
				handled = true;
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
					break;
				}
				break;
			}
		}
		return handled || super.onOptionsItemSelected(menuItem);
	}

	/**
	 * A pause with the same rotation as at creation stops playback; one where the rotation differs
	 * does not. Example: created at rotation 0 and paused at 0 stops, paused while the display
	 * reports 1 keeps playing. The scroll position is saved and retainingConfig reset.
	 */
	@Override
	public void onPause() {
		super.onPause();
		if (audioService != null && audioService.isPlaying()) {
			final Display defaultDisplay = ((WindowManager) this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
			if (defaultDisplay != null) {
				final int rotation = defaultDisplay.getRotation();
				if (displayRotation == rotation) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
			}
		}
		this.saveScrollPosition();
		this.retainingConfig = false;
	}

	/**
	 * For dialog 3 this starts the fetch for pendingItem; for dialog 2 it writes the collected
	 * fields into the info view.
	 */
	@Override
	protected void onPrepareDialog(final int id, final Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id != 2) {
			switch (id) {
				case 3: {
					if (this.pendingItem != null) {
						final AudioItem pendingItem = this.pendingItem;
						// Live streams are queried with StreamInfoTask unless their uri failed
						// before, in which case the dialog opens with empty stream details at
						// once. Bad HTML and unreachable errors record the uri so the next attempt
						// skips the query.
						if (pendingItem.type.isLiveStream()) {
							if (this.isNewHtml(pendingItem.uri)) {
								this.pendingItem = pendingItem;
								final StreamInfoTask streamInfoTask = new StreamInfoTask(new StreamInfoTask.RemoteTrackInfoListener() {
									@Override
									public final void onInfo(final ShoutcastInfo shoutcastInfo) {
										Audio56124.this.showTrackInfo(pendingItem, shoutcastInfo);
									}

									@Override
									public final void onError(final String lastBadHtml, final int errorCode) {
										if (errorCode == StreamInfoTask.ERROR_BAD_HTML || errorCode == StreamInfoTask.ERROR_UNREACHABLE) {
											Audio56124.this.lastBadHtml = lastBadHtml;
										}
									}
								});
								(pendingTask = streamInfoTask).execute(new String[] { pendingItem.uri });
							}
							else {
								this.showTrackInfo(pendingItem, ShoutcastInfo.empty());
							}
						}
						else {
							// Local and remote files share one callback: it closes the progress
							// dialog, copies artist, album and year from the result or blanks them
							// when it is null, and opens dialog 2.
							this.pendingItem = pendingItem;
							final TrackInfoCallback trackInfoCallback = new TrackInfoCallback() {
								@Override
								public final void onTrackInfo(final TrackInfo trackInfo) {
									Audio56124.this.removeDialog(3);
									Audio56124.this.pendingItem = null;
									Audio56124.this.trackInfoTitle = pendingItem.title;
									if (trackInfo != null) {
										Audio56124.this.trackInfoArtist = trackInfo.artist;
										Audio56124.this.trackInfoAlbum = trackInfo.album;
										Audio56124.this.trackInfoYear = trackInfo.year;
									}
									else {
										Audio56124.this.trackInfoArtist = "";
										Audio56124.this.trackInfoAlbum = "";
										Audio56124.this.trackInfoYear = "";
									}
									Audio56124.this.trackInfoShoutcast = "";
									Audio56124.this.trackInfoDescription = pendingItem.description;
									Audio56124.this.trackInfoScrollY = 0;
									Audio56124.this.showingTrackInfo = true;
									Audio56124.this.pendingTask = null;
									Audio56124.this.showDialog(2);
								}
							};
							// Asset paths are resolved inside the playlist folder when one is set.
							// Example: folder "sounds" and uri "a.mp3" open "sounds/a.mp3". If the
							// asset cannot be opened, the info dialog still appears with the title
							// and description.
							if (pendingItem.isAsset()) {
								final AssetTrackInfoTask assetTask = new AssetTrackInfoTask(trackInfoCallback);
								this.pendingTask = assetTask;
								try {
									String assetPath = pendingItem.uri;
									if (playlist != null && playlist.folder != null && !"".equals(playlist.folder)) {
										assetPath = playlist.folder + "/" + assetPath;
									}
									assetTask.execute(new AssetFileDescriptor[] { this.getAssets().openFd(assetPath) });
								}
								catch (IOException ex) {
									ex.printStackTrace();
									this.pendingTask = null;
									this.pendingItem = null;
									if (handler != null) {
										handler.post(new Runnable() {
											@Override
											public final void run() {
												Audio56124.this.removeDialog(3);
												Audio56124.this.pendingItem = null;
												Audio56124.this.pendingTask = null;
												Audio56124.this.trackInfoTitle = pendingItem.title;
												Audio56124.this.trackInfoArtist = "";
												Audio56124.this.trackInfoAlbum = "";
												Audio56124.this.trackInfoYear = "";
												Audio56124.this.trackInfoShoutcast = "";
												Audio56124.this.trackInfoDescription = pendingItem.description;
												Audio56124.this.trackInfoScrollY = 0;
												Audio56124.this.showingTrackInfo = true;
												Audio56124.this.showDialog(2);
											}
										});
									}
								}
							}
							else {
								final RemoteTrackInfoTask remoteTask = new RemoteTrackInfoTask(trackInfoCallback);
								this.pendingTask = remoteTask;
								remoteTask.execute(new String[] { pendingItem.uri });
							}
						}
					}
					else if (handler != null) {
						// No item to fetch for, so the progress dialog is removed and a toast
						// reports it, posted so it runs after this prepare call returns.
						handler.post(new Runnable() {
							@Override
							public final void run() {
								Audio56124.this.removeDialog(3);
								Toast.makeText(Audio56124.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
							}
						});
					}
					break;
				}
			}
		}
		else if (this.showingTrackInfo && trackInfoView != null) {
			// Each section, made of heading, divider and text, is shown only when its field is
			// non-empty and set to GONE otherwise, so missing fields take no space. A missing
			// title shows the track_has_no_title string instead.
			final TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
			if (titleTextView != null) {
				String titleText;
				if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
					titleText = this.trackInfoTitle;
				}
				else {
					titleText = this.getString(R.string.track_has_no_title);
				}
				titleTextView.setText(titleText);
			}
			final View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
			final View artistLine = trackInfoView.findViewById(R.id.artist_line);
			final TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
			if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
				if (artistHeading != null) {
					artistHeading.setVisibility(View.VISIBLE);
				}
				if (artistLine != null) {
					artistLine.setVisibility(View.VISIBLE);
				}
				if (artistText != null) {
					artistText.setText(trackInfoArtist);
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
			final View albumHeading = trackInfoView.findViewById(R.id.album_heading);
			final View albumLine = trackInfoView.findViewById(R.id.album_line);
			final TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
			if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
				if (albumHeading != null) {
					albumHeading.setVisibility(View.VISIBLE);
				}
				if (albumLine != null) {
					albumLine.setVisibility(View.VISIBLE);
				}
				if (albumText != null) {
					albumText.setText(trackInfoAlbum);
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
			final View yearHeading = trackInfoView.findViewById(R.id.year_heading);
			final View yearLine = trackInfoView.findViewById(R.id.year_line);
			final TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
			if (trackInfoYear != null && trackInfoYear.length() > 0) {
				if (yearHeading != null) {
					yearHeading.setVisibility(View.VISIBLE);
				}
				if (yearLine != null) {
					yearLine.setVisibility(View.VISIBLE);
				}
				if (yearText != null) {
					yearText.setText(trackInfoYear);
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
			final View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
			final View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
			final TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
			if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
				if (shoutcastHeading != null) {
					shoutcastHeading.setVisibility(View.VISIBLE);
				}
				if (shoutcastLine != null) {
					shoutcastLine.setVisibility(View.VISIBLE);
				}
				if (shoutcastText != null) {
					shoutcastText.setText(trackInfoShoutcast);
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
			final View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
			final View descriptionLine = trackInfoView.findViewById(R.id.description_line);
			final TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
			if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
				if (descriptionHeading != null) {
					descriptionHeading.setVisibility(View.VISIBLE);
				}
				if (descriptionLine != null) {
					descriptionLine.setVisibility(View.VISIBLE);
				}
				if (descriptionText != null) {
					descriptionText.setText(trackInfoDescription);
					descriptionText.setVisibility(View.VISIBLE);
					// The scroll is posted so it runs after the view is laid out, restoring the
					// offset saved in onSaveInstanceState.
					final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
					if (scrollView != null) {
						scrollView.post(new Runnable() {
							@Override
							public final void run() {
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
	}

	/**
	 * Checks the repeat submenu entry matching the current setting, with OFF as the default entry.
	 */
	@Override
	public boolean onPrepareOptionsMenu(final Menu menu) {
		final MenuItem item = menu.findItem(R.id.repeat_mode);
		if (item != null) {
			final SubMenu subMenu = item.getSubMenu();
			if (subMenu != null) {
				final Playlist.RepeatMode repeatModeSetting = this.getRepeatModeSetting();
				int checkedItemId = R.id.repeat_mode_off;
				switch (repeatModeSetting) {
					case ONE_TRACK: {
						checkedItemId = R.id.repeat_mode_single;
						break;
					}
					case ALL_TRACKS: {
						checkedItemId = R.id.repeat_mode_all;
						break;
					}
				}
				final MenuItem checkedItem = subMenu.findItem(checkedItemId);
				if (checkedItem != null) {
					checkedItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Request codes 1 to 3 come from applyAfterPermission and name the sound type; the set runs
	 * only if the first result is a grant. The pending fields are cleared afterwards whatever the
	 * outcome.
	 */
	@Override
	public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
		switch (requestCode) {
			case 1: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingPermissionItem, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case 2: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingPermissionItem, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case 3: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingPermissionItem, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default: {
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			}
		}
		pendingPermissionGroup = -1;
		pendingPermissionItem = -1;
	}

	/**
	 * On return to a stopped screen the manager's stored status decides: after an expansion the
	 * list is expanded again, after a save it is reloaded with a one-day maximum age.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdHelper.reset();
			final PlaylistStatus status = Audio56124_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				this.expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED) {
				this.loadPlaylist(DateUtils.DAY_IN_MILLIS);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(final Bundle bundle) {
		super.onRestoreInstanceState(bundle);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	/**
	 * Runs when the activity is recreated for a configuration change, so the flag tells onDestroy
	 * and onUserLeaveHint not to stop playback.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Writes the keys onCreate reads back. The info dialog's scroll offset is taken from the live
	 * view only while it is showing; otherwise no offset is stored and onCreate falls back to 0.
	 */
	@Override
	public void onSaveInstanceState(final Bundle bundle) {
		super.onSaveInstanceState(bundle);
		if (pendingItem != null) {
			bundle.putParcelable("GettingTrackInfo", pendingItem);
		}
		bundle.putString("LastBad7Html", lastBadHtml);
		bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			final View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		bundle.putString("TrackInfoTitle", trackInfoTitle);
		bundle.putString("TrackInfoAlbum", trackInfoAlbum);
		bundle.putString("TrackInfoArtist", trackInfoArtist);
		bundle.putString("TrackInfoYear", trackInfoYear);
		bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
		bundle.putString("TrackInfoDescription", trackInfoDescription);
		bundle.putBoolean("StartProgressWhenActionReady", progressRequested);
		bundle.putBoolean("NeedRefreshAction", needRefresh);
		bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
		bundle.putString("StatusText", statusText);
	}

    /**
     * Binds to the playback service with a START intent unless already bound or a bind is pending,
     * then registers the three local receivers. Each receiver is created only while its field is
     * null, and onStop unregisters and nulls it, so a start after a stop registers afresh and none
     * is registered twice.
     */
    @Override
    public void onStart() {
        super.onStart();
        seekBar = (SeekBar) findViewById(R.id.seek_bar);
        playbackMode = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !serviceStartRequested) {
            serviceStartRequested = true;
            Intent intent = new Intent("com.mivorio.dev378700.app441919.soundboard.action.START", null, this, SoundboardService.class);
            intent.putExtra("com.mivorio.dev378700.app441919.extra.PLAYER_TYPE", 1);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev378700.app441919.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev378700.app441919.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev378700.app441919.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev378700.app441919.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev378700.app441919.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev378700.app441919.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev378700.app441919.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev378700.app441919.Audio56124.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev378700.app441919.Audio56124.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev378700.app441919.Audio56124.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev378700.app441919.Audio56124.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev378700.app441919.Audio56124.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }
    }

	/**
	 * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
	 * cache refresh, unbinds, unregisters the receivers and drops view references. The bind flags
	 * are reset so onStart binds again, and playback is not stopped here.
	 */
	@Override
	public void onStop() {
		super.onStop();
		if (playlistExpandable && !Audio56124_PlaylistManager.isSavingOrExpanding(this)) {
			this.savePlaylist();
		}
		if (cacheRefreshTask != null) {
			cacheRefreshTask.cancel(true);
			cacheRefreshTask = null;
		}
		if (serviceBound) {
			unbindService(audioConnection);
			serviceBound = false;
			serviceStartRequested = false;
		}
		if (audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		titleView = null;
		seekBar = null;
		this.hideRefreshAction();
	}

	/**
	 * Leaving through the home button or a similar user action stops playback, except during a
	 * configuration change.
	 */
	@Override
	protected void onUserLeaveHint() {
		if (audioService != null && !retainingConfig && audioService.isPlaying()) {
			final Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
			startService(intent);
		}
	}

	@Override
	protected void setContentView() {
		this.setContentView(R.layout.audio_main);
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public final void onReceive(final Context context, final Intent intent) {
		}
	}
	/**
	 * Background pass that brings the cache service's records for this playlist in line with the
	 * files on disk and the service's state. It stops early when cancelled and returns whether
	 * anything changed, and onPostExecute then redraws the list.
	 */
	class CacheRefreshTask extends AsyncTask<Object, Object, Boolean> {
		@Override
		protected final Boolean doInBackground(Object[] params) {
			boolean changed = false;
			if (playlist != null && audioCacheService != null) {
				int i = 0;
				final boolean cacheEnabled = CachePreferences.isCacheEnabled();
				final boolean autoDownloadEnabled = CachePreferences.isAutoDownloadEnabled();
				if (audioService != null) {
					final boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
					AudioItem currentItem;
					if (isCurrentPlaylist) {
						currentItem = audioService.getCurrentItem();
					}
					else {
						currentItem = AudioItem.empty();
					}
					for (int count = playlist.size(); i < count && !Audio56124.CacheRefreshTask.this.isCancelled(); ++i) {
						final AudioItem audioItem = playlist.getItem(i);
						if (audioItem != null) {
							final String uri = audioItem.uri;
							final boolean isCurrentItem = audioItem.matches(currentItem);
							if (audioCacheService.hasItem(uri)) {
								final CacheItem item = audioCacheService.getItem(uri);
								// Flag reconciliation: a cached entry whose file is gone, or with
								// caching off, loses its flag; a DOWNLOADED entry without the flag
								// gains it when the file exists, and otherwise drops back to NONE.
								if (item.cached) {
									if (!(cacheEnabled && isCachedFileAvailable(item.fileName))) {
										audioCacheService.setItemFlag(uri, false);
										changed = true;
									}
								}
								else if (item.state == CacheItem.CacheState.DOWNLOADED) {
									if (cacheEnabled && isCachedFileAvailable(item.fileName)) {
										audioCacheService.setItemFlag(uri, true);
									}
									else {
										audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
								// With auto-download on, a QUEUED entry is handed to the download
								// queue again; a PLAYING or STREAMING entry that is not the
								// service's current item is marked STOPPED.
								final CacheItem.CacheState state = item.state;
								if (autoDownloadEnabled && state == CacheItem.CacheState.QUEUED) {
									if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
										audioCacheService.queueDownload(audioItem.uri);
									}
								}
								else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
									if (!isCurrentPlaylist || !isCurrentItem) {
										audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
										changed = true;
									}
								}
							}
							// The current item's status mirrors the service: STREAMING or PLAYING
							// while it plays, PAUSED while paused, and left as it is when stopped.
							// Example: playing with isStreaming false gives PLAYING, with
							// isStreaming true gives STREAMING.
							if (isCurrentPlaylist && isCurrentItem) {
								AudioCacheService cacheService;
								CacheItem.CacheState cacheState;
								if (audioService.isPlaying()) {
									if (audioService.isStreaming()) {
										cacheService = audioCacheService;
										cacheState = CacheItem.CacheState.STREAMING;
									}
									else {
										cacheService = audioCacheService;
										cacheState = CacheItem.CacheState.PLAYING;
									}
								}
								else {
									if (!audioService.isPaused()) {
										continue;
									}
									cacheService = audioCacheService;
									cacheState = CacheItem.CacheState.PAUSED;
								}
								cacheService.setItemStatus(uri, cacheState);
								changed = true;
							}
						}
					}
				}
				else {
					// Without a playback service only the cache flags are reconciled, by the same
					// rules; each entry that reaches the end of the loop body counts as a change.
					for (int count = playlist.size(); i < count && !Audio56124.CacheRefreshTask.this.isCancelled(); ++i) {
						final AudioItem audioItem = playlist.getItem(i);
						if (audioItem != null) {
							final String uri = audioItem.uri;
							if (audioCacheService.hasItem(uri)) {
								final CacheItem item = audioCacheService.getItem(uri);
								if (item.cached) {
									if (cacheEnabled && isCachedFileAvailable(item.fileName)) {
										continue;
									}
									audioCacheService.setItemFlag(uri, false);
								}
								else {
									if (item.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}
									if (cacheEnabled && isCachedFileAvailable(item.fileName)) {
										audioCacheService.setItemFlag(uri, true);
									}
									else {
										audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
									}
								}
								changed = true;
							}
						}
					}
				}
			}
			return changed;
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Boolean result) {
			// Redraws only for an uncancelled run that changed something.
			if (!isCancelled() && result && recyclerView != null) {
				final RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Adopts the manager's results. For LOADED and EXPANDED, whether the service is on this
	 * playlist is worked out before the field is replaced, counting a service with no playlist as
	 * on it. The new list takes the stored repeat and shuffle modes, is reconciled with the
	 * service, shown, and given to the service when it was on this playlist; only a load also
	 * saves it again.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public final void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();
			if ("com.mivorio.dev378700.app441919.Audio56124.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				boolean serviceOnThisPlaylist = false;
				if (audioService != null) {
					final Playlist servicePlaylist = audioService.getPlaylist();
					if (servicePlaylist != null) {
						serviceOnThisPlaylist = servicePlaylist.isSamePlaylist(playlist);
					}
					else {
						serviceOnThisPlaylist = true;
					}
				}
				final Playlist.RepeatMode repeatModeSetting = getRepeatModeSetting();
				final Playlist.ShuffleMode shuffleModeSetting = getShuffleModeSetting();
				final Playlist currentPlaylist = Audio56124_PlaylistManager.getCurrentPlaylist();
				if (currentPlaylist != null) {
					playlist = currentPlaylist;
					playlist.repeatMode = repeatModeSetting;
					playlist.shuffleMode = shuffleModeSetting;
					updateServicePlaylist(playlist);
					refreshList();
					Audio56124.this.savePlaylist();
					if (serviceOnThisPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 1;
					}
				}
			}
			else if ("com.mivorio.dev378700.app441919.Audio56124.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No saved list could be loaded, so it is rebuilt from the resource arrays.
				expandPlaylist();
			}
			else if ("com.mivorio.dev378700.app441919.Audio56124.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean serviceOnThisPlaylist = false;
				if (audioService != null) {
					final Playlist servicePlaylist = audioService.getPlaylist();
					if (servicePlaylist != null) {
						serviceOnThisPlaylist = servicePlaylist.isSamePlaylist(playlist);
					}
					else {
						serviceOnThisPlaylist = true;
					}
				}
				final Playlist.RepeatMode repeatModeSetting = getRepeatModeSetting();
				final Playlist.ShuffleMode shuffleModeSetting = getShuffleModeSetting();
				final Playlist currentPlaylist = Audio56124_PlaylistManager.getCurrentPlaylist();
				if (currentPlaylist != null) {
					playlist = currentPlaylist;
					playlist.repeatMode = repeatModeSetting;
					playlist.shuffleMode = shuffleModeSetting;
					updateServicePlaylist(playlist);
					refreshList();
					if (serviceOnThisPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 1;
					}
				}
				hideRefreshAction();
			}
			else if (!"com.mivorio.dev378700.app441919.Audio56124.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) && "com.mivorio.dev378700.app441919.Audio56124.PlaylistManager.broadcast.ERROR".equals(action)) {
				// For ERROR, the STATUS extra is turned back into a PlaylistStatus with valueOf,
				// which throws on an unknown name, and only ERROR_EXPANDING stops the refresh
				// progress; SAVED needs no action.
				final String statusName = intent.getStringExtra("com.mivorio.dev378700.app441919.PlaylistManager.extra.STATUS");
				if (statusName != null) {
					switch (PlaylistStatus.valueOf(statusName)) {
						case ERROR_EXPANDING: {
							hideRefreshAction();
							break;
						}
					}
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();
			if (!"com.mivorio.dev378700.app441919.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.mivorio.dev378700.app441919.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	/**
	 * Service broadcasts count only while the service plays this playlist. A state change redraws
	 * the list, a position change updates the seek bar and time label, and an error message goes
	 * to the title view.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public final void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();
			if (Audio56124.this.isPlayingThisPlaylist()) {
				if ("com.mivorio.dev378700.app441919.broadcast.STATE_CHANGED".equals(action)) {
					final String state = intent.getStringExtra("com.mivorio.dev378700.app441919.extra.STATE");
					final int playerType = intent.getIntExtra("com.mivorio.dev378700.app441919.extra.PLAYER_TYPE", 0);
					final RecyclerView.Adapter adapter = Audio56124.this.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else if ("com.mivorio.dev378700.app441919.broadcast.POSITION_CHANGED".equals(action)) {
					if (seekBar != null) {
						final int seekPosition = intent.getIntExtra("com.mivorio.dev378700.app441919.extra.SEEK_POSITION", 0);
						// The maximum is set before the progress so the new position is not
						// clamped to the previous track's length.
						Audio56124.this.seekBar.setMax(Audio56124.this.audioService.getDuration());
						Audio56124.this.seekBar.setProgress(seekPosition);
						if (currentTimeView == null) {
							currentTimeView = (TextView)findViewById(R.id.time_current);
						}
						if (currentTimeView != null) {
							currentTimeView.setText(TimeFormatter.format(seekPosition));
						}
					}
				}
				else if ("com.mivorio.dev378700.app441919.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {}
				else if ("com.mivorio.dev378700.app441919.broadcast.TRACK_CHANGED".equals(action)) {
				}
				else if ("com.mivorio.dev378700.app441919.broadcast.ERROR".equals(action)) {
					final String errorMessage = intent.getStringExtra("com.mivorio.dev378700.app441919.extra.ERROR_MESSAGE");
					if (errorMessage != null) {
						showStatus(errorMessage);
					}
				}
			}
		}
	}
}
