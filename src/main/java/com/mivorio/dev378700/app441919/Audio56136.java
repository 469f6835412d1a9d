/*
 * Runs a soundboard screen that lists audio tracks in a RecyclerView and drives a bound playback
 * service by sending it play, pause, stop, previous and next intents. The track list is either
 * built straight from resource arrays or, when those arrays are expandable, loaded, expanded and
 * saved by a separate playlist manager service whose results come back as local broadcasts to
 * PlaylistManagerReceiver. The activity hands its Playlist to the service, and the connection and
 * receiver callbacks keep the selected index, repeat mode and playback state in step between the
 * two. A per-track context menu sets a sound as ringtone, notification or alarm after a
 * write-settings and storage-permission chain, shares a "listening to" text, manages cached
 * downloads, and opens a track-info dialog filled by background tasks. Lifecycle callbacks bind
 * and unbind the service and receivers in onStart and onStop, stop playback when the user leaves
 * the screen, and carry dialog and status state across recreation.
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
import android.support.v7.app.AlertDialog;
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
 * Serves as the click listener for the transport buttons and as both the row-click and the
 * context-menu listener of its own PlaylistAdapter, which is why refreshAdapter passes this three
 * times. Most fields are flags read by several lifecycle callbacks, so changing one usually means
 * checking onCreate, onSaveInstanceState, onStart and onStop together.
 */
