/*
 * Activity that shows a list of sound tracks and lets the user play them, set one as ringtone,
 * notification or alarm sound, share it, read its track info and manage its cached download. It
 * binds to a playback service and keeps its own Playlist in step with the service's list. Results
 * from the playlist manager and the playback service arrive as local broadcasts on receivers that
 * are registered in onStart and removed in onStop. The playlist is either loaded or expanded by
 * the manager service, or built directly from resource arrays. Sound setting runs as a chain of
 * checks (write-settings screen, then storage permission, then setAsSound), and the requested type
 * and row are held in pendingRequestType and pendingRequestIndex between steps. A track info
 * lookup runs from a progress dialog to a background task, and then to a callback that fills the
 * trackInfo fields and opens the info dialog.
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
import android.support.v4.view.MenuItemCompat;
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
 * The activity is passed to PlaylistAdapter as its click, item-click and context-menu listener in
 * refreshList, so row taps come back through onItemClick and row long-presses through
 * onCreateItemContextMenu.
 */
public class Audio56131 extends MivorioActivity implements
        View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Static, so every instance of this activity shares one helper; isParentReachable queries it
     * with the key "material".
     */
    private static MivorioActivity.ParentChecker sNavigationHelper = new MivorioActivity.ParentChecker();

    private static boolean sInitialized = true;

    /**
     * The three storage codes double as sound-type selectors: requestStorageAndSetSound passes the
     * type straight to requestPermissions, and onRequestPermissionsResult maps the returned code
     * back to a RingtoneManager type.
     */
    private static final int REQUEST_CODE_STORAGE_FROM_RINGTONE = 1;
    private static final int REQUEST_CODE_STORAGE_FROM_NOTIFICATION = 2;
    private static final int REQUEST_CODE_STORAGE_FROM_ALARM = 3;
    /**
     * Request code for the system write-settings screen; only onActivityResult checks for it.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    /**
     * Values are matched against the group id of the chosen menu item in onContextItemSelected; 11
     * to 19 stay clear of the settings groups 1 to 6, so every switch case there is distinct.
     */
    private static final int MENU_CONTEXT_PLAY_TRACK = 14;
    private static final int MENU_CONTEXT_PLAY_TRACK_AND_CACHE = 15;
    private static final int MENU_CONTEXT_PAUSE_TRACK = 16;
    private static final int MENU_CONTEXT_STOP_TRACK = 17;
    private static final int MENU_CONTEXT_REWIND_TRACK = 18;
    private static final int MENU_CONTEXT_DOWNLOAD_TRACK_AND_PLAY = 11;
    private static final int MENU_CONTEXT_DOWNLOAD_TRACK = 12;
    private static final int MENU_CONTEXT_STOP_DOWNLOAD = 13;
    private static final int MENU_CONTEXT_CLEAR_CACHE = 19;

    /**
     * Context-menu group ids, one per action; the item id of each entry carries the row position,
     * so group plus id names both the action and the track.
     */
    private static final int MENU_SETTINGS_RINGTONE_GROUP = 1;
    private static final int MENU_SETTINGS_NOTIFICATION_GROUP = 2;
    private static final int MENU_SETTINGS_ALARM_GROUP = 3;
    private static final int MENU_SETTINGS_SHARE_GROUP = 4;
    private static final int MENU_SETTINGS_TRACK_INFO_GROUP = 6;

    /**
     * Package-private so the helper runnables and listeners can call showDialog and removeDialog
     * with them.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_GETTING_TRACK_INFO = 3;

    private PlaylistLoadTask playlistLoadTask;
    /**
     * Cancelled and dropped in onStop so a scan does not outlive the visible activity.
     */
    private MetadataLoadTask metadataLoadTask;

    private AudioService audioService;
    /**
     * serviceBound is set in onServiceConnected and cleared on disconnect or unbind;
     * serviceBinding marks a bindService call still waiting, so onStart does not bind twice.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private AudioCacheService audioCacheService;
    private boolean audioCacheBound;
    /**
     * The list shown in the RecyclerView. It can be swapped for the service's own instance when
     * both describe the same playlist, or for the manager's playlist after a load or an expand.
     */
    private Playlist playlist;
    /**
     * Filled from ThemeHelper.getAccentColor in onCreate when still -1, then passed to
     * ThemeHelper.getAppName to build the fallback share text.
     */
    int shareSourceId = -1;

    private PlayerType playerType = PlayerType.STREAM;

    private MenuItem refreshMenuItem;
    /**
     * Records a request to show the refresh progress made while refreshMenuItem did not exist yet;
     * onCreateOptionsMenu replays it once the menu is inflated.
     */
    private boolean refreshVisible;

    /**
     * The track info dialog's content view, created in onCreateDialog and read by onPrepareDialog
     * and onSaveInstanceState.
     */
    private View trackInfoView;
    /**
     * The trackInfo fields hold what the info dialog shows. They are written by showTrackInfo,
     * ShowTrackInfoRunnable and TrackInfoListener, and they survive recreation through the
     * saved-instance bundle.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The track whose info is being fetched, with its running task; both are cleared when the
     * fetch ends, is cancelled or fails to start.
     */
    AudioItem pendingTrackItem;
    TrackInfoTask pendingTrackTask;
    /**
     * Marked volatile because StreamMetadataListener.onError writes it and isNewBadHtml compares
     * item URIs against it.
     */
    volatile String lastBadHtml;

    /**
     * playlistExpandable and refreshNeeded are set in onCreate from Playlist.isExpandable and
     * restored from saved state. refreshNeeded decides whether the refresh menu item stays in the
     * menu.
     */
    private boolean playlistExpandable;
    /**
     * True only on a fresh launch that did not come from a notification; it is cleared once a
     * first track has been started, so autoplay happens at most once.
     */
    private boolean autoStartPlayback;
    private boolean refreshNeeded;
    private int toolbarSwatch;
    private String statusText;
    boolean showingTrackInfo;

    /**
     * One Toast instance reused by setRepeatMode, so repeated taps replace the text instead of
     * queueing new toasts.
     */
    private Toast toast = null;
    private int lastSeekPosition = -536870913;
    private int lastPlayedPosition = -536870913;

    /**
     * Switches that decide which entries onCreateItemContextMenu adds and which actions
     * onContextItemSelected carries out.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;

    /**
     * Created while the activity is constructed, so it posts to that thread's looper; callbacks
     * use it to show or remove dialogs.
     */
    private final Handler handler = new Handler();

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Views looked up lazily with findViewById on first use; trackTitleView and seekBar are set
     * back to null in onStop, and trackTitleView also in playTrack, so the next use looks them up
     * again.
     */
    private TextView currentTimeView;
    private boolean timeBlinkVisible = false;
    private SeekBar seekBar;
    private TextView trackTitleView;

    /**
     * Each receiver is non-null only while registered, between onStart and onStop.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager broadcastManager;

    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared at the end of onPause; onDestroy
     * and onUserLeaveHint read it so playback is not stopped for a configuration change.
     */
    private boolean configurationChanging;
    /**
     * Display rotation captured in onCreate; onPause compares it with the current rotation to tell
     * a rotation apart from leaving the screen.
     */
    private int displayRotation = -1;

    /**
     * The sound type and row waiting on a permission step; -1 in either field means nothing is
     * pending.
     */
    private int pendingRequestType = -1;
    private int pendingRequestIndex = -1;

    /**
     * Row index from the launching intent's "AutoPlayTrack" extra; either onServiceConnected or
     * refreshList consumes it, whichever runs with a connected service first.
     */
    private int autoPlayTrack = -1;

    /**
     * Second step of setting a sound: records the request, then either asks for the storage
     * permission or, if it is already granted, calls setAsSound right away. The request code given
     * to the system is the type itself, so onRequestPermissionsResult knows which sound to set.
     */
    private void requestStorageAndSetSound(int type, int position) {
        pendingRequestType = type;
        pendingRequestIndex = position;

        if (android.support.v4.content.ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // The system reports that an explanation should be shown first; the request is made
            // only after the user taps OK in that dialog.
            if (ActivityCompat.shouldShowRequestPermissionRationale(
                    this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new android.content.DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                // Positive and negative buttons share this listener; any button
                                // other than OK drops the pending request.
                                switch (i) {
                                    case android.content.DialogInterface.BUTTON_POSITIVE:
                                        // pendingRequestType still holds the type passed in, so it
                                        // serves as the request code here.
                                        ActivityCompat.requestPermissions(Audio56131.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestType);
                                        break;
                                    default:
                                        pendingRequestType = -1;
                                        pendingRequestIndex = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                pendingRequestType = -1;
                                pendingRequestIndex = -1;
                            }
                        });
            } else {
                // No explanation needed: ask straight away. The pending fields stay set so the
                // result callback can read pendingRequestIndex.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }

            // Returns without clearing the pending fields; the permission callback or the dialog
            // listeners clear them.
            return;
        }

        // Permission already granted: map the code to a RingtoneManager type, for example
        // REQUEST_CODE_STORAGE_FROM_ALARM (3) becomes TYPE_ALARM.
        switch (type) {

            case REQUEST_CODE_STORAGE_FROM_ALARM:
                setAsSound(position, RingtoneManager.TYPE_ALARM);
                break;

            case REQUEST_CODE_STORAGE_FROM_NOTIFICATION:
                setAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case REQUEST_CODE_STORAGE_FROM_RINGTONE:
                setAsSound(position, RingtoneManager.TYPE_RINGTONE);
                break;
        }

        // The request is finished, so clear it; a later permission result must not reuse this row.
        pendingRequestType = -1;
        pendingRequestIndex = -1;
    }

    /**
     * Connection to the playback service. On connect it takes the service object from the binder
     * and merges playlists: an empty service list receives ours, and a matching list replaces ours
     * so the rows show the service's live state. A different list is left playing untouched. Then
     * any pending autoplay is started.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {

            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;
            if (playlist != null && audioService != null) {
                Playlist current = audioService.getPlaylist();
                // The service has nothing to play, so it receives this activity's list with
                // autoplay off; playback starts only through the autoplay check below.
                if (current == null || current.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 1;
                    audioService.setAutoPlay(false);

                } else if (playlist.isSamePlaylist(current)) {
                    playlist = current;
                    audioService.playerType = 1;
                    audioService.setAutoPlay(false);

                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(current);
                    }
                }

                // An explicit track from the intent wins over the generic autostart; both flags
                // are cleared so this runs once per launch. With a different list in the service,
                // playTrack still hands our list over and starts the requested row.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoStartPlayback = false;

                } else if (autoStartPlayback) {
                    playTrack(0);
                    autoStartPlayback = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * Connection to the cache service. On connect it calls selectFile first and then
     * mergeAndDelete with a second file name, in that order, before any cache lookup in this class
     * uses the service.
     */
    private ServiceConnection audioCacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {

            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            audioCacheBound = true;
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio56131_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Losing the cache service also drops the playlist load task reference.
            audioCacheBound = false;
            playlistLoadTask = null;
        }
    };

    // Toggles the visibility of the current time text on each tick.
    private BlinkHelper blinkHelper = new BlinkHelper(new Runnable() {

        @Override
        public void run() {
            // The view may not have been looked up yet; timeBlinkVisible flips after each tick, so
            // successive ticks alternate between visible and invisible.
            if (currentTimeView != null) {
                currentTimeView.setVisibility(timeBlinkVisible ? View.VISIBLE : View.INVISIBLE);
                timeBlinkVisible = !timeBlinkVisible;
            }
        }
    });

    /**
     * Updates the seek bar and the current-time label from the service position. It re-posts
     * itself while the service reports playing, so it stops on its own once playback ends.
     */
    private Runnable progressUpdater = new Runnable() {

        @Override
        public void run() {
            if (audioService == null) {
                return;
            }
            if (seekBar != null) {
                int position = audioService.getPosition();
                // -1 means the service has no position; the bar then gets -1, which ProgressBar
                // clamps to 0, and the label shows "0:00".
                if (position != -1) {
                    seekBar.setProgress(position);
                    if (currentTimeView == null) {
                        currentTimeView = (TextView) findViewById(R.id.time_current);
                    }
                    if (currentTimeView != null) {
                        currentTimeView.setText(TimeFormatter.format(position));
                    }
                } else {
                    seekBar.setProgress(position);
                    if (currentTimeView == null) {
                        currentTimeView = (TextView) findViewById(R.id.time_current);
                    }
                    if (currentTimeView != null) {
                        currentTimeView.setText("0:00");
                    }
                }

                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000L); // updating every second
                }
            }
        }
    };

    @Override
    protected boolean isParentReachable() {
        // Parent navigation is resolved by the shared static helper, not by this instance.
        return sNavigationHelper.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio56131_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() { return "Soundboard"; }

    private static String getEventName() {
        // Lowercases "Soundboard" and appends a suffix, so the result is "soundboard_event".
        return "Soundboard".toLowerCase() + "_event";
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * The framework calls this only when the activity is being recreated for a configuration
     * change, so the flag tells onDestroy and onUserLeaveHint to keep playback running.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configurationChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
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
    protected void onToolbarSwatchReady(int targetColor, int titleTextColor) {
        // -1 signals that no colour was found; the previous swatch is kept.
        if (targetColor != -1) {
            toolbarSwatch = targetColor;
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Inflates the list menu. Share is shown as an always-visible action with its icon, or removed
     * when disabled. The refresh item is kept only when the playlist can be reloaded, and a
     * refresh request made before the menu existed is replayed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.soundboard_list_options_menu, menu);

        if (shareMenuEnabled) {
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

        // refreshMenuItem must point at the live item before showRefreshAction runs, or that call
        // only records the request again.
        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshVisible) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Checks the repeat submenu entry that matches the current repeat mode; OFF and any other
     * value fall back to the "off" entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu submenu = repeatItem.getSubMenu();
            if (submenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int itemId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;

                    default:
                        break;
                }
                MenuItem item = submenu.findItem(itemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Cases that do not set handled fall through to the superclass, for example the repeat
        // entries while no playlist is loaded.
        boolean handled = false;
        switch (item.getItemId()) {

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.refresh:
                // Saves the scroll row first so restoreScrollPosition puts the list back at the
                // same place after the expanded playlist arrives.
                saveScrollPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            case R.id.repeat_mode_off:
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

            // Share text is chosen in order: the service's now-playing text, unless empty or equal
            // to the no-track string, followed by the URL of a URL track. Next comes the local
            // playlist's current track through buildNowPlayingText, and last a "listening to" line
            // with the app name.
            case R.id.share:
                String extraText = "";
                if (audioService != null && audioService.hasCurrentTrack()) {
                    String loggedText = audioService.getNowPlayingText();
                    if (loggedText != null && loggedText.length() > 0 && !loggedText.equals(getString(R.string.no_track))) {
                        extraText = getString(R.string.listening_to, loggedText);
                    }

                    AudioItem current = audioService.getCurrentItem();
                    if (current != null && current.isUrl()) {
                        if (extraText.length() > 0) {
                            extraText = extraText + " ";
                        }
                        extraText = extraText + current.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    extraText = buildNowPlayingText(playlist.getCurrentItem());
                }
                if (extraText.length() == 0) {
                    extraText = getString(R.string.listening_to, ThemeHelper.getAppName(this, shareSourceId));
                }

                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, extraText);
                startActivity(sendIntent);
                handled = true;
                break;

            case R.id.shuffle_mode_off: {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                break;
            }

            case R.id.shuffle_mode_on: {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                break;
            }

            case R.id.stop:
                if (audioService != null) {
                    // Stopping goes through an intent to the service class instead of a direct
                    // call, so the service handles it like any other stop action; the item counts
                    // as handled even with no service.
                    Intent intent = new Intent(audioService.getStopAction(), (Uri) null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Sets up the list, restores saved track info and menu state, and reads the autoplay extras.
     * It then starts a playlist load, builds the playlist from resources, or waits for a load
     * already running. Playback is not started here; it follows once the service connects or the
     * list refreshes.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio56131_activity_title);
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (shareSourceId == -1) {
            // -1 marks the field as unset, so the accent colour is read only once per instance.
            shareSourceId = ThemeHelper.getAccentColor(this);
        }

        boolean fromNotification = false;
        // True when track info was shown or being fetched before the restart.
        boolean hasTrackInfoState = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            hasTrackInfoState = showingTrackInfo;

            // The bundle keys here must match those written in onSaveInstanceState, including
            // "LastBad7Html".
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
                hasTrackInfoState = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setStatusText(statusText);
            }

            // "StartProgressWhenActionReady" restores refreshVisible and "NeedRefreshAction"
            // restores refreshNeeded.
            refreshVisible = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // A fresh launch without the notification extra autostarts; a recreation after rotation
        // has a bundle and does not, for example.
        autoStartPlayback = savedInstanceState == null && !fromNotification;

        // Skips a second load while the manager is already loading; that load's result arrives
        // through PlaylistManagerReceiver.
        if (!Audio56131_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio56131_track_types, R.array.Audio56131_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;

                // 86400000 ms is 24 hours; when track info was showing or being fetched before the
                // restart, 0 is passed instead.
                long maxAge = !showingTrackInfo && !hasTrackInfoState ? 86400000L : 0L;
                loadPlaylist(maxAge);

            } else {
                // Non-expandable lists are built here at once from the four resource arrays, using
                // the same id string as expandPlaylist, and shown right away.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Audio56131/playlist_8";
                Playlist.PlaylistExpander tracks = expander.addTracks(this, R.array.Audio56131_track_files,
                        R.array.Audio56131_track_titles, R.array.Audio56131_track_descriptions,
                        R.array.Audio56131_track_types);
                tracks.origin = Playlist.Origin.MANUAL;
                tracks.shuffleMode = getShuffleMode();
                tracks.repeatMode = getRepeatMode();
                tracks.ownerClass = getClass().getName();
                playlist = tracks.build();

                refreshList();
            }

        } else {
            // A load is already running: the flags are worked out again only on a fresh launch,
            // since a recreation got them back from the bundle.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio56131_track_types, R.array.Audio56131_track_files);
                refreshNeeded = playlistExpandable; // actionbar for reloading list
            }

            // Shows the refresh progress while an expand is still running in the manager.
            if (Audio56131_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Makes the hardware volume keys change the music stream while this screen is shown.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadBanner(this, layout);

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            // Compared in onPause to detect a rotation.
            displayRotation = display.getRotation();
        }
    }

    /**
     * True when the text is non-null and differs from lastBadHtml. With lastBadHtml "x", a stream
     * URI "x" gives false, so onPrepareDialog skips the network fetch and shows empty stream info.
     */
    private boolean isNewBadHtml(String html) {
        return (html != null && !html.equals(lastBadHtml));
    }

    // Asks the user to allow modifying system settings; the answer arrives in onActivityResult.
    private void requestWriteSettingsAndSet(int type, int position) {
        pendingRequestType = type;
        pendingRequestIndex = position;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new android.content.DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        switch (i) {
                            case android.content.DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package URI opens the permission screen for this app itself;
                                // the pending fields stay set while that screen is open.
                                intent.setData(Uri.parse("package:com.mivorio.dev378700.app441919"));
                                startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                                break;

                            default:
                                pendingRequestType = -1;
                                pendingRequestIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        pendingRequestType = -1;
                        pendingRequestIndex = -1;
                    }
                });
    }

    /**
     * Both buttons share one listener and are told apart by the button constant; dismissing with
     * back or outside the dialog goes to cancelListener instead.
     */
    private void showConfirmDialog(String message,
            android.content.DialogInterface.OnClickListener listener,
            android.content.DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        final AlertDialog alertDialog = builder
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create();
        alertDialog.show();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The settings screen's result code is ignored; whether permission was given is read again
        // through canWriteSettings.
        switch (requestCode) {
            case REQUEST_WRITE_SETTINGS:
                boolean canWriteSettings = canWriteSettings();
                if (canWriteSettings) {
                    // Granted: continue with the storage step for the request stored before
                    // leaving, so the chain resumes where it stopped.
                    if (pendingRequestType != -1 && pendingRequestIndex != -1) {
                        requestStorageAndSetSound(pendingRequestType, pendingRequestIndex);
                    }
                } else {
                    pendingRequestType = -1;
                    pendingRequestIndex = -1;
                }
                break;

            default:
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * The request code is the sound type set in requestStorageAndSetSound; the row comes from
     * pendingRequestIndex. An empty grantResults array, as when the request is interrupted, counts
     * as denied.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_CODE_STORAGE_FROM_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingRequestIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case REQUEST_CODE_STORAGE_FROM_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingRequestIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case REQUEST_CODE_STORAGE_FROM_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingRequestIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // Cleared in every case, including codes passed to the superclass.
        pendingRequestType = -1;
        pendingRequestIndex = -1;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        // Reloads the banner into the same layout used in onCreate.
        AdHelper.loadBanner(this, layout);
    }

    @Override
    public void onDestroy() {
        // Stops playback on a real finish, but not when the activity is only being recreated for a
        // configuration change.
        if (audioService != null && !configurationChanging && audioService.isPlaying()) {
            Intent intent = new Intent(audioService.getStopAction(), (Uri) null, this, audioService.getClass());
            startService(intent);
        }
        // A running track info task is cancelled so its callback does not touch this destroyed
        // activity's dialogs.
        if (pendingTrackTask != null) {
            pendingTrackTask.cancel(true);
            pendingTrackTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Called before a managed dialog is shown. For the info dialog it fills each section from the
     * trackInfo fields. For the progress dialog it starts the lookup that will later replace it
     * with the info dialog.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_TRACK_INFO) {
            // trackInfoView exists only after onCreateDialog has inflated it.
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    titleText.setText((trackInfoTitle != null && trackInfoTitle.length() > 0)
                            ? trackInfoTitle : getString(R.string.track_has_no_title));
                }
                // Artist, album, year, stream info and description each follow the same rule:
                // heading, divider and text are shown when the value is non-empty and set to GONE
                // otherwise.
                View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
                View artistLineView = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeadingView != null) {
                        artistHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (artistLineView != null) {
                        artistLineView.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeadingView != null) {
                        artistHeadingView.setVisibility(View.GONE);
                    }
                    if (artistLineView != null) {
                        artistLineView.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }
                View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
                View albumLineView = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeadingView != null) {
                        albumHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (albumLineView != null) {
                        albumLineView.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeadingView != null) {
                        albumHeadingView.setVisibility(View.GONE);
                    }
                    if (albumLineView != null) {
                        albumLineView.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }
                View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
                View yearLineView = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeadingView != null) {
                        yearHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (yearLineView != null) {
                        yearLineView.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeadingView != null) {
                        yearHeadingView.setVisibility(View.GONE);
                    }
                    if (yearLineView != null) {
                        yearLineView.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }
                View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeadingView != null) {
                        shoutcastHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLineView != null) {
                        shoutcastLineView.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeadingView != null) {
                        shoutcastHeadingView.setVisibility(View.GONE);
                    }
                    if (shoutcastLineView != null) {
                        shoutcastLineView.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }
                View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeadingView != null) {
                        descriptionHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLineView != null) {
                        descriptionLineView.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // The scroll restore is posted so it runs after layout, when the
                        // ScrollView knows its content height; it runs only when a description is
                        // shown.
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
                } else {
                    if (descriptionHeadingView != null) {
                        descriptionHeadingView.setVisibility(View.GONE);
                    }
                    if (descriptionLineView != null) {
                        descriptionLineView.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }

        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            // Picks the lookup path: a live stream goes to StreamInfoTask unless its URI matches
            // the last bad text. A packaged asset goes to AssetTrackInfoTask on its file
            // descriptor, and any other item to RemoteTrackInfoTask on its URI. Each task is kept
            // in pendingTrackTask so the dialog's cancel can stop it.
            final AudioItem currentItem = pendingTrackItem;
            if (currentItem != null) {
                if (currentItem.type.isLiveStream()) {
                    if (isNewBadHtml(currentItem.uri)) {
                        pendingTrackItem = currentItem;
                        StreamInfoTask.RemoteTrackInfoListener callback = new StreamMetadataListener(this, currentItem);
                        StreamInfoTask task = new StreamInfoTask(callback);
                        pendingTrackTask = task;
                        task.execute(new String[]{currentItem.uri});
                    } else {
                        showTrackInfo(currentItem, ShoutcastInfo.empty());
                    }

                } else {
                    pendingTrackItem = currentItem;
                    TrackInfoCallback callback = new TrackInfoListener(this, currentItem);
                    if (currentItem.isAsset()) {
                        AssetTrackInfoTask task = new AssetTrackInfoTask(callback);
                        pendingTrackTask = task;
                        try {
                            String filePart = currentItem.uri;
                            String ssFolder = playlist != null ? playlist.folder : null;
                            // With folder "sounds" and uri "a.mp3" the asset path is
                            // "sounds/a.mp3"; with no playlist or a null folder it is just
                            // "a.mp3".
                            String path = (ssFolder == null || "".equals(ssFolder)) ? filePart : (ssFolder + "/" + filePart);
                            task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            pendingTrackTask = null;
                            pendingTrackItem = null;
                            if (handler != null) {
                                handler.post(new ShowTrackInfoRunnable(this, currentItem));
                            }
                        }
                    } else {
                        RemoteTrackInfoTask task = new RemoteTrackInfoTask(callback);
                        pendingTrackTask = task;
                        task.execute(new String[]{currentItem.uri});
                    }
                }
            } else if (handler != null) {
                // No item to look up: the posted runnable closes the progress dialog and reports
                // the failure.
                handler.post(new TrackInfoErrorRunnable(this));
            }
        }
    }

    /**
     * Builds the two managed dialogs. The info dialog keeps its inflated view in trackInfoView,
     * and both its OK and cancel clear showingTrackInfo. The progress dialog's cancel stops the
     * running task and removes the dialog, so the next showDialog creates it anew.
     */
    @Override
    protected Dialog onCreateDialog(int id) {

        Dialog dialog = null;
        switch (id) {
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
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

            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progress = new ProgressDialog(this);
                dialog = progress;
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Acts only while a lookup is running; removeDialog discards the dialog
                        // instead of just hiding it.
                        if (pendingTrackTask != null) {
                            pendingTrackTask.cancel(true);
                            pendingTrackTask = null;
                            pendingTrackItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    /**
     * Builds share text for one track. A title gets the non-empty parts of artist, album and year
     * in brackets, and a URL track then gets its URI after a space. With no title the URI is used
     * instead. Title "Song", artist "A", year "1999" gives "Song (A, 1999)" inside the
     * listening_to string; a null item gives that string with an empty name.
     */
    private String buildNowPlayingText(AudioItem item) {
        String nowPlaying = "";
        if (item != null) {
            String trackName = item.title;
            if (trackName != null && trackName.length() > 0) {
                String artists = item.artist;
                String albums = item.album;
                String years = item.year;
                boolean hasArtists = (artists != null && artists.length() > 0);
                boolean hasAlbums = (albums != null && albums.length() > 0);
                boolean hasYears = (years != null && years.length() > 0);
                if (hasArtists || hasAlbums || hasYears) {
                    trackName += " (";
                    if (hasArtists) {
                        trackName += artists;
                        if (hasAlbums) {
                            trackName += ", " + albums;
                        }
                        if (hasYears) {
                            trackName += ", " + years;
                        }
                    } else if (hasAlbums) {
                        trackName += albums;
                        if (hasYears) {
                            trackName += ", " + years;
                        }
                    } else if (hasYears) {
                        trackName += years;
                    }
                    trackName += ")";
                }
                if (item.isUrl()) {
                    if (trackName.length() > 0) {
                        trackName += ' ';
                    }
                    trackName += item.uri;
                }
                nowPlaying = trackName;
            } else {
                String fileName = item.uri;
                if (fileName != null && fileName.length() > 0) {
                    nowPlaying = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, nowPlaying);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Saves the track info fields and menu flags under the keys onCreate reads. The pending item
     * is written only when a lookup is in progress.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        AudioItem gettingItem = pendingTrackItem;
        if (gettingItem != null) {
            outState.putParcelable("GettingTrackInfo", gettingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live view only while the dialog is showing; otherwise
        // the key is left out and onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", refreshVisible);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Called when the user leaves for another task, for example with the home button; playback is
     * stopped unless the activity is only being recreated.
     */
    @Override
    protected void onUserLeaveHint() {

        if (audioService != null && !configurationChanging) {
            if (audioService.isPlaying()) {
                Intent intent = new Intent(audioService.getStopAction(), (Uri) null, this, audioService.getClass());
                startService(intent);
            }
        }
    }

    /**
     * Stops playback when the display has the same rotation as at onCreate, treating the pause as
     * leaving the screen. Created at ROTATION_0 and paused at ROTATION_90, for example, playback
     * keeps going. Clearing configurationChanging afterwards leaves the flag set only by a later
     * retain call.
     */
    @Override
    public void onPause() {
        super.onPause();

        if (audioService != null && audioService.isPlaying()) {
            Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
            if (display != null) {
                int rotation = display.getRotation();
                if (displayRotation == rotation) {
                    Intent intent = new Intent(audioService.getStopAction(), (Uri) null, this, audioService.getClass());
                    startService(intent);
                }
            }
        }
        saveScrollPosition();
        configurationChanging = false;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * False when the cache service is not connected or the name is null or empty; otherwise checks
     * the file at the path the service builds for that name.
     */
    private boolean cacheFileExists(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    // Hands a freshly loaded playlist to the audio service, keeping the current track if it is still listed.
    private void transferPlaylistToService(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist current = audioService.getPlaylist();
            if (current != null) {
                Playlist.ensureInitialized();
                // When the service's list matches the current local one, the index is kept as it
                // is. Otherwise the new list is handed over only if it is the same playlist as the
                // service's; a different list playing in the service is left alone.
                if (!current.matches(playlist)) {
                    if (!current.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's index is reused only while it still points at the service's
                    // current track. Otherwise the track is searched in the new list, first as an
                    // item and then by URI. For example, a track at row 3 that moved to row 5 is
                    // found at 5 by indexOf.
                    int playTrack = current.getCurrentIndex();
                    if (playTrack == -1 || !AudioItem.areSame(current.getItem(playTrack),
                            audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            playTrack = newPlaylist.indexOf(currentItem);
                            if (playTrack == -1) {
                                playTrack = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            playTrack = -1;
                        }
                    }
                    // An index not found (-1) leaves the new list's own current index unchanged.
                    if (newPlaylist.isValidIndex(playTrack)) {
                        newPlaylist.setCurrentIndex(playTrack);
                    }
                }
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 1;
        }
    }

    // Brings the cache state of each track in line with the cached files and the player.
    final class MetadataLoadTask extends AsyncTask<Boolean, String, Boolean> {

        /**
         * Must be assigned before execute, since every step dereferences it.
         */
        Audio56131 activity;

        @Override
        protected void onCancelled() {
        }

        /**
         * Runs off the main thread and compares each row's cache record with the files on disk and
         * with the player. Without a bound playback service only the cached flag and the
         * DOWNLOADED state are corrected. Returns whether any record changed.
         */
        @Override
        protected Boolean doInBackground(Boolean... params) {

            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;
            if (currentPlaylist != null && activity.audioCacheService != null) {
                final boolean cacheEnabled = CachePreferences.isCacheEnabled();
                boolean downloadQueued = CachePreferences.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean playlistIsActive = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When another playlist is active, rows are compared against an empty item
                    // instead of the service's track.
                    AudioItem currentItem = playlistIsActive ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int size = activity.playlist.size();
                    for (int i = 0; i < size; i++) {
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String itemUri = item.uri;
                            boolean currentPlaying = item.matches(currentItem);
                            if (activity.audioCacheService.hasItem(itemUri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(itemUri);
                                // A track marked cached loses the flag when caching is off or its
                                // file is missing; a DOWNLOADED track not yet flagged is flagged
                                // if its file exists, or reset to NONE otherwise, and either
                                // counts as a change.
                                if (cacheItem.cached) {
                                    if (!(cacheEnabled && activity.cacheFileExists(cacheItem.fileName))) {
                                        activity.audioCacheService.setItemFlag(itemUri, false);
                                        changed = true;
                                    }

                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheEnabled && activity.cacheFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemFlag(itemUri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(itemUri, CacheItem.CacheState.NONE);
                                    }

                                    changed = true;
                                }

                                // Uses the state read before the updates above.
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // With auto-download on, queued rows are queued again, except rows
                                // that are not downloadable and live streams.
                                if (downloadQueued && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.queueDownload(item.uri);
                                    }

                                } else if ((cacheState == CacheItem.CacheState.PLAYING
                                        || cacheState == CacheItem.CacheState.STREAMING)
                                        && (!playlistIsActive || !currentPlaying)) {
                                    activity.audioCacheService.setItemStatus(itemUri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // The row being played gets STREAMING or PLAYING from the service's
                            // streaming flag, or PAUSED; a stopped player leaves it as it is.
                            if (playlistIsActive && currentPlaying) {
                                if (activity.audioService.isPlaying()) {
                                    boolean isOnline = activity.audioService.isStreaming();
                                    CacheItem.CacheState newState = isOnline
                                            ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
                                    activity.audioCacheService.setItemStatus(itemUri, newState);
                                    changed = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemStatus(itemUri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    int size = activity.playlist.size();
                    for (int i = 0; i < size; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String itemUri = item.uri;
                            if (!activity.audioCacheService.hasItem(itemUri)) {
                                continue;
                            }

                            CacheItem fileItem = activity.audioCacheService.getItem(itemUri);
                            if (fileItem.cached) {
                                if (!(cacheEnabled && activity.cacheFileExists(fileItem.fileName))) {
                                    activity.audioCacheService.setItemFlag(itemUri, false);
                                    changed = true;
                                }

                            } else if (fileItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (cacheEnabled && activity.cacheFileExists(fileItem.fileName)) {
                                    activity.audioCacheService.setItemFlag(itemUri, true);
                                } else {
                                    activity.audioCacheService.setItemStatus(itemUri, CacheItem.CacheState.NONE);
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
        protected void onPostExecute(Boolean changed) {

            // A cancelled task or an unchanged cache skips the redraw; any change redraws every
            // row.
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Binds the playback service and registers the three local receivers; each is guarded so
     * repeated starts do not bind or register twice. LocalBroadcastManager delivers only
     * broadcasts sent inside this app.
     */
    @Override
    public void onStart() {
        super.onStart();
        seekBar = (SeekBar) findViewById(R.id.seek_bar);

        playerType = PodcastPreferences.getPlayerType(this);

        // serviceBinding is set before bindService so a second onStart before the connection
        // arrives does not bind again.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.mivorio.dev378700.app441919.soundboard.action.START", (Uri) null,
                    this, SoundboardService.class);
            intent.putExtra("com.mivorio.dev378700.app441919.extra.PLAYER_TYPE", 1);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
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

        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev378700.app441919.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev378700.app441919.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.mivorio.dev378700.app441919.Audio56131.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev378700.app441919.Audio56131.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev378700.app441919.Audio56131.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev378700.app441919.Audio56131.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev378700.app441919.Audio56131.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        // Saves an expandable list unless the manager is busy, so it can be reloaded from the file
        // on the next launch.
        if (playlistExpandable && !Audio56131_PlaylistManager.isBusy(this)) {
            savePlaylist();
        }

        if (metadataLoadTask != null) {
            metadataLoadTask.cancel(true);
            metadataLoadTask = null;
        }
        // Unbinding clears both flags so the next onStart binds again.
        if (serviceBound) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // The cached views are dropped so they are looked up again after the next start.
        trackTitleView = null;
        seekBar = null;

        hideRefreshAction();
    }

    /**
     * When the menu item exists, its action view is expanded at once and the request cleared.
     * Otherwise refreshVisible stays true and onCreateOptionsMenu shows it after inflating.
     */
    private void showRefreshAction() {
        refreshVisible = true;
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            refreshVisible = false;
        }
    }

    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshVisible = false;
    }

    /**
     * The stored preference wins. loadRepeatMode defaults to OFF when no key is stored, so the
     * playlist and service fallbacks are reached only when the preferences object is null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode loaded = loadRepeatMode();
        if (loaded == null) {
            if (playlist != null) {
                loaded = playlist.repeatMode;
            } else if (audioService != null) {
                loaded = audioService.getRepeatMode();
            } else {
                loaded = Playlist.RepeatMode.OFF;
            }
        }

        return loaded;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode loaded = Playlist.ShuffleMode.SEQUENTIAL;
        if (loaded == null) {
            if (playlist != null) {
                loaded = playlist.shuffleMode;
            } else if (audioService != null) {
                loaded = audioService.getShuffleMode();
            } else {
                loaded = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return loaded;
    }

    /**
     * Reads the same preferences file and key that setRepeatMode writes; RepeatMode.valueOf throws
     * IllegalArgumentException if the stored text names no mode.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode repeatMode = null;

        SharedPreferences prefs = getSharedPreferences(
                "com.mivorio.dev378700.app441919.SoundBoardActivity", MODE_PRIVATE);
        if (prefs != null) {
            String key = "REPEAT_MODE";
            String value = prefs.getString(key, Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(value);
        }

        return repeatMode;
    }

    /**
     * True when the service's playlist is this screen's playlist, whether it is playing, paused or
     * stopped.
     */
    private boolean isPlaylistPlaying() {
        return (audioService != null && playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist()));
    }


    /**
     * Updates the screen from playback broadcasts, and only while the service holds this
     * activity's playlist. STATE_CHANGED redraws every row, POSITION_CHANGED moves the seek bar
     * and time label, and ERROR shows the message as status text.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if (!isPlaylistPlaying()) {
                return;
            }

            if ("com.mivorio.dev378700.app441919.broadcast.STATE_CHANGED".equals(action)) {

                String state = intent.getStringExtra("com.mivorio.dev378700.app441919.extra.STATE");
                int playerType = intent.getIntExtra("com.mivorio.dev378700.app441919.extra.PLAYER_TYPE", 0);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("com.mivorio.dev378700.app441919.broadcast.POSITION_CHANGED".equals(action)) {

                if (seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev378700.app441919.extra.SEEK_POSITION", 0);
                    // The maximum is taken from the service's duration on every update, so it
                    // follows track changes.
                    seekBar.setMax(audioService.getDuration());
                    seekBar.setProgress(position);
                    if (currentTimeView == null) {
                        currentTimeView = (TextView) findViewById(R.id.time_current);
                    }
                    if (currentTimeView != null) {
                        currentTimeView.setText(TimeFormatter.format(position));
                    }
                }

            } else if ("com.mivorio.dev378700.app441919.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {

            } else if ("com.mivorio.dev378700.app441919.broadcast.TRACK_CHANGED".equals(action)) {

            } else if ("com.mivorio.dev378700.app441919.broadcast.ERROR".equals(action)) {

                String msg = intent.getStringExtra("com.mivorio.dev378700.app441919.extra.ERROR_MESSAGE");
                if (msg != null) {
                    setStatusText(msg);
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
     * Registered in onStart for the RINGTONE_SET and ERROR actions of SetRingtoneService.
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
     * Applies results from the playlist manager. A loaded or expanded list replaces the local one,
     * gets the stored repeat and shuffle modes, and goes to the service and the adapter. A list
     * that was not loaded is expanded from resources instead. An expand error ends the refresh
     * progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if ("com.mivorio.dev378700.app441919.Audio56131.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                // Worked out before the playlist field is replaced, so the test compares the
                // service with the list shown until now.
                boolean shouldPlay = (audioService != null && (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSamePlaylist(playlist)));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loaded = Audio56131_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {

                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    transferPlaylistToService(playlist);

                    refreshList();
                    // A freshly loaded list is saved back through the manager.
                    savePlaylist();
                    if (shouldPlay) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 1;
                    }
                }

            } else if ("com.mivorio.dev378700.app441919.Audio56131.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {

                // No saved list could be used, so the playlist is rebuilt from the resource
                // arrays.
                expandPlaylist();

            } else if ("com.mivorio.dev378700.app441919.Audio56131.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                boolean resume = (audioService != null && (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSamePlaylist(playlist)));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loaded = Audio56131_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {

                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    transferPlaylistToService(playlist);

                    refreshList();
                    if (resume) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 1;
                    }
                }
                // Ends the refresh progress started by expandPlaylist, whether or not a list came
                // back.
                hideRefreshAction();

            } else if ("com.mivorio.dev378700.app441919.Audio56131.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("com.mivorio.dev378700.app441919.Audio56131.PlaylistManager.broadcast.ERROR".equals(action)) {

                String statusText = intent.getStringExtra("com.mivorio.dev378700.app441919.PlaylistManager.extra.STATUS");
                if (statusText != null) {
                    // PlaylistStatus.valueOf throws IllegalArgumentException for text that names
                    // no status.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(statusText);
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

    /**
     * Called from the stream lookup callback. The pending fields are cleared at once and the
     * dialog work is posted to the handler. When stream data is present the title gets the song
     * title after two line separators, for example "Radio", a blank line, then "Tune". The stream
     * field gets status, listener and bitrate lines, and artist, album and year are blanked.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo data) {
        pendingTrackTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    trackInfoTitle = item.title;
                    String trackInfo = "";
                    // The identity check against ShoutcastInfo.empty() treats the shared empty
                    // result as no data.
                    if (data != null && data != ShoutcastInfo.empty()) {
                        String newLine = System.getProperty("line.separator");
                        if (data.getSongTitle().length() > 0) {
                            trackInfoTitle += newLine + newLine + data.getSongTitle();
                        }
                        trackInfo += getString(data.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
                                + newLine + getString(R.string.metadata_current_listeners, data.currentListeners, data.uniqueListeners)
                                + newLine + getString(R.string.metadata_peak_listeners, data.peakListeners)
                                + newLine + getString(R.string.metadata_max_listeners, data.maxListeners)
                                + newLine + getString(R.string.metadata_bitrate, data.bitrate);
                    }
                    trackInfoShoutcast = trackInfo;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * Builds the long-press menu for one row: each entry's group selects the action and its item
     * id holds the row position. An invalid row gets no entries, and the ringtone entry needs a
     * device with a phone.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {

        if (playlist == null || !playlist.isValidIndex(position)) {
            return;
        }

        AudioItem item = playlist.getItem(position);
        if (item != null) {
            menu.setHeaderTitle(item.title);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        if (ringtoneEnabled && hasPhoneService()) {
            menu.add(MENU_SETTINGS_RINGTONE_GROUP, position, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationEnabled) {
            menu.add(MENU_SETTINGS_NOTIFICATION_GROUP, position, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmEnabled) {
            menu.add(MENU_SETTINGS_ALARM_GROUP, position, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareEnabled) {
            menu.add(MENU_SETTINGS_SHARE_GROUP, position, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    public final void onItemClick(int position) {

        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position < 0) {
            return;
        }

        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * The item id is the row position set in onCreateItemContextMenu, and the group id picks the
     * action; an id of -1 or an unknown group goes to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {

        int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }
        switch (item.getGroupId()) {

            case MENU_SETTINGS_TRACK_INFO_GROUP:

                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        // The item is stored first because onPrepareDialog reads pendingTrackItem
                        // to start the lookup.
                        pendingTrackItem = audioItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;

            // Ringtone, notification and alarm all follow one chain: the write-settings screen
            // when needed, then storage permission, then setAsSound.
            case MENU_SETTINGS_RINGTONE_GROUP:
                if (ringtoneEnabled) {
                    boolean canWriteSettings = canWriteSettings();
                    if (canWriteSettings) {
                        requestStorageAndSetSound(REQUEST_CODE_STORAGE_FROM_RINGTONE, position);
                    } else {
                        requestWriteSettingsAndSet(REQUEST_CODE_STORAGE_FROM_RINGTONE, position);
                    }
                }
                break;

            case MENU_SETTINGS_NOTIFICATION_GROUP:
                if (notificationEnabled) {
                    boolean canWriteSettings = canWriteSettings();
                    if (canWriteSettings) {
                        requestStorageAndSetSound(REQUEST_CODE_STORAGE_FROM_NOTIFICATION, position);
                    } else {
                        requestWriteSettingsAndSet(REQUEST_CODE_STORAGE_FROM_NOTIFICATION, position);
                    }
                }
                break;

            case MENU_SETTINGS_ALARM_GROUP:
                if (alarmEnabled) {
                    boolean canWriteSettings = canWriteSettings();
                    if (canWriteSettings) {
                        requestStorageAndSetSound(REQUEST_CODE_STORAGE_FROM_ALARM, position);
                    } else {
                        requestWriteSettingsAndSet(REQUEST_CODE_STORAGE_FROM_ALARM, position);
                    }
                }
                break;

            case MENU_SETTINGS_SHARE_GROUP:

                Intent sendIntent = null;
                if (shareEnabled) {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            String nowPlaying = buildNowPlayingText(audioItem);
                            if (nowPlaying.length() == 0) {
                                nowPlaying = getString(R.string.listening_to, ThemeHelper.getAppName(this, shareSourceId));
                            }

                            sendIntent = new Intent(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);

                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (sendIntent != null) {
                        startActivity(sendIntent);
                    }
                }
                break;

            case MENU_CONTEXT_DOWNLOAD_TRACK_AND_PLAY:

                // Builds a PLAY intent for the track with its index, playlist id and title, plus a
                // PendingIntent that reloads the saved playlist file. It then gives the cache
                // service a PendingIntent to fire once the download finishes, either by a direct
                // call or with a DOWNLOAD intent when the cache service is not connected.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {

                        // Separate request codes from IdGenerator.next keep the play and load
                        // PendingIntents distinct.
                        int requestId = IdGenerator.next();
                        Playlist theList = playlist;

                        String title = audioItem.title;
                        Intent intent = new Intent("com.mivorio.dev378700.app441919.audio.action.PLAY",
                                (Uri) null, this, AudioService.class);
                        intent.putExtra("com.mivorio.dev378700.app441919.extra.TRACK_INDEX", position);
                        intent.putExtra("com.mivorio.dev378700.app441919.extra.PLAYER_TYPE", 1);
                        if (theList != null) {
                            intent.putExtra("com.mivorio.dev378700.app441919.extra.PLAYLIST_ID", theList.id);
                        }
                        intent.putExtra("com.mivorio.dev378700.app441919.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio56131_PlaylistManager.getKeyPrefix());
                        if (title != null && !title.isEmpty()) {
                            intent.putExtra("com.mivorio.dev378700.app441919.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio56131_PlaylistManager.createLoadIntent(this,
                                "Audio56131_playlist.json");
                        intent.putExtra("com.mivorio.dev378700.app441919.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                        PendingIntent playIntent = PendingIntent.getService(
                                this,
                                requestId,
                                intent,
                                0);

                        if (playIntent == null) {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        } else {
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(audioItem.uri, false, true, playIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.mivorio.dev378700.app441919.AudioCache.action.DOWNLOAD",
                                        (Uri) null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev378700.app441919.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.mivorio.dev378700.app441919.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.mivorio.dev378700.app441919.extra.AUTOPLAY_INTENT", playIntent);
                                startService(downloadIntent);
                            }

                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                }
                break;

            case MENU_CONTEXT_PLAY_TRACK:
            case MENU_CONTEXT_PLAY_TRACK_AND_CACHE:
                playTrack(position);
                getEventName();
                getActivityTitleForAnalytics();
                break;

            case MENU_CONTEXT_PAUSE_TRACK:
                // Pause and stop act only on the row that is current in the playlist the service
                // holds.
                if (audioService != null && playlist != null && isPlaylistPlaying() &&
                        playlist.isCurrentIndex(position)) {
                    audioService.playerType = 1;
                    audioService.setAutoPlay(false);
                    Intent intent = new Intent(audioService.getPauseAction(), (Uri) null, this, audioService.getClass());
                    startService(intent);
                }
                break;

            case MENU_CONTEXT_STOP_TRACK:
                if (audioService != null && playlist != null && isPlaylistPlaying() &&
                        playlist.isCurrentIndex(position)) {
                    audioService.playerType = 1;
                    audioService.setAutoPlay(false);
                    Intent intent = new Intent(audioService.getStopAction(), (Uri) null, this, audioService.getClass());
                    startService(intent);
                }
                break;

            // On the current row of the active list the service position and the cached progress
            // both go back to 0; on any other row only the cached progress is reset. Rows are
            // redrawn only if something changed.
            case MENU_CONTEXT_REWIND_TRACK:
                if (audioService != null && playlist != null) {
                    boolean modified = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.playerType = 1;
                        audioService.setAutoPlay(false);
                        audioService.resetPosition();
                        if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getUri(position), 0);
                        }
                        modified = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setItemProgress(playlist.getUri(position), 0);
                        modified = true;
                    }
                    if (modified) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            case MENU_CONTEXT_CLEAR_CACHE:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            // Without a connected cache service the delete is sent as an intent so
                            // it still runs.
                            audioCacheService.deleteCache(audioItem.uri);
                        } else {
                            Intent intent = new Intent("com.mivorio.dev378700.app441919.AudioCache.action.DELETE", (Uri) null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev378700.app441919.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        }
                    }
                }
                break;

            case MENU_CONTEXT_DOWNLOAD_TRACK:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {

                        // Without a connected cache service a DOWNLOAD intent is sent with
                        // AUTOPLAY false; otherwise the URI is queued directly.
                        if (audioCacheService == null) {
                            Intent intent = new Intent("com.mivorio.dev378700.app441919.AudioCache.action.DOWNLOAD", (Uri) null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev378700.app441919.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.mivorio.dev378700.app441919.extra.AUTOPLAY", false);
                            startService(intent);
                        } else {
                            audioCacheService.queueDownload(audioItem.uri);
                        }
                    }
                }
                break;

            case MENU_CONTEXT_STOP_DOWNLOAD:
                // Needs a connected cache service; otherwise nothing happens.
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * True unless the telephony service reports PHONE_TYPE_NONE; when no TelephonyManager is
     * returned the device is treated as having a phone.
     */
    private boolean hasPhoneService() {
        boolean hasService = true;

        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null) {
            hasService = tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        }

        return hasService;
    }

    /**
     * Before API 23 this permission is granted at install, so true is returned without a check.
     */
    private boolean canWriteSettings() {
        boolean canWriteSettings = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWriteSettings = Settings.System.canWrite(this);
        }

        return canWriteSettings;
    }

    /**
     * Last step of setting a sound. It requires mounted external storage, a loaded playlist, a
     * valid row, a track that is not a live stream, and a phone for ringtones, each refusal shown
     * as a toast. It then hands the item, its folder and the RingtoneManager type to
     * SetRingtoneService.
     */
    private void setAsSound(int selectedItem, int type) {

        if (!isExternalStorageMounted()) {
            Toast.makeText(Audio56131.this, getString(R.string.unable_to_set_no_external_storage,
                    getSoundTypeName(type)), Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist != null) {
            AudioItem audioItem = playlist.isValidIndex(selectedItem) ? playlist.getItem(selectedItem) : null;
            if (audioItem != null) {
                if (audioItem.type.isLiveStream()) {
                    Toast.makeText(Audio56131.this,
                            getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)),
                            Toast.LENGTH_LONG).show();
                    return;
                }

                if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG).show();
                    return;
                }

                Intent msgIntent = new Intent(Audio56131.this, SetRingtoneService.class);
                msgIntent.putExtra("com.mivorio.dev378700.app441919.SetRingtoneService.AUDIO_ITEM", audioItem);
                msgIntent.putExtra("com.mivorio.dev378700.app441919.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                msgIntent.putExtra("com.mivorio.dev378700.app441919.SetRingtoneService.RINGTONE_TYPE", type);
                startService(msgIntent);

            } else {
                Toast.makeText(Audio56131.this, R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(Audio56131.this, R.string.error_no_playlist,
                    Toast.LENGTH_LONG).show();
        }
    }

    private static boolean isExternalStorageMounted() {
        String storageState = Environment.getExternalStorageState();
        return (Environment.MEDIA_MOUNTED.equals(storageState));
    }

    /**
     * Throws IllegalArgumentException for any type other than the three RingtoneManager constants
     * handled here.
     */
    private String getSoundTypeName(int type) {

        int stringId;
        switch (type) {

            case RingtoneManager.TYPE_ALARM:
                stringId = R.string.alarm_sound;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                stringId = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_RINGTONE:
                stringId = R.string.ringtone;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return getString(stringId);
    }

    /**
     * Applies the mode to the service and the local playlist, then stores it with a synchronous
     * commit so loadRepeatMode sees it at once. A null or empty message, as passed from the
     * options menu, shows no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {

        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev378700.app441919.SoundBoardActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0 && message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Kept in statusText so onSaveInstanceState can restore it after recreation.
     */
    private void setStatusText(String message) {
        statusText = message;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(message);
        }
    }

    /**
     * Marks the row as current in the local list even when no service is connected. Only when the
     * adapter has the item and the service is connected is the list handed over and a PLAY intent
     * sent with the row index. The service is bound again if it is not bound.
     */
    private void playTrack(final int position) {

        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        PlaylistAdapter listAdapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = (listAdapter != null) ? (AudioItem) listAdapter.getItem(position) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 1;
            audioService.setAutoPlay(false);

            Intent playIntent = new Intent(audioService.getPlayAction(),
                    (Uri) null, this, audioService.getClass());
            playIntent.putExtra("com.mivorio.dev378700.app441919.extra.TRACK_INDEX", position);
            startService(playIntent);
            // Dropped so setStatusText looks the title view up again.
            trackTitleView = null;
            if (!serviceBound) {
                serviceBinding = true;
                bindService(playIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Transport buttons. Play sends the current index, or 0 without a playlist. Previous and next
     * go to the service when it holds this list, and otherwise only move the local selection and
     * redraw. Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF with a toast.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            boolean hasService = false;
            hasService = view.getId() == R.id.play;
            if (hasService) {
                if (audioService == null) {
                    return;
                }
                audioService.setPlaylist(playlist);
                audioService.playerType = 1; // do this after setting the playlist
                Intent playIntent = new Intent(audioService.getPlayAction(), (Uri) null,
                        this, audioService.getClass());
                playIntent.putExtra("com.mivorio.dev378700.app441919.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0);
                playIntent.putExtra("com.mivorio.dev378700.app441919.extra.PLAYER_TYPE", 1);
                startService(playIntent);

                getEventName();
                getActivityTitleForAnalytics();
            } else {
                hasService = view.getId() == R.id.pause;
                if (hasService) {
                    if (audioService == null) {
                        return;
                    }
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), (Uri) null,
                            this, audioService.getClass());
                    startService(pauseIntent);

                } else {
                    hasService = view.getId() == R.id.stop;
                    if (hasService) {
                        if (audioService == null) {
                            return;
                        }
                        Intent stopIntent = new Intent(audioService.getStopAction(), (Uri) null,
                                this, audioService.getClass());
                        startService(stopIntent);
                    } else if (view.getId() == R.id.prev) {
                        if (isPlaylistPlaying()) {
                            Intent prevIntent = new Intent(audioService.getPreviousAction(), (Uri) null,
                                    this, audioService.getClass());
                            startService(prevIntent);
                        } else {
                            if (playlist != null) {
                                playlist.previous();
                                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                }
                            } else {
                                Toast.makeText(Audio56131.this, R.string.error_no_playlist,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    } else if (view.getId() == R.id.next) {
                        if (isPlaylistPlaying()) {
                            Intent nextIntent = new Intent(audioService.getNextAction(), (Uri) null,
                                    this, audioService.getClass());
                            startService(nextIntent);
                        } else {
                            if (playlist != null) {
                                playlist.next(Playlist.Advance.MANUAL);
                                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                }
                            } else {
                                Toast.makeText(Audio56131.this, R.string.error_no_playlist,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    } else if (view.getId() == R.id.indicator_shuffle) {
                        Playlist.ShuffleMode shuffle = getShuffleMode();
                        if (shuffle == Playlist.ShuffleMode.SEQUENTIAL) {
                            shuffle = Playlist.ShuffleMode.SHUFFLE;
                            String msg = getString(R.string.audio_shuffle_is_on);
                        } else {
                            shuffle = Playlist.ShuffleMode.SEQUENTIAL;
                            String msg = getString(R.string.audio_shuffle_is_off);
                        }
                    } else if (view.getId() == R.id.indicator_repeat) {
                        Playlist.RepeatMode repeat = getRepeatMode();
                        switch (repeat) {
                            case OFF:
                                repeat = Playlist.RepeatMode.ONE_TRACK;
                                String msg = getString(R.string.repeating_current_song);
                                setRepeatMode(repeat, msg);
                                break;

                            case ONE_TRACK:
                                repeat = Playlist.RepeatMode.ALL_TRACKS;
                                msg = getString(R.string.repeating_all_songs);
                                setRepeatMode(repeat, msg);
                                break;

                            case ALL_TRACKS:
                                repeat = Playlist.RepeatMode.OFF;
                                msg = getString(R.string.repeat_is_off);
                                setRepeatMode(repeat, msg);
                                break;

                            default:
                                break;
                        }
                    }
                }
            }
        }
    }

    /**
     * For expandable lists, an EXPANDED status triggers a new expand and a SAVED status a load
     * with a 24-hour maximum age; any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {

            AdHelper.reset();
            PlaylistStatus playlistStatus = Audio56131_PlaylistManager.loadStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                long maxAge = 86400000L;
                loadPlaylist(maxAge);
            }
        }
    }

    /**
     * Seeds the manager with a playlist shell that carries the id, modes and owner class but is
     * built without addTracks. It then asks the manager service to fill it from the resource
     * arrays and save it to the playlist file. The result arrives as PLAYLIST_EXPANDED.
     */
    private void expandPlaylist() {

        Intent intent = new Intent("com.mivorio.dev378700.app441919.Audio56131.PlaylistManager.action.EXPAND",
                (Uri) null, getApplicationContext(), Audio56131_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio56131/playlist_8";
        expander.origin = Playlist.Origin.MANUAL;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClass = getClass().getName();

        Audio56131_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.mivorio.dev378700.app441919.PlaylistManager.extra.FILES_RES_ID", R.array.Audio56131_track_files);
        intent.putExtra("com.mivorio.dev378700.app441919.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio56131_track_titles);
        intent.putExtra("com.mivorio.dev378700.app441919.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio56131_track_descriptions);
        intent.putExtra("com.mivorio.dev378700.app441919.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio56131_track_types);
        intent.putExtra("com.mivorio.dev378700.app441919.PlaylistManager.extra.FILENAME", "Audio56131_playlist.json");
        intent.putExtra("com.mivorio.dev378700.app441919.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshAction();
    }

    /**
     * Asks the manager to read the saved playlist file if it is not older than the given age; the
     * answer comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAgeMilliseconds) {

        Intent intent = new Intent("com.mivorio.dev378700.app441919.Audio56131.PlaylistManager.action.LOAD",
                (Uri) null, this, Audio56131_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev378700.app441919.PlaylistManager.extra.FILENAME", "Audio56131_playlist.json");
        intent.putExtra("com.mivorio.dev378700.app441919.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
        startService(intent);
    }

    /**
     * The manager saves its static current playlist, so that is set before the service is started.
     */
    private void savePlaylist() {

        Intent saveIntent = new Intent("com.mivorio.dev378700.app441919.Audio56131.PlaylistManager.action.SAVE",
                (Uri) null, this, Audio56131_PlaylistManager.class);
        saveIntent.putExtra("com.mivorio.dev378700.app441919.PlaylistManager.extra.FILENAME", "Audio56131_playlist.json");
        Audio56131_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Creates the adapter on first use and later only swaps its playlist, then restores the scroll
     * row. Autoplay starts only when the service is stopped, or paused on a different list, so it
     * never interrupts the active list. autoPlayTrack is used up even when nothing is played.
     */
    private void refreshList() {

        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audio56131));

        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreScrollPosition();
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean playlistIsActive = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playlistIsActive)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;

            } else if (autoStartPlayback) {
                boolean playlistIsActive = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playlistIsActive)) {
                    playTrack(0);
                }
            } else {
                // No autoplay requested, so autoStartPlayback is left as it is.
                return;
            }

            autoStartPlayback = false;
        }
    }

    /**
     * Reads the row stored by saveScrollPosition in this activity's own preferences, 0 when none
     * is stored.
     */
    private void restoreScrollPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            String key = "listIndex";
            int position = prefs.getInt(key, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(position);
            }
        }
    }

    /**
     * Stores the first fully visible row; when no row is fully visible, as with an empty list, 0
     * is stored.
     */
    private void saveScrollPosition() {

        int index;
        if (layoutManager != null) {
            index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    String key = "listIndex";
                    editor.putInt(key, index);
                    editor.commit();
                }
            }
        }
    }

}
