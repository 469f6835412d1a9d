/*
 * Shows a list of audio tracks, built from resource arrays or from a saved JSON playlist, and
 * drives playback by binding to a player service and sending it play, pause, stop, next and
 * previous intents. onCreate either builds the playlist in memory or asks
 * Audio56133_PlaylistManager to load or expand it. The manager's results come back as local
 * broadcasts, and PlaylistManagerReceiver then adopts the manager's shared playlist and hands it
 * to the bound service. onStart binds the service and registers three local receivers, and onStop
 * undoes both, so broadcasts reach this screen only between those calls. Context-menu actions run
 * through a chain of write-settings and storage permission checks that keeps the pending request
 * in fields until it finishes. Track info goes through two dialogs: a progress dialog starts a
 * background lookup, and an info dialog shows the fields that lookup fills in.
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
 * The three listener interfaces let refreshPlaylistView pass this activity to PlaylistAdapter as
 * the button click handler, the row click handler and the row context-menu builder in one call.
 */
public class Audio56133 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Static, so every instance of this screen shares one checker; isParentReachable asks it about
     * the "material" key.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    private static boolean firstRun = true;
    /**
     * Obtained in onCreate, before onStart registers receivers through it, so the receivers here
     * only get broadcasts sent inside this process through LocalBroadcastManager.
     */
    private LocalBroadcastManager localBroadcastManager;
    protected RecyclerView recyclerView;
    /**
     * Shared by saveListPosition and restoreListPosition, which read and set the first visible row
     * through it; both skip their work when it is null.
     */
    protected LinearLayoutManager layoutManager;
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    /**
     * Set true only in onServiceConnected and cleared in onServiceDisconnected and onStop; onStop
     * unbinds only when it is true.
     */
    private boolean serviceBound;
    /**
     * Set before bindService so a second onStart during a pending bind does not bind again; only
     * onStop resets it, after unbinding.
     */
    private boolean serviceBindRequested;
    private boolean cacheBound;
    /**
     * onStop cancels this task with interruption allowed and drops the reference, so a sync cannot
     * outlive the started state.
     */
    private CacheSyncTask syncTask;
    private PlaylistLoadTask pendingLoader;
    /**
     * True only on a fresh launch that did not come from a notification; whichever of
     * refreshPlaylistView or onServiceConnected can play first consumes it and starts row 0.
     */
    private boolean autoPlayPending;
    /**
     * True when the resource tracks need expanding through the playlist manager; it decides
     * whether onStop saves and whether onRestart reloads, and it survives recreation through the
     * state bundle.
     */
    private boolean playlistExpandable;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it is saved and restored with
     * the instance state.
     */
    private boolean needRefreshAction;
    /**
     * Records a request to show refresh progress made before the menu item exists;
     * onCreateOptionsMenu replays it once the item is found.
     */
    private boolean startProgressWhenReady;
    /**
     * Set true in onRetainCustomNonConfigurationInstance, which runs only when the activity is
     * torn down for a configuration change; onUserLeaveHint and onDestroy skip stopping playback
     * while it is set.
     */
    private boolean configChanging;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private MenuItem refreshMenuItem;
    /**
     * showingTrackInfo makes the info dialog's contents survive recreation, and trackInfoScrollY
     * holds its scroll offset; both are written to the bundle in onSaveInstanceState.
     */
    boolean showingTrackInfo;
    int trackInfoScrollY;
    /**
     * The texts the info dialog shows, filled by the lookup callbacks; an empty or null value
     * hides that field's heading, divider and text in onPrepareDialog.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched; it is set before showDialog(3), read by
     * onPrepareDialog(3), and cleared once a result or failure arrives.
     */
    AudioItem gettingTrackItem;
    /**
     * The running lookup task; cancelling the progress dialog and onDestroy both cancel it through
     * this reference.
     */
    TrackInfoTask metadataTask;
    /**
     * Uri whose stream-info lookup last failed as unreachable or with bad HTML. isNewHtml uses it
     * to skip another lookup for that same uri. It is saved under "LastBad7Html", and both keys
     * must match.
     */
    volatile String lastBadHtml;
    /**
     * Inflated anew each time onCreateDialog(2) runs; onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;
    private int toolbarColor;
    /**
     * All five are set true in the instance initializer; the first four gate the context-menu
     * entries and their handlers, and shareAsAction pins the share item in the toolbar.
     */
    private boolean ringtoneEnabled, notificationEnabled, alarmEnabled, shareEnabled, shareAsAction;
    private Playlist playlist;
    private TextView titleView;
    private TextView currentTimeView;
    private SeekBar seekBar;
    /**
     * Last message put in the title view; it is saved with the instance state and shown again in
     * onCreate.
     */
    private String statusText;
    private boolean titleBlinkVisible;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType streamType;
    /**
     * Created once and reused by setRepeatMode, so fast repeated taps replace the text of one
     * toast rather than queueing several.
     */
    private Toast toast;
    private int pendingPosition, pendingDuration;
    /**
     * The permission request in flight: a code of 1, 2 or 3 for ringtone, notification or alarm,
     * plus the playlist row; -1 in both means none, and every ending path of the chain resets
     * them.
     */
    private int permissionRequestCode;
    private int permissionRequestIndex;
    /**
     * -1 means not resolved yet; onCreate fills it in from ThemeHelper.
     */
    int accentColor = -1;
    /**
     * Row from the launching intent's "AutoPlayTrack" extra, -1 when absent; it takes priority
     * over autoPlayPending and is reset to -1 once used.
     */
    private int autoPlayTrack;
    /**
     * Display rotation captured at the end of onCreate; onPause compares the current rotation with
     * it.
     */
    private int rotation;

    {
        // Instance initializers and field initializers run in source order, so this block runs
        // after the fields declared above it get their values and before the anonymous fields
        // declared further down are built.
        streamType = PlayerType.STREAM;
        permissionRequestCode = -1;
        permissionRequestIndex = -1;
        serviceBound = false;
        serviceBindRequested = false;
        ringtoneEnabled = true;
        notificationEnabled = true;
        alarmEnabled = true;
        shareEnabled = true;
        shareAsAction = true;
        autoPlayTrack = -1;
        rotation = -1;
        pendingPosition = -536870913;
        pendingDuration = -536870913;
        toast = null;
        titleBlinkVisible = false;
        // The no-argument Handler binds to the looper of the thread creating the activity, the
        // main thread, so runnables posted from background callbacks run on the UI thread.
        handler = new Handler();
    }
    /**
     * Lower-cases "Soundboard" and appends "_event", giving "soundboard_event".
     */
    private static String soundboardEventName() {
        return "Soundboard".toLowerCase() + "_event";
    }
    /**
     * Publishes an empty playlist stub carrying only the id, modes and owner class as the
     * manager's current playlist, then asks the manager service to expand it from four resource
     * arrays and save the result to Audio56133_playlist.json. The outcome comes back as
     * PLAYLIST_EXPANDED or ERROR to PlaylistManagerReceiver.
     */
    private void loadPlaylistFromFiles() {
        Intent expandIntent = new Intent("com.mivorio.dev378700.app441919.Audio56133.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio56133_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        // Same id as the playlist built directly in onCreate, so both ways of building produce a
        // playlist with one identity.
        expander.id = "Audio56133/playlist_10";
        expander.origin = Playlist.Origin.MANUAL;
        expander.shuffleMode = this.resolveShuffleMode();
        expander.repeatMode = this.resolveRepeatMode();
        expander.ownerClass = this.getClass().getName();
        Playlist playlist_stub = expander.build();
        // setCurrentPlaylist runs before startService, so the stub is already in place when the
        // EXPAND intent is sent.
        Audio56133_PlaylistManager.setCurrentPlaylist(playlist_stub);
        expandIntent.putExtra("com.mivorio.dev378700.app441919.PlaylistManager.extra.FILES_RES_ID", R.array.Audio56133_track_files);
        expandIntent.putExtra("com.mivorio.dev378700.app441919.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio56133_track_titles);
        expandIntent.putExtra("com.mivorio.dev378700.app441919.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio56133_track_descriptions);
        expandIntent.putExtra("com.mivorio.dev378700.app441919.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio56133_track_types);
        expandIntent.putExtra("com.mivorio.dev378700.app441919.PlaylistManager.extra.FILENAME", "Audio56133_playlist.json");
        // Asks the manager to save right after expanding; this is why the EXPANDED handler syncs
        // without saving again.
        expandIntent.putExtra("com.mivorio.dev378700.app441919.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(expandIntent);
        // Starts the refresh progress, or defers it through startProgressWhenReady if the menu is
        // not built yet.
        this.showRefreshAction();
    }
    protected String getActivityTypeForAnalytics() {
        return "Soundboard";
    }
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Audio56133_activity_title);
    }
    protected boolean isDetailActivity() {
        return false;
    }
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }
    protected boolean getHandleCustomWindowColor() {
        return false;
    }
    protected void onToolbarSwatchReady(int color, int primaryDarkColor) {
        // -1 means the swatch gave no color, and the previous toolbarColor is kept.
        if(color != -1) {
            toolbarColor = color;
        }
    }
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }
    protected boolean isToolbarEnabled() {
        return true;
    }
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }
    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Reacts to player broadcasts only while the service holds this screen's playlist.
         * STATE_CHANGED redraws every row, POSITION_CHANGED moves the seek bar and time label, and
         * ERROR shows its message in the title view.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // isCurrentPlaylist also proves audioService is non-null, which the POSITION_CHANGED
            // branch depends on when it asks for the duration.
            if (false == Audio56133.this.isCurrentPlaylist()) {
                return;
            }
            if("com.mivorio.dev378700.app441919.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.mivorio.dev378700.app441919.extra.STATE");
                int playerType = intent.getIntExtra("com.mivorio.dev378700.app441919.extra.PLAYER_TYPE", 0);
                RecyclerView.Adapter<?> adapter = recyclerView.getAdapter();
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if("com.mivorio.dev378700.app441919.broadcast.POSITION_CHANGED".equals(action)) {
                if(Audio56133.this.seekBar != null) {
                    int progress = intent.getIntExtra("com.mivorio.dev378700.app441919.extra.SEEK_POSITION", 0);
                    // The maximum is taken from the service on every position update, so a new
                    // track's duration is picked up without a separate broadcast.
                    Audio56133.this.seekBar.setMax(Audio56133.this.audioService.getDuration());
                    Audio56133.this.seekBar.setProgress(progress);
                    if(Audio56133.this.currentTimeView == null) {
                        // Looked up lazily and cached; it stays null, and the label is skipped,
                        // when the layout has no time_current view.
                        Audio56133.this.currentTimeView = (TextView) Audio56133.this.findViewById(R.id.time_current);
                    }
                    if(Audio56133.this.currentTimeView != null) {
                        Audio56133.this.currentTimeView.setText(TimeFormatter.format(progress));
                    }
                }
            } else if("com.mivorio.dev378700.app441919.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            } else if("com.mivorio.dev378700.app441919.broadcast.TRACK_CHANGED".equals(action)) {
            } else if("com.mivorio.dev378700.app441919.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.mivorio.dev378700.app441919.extra.ERROR_MESSAGE");
                if(message != null) {
                    Audio56133.this.showStatusText(message);
                }
            }
        }
    }
    /**
     * On connect it takes the service from the binder and reconciles playlists: a service with no
     * tracks gets this screen's playlist; a service already on the same playlist is kept, and its
     * instance is adopted here and in the adapter; a service on another playlist is left alone.
     * Pending autoplay is then started.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
                Audio56133.this.audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
                Audio56133.this.serviceBound = true;
                if(Audio56133.this.playlist != null && Audio56133.this.audioService != null) {
                    Playlist service_playlist = Audio56133.this.audioService.getPlaylist();
                    // An empty or missing service playlist counts as free, so this screen's
                    // playlist is installed without starting playback.
                    if(service_playlist == null || service_playlist.size() == 0) {
                        Audio56133.this.audioService.setPlaylist(Audio56133.this.playlist);
                        // The same value that every PLAYER_TYPE extra in this activity carries.
                        Audio56133.this.audioService.playerType = 1;
                        Audio56133.this.audioService.setAutoPlay(false);
                    } else if(Audio56133.this.playlist.isSamePlaylist(service_playlist)) {
                        // Adopting the service's instance means the current index and state seen
                        // here are the ones the service changes.
                        Audio56133.this.playlist = service_playlist;
                        Audio56133.this.audioService.playerType = 1;
                        Audio56133.this.audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) Audio56133.this.recyclerView.getAdapter();
                        if(adapter != null) {
                            adapter.setPlaylist(service_playlist);
                        }
                    }
                    // An explicit row wins over the row-0 default; both are cleared so
                    // refreshPlaylistView cannot start playback a second time. Unlike
                    // refreshPlaylistView, this path plays without checking whether the service is
                    // stopped or paused.
                    if(Audio56133.this.autoPlayTrack >= 0) {
                        Audio56133.this.playTrackAt(Audio56133.this.autoPlayTrack);
                        Audio56133.this.autoPlayTrack = -1;
                        Audio56133.this.autoPlayPending = false;
                    } else if(Audio56133.this.autoPlayPending) {
                        Audio56133.this.playTrackAt(0);
                        Audio56133.this.autoPlayPending = false;
                    }
                }
            }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // serviceBindRequested is left set, so onStart will not bind again until onStop resets
            // it, while playTrackAt, which checks only serviceBound, can.
            Audio56133.this.serviceBound = false;
        }
    };
    /**
     * On connect it stores the cache service, calls selectFile on the shared "audio_cache.dat" and
     * then hands "Audio56133_cache.dat" to mergeAndDelete, in that order. Code paths here that
     * need caching use audioCacheService when it is set and fall back to intents or skip
     * otherwise.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            Audio56133.this.audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            Audio56133.this.cacheBound = true;
            Audio56133.this.audioCacheService.selectFile("audio_cache.dat");
            Audio56133.this.audioCacheService.mergeAndDelete("Audio56133_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            Audio56133.this.cacheBound = false;
            Audio56133.this.pendingLoader = null;
        }
    };
    private BlinkHelper titleBlinker = new BlinkHelper(new Runnable() {
        @Override
        public final void run() {
            // Toggles the visibility of the current playback time.
            if(Audio56133.this.currentTimeView != null) {
                // INVISIBLE keeps the view's space, so the layout does not shift while blinking.
                // The flag starts false, so the first tick hides the time and the second shows it.
                Audio56133.this.currentTimeView.setVisibility(Audio56133.this.titleBlinkVisible ? View.VISIBLE : View.INVISIBLE);
                Audio56133.this.titleBlinkVisible = !Audio56133.this.titleBlinkVisible;
            }
            }
        });
    /**
     * Assigned in the instance initializer; a blank final field may be set there exactly once.
     */
    private final Handler handler;
    /**
     * Copies the service's position into the seek bar and time label, then re-posts itself every
     * 1000 ms only while the service is playing, so the chain ends by itself once playback pauses
     * or stops.
     */
    private Runnable progressUpdater = new Runnable() {
        public final void run() {
            if(Audio56133.this.audioService != null) {
                if(Audio56133.this.seekBar != null) {
                    int progress = Audio56133.this.audioService.getPosition();
                    // -1 means the service has no position; ProgressBar clamps the -1 to its
                    // minimum, and the label shows "0:00".
                    if(progress != -1) {
                        Audio56133.this.seekBar.setProgress(progress);
                        if(Audio56133.this.currentTimeView == null) {
                            Audio56133.this.currentTimeView = (TextView) Audio56133.this.findViewById(R.id.time_current);
                        }
                        if(Audio56133.this.currentTimeView != null) {
                            Audio56133.this.currentTimeView.setText(TimeFormatter.format(progress));
                        }
                    } else {
                        Audio56133.this.seekBar.setProgress(progress);
                        if(Audio56133.this.currentTimeView == null) {
                            Audio56133.this.currentTimeView = (TextView) Audio56133.this.findViewById(R.id.time_current);
                        }
                        if(Audio56133.this.currentTimeView != null) {
                            Audio56133.this.currentTimeView.setText("0:00");
                        }
                    }
                    if(Audio56133.this.audioService.isPlaying()) {
                        // Posting through seekBar ties the chain to that view; onStop sets the
                        // field to null, so the next run fails the null check and does not
                        // re-post.
                        Audio56133.this.seekBar.postDelayed(Audio56133.this.progressUpdater, 1000L);
                    }
                }
            }
        }
    };
    /**
     * Handles the transport buttons. Play, pause and stop need a bound service. Prev and next go
     * to the service when it holds this playlist, and otherwise only move the local index and
     * redraw, so no audio starts.
     */
    public void onClick(View view) {
        if(view != null) {
            int id = view.getId();
            if(id == R.id.play) {
                if(this.audioService != null) {
                    // Play installs this screen's playlist in the service, even if the service
                    // held another one, before asking it to play.
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.playerType = 1;
                    Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    // With no playlist the request names index 0.
                    intent.putExtra("com.mivorio.dev378700.app441919.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev378700.app441919.extra.PLAYER_TYPE", 1);
                    this.startService(intent);
                    Audio56133.soundboardEventName();
                    this.getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // isCurrentPlaylist is true only with a service present, which makes the
                // audioService dereference below non-null.
                if (this.isCurrentPlaylist()) {
                    this.startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
                } else if (this.playlist != null) {
                    this.playlist.previous();
                    RecyclerView.Adapter<?> adapter = this.recyclerView.getAdapter();
                    if(adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (this.isCurrentPlaylist()) {
                    this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                } else if (this.playlist != null) {
                    this.playlist.next(Playlist.Advance.MANUAL);
                    RecyclerView.Adapter<?> adapter = this.recyclerView.getAdapter();
                    if(adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if(id == R.id.indicator_shuffle) {
                Playlist.ShuffleMode mode = this.resolveShuffleMode();
                if(mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    mode = Playlist.ShuffleMode.SHUFFLE;
                    this.getString(R.string.audio_shuffle_is_on);
                } else {
                    mode = Playlist.ShuffleMode.SEQUENTIAL;
                    this.getString(R.string.audio_shuffle_is_off);
                }
            } else if(id == R.id.indicator_repeat) {
                Playlist.RepeatMode mode = this.resolveRepeatMode();
                // Each tap moves one step in the cycle OFF, ONE_TRACK, ALL_TRACKS and back to OFF,
                // and shows a toast naming the new mode.
                switch(mode) {
                    case OFF:
                        this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if(this.playlist != null && this.playlist.isValidIndex(position)) {
            AudioItem selected = this.playlist.getItem(position);
            if(selected != null) {
                menu.setHeaderTitle(selected.title);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry appears only on devices with telephony, matching the rule in
            // setAsRingtone.
            if (this.ringtoneEnabled && hasPhoneService()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }

            if(this.notificationEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if(this.alarmEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if(this.shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }

    }

    /**
     * Before API 23 (M) the write-settings permission is granted at install, so the check is
     * skipped and true is returned; from M on, Settings.System.canWrite decides.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }

        return canWrite;
    }

    /**
     * Defaults to true when no TelephonyManager is available; otherwise a Wi-Fi-only device
     * reporting PHONE_TYPE_NONE gives false.
     */
    private boolean hasPhoneService() {
        boolean hasPhoneService = true;
        TelephonyManager telephonyManager = (TelephonyManager)this.getSystemService(TELEPHONY_SERVICE);
        if(telephonyManager != null) {
            hasPhoneService = telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        }
        return hasPhoneService;
    }

    /**
     * Only MEDIA_MOUNTED counts; read-only, shared or removed storage all give false.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * First step of the chain when write-settings access is missing. The pending code and row are
     * stored before the dialog opens; OK opens the system screen, and onActivityResult with code
     * 50 resumes through requestRingtonePermission. Cancel, back or the negative button clear the
     * pending request.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int index) {
        permissionRequestCode = requestCode;
        permissionRequestIndex = index;
        String message = this.getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener onPermissionResponse = new DialogInterface.OnClickListener() {
            public final void onClick(DialogInterface dialog, int which) {
                switch(which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent permissionIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package: uri names the app whose write-settings switch the system
                        // screen shows; it has to be this app's package name.
                        permissionIntent.setData(Uri.parse("package:com.mivorio.dev378700.app441919"));
                        // Code 50 is the value onActivityResult matches to resume the chain.
                        Audio56133.this.startActivityForResult(permissionIntent, 50);
                        break;
                    default:
                        // showConfirmDialog wires this one listener to both buttons, so any value
                        // other than BUTTON_POSITIVE is a refusal.
                        Audio56133.this.permissionRequestCode = -1;
                        Audio56133.this.permissionRequestIndex = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener onDialogCanceled = new DialogInterface.OnCancelListener() {
            public final void onCancel(DialogInterface dialog) {
                Audio56133.this.permissionRequestCode = -1;
                Audio56133.this.permissionRequestIndex = -1;
            }
        };
        this.showConfirmDialog(message, onPermissionResponse, onDialogCanceled);
    }

    /**
     * Second step of the chain, with write-settings access already granted. If storage permission
     * is missing, it shows a rationale dialog when the platform asks for one, or else requests
     * directly; the answer arrives in onRequestPermissionsResult with the same code. If storage
     * access is already granted, it sets the sound at once.
     */
    private void requestRingtonePermission(final int requestCode, final int index) {
        permissionRequestCode = requestCode;
        permissionRequestIndex = index;
        int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if(permissionCheck != PackageManager.PERMISSION_GRANTED) {
            // true after an earlier denial without "don't ask again"; the dialog explains the
            // request before the system prompt appears.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = this.getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener onPermissionResponse = new DialogInterface.OnClickListener() {
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Reads the stored field, which still equals requestCode unless
                                // another request started in between.
                                ActivityCompat.requestPermissions(Audio56133.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);
                                break;
                            default:
                                Audio56133.this.permissionRequestCode = -1;
                                Audio56133.this.permissionRequestIndex = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener onDialogCanceled = new DialogInterface.OnCancelListener() {
                    public final void onCancel(DialogInterface dialog) {
                        Audio56133.this.permissionRequestCode = -1;
                        Audio56133.this.permissionRequestIndex = -1;
                    }
                };
                this.showConfirmDialog(message, onPermissionResponse, onDialogCanceled);
            } else {
                // The system prompt reports to onRequestPermissionsResult, which reads the row
                // from permissionRequestIndex.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else {
            // Request codes 1, 2 and 3 map to TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM.
            // ringtoneTypeName accepts only those three types.
            switch(requestCode) {
                case 1: {
                    this.setAsRingtone(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case 2: {
                    this.setAsRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case 3: {
                    this.setAsRingtone(index, RingtoneManager.TYPE_ALARM);
                    break;
                }
            }
            // Cleared here because no callback follows when the sound is set directly.
            permissionRequestCode = -1;
            permissionRequestIndex = -1;
        }

    }
    /**
     * The item id is the playlist row, and the group picks the action. Groups 1 to 3 enter the
     * permission chain, starting with write-settings access; 4 shares; 6 opens track info; 11 to
     * 19 handle caching and per-row playback. Unknown groups and an id of -1 go to the superclass.
     */
    public boolean onContextItemSelected(MenuItem item) {
        int index = item.getItemId();
        boolean isHandled = true;
        if(index == -1) {
            isHandled = super.onContextItemSelected(item);
        } else {
            int category = item.getGroupId();
            Intent serviceIntent;
            switch(category) {
                // gettingTrackItem must be set before showDialog(3), since onPrepareDialog for
                // that dialog reads it to start the lookup.
                case 6: {
                    // Show the track info dialog for the selected item
                    if(this.playlist != null) {
                        AudioItem selected = this.playlist.getItem(index);
                        if(selected != null) {
                            this.gettingTrackItem = selected;
                            this.showDialog(3);
                        }
                    }
                    break;
                }
                // With write-settings access granted the chain skips to the storage check;
                // otherwise it asks for write-settings access first, carrying the same code and
                // row.
                case 1: {
                    if(ringtoneEnabled) {
                        if(this.canWriteSettings()) {
                            this.requestRingtonePermission(1, index);
                        } else {
                            this.requestWriteSettingsPermission(1, index);
                        }
                    }
                    break;
                }
                case 2: {
                    if(notificationEnabled) {
                        if(this.canWriteSettings()) {
                            this.requestRingtonePermission(2, index);
                        } else {
                            this.requestWriteSettingsPermission(2, index);
                        }
                    }
                    break;
                }
                case 3: {
                    if(alarmEnabled) {
                        if(this.canWriteSettings()) {
                            this.requestRingtonePermission(3, index);
                        } else {
                            this.requestWriteSettingsPermission(3, index);
                        }
                    }
                    break;
                }
                // Builds plain-text share content for the row and hands it to the system chooser
                // through ACTION_SEND; a missing playlist or item shows a toast and sends nothing.
                case 4: {
                    if(shareEnabled) {
                        serviceIntent = null;
                        if(this.playlist != null) {
                            AudioItem audio = this.playlist.getItem(index);
                            if(audio != null) {
                                String shareText = this.buildNowPlayingText(audio);
                                if(shareText.length() == 0) {
                                    shareText = this.getString(R.string.listening_to, ThemeHelper.getAppName(this, accentColor));
                                }
                                serviceIntent = new Intent(Intent.ACTION_SEND);
                                serviceIntent.setType("text/plain");
                                serviceIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if(serviceIntent != null) {
                            this.startActivity(serviceIntent);
                        }
                    }
                    break;
                }
                default: {
                    Intent cacheIntent;
                    switch(category) {
                        // Download-and-play for rows that are downloadable and not live streams. A
                        // PLAY intent for AudioService carries the row, playlist id, manager
                        // prefix, title and a pending load of the saved playlist file, and is
                        // wrapped in a PendingIntent that the cache service receives with the
                        // download request.
                        case 11: {
                            if(this.playlist != null) {
                                AudioItem selected = this.playlist.getItem(index);
                                if(selected != null && selected.isDownloadable() && !selected.type.isLiveStream()) {
                                    // PendingIntents with equal intents and the same request code
                                    // are reused, and extras are ignored in that comparison, so a
                                    // fresh code keeps each download's play extras separate.
                                    int requestCode = IdGenerator.next();
                                    Playlist playlistCopy = this.playlist;
                                    String title = selected.title;

                                    Intent playIntent = new Intent("com.mivorio.dev378700.app441919.audio.action.PLAY", null, this, AudioService.class);
                                    playIntent.putExtra("com.mivorio.dev378700.app441919.extra.TRACK_INDEX", index);
                                    playIntent.putExtra("com.mivorio.dev378700.app441919.extra.PLAYER_TYPE", 1);
                                    if(playlistCopy != null) {
                                        playIntent.putExtra("com.mivorio.dev378700.app441919.extra.PLAYLIST_ID", playlistCopy.id);
                                    }
                                    playIntent.putExtra("com.mivorio.dev378700.app441919.extra.PLAYLIST_MANAGER_PREFIX", Audio56133_PlaylistManager.getActionPrefix());
                                    if(title != null && !title.isEmpty()) {
                                        playIntent.putExtra("com.mivorio.dev378700.app441919.extra.TITLE", title);
                                    }
                                    Intent loadIntent = Audio56133_PlaylistManager.createLoadIntent(this, "Audio56133_playlist.json");
                                    // Gives the play request a way to start the manager's load of
                                    // Audio56133_playlist.json.
                                    PendingIntent loadPendingIntent = PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0);
                                    playIntent.putExtra("com.mivorio.dev378700.app441919.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);

                                    PendingIntent intent = PendingIntent.getService(this, requestCode, playIntent, 0);
                                    if(intent != null) {
                                        // A bound cache service is called directly; otherwise a
                                        // DOWNLOAD intent with AUTOPLAY true starts it, carrying
                                        // the same PendingIntent.
                                        if(audioCacheService != null) {
                                            audioCacheService.startDownload(selected.uri, false, true, intent);
                                        } else {
                                            cacheIntent = new Intent("com.mivorio.dev378700.app441919.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                            cacheIntent.putExtra("com.mivorio.dev378700.app441919.extra.FROM_URI", selected.uri);
                                            cacheIntent.putExtra("com.mivorio.dev378700.app441919.extra.AUTOPLAY", true);
                                            cacheIntent.putExtra("com.mivorio.dev378700.app441919.extra.AUTOPLAY_INTENT", intent);
                                            this.startService(cacheIntent);
                                        }
                                        Audio56133.soundboardEventName();
                                        this.getActivityTitleForAnalytics();
                                    } else {
                                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                    }
                                }
                            }
                            break;
                        }
                        // Queues a download with no autoplay, directly or through a DOWNLOAD
                        // intent with AUTOPLAY false; live streams and non-downloadable rows are
                        // skipped.
                        case 12: {
                            if(this.playlist != null) {
                                AudioItem selected = this.playlist.getItem(index);
                                if(selected != null && selected.isDownloadable() && !selected.type.isLiveStream()) {
                                    if(audioCacheService != null) {
                                        audioCacheService.queueDownload(selected.uri);
                                    } else {
                                        cacheIntent = new Intent("com.mivorio.dev378700.app441919.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                        cacheIntent.putExtra("com.mivorio.dev378700.app441919.extra.FROM_URI", selected.uri);
                                        cacheIntent.putExtra("com.mivorio.dev378700.app441919.extra.AUTOPLAY", false);
                                        this.startService(cacheIntent);
                                    }
                                }
                            }
                            break;
                        }
                        // Cancelling needs a bound cache service; without one nothing happens, as
                        // there is no intent fallback here.
                        case 13: {
                            if(this.playlist != null && audioCacheService != null) {
                                AudioItem selected = this.playlist.getItem(index);
                                if(selected != null) {
                                    audioCacheService.cancelDownload(selected.uri);
                                }
                            }
                            break;
                        }
                        // Both groups start the row through playTrackAt.
                        case 14:
                        case 15: {
                            this.playTrackAt(index);
                            Audio56133.soundboardEventName();
                            this.getActivityTitleForAnalytics();
                            break;
                        }
                        // Pause and stop act only when the row is the service's current track on
                        // this same playlist; for any other row nothing is sent.
                        case 16: {
                            if(audioService != null && this.playlist != null
                                    && this.playlist.isSamePlaylist(audioService.getPlaylist()) && this.playlist.isCurrentIndex(index)) {
                                audioService.playerType = 1;
                                audioService.setAutoPlay(false);
                                serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                                this.startService(serviceIntent);
                            }
                            break;
                        }
                        case 17: {
                            if(audioService != null && this.playlist != null
                                    && this.playlist.isSamePlaylist(audioService.getPlaylist()) && this.playlist.isCurrentIndex(index)) {
                                audioService.playerType = 1;
                                audioService.setAutoPlay(false);
                                serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                                this.startService(serviceIntent);
                            }
                            break;
                        }
                        // Resets progress. For the service's current row the player position is
                        // reset as well as the cache progress; for another row only the cache
                        // progress is reset, which needs a bound cache service. The list redraws
                        // only if something was reset.
                        case 18: {
                            if(audioService != null && this.playlist != null) {
                                boolean needRefresh = false;
                                if(this.playlist.isSamePlaylist(audioService.getPlaylist()) && this.playlist.isCurrentIndex(index)) {
                                    audioService.playerType = 1;
                                    audioService.setAutoPlay(false);
                                    audioService.resetPosition();
                                    if(audioCacheService != null) {
                                        audioCacheService.setItemProgress(this.playlist.getUri(index), 0);
                                    }
                                    needRefresh = true;
                                } else if(audioCacheService != null) {
                                    audioCacheService.setItemProgress(this.playlist.getUri(index), 0);
                                    needRefresh = true;
                                }

                                if(needRefresh) {
                                    RecyclerView.Adapter<?> adapter = this.recyclerView.getAdapter();
                                    if(adapter != null) {
                                        adapter.notifyDataSetChanged();
                                    }
                                }
                            }
                            break;
                        }
                        // Deletes the row's cached copy directly, or through a DELETE intent when
                        // the cache service is not bound.
                        case 19: {
                            if(this.playlist != null) {
                                AudioItem audio = this.playlist.getItem(index);
                                if(audio != null) {
                                    if(audioCacheService != null) {
                                        audioCacheService.deleteCache(audio.uri);
                                    } else {
                                        cacheIntent = new Intent("com.mivorio.dev378700.app441919.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                                        cacheIntent.putExtra("com.mivorio.dev378700.app441919.extra.FROM_URI", audio.uri);
                                        this.startService(cacheIntent);
                                    }
                                }
                            }
                            break;
                        }
                        // Groups outside the handled set fall to the superclass, and its answer is
                        // returned.
                        default: {
                            isHandled = super.onContextItemSelected(item);
                            break;
                        }
                    }
                    break;
                }
            }
        }
        return isHandled;
    }
    /**
     * ringtoneType must be TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM; anything else makes
     * ringtoneTypeName throw while building an error toast. Checks run in order: mounted storage,
     * playlist, valid item, not a live stream. Only TYPE_RINGTONE also needs telephony.
     */
    private void setAsRingtone(int index, int ringtoneType) {
        if(isExternalStorageMounted()) {
            AudioItem item;
            if(this.playlist != null) {
                // An out-of-range index yields a null item and the "could not get selected item"
                // toast.
                item = this.playlist.isValidIndex(index) ? this.playlist.getItem(index) : null;
                if(item != null) {
                    if(item.type.isLiveStream()) {
                        Toast.makeText(this,this.getString(R.string.unable_to_set_live_stream, this.ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else if(hasPhoneService() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
                        // SetRingtoneService does the work; it reports back with RINGTONE_SET or
                        // ERROR broadcasts that SetRingtoneReceiver listens for.
                        Intent serviceIntent = new Intent(this, SetRingtoneService.class);
                        serviceIntent.putExtra("com.mivorio.dev378700.app441919.SetRingtoneService.AUDIO_ITEM", item);
                        serviceIntent.putExtra("com.mivorio.dev378700.app441919.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        serviceIntent.putExtra("com.mivorio.dev378700.app441919.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        this.startService(serviceIntent);
                    } else {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }

    }

    private String ringtoneTypeName(int type) {
        int resourceId;
        switch(type) {
            case RingtoneManager.TYPE_RINGTONE: {
                resourceId = R.string.ringtone;
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                resourceId = R.string.notification_sound;
                break;
            }
            case RingtoneManager.TYPE_ALARM: {
                resourceId = R.string.alarm_sound;
                break;
            }
            default: {
                // Reachable only through a type other than the three above.
                throw new IllegalArgumentException("Invalid type: " + type);
            }
        }

        return this.getString(resourceId);
    }

    /**
     * Also serves as a null guard: true implies both audioService and playlist are set.
     */
    private boolean isCurrentPlaylist() {
        return this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
    }

    /**
     * Attaches an adapter the first time and swaps the playlist into it afterwards, then restores
     * the scroll row. With a service bound, it consumes pending autoplay without cutting into
     * playback of another list.
     */
    private void refreshPlaylistView() {
        if(this.recyclerView != null) {
            if(this.recyclerView.getAdapter() == null) {
                PlaylistAdapter forwardAdapter = new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio56133);
                this.recyclerView.setAdapter(forwardAdapter);
            } else {
                PlaylistAdapter refreshAdapter = (PlaylistAdapter) this.recyclerView.getAdapter();
                if(refreshAdapter != null) {
                    refreshAdapter.setPlaylist(this.playlist);
                }
            }
            // Runs after the adapter has data, so the saved row exists to scroll to.
            this.restoreListPosition();
            if(this.playlist != null && this.audioService != null) {
                if(this.autoPlayTrack >= 0) {
                    boolean sameAsService = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                    // Reads as stopped OR (paused AND not same playlist). A service paused on this
                    // same playlist is not restarted, but the pending row is still cleared.
                    if(this.audioService.isStopped() || this.audioService.isPaused() && !sameAsService) {
                        this.playTrackAt(this.autoPlayTrack);
                    }

                    this.autoPlayTrack = -1;
                } else {
                    if (!this.autoPlayPending) {
                        return;
                    }
                    boolean sameAsService = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                    if(this.audioService.isStopped() || this.audioService.isPaused() && !sameAsService) {
                        this.playTrackAt(0);
                    }
                }

                // Cleared whether or not playback started, so autoplay is tried at most once.
                this.autoPlayPending = false;
            }
        }
    }
    /**
     * Asks the manager to load the saved JSON if it is no older than maxAgeMs; callers pass
     * 86400000 ms (24 hours) or 0. The outcome arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED,
     * and the latter starts an expand from files.
     */
    private void loadPlaylistWithMaxAge(long maxAgeMs) {
        Intent loadIntent = new Intent("com.mivorio.dev378700.app441919.Audio56133.PlaylistManager.action.LOAD", null, this, Audio56133_PlaylistManager.class);
        loadIntent.putExtra("com.mivorio.dev378700.app441919.PlaylistManager.extra.FILENAME", "Audio56133_playlist.json");
        loadIntent.putExtra("com.mivorio.dev378700.app441919.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMs);
        this.startService(loadIntent);
    }
    /**
     * Applies the mode to the service and the local playlist and persists it, so resolveRepeatMode
     * returns it later. A null or empty message, as the menu items pass, shows no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String feedbackMessage) {
        if(this.audioService != null) {
            this.audioService.setRepeatMode(mode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = mode;
        }
        // Same preferences file and key that readRepeatModePref reads; the mode is stored by its
        // enum name.
        SharedPreferences prefs = this.getSharedPreferences("com.mivorio.dev378700.app441919.SoundBoardActivity", MODE_PRIVATE);
        if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                // commit writes synchronously, so the value is on disk before the toast shows.
                editor.commit();
            }
        }
        if(feedbackMessage != null && feedbackMessage.length() > 0) {
            if(this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if(this.toast != null) {
                this.toast.setText(feedbackMessage);
                this.toast.show();
            }
        }
    }
    /**
     * Reads the row saved by saveListPosition from the activity's own preferences, which
     * Activity.getPreferences names after this class; with nothing saved it scrolls to row 0.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
        if(prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if(this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }
    }
    /**
     * Sets up the list, restores saved state and decides on autoplay, then gets a playlist. If the
     * manager is idle, an expandable list is loaded from the saved file, and any other list is
     * built in memory and shown at once. If the manager is busy, only the refresh progress is
     * shown.
     */
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Audio56133.this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Audio56133_activity_title);
        // The recycler view and layout manager are set up before anything below can call
        // refreshPlaylistView.
        this.recyclerView = (RecyclerView)this.findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        if(accentColor == -1) {
            accentColor = ThemeHelper.getAccentColor(this);
        }

        boolean changingConfiguration = false;
        if(savedInstanceState != null) {
            // Restore track info state
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            gettingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // True only when a track-info lookup was under way when the state was saved.
            changingConfiguration = gettingTrackItem != null;

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            this.statusText = savedInstanceState.getString("StatusText");
            if(this.statusText != null) {
                // showStatusText stores the text again and writes it to the title view.
                this.showStatusText(this.statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = this.getIntent();
        boolean bOpenedFromNotification = false;
        if(intent != null) {
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            bOpenedFromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // Autoplay only on a fresh start: after a rotation the bundle is non-null, and a launch
        // from the notification sets fromNotification, so both give false.
        autoPlayPending = savedInstanceState == null && !bOpenedFromNotification;
        // While a load or expand is under way, no second one is started; its broadcast will
        // refresh the list.
        if(!Audio56133_PlaylistManager.isLoadingOrExpanding(this)) {
            // Determine if playlist can be expanded
            this.playlistExpandable = Playlist.isExpandable(this,  R.array.Audio56133_track_types, R.array.Audio56133_track_files);
            if(this.playlistExpandable) {
                needRefreshAction = true;
                // 86400000 ms is 24 hours; 0 is passed when the screen comes back with track info
                // open or a lookup pending.
                long maxAge = 86400000;
                if(showingTrackInfo || changingConfiguration) {
                    maxAge = 0;
                }
                this.loadPlaylistWithMaxAge(maxAge);
            } else {
                // Tracks that need no expanding are read straight from the resource arrays, so the
                // list is ready without a broadcast.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Audio56133/playlist_10";
                expander = expander.addTracks(this,  R.array.Audio56133_track_files,  R.array.Audio56133_track_titles, R.array.Audio56133_track_descriptions, R.array.Audio56133_track_types);
                expander.origin = Playlist.Origin.MANUAL;
                expander.shuffleMode = this.resolveShuffleMode();
                expander.repeatMode = this.resolveRepeatMode();
                expander.ownerClass = this.getClass().getName();
                this.playlist = expander.build();
                this.refreshPlaylistView();
            }
        } else {
            // Playlist is already loading/expanding
            if(savedInstanceState == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio56133_track_types, R.array.Audio56133_track_files);
                // On recreation the restored value is kept; on a fresh start it follows
                // expandability.
                this.needRefreshAction = this.playlistExpandable;

            }
            if(Audio56133_PlaylistManager.isExpanding(this)) {
                this.showRefreshAction();
            }
        }
        // The hardware volume keys control media volume on this screen.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.loadBanner(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));

        // Compared in onPause to tell a rotation from leaving the screen.
        Display display = ((WindowManager)this.getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if(display != null) {
            this.rotation = display.getRotation();
        }
    }

    private Playlist.ShuffleMode resolveShuffleMode() {
        Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
        if(mode == null) {
            if(this.playlist != null) {
                mode = this.playlist.shuffleMode;
            } else if(this.audioService != null) {
                mode = this.audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }
    /**
     * Saves the track-info dialog state, the fetch target and the list flags so onCreate can
     * rebuild the screen. GettingTrackInfo is written only when set, so it restores as null
     * otherwise.
     */
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if(gettingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", gettingTrackItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read live from the dialog only while it is showing; otherwise the
        // key is absent and restores as 0.
        if(showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if(scrollView != null) {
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
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }
    /**
     * The stored preference wins; the playlist, then the service, then OFF are consulted only when
     * readRepeatModePref returns null.
     */
    private Playlist.RepeatMode resolveRepeatMode() {
        Playlist.RepeatMode mode = this.readRepeatModePref();
        if(mode == null) {
            if(this.playlist != null) {
                mode = this.playlist.repeatMode;
            } else if(this.audioService != null) {
                mode = this.audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }

        return mode;
    }

    private Playlist.RepeatMode readRepeatModePref() {
        SharedPreferences prefs = this.getSharedPreferences("com.mivorio.dev378700.app441919.SoundBoardActivity", MODE_PRIVATE);
        // With no stored value the default is "OFF"; a stored string that is not a RepeatMode name
        // makes valueOf throw IllegalArgumentException.
        return prefs != null?Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())):null;
    }

    /**
     * Stops playback when the screen is paused without a rotation, then saves the list row.
     */
    public void onPause() {
        super.onPause();
        if(this.audioService != null && this.audioService.isPlaying()) {
            Display display = ((WindowManager)this.getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
            if(display != null) {
                int rot = display.getRotation();
                // A rotation pauses the old instance after the display has turned, so the
                // rotations differ and playback goes on; pressing home with the same rotation
                // stops it.
                if(this.rotation == rot) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
            }
        }

        this.saveListPosition();
        // onRetainCustomNonConfigurationInstance runs after onPause, between onStop and onDestroy,
        // so this reset does not undo the flag for the change under way.
        configChanging = false;
    }
    /**
     * Stores the first fully visible row under "listIndex" with commit; restoreListPosition
     * scrolls back to it.
     */
    private void saveListPosition() {
        if(this.layoutManager != null) {
            int index = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            // NO_POSITION means no row is fully visible, as with an empty list or a row taller
            // than the screen, so 0 is stored instead.
            if(index == RecyclerView.NO_POSITION) {
                index = 0;
            }

            SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
            if(prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if(editor != null) {
                    editor.putInt("listIndex", index);
                    editor.commit();
                }
            }
        }
    }
    /**
     * Refreshes views and the player type, binds the player service once, and registers the three
     * local receivers. Each receiver is registered only while its field is null, so a second
     * onStart without an onStop does not register twice.
     */
    public void onStart() {
        super.onStart();
        this.seekBar = (SeekBar) this.findViewById(R.id.seek_bar);
        this.streamType = PodcastPreferences.getPlayerType(this);
        // Both flags must be false, so a bind already done or still pending is not repeated.
        if(!this.serviceBound && !this.serviceBindRequested) {
            this.serviceBindRequested = true;
            // Binds to SoundboardService with its START action; onServiceConnected reads the
            // service through ServiceBinder and casts it to AudioService.
            Intent audioServiceIntent = new Intent("com.mivorio.dev378700.app441919.soundboard.action.START", null, this, SoundboardService.class);
            audioServiceIntent.putExtra("com.mivorio.dev378700.app441919.extra.PLAYER_TYPE", 1);
            this.bindService(audioServiceIntent, this.playerConnection, BIND_AUTO_CREATE);
        }

        if(this.audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev378700.app441919.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev378700.app441919.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev378700.app441919.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev378700.app441919.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev378700.app441919.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioServiceReceiver = new AudioServiceReceiver();
            if(this.audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(this.audioServiceReceiver, filter);
            }
        }

        if(this.setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev378700.app441919.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev378700.app441919.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if(this.setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(this.setRingtoneReceiver, filter);
            }
        }

        if(this.playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev378700.app441919.Audio56133.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev378700.app441919.Audio56133.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev378700.app441919.Audio56133.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev378700.app441919.Audio56133.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev378700.app441919.Audio56133.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if(this.playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(this.playlistManagerReceiver, filter);
            }
        }
    }
    /**
     * Saves the playlist, cancels the cache sync, unbinds and unregisters every receiver, so no
     * broadcast reaches a stopped screen. Cached views are then dropped so they are looked up
     * again later.
     */
    public void onStop() {
        super.onStop();
        // Skipped while the manager is saving or expanding, so two saves of the file do not
        // overlap.
        if(this.playlistExpandable && !Audio56133_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylist();
        }

        if(this.syncTask != null) {
            this.syncTask.cancel(true);
            this.syncTask = null;
        }

        if(this.serviceBound) {
            this.unbindService(this.playerConnection);
            this.serviceBound = false;
            this.serviceBindRequested = false;
        }

        if (this.audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }

        if(this.setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }

        if(playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Setting seekBar to null also ends the progressUpdater chain at its next run.
        this.titleView = null;
        this.seekBar = null;
        this.hideRefreshAction();
    }
    /**
     * Stops playback when the user leaves, for example with the home button, but not while a
     * configuration change is under way.
     */
    protected void onUserLeaveHint() {
        if(this.audioService != null && false == this.configChanging && this.audioService.isPlaying()) {
            this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
        }

    }
    /**
     * The flag is set before delegating, and the superclass's value is returned unchanged.
     */
    public Object onRetainCustomNonConfigurationInstance() {
        this.configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }
    public void onResume() {
        super.onResume();
    }
    @Override
    public void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1) for a row being removed, are
        // ignored.
        if (position < 0) {
            return;
        }

        this.playTrackAt(position);
        Audio56133.soundboardEventName();
        this.getActivityTitleForAnalytics();
    }

    /**
     * Moves the local index to the row, then, only if the adapter returns an item and a service is
     * present, installs the playlist in the service and sends PLAY with the row. It binds with the
     * same intent when not bound.
     */
    private void playTrackAt(int position) {
        if(this.playlist != null) {
            // Set before the service gets the playlist, so the playlist it receives already points
            // at this row.
            this.playlist.setCurrentIndex(position);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        // The adapter is the source of the item, so with no adapter, or a null row, no play
        // request is sent.
        AudioItem item = adapter != null ? (AudioItem)adapter.getItem(position) : null;
        if(item != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.playerType = 1;
            this.audioService.setAutoPlay(false);
            Intent startIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            startIntent.putExtra("com.mivorio.dev378700.app441919.extra.TRACK_INDEX", position);
            this.startService(startIntent);
            this.titleView = null;
            // bindService with BIND_AUTO_CREATE alongside the startService above keeps a
            // connection to the started service.
            if(!this.serviceBound) {
                this.serviceBindRequested = true;
                this.bindService(startIntent, this.playerConnection, BIND_AUTO_CREATE);
            }
        }
    }

    // Hands the refreshed playlist to the audio service, carrying over the current track and saved position.
    private void syncServicePlaylist(Playlist refreshedPlaylist) {
        if(this.audioService != null && refreshedPlaylist != null) {
            Playlist oldPlaylist = this.audioService.getPlaylist();
            if(oldPlaylist != null) {
                Playlist.ensureInitialized();
                // If the service's playlist neither matches the local one nor shares the refreshed
                // one's identity, the service keeps its own playlist and nothing is set.
                if(!oldPlaylist.matches(this.playlist)) {
                    if(!oldPlaylist.isSamePlaylist(refreshedPlaylist)) {
                        return;
                    }
                    // Keeps the old index if that row still equals the service's current item;
                    // otherwise searches the refreshed list by item, then by uri. For example,
                    // with the playing uri at row 4 before and row 6 after, indexOf gives 6.
                    int match = oldPlaylist.getCurrentIndex();
                    if(match == -1 || !AudioItem.areSame(oldPlaylist.getItem(match), this.audioService.getCurrentItem())) {
                        AudioItem item = this.audioService.getCurrentItem();
                        if(item != null) {
                            match = refreshedPlaylist.indexOf(item);
                            if(match == -1) {
                                match = refreshedPlaylist.indexOfUri(item.uri);
                            }
                        } else {
                            match = -1;
                        }
                    }

                    // When no match is found, -1 fails isValidIndex and the refreshed playlist
                    // keeps its own index.
                    if(refreshedPlaylist.isValidIndex(match)) {
                        refreshedPlaylist.setCurrentIndex(match);
                    }
                }

                // Carries the playback state over so the new list shows what the service is doing.
                refreshedPlaylist.playbackState = this.audioService.getPlaybackState();
            }

            // Reached with no old playlist as well, so a service without a list gets the refreshed
            // one.
            this.audioService.setPlaylist(refreshedPlaylist);
            this.audioService.playerType = 1;
        }
    }

    /**
     * Routes the manager's broadcasts. LOADED syncs and saves; NOT_LOADED starts an expand from
     * the resource files; EXPANDED syncs without saving and hides the refresh progress; an ERROR
     * whose status is ERROR_EXPANDING hides the progress too.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if("com.mivorio.dev378700.app441919.Audio56133.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Saving right after a load rewrites the file with the modes applied during the
                // sync.
                syncPlaylist(true);
            } else if(("com.mivorio.dev378700.app441919.Audio56133.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))) {
                Audio56133.this.loadPlaylistFromFiles();
            } else if(("com.mivorio.dev378700.app441919.Audio56133.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))) {
                // No save here, because the EXPAND request already asked the manager to save.
                syncPlaylist(false);
                Audio56133.this.hideRefreshAction();
            } else if(("com.mivorio.dev378700.app441919.Audio56133.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))) {
            } else if(("com.mivorio.dev378700.app441919.Audio56133.PlaylistManager.broadcast.ERROR".equals(action))) {
                String statusStr = intent.getStringExtra("com.mivorio.dev378700.app441919.PlaylistManager.extra.STATUS");
                if(statusStr != null) {
                    // The status string must be a PlaylistStatus name, or valueOf throws
                    // IllegalArgumentException.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
                    switch(status) {
                        case ERROR_EXPANDING:
                            Audio56133.this.hideRefreshAction();
                            break;
                    }
                }
            }

        }

        /**
         * Adopts the manager's shared playlist, applies this screen's repeat and shuffle modes,
         * syncs it into the service, redraws, optionally saves, and then hands it to the service
         * once more when the service had no list or this one. A null shared playlist leaves
         * everything unchanged.
         */
        private void syncPlaylist(boolean saveAfterSync) {
            boolean needsServiceUpdate = false;
            // Computed before the local playlist is replaced, because it compares the service's
            // list with the old local one.
            if(Audio56133.this.audioService != null && (Audio56133.this.audioService.getPlaylist() == null || Audio56133.this.audioService.getPlaylist().isSamePlaylist(Audio56133.this.playlist))) {
                needsServiceUpdate = true;
            }
            // Resolved before the swap as well, so any fallback in resolveRepeatMode reads the old
            // playlist's mode.
            Playlist.RepeatMode repeatMode = Audio56133.this.resolveRepeatMode();
            Playlist.ShuffleMode shuffleMode = Audio56133.this.resolveShuffleMode();
            Playlist refreshedPlaylist = Audio56133_PlaylistManager.getCurrentPlaylist();
            if(refreshedPlaylist != null) {
                Audio56133.this.playlist = refreshedPlaylist;
                Audio56133.this.playlist.repeatMode = repeatMode;
                Audio56133.this.playlist.shuffleMode = shuffleMode;
                Audio56133.this.syncServicePlaylist(Audio56133.this.playlist);

                Audio56133.this.refreshPlaylistView();
                if(saveAfterSync) {
                    Audio56133.this.savePlaylist();
                }

                // The service gets the new instance even when syncServicePlaylist returned early
                // because identities differed.
                if(needsServiceUpdate) {
                    Audio56133.this.audioService.setPlaylist(Audio56133.this.playlist);
                    Audio56133.this.audioService.playerType = 1;
                }

            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if("com.mivorio.dev378700.app441919.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if("com.mivorio.dev378700.app441919.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Stores the text first, so onSaveInstanceState keeps it even when the title view is missing;
     * the view is looked up lazily and cached.
     */
    private void showStatusText(String text) {
        this.statusText = text;
        if(this.titleView == null) {
            this.titleView = (TextView) this.findViewById(R.id.track_title);
        }

        if(this.titleView != null) {
            this.titleView.setText(text);
        }
    }

    /**
     * Share is pinned to the toolbar while shareAsAction is set, and removed otherwise. The
     * refresh item is kept only when needRefreshAction is set, and a progress request made before
     * the menu existed is replayed once the item is found.
     */
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.soundboard_list_options_menu, menu);
        if(this.shareAsAction) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if(shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if(shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // refreshMenuItem is set to null when the item is removed, so showRefreshAction falls back
        // to deferring.
        if(this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if(this.startProgressWhenReady) {
                this.showRefreshAction();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }
    /**
     * Items handled here return true; all others, including the repeat items when there is no
     * playlist, go to the superclass.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        boolean handled;
        String shareText;
        switch(id) {
            // The list row is saved before the re-expand, so the rebuilt list can scroll back to
            // it.
            case R.id.refresh: {
                this.saveListPosition();
                this.loadPlaylistFromFiles();
                Audio56133.soundboardEventName();
                this.getActivityTitleForAnalytics();
                handled = true;
                break;
            }
            case R.id.repeat_mode_off: {
                // Repeat items need a playlist; with none they fall to the superclass.
                handled = false;
                if(this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                handled = false;
                if(this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                handled = false;
                if(this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            }
            case R.id.shuffle_mode_off: {
                // The shuffle items report false, so the superclass receives them.
                handled = false;
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                break;
            }
            case R.id.shuffle_mode_on: {
                handled = false;
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                break;
            }
            case R.id.stop: {
                if(this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                handled = true;
                break;
            }
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            // Prefers the service's now-playing text when it has a current track, skipping the
            // no_track placeholder, and appends the current item's uri when it is a URL. Without
            // that, the playlist's current item is used; if nothing is found, the app name fills
            // the listening_to text.
            case R.id.share: {
                shareText = "";
                if(this.audioService != null && this.audioService.hasCurrentTrack()) {
                    String title = this.audioService.getNowPlayingText();
                    // The text is compared with the no_track string, so a service reporting that
                    // placeholder shares no title.
                    if(title != null && title.length() > 0 && !title.equals(this.getString(R.string.no_track))) {
                        shareText = this.getString(R.string.listening_to, title);
                    }

                    AudioItem currentItem = this.audioService.getCurrentItem();
                    if(currentItem != null && currentItem.isUrl()) {
                        if(shareText.length() > 0) {
                            shareText = shareText + " ";
                        }

                        shareText = shareText + currentItem.uri;
                    }
                } else if(this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    shareText = this.buildNowPlayingText(this.playlist.getCurrentItem());
                }

                if(shareText.length() == 0) {
                    shareText = this.getString(R.string.listening_to, ThemeHelper.getAppName(this, accentColor));
                }

                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                this.startActivity(sendIntent);
                handled = true;
                break;
            }
            default: {
                handled = false;
                break;
            }
        }

        boolean result;
        if(handled) {
            result = true;
        } else {
            result = super.onOptionsItemSelected(item);
        }

        return result;
    }
    /**
     * Joins the title with album, artist and year in brackets, leaving out blank parts. For
     * example, title T, no album, artist R and year Y gives "T (R, Y)". A URL item gets its uri
     * appended; with no title, the uri alone is used.
     */
    private String buildNowPlayingText(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist;
                hasArtist = artist != null && artist.length() > 0;
                boolean hasYear;
                hasYear = year != null && year.length() > 0;
                text = title;
                if (hasAlbum || hasArtist || hasYear) {
                    text = title + " (";
                    if (hasAlbum) {
                        text = text + album;
                        if (hasArtist) {
                            text = text + ", " + artist;
                        }

                        if (hasYear) {
                            text = text + ", " + year;
                        }
                    } else if (hasArtist) {
                        text = text + artist;
                        if (hasYear) {
                            text = text + ", " + year;
                        }
                    } else if (hasYear) {
                        text = text + year;
                    }

                    text = text + ")";
                }

                // Example: "T (R, Y)" for a URL item with uri U becomes "T (R, Y) U".
                if (item.isUrl()) {
                    if (text.length() > 0) {
                        text = text + " ";
                    }

                    text = text + item.uri;
                }
            } else {
                // With no title, and a null or empty uri, the text stays "".
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    text = item.uri;
                }
            }
        }

        // The result always passes through the listening_to format, even when text is empty.
        return this.getString(R.string.listening_to, text);
    }
    /**
     * Checks the submenu item that matches the resolved repeat mode; any mode other than ONE_TRACK
     * or ALL_TRACKS checks repeat_mode_off.
     */
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
        if(repeatMenuItem != null) {
            SubMenu repeatSubMenu = repeatMenuItem.getSubMenu();
            if(repeatSubMenu != null) {
                Playlist.RepeatMode mode = this.resolveRepeatMode();
                int itemId = R.id.repeat_mode_off;
                switch (mode) {
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }

                MenuItem selectedItem = repeatSubMenu.findItem(itemId);
                if(selectedItem != null) {
                    selectedItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Runs each time a managed dialog is shown. Dialog 3, the progress dialog, starts a lookup for
     * gettingTrackItem; dialog 2 fills the info view from the trackInfo fields.
     */
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if(id != 2) {
            if(id == 3) {
                final AudioItem item = this.gettingTrackItem;
                if(item != null) {
                    // Live streams use StreamInfoTask for station stats; other items read tags
                    // from an asset or a remote file.
                    if(item.type.isLiveStream()) {
                        // A uri recorded in lastBadHtml skips the lookup, and only the title is
                        // shown.
                        if(this.isNewHtml(item.uri)) {
                            this.gettingTrackItem = item;
                            StreamInfoTask task = new StreamInfoTask(new StreamInfoTask.RemoteTrackInfoListener() {
                                public final void onInfo(ShoutcastInfo info) {
                                    Audio56133.this.onMetadataLoaded(item, info);
                                }

                                public final void onError(String uri, int reason) {
                                    // Only unreachable and bad-HTML failures suppress later
                                    // lookups for this uri; other failures allow a retry.
                                    if(reason == StreamInfoTask.ERROR_BAD_HTML || reason == StreamInfoTask.ERROR_UNREACHABLE) {
                                        Audio56133.this.lastBadHtml = uri;
                                    }

                                }
                            });
                            this.metadataTask = task;
                            task.execute(new String[]{item.uri});
                        } else {
                            this.onMetadataLoaded(item, ShoutcastInfo.empty());
                        }
                    } else {
                        this.gettingTrackItem = item;
                        // Shared by the asset and remote tasks. It closes the progress dialog,
                        // clears fetch state, fills the fields, with blanks for a null trackInfo,
                        // and opens dialog 2.
                        TrackInfoCallback task = new TrackInfoCallback() {
                            public final void onTrackInfo(TrackInfo trackInfo) {
                                Audio56133.this.removeDialog(3);
                                Audio56133.this.gettingTrackItem = null;
                                Audio56133.this.trackInfoTitle = item.title;
                                if(trackInfo != null) {
                                    Audio56133.this.trackInfoArtist = trackInfo.artist;
                                    Audio56133.this.trackInfoAlbum = trackInfo.album;
                                    Audio56133.this.trackInfoYear = trackInfo.year;
                                } else {
                                    Audio56133.this.trackInfoArtist = "";
                                    Audio56133.this.trackInfoAlbum = "";
                                    Audio56133.this.trackInfoYear = "";
                                }

                                Audio56133.this.trackInfoShoutcast = "";
                                Audio56133.this.trackInfoDescription = item.description;
                                Audio56133.this.trackInfoScrollY = 0;
                                Audio56133.this.showingTrackInfo = true;
                                Audio56133.this.metadataTask = null;
                                Audio56133.this.showDialog(2);
                            }
                        };
                        // Assets live under the playlist's folder, and they are read through a
                        // file descriptor from AssetManager.
                        if(item.isAsset()) {
                            AssetTrackInfoTask assetTask = new AssetTrackInfoTask(task);
                            this.metadataTask = assetTask;

                            try {
                                String path = item.uri;
                                // A non-empty folder prefixes the asset path; for example,
                                // folder "sounds" and uri "a.mp3" open "sounds/a.mp3".
                                if(this.playlist != null && this.playlist.folder != null && false == "".equals(this.playlist.folder)) {
                                    path = this.playlist.folder + "/" + path;
                                }

                                // openFd throws IOException for a missing asset or one stored
                                // compressed in the package.
                                AssetFileDescriptor afd = this.getAssets().openFd(path);
                                assetTask.execute(new AssetFileDescriptor[]{afd});
                            } catch (IOException e) {
                                e.printStackTrace();
                                this.metadataTask = null;
                                this.gettingTrackItem = null;
                                if (handler != null) {
                                    // Posting defers removeDialog(3) and showDialog(2) until
                                    // onPrepareDialog for dialog 3 has returned; the dialog then
                                    // shows only the title and description.
                                    handler.post(new Runnable() {
                                        public final void run() {
                                            Audio56133.this.removeDialog(3);
                                            Audio56133.this.gettingTrackItem = null;
                                            Audio56133.this.metadataTask = null;
                                            Audio56133.this.trackInfoTitle = item.title;
                                            Audio56133.this.trackInfoArtist = "";
                                            Audio56133.this.trackInfoAlbum = "";
                                            Audio56133.this.trackInfoYear = "";
                                            Audio56133.this.trackInfoShoutcast = "";
                                            Audio56133.this.trackInfoDescription = item.description;
                                            Audio56133.this.trackInfoScrollY = 0;
                                            Audio56133.this.showingTrackInfo = true;
                                            Audio56133.this.showDialog(2);
                                        }
                                    });
                                }
                            }
                        } else {
                            // Remote files are read by uri in RemoteTrackInfoTask.
                            RemoteTrackInfoTask remoteTask = new RemoteTrackInfoTask(task);
                            this.metadataTask = remoteTask;
                            remoteTask.execute(new String[]{item.uri});
                        }
                    }
                } else if(this.handler != null) {
                    this.handler.post(new Runnable() {
                        public final void run() {
                            Audio56133.this.removeDialog(3);
                            Toast.makeText(Audio56133.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                        }
                    });
                }
            }
        } else if(this.showingTrackInfo && this.trackInfoView != null) {
            // Dialog 2 fills only while showingTrackInfo is set and the view exists; otherwise it
            // shows as last filled.
            TextView title = (TextView)this.trackInfoView.findViewById(R.id.title_text);
            if(title != null) {
                // A null or empty title shows track_has_no_title.
                title.setText(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0?this.trackInfoTitle:this.getString(R.string.track_has_no_title));
            }

            View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
            View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
            TextView artistText = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
            // Each field's heading, divider and text are shown together or hidden together,
            // depending on whether the value is non-empty.
            if(this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                if(artistHeading != null) {
                    artistHeading.setVisibility(View.VISIBLE);
                }

                if(artistLine != null) {
                    artistLine.setVisibility(View.VISIBLE);
                }

                if(artistText != null) {
                    artistText.setText(this.trackInfoArtist);
                    artistText.setVisibility(View.VISIBLE);
                }
            } else {
                if(artistHeading != null) {
                    artistHeading.setVisibility(View.GONE);
                }

                if(artistLine != null) {
                    artistLine.setVisibility(View.GONE);
                }

                if(artistText != null) {
                    artistText.setVisibility(View.GONE);
                }
            }

            View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
            View albumLine = this.trackInfoView.findViewById(R.id.album_line);
            TextView albumText = (TextView)this.trackInfoView.findViewById(R.id.album_text);
            if(this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                if(albumHeading != null) {
                    albumHeading.setVisibility(View.VISIBLE);
                }

                if(albumLine != null) {
                    albumLine.setVisibility(View.VISIBLE);
                }

                if(albumText != null) {
                    albumText.setText(this.trackInfoAlbum);
                    albumText.setVisibility(View.VISIBLE);
                }
            } else {
                if(albumHeading != null) {
                    albumHeading.setVisibility(View.GONE);
                }

                if(albumLine != null) {
                    albumLine.setVisibility(View.GONE);
                }

                if(albumText != null) {
                    albumText.setVisibility(View.GONE);
                }
            }

            View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
            View yearLine = this.trackInfoView.findViewById(R.id.year_line);
            TextView yearText = (TextView)this.trackInfoView.findViewById(R.id.year_text);
            if(this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                if(yearHeading != null) {
                    yearHeading.setVisibility(View.VISIBLE);
                }

                if(yearLine != null) {
                    yearLine.setVisibility(View.VISIBLE);
                }

                if(yearText != null) {
                    yearText.setText(this.trackInfoYear);
                    yearText.setVisibility(View.VISIBLE);
                }
            } else {
                if(yearHeading != null) {
                    yearHeading.setVisibility(View.GONE);
                }

                if(yearLine != null) {
                    yearLine.setVisibility(View.GONE);
                }

                if(yearText != null) {
                    yearText.setVisibility(View.GONE);
                }
            }

            View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
            View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
            TextView shoutcastText = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
            if(this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                if(shoutcastHeading != null) {
                    shoutcastHeading.setVisibility(View.VISIBLE);
                }

                if(shoutcastLine != null) {
                    shoutcastLine.setVisibility(View.VISIBLE);
                }

                if(shoutcastText != null) {
                    shoutcastText.setText(this.trackInfoShoutcast);
                    shoutcastText.setVisibility(View.VISIBLE);
                }
            } else {
                if(shoutcastHeading != null) {
                    shoutcastHeading.setVisibility(View.GONE);
                }

                if(shoutcastLine != null) {
                    shoutcastLine.setVisibility(View.GONE);
                }

                if(shoutcastText != null) {
                    shoutcastText.setVisibility(View.GONE);
                }
            }

            View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
            View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
            TextView descriptionText = (TextView)this.trackInfoView.findViewById(R.id.description_text);
            if(this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                if(descriptionHeading != null) {
                    descriptionHeading.setVisibility(View.VISIBLE);
                }

                if(descriptionLine != null) {
                    descriptionLine.setVisibility(View.VISIBLE);
                }

                if(descriptionText != null) {
                    descriptionText.setText(this.trackInfoDescription);
                    descriptionText.setVisibility(View.VISIBLE);
                    // Posted so the scroll runs after layout has measured the description;
                    // scrolling earlier is clamped to the shorter content. Scroll is restored only
                    // when a description is present.
                    final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
                    if(scrollView != null) {
                        scrollView.post(new Runnable() {
                            public final void run() {
                                scrollView.scrollTo(0, Audio56133.this.trackInfoScrollY);
                            }
                        });
                    }
                }
            } else {
                if(descriptionHeading != null) {
                    descriptionHeading.setVisibility(View.GONE);
                }

                if(descriptionLine != null) {
                    descriptionLine.setVisibility(View.GONE);
                }

                if(descriptionText != null) {
                    descriptionText.setVisibility(View.GONE);
                }
            }
        }

    }


    /**
     * setCurrentPlaylist runs before startService, so this screen's playlist is already published
     * when the SAVE intent is sent; a null playlist is published as is.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent("com.mivorio.dev378700.app441919.Audio56133.PlaylistManager.action.SAVE", null, this, Audio56133_PlaylistManager.class);
        saveIntent.putExtra("com.mivorio.dev378700.app441919.PlaylistManager.extra.FILENAME", "Audio56133_playlist.json");
        Audio56133_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(saveIntent);
    }
    /**
     * Background pass that reconciles cache records with files on disk and with the player's
     * state, row by row. It returns whether any record changed, and onPostExecute redraws the list
     * on the UI thread.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Must be set before execute; doInBackground reads the playlist and both services through
         * it.
         */
        Audio56133 activity;


        protected final Object doInBackground(Object[] params) {
            boolean isPlaylistSame = false;
            boolean needsActivityRefresh = false;
            // Needs both a playlist and a bound cache service; without either the pass returns
            // false.
            if(this.activity.playlist != null && this.activity.audioCacheService != null) {
                boolean keepDownloads = CachePreferences.isCacheEnabled();
                boolean autoDownload = CachePreferences.isAutoDownloadEnabled();
                AudioItem current;
                if(this.activity.audioService != null) {
                    isPlaylistSame = this.activity.playlist.isSamePlaylist(this.activity.audioService.getPlaylist());
                    // Only the same playlist's current item can match; otherwise AudioItem.empty()
                    // is compared against each row.
                    current = isPlaylistSame?this.activity.audioService.getCurrentItem():AudioItem.empty();
                    int playlistSize = this.activity.playlist.size();

                    for (int position = 0; position < playlistSize; ++position) {
                        // Checked on every row, so cancel(true) stops the pass early; a cancelled
                        // task gets onCancelled instead of onPostExecute.
                        if (this.isCancelled()) {
                            return Boolean.valueOf(needsActivityRefresh);
                        }

                        AudioItem item = this.activity.playlist.getItem(position);
                        if (item != null) {
                            String itemUri = item.uri;
                            boolean isCurrentItem = item.matches(current);
                            if (this.activity.audioCacheService.hasItem(itemUri)) {
                                CacheItem cacheItem = this.activity.audioCacheService.getItem(itemUri);
                                boolean fileExists = false;
                                // A record flagged cached whose file is gone, or with downloads
                                // not kept, loses the flag. For example, with caching turned off
                                // keepDownloads is false, so the flag is cleared even if the file
                                // exists.
                                if (cacheItem.cached) {
                                    fileExists = keepDownloads && this.activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && (new File(this.activity.audioCacheService.getFilePath(cacheItem.fileName))).exists();
                                    if (!fileExists) {
                                        this.activity.audioCacheService.setItemFlag(itemUri, false);
                                        needsActivityRefresh = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    fileExists = keepDownloads && this.activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && (new File(this.activity.audioCacheService.getFilePath(cacheItem.fileName))).exists();
                                    if (fileExists) {
                                        this.activity.audioCacheService.setItemFlag(itemUri, true);
                                    } else {
                                        this.activity.audioCacheService.setItemStatus(itemUri, CacheItem.CacheState.NONE);
                                    }

                                    needsActivityRefresh = true;
                                }

                                CacheItem.CacheState cacheState = cacheItem.state;
                                // With auto-download on, QUEUED records are queued again, except
                                // for live streams and rows that are not downloadable.
                                if (autoDownload && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        this.activity.audioCacheService.queueDownload(item.uri);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) && (!isPlaylistSame || !isCurrentItem)) {
                                    this.activity.audioCacheService.setItemStatus(itemUri, CacheItem.CacheState.STOPPED);
                                    needsActivityRefresh = true;
                                }
                            }

                            // The current row mirrors the player: STREAMING or PLAYING while it
                            // plays, PAUSED while paused.
                            if (isPlaylistSame && isCurrentItem) {
                                if (this.activity.audioService.isPlaying()) {
                                    if (this.activity.audioService.isStreaming()) {
                                        this.activity.audioCacheService.setItemStatus(itemUri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        this.activity.audioCacheService.setItemStatus(itemUri, CacheItem.CacheState.PLAYING);
                                    }

                                    needsActivityRefresh = true;
                                } else if (this.activity.audioService.isPaused()) {
                                    this.activity.audioCacheService.setItemStatus(itemUri, CacheItem.CacheState.PAUSED);
                                    needsActivityRefresh = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a player service only the file checks run; playback states are not
                    // touched.
                    int playlistSize = this.activity.playlist.size();

                    for (int position = 0; position < playlistSize; ++position) {
                        if (this.isCancelled()) {
                            return Boolean.valueOf(needsActivityRefresh);
                        }

                        current = this.activity.playlist.getItem(position);
                        if (current != null) {
                            String uri = current.uri;
                            if (this.activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = this.activity.audioCacheService.getItem(uri);
                                if (cacheItem.cached) {
                                    if (keepDownloads && this.activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && (new File(this.activity.audioCacheService.getFilePath(cacheItem.fileName))).exists()) {
                                        continue;
                                    }

                                    this.activity.audioCacheService.setItemFlag(uri, false);
                                    needsActivityRefresh = true;
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (keepDownloads && this.activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && (new File(this.activity.audioCacheService.getFilePath(cacheItem.fileName))).exists()) {
                                        this.activity.audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        this.activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }

                                    needsActivityRefresh = true;
                                }
                            }
                        }
                    }
                }
            } else if(this.activity.playlist != null) {
                AudioCacheService cacheService = this.activity.audioCacheService;
            }

            return Boolean.valueOf(needsActivityRefresh);
        }
        protected final void onCancelled() {
        }
        /**
         * Redraws only for an uncancelled pass that changed something and while the recycler view
         * still exists.
         */
        protected final void onPostExecute(Object result) {
            boolean needsActivityRefresh = ((Boolean)result).booleanValue();
            if(!this.isCancelled() && needsActivityRefresh && this.activity.recyclerView != null) {
                RecyclerView.Adapter<?> adapter = this.activity.recyclerView.getAdapter();
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }

        }
    }
    /**
     * Clears the fetch state at once, then posts the dialog switch to the handler so the UI work
     * runs on the main thread.
     */
    private void onMetadataLoaded(final AudioItem item, final ShoutcastInfo info) {
        this.metadataTask = null;
        this.gettingTrackItem = null;
        if(this.handler != null) {
            this.handler.post(new Runnable() {
                public final void run() {
                    Audio56133.this.removeDialog(3);
                    // Null or empty info leaves the stats block empty, and the title shows only
                    // the item title.
                    if(info == null || info == ShoutcastInfo.empty()) {
                        Audio56133.this.trackInfoTitle = item.title;
                        Audio56133.this.trackInfoShoutcast = "";
                    } else {
                        String lineSep = System.getProperty("line.separator");
                        // Example: item title "Radio" and song title "Tune" give "Radio", a blank
                        // line, then "Tune"; an empty song title leaves "Radio" alone.
                        Audio56133.this.trackInfoTitle = info.getSongTitle().length() > 0?item.title + lineSep + lineSep + info.getSongTitle():item.title;
                        // A non-zero status reads as online. The block lists current and unique
                        // listeners, peak, maximum and bitrate, one per line.
                        Audio56133.this.trackInfoShoutcast = Audio56133.this.getString(info.status != 0?R.string.metadata_status_online:R.string.metadata_status_offline) +
                                lineSep +
                                Audio56133.this.getString(R.string.metadata_current_listeners, Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners)) +
                                lineSep +
                                Audio56133.this.getString(R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners)) +
                                lineSep +
                                Audio56133.this.getString(R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners)) +
                                lineSep +
                                Audio56133.this.getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate));
                    }

                    Audio56133.this.trackInfoArtist = "";
                    Audio56133.this.trackInfoAlbum = "";
                    Audio56133.this.trackInfoYear = "";
                    Audio56133.this.trackInfoDescription = item.description;
                    Audio56133.this.trackInfoScrollY = 0;
                    Audio56133.this.showingTrackInfo = true;
                    Audio56133.this.showDialog(2);
                    Audio56133.this.isNewHtml(item.uri);
                }
            });
        }
    }
    /**
     * One listener handles both buttons and tells them apart by which; back or a touch outside the
     * dialog triggers the cancel listener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener onResponse, DialogInterface.OnCancelListener onCanceled) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder.setMessage(message);
        builder.setPositiveButton(android.R.string.ok, onResponse);
        builder.setNegativeButton(android.R.string.cancel, onResponse);
        builder.setOnCancelListener(onCanceled);
        Dialog dialog = builder.create();
        dialog.show();
    }
    /**
     * A null uri gives false; otherwise the uri counts as new unless it equals lastBadHtml, so
     * with lastBadHtml null every non-null uri is new.
     */
    private boolean isNewHtml(String uri) {
        return uri != null && !uri.equals(this.lastBadHtml);
    }
    /**
     * Dialog 2 is built around a freshly inflated info view; dialog 3 is an indeterminate progress
     * dialog. Other ids go to the superclass.
     */
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch(id) {
            case 2: {
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
                builder.setCancelable(true);
                builder.setView(this.trackInfoView);
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public final void onClick(DialogInterface dialog, int which) {
                        // Both OK and cancel clear the flag, so a closed dialog is not reopened
                        // after recreation.
                        Audio56133.this.showingTrackInfo = false;
                    }
                });
                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public final void onCancel(DialogInterface dialog) {
                        Audio56133.this.showingTrackInfo = false;
                    }
                });
                Dialog audioTrackInfoDiag = builder.create();
                dialog = audioTrackInfoDiag;
                break;
            }
            case 3: {
                ProgressDialog getInfoDiag = new ProgressDialog(this);
                dialog = getInfoDiag;
                getInfoDiag.setMessage(this.getString(R.string.getting_track_info));
                getInfoDiag.setIndeterminate(true);
                // Cancelling aborts the lookup and removes the dialog; with no task running, the
                // dialog just closes.
                getInfoDiag.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public final void onCancel(DialogInterface dialog) {
                        if(Audio56133.this.metadataTask != null) {
                            Audio56133.this.metadataTask.cancel(true);
                            Audio56133.this.metadataTask = null;
                            Audio56133.this.gettingTrackItem = null;
                            Audio56133.this.removeDialog(3);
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
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadBanner(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
    }
    /**
     * Stops playback unless the screen is going through a configuration change, cancels any track
     * lookup, and drops the service reference before the superclass runs.
     */
    public void onDestroy() {
        if(this.audioService != null && !this.configChanging && this.audioService.isPlaying()) {
            this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
        }

        if(this.metadataTask != null) {
            this.metadataTask.cancel(true);
            this.metadataTask = null;
        }

        this.gettingTrackItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    /**
     * Code 50 comes back from the write-settings screen. If access is now granted and a request is
     * pending, the chain resumes with the storage check; otherwise the pending request is dropped.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if(requestCode == 50) {
            if(canWriteSettings()) {
                if (permissionRequestCode != -1 && permissionRequestIndex != -1) {
                    requestRingtonePermission(permissionRequestCode, permissionRequestIndex);
                }
            } else {
                permissionRequestCode = -1;
                permissionRequestIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }
    /**
     * Codes 1, 2 and 3 map to TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM, using the index
     * recorded when the request was made. An empty grantResults means an interrupted request, and
     * nothing is set.
     */
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch(requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsRingtone(this.permissionRequestIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsRingtone(this.permissionRequestIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsRingtone(this.permissionRequestIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }

        // Cleared after every result, including codes passed to the superclass.
        permissionRequestCode = -1;
        permissionRequestIndex = -1;
    }
    public void onBackPressed() {
        super.onBackPressed();
    }
    /**
     * Expands the refresh item's action view when it exists; otherwise it records the request for
     * onCreateOptionsMenu to replay.
     */
    private void showRefreshAction() {
        if(this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            this.startProgressWhenReady = true;
        }

    }
    /**
     * Also cancels a deferred request, so a later menu build does not show stale progress.
     */
    private void hideRefreshAction() {
        if(this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }

        this.startProgressWhenReady = false;
    }
    /**
     * For expandable lists, acts on the manager's stored status: EXPANDED re-expands from the
     * resource files, and SAVED reloads the saved JSON if it is at most 24 hours old. Any other
     * status starts nothing.
     */
    protected void onRestart() {
        super.onRestart();
        if(this.playlistExpandable) {
            AdHelper.reset();
            PlaylistStatus status = Audio56133_PlaylistManager.readStoredStatus(this);
            if(status == PlaylistStatus.EXPANDED) {
                this.loadPlaylistFromFiles();
            } else if(status == PlaylistStatus.SAVED) {
                this.loadPlaylistWithMaxAge(86400000);
            }
        }

    }
}