public class Audio56136 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean defaultOn = true;
    /**
     * Preference key under which setRepeatMode stores the mode's enum name and loadRepeatModePref
     * reads it back, both in the same named shared-preferences file.
     */
    private static final String REPEAT_MODE_PREF = "REPEAT_MODE";
    /**
     * Static, so one checker is shared by every instance of this activity; isParentReachable asks
     * it about the "material" parent.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    /**
     * Filled from the binder in onServiceConnected and cleared in onDestroy, so it can be null at
     * any time; most methods copy it into a local before checking it, so the check and the use see
     * the same reference.
     */
    private AudioService audioService;
    /**
     * Set by cacheConnection; while it is null the context-menu download actions fall back to
     * starting AudioCacheService with an intent.
     */
    private AudioCacheService cacheService;
    private boolean cacheBound;
    /**
     * Cancelled and dropped in onStop so a background sync never outlives the visible activity.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Obtained in onCreate; the same instance registers the receivers in onStart and unregisters
     * them in onStop.
     */
    private LocalBroadcastManager localBroadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private int toolbarSwatch;
    /**
     * Mirrors whatever setStatusText last put in the title view so onSaveInstanceState can store
     * it and onCreate can show it again.
     */
    private String statusText;
    /**
     * Chooses where the list comes from: true routes loading, expanding and saving through the
     * playlist manager service, false builds the playlist in onCreate from the resource arrays.
     */
    private boolean playlistExpandable;
    /**
     * Stays null until onCreateOptionsMenu finds the refresh item; showRefreshAction relies on
     * that null to know the menu is not ready yet.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers a refresh-progress request made before the menu existed, so onCreateOptionsMenu
     * can replay it; it is also saved across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item or removes it.
     */
    private boolean needRefreshAction;
    /**
     * These request codes equal the context-menu group ids 1 to 3, so setRingtoneWithPermission
     * can pass the ringtone type straight to requestPermissions and onRequestPermissionsResult
     * switches on the same numbers.
     */
    private static final int PERMISSION_REQUEST_FOR_SET_RINGTONE = 1;
    private static final int PERMISSION_REQUEST_FOR_SET_NOTIFICATION = 2;
    private static final int PERMISSION_REQUEST_FOR_SET_ALARM = 3;
    /**
     * True while the track-info dialog is on screen; it is saved so a recreated activity knows the
     * dialog and its fields must be restored.
     */
    boolean showingTrackInfo;
    /**
     * Scroll offset of the info dialog's scroll view, captured in onSaveInstanceState and
     * reapplied when onPrepareDialog fills the description.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched while the progress dialog is up; it is saved as a
     * parcelable so the fetch can be started again after recreation.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * The running info fetch; it is cancelled when the progress dialog is cancelled or the
     * activity is destroyed.
     */
    TrackInfoTask trackInfoTask;
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;
    private static final String KEY_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String KEY_LAST_BAD7_HTML = "LastBad7Html";
    private static final String KEY_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String KEY_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String KEY_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String KEY_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String KEY_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String KEY_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String KEY_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String KEY_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    /**
     * Holds the stream URL of the last failed stream-info request; isDifferentFromLastBad compares
     * against it so the same stream is not queried again. Declared volatile so a write made on
     * another thread is seen by later readers.
     */
    volatile String lastBadHtml;
    /**
     * View inflated once in onCreateDialog and reused by onPrepareDialog and onSaveInstanceState
     * to reach the dialog's text and scroll views.
     */
    private View trackInfoView;
    /**
     * True only for a fresh launch that did not come from a notification; whichever of
     * onServiceConnected or refreshAdapter first has both a playlist and a service starts track 0
     * and clears it.
     */
    private boolean autoPlayPending;
    /**
     * Set in onRetainCustomNonConfigurationInstance, which runs during a configuration change, so
     * onDestroy and onUserLeaveHint leave playback running; onPause resets it.
     */
    private boolean retainingInstance;
    /**
     * Ringtone type and list position waiting on a permission step; -1 means nothing is pending,
     * and every abandoned or finished step resets both to -1.
     */
    private int pendingPermissionGroup = -1;
    private int pendingPermissionItem = -1;
    private PlayerType playerType = PlayerType.STREAM;
    private Playlist playlist;
    /**
     * Only cleared when the cache service disconnects.
     */
    private PlaylistLoadTask pendingLoader;
    /**
     * One Toast reused by setRepeatMode so quick repeated taps replace the text instead of
     * queueing several toasts.
     */
    private Toast toast = null;
    private int lastProgress = -536870913;
    private int lastDuration = -536870913;
    /**
     * serviceBound is set by the connection callback, while bindRequested is set as soon as
     * bindService is called, so onStart does not bind a second time before the connection arrives.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * Switches for the context-menu entries and the toolbar share action; onCreateItemContextMenu
     * and onContextItemSelected both check them.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;
    /**
     * Flipped by the blinker after each run so the time label alternates between shown and hidden.
     */
    private boolean labelVisible = false;
    /**
     * Created with the activity on the main thread, so work posted here runs on the UI thread; the
     * track-info code posts dialog changes through it.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation captured in onCreate; onPause compares against it to tell a rotation from
     * really leaving the screen.
     */
    private int startRotation = -1;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, read only on a fresh create;
     * -1 means no explicit track was requested.
     */
    private int autoPlayTrack = -1;
    /**
     * Filled with the accent colour in onCreate when still -1, then passed to
     * ThemeHelper.getAppName for the fallback share text.
     */
    int themeId = -1;
    /**
     * Connects to the playback service and reconciles playlists: an empty service gets this
     * activity's playlist, the same playlist on both sides makes the activity adopt the service's
     * copy, and a different playlist on the service is left alone.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            ServiceBinder svc = (ServiceBinder)iBinder;
            // The binder carries a reference to the service; get() can yield null, which the next
            // check covers along with a playlist that is not built yet.
            audioService = (AudioService)svc.serviceReference.get();
            serviceBound = true;
            if (playlist != null && audioService != null) {
                final Playlist servicePlaylist = audioService.getPlaylist();
                // A service with no tracks takes this playlist with player type 1 and autoplay
                // off, so it holds the list without starting on its own.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 1;
                    audioService.setAutoPlay(false);
                } else {
                    // When both sides hold the same playlist, the service's instance is adopted so
                    // its current index and state show in this list, and the adapter is pointed at
                    // that instance.
                    boolean playlistIsSame = playlist.isSamePlaylist(servicePlaylist);
                    if (playlistIsSame) {
                        playlist = servicePlaylist;
                        audioService.playerType = 1;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }

                // Pending autoplay runs here once the service exists; an explicit track wins over
                // the fresh-launch default of track 0, and both flags are consumed so
                // refreshAdapter does not play again.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
        }
        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            // Only the flag changes here; audioService keeps its reference until onDestroy clears
            // it.
            serviceBound = false;
        }
    };
    /**
     * Binds the cache service, selects the shared cache file and only then calls mergeAndDelete
     * with the activity-specific file name.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            ServiceBinder svc = (ServiceBinder)iBinder;
            cacheService = (AudioCacheService)svc.serviceReference.get();
            cacheBound = true;
            cacheService.selectFile("audio_cache.dat");
            cacheService.mergeAndDelete("Audio56136_cache.dat");
        }
        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            // Losing the cache service also drops the pending loader reference.
            cacheBound = false;
            pendingLoader = null;
        }
    };
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    /**
     * Each run applies the current labelVisible value to the time label and then inverts it, so
     * successive runs alternate visibility.
     */
    private BlinkHelper blinker = new BlinkHelper(new Runnable(){
        @Override
        public final void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(labelVisible ? View.VISIBLE : View.INVISIBLE);
                labelVisible = !labelVisible;
            }
        }
    });
    /**
     * Copies the service position to the seek bar and time label, then reposts itself after 1000
     * ms through the seek bar for as long as the service reports playing; once playback stops, the
     * loop ends.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            AudioService svc = audioService;
            if (svc == null)
                return;
            if (seekBar != null) {
                int pos = svc.getPosition();
                // A position of -1 means the service has none; the bar still receives -1 but the
                // label shows "0:00" instead of a formatted time.
                if (pos != -1) {
                    seekBar.setProgress(pos);
                    // The label is looked up lazily because it can be missing before layout or
                    // after onStop, and a null result simply skips the update.
                    if (currentTimeView == null) {
                        currentTimeView = (TextView)findViewById(R.id.time_current);
                    }
                    if (currentTimeView != null) {
                        currentTimeView.setText(TimeFormatter.format(pos));
                    }
                } else {
                    seekBar.setProgress(pos);
                    if (currentTimeView == null) {
                        currentTimeView = (TextView)findViewById(R.id.time_current);
                    }
                    if (currentTimeView != null) {
                        currentTimeView.setText("0:00");
                    }
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * Builds the share text for one item. With title "Song", artist "A" and year "1999" it gives
     * "Song (A, 1999)"; with only an album it gives "Song (Album)". URL items get a space and
     * their uri appended, an item without a title falls back to its uri, and a null item yields an
     * empty string. The result is always passed through the listening_to format string.
     */
    private String getNowPlayingText(AudioItem ai) {
        String nowPlayingText = "";

        if (ai != null) {
            String itemTitle = ai.title;
            if (itemTitle != null && itemTitle.length() > 0) {
                String artist, album, year;
                boolean hasArtist, hasAlbum, hasYear;

                artist = ai.artist;
                album = ai.album;
                year = ai.year;
                hasArtist = (artist != null && artist.length() > 0);
                hasAlbum = (album != null && album.length() > 0);
                hasYear = (year != null && year.length() > 0);

                // Parts are joined in artist, album, year order and missing ones are skipped, so
                // the parentheses never contain a leading comma.
                if (hasArtist || hasAlbum || hasYear) {
                    nowPlayingText = itemTitle + " (";
                    if (hasArtist) {
                        nowPlayingText += artist;
                        if (hasAlbum) {
                            nowPlayingText += ", " + album;
                        }
                        if (hasYear) {
                            nowPlayingText += ", " + year;
                        }
                    } else if (hasAlbum) {
                        nowPlayingText += album;
                        if (hasYear) {
                            nowPlayingText += ", " + year;
                        }
                    } else if (hasYear) {
                        nowPlayingText += year;
                    }
                    nowPlayingText += ")";
                } else {
                    nowPlayingText = itemTitle;
                }

                if (ai.isUrl()) {
                    if (nowPlayingText.length() > 0) {
                        nowPlayingText += " ";
                    }
                    nowPlayingText += ai.uri;
                }
            } else {
                String trackUri = ai.uri;
                if (trackUri != null && trackUri.length() > 0) {
                    nowPlayingText = ai.uri;
                }
            }
        }
        nowPlayingText = getString(R.string.listening_to, nowPlayingText);
        return nowPlayingText;
    }

    /**
     * Second step of the set-sound chain, after the write-settings check. The pending group and
     * item are stored first because the rationale dialog and onRequestPermissionsResult read them
     * later instead of these arguments. Type 3 maps to setSoundAs type 4, so alarm uses a
     * different code than its menu group.
     */
    private void setRingtoneWithPermission(final int ringtoneType, final int itemIndex) {
		/*-
		 * When the user selected menu item for setting ringtone, notification, or alarm, we
		 * check whether or not we already have the WRITE_EXTERNAL_STORAGE permission.  If we do,
		 * we just go ahead and set the ringtone.  If we don't, then we'll first ask the user to
		 * grant the permission.
		 */
        pendingPermissionGroup = ringtoneType;
        pendingPermissionItem = itemIndex;
        // Without storage permission it either shows the rationale dialog or asks directly; with
        // permission it sets the sound immediately and clears the pending pair.
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // The rationale dialog sends both buttons to one listener; only the positive
                // button requests the permission, and any other button or a cancel drops the
                // pending pair.
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialogInterface, int i) {
                                switch (i) {
                                    case DialogInterface.BUTTON_POSITIVE: {
                                        ActivityCompat.requestPermissions(Audio56136.this,
                                                new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionGroup);
                                        break;
                                    }
                                    default: {
                                        pendingPermissionGroup = -1;
                                        pendingPermissionItem = -1;
                                        break;
                                    }
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialogInterface) {
                                pendingPermissionGroup = -1;
                                pendingPermissionItem = -1;
                            }
                        });
            } else {
                // The ringtone type doubles as the request code, matching the PERMISSION_REQUEST
                // constants.
                ActivityCompat.requestPermissions(this,
                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        ringtoneType);
            }
        } else {
            // Unknown types fall through without any action, but the pending pair is still cleared
            // below.
            switch (ringtoneType) {
                case 1:
                    setSoundAs(itemIndex, 1);
                    break;
                case 2:
                    setSoundAs(itemIndex, 2);
                    break;
                case 3:
                    setSoundAs(itemIndex, 4);
                    break;
            }
            pendingPermissionGroup = -1;
            pendingPermissionItem = -1;
        }
    }

    /**
     * Starts the playlist manager's LOAD action for the stored JSON file with the given age limit;
     * the outcome arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast. Callers pass
     * 86400000 ms, one day, or 0 when track-info state is being restored.
     */
    private void loadPlaylist(long timestampDifference) {
        Intent intent = new Intent("com.mivorio.dev378700.app441919.Audio56136.PlaylistManager.action.LOAD",
                null, this,
                Audio56136_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev378700.app441919.PlaylistManager.extra.FILENAME",
                "Audio56136_playlist.json");
        intent.putExtra("com.mivorio.dev378700.app441919.PlaylistManager.extra.MAX_AGE_MILLISECS", timestampDifference);
        startService(intent);
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions such as RecyclerView.NO_POSITION are ignored instead of being passed
        // to playTrack.
        if (position < 0)
            return;
        playTrack(position);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio56136_activity_title);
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

    /**
     * The answer comes from the shared static checker with the "material" key.
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request code 50 is the write-settings screen opened by requestWriteSettingsThenSetRingtone.
     * If the right was granted and a request is still pending, the chain moves on to the
     * storage-permission step; otherwise the pending pair is dropped. The superclass is called in
     * every case.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            // Returning from permission to write settings (Android SDK 23+ only)
            boolean canWrite = canWriteSettings();
            if (canWrite) {
                if (pendingPermissionGroup != -1 && pendingPermissionItem != -1) {
                    setRingtoneWithPermission(pendingPermissionGroup, pendingPermissionItem);
                }
            } else {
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
     * Dispatches the transport buttons and the repeat indicator by view id. Play, pause and stop
     * need the service and do nothing without it; previous and next fall back to moving the local
     * selection when the service is not on this playlist.
     */
    @Override
    public void onClick(View v) {
        if (v == null)
            return;
        // Copied once so every branch checks and uses the same service reference.
        AudioService svc = audioService;
        final int vid = v.getId();
        if (vid == R.id.play) {
            if (svc == null)
                return;
            // Play hands the current playlist to the service before sending the play intent, so
            // the service plays from this list at its current index, or at 0 when there is no
            // playlist.
            svc.setPlaylist(playlist);
            svc.playerType = 1;
            Intent i = new Intent(svc.getPlayAction(),
                    null, this,
                    svc.getClass());
            int trackIndex = 0;
            if (playlist != null) {
                trackIndex = playlist.getCurrentIndex();
            }
            i.putExtra("com.mivorio.dev378700.app441919.extra.TRACK_INDEX", trackIndex);
            i.putExtra("com.mivorio.dev378700.app441919.extra.PLAYER_TYPE", 1);
            startService(i);

            getAnalyticsEventName();
            getActivityTitleForAnalytics();
        } else if (vid == R.id.pause) {
            if (svc == null)
                return;
            Intent i = new Intent(svc.getPauseAction(),
                    null, this,
                    svc.getClass());
            startService(i);
        } else if (vid == R.id.stop) {
            if (svc == null)
                return;
            Intent i = new Intent(svc.getStopAction(),
                    null, this,
                    svc.getClass());
            startService(i);
        } else if (vid == R.id.prev) {
            // isCurrentPlaylistPlaying also proves the service is non-null, so svc can be used
            // without a separate check in this branch.
            if (isCurrentPlaylistPlaying()) {
                Intent i = new Intent(svc.getPreviousAction(),
                        null, this,
                        svc.getClass());
                startService(i);
            } else {
                // Without the service on this playlist, previous only moves the highlighted row
                // and redraws the list; nothing is played.
                if (playlist == null) {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                    return;
                }
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        } else if (vid == R.id.next) {
            if (isCurrentPlaylistPlaying()) {
                Intent i = new Intent(svc.getNextAction(),
                        null, this,
                        svc.getClass());
                startService(i);
            } else {
                if (playlist == null) {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                    return;
                }
                // Next uses the MANUAL advance kind, the same as a user skip.
                playlist.next(Playlist.Advance.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        } else if (vid == R.id.indicator_shuffle) {
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                String msg = getString(R.string.audio_shuffle_is_on);
            } else {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                String msg = getString(R.string.audio_shuffle_is_off);
            }
        } else if (vid == R.id.indicator_repeat) {
            // Each tap cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, storing the new mode
            // and showing a short toast for it.
            Playlist.RepeatMode mode = getRepeatMode();
            switch (mode) {
            case OFF: {
                String msg = getString(R.string.repeating_current_song);
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, msg);
                break;
            }
            case ONE_TRACK: {
                String msg = getString(R.string.repeating_all_songs);
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, msg);
                break;
            }
            case ALL_TRACKS: {
                String msg = getString(R.string.repeat_is_off);
                setRepeatMode(Playlist.RepeatMode.OFF, msg);
                break;
            }
            }
        }
    }

    /**
     * The group id names the action and the item id carries the list position;
     * onContextItemSelected decodes both. Positions outside the playlist produce no menu, and the
     * ringtone entry needs a phone radio as well as its flag.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist == null || !playlist.isValidIndex(position)) {
            return;
        }
        AudioItem ai = playlist.getItem(position);
        if (ai != null) {
            menu.setHeaderTitle(ai.title);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        if (ringtoneMenuEnabled && hasPhoneRadio()) {
            menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationMenuEnabled) {
            menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmMenuEnabled) {
            menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareMenuEnabled) {
            menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The position travels as the item id, so an id of -1 marks an entry that did not come
        // from this menu and goes to the superclass. Handled groups return true even when their
        // feature flag is off.
        int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }
        switch (item.getGroupId()) {
            case 1: {
                // Settings needs to be writable first; when it is not, the user is sent to the
                // system screen, and onActivityResult resumes with the same group and position.
                if (ringtoneMenuEnabled) {
                    boolean canWrite = canWriteSettings();
                    if (canWrite) {
                        setRingtoneWithPermission(1, position);
                    } else {
                        requestWriteSettingsThenSetRingtone(1, position);
                    }
                }
                break;
            }
            case 2: {
                if (notificationMenuEnabled) {
                    boolean canWrite = canWriteSettings();
                    if (canWrite) {
                        setRingtoneWithPermission(2, position);
                    } else {
                        requestWriteSettingsThenSetRingtone(2, position);
                    }
                }
                break;
            }
            case 3: {
                if (alarmMenuEnabled) {
                    boolean canWrite = canWriteSettings();
                    if (canWrite) {
                        setRingtoneWithPermission(3, position);
                    } else {
                        requestWriteSettingsThenSetRingtone(3, position);
                    }
                }
                break;
            }
            case 4: {
                // The share intent is only started when the item was found; missing playlist or
                // item shows an error toast instead.
                if (shareMenuEnabled) {
                    Intent intent = null;
                    if (this.playlist != null) {
                        AudioItem ai = playlist.getItem(position);
                        if (ai != null) {
                            String nowPlayingText = getNowPlayingText(ai);
                            // Fallback text names the app when the built text comes out empty.
                            if (nowPlayingText.length() == 0) {
                                nowPlayingText = getString(R.string.listening_to,
                                        ThemeHelper.getAppName(this, themeId));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            }
            // Group 11 downloads a track and then plays it. Items that are not downloadable, and
            // live streams, are skipped. The play intent is wrapped in a PendingIntent that the
            // cache service fires once the download completes.
            case 11: {
                if (this.playlist == null) {
                    break;
                }
                final AudioItem ai = playlist.getItem(position);
                if (ai == null || !ai.isDownloadable() || ai.type.isLiveStream()) {
                    break;
                }
                // Zero passed as PendingIntent flags.
                final int NO_CODE = 0;	// 0 = don't care
                // A fresh request code makes this PendingIntent distinct from earlier ones, since
                // the platform treats PendingIntents with equal request codes and matching intents
                // as the same.
                final int requestCode = IdGenerator.next();
                final Playlist playlist = this.playlist;
                String name = ai.title;
                Intent playIntent = new Intent("com.mivorio.dev378700.app441919.audio.action.PLAY",
                        null, this,
                        AudioService.class);
                // Besides the track, the play intent carries player type 1, the playlist id, the
                // manager's action prefix and, when present, the title.
                playIntent.putExtra("com.mivorio.dev378700.app441919.extra.TRACK_INDEX", position);
                playIntent.putExtra("com.mivorio.dev378700.app441919.extra.PLAYER_TYPE", 1);
                if (playlist != null) {
                    playIntent.putExtra("com.mivorio.dev378700.app441919.extra.PLAYLIST_ID", playlist.id);
                }
                playIntent.putExtra("com.mivorio.dev378700.app441919.extra.PLAYLIST_MANAGER_PREFIX",
                        Audio56136_PlaylistManager.getActionPrefix());
                if (name != null && !name.isEmpty()) {
                    playIntent.putExtra("com.mivorio.dev378700.app441919.extra.TITLE", name);
                }
                // We need to be able to load the current playlist on play.
                final Intent loadIntent = Audio56136_PlaylistManager.createLoadIntent(this,
                        "Audio56136_playlist.json");
                // A second PendingIntent for the playlist manager's load action travels inside the
                // play intent, so the playlist can be loaded when play runs.
                final PendingIntent loadPendingIntent = PendingIntent.getService(this,
                        IdGenerator.next(), loadIntent, 0);
                playIntent.putExtra("com.mivorio.dev378700.app441919.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);
                PendingIntent playPendingIntent = PendingIntent.getService(this,
                        requestCode,
                        playIntent,
                        NO_CODE);
                if (playPendingIntent == null) {
                    Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                            Toast.LENGTH_LONG).show();
                } else {
                    // When the cache service is bound the download starts directly; otherwise a
                    // DOWNLOAD intent with AUTOPLAY set and the play PendingIntent starts the
                    // service.
                    AudioCacheService cacheSvc = cacheService;
                    if (cacheSvc != null) {
                        cacheSvc.startDownload(ai.uri, false, true,
                                playPendingIntent);
                    } else {
                        Intent dlIntent = new Intent("com.mivorio.dev378700.app441919.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(),
                                AudioCacheService.class);
                        dlIntent.putExtra("com.mivorio.dev378700.app441919.extra.FROM_URI",
                                ai.uri);
                        dlIntent.putExtra("com.mivorio.dev378700.app441919.extra.AUTOPLAY", true);
                        dlIntent.putExtra("com.mivorio.dev378700.app441919.extra.AUTOPLAY_INTENT", playPendingIntent);
                        startService(dlIntent);
                    }
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
                break;
            }
            case 12: {
                if (this.playlist == null) {
                    break;
                }
                final AudioItem ai = playlist.getItem(position);
                // Group 12 queues a download without autoplay, using the same skip rules as group
                // 11.
                if (ai != null && ai.isDownloadable() && !ai.type.isLiveStream()) {
                    Intent dlIntent;
                    AudioCacheService cacheSvc = cacheService;
                    if (cacheSvc == null) {
                        dlIntent = new Intent("com.mivorio.dev378700.app441919.AudioCache.action.DOWNLOAD", null, getApplicationContext(),
                                AudioCacheService.class);
                        dlIntent.putExtra("com.mivorio.dev378700.app441919.extra.FROM_URI", ai.uri);
                        dlIntent.putExtra("com.mivorio.dev378700.app441919.extra.AUTOPLAY", false);
                        startService(dlIntent);
                    } else {
                        cacheSvc.queueDownload(ai.uri);
                    }
                }
                break;
            }
            case 13: {
                if (this.playlist == null) {
                    break;
                }
                // Group 13 cancels a download, and only while the cache service is bound.
                AudioCacheService cacheSvc = cacheService;
                if (cacheSvc == null) {
                    break;
                }
                final AudioItem ai = playlist.getItem(position);
                if (ai != null) {
                    cacheSvc.cancelDownload(ai.uri);
                }
                break;
            }
            case 14: {
                // intentional fall-thru
            }
            // Groups 14 and 15 both play the touched position.
            case 15: {
                playTrack(position);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;
            }
            case 16: {
                final AudioService svc = audioService;
                // Group 16 pauses only when the service holds this playlist and the touched row is
                // the current track; any other row does nothing.
                if (svc != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) {
                    if (!this.playlist.isCurrentIndex(position)) {
                        break;
                    }
                } else {
                    break;
                }
                svc.playerType = 1;
                svc.setAutoPlay(false);
                Intent i = new Intent(svc.getPauseAction(),
                        null, this,
                        svc.getClass());
                startService(i);
                break;
            }
            case 17: {
                final AudioService svc = audioService;
                // Group 17 stops under the same rule as pause: same playlist and the current row.
                if (svc == null || playlist == null || !playlist.isSamePlaylist(audioService.getPlaylist())) {
                    break;
                }
                if (!playlist.isCurrentIndex(position)) {
                    break;
                }
                svc.playerType = 1;
                svc.setAutoPlay(false);
                Intent i = new Intent(svc.getStopAction(),
                        null, this,
                        svc.getClass());
                startService(i);
                break;
            }
            case 18: {
                final AudioService svc = audioService;
                if (svc == null || playlist == null) {
                    break;
                }
                // Group 18 resets a track's progress. For the track the service is on, the service
                // position is reset too and the list is redrawn even without the cache service;
                // for any other track the cache progress is zeroed only when the cache service is
                // bound.
                boolean deletePlaylist = (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position));
                boolean playlistDeleted = false;
                if (deletePlaylist) {
                    svc.playerType = 1;
                    svc.setAutoPlay(false);
                    svc.resetPosition();
                    AudioCacheService cacheSvc = cacheService;
                    if (cacheSvc != null) {
                        cacheSvc.setItemProgress(playlist.getUri(position), 0);
                    }
                    playlistDeleted = true;
                } else {
                    // Here the list only needs a redraw when the cache service actually received
                    // the reset.
                    AudioCacheService cacheSvc = cacheService;
                    if (cacheSvc != null) {
                        cacheSvc.setItemProgress(playlist.getUri(position), 0);
                        playlistDeleted = true;
                    }
                }
                if (playlistDeleted) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                break;
            }
            case 19: {
                if (this.playlist == null) {
                    break;
                }
                // Group 19 deletes the cached file, either directly or through a DELETE intent
                // when the cache service is not bound.
                AudioItem ai = playlist.getItem(position);
                if (ai == null) {
                    break;
                }
                AudioCacheService cacheSvc = cacheService;
                if (cacheSvc == null) {
                    Intent dlIntent = new Intent("com.mivorio.dev378700.app441919.AudioCache.action.DELETE",
                            null, getApplicationContext(),
                            AudioCacheService.class);
                    dlIntent.putExtra("com.mivorio.dev378700.app441919.extra.FROM_URI", ai.uri);
                    startService(dlIntent);
                } else {
                    cacheSvc.deleteCache(ai.uri);
                }
                break;
            }
            case 6: {
                if (this.playlist == null)
                    break;
                AudioItem ai = playlist.getItem(position);
                if (ai != null) {
                    // Group 6 records the item and shows the progress dialog; onPrepareDialog for
                    // that dialog starts the fetch.
                    pendingTrackInfoItem = ai;
                    showDialog(DIALOG_GETTING_TRACK_INFO);
                }
                break;
            }
            default: {
                return super.onContextItemSelected(item);
            }
        }
        return true;
    }

    /**
     * Sets up the list, restores saved dialog and status state, decides on autoplay, and then
     * either asks the playlist manager for the list or builds it at once.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio56136_activity_title);

        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeId == -1) {
            themeId = ThemeHelper.getAccentColor(this);
        }

        // Counts a restored in-progress info fetch; together with showingTrackInfo it makes the
        // load request use an age limit of 0 instead of one day.
        int pendingTrackInfoTaskCallCount = 0;
        boolean showingTrackInfo = false;
        if (savedInstanceState != null) {
            this.showingTrackInfo = savedInstanceState.getBoolean(KEY_SHOWING_TRACK_INFO);
            showingTrackInfo = this.showingTrackInfo;
            this.lastBadHtml = savedInstanceState.getString(KEY_LAST_BAD7_HTML);
            this.pendingTrackInfoItem = savedInstanceState.getParcelable(KEY_GETTING_TRACK_INFO);
            if (pendingTrackInfoItem != null) {
                pendingTrackInfoTaskCallCount = 1;
            }

            String tmp;
            tmp = trackInfoTitle = savedInstanceState.getString(KEY_TRACK_INFO_TITLE);
            tmp = trackInfoAlbum = savedInstanceState.getString(KEY_TRACK_INFO_ALBUM);
            tmp = trackInfoArtist = savedInstanceState.getString(KEY_TRACK_INFO_ARTIST);
            tmp = trackInfoYear = savedInstanceState.getString(KEY_TRACK_INFO_YEAR);
            tmp = trackInfoShoutcast = savedInstanceState.getString(KEY_TRACK_INFO_SHOUTCAST);
            tmp = trackInfoDescription = savedInstanceState.getString(KEY_TRACK_INFO_DESCRIPTION);
            this.trackInfoScrollY = savedInstanceState.getInt(KEY_TRACK_INFO_SCROLL_Y, 0);

            // The restored status text is written back into the title view, not only into the
            // field.
            tmp = statusText = savedInstanceState.getString("StatusText");
            if (tmp != null) {
                setStatusText(tmp);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // The intent's track is read only on a fresh create, so a rotation does not replay it, and
        // a launch from a notification never sets autoPlayPending.
        boolean newInstance = (savedInstanceState == null);
        Intent intent = getIntent();
        boolean fromNotification = false;
        if (intent != null) {
            autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = (newInstance && !fromNotification);

        // While the manager is loading or expanding, no new request is sent; otherwise an
        // expandable list is requested from the manager and a fixed one is built here from the
        // four resource arrays.
        if (!Audio56136_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio56136_track_types,
                    R.array.Audio56136_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                long timestampDifference = (showingTrackInfo || pendingTrackInfoTaskCallCount != 0 ?
                        0 : 86400000);
                loadPlaylist(timestampDifference);
            } else {
                // The id string equals the one expandPlaylist uses, "Audio56136/playlist_13".
                final String playlistKey = "Audio56136/playlist_" + 13;
                Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                playlistExpander.id = playlistKey;
                Playlist.PlaylistExpander trackExpander = playlistExpander.addTracks(this,
                        R.array.Audio56136_track_files,
                        R.array.Audio56136_track_titles,
                        R.array.Audio56136_track_descriptions,
                        R.array.Audio56136_track_types);
                // The built playlist takes MANUAL origin, the current shuffle and repeat modes and
                // this class as owner before refreshAdapter shows it.
                trackExpander.origin = Playlist.Origin.MANUAL;
                trackExpander.shuffleMode = getShuffleMode();
                trackExpander.repeatMode = getRepeatMode();
                trackExpander.ownerClass = getClass().getName();
                playlist = trackExpander.build();
                refreshAdapter();
            }
        } else {
            // With the manager busy, a fresh create still works out whether the list is expandable
            // so the refresh action is offered, and shows progress while expansion runs.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                R.array.Audio56136_track_types,
                R.array.Audio56136_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio56136_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        /*-
        * Setting the volume control stream makes sure that when the volume
        * buttons are pressed, the correct stream's volume will change.
        */
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // Loads the banner into the layout's ad container.
        AdHelper.loadBanner(this,
                (LinearLayout)findViewById(R.id.contentAdLayout));
        // Rotation at creation time; onPause uses it.
        final Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            startRotation = display.getRotation();
        }
    }

    /**
     * Builds the two managed dialogs. The info dialog keeps its inflated view in trackInfoView for
     * onPrepareDialog and clears showingTrackInfo on OK or cancel. Cancelling the progress dialog
     * cancels the fetch and removes the dialog so the next showDialog creates a new one.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case DIALOG_TRACK_INFO: {
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialogInterface, int i) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            }
            case DIALOG_GETTING_TRACK_INFO: {
                final ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                break;
            }
            default: {
                dialog = super.onCreateDialog(id);
                break;
            }
        }

        return dialog;
    }

    /**
     * Share is pinned to the toolbar with its icon or removed entirely. The refresh item is kept
     * only when needRefreshAction is set, and a progress request made before the menu existed is
     * replayed now that refreshMenuItem is set.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.soundboard_list_options_menu, menu);
        if (shareActionEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * A delayed ad load reloads the banner into the same container.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadBanner(this,
                (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * Stops playback unless the activity is being recreated for a configuration change, cancels
     * any info fetch and drops references before calling the superclass last.
     */
    @Override
    public void onDestroy() {
        AudioService svc = audioService;
        if (svc != null && !retainingInstance) {
            boolean playing = audioService.isPlaying();
            if (playing) {
                Intent i = new Intent(svc.getStopAction(),
                        null, this,
                        svc.getClass());
                startService(i);
            }
        }

        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        this.pendingTrackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Repeat entries count as handled only when a playlist exists; anything not handled goes to
     * the superclass. Stop counts as handled even without a service.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        boolean handled = false;
        switch (itemId) {
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.shuffle_mode_off: {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                break;
            }
            case R.id.shuffle_mode_on: {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                break;
            }
            case R.id.stop: {
                AudioService svc = audioService;
                if (svc != null) {
                    Intent i = new Intent(svc.getStopAction(),
                            null, this,
                            svc.getClass());
                    startService(i);
                }
                handled = true;
                break;
            }
            // This entry always shows the no-current-track toast.
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            // Prefers the service's own now-playing text unless it equals the no_track string,
            // appending the uri for URL items. Without a track on the service it uses the
            // playlist's selected item, and an empty result falls back to the app name.
            case R.id.share: {
                String nowPlayingText = "";
                AudioService svc = audioService;
                if (svc != null && svc.hasCurrentTrack()) {
                    String trackTitle = svc.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 &&
                            !trackTitle.equals(getString(R.string.no_track))) {
                        nowPlayingText = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem ai = svc.getCurrentItem();
                    if (ai != null && ai.isUrl()) {
                        if (nowPlayingText.length() > 0) {
                            nowPlayingText += " ";
                        }
                        nowPlayingText += ai.uri;
                    }
                } else if (playlist != null) {
                    int selectedPosition = playlist.getCurrentIndex();
                    if (selectedPosition != -1) {
                        AudioItem ai = playlist.getCurrentItem();
                        nowPlayingText = getNowPlayingText(ai);
                    }
                }
                if (nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.listening_to,
                            ThemeHelper.getAppName(this, themeId));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                startActivity(intent);
                handled = true;
                break;
            }
            // The scroll position is saved before expanding so the rebuilt list can return to the
            // same row through refreshAdapter.
            case R.id.refresh: {
                saveListIndex();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            }
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Stops playback when the display rotation still equals the one seen in onCreate, so a pause
     * caused by turning the device keeps the sound running. It also saves the list position and
     * clears retainingInstance.
     */
    @Override
    public void onPause() {
        super.onPause();

        AudioService svc = audioService;
        final boolean playing = (svc != null && svc.isPlaying());
        if (playing) {
            final Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
            if (display != null) {
                int rotation = display.getRotation();
                boolean sameOrientation = (startRotation == rotation);
                if (sameOrientation) {
                    final Intent intent = new Intent(svc.getStopAction(),
                            null, this,
                            svc.getClass());
                    startService(intent);
                }
            }
        }

        saveListIndex();
        retainingInstance = false;
    }

    /**
     * Fills the dialogs just before they show. For the info dialog, every optional field hides its
     * heading, divider and text together when empty, so no empty section remains. For the progress
     * dialog, it starts the fetch that fits the item's type.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView view = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (view != null) {
                    // An empty or missing title shows the track_has_no_title string instead.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        view.setText(trackInfoTitle);
                    } else {
                        view.setText(R.string.track_has_no_title);
                    }
                }

                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                TextView textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        // The scroll is posted to the scroll view so it runs after the description
                        // text has been set and laid out, letting the restored offset land inside
                        // the content.
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            // A stream whose URL matches the last failed one gets empty info right away instead of
            // another network request.
            AudioItem ai = this.pendingTrackInfoItem;
            if (ai != null) {
                if (ai.type.isLiveStream()) {
                    if (isDifferentFromLastBad(ai.uri)) {
                        this.pendingTrackInfoItem = ai;
                        StreamInfoTask.RemoteTrackInfoListener callback = new StreamInfoTask.RemoteTrackInfoListener() {
                            @Override
                            public final void onInfo(ShoutcastInfo shoutcastInfo) {
                                showTrackInfoDialog(ai, shoutcastInfo);
                            }
                            @Override
                            public final void onError(String lastBadHtml, int responseCode) {
                                // Only the bad-HTML and unreachable errors record the URL, so
                                // other errors allow a retry of the same stream.
                                if (responseCode == StreamInfoTask.ERROR_BAD_HTML || responseCode == StreamInfoTask.ERROR_UNREACHABLE) {
                                    Audio56136.this.lastBadHtml = lastBadHtml;
                                }
                            }
                        };
                        StreamInfoTask task = new StreamInfoTask(callback);
                        this.trackInfoTask = task;
                        task.execute(ai.uri);
                    } else {
                        showTrackInfoDialog(ai, ShoutcastInfo.empty());
                    }
                } else {
                    // Non-stream items use one callback for asset and remote lookups; a null
                    // result leaves artist, album and year empty while title and description come
                    // from the item.
                    this.pendingTrackInfoItem = ai;
                    TrackInfoCallback callback = new TrackInfoCallback() {
                        @Override
                        public final void onTrackInfo(TrackInfo trackInfo) {
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                            pendingTrackInfoItem = null;
                            trackInfoTitle = ai.title;
                            if (trackInfo != null) {
                                trackInfoArtist = trackInfo.artist;
                                trackInfoAlbum = trackInfo.album;
                                trackInfoYear = trackInfo.year;
                            } else {
                                trackInfoArtist = "";
                                trackInfoAlbum = "";
                                trackInfoYear = "";
                            }
                            trackInfoShoutcast = "";
                            trackInfoDescription = ai.description;
                            trackInfoScrollY = 0;
                            showingTrackInfo = true;
                            trackInfoTask = null;
                            showDialog(DIALOG_TRACK_INFO);
                        }
                    };
                    // Asset paths are prefixed with the playlist folder when it is set: folder
                    // "sounds" and uri "a.mp3" open "sounds/a.mp3".
                    if (ai.isAsset()) {
                        AssetTrackInfoTask task = new AssetTrackInfoTask(callback);
                        this.trackInfoTask = task;
                        try {
                            String fileName = ai.uri;
                            final String audioFolder = playlist.folder;
                            if (audioFolder != null && !"".equals(audioFolder)) {
                                fileName = audioFolder + "/" + fileName;
                            }
                            final AssetFileDescriptor assetFileDescriptor = getAssets().openFd(fileName);
                            task.execute(assetFileDescriptor);
                        } catch (IOException e) {
                            // When the asset cannot be opened, the dialog still appears with just
                            // title and description; the switch is posted so it happens after
                            // onPrepareDialog returns.
                            e.printStackTrace();
                            this.trackInfoTask = null;
                            this.pendingTrackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                                        pendingTrackInfoItem = null;
                                        trackInfoTask = null;
                                        trackInfoTitle = ai.title;
                                        trackInfoArtist = "";
                                        trackInfoAlbum = "";
                                        trackInfoYear = "";
                                        trackInfoShoutcast = "";
                                        trackInfoDescription = ai.description;
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(DIALOG_TRACK_INFO);
                                    }
                                });
                            }
                        }
                    } else {
                        // Remote items are looked up by uri.
                        RemoteTrackInfoTask task = new RemoteTrackInfoTask(callback);
                        this.trackInfoTask = task;
                        task.execute(ai.uri);
                    }
                }
            } else if (handler != null) {
                // With no item to fetch, the progress dialog is removed and an error toast shown,
                // posted so the change happens after onPrepareDialog returns.
                handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                        Toast.makeText(Audio56136.this,
                                R.string.unable_to_get_track_info,
                                Toast.LENGTH_LONG)
                                .show();
                    }
                });
            }
        }
    }

    /**
     * Checks the repeat submenu entry that matches the current mode; any other value checks the
     * OFF entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.repeat_mode);
        SubMenu sub;
        if (item != null) {
            sub = item.getSubMenu();
            if (sub != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                int id;
                switch (mode) {
                case ALL_TRACKS: {
                    id = R.id.repeat_mode_all;
                    break;
                }
                case ONE_TRACK: {
                    id = R.id.repeat_mode_single;
                    break;
                }
                case OFF:
                default: {
                    id = R.id.repeat_mode_off;
                    break;
                }
                }
                item = sub.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes are the ringtone types; they map to setSoundAs types 1, 2 and 4. Only a first
     * result of granted proceeds, and the pending pair is cleared afterwards whatever the code,
     * unrelated ones included.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case PERMISSION_REQUEST_FOR_SET_RINGTONE: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSoundAs(pendingPermissionItem, 1);
                }
                break;
            }
            case PERMISSION_REQUEST_FOR_SET_NOTIFICATION: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSoundAs(pendingPermissionItem, 2);
                }
                break;
            }
            case PERMISSION_REQUEST_FOR_SET_ALARM: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSoundAs(pendingPermissionItem, 4);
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

    @Override
    protected void onRestart() {
        super.onRestart();

		/*-
		 * Re-expand or reload the playlist depending on the status the playlist
		 * manager recorded while the activity was stopped.
		 */
        if (playlistExpandable) {
            // For an expandable list, the manager's recorded status decides the action: EXPANDED
            // expands again, SAVED reloads with a one-day limit, and any other status does
            // nothing.
            AdHelper.reset();
            final PlaylistStatus status = Audio56136_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Runs only for a configuration change, marking that onDestroy must not stop playback.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the info-dialog fields, the pending fetch item, the refresh flags and the status text.
     * The scroll offset is read live from the dialog only while it is showing; otherwise no key is
     * written and onCreate restores 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingTrackInfoItem != null) {
            outState.putParcelable(KEY_GETTING_TRACK_INFO, pendingTrackInfoItem);
        }
        outState.putString(KEY_LAST_BAD7_HTML, lastBadHtml);
        outState.putBoolean(KEY_SHOWING_TRACK_INFO, showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            final View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                outState.putInt(KEY_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        outState.putString(KEY_TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(KEY_TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(KEY_TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(KEY_TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(KEY_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(KEY_TRACK_INFO_DESCRIPTION, trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Looks up the seek bar, binds to SoundboardService once, and registers the three local
     * receivers, each only if not already registered.
     */
    @Override
    public void onStart() {
        super.onStart();
        seekBar = (SeekBar)findViewById(R.id.seek_bar);
        playerType = PodcastPreferences.getPlayerType(this);
        // Both flags must be false, so a bind already in progress is not repeated.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.mivorio.dev378700.app441919.soundboard.action.START",
                    null, this,
                    SoundboardService.class);
            intent.putExtra("com.mivorio.dev378700.app441919.extra.PLAYER_TYPE", 1);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        IntentFilter filter;
        // Service broadcasts: state change, now-playing text, position, track change and error.
        if (audioServiceReceiver == null) {
            filter = new IntentFilter("com.mivorio.dev378700.app441919.broadcast.STATE_CHANGED");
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
        if (ringtoneReceiver == null) {
            filter = new IntentFilter("com.mivorio.dev378700.app441919.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev378700.app441919.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        // Playlist manager broadcasts: loaded, not loaded, saved, expanded and error.
        if (playlistReceiver == null) {
            filter = new IntentFilter("com.mivorio.dev378700.app441919.Audio56136.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev378700.app441919.Audio56136.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev378700.app441919.Audio56136.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev378700.app441919.Audio56136.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev378700.app441919.Audio56136.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, then cancels
     * the sync task, unbinds, unregisters every receiver and drops view references that onStart or
     * later lookups refill.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable
                && !Audio56136_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound) {
            // bindRequested is cleared as well so the next onStart can bind again.
            unbindService(audioConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(this.ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        trackTitleView = null;
        seekBar = null;
        hideRefreshAction();
    }

    @Override
    protected void onToolbarSwatchReady(int newSwatch, int originalSwatch) {
        // -1 means no swatch, and the previous value is kept.
        if (newSwatch != -1) {
            this.toolbarSwatch = newSwatch;
        }
    }

    /**
     * Called when the user chooses to leave, such as pressing Home; playback stops then unless the
     * activity is only being recreated.
     */
    @Override
    protected void onUserLeaveHint() {
        AudioService svc = audioService;
        if (svc != null && !retainingInstance) {
            boolean playing = audioService.isPlaying();
            if (playing) {
                final Intent intent = new Intent(svc.getStopAction(),
                        null, this,
                        svc.getClass());
                startService(intent);
            }
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * True only when the service exists, a playlist exists and the service holds the same
     * playlist; AudioServiceReceiver and the previous and next buttons depend on it.
     */
    private boolean isCurrentPlaylistPlaying() {
        return audioService != null && playlist != null &&  playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Below API 23 the right to write system settings is treated as granted.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ?
                Settings.System.canWrite(this) : true;
    }

    /**
     * A missing TelephonyManager counts as having a radio, so only a reported PHONE_TYPE_NONE
     * blocks ringtones.
     */
    private boolean hasPhoneRadio() {
        TelephonyManager tm = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        return (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * A null URL counts as not different, so it never starts a stream request.
     */
    private boolean isDifferentFromLastBad(String htmlUrl) {
        return htmlUrl != null && !htmlUrl.equals(lastBadHtml);
    }

    private static boolean isExternalStorageMounted() {
        boolean isMounted = (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()));
        return isMounted;
    }

    /**
     * Produces "soundboard_event".
     */
    private static String getAnalyticsEventName() {
        return "Soundboard".toLowerCase() + "_event";
    }

    /**
     * First step of the set-sound chain when system settings cannot be written. OK opens the
     * system screen for this package with request code 50, which onActivityResult handles; any
     * other button or a cancel drops the pending pair.
     */
    private void requestWriteSettingsThenSetRingtone(final int ringtoneType, final int itemIndex) {
		/*-
		 * Without the right to modify system settings, explain why it is needed and
		 * let the user open the system screen where it can be granted.
		 */
        pendingPermissionGroup = ringtoneType;
        pendingPermissionItem = itemIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int i) {
                        switch (i) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                Uri uri = Uri.parse("package:com.mivorio.dev378700.app441919");
                                intent.setData(uri);
                                startActivityForResult(intent, 50);
                                break;
                            }
                            default: {
                                pendingPermissionGroup = -1;
                                pendingPermissionItem = -1;
                                break;
                            }
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        pendingPermissionGroup = -1;
                        pendingPermissionItem = -1;
                    }
                });
    }

    /**
     * Clears the task and pending item at once, then posts the dialog switch to the main-thread
     * handler, since this can be reached from a task callback. The progress dialog is removed
     * before the info fields are set and the info dialog is shown.
     */
    private void showTrackInfoDialog(final AudioItem item, final ShoutcastInfo info) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    setStreamTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isDifferentFromLastBad(item.uri);
                }
            });
        }
    }

    /**
     * Any info other than the ShoutcastInfo.empty() instance, compared by reference, appends the
     * song title after a blank line, as in "Radio" + two newlines + "Song", and builds five lines
     * of status, listeners, peak, maximum and bitrate. Artist, album and year are always cleared
     * for streams.
     */
    private void setStreamTrackInfo(AudioItem item, ShoutcastInfo info) {
        String shoutcastText;
        if (info != null && info != ShoutcastInfo.empty()) {
            String newline = System.getProperty("line.separator");
            trackInfoTitle = info.getSongTitle().length() > 0
                    ? item.title + newline + newline + info.getSongTitle() : item.title;
            shoutcastText = getString(info.status != 0
                            ? R.string.metadata_status_online : R.string.metadata_status_offline) + newline
                    + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + newline
                    + getString(R.string.metadata_peak_listeners, info.peakListeners) + newline
                    + getString(R.string.metadata_max_listeners, info.maxListeners) + newline
                    + getString(R.string.metadata_bitrate, info.bitrate);
        } else {
            trackInfoTitle = item.title;
            shoutcastText = "";
        }
        trackInfoShoutcast = shoutcastText;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Gives the service a newly loaded playlist while keeping the service's current track
     * selected. When the service already holds a different playlist, nothing changes; without a
     * service playlist the new one is handed over directly.
     */
    private void syncWithServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.ensureInitialized();
                // When the service copy does not match the old list but is the same playlist as
                // the new one, the current index is carried over.
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // Keep the track the service is on selected in the new playlist.
                    int index = servicePlaylist.getCurrentIndex();
                    // If the service index is -1 or no longer points at the item it is playing,
                    // the item is searched in the new list, first as an item and then by uri. For
                    // example, a current item found at position 5 makes 5 the new index, and a
                    // miss leaves -1, which is not applied.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            index = newPlaylist.indexOf(current);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(current.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The playback state is copied so the new list shows the same playing or paused
                // state.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 1;
        }
    }

    /**
     * Selects the index and, only when the adapter has that item and the service exists, hands the
     * playlist over and sends a play intent for it. Without a service only the selection changes.
     * The title view is dropped so the next status update looks it up again.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        PlaylistAdapter itemAdapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem ai = null;
        if (itemAdapter != null) {
            ai = (AudioItem) itemAdapter.getItem(trackIndex);
        }
        if (ai != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 1;
            audioService.setAutoPlay(false);
            Intent i = new Intent(audioService.getPlayAction(),
                    null, this,
                    audioService.getClass());
            i.putExtra("com.mivorio.dev378700.app441919.extra.TRACK_INDEX", trackIndex);
            startService(i);
            trackTitleView = null;
            // If the service is not bound yet, the same play intent is used to bind, and
            // bindRequested stops onStart from binding twice.
            if (!serviceBound) {
                bindRequested = true;
                bindService(i, audioConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Checks in order: external storage mounted, playlist present, valid index, not a live stream,
     * and a phone radio for ringtones; the first failure shows a toast and stops. Types must be 1,
     * 2 or 4, since getSoundTypeName throws on anything else.
     */
    private void setSoundAs(int itemIndex, int ringtoneType) {
        if (!isExternalStorageMounted()) {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getSoundTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
            return;
        }
        if (playlist == null) {
            Toast.makeText(this,
                    R.string.error_no_playlist,
                    Toast.LENGTH_LONG).show();
            return;
        }
        AudioItem item = null;
        if (playlist.isValidIndex(itemIndex)) {
            item = playlist.getItem(itemIndex);
        }
        if (item == null) {
            Toast.makeText(this,
                    R.string.error_could_not_get_selected_item,
                    Toast.LENGTH_LONG).show();
            return;
        }
        if (item.type.isLiveStream()) {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_live_stream,
                            getSoundTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
            return;
        }
        if (!hasPhoneRadio() && ringtoneType == 1) {
            Toast.makeText(this,
                    R.string.unable_to_set_ringtone_on_wifi,
                    Toast.LENGTH_LONG).show();
            return;
        }
        // The work is handed to SetRingtoneService with the item, the playlist folder and the
        // type.
        Intent intent = new Intent(this,
                SetRingtoneService.class);
        intent.putExtra("com.mivorio.dev378700.app441919.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("com.mivorio.dev378700.app441919.SetRingtoneService.AUDIO_FOLDER",
                playlist.folder);
        intent.putExtra("com.mivorio.dev378700.app441919.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
        startService(intent);
    }

    /**
     * Maps 1, 2 and 4 to ringtone, notification and alarm names; any other value, including the
     * menu group 3, throws IllegalArgumentException.
     */
    private String getSoundTypeName(int ringtoneType) {
        int resId = 0;
        String msg = null;
        switch (ringtoneType) {
            case 1: {
                resId = R.string.ringtone;
                break;
            }
            case 2: {
                resId = R.string.notification_sound;
                break;
            }
            case 4: {
                resId = R.string.alarm_sound;
                break;
            }
            default: {
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            }
        }
        msg = getString(resId);
        return msg;
    }

    /**
     * Stores the text for saving and writes it into the title view, looking the view up lazily; a
     * missing view only skips the display.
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

    /**
     * Applies the mode to the service and playlist when they exist, then persists it with commit,
     * which writes synchronously. A non-empty message is shown through the single reused toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMsg) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev378700.app441919.SoundBoardActivity",
                MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(REPEAT_MODE_PREF, mode.name());
                editor.commit();
            }
        }
        if (toastMsg != null && toastMsg.length() > 0) {
            if (toastMsg != null && toastMsg.length() > 0) {
                if (toast == null) {
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }
                if (toast != null) {
                    toast.setText(toastMsg);
                    toast.show();
                }
            }
        }
    }

    /**
     * OK and Cancel share one listener, which tells them apart by the button value, while a
     * back-press cancel goes to the separate cancel listener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder alertBuilder;
        alertBuilder = new AlertDialog.Builder(this);
        alertBuilder
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Puts an empty playlist shell with the fixed id, modes and owner into the manager's static
     * holder, then starts the EXPAND action with the four resource array ids, the file name and
     * save-after-expanding set. The result arrives as PLAYLIST_EXPANDED, and the refresh progress
     * is shown until then.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev378700.app441919.Audio56136.PlaylistManager.action.EXPAND",
                null, this.getApplicationContext(),
                Audio56136_PlaylistManager.class);
        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.id = "Audio56136/playlist_13";
        playlistExpander.origin = Playlist.Origin.MANUAL;
        playlistExpander.shuffleMode = getShuffleMode();
        playlistExpander.repeatMode = getRepeatMode();
        playlistExpander.ownerClass = getClass().getName();
        Playlist playlist = playlistExpander.build();
        Audio56136_PlaylistManager.setCurrentPlaylist(playlist);
        intent.putExtra("com.mivorio.dev378700.app441919.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio56136_track_files);
        intent.putExtra("com.mivorio.dev378700.app441919.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio56136_track_titles);
        intent.putExtra("com.mivorio.dev378700.app441919.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio56136_track_descriptions);
        intent.putExtra("com.mivorio.dev378700.app441919.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio56136_track_types);
        intent.putExtra("com.mivorio.dev378700.app441919.PlaylistManager.extra.FILENAME",
                "Audio56136_playlist.json");
        intent.putExtra("com.mivorio.dev378700.app441919.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshAction();
    }

    /**
     * Expands the refresh action view when the item exists; otherwise it records the request in
     * startProgressWhenReady for onCreateOptionsMenu.
     */
    private void showRefreshAction() {
        // Assume we can show it right away.
        boolean showWhenReady = false;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
        } else {
            // We can't show the refresh action yet.  Tell the menu creator to do it when menu can be displayed.
            showWhenReady = true;
        }
        startProgressWhenReady = showWhenReady;
    }

    /**
     * Clears the replay flag even when no menu item exists yet, so an old request is not replayed
     * later.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Creates the adapter on first use or swaps its playlist, then restores the saved scroll row.
     * Pending autoplay runs only with a playlist and a service, and only if the service is
     * stopped, or paused on a different playlist; a pause on this playlist is left alone.
     */
    private void refreshAdapter() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio56136));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListIndex();

        if (playlist == null || audioService == null) {
            return;
        }

		/*-
		 * Start any pending auto-play once the playlist is in place, unless the
		 * service is already paused on this same playlist.
		 */
        if (autoPlayTrack >= 0) {
            // An explicit track request is consumed here whether or not it played.
            final Playlist servicePlaylist = audioService.getPlaylist();
            boolean currentIsSame = playlist.isSamePlaylist(servicePlaylist);
            if (audioService.isStopped()
                    || (audioService.isPaused() && !currentIsSame)) {
                playTrack(autoPlayTrack);
            }
            autoPlayTrack = -1;
        } else if (autoPlayPending) {
            // The fresh-launch default plays track 0 under the same rule.
            final Playlist servicePlaylist = audioService.getPlaylist();
            boolean currentIsSame = playlist.isSamePlaylist(servicePlaylist);
            if (audioService.isStopped()
                    || (audioService.isPaused() && !currentIsSame)) {
                playTrack(0);
            }
        } else {
            return;
        }

        autoPlayPending = false;
    }

    /**
     * The stored preference comes first; because loadRepeatModePref falls back to OFF, the
     * playlist and service values are consulted only when the preferences object is null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = loadRepeatModePref();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * The mode starts as SEQUENTIAL, and that is the value callers receive.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode;
        mode = Playlist.ShuffleMode.SEQUENTIAL;
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * A missing key reads as "OFF"; a stored name that is not a RepeatMode constant makes valueOf
     * throw IllegalArgumentException.
     */
    private Playlist.RepeatMode loadRepeatModePref() {
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev378700.app441919.SoundBoardActivity",
                MODE_PRIVATE);
        Playlist.RepeatMode mode;
        mode = prefs != null ? Playlist.RepeatMode.valueOf(prefs.getString(REPEAT_MODE_PREF,
                Playlist.RepeatMode.OFF.name())) :
                null;
        return mode;
    }

    /**
     * The playlist is placed in the manager's static holder before the SAVE service starts,
     * because the intent carries only the file name.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev378700.app441919.Audio56136.PlaylistManager.action.SAVE",
                null, this,
                Audio56136_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev378700.app441919.PlaylistManager.extra.FILENAME",
                "Audio56136_playlist.json");
        Audio56136_PlaylistManager.setCurrentPlaylist(this.playlist);
        startService(intent);
    }

    /**
     * Stores the first fully visible row; NO_POSITION, as with an empty list, is stored as 0.
     */
    private void saveListIndex() {
        if (layoutManager == null)
            return;
        int index = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (index == RecyclerView.NO_POSITION) {
            index = 0;
        }
        SharedPreferences state = getPreferences(MODE_PRIVATE);
        if (state != null) {
            SharedPreferences.Editor editor = state.edit();
            if (editor != null) {
                editor.putInt("listIndex", index);
                editor.commit();
            }
        }
    }

    /**
     * Scrolls to the stored row, or to 0 when nothing was stored.
     */
    private void restoreListIndex() {
        SharedPreferences state = getPreferences(MODE_PRIVATE);
        if (state != null) {
            int index = state.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Updates the UI from service broadcasts, but only while the service is playing this
     * activity's playlist; all others are ignored.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

			/*-
			 * If the audio service is not playing the current playlist, we
			 * ignore all broadcasts of state changes.
			 */
            if (!isCurrentPlaylistPlaying()) {
                return;
            }

            // A state change redraws every row so the adapter can show the new state.
            if ("com.mivorio.dev378700.app441919.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.mivorio.dev378700.app441919.extra.STATE");
                int playerType = intent.getIntExtra("com.mivorio.dev378700.app441919.extra.PLAYER_TYPE", 0);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev378700.app441919.broadcast.POSITION_CHANGED".equals(action)) {
                // The max is set from the service duration before the progress, since a progress
                // above the current max is clamped; a position of 5000 ms with an old max of 0
                // would otherwise show 0.
                final SeekBar seekBar = Audio56136.this.seekBar;
                if (seekBar == null)
                    return;
                int seekPosition = intent.getIntExtra("com.mivorio.dev378700.app441919.extra.SEEK_POSITION", 0);
                seekBar.setMax(audioService.getDuration());
                seekBar.setProgress(seekPosition);
                if (currentTimeView == null) {
                    currentTimeView = (TextView) findViewById(R.id.time_current);
                }
                if (currentTimeView != null) {
                    currentTimeView.setText(TimeFormatter.format(seekPosition));
                }
            } else if ("com.mivorio.dev378700.app441919.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev378700.app441919.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev378700.app441919.broadcast.ERROR".equals(action)) {
                // A service error replaces the status text when it carries a message.
                String errMsg = intent.getStringExtra("com.mivorio.dev378700.app441919.extra.ERROR_MESSAGE");
                if (errMsg != null) {
                    setStatusText(errMsg);
                }
            }
		}
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev378700.app441919.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev378700.app441919.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Applies playlist manager results. A loaded or expanded list becomes the activity's playlist
     * with the stored repeat and shuffle modes, is synced with the service and shown; a failed
     * load triggers expansion from the resource arrays.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev378700.app441919.Audio56136.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field is replaced, so it compares the service
                // against the old list; the service gets the new list afterwards when it had none
                // or held the same playlist.
                boolean pendingRefresh = (audioService != null) && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist playlist = Audio56136_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    Audio56136.this.playlist = playlist;
                    Audio56136.this.playlist.repeatMode = repeatMode;
                    Audio56136.this.playlist.shuffleMode = shuffleMode;
                    syncWithServicePlaylist(Audio56136.this.playlist);
                    refreshAdapter();
                    // A loaded list is saved again right away.
                    savePlaylist();
                    if (pendingRefresh) {
                        audioService.setPlaylist(Audio56136.this.playlist);
                        audioService.playerType = 1;
                    }
                }
            } else if ("com.mivorio.dev378700.app441919.Audio56136.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.mivorio.dev378700.app441919.Audio56136.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // The expand path differs from the load path by not saving here, because
                // expandPlaylist already asked the manager to save after expanding, and by hiding
                // the refresh progress.
                boolean pendingRefresh = (audioService != null) && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist playlist = Audio56136_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    Audio56136.this.playlist = playlist;
                    Audio56136.this.playlist.repeatMode = repeatMode;
                    Audio56136.this.playlist.shuffleMode = shuffleMode;
                    syncWithServicePlaylist(Audio56136.this.playlist);
                    refreshAdapter();
                    if (pendingRefresh) {
                        audioService.setPlaylist(Audio56136.this.playlist);
                        audioService.playerType = 1;
                    }
                }
                hideRefreshAction();
            } else if ("com.mivorio.dev378700.app441919.Audio56136.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev378700.app441919.Audio56136.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status name is parsed with valueOf, and only ERROR_EXPANDING hides the
                // progress.
                String stateName = intent.getStringExtra("com.mivorio.dev378700.app441919.PlaylistManager.extra.STATUS");
                PlaylistStatus status = stateName != null ? PlaylistStatus.valueOf(stateName) : null;
                if (status != null) {
                    switch (status) {
                        case ERROR_EXPANDING: {
                            hideRefreshAction();
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Reconciles the cache service's records for every playlist item with the files on disk and
     * with playback, on a background thread. doInBackground returns whether any record changed,
     * and onPostExecute redraws the list only then.
     */
    final class CacheSyncTask extends AsyncTask<Object, Object, Boolean> {
        Audio56136 activity;
        @Override
        protected final Boolean doInBackground(Object... params) {
            // Without a playlist or cache service there is nothing to compare, so it reports no
            // change.
            if (activity.playlist == null || activity.cacheService == null) {
                return false;
            }
            final boolean cacheEnabled = CachePreferences.isCacheEnabled();
            final boolean autoDownloadEnabled = CachePreferences.isAutoDownloadEnabled();
            String audioUri = null;
            CacheItem ci = null;
            boolean isSyncing = false;
            boolean isPlaylistPlaying = false;
            boolean isCurrentItem = false;
            if (activity.audioService != null) {
                isPlaylistPlaying = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                AudioItem currentlyPlayingItem;
                // Off this playlist, the current item is AudioItem.empty(), so no row counts as
                // current.
                if (isPlaylistPlaying) {
                    currentlyPlayingItem = activity.audioService.getCurrentItem();
                } else {
                    currentlyPlayingItem = AudioItem.empty();
                }
                final int count = activity.playlist.size();
                CacheItem.CacheState cacheState = null;
                // The loop also stops early once the task is cancelled.
                for (int i = 0; i < count && !this.isCancelled(); i++) {
                    AudioItem item = activity.playlist.getItem(i);
                    if (item == null)
                        continue;
                    audioUri = item.uri;
                    isCurrentItem = item.matches(currentlyPlayingItem);
                    if (activity.cacheService.hasItem(audioUri)) {
                        ci = activity.cacheService.getItem(audioUri);
                        // A cached flag is kept only when caching is enabled and the named file
                        // exists; otherwise the flag is cleared.
                        if (ci.cached) {
                            boolean isWorthy = false;
                            if (cacheEnabled) {
                                isWorthy = activity.cacheService != null && ci.fileName != null &&
                                        ci.fileName.length() > 0 &&
                                        new File(activity.cacheService.getFilePath(ci.fileName)).exists();
                            }
                            if (!isWorthy) {
                                activity.cacheService.setItemFlag(audioUri, false);
                                isSyncing = true;
                            }
                        } else if (ci.state == CacheItem.CacheState.DOWNLOADED) {
                            boolean requiresWifi = false;
                            if (cacheEnabled) {
                                requiresWifi = activity.cacheService != null && ci.fileName != null &&
                                        ci.fileName.length() > 0 &&
                                        new File(activity.cacheService.getFilePath(ci.fileName)).exists();
                            }
                            if (requiresWifi) {
                                activity.cacheService.setItemFlag(audioUri, true);
                            } else {
                                activity.cacheService.setItemStatus(audioUri, CacheItem.CacheState.NONE);
                            }
                            isSyncing = true;
                        }
                        cacheState = ci.state;
                        // With auto-download on, items still QUEUED are queued again, except live
                        // streams and undownloadable items.
                        if (autoDownloadEnabled && cacheState == CacheItem.CacheState.QUEUED) {
                            // Queue the download again for an item still waiting in the queue.
                            if (item.isDownloadable() && !item.type.isLiveStream()) {
                                activity.cacheService.queueDownload(item.uri);
                            }
                        } else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
                            if (!isPlaylistPlaying || !isCurrentItem) {
                                activity.cacheService.setItemStatus(audioUri, CacheItem.CacheState.STOPPED);
                                isSyncing = true;
                            }
                        }
                    }
					/*-
					 * Mirror the service's playback state for the current item,
					 * regardless of its cache state.
					 */
					if (isPlaylistPlaying && isCurrentItem) {
						// The current track's record copies the service: STREAMING or PLAYING
						// while playing, PAUSED while paused; a stopped service leaves it
						// unchanged.
						if (activity.audioService.isPlaying()) {
							if (activity.audioService.isStreaming()) {
								activity.cacheService.setItemStatus(audioUri, CacheItem.CacheState.STREAMING);
							} else {
								activity.cacheService.setItemStatus(audioUri, CacheItem.CacheState.PLAYING);
							}
							isSyncing = true;
						} else if (activity.audioService.isPaused()) {
							activity.cacheService.setItemStatus(audioUri, CacheItem.CacheState.PAUSED);
							isSyncing = true;
						}
					}
				}
			} else {
				// Without a service only the file checks run; playback states are left untouched.
				final int count = activity.playlist.size();
				for (int i = 0; i < count && !this.isCancelled(); i++) {
					AudioItem item = activity.playlist.getItem(i);
					if (item == null)
						continue;
					audioUri = item.uri;
					if (activity.cacheService.hasItem(audioUri)) {
						ci = activity.cacheService.getItem(audioUri);
						if (ci.cached) {
							boolean isWorthy = false;
							if (cacheEnabled) {
								isWorthy = activity.cacheService != null && ci.fileName != null &&
										ci.fileName.length() > 0 &&
										new File(activity.cacheService.getFilePath(ci.fileName)).exists();
							}
							if (!isWorthy) {
								activity.cacheService.setItemFlag(audioUri, false);
								isSyncing = true;
							}
						} else if (ci.state == CacheItem.CacheState.DOWNLOADED) {
							boolean requiresWifi = false;
							if (cacheEnabled) {
								requiresWifi = activity.cacheService != null && ci.fileName != null &&
										ci.fileName.length() > 0 &&
										new File(activity.cacheService.getFilePath(ci.fileName)).exists();
							}
							if (requiresWifi) {
								activity.cacheService.setItemFlag(audioUri, true);
							} else {
								activity.cacheService.setItemStatus(audioUri, CacheItem.CacheState.NONE);
							}
							isSyncing = true;
						}
					}
				}
			}
			return isSyncing;
		}
		@Override
		protected final void onPostExecute(Boolean result) {
			// A cancelled task, an unchanged cache or a missing list view skips the redraw.
			if (!this.isCancelled() && result && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
		@Override
		protected final void onCancelled() {
		}
	}
}
