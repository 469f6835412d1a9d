/*
 * Runs a soundboard screen that lists audio tracks in a RecyclerView, plays them through a bound
 * AudioService and offers per-track actions: set as ringtone, notification or alarm sound, share,
 * download, cache handling and track info. The playlist is either built at once from resource
 * arrays or, when expandable, loaded and expanded by Audio56132_PlaylistManager, which this
 * activity drives with LOAD, EXPAND and SAVE intents and answers through local broadcasts caught
 * by PlaylistManagerReceiver. onStart binds the audio service and registers the receivers, and
 * onStop undoes both. Setting a system sound passes through a write-settings check and a
 * storage-permission request, with the request code and row position held in two fields until a
 * callback resumes the action. Track info is fetched in the background behind a progress dialog
 * and then shown in a second managed dialog whose fields survive recreation through the saved
 * instance state.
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

@SuppressWarnings("deprecation")
public class Audio56132 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Ids of the two managed dialogs. DIALOG_TRACK_INFO_PROGRESS is shown first and
     * onPrepareDialog starts the metadata fetch for it. On success the callbacks remove it and
     * show DIALOG_TRACK_INFO with the fields filled.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_TRACK_INFO_PROGRESS = 3;
    /**
     * Request code for the system write-settings screen. onActivityResult matches this value to
     * resume a pending ringtone, notification or alarm request once the grant is in place.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    /**
     * Preferences file that holds the REPEAT_MODE key, written by setRepeatMode and read back by
     * readSavedRepeatMode.
     */
    private static final String PREFERENCES_NAME = "com.mivorio.dev378700.app441919.SoundBoardActivity";
    /**
     * File name passed with every LOAD, EXPAND and SAVE intent sent to Audio56132_PlaylistManager,
     * and to the reload intent attached to download-and-play requests.
     */
    private static final String PLAYLIST_FILENAME = "Audio56132_playlist.json";
    /**
     * Id given to every playlist this activity builds, both the one built straight from resource
     * arrays and the unexpanded one handed to the manager before expansion.
     */
    private static final String PLAYLIST_ID = "Audio56132/playlist_9";
    /**
     * 24 × 60 × 60 × 1000 = 86,400,000 ms. Passed as the largest age a saved playlist may have
     * when onCreate and onRestart ask the manager to load it.
     */
    private static final long MILLISECONDS_IN_DAY = 86400000L;

    private static boolean firstLaunch = true;

    /**
     * Static, so one checker is shared by every instance of the activity. isParentReachable asks
     * it about the "material" parent.
     */
    private static MivorioActivity.ParentChecker parentReachability
            = new MivorioActivity.ParentChecker();

    /**
     * Accent colour index, where -1 means not resolved yet. onCreate fills it from ThemeHelper
     * before the share fallbacks pass it to getAppName.
     */
    int themeColorIndex = -1;
    /**
     * Pending system-sound request: the code (1 ringtone, 2 notification, 3 alarm) and the row
     * position wait here while an explanation dialog, the settings screen or the permission prompt
     * is open. A value of -1 in either field means nothing is pending.
     */
    private int permissionRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * Last status or error text put into the title view. It is saved in onSaveInstanceState so
     * onCreate can show it again after recreation.
     */
    private String statusText;

    /**
     * Set in onServiceConnected and cleared only in onDestroy, so it can still point at the
     * service after onStop has unbound. Its uses check it for null first, directly or through
     * isPlayingThisPlaylist.
     */
    private AudioService audioService;
    /**
     * Cache service taken from cacheConnection. When it is null, the download and delete actions
     * start AudioCacheService with an intent instead of calling it directly.
     */
    private AudioCacheService cacheService;
    /**
     * onStart creates these receivers and registers them with the local broadcast manager, and
     * onStop unregisters and nulls them. The null checks in onStart keep each one registered at
     * most once.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Background reconciliation of cache records with the playlist. onStop cancels it and drops
     * the reference.
     */
    private CacheSyncTask cacheSyncTask;
    private boolean cacheServiceBound;
    private TextView trackTitleView;
    private TextView currentTimeView;

    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;
    /**
     * True when the track resource arrays need expansion through the playlist manager. It decides
     * whether onRestart reloads or re-expands and whether onStop saves.
     */
    private boolean playlistExpandable;
    /**
     * Asks for track 0 to be played once both the service and the playlist are available. It is
     * set only on a fresh start that did not come from a notification, and it is cleared after the
     * first attempt.
     */
    private boolean autoPlayOnStart;
    /**
     * Set by onRetainCustomNonConfigurationInstance during a configuration-change teardown and
     * reset in onPause. While it is true, onDestroy and onUserLeaveHint leave playback running.
     */
    private boolean retainedForConfigChange;

    /**
     * Whether the options menu keeps its refresh item. onCreate sets it from the playlist's
     * expandability, and the value is saved across recreation.
     */
    private boolean refreshActionNeeded;
    private PlaylistLoadTask playlistTask;
    /**
     * The playlist shown in the list. Manager broadcasts replace it, and audioConnection may swap
     * it for the service's own instance when both describe the same playlist.
     */
    private Playlist playlist;
    /**
     * Records a refresh-progress request made before the options menu existed. onCreateOptionsMenu
     * starts the progress when it finds this flag true.
     */
    private boolean progressWhenActionReady;
    /**
     * Refresh item captured in onCreateOptionsMenu. It is null until the menu is built, or when
     * the menu had its refresh item removed.
     */
    private MenuItem refreshMenuItem;

    /**
     * One toast reused by setRepeatMode, so repeated taps replace the text instead of queuing a
     * new toast for each tap.
     */
    private Toast toast = null;
    private int titleTextColor = 0xDFFFFFFF;
    private int subtitleTextColor = 0xDFFFFFFF;
    /**
     * serviceBound marks a live connection. serviceBindRequested stops onStart from binding again
     * while a bind is still in flight, and playTrackAt binds only when no connection is live. Both
     * are reset in onStop after unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;

    /**
     * Local broadcast manager, obtained in onCreate, through which all three receivers are
     * registered and unregistered.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * True while the track info dialog is open or due to be rebuilt. It is saved across
     * recreation, and the dialog's OK and cancel handlers clear it.
     */
    boolean showingTrackInfo;

    /**
     * Gate which context-menu entries are added and whether a chosen entry is acted on.
     * shareActionEnabled instead controls the share item in the options menu.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;

    /**
     * Replaced in every onStart from PodcastPreferences.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Flipped on each blinker tick, so successive runs alternate currentTimeView between visible
     * and invisible.
     */
    private boolean blinkVisible = false;
    private final BlinkHelper blinker = new BlinkHelper(new Runnable() {

        @Override
        public void run() {
            // Ticks before the time label has been looked up change nothing, and they do not flip
            // blinkVisible either.
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    private SeekBar seekBar;
    private int toolbarColor;

    /**
     * Contents of the track info dialog. The metadata callbacks fill them, onSaveInstanceState
     * stores them and onCreate restores them, so the dialog can be rebuilt after a rotation
     * without fetching again.
     */
    int trackScrollY;
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    /**
     * Track whose info is being fetched. It is non-null while the progress dialog is pending and
     * is saved under GettingTrackInfo, so a recreated activity prepares the progress dialog and
     * fetches again.
     */
    AudioItem pendingTrackItem;
    /**
     * Running metadata fetch. It is cancelled when the progress dialog is cancelled or the
     * activity is destroyed.
     */
    TrackInfoTask metadataTask;
    /**
     * Volatile, so a value written on one thread is seen by others. onPrepareDialog skips the
     * remote stream lookup when the track uri equals this value.
     */
    volatile String lastBadHtml;
    /**
     * Content view of the track info dialog. onCreateDialog inflates it, and onPrepareDialog and
     * onSaveInstanceState look up its child views.
     */
    private View trackInfoView;

    /**
     * Built with the no-argument constructor, so it posts to the looper of the thread that creates
     * the activity, which is the main thread.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation recorded in onCreate. onPause compares it with the current rotation to tell
     * a rotation from the user leaving the screen.
     */
    private int initialRotation = -1;
    /**
     * Row to play from the launching intent's AutoPlayTrack extra, where -1 means none. It is
     * cleared as soon as an auto-play decision has been made.
     */
    private int autoPlayTrack = -1;

    // Updates the seek bar and elapsed time once per second while playing
    private Runnable seekBarUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // A position of -1 still goes to the bar, but the label shows 0:00 instead of
                    // formatting -1.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    // Reposts itself a second later only while the service is playing, so the loop
                    // stops by itself after a pause or stop.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(seekBarUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Builds share text for an item: the title, then whichever of album, artist and year are
     * present, comma separated in parentheses, then the uri for URL items, all fed into the
     * listening_to string. For example, title Song, empty album, artist Band and year 1999 give
     * "Song (Band, 1999)". With an empty title the uri alone is used, and with a null item or
     * neither title nor uri the argument is empty.
     */
    private String buildListeningText(AudioItem item) {
        String trackTitle = "";

        if (item != null) {
            final String title = item.title;

            if ((title != null) && (title.length() > 0)) {
                final String album = item.album;
                final String artist = item.artist;
                final String year = item.year;
                final boolean hasAlbum = (album != null) && (album.length() > 0);
                final boolean hasArtist = (artist != null) && (artist.length() > 0);
                final boolean hasYear = (year != null) && (year.length() > 0);
                final boolean hasInfo = hasAlbum || hasArtist || hasYear;
                String infoText = title;

                // The parentheses appear only when at least one of album, artist or year is
                // non-empty, so a bare title gains no empty "()".
                if (hasInfo) {
                    infoText += " (";

                    if (hasAlbum) {
                        infoText += album;

                        if (hasArtist) {
                            infoText += ", " + artist;
                        }
                        if (hasYear) {
                            infoText += ", " + year;
                        }
                    } else if (hasArtist) {
                        infoText += artist;
                        if (hasYear) {
                            infoText += ", " + year;
                        }
                    } else if (hasYear) {
                        infoText += year;
                    }
                    infoText += ")";
                }

                // URL items also carry their uri after a space, so the shared text contains the
                // stream address as well as the description.
                if (item.isUrl()) {
                    if (infoText.length() > 0) {
                        infoText += " ";
                    }
                    infoText += item.uri;
                }
                trackTitle = infoText;
            } else {
                if ((item.uri != null) && (item.uri.length() > 0)) {
                    trackTitle = item.uri;
                }
            }
        }

        // Every path ends here, so even an item with neither title nor uri yields the listening_to
        // resource with an empty argument.
        return getString(R.string.listening_to, trackTitle);
    }

    /**
     * Second stage of setting a system sound, where requestCode 1, 2 or 3 picks ringtone,
     * notification or alarm. Without WRITE_EXTERNAL_STORAGE it records the request and either
     * shows an explanation or asks straight away, leaving onRequestPermissionsResult to finish
     * with pendingTrackIndex. With the permission granted it calls startSetRingtone at once and
     * clears the pending fields.
     */
    private void setSoundWithStoragePermission(int requestCode, int position) {
        // Stored before the check so that the dialog's OK button and the later permission callback
        // read the same code and position.
        permissionRequestCode = requestCode;
        pendingTrackIndex = position;
        if (ContextCompat.checkSelfPermission(Audio56132.this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            // The platform returns true here after an earlier denial, so the user sees the
            // explanation before being prompted a second time.
            if (ActivityCompat.shouldShowRequestPermissionRationale(Audio56132.this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                showActionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                switch (id) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // permissionRequestCode is read when OK is pressed rather
                                        // than captured, so it is the code recorded at the top of
                                        // this call.
                                        ActivityCompat.requestPermissions(Audio56132.this,
                                                new String[]{
                                                        Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                permissionRequestCode);
                                        break;
                                    // Cancel falls through to the default branch, so the pending
                                    // request is dropped exactly as for any other button.
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        // user clicked Cancel
                                    default:
                                        permissionRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            // Back or an outside tap cancels without a button id, so the pending
                            // request is cleared here as well.
                            public void onCancel(DialogInterface dialog) {
                                permissionRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(Audio56132.this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
            // Leaves the pending fields set on purpose. onRequestPermissionsResult consumes and
            // resets them once the user answers.
            return;
        }

        int type;

        // Codes outside 1 to 3 select nothing here, but the pending fields are still cleared
        // below.
        switch (requestCode) {
            case 1:
                type = RingtoneManager.TYPE_RINGTONE;
                startSetRingtone(position, type);
                break;
            case 2:
                type = RingtoneManager.TYPE_NOTIFICATION;
                startSetRingtone(position, type);
                break;
            case 3:
                type = RingtoneManager.TYPE_ALARM;
                startSetRingtone(position, type);
                break;
        }
        permissionRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Takes the service from its binder and reconciles playlists. An empty service receives the
     * activity's playlist. A service already holding the same playlist keeps its own instance, and
     * the activity and adapter switch to it so both show one current index and state. A different
     * non-empty service playlist is left untouched. Pending auto-play then runs, with an explicit
     * autoPlayTrack taking priority over starting at track 0.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder localBinder) {

            ServiceBinder binder = (ServiceBinder) localBinder;

            audioService = (AudioService) binder.serviceReference.get();
            serviceBound = true;

            // Without a built playlist nothing is reconciled or auto-played here.
            // refreshPlaylistView performs the same auto-play step once the playlist arrives.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    // The service has no playlist on it
                    // Assign the activity's playlist to the service
                    audioService.setPlaylist(playlist);
                    // Player type 1 and auto-play off are set each time the activity hands the
                    // service a playlist, the same pair used in playTrackAt and the pause and stop
                    // actions.
                    audioService.playerType = 1;
                    audioService.setAutoPlay(false);
                } else {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        // Playlists are equivalent, keep the service's playlist
                        playlist = servicePlaylist;
                        audioService.playerType = 1;
                        audioService.setAutoPlay(false);

                        final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }

                // autoPlayOnStart is cleared even when the explicit track was played, so track 0
                // is not started on top of it later.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayOnStart = false;
                } else if (autoPlayOnStart) {
                    playTrackAt(0);
                    autoPlayOnStart = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder localBinder) {

            // The binder's service reference is cast to the cache service. The cache is then
            // pointed at audio_cache.dat before mergeAndDelete is called with
            // Audio56132_cache.dat.
            cacheService = (AudioCacheService) ((ServiceBinder) localBinder).serviceReference.get();
            cacheServiceBound = true;

            cacheService.selectFile("audio_cache.dat");
            cacheService.mergeAndDelete("Audio56132_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the flags and playlistTask are cleared here. cacheService keeps its last value.
            cacheServiceBound = false;
            playlistTask = null;
        }
    };

    /**
     * Shows refresh progress by expanding the refresh item's action view. Before the menu exists
     * it only sets progressWhenActionReady, and onCreateOptionsMenu calls this method again once
     * the item is captured.
     */
    private void startRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            progressWhenActionReady = false;
        } else {
            progressWhenActionReady = true;
        }
    }

    /**
     * Collapses the action view when the item exists and always clears the deferred flag, so a
     * stop that arrives before the menu is built also cancels a pending start.
     */
    private void stopRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressWhenActionReady = false;
    }

    /**
     * Handles playlist-manager broadcasts. PLAYLIST_LOADED and PLAYLIST_EXPANDED install the
     * manager's current playlist, keep the activity's repeat and shuffle modes, push it to the
     * service and redraw the list, and only the loaded case saves it again. PLAYLIST_NOT_LOADED
     * falls back to expanding from resources. ERROR with status ERROR_EXPANDING stops the refresh
     * progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev378700.app441919.Audio56132.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean needToRestartService = false;

                // Decided before the playlist is replaced, because the test compares the service's
                // playlist with the old activity playlist. A service with no playlist also
                // qualifies.
                if (audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist))) {
                    needToRestartService = true;
                }
                // Read before the new playlist is assigned, because getRepeatMode may fall back to
                // this.playlist. The values are then copied onto the incoming playlist.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist newPlaylist = Audio56132_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Runs before the list is redrawn, so the new playlist already carries the
                    // service's current index and playback state when rows are bound.
                    syncPlaylistWithService(playlist);

                    refreshPlaylistView();

                    // The loaded copy is written back through the manager using the same file
                    // name.
                    savePlaylist();

                    if (needToRestartService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 1;
                    }
                }
            } else if ("com.mivorio.dev378700.app441919.Audio56132.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // With no saved playlist to use, an expansion starts. expandPlaylist also turns on
                // the refresh progress that the EXPANDED and ERROR branches turn off.
                expandPlaylist();
            } else if ("com.mivorio.dev378700.app441919.Audio56132.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean needToRestartService = false;

                if (audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist))) {
                    needToRestartService = true;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist newPlaylist = Audio56132_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncPlaylistWithService(playlist);

                    refreshPlaylistView();

                    // No save here: the EXPAND intent already asked the manager to save after
                    // expanding through SAVE_AFTER_EXPANDING.
                    if (needToRestartService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 1;
                    }
                }
                stopRefreshProgress();
            } else if (!"com.mivorio.dev378700.app441919.Audio56132.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev378700.app441919.Audio56132.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.mivorio.dev378700.app441919.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // Enum.valueOf throws IllegalArgumentException for a status name that is not a
                    // PlaylistStatus constant. Only ERROR_EXPANDING leads to any action.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);

                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            stopRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Gives newPlaylist to the service while keeping what the service is playing. When the
     * service's playlist has the same identity but different contents, the current index is
     * rebuilt by finding the service's current item in newPlaylist. A service playlist with
     * another identity ends the method without replacing it. Callers pass the playlist field
     * itself, so the matches test and the index lookups work on the same object.
     */
    private void syncPlaylistWithService(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.ensureInitialized();
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // Example: the service's index 2 holds an item other than the one it is
                    // playing, or the index is -1. The playing item is then searched in
                    // newPlaylist, by item first and then by uri. If it is found at 5 the index
                    // becomes 5. If it is found by neither search, -1 fails isValidIndex and the
                    // index is left as it was.
                    int editingPosition = servicePlaylist.getCurrentIndex();

                    if (editingPosition == -1
                            || !AudioItem.areSame(servicePlaylist.getItem(editingPosition), audioService.getCurrentItem())) {
                        AudioItem editingItem = audioService.getCurrentItem();
                        if (editingItem != null) {
                            editingPosition = newPlaylist.indexOf(editingItem);
                            if (editingPosition == -1) {
                                editingPosition = newPlaylist.indexOfUri(editingItem.uri);
                            }
                        } else {
                            editingPosition = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(editingPosition)) {
                        newPlaylist.setCurrentIndex(editingPosition);
                    }
                }
                // Copied whenever the service has a playlist, matching or not, so the rows reflect
                // the service's play or pause state.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            // Also reached when the service has no playlist, which makes newPlaylist its first
            // playlist.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 1;
        }
    }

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
     * Checks in order before handing off to SetRingtoneService: external storage is mounted, a
     * playlist exists, an item is at position, the item is not a live stream, and a ringtone
     * request needs telephony. Each failure shows a long toast naming the problem. On success the
     * service is started with the item, the playlist folder and the RingtoneManager type.
     */
    private void startSetRingtone(int position, int type) {
        if (isExternalStorageMounted()) {
            Playlist p = this.playlist;
            AudioItem item;

            if (p != null) {
                if (p.isValidIndex(position)) {
                    item = p.getItem(position);
                } else {
                    item = null;
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    // Only the ringtone type is refused without telephony. Notification and alarm
                    // sounds still go ahead on devices without a phone radio.
                    if (!hasTelephony() && (type == RingtoneManager.TYPE_RINGTONE)) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev378700.app441919.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.mivorio.dev378700.app441919.SetRingtoneService.AUDIO_FOLDER", p.folder);
                    intent.putExtra("com.mivorio.dev378700.app441919.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Turns the three RingtoneManager types into label strings for the toasts. Any other value
     * throws IllegalArgumentException, so callers must pass only these types.
     */
    private String getRingtoneTypeName(int type) {
        int stringId;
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
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(stringId);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                // Resumes only while both pending fields survive. The storage-permission stage
                // still follows, because writing settings and writing storage are separate grants.
                if (permissionRequestCode != -1 && pendingTrackIndex != -1) {
                    setSoundWithStoragePermission(permissionRequestCode, pendingTrackIndex);
                }
            } else {
                // Cancelled, nullify the permission request data
                permissionRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Sets an unexpanded playlist built from the expander (id, manual origin, current repeat and
     * shuffle modes, owner class) as the manager's current playlist. It then sends the resource
     * array ids for files, titles, descriptions and types, with a request to save after expanding.
     * The refresh progress starts last and PlaylistManagerReceiver stops it.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev378700.app441919.Audio56132.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio56132_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

        expander.id = PLAYLIST_ID;
        expander.origin = Playlist.Origin.MANUAL;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClass = getClass().getName();

        // Set before startService, so the playlist's metadata is already in place when the EXPAND
        // intent is handled.
        Audio56132_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.mivorio.dev378700.app441919.PlaylistManager.extra.FILES_RES_ID", R.array.Audio56132_track_files);
        intent.putExtra("com.mivorio.dev378700.app441919.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio56132_track_titles);
        intent.putExtra("com.mivorio.dev378700.app441919.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio56132_track_descriptions);
        intent.putExtra("com.mivorio.dev378700.app441919.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio56132_track_types);
        intent.putExtra("com.mivorio.dev378700.app441919.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.mivorio.dev378700.app441919.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        startRefreshProgress();
    }

    /**
     * True only when a service is connected and holds a playlist with the same identity. The
     * service receiver and the prev and next buttons use it to decide whether to talk to the
     * service or act locally.
     */
    private boolean isPlayingThisPlaylist() {
        final boolean playing;

        if (audioService == null || playlist == null) {
            playing = false;
        } else {
            playing = playlist.isSamePlaylist(audioService.getPlaylist());
        }
        return playing;
    }

    private static boolean isExternalStorageMounted() {
        final String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * A missing TelephonyManager counts as having telephony. Only a device that reports
     * PHONE_TYPE_NONE loses the ringtone option.
     */
    private boolean hasTelephony() {
        TelephonyManager telephony = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return (telephony == null) ? true : telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Records the request, explains why it is needed and, on OK, opens the system write-settings
     * screen for this package. The outcome returns to onActivityResult under
     * REQUEST_WRITE_SETTINGS. Cancel, any other button or a dismissal clears the pending request.
     */
    private void requestWriteSettings(int requestCode, int position) {
        permissionRequestCode = requestCode;
        pendingTrackIndex = position;
        showActionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        switch (id) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Open the system screen that grants the write settings permission
                                Intent settingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package: URI opens the grant screen for this app directly
                                // rather than the list of all apps.
                                settingsIntent.setData(Uri.parse("package:com.mivorio.dev378700.app441919"));
                                startActivityForResult(settingsIntent, REQUEST_WRITE_SETTINGS);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                permissionRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * Before API 23 (M), the WRITE_SETTINGS grant comes from the manifest alone, so it is treated
     * as held.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            // Older versions use normal permissions
            return true;
        }
    }

    /**
     * Plays the tapped track.
     */
    @Override
    public void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1) for a row that is being
        // removed, are ignored.
        if (position < 0) {
            return;
        }
        playTrackAt(position);
        buildPlayEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds the long-press menu for one row. The header is the item title, or a generic title for
     * a null item. Each entry's group id names the action (1 ringtone, 2 notification, 3 alarm, 4
     * share) and its item id carries the row position, which onContextItemSelected decodes.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu contextMenu, int position) {
        if ((playlist == null) || !playlist.isValidIndex(position)) {
            return;
        }
        AudioItem item = playlist.getItem(position);

        if (item != null) {
            contextMenu.setHeaderTitle(item.title);
        } else {
            contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // The ringtone entry is offered only where telephony is present, the same test
        // startSetRingtone applies.
        if (ringtoneMenuEnabled && hasTelephony()) {
            contextMenu.add(1, position, 0,
                    R.string.audio_context_menu_ringtone);
        }
        if (notificationMenuEnabled) {
            contextMenu.add(2, position, 0,
                    R.string.audio_context_menu_notification_sound);
        }
        if (alarmMenuEnabled) {
            contextMenu.add(3, position, 0,
                    R.string.audio_context_menu_alarm_sound);
        }
        if (shareMenuEnabled) {
            contextMenu.add(4, position, 0,
                    R.string.audio_context_menu_share);
        }
    }

    // Menu actions
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the row position, because onCreateItemContextMenu passes position as the
        // id. -1 is handed to the superclass.
        int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }

        // Group ids pick the action. Ids without a case here go to the superclass.
        int groupId = item.getGroupId();
        switch (groupId) {
            // System sounds check canWriteSettings first. Without the grant, requestWriteSettings
            // records the same code and position and resumes through onActivityResult.
            case 1: // ringtone
                if (ringtoneMenuEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithStoragePermission(1, position);
                    } else {
                        requestWriteSettings(1, position);
                    }
                }
                break;
            case 2: // notification sound
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithStoragePermission(2, position);
                    } else {
                        requestWriteSettings(2, position);
                    }
                }
                break;
            case 3: // alarm sound
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithStoragePermission(3, position);
                    } else {
                        requestWriteSettings(3, position);
                    }
                }
                break;
            case 4: // share
                if (shareMenuEnabled) {
                    Intent sendIntent = null;

                    if (playlist != null) {
                        AudioItem sendToItem = playlist.getItem(position);
                        if (sendToItem != null) {
                            String link = buildListeningText(sendToItem);

                            // Fallback share text that names the app when the item produced an
                            // empty string.
                            if (link.length() == 0) {
                                link = getString(R.string.listening_to,
                                        ThemeHelper.getAppName(this, themeColorIndex));
                            }
                            sendIntent = new Intent(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, link);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                    if (sendIntent != null) {
                        startActivity(sendIntent);
                    }
                }
                break;
            case 6: // track info
                if (playlist != null) {
                    AudioItem infoItem = playlist.getItem(position);
                    if (infoItem != null) {
                        // Only records the item and shows the progress dialog. onPrepareDialog for
                        // that dialog starts the actual fetch.
                        pendingTrackItem = infoItem;
                        showDialog(DIALOG_TRACK_INFO_PROGRESS);
                    }
                }
                break;
            case 11: // download and play
                if (playlist != null) {
                    AudioItem downloadItem = playlist.getItem(position);
                    if (downloadItem != null && downloadItem.isDownloadable() && !downloadItem.type.isLiveStream()) {
                        // Two separate codes from IdGenerator keep the play and reload
                        // PendingIntents distinct, since intents that differ only in extras would
                        // otherwise resolve to one shared PendingIntent.
                        final int requestCode = IdGenerator.next();
                        final Playlist p = playlist;
                        final String title = downloadItem.title;
                        // Play request handed to the cache service as the autoplay action for this
                        // download. It carries the track index, player type, playlist id, manager
                        // prefix, title when present, and a PendingIntent that reloads the saved
                        // playlist file.
                        final Intent playIntent = new Intent("com.mivorio.dev378700.app441919.audio.action.PLAY", null,
                                this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev378700.app441919.extra.TRACK_INDEX", position);
                        playIntent.putExtra("com.mivorio.dev378700.app441919.extra.PLAYER_TYPE", 1);

                        if (p != null) {
                            playIntent.putExtra("com.mivorio.dev378700.app441919.extra.PLAYLIST_ID", p.id);
                        }

                        playIntent.putExtra("com.mivorio.dev378700.app441919.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio56132_PlaylistManager.getPrefix());

                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev378700.app441919.extra.TITLE", title);
                        }
                        final Intent loadIntent = Audio56132_PlaylistManager.buildLoadIntent(this, PLAYLIST_FILENAME);
                        playIntent.putExtra("com.mivorio.dev378700.app441919.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                        final PendingIntent playPendingIntent = PendingIntent.getService(
                                this, requestCode, playIntent, 0);
                        if (playPendingIntent != null) {
                            // Uses the connected cache service when there is one. Otherwise it
                            // starts AudioCacheService with a DOWNLOAD intent carrying the same
                            // uri and autoplay request.
                            if (cacheService != null) {
                                cacheService.startDownload(downloadItem.uri, false, true,
                                        playPendingIntent);
                            } else {
                                Intent startIntent = new Intent(
                                        "com.mivorio.dev378700.app441919.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);

                                startIntent.putExtra("com.mivorio.dev378700.app441919.extra.FROM_URI", downloadItem.uri);
                                startIntent.putExtra("com.mivorio.dev378700.app441919.extra.AUTOPLAY", true);
                                startIntent.putExtra("com.mivorio.dev378700.app441919.extra.AUTOPLAY_INTENT",
                                        playPendingIntent);
                                startService(startIntent);
                            }
                            buildPlayEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            case 12: // download
                if (playlist != null) {
                    AudioItem downloadItem = playlist.getItem(position);
                    // Only downloadable items that are not live streams are fetched; other rows
                    // are ignored without a message.
                    if (downloadItem != null && downloadItem.isDownloadable() && !downloadItem.type.isLiveStream()) {
                        if (cacheService == null) {
                            Intent startIntent = new Intent(
                                    "com.mivorio.dev378700.app441919.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);

                            startIntent.putExtra("com.mivorio.dev378700.app441919.extra.FROM_URI", downloadItem.uri);
                            startIntent.putExtra("com.mivorio.dev378700.app441919.extra.AUTOPLAY", false);
                            startService(startIntent);
                        } else {
                            cacheService.queueDownload(downloadItem.uri);
                        }
                    }
                }
                break;
            case 13: // cancel download
                // Cancelling needs the connected cache service. Without it this choice does
                // nothing.
                if (playlist != null && cacheService != null) {
                    AudioItem downloadItem = playlist.getItem(position);
                    if (downloadItem != null) {
                        cacheService.cancelDownload(downloadItem.uri);
                    }
                }
                break;
            case 14:
            case 15: // play
                playTrackAt(position);
                buildPlayEventName();
                getActivityTitleForAnalytics();
                break;
            case 16: // pause
                // Pause and stop act only on the row that is the current index of the playlist the
                // service is playing. Long-pressing any other row changes nothing.
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.playerType = 1;
                    audioService.setAutoPlay(false);

                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;
            case 17: // stop
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.playerType = 1;
                    audioService.setAutoPlay(false);

                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            case 18: // reset position
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    // When the row is the service's current track, the player position is reset
                    // and its stored cache progress set to 0. For any other row only the cache
                    // progress is reset, and only with a connected cache service. Either change
                    // redraws every row.
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.playerType = 1;
                        audioService.setAutoPlay(false);
                        audioService.resetPosition();
                        if (cacheService != null) {
                            cacheService.setItemProgress(playlist.getUri(position), 0);
                        }
                        changed = true;
                    } else if (cacheService != null) {
                        cacheService.setItemProgress(playlist.getUri(position), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case 19: // delete cached file
                if (playlist != null) {
                    AudioItem cachedItem = playlist.getItem(position);
                    if (cachedItem != null) {
                        // Deleting a cached file goes through the service method when connected,
                        // otherwise through a DELETE intent carrying the uri.
                        if (cacheService == null) {
                            Intent startIntent = new Intent(
                                    "com.mivorio.dev378700.app441919.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);

                            startIntent.putExtra("com.mivorio.dev378700.app441919.extra.FROM_URI", cachedItem.uri);
                            startService(startIntent);
                        } else {
                            cacheService.deleteCache(cachedItem.uri);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }

        // Every handled group reaches this line even when its guards skipped the action, so the
        // superclass is not consulted for them.
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        return parentReachability.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Soundboard";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio56132_activity_title);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() { return false; }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Order matters here. Views and the layout manager exist before any playlist is shown, saved
     * state is restored before deciding how to load, and the launch intent sets auto-play only on
     * a fresh start. Expandable playlists arrive later through manager broadcasts, while others
     * are built at once from the resource arrays and shown immediately.
     */
    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio56132_activity_title);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // themeColorIndex starts at -1 in every new instance, so the accent colour is resolved on
        // each creation.
        if (themeColorIndex == -1) {
            themeColorIndex = ThemeHelper.getAccentColor(this);
        }

        // The local copy also becomes true when a track info fetch was in progress, while the
        // field keeps only the saved dialog flag. Both feed the load decision below.
        boolean showingTrackInfo = false;
        if (state != null) {
            this.showingTrackInfo = showingTrackInfo = state
                    .getBoolean("ShowingTrackInfo");
            lastBadHtml = state.getString("LastBad7Html");
            pendingTrackItem = (AudioItem) state.getParcelable("GettingTrackInfo");

            if (pendingTrackItem != null) {
                showingTrackInfo = true;
            }
            trackTitle = state.getString("TrackInfoTitle");
            trackAlbum = state.getString("TrackInfoAlbum");
            trackArtist = state.getString("TrackInfoArtist");
            trackYear = state.getString("TrackInfoYear");
            trackShoutcast = state.getString("TrackInfoShoutcast");
            trackDescription = state.getString("TrackInfoDescription");
            trackScrollY = state.getInt("TrackInfoScrollY", 0);
            statusText = state.getString("StatusText");
            if (statusText != null) {
                // Restored status text is put back into the title view at once, before any service
                // event can replace it.
                showStatusText(statusText);
            }
            progressWhenActionReady = state.getBoolean("StartProgressWhenActionReady");
            refreshActionNeeded = state.getBoolean("NeedRefreshAction");
            playlistExpandable = state.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        boolean launchedFromNotification = false;
        if (intent != null) {
            // Auto-play extras are honoured only on a fresh start. After recreation, -1 stops the
            // same track from being started again.
            autoPlayTrack = state == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            launchedFromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // Neither a notification launch nor a recreation starts track 0 automatically.
        autoPlayOnStart = (state == null && !launchedFromNotification);

        // While the manager is already loading, this activity waits for its broadcast instead of
        // starting a second load.
        if (!Audio56132_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio56132_track_types,
                    R.array.Audio56132_track_files);
            if (playlistExpandable) {
                refreshActionNeeded = true;

                // Loads a saved copy up to a day old. When track info is showing or being fetched,
                // a maximum age of 0 is passed instead.
                loadPlaylist(!this.showingTrackInfo && !showingTrackInfo ? MILLISECONDS_IN_DAY : 0L);
            } else {
                // Non-expandable tracks are built directly from the four resource arrays, with the
                // same id, origin, modes and owner that expandPlaylist uses.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

                expander.id = PLAYLIST_ID;

                Playlist.PlaylistExpander trackExpander = expander
                        .addTracks(this,
                                R.array.Audio56132_track_files,
                                R.array.Audio56132_track_titles,
                                R.array.Audio56132_track_descriptions,
                                R.array.Audio56132_track_types);
                trackExpander.origin = Playlist.Origin.MANUAL;
                trackExpander.shuffleMode = getShuffleMode();
                trackExpander.repeatMode = getRepeatMode();
                trackExpander.ownerClass = getClass().getName();

                playlist = trackExpander.build();
                refreshPlaylistView();
            }
        } else {
            // On recreation these flags came from saved state, so they are recomputed only on a
            // fresh start.
            if (state == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio56132_track_types,
                        R.array.Audio56132_track_files);
                refreshActionNeeded = playlistExpandable;
            }
            // Turns the refresh indicator back on for an expansion already running. It may be
            // deferred until the menu exists.
            if (Audio56132_PlaylistManager.isExpanding(this)) {
                startRefreshProgress();
            }
        }

        // Hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadBanner(this,
                (LinearLayout) this.findViewById(R.id.contentAdLayout));

        // Remember the rotation so onPause can tell a rotation from leaving the activity
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE))
                .getDefaultDisplay();

        // Display.getRotation returns 0 to 3. If no display is found here, the -1 left behind
        // never equals a rotation in onPause, and playback is not stopped there.
        if (display != null) {
            initialRotation = display.getRotation();
        }
    }

    /**
     * Creates each managed dialog once. The framework reuses the instance and calls
     * onPrepareDialog before every show, which is where the contents are filled and the fetch
     * starts. removeDialog is needed to force a fresh instance.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // OK and cancel both clear showingTrackInfo, so a later recreation
                                // does not reopen the dialog.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case DIALOG_TRACK_INFO_PROGRESS:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling stops the fetch and removes the dialog, so the next request
                        // builds and prepares a fresh one. Without a running task the cancel only
                        // dismisses it.
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingTrackItem = null;
                            removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    /**
     * Both buttons share one listener, which tells them apart by the button id it receives.
     * cancelListener handles a dismissal without a button.
     */
    private void showActionDialog(String message,
                                  DialogInterface.OnClickListener listener,
                                  DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

    /**
     * For DIALOG_TRACK_INFO it fills each section from the track fields and hides the heading,
     * divider and text of any empty section. For DIALOG_TRACK_INFO_PROGRESS it starts the fetch
     * for pendingTrackItem: live streams go through StreamInfoTask, assets through
     * AssetTrackInfoTask on a file descriptor, and other items through RemoteTrackInfoTask. Each
     * success path removes the progress dialog and shows the info dialog.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_TRACK_INFO) {
            // Filled only while showingTrackInfo is true, that is when a callback or restored
            // state has supplied the fields.
            if (showingTrackInfo && (trackInfoView != null)) {
                TextView titleTextView = (TextView) trackInfoView
                        .findViewById(R.id.title_text);
                if (titleTextView != null) {
                    // An empty or null title shows the track_has_no_title string instead of a
                    // blank line.
                    titleTextView.setText((trackTitle != null) &&
                            (trackTitle.length() > 0) ? trackTitle : getString(
                            R.string.track_has_no_title));
                }
                View artistHeadingView = trackInfoView
                        .findViewById(R.id.artist_heading);
                View artistLineView = trackInfoView
                        .findViewById(R.id.artist_line);
                TextView artistTextView = (TextView) trackInfoView
                        .findViewById(R.id.artist_text);
                if ((trackArtist != null) && (trackArtist.length() > 0)) {
                    if (artistHeadingView != null) {
                        artistHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (artistLineView != null) {
                        artistLineView.setVisibility(View.VISIBLE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setText(trackArtist);
                        artistTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeadingView != null) {
                        artistHeadingView.setVisibility(View.GONE);
                    }
                    if (artistLineView != null) {
                        artistLineView.setVisibility(View.GONE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setVisibility(View.GONE);
                    }
                }
                View albumHeadingView = trackInfoView
                        .findViewById(R.id.album_heading);
                View albumLineView = trackInfoView
                        .findViewById(R.id.album_line);
                TextView albumTextView = (TextView) trackInfoView
                        .findViewById(R.id.album_text);
                if ((trackAlbum != null) && (trackAlbum.length() > 0)) {
                    if (albumHeadingView != null) {
                        albumHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (albumLineView != null) {
                        albumLineView.setVisibility(View.VISIBLE);
                    }
                    if (albumTextView != null) {
                        albumTextView.setText(trackAlbum);
                        albumTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeadingView != null) {
                        albumHeadingView.setVisibility(View.GONE);
                    }
                    if (albumLineView != null) {
                        albumLineView.setVisibility(View.GONE);
                    }
                    if (albumTextView != null) {
                        albumTextView.setVisibility(View.GONE);
                    }
                }
                View yearHeadingView = trackInfoView
                        .findViewById(R.id.year_heading);
                View yearLineView = trackInfoView
                        .findViewById(R.id.year_line);
                TextView yearTextView = (TextView) trackInfoView
                        .findViewById(R.id.year_text);
                if ((trackYear != null) && (trackYear.length() > 0)) {
                    if (yearHeadingView != null) {
                        yearHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (yearLineView != null) {
                        yearLineView.setVisibility(View.VISIBLE);
                    }
                    if (yearTextView != null) {
                        yearTextView.setText(trackYear);
                        yearTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeadingView != null) {
                        yearHeadingView.setVisibility(View.GONE);
                    }
                    if (yearLineView != null) {
                        yearLineView.setVisibility(View.GONE);
                    }
                    if (yearTextView != null) {
                        yearTextView.setVisibility(View.GONE);
                    }
                }
                View shoutcastHeadingView = trackInfoView
                        .findViewById(R.id.shoutcast_heading);
                View shoutcastLineView = trackInfoView
                        .findViewById(R.id.shoutcast_line);
                TextView shoutcastTextView = (TextView) trackInfoView
                        .findViewById(R.id.shoutcast_text);
                if ((trackShoutcast != null) && (trackShoutcast.length() > 0)) {
                    if (shoutcastHeadingView != null) {
                        shoutcastHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLineView != null) {
                        shoutcastLineView.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setText(trackShoutcast);
                        shoutcastTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeadingView != null) {
                        shoutcastHeadingView.setVisibility(View.GONE);
                    }
                    if (shoutcastLineView != null) {
                        shoutcastLineView.setVisibility(View.GONE);
                    }
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setVisibility(View.GONE);
                    }
                }
                View descriptionHeadingView = trackInfoView
                        .findViewById(R.id.description_heading);
                View descriptionLineView = trackInfoView
                        .findViewById(R.id.description_line);
                TextView descriptionTextView = (TextView) trackInfoView
                        .findViewById(R.id.description_text);
                if ((trackDescription != null) && (trackDescription.length() > 0)) {
                    if (descriptionHeadingView != null) {
                        descriptionHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLineView != null) {
                        descriptionLineView.setVisibility(View.VISIBLE);
                    }
                    if (descriptionTextView != null) {
                        descriptionTextView.setText(trackDescription);
                        descriptionTextView.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) trackInfoView
                                .findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted so the scroll runs after the dialog has laid out the new
                            // description, restoring the offset captured in onSaveInstanceState.
                            scrollView.post(new Runnable() {

                                @Override
                                public void run() {
                                    scrollView.scrollTo(0,
                                            trackScrollY);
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
                    if (descriptionTextView != null) {
                        descriptionTextView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_TRACK_INFO_PROGRESS) {
            final AudioItem item = pendingTrackItem;

            if (item != null) {
                // Live streams fetch server statistics unless the uri equals lastBadHtml, in which
                // case the dialog goes straight to showing info without statistics.
                if (item.type.isLiveStream()) {
                    if (isNewBadHtml(item.uri)) {
                        pendingTrackItem = item;
                        StreamInfoTask.RemoteTrackInfoListener onRemoteTrackInfoListener = new StreamInfoTask.RemoteTrackInfoListener() {
                            @Override
                            public void onInfo(ShoutcastInfo shoutcastInfo) {
                                // showTrackInfo posts to the handler, so calling it from the
                                // task's callback still updates the dialogs on the main thread.
                                showTrackInfo(item, shoutcastInfo);
                            }

                            @Override
                            public void onError(String bodyHtml, int status) {
                                // Remember pages that failed to parse so they are not requested again
                                if (status == StreamInfoTask.ERROR_BAD_HTML || status == StreamInfoTask.ERROR_UNREACHABLE) {
                                    lastBadHtml = bodyHtml;
                                }
                            }
                        };
                        StreamInfoTask task = new StreamInfoTask(onRemoteTrackInfoListener);
                        metadataTask = task;
                        task.execute(new String[]{item.uri});
                    } else {
                        showTrackInfo(item, ShoutcastInfo.empty());
                    }
                } else {
                    pendingTrackItem = item;
                    TrackInfoCallback trackInfoCallback = new TrackInfoCallback() {
                        @Override
                        public void onTrackInfo(TrackInfo trackInfo) {
                            // Removing the progress dialog first lets showDialog bring up the info
                            // dialog in its place. A null trackInfo gives empty artist, album and
                            // year, so those sections are hidden.
                            removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                            pendingTrackItem = null;

                            trackTitle = item.title;
                            if (trackInfo != null) {
                                trackArtist = trackInfo.artist;
                                trackAlbum = trackInfo.album;
                                trackYear = trackInfo.year;
                            } else {
                                trackArtist = "";
                                trackAlbum = "";
                                trackYear = "";
                            }
                            trackShoutcast = "";
                            trackDescription = item.description;
                            trackScrollY = 0;
                            showingTrackInfo = true;
                            metadataTask = null;
                            showDialog(DIALOG_TRACK_INFO);
                        }
                    };
                    // Asset paths are prefixed with the playlist folder when it is non-empty. For
                    // example, folder sounds and uri a.mp3 open sounds/a.mp3.
                    if (item.isAsset()) { // Loading local asset metadata
                        AssetTrackInfoTask task = new AssetTrackInfoTask(trackInfoCallback);

                        metadataTask = task;
                        try {
                            String path = item.uri;
                            String assetFolder = playlist.folder;

                            if ((assetFolder != null) && !("".equals(assetFolder))) {
                                path = assetFolder + "/" + path;
                            }
                            AssetFileDescriptor fd = getAssets().openFd(path);

                            task.execute(new AssetFileDescriptor[]{fd});
                        } catch (IOException e) {
                            e.printStackTrace();
                            final AudioItem file = item;

                            metadataTask = null;
                            pendingTrackItem = null;

                            if (handler != null) {
                                handler.post(new Runnable() {
                                    public void run() {
                                        removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                                        pendingTrackItem = null;
                                        metadataTask = null;

                                        trackTitle = file.title;
                                        trackArtist = "";
                                        trackAlbum = "";
                                        trackYear = "";
                                        trackShoutcast = "";
                                        trackDescription = file.description;
                                        trackScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(DIALOG_TRACK_INFO);
                                    }
                                });
                            }
                        }
                    } else {
                        RemoteTrackInfoTask task = new RemoteTrackInfoTask(trackInfoCallback);

                        metadataTask = task;
                        task.execute(new String[]{item.uri});
                    }
                }
            } else {
                // A null item, for example after a cancel has cleared it, removes the progress
                // dialog and shows a toast instead of fetching.
                if (handler != null) {
                    handler.post(new Runnable() {

                        @Override
                        public void run() {
                            removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                            Toast.makeText(Audio56132.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                        }
                    });
                }
            }
        }
    }

    /**
     * True for a non-null string that differs from lastBadHtml. A null uri counts as not new and
     * is never fetched.
     */
    private boolean isNewBadHtml(String html) {
        return (html != null) && (!html.equals(lastBadHtml));
    }

    /**
     * A cached file counts only with a connected cache service, a non-empty name and an existing
     * file at the path that service resolves.
     */
    private boolean hasCachedFile(String fileName) {
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getFilePath(fileName)).exists();
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Applies audio-service broadcasts while the service plays this activity's playlist. State
     * changes redraw every row, position changes move the seek bar and time label, and errors put
     * their message in the title view. Events while another playlist plays are dropped at the top.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if (!isPlayingThisPlaylist()) {
                // Not playing this playlist, no need to process the events
                return;
            }

            if ("com.mivorio.dev378700.app441919.broadcast.STATE_CHANGED".equals(action)) {
                intent.getStringExtra("com.mivorio.dev378700.app441919.extra.STATE");
                intent.getIntExtra("com.mivorio.dev378700.app441919.extra.PLAYER_TYPE", 0);

                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev378700.app441919.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    final int position = intent.getIntExtra("com.mivorio.dev378700.app441919.extra.SEEK_POSITION", 0);
                    // The maximum is set before the progress, so the new position is measured
                    // against the current track's duration.
                    seekBar.setMax(audioService.getDuration());
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.mivorio.dev378700.app441919.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                return;
            } else if (!"com.mivorio.dev378700.app441919.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev378700.app441919.broadcast.ERROR".equals(action)) {
                final String description = intent.getStringExtra("com.mivorio.dev378700.app441919.extra.ERROR_MESSAGE");

                if (description != null) {
                    showStatusText(description);
                }
            }
        }
    }

    /**
     * Keeps the text in statusText for saving and looks the view up lazily, because onStop and
     * playTrackAt set trackTitleView to null.
     */
    private void showStatusText(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Looks the time label up lazily and does nothing when the layout has no such view.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Reconciles the cache records of every playlist item in the background. Entries flagged
     * cached lose the flag when caching is off or the file is gone, and DOWNLOADED entries either
     * become cached or fall back to NONE. With the audio service connected, playing states also
     * follow the service. The activity field must be set before execute, since doInBackground
     * reaches the playlist and services through it. The result says whether anything changed.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio56132 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            final Playlist playlist = this.activity.playlist;
            boolean changed = false;
            final AudioCacheService cacheService = this.activity.cacheService;
            if ((playlist == null) || (cacheService == null)) {
                return changed;
            }
            final boolean cacheEnabled = CachePreferences.isCacheEnabled();
            final boolean cacheDownloadEnabled = CachePreferences.isAutoDownloadEnabled();

            final AudioService audioService = this.activity.audioService;
            if (audioService != null) {
                // Play states are only reconciled against the service when it holds a playlist
                // with the same identity as this one.
                boolean sameForService = playlist.isSamePlaylist(audioService.getPlaylist());

                final AudioItem serviceItem;

                if (sameForService) {
                    serviceItem = audioService.getCurrentItem();
                } else {
                    // With another playlist on the service, list items are compared against an
                    // empty item instead of the service's current one.
                    serviceItem = AudioItem.empty();
                }

                // isCancelled is tested on each pass, so a cancel from onStop ends the loop early.
                for (int i = 0, count = playlist.size(); i < count && !isCancelled(); i++) {
                    final AudioItem listItem = playlist.getItem(i);

                    if (listItem == null) {
                        continue;
                    }

                    final String url = listItem.uri;
                    final boolean sameItem = listItem.matches(serviceItem);

                    if (cacheService.hasItem(url)) {
                        final CacheItem cacheItem = cacheService.getItem(url);

                        // Example: an entry flagged cached whose file was deleted has the flag
                        // cleared and counts as a change. A DOWNLOADED entry whose file exists
                        // gets the flag, and one whose file is missing goes back to NONE.
                        if (cacheItem.cached) {
                            if (!(cacheEnabled && this.activity.hasCachedFile(cacheItem.fileName))) {
                                cacheService.setItemFlag(url, false);
                                changed = true;
                            }
                        } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                            if (cacheEnabled && this.activity.hasCachedFile(cacheItem.fileName)) {
                                cacheService.setItemFlag(url, true);
                            } else {
                                cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                            }
                            changed = true;
                        }

                        final CacheItem.CacheState state = cacheItem.state;

                        // With auto-download on, QUEUED entries for downloadable, non-live items
                        // are queued with the service again.
                        if (cacheDownloadEnabled && (state == CacheItem.CacheState.QUEUED)) {
                            if (listItem.isDownloadable() && !listItem.type.isLiveStream()) {
                                cacheService.queueDownload(listItem.uri);
                            }
                        } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                && (!sameForService || !sameItem)) {
                            cacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                            changed = true;
                        }
                    }

                    // The service's current item is marked STREAMING, PLAYING or PAUSED to match
                    // the service. A stopped service leaves its record unchanged.
                    if (sameForService && sameItem) {
                        if (audioService.isPlaying()) {
                            if (audioService.isStreaming()) {
                                cacheService.setItemStatus(url, CacheItem.CacheState.STREAMING);
                            } else {
                                cacheService.setItemStatus(url, CacheItem.CacheState.PLAYING);
                            }
                            changed = true;
                        } else if (audioService.isPaused()) {
                            cacheService.setItemStatus(url, CacheItem.CacheState.PAUSED);
                            changed = true;
                        }
                    }
                }
            } else {
                // Audio service not yet connected
                for (int i = 0, count = playlist.size(); i < count && !isCancelled(); i++) {
                    final AudioItem listItem = playlist.getItem(i);

                    if (listItem == null) {
                        continue;
                    }

                    final String url = listItem.uri;
                    if (cacheService.hasItem(url)) {
                        final CacheItem cacheItem = cacheService.getItem(url);

                        if (cacheItem.cached) {
                            if (cacheEnabled && this.activity.hasCachedFile(cacheItem.fileName)) {
                                continue;
                            }
                            cacheService.setItemFlag(url, false);
                            changed = true;
                        } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                            if (cacheEnabled && this.activity.hasCachedFile(cacheItem.fileName)) {
                                cacheService.setItemFlag(url, true);
                            } else {
                                cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                            }
                            changed = true;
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
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;

            // The list is redrawn only for an uncancelled task that reported a change.
            if (!isCancelled() && changed && (this.activity.recyclerView != null)) {
                final RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Fills the info fields for a live stream and swaps the progress dialog for the info dialog on
     * the handler's thread, so it may be called from a task callback. With statistics present, the
     * title gains the current song below a blank line, and the stream section lists online status,
     * current and unique listeners, peak, maximum and bitrate, one per line.
     */
    private void showTrackInfo(final AudioItem item, final ShoutcastInfo shoutcastInfo) {
        metadataTask = null;
        pendingTrackItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                public void run() {
                    removeDialog(DIALOG_TRACK_INFO_PROGRESS);

                    String tmpTrackShoutcast;

                    // Compared by reference with ShoutcastInfo.empty(), the value passed when the
                    // remote lookup is skipped.
                    if ((shoutcastInfo != null) && (shoutcastInfo != ShoutcastInfo.empty())) {
                        String delimiter = System.getProperty("line.separator");
                        if (shoutcastInfo.getSongTitle().length() > 0) {
                            // Example: title Radio and song Tune give Radio, a blank line, then
                            // Tune. An empty song title leaves just Radio.
                            trackTitle = item.title + delimiter + delimiter + shoutcastInfo.getSongTitle();
                        } else {
                            trackTitle = item.title;
                        }

                        String statusText = getString((shoutcastInfo.status != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline) + delimiter +
                                getString(R.string.metadata_current_listeners, shoutcastInfo.currentListeners, shoutcastInfo.uniqueListeners) + delimiter +
                                getString(R.string.metadata_peak_listeners, shoutcastInfo.peakListeners) + delimiter +
                                getString(R.string.metadata_max_listeners, shoutcastInfo.maxListeners) + delimiter +
                                getString(R.string.metadata_bitrate, shoutcastInfo.bitrate);

                        tmpTrackShoutcast = statusText;
                    } else {
                        trackTitle = item.title;
                        tmpTrackShoutcast = "";
                    }

                    trackShoutcast = tmpTrackShoutcast;
                    trackArtist = "";
                    trackAlbum = "";
                    trackYear = "";
                    trackDescription = item.description;
                    trackScrollY = 0;
                    showingTrackInfo = true;

                    showDialog(DIALOG_TRACK_INFO);
                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * The saved preference wins. readSavedRepeatMode defaults to OFF when no value is stored, so
     * the playlist and service fallbacks apply only when the preferences cannot be opened.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = readSavedRepeatMode();
        if (repeatMode == null) {
            final Playlist playlist = this.playlist;
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        if (shuffleMode == null) {
            final Playlist playlist = this.playlist;
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Reads REPEAT_MODE from PREFERENCES_NAME, defaulting to OFF. A stored name that is not a
     * RepeatMode constant makes valueOf throw IllegalArgumentException.
     */
    private Playlist.RepeatMode readSavedRepeatMode() {
        SharedPreferences preferences = getSharedPreferences(
                PREFERENCES_NAME, Context.MODE_PRIVATE);
        Playlist.RepeatMode repeatMode = null;

        if (preferences != null) {
            String modeName = preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF
                    .name());
            repeatMode = Playlist.RepeatMode.valueOf(modeName);
        }
        return repeatMode;
    }

    /**
     * Stores the first fully visible row under listIndex in this activity's private preferences,
     * where -1 (no row fully visible) becomes 0. commit writes synchronously, so the value is
     * stored before onPause continues.
     */
    private void saveListScroll() {
        int firstVisibleTrackPosition;
        LinearLayoutManager layoutManager;
        if ((layoutManager = this.layoutManager) != null) {
            firstVisibleTrackPosition = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (firstVisibleTrackPosition == -1) {
                firstVisibleTrackPosition = 0;
            }

            SharedPreferences preferences = getPreferences(MODE_PRIVATE);

            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();

                if (editor != null) {
                    editor.putInt("listIndex", firstVisibleTrackPosition);
                    editor.commit();
                }
            }
        }
    }

    /**
     * Scrolls to the stored row, or to 0 when none is stored. refreshPlaylistView calls it after
     * every adapter update.
     */
    private void restoreListScroll() {
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        int firstVisibleTrackPosition = 0;
        LinearLayoutManager layoutManager;

        if (preferences != null) {
            firstVisibleTrackPosition = preferences.getInt("listIndex", 0);

            if ((layoutManager = this.layoutManager) != null) {
                layoutManager.scrollToPosition(firstVisibleTrackPosition);
            }
        }
    }

    /**
     * Attaches a PlaylistAdapter the first time and afterwards only swaps its playlist, then
     * restores the scroll row and runs any pending auto-play. Auto-play starts only if the service
     * is stopped, or paused on another playlist, so a paused session of this same playlist is not
     * overridden. The request is consumed either way.
     */
    protected void refreshPlaylistView() {
        RecyclerView lv = recyclerView;

        if (lv == null) {
            return;
        }

        if (lv.getAdapter() == null) {
            lv.setAdapter(new PlaylistAdapter(
                    this,
                    this,
                    this,
                    playlist,
                    R.layout.audio_list_row_audio56132));
        } else {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter) lv.getAdapter();

            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(playlist);
            }
        }
        restoreListScroll();

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean sameAsService = playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !sameAsService)) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (autoPlayOnStart) {
                boolean sameAsService = playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !sameAsService)) {
                    playTrackAt(0);
                }
            } else {
                // No auto-play pending, so the method returns before clearing autoPlayOnStart,
                // which is already false on this path.
                return;
            }
            autoPlayOnStart = false;
        }
    }

    /**
     * Publishes playlist as the manager's static current playlist before starting the SAVE intent,
     * which names only the file to write.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev378700.app441919.Audio56132.PlaylistManager.action.SAVE",
                null, this, Audio56132_PlaylistManager.class);

        intent.putExtra("com.mivorio.dev378700.app441919.PlaylistManager.extra.FILENAME",
                PLAYLIST_FILENAME);
        Audio56132_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }

    /**
     * Asks the manager to load PLAYLIST_FILENAME, passing the largest acceptable age of a saved
     * copy in milliseconds. PlaylistManagerReceiver handles the loaded and not-loaded broadcasts
     * that follow.
     */
    private void loadPlaylist(long maxAgeMilliSecs) {
        Intent intent = new Intent("com.mivorio.dev378700.app441919.Audio56132.PlaylistManager.action.LOAD", null,
                this, Audio56132_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev378700.app441919.PlaylistManager.extra.FILENAME",
                PLAYLIST_FILENAME);
        intent.putExtra("com.mivorio.dev378700.app441919.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMilliSecs);

        startService(intent);
    }

    /**
     * Marks position as current, then plays the adapter's item at that position through the
     * service with TRACK_INDEX. A missing adapter item or a disconnected service ends the call
     * after the index change. If no connection is live, a bind is requested so that
     * audioConnection later delivers the service.
     */
    private void playTrackAt(int position) {
        Playlist p = this.playlist;

        if (p != null) {
            p.setCurrentIndex(position);
        }
        AudioItem audioItem;

        final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        audioItem = (adapter != null) ? (AudioItem) adapter.getItem(position) : null;

        if (audioItem == null) {
            return;
        }

        if (audioService == null) {
            return;
        }

        audioService.setPlaylist(p);
        audioService.playerType = 1;
        audioService.setAutoPlay(false);

        Intent playIntent = new Intent(audioService.getPlayAction(), null, this,
                audioService.getClass());

        playIntent.putExtra("com.mivorio.dev378700.app441919.extra.TRACK_INDEX", position);

        startService(playIntent);

        // Nulled so the next showStatusText looks the title view up again.
        trackTitleView = null;

        if (!serviceBound) {
            serviceBindRequested = true;

            bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }
    }

    /**
     * Applies the mode to the service and the playlist, stores it for getRepeatMode, and shows
     * updateText through the shared toast when it is non-empty.
     */
    private void setRepeatMode(final Playlist.RepeatMode repeatMode, String updateText) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences preferences = getSharedPreferences(
                PREFERENCES_NAME, Context.MODE_PRIVATE);

        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();

            if (editor != null) {
                // Stored under the same key that readSavedRepeatMode reads, so the choice outlives
                // the activity and wins over the playlist's own mode.
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if ((updateText != null) && (updateText.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(updateText);
                toast.show();
            }
        }
    }

    private static String buildPlayEventName() {
        return "Soundboard".toLowerCase() + "_event";
    }

    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }
        int id = v.getId();

        if (id == R.id.play) {
            AudioService audioService = this.audioService;
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 1;

                Intent startIntent = new Intent(audioService.getPlayAction(), null,
                        this, audioService.getClass());

                // TRACK_INDEX is the playlist's current index, or 0 with no playlist.
                startIntent.putExtra("com.mivorio.dev378700.app441919.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                startIntent.putExtra("com.mivorio.dev378700.app441919.extra.PLAYER_TYPE", 1);

                startService(startIntent);

                buildPlayEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            AudioService audioService = this.audioService;
            if (audioService != null) {
                Intent pauseIntent = new Intent(audioService.getPauseAction(),
                        null, this, audioService.getClass());
                startService(pauseIntent);
            }
        } else if (id == R.id.stop) {
            AudioService audioService = this.audioService;
            if (audioService != null) {
                Intent stopIntent = new Intent(audioService.getStopAction(),
                        null, this, audioService.getClass());
                startService(stopIntent);
            }
        } else if (id == R.id.prev) {
            if (isPlayingThisPlaylist()) {
                Intent prevIntent = new Intent(audioService.getPreviousAction(),
                        null, this, audioService.getClass());
                startService(prevIntent);
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (isPlayingThisPlaylist()) {
                Intent nextIntent = new Intent(audioService.getNextAction(),
                        null, this, audioService.getClass());
                startService(nextIntent);
            } else if (playlist != null) {
                playlist.next(Playlist.Advance.MANUAL);

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            // The shuffle mode itself is not changed by this activity
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                getString(R.string.audio_shuffle_is_on);
            } else {
                getString(R.string.audio_shuffle_is_off);
            }
        } else if (id == R.id.indicator_repeat) {
            // Each tap advances OFF to ONE_TRACK to ALL_TRACKS and back to OFF, announcing the new
            // mode in a toast.
            Playlist.RepeatMode repeatMode = getRepeatMode();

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
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // Playback stops on pause when the display has the same rotation as at creation. A changed
        // rotation means the activity is being recreated, and playback continues.
        if (audioService != null) {
            if (audioService.isPlaying()) {
                Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE))
                        .getDefaultDisplay();

                if (display != null) {
                    int rotation = display.getRotation();
                    // Only stop playback when the pause is not caused by a rotation
                    if (initialRotation == rotation) {
                        Intent stopIntent = new Intent(audioService.getStopAction(),
                                null, this, audioService.getClass());
                        startService(stopIntent);
                    }
                }
            }
        }
        // Saved on every pause, so restoreListScroll in the next refresh returns to the same row.
        saveListScroll();

        // Cleared so that a later destroy which is not for a configuration change stops playback.
        retainedForConfigChange = false;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.soundboard_list_options_menu, menu);

        // When sharing is enabled the share item is always shown in the action bar with the share
        // icon; otherwise it is removed.
        if (shareActionEnabled) {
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

        // The refresh item is kept only for expandable playlists and captured so the progress
        // helpers can expand and collapse it. A start deferred by startRefreshProgress is carried
        // out now.
        if (refreshActionNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenActionReady) {
                startRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.repeat_mode);

        if (item != null) {
            SubMenu subMenu = item.getSubMenu();

            if (subMenu != null) {
                // The current repeat mode picks which submenu item gets the check mark. OFF and
                // any other value map to repeat_mode_off.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int id = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }

                item = subMenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean consumed = false;
        int id = item.getItemId();

        switch (id) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track,
                        Toast.LENGTH_LONG).show();
                consumed = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(stopIntent);
                }
                consumed = true;
                break;
            case R.id.share:
                String listeningText = "";
                // Share text prefers the service's now-playing text, unless it equals the no_track
                // string, followed by the current item's uri for URL items. Otherwise the
                // playlist's current item goes through buildListeningText. An empty result falls
                // back to a listening_to text naming the app.
                if (audioService != null && audioService.hasCurrentTrack()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0
                            && !nowPlaying.equals(getString(R.string.no_track))) {
                        listeningText = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isUrl()) {
                        if (listeningText.length() > 0) {
                            listeningText = listeningText + " ";
                        }
                        listeningText = listeningText + currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    listeningText = buildListeningText(playlist.getCurrentItem());
                }
                final String currentListeningText = listeningText.length() == 0
                        ? getString(R.string.listening_to, ThemeHelper.getAppName(this, themeColorIndex))
                        : listeningText;

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, currentListeningText);
                startActivity(intent);

                consumed = true;
                break;
            // The repeat items count as consumed only with a playlist present. Otherwise they fall
            // through to the superclass.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    consumed = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    consumed = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    consumed = true;
                }
                break;
            case R.id.shuffle_mode_off:
            case R.id.shuffle_mode_on:
                // Shuffle modes are not handled by this activity
                break;
            // The scroll row is saved first, so the expanded list returns to the same row when it
            // is refreshed.
            case R.id.refresh:
                saveListScroll();
                expandPlaylist();

                buildPlayEventName();
                getActivityTitleForAnalytics();

                consumed = true;
                break;
            default:
                break;
        }
        return consumed || super.onOptionsItemSelected(item);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Looked up again on every start, because onStop sets seekBar to null.
        seekBar = (SeekBar) findViewById(R.id.seek_bar);

        playerType = PodcastPreferences.getPlayerType(this);

        Intent intent;
        // Binds SoundboardService with its START action and player type 1. serviceBindRequested
        // blocks repeated binds until onStop resets it after unbinding.
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            intent = new Intent("com.mivorio.dev378700.app441919.soundboard.action.START", null, this,
                    SoundboardService.class);
            intent.putExtra("com.mivorio.dev378700.app441919.extra.PLAYER_TYPE", 1);

            bindService(intent, audioConnection, BIND_AUTO_CREATE);
        }

        // The filter covers every action AudioServiceReceiver checks. Registering through the
        // local broadcast manager limits delivery to broadcasts sent within this app.
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.mivorio.dev378700.app441919.broadcast.STATE_CHANGED");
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
            IntentFilter intentFilter = new IntentFilter(
                    "com.mivorio.dev378700.app441919.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev378700.app441919.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        // PLAYLIST_SAVED is included in the filter, but the receiver takes no action for it.
        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.mivorio.dev378700.app441919.Audio56132.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev378700.app441919.Audio56132.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev378700.app441919.Audio56132.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev378700.app441919.Audio56132.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev378700.app441919.Audio56132.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }
    }

    /**
     * For expandable playlists, follows the manager's last recorded status: EXPANDED starts a
     * fresh expansion and returns, and SAVED loads a copy up to a day old. Other statuses change
     * nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.reset();
            PlaylistStatus status = Audio56132_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(MILLISECONDS_IN_DAY);
            }
        }
    }

    /**
     * Saves an expandable playlist unless a save is already under way, then cancels cache sync,
     * unbinds the audio service, unregisters all receivers and drops view references that onStart
     * and the lazy lookups rebuild.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable) {
            if (!Audio56132_PlaylistManager.isSaving(this)) {
                savePlaylist();
            }
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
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

        // Collapses any refresh progress and clears the deferred flag. onCreate or onRestart
        // starts it again if an expansion is still running.
        stopRefreshProgress();
    }

    @Override
    public void onDestroy() {
        // Stop playback unless the activity is only being recreated for a configuration change
        if (audioService != null) {
            if (!retainedForConfigChange) {
                if (audioService.isPlaying()) {
                    Intent stopIntent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(stopIntent);
                }
            }
        }

        // A running fetch is cancelled and pendingTrackItem cleared, so no stale fetch state
        // outlives the activity.
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingTrackItem = null;

        audioService = null;

        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Keys mirror those read in onCreate. The scroll offset is read live from the dialog's scroll
     * view, so it is captured only while the info dialog is showing; otherwise the last stored
     * value is not written.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && (trackInfoView != null)) {
            View scrollView = trackInfoView
                    .findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackTitle);
        outState.putString("TrackInfoAlbum", trackAlbum);
        outState.putString("TrackInfoArtist", trackArtist);
        outState.putString("TrackInfoYear", trackYear);
        outState.putString("TrackInfoShoutcast", trackShoutcast);
        outState.putString("TrackInfoDescription", trackDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressWhenActionReady);
        outState.putBoolean("NeedRefreshAction", refreshActionNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Called during a configuration-change teardown before onDestroy, which sees the flag and
        // leaves playback running.
        retainedForConfigChange = true;
        return (super.onRetainCustomNonConfigurationInstance());
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onToolbarSwatchReady(int color, int textColor) {
        // -1 means no swatch colour was found, so the previous toolbar colour is kept.
        if (color != -1) {
            this.toolbarColor = color;
        }
    }

    @Override
    protected void onUserLeaveHint() {
        // Pressing Home or switching apps stops playback, unless a configuration change is
        // retaining the activity.
        if (audioService != null) {
            if (!retainedForConfigChange) {
                if (audioService.isPlaying()) {
                    Intent stopIntent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(stopIntent);
                }
            }
        }
    }

    /**
     * Finishes a storage-permission request made by setSoundWithStoragePermission. Codes 1 to 3
     * set the ringtone, notification or alarm sound for pendingTrackIndex when the first result is
     * a grant. A cancelled request arrives with empty arrays and does nothing. Other codes go to
     * the superclass, and the pending fields are cleared in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[],
                                           int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        // Cleared after any answer, granted or not, so a stale position cannot be applied by a
        // later callback.
        permissionRequestCode = -1;
        pendingTrackIndex = -1;
    }

}
