/*
 * Shows an audio playlist in a RecyclerView and drives playback by sending action intents to a
 * bound audio service, while local broadcasts from that service and from a background playlist
 * manager keep the list, seek bar and status text current. The playlist is either built at once
 * from four resource arrays or, when those arrays say it is expandable, loaded or expanded by the
 * playlist manager, which hands the result back through a static last-playlist slot and a
 * broadcast. onStart binds the service and registers the receivers, and onStop unbinds and
 * unregisters them, so service fields and receivers are only live between the two. Context-menu
 * entries set a track as ringtone, notification or alarm sound through a chain of write-settings
 * and storage permission steps, or share, cache and play tracks. Track details use two managed
 * dialogs: id 3 is a progress dialog that starts a metadata fetch, and id 2 shows the result.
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
 * Serves as its own click, item-click and context-menu listener, which is why refreshPlaylistView
 * passes this three times to the PlaylistAdapter constructor.
 */
public class Audio56139 extends MivorioActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * -1 means no colour has been chosen yet; onCreate replaces it with the theme accent colour,
     * and the share paths pass it to ThemeHelper.getAppName for the fallback share text.
     */
    int themeColor = -1;

    /**
     * Set to true in onRetainCustomNonConfigurationInstance and reset in onPause; onUserLeaveHint
     * and onDestroy read it and skip stopping playback while it is true.
     */
    private boolean configChanging;

    private static boolean firstRun = true;

    // Pending permissions request
    private int pendingType = -1;
    /**
     * Together with pendingType this carries the requested action and the list row across the
     * asynchronous permission and settings steps. pendingType holds the context-menu group (1
     * ringtone, 2 notification, 3 alarm) and doubles as the permission request code. -1 in both
     * means nothing is pending, and onActivityResult resumes only when both are set.
     */
    private int pendingTrackIndex = -1;

    // Player type
    private PlayerType playerType = PlayerType.STREAM;

    // Playlist manager broadcast receiver
    private PlaylistManagerReceiver playlistReceiver;

    // Track info dialog state
    private View infoView;
    /**
     * Scroll offset of the track-info dialog's ScrollView; onSaveInstanceState captures it,
     * onCreate restores it, onPrepareDialog reapplies it, and every freshly fetched track resets
     * it to 0.
     */
    int infoScrollY;
    /**
     * These strings are the text of the dialog 2 sections; onPrepareDialog hides any section whose
     * string is null or empty, and all of them survive recreation through the saved-state bundle.
     */
    String infoTitle;
    String infoAlbum;
    String infoArtist;
    String infoYear;
    String infoShoutcast;
    String infoDescription;
    /**
     * True while dialog 2 should be on screen; its OK button and cancel clear it. onPrepareDialog
     * fills the views only while it is true, and onCreate loads the playlist with a max age of 0
     * instead of a day when it was set.
     */
    boolean showingTrackInfo;
    /**
     * The fetch started for dialog 3; the progress dialog's cancel listener and onDestroy cancel
     * it, and every completion path sets it back to null.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Item whose details are being fetched. It is saved as a Parcelable, so onCreate can tell that
     * a fetch was under way, and dialog 3 reads it in onPrepareDialog to choose what kind of fetch
     * to start.
     */
    AudioItem pendingItem;
    /**
     * Uri of the last stream whose info lookup failed as unreachable or bad HTML; isNewErrorSource
     * compares against it so that stream goes straight to a dialog without stream info. It is
     * volatile so a write is visible across threads.
     */
    volatile String lastErrorSource;

    private SetRingtoneReceiver ringtoneReceiver;

    // Playlist variables
    private Playlist playlist;                            // The playlist
    /**
     * Created once and reused by setRepeatMode, so quick presses on the repeat indicator replace
     * the visible text instead of queuing a new toast for each press.
     */
    private Toast toast = null;                           // Toast for showing status messages
    private PlaylistLoadTask playlistLoader;

    // Options menu items
    private MenuItem refreshMenuItem;

    /**
     * Static, so one checker is shared by every instance of this activity; isParentReachable
     * queries it with the "material" key.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    //Context menu actions:
    private boolean ringtoneEnabled = true;  //include "Set as Ringtone"
    private boolean notificationEnabled = true;  //include "Set as Notification Sound"
    private boolean alarmEnabled = true;  //include "Set as Alarm Sound"
    private boolean shareEnabled = true; //include "Share This Song"
    /**
     * Every flag is checked both when the menu entries are built and again when an entry is
     * selected, so turning one off removes the entry and also ignores any selection with that
     * group id.
     */
    private boolean shareMenuEnabled = true; //include "Share" with the options menu

    protected RecyclerView recyclerView;            // The UI associated with the controller
    protected LinearLayoutManager layoutManager;  // Recycler's layout manager
    /**
     * Cancelled and cleared in onStop so a reconciliation pass does not keep running after the
     * activity is no longer visible.
     */
    private CacheSyncTask cacheSyncTask;

    private AudioService audioService;            // Audio service
    /**
     * serviceBound reflects the connection callbacks, while bindRequested stops onStart from
     * binding a second time while a bind is still pending; onStop resets both after unbinding.
     */
    private boolean serviceBound = false;         // Flag to indicate if service is bound
    private boolean bindRequested = false;        // Flag to indicate when bind has been requested
    private AudioCacheService audioCacheService;  // Cache service
    private boolean cacheBound;                   // Flag to indicate if cache service is bound

    /**
     * Looked up lazily by the receivers and the progress updater and then cached; it stays null
     * until the layout holds a view with id time_current.
     */
    private TextView currentTimeView;  // TextView associated with current time
    private SeekBar seekBar;           // SeekBar for displaying current track position
    private TextView titleView;        // TextView associated with the current track title

    private int foregroundColor = -536870913;
    private int secondaryColor = -536870913;
    private int swatchColor;

    private boolean playlistExpandable;   // Flag indicating if the playlist is expandable
    private boolean autoPlayPending;
    private boolean showRefreshSpinner;   // Flag indicating when we need to start showing the progress spinner (for refresh)
    private boolean refreshActionNeeded;  // True if we need to have a refresh action available
    /**
     * onPause stops playback only when the current rotation still equals this value, so a pause
     * caused by rotating the screen leaves playback running. It stays -1 when no display was
     * found, which never equals a real rotation.
     */
    private int initialRotation = -1;     // Initial display rotation

    /**
     * Last text passed to setStatusText; it is saved in the bundle and written back into the title
     * view on recreation.
     */
    private String statusText;            // Current status text

    // Broadcast receivers
    private AudioServiceReceiver audioReceiver;   // Receiver for audio service broadcasts
    /**
     * All three receivers go through this local manager, so they only receive broadcasts sent
     * inside this app's process.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Built while the activity is constructed on the main thread, so runnables posted to it run on
     * the UI thread; showTrackInfoDialog and the dialog 3 failure paths rely on this.
     */
    private final Handler handler = new Handler();
    /**
     * Each run of this runnable flips the current-time view between visible and invisible.
     * blinkVisible starts false, so the first run hides the view and the second shows it again;
     * nothing happens while the view has not been found.
     */
    private BlinkHelper blinkRunner = new BlinkHelper(
            new Runnable() {
                @Override
                public void run() {
                    if (currentTimeView != null) {
                        currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                        blinkVisible = !blinkVisible;
                    }
                }
            }
    );
    private boolean blinkVisible = false;

    // Track ID for which to auto-play (for notifications):
    private int autoPlayTrack = -1;

    /**
     * Registered in onStart for the ringtone service's RINGTONE_SET and ERROR broadcasts; both
     * branches deliberately take no action.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev378700.app441919.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // Nothing to do once the ringtone is set
            } else if ("com.mivorio.dev378700.app441919.SetRingtoneService.ERROR".equals(action)) {
                // Nothing to do when the ringtone could not be set
            }
        }
    }

    /**
     * Reacts to the playlist manager's results: a loaded or expanded playlist replaces this
     * activity's list, a failed load falls back to expanding, and expand errors stop the refresh
     * spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev378700.app441919.Audio56139.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Playlist loaded
                boolean autoUpdate = false;
                if (audioService != null) {
                    Playlist current = audioService.getPlaylist();
                    if (current == null || current.isSamePlaylist(playlist)) {
                        autoUpdate = true;
                    }
                }
                // The saved repeat and shuffle settings are read before the playlist field is
                // replaced and are then written onto the loaded list, overriding whatever modes
                // were stored with it.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // The manager passes the playlist through this static slot rather than in the
                // intent; a null slot means nothing usable arrived, and the broadcast then changes
                // nothing.
                Playlist p = Audio56139_PlaylistManager.getLastPlaylist();
                if (p != null) {
                    playlist = p;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // The service playlist is updated before the view refresh, so the service's
                    // current track is carried into the new list before the adapter draws it and
                    // before refreshPlaylistView decides on auto-play.
                    updateServicePlaylist(playlist);
                    refreshPlaylistView();
                    // Only the load path saves here; the expand path asked the manager to save by
                    // itself through SAVE_AFTER_EXPANDING.
                    savePlaylist();

                    if (autoUpdate) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 1;
                    }
                }

            } else if ("com.mivorio.dev378700.app441919.Audio56139.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist could be loaded, so the list is rebuilt from the resource
                // arrays instead; the outcome arrives later as PLAYLIST_EXPANDED or ERROR.
                startPlaylistExpand();

            } else if ("com.mivorio.dev378700.app441919.Audio56139.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean autoUpdate = false;
                if (audioService != null) {
                    Playlist current = audioService.getPlaylist();
                    if (current == null || current.isSamePlaylist(playlist)) {
                        autoUpdate = true;
                    }
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist p = Audio56139_PlaylistManager.getLastPlaylist();
                if (p != null) {
                    playlist = p;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    updateServicePlaylist(playlist);
                    refreshPlaylistView();

                    if (autoUpdate) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 1;
                    }
                }

                // Hide spinner if we have a refresh action
                hideRefreshAction();

            } else if ("com.mivorio.dev378700.app441919.Audio56139.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing...

            } else if ("com.mivorio.dev378700.app441919.Audio56139.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.mivorio.dev378700.app441919.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // valueOf throws IllegalArgumentException when the extra is not the name of a
                    // PlaylistStatus constant. Only ERROR_EXPANDING collapses the spinner; every
                    // other error status leaves the spinner as it is.
                    PlaylistStatus ps = PlaylistStatus.valueOf(status);
                    switch (ps) {
                        case ERROR_EXPANDING:
                            // Only stop spinner on expand errors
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
     * Ignores every broadcast unless the service is playing this activity's playlist, so updates
     * from another list never touch this screen.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (isPlayingThisPlaylist()) {
                if ("com.mivorio.dev378700.app441919.broadcast.STATE_CHANGED".equals(action)) {
                    intent.getStringExtra("com.mivorio.dev378700.app441919.extra.STATE");
                    intent.getIntExtra("com.mivorio.dev378700.app441919.extra.PLAYER_TYPE", 0);
                    // A state change redraws every row, which lets the adapter show the new play
                    // or pause state of the current track.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }

                } else if ("com.mivorio.dev378700.app441919.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        int position = intent.getIntExtra("com.mivorio.dev378700.app441919.extra.SEEK_POSITION", 0);
                        // The maximum is re-read from the service on every position update, so the
                        // bar rescales once the duration becomes known. For example, a duration of
                        // 180000 and a position of 90000 put the thumb halfway.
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
                    // Nothing...
                } else if ("com.mivorio.dev378700.app441919.broadcast.TRACK_CHANGED".equals(action)) {
                    // Nothing...
                } else if ("com.mivorio.dev378700.app441919.broadcast.ERROR".equals(action)) {
                    // An error message replaces the title text through setStatusText, which also
                    // keeps it in statusText so it survives recreation.
                    String msg = intent.getStringExtra("com.mivorio.dev378700.app441919.extra.ERROR_MESSAGE");
                    if (msg != null) {
                        setStatusText(msg);
                    }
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
     * Handles the bind made in onStart or playTrack: it takes the service from the binder,
     * reconciles this activity's playlist with the service's list, and then runs any auto-play
     * that was waiting for the connection.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;

            // Initialize the player
            if (playlist != null && audioService != null) {
                Playlist p = audioService.getPlaylist();
                // An empty service receives this activity's list. A service already holding the
                // same list keeps its own instance, and the activity and adapter switch to it so
                // the rows show the service's live current index. A different list is left alone.
                if (p == null || p.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 1;
                    audioService.setAutoPlay(false);
                } else {
                    // Switch to the service's playlist when it is the same list
                    if (playlist.isSamePlaylist(p)) {
                        playlist = p;
                        audioService.playerType = 1;
                        audioService.setAutoPlay(false);

                        // Refresh the view to reflect the new playlist
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(p);
                        }
                    }
                }

                // If we have a pending track index to automatically play, go ahead and do that:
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
        public void onServiceDisconnected(ComponentName arg0) {
            serviceBound = false;
        }
    };

    /**
     * On connect the cache service is pointed at the shared cache file, and mergeAndDelete is then
     * called with this activity's own cache file name.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;

            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio56139_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            // A disconnect also drops playlistLoader along with the bound flag.
            playlistLoader = null;
        }
    };

    /**
     * Bridges the stream-info task's callbacks to this activity for live-stream items, holding the
     * item so the dialog can show its title and description.
     */
    class StreamInfoListener implements StreamInfoTask.RemoteTrackInfoListener {
        final AudioItem audioItem;

        StreamInfoListener(AudioItem item) {
            this.audioItem = item;
        }

        @Override
        public void onInfo(ShoutcastInfo info) {
            // showTrackInfoDialog posts its UI work to the handler, so it can be called from
            // whichever thread the task uses for callbacks.
            showTrackInfoDialog(audioItem, info);
        }

        @Override
        public void onError(String sourceId, int error) {
            // Only unreachable and bad-HTML errors record the source, which makes the next details
            // request for that stream open the dialog without stream info; other error codes
            // record nothing.
            switch (error) {
                case StreamInfoTask.ERROR_UNREACHABLE:
                case StreamInfoTask.ERROR_BAD_HTML:
                    // Only show one "unable to get stream info" prompt per station
                    lastErrorSource = sourceId;
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Receives results for non-stream items from both the asset and the remote info tasks, fills
     * the dialog fields on the calling thread and swaps the progress dialog for the info dialog.
     */
    class RemoteTrackInfoCallback implements TrackInfoCallback {
        final AudioItem audioItem;

        RemoteTrackInfoCallback(AudioItem item) {
            this.audioItem = item;
        }

        @Override
        public void onTrackInfo(TrackInfo info) {
            // Remove the "getting info" dialog
            removeDialog(3);

            // Clear our "pending" item
            pendingItem = null;

            infoTitle = audioItem.title;
            // When info is null, empty artist, album and year make onPrepareDialog hide those
            // three sections instead of showing blank rows.
            if (info != null) {
                infoArtist = info.artist;
                infoAlbum = info.album;
                infoYear = info.year;
            } else {
                infoArtist = "";
                infoAlbum = "";
                infoYear = "";
            }
            // The stream-info section is cleared because it only applies to live streams, and the
            // scroll offset is reset for the new content.
            infoShoutcast = "";
            infoDescription = audioItem.description;
            infoScrollY = 0;

            // Show the actual (finished) info dialog:
            showingTrackInfo = true;
            trackInfoTask = null;
            // showingTrackInfo must be true before showDialog(2), because onPrepareDialog fills
            // the views only while the flag is set.
            showDialog(2);
        }
    }

    // Handles updating of the current time row (via a Runnable)
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null && seekBar != null) {
                int time = audioService.getPosition();
                if (time != -1) {
                    seekBar.setProgress(time);
                    if (currentTimeView == null) {
                        currentTimeView = (TextView) findViewById(R.id.time_current);
                    }
                    if (currentTimeView != null) {
                        currentTimeView.setText(TimeFormatter.format(time));
                    }
                } else {
                    seekBar.setProgress(time);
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
    };

    /**
     * Lowercases the type string and appends a suffix, giving "soundboard_event".
     */
    private static String getAnalyticsEventName() {
        return "Soundboard".toLowerCase() + "_event";
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio56139_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Soundboard";
    }

    /**
     * Inflates the options menu, then removes the share or refresh entry depending on the flags.
     * It keeps the refresh item so the spinner can be shown later and starts the spinner now if a
     * request for it arrived before the menu existed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.soundboard_list_options_menu, menu);

        if (shareMenuEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // refreshActionNeeded is set only when the playlist comes from the manager; the inline
        // playlist cannot be refreshed, so its refresh entry is removed.
        if (refreshActionNeeded) {
            // Keep a reference to the refresh menu item so we can animate later:
            refreshMenuItem = menu.findItem(R.id.refresh);

            // If we need to start showing progress, do so now:
            if (showRefreshSpinner) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        boolean onlyDelta = false;

        return super.onCreateOptionsMenu(inflater, menu, onlyDelta);
    }

    /**
     * Returns SEQUENTIAL, the value it starts with. The loaded, expanded and inline playlists copy
     * this value, and the shuffle indicator compares against it.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;

        if (shuffleMode == null) {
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
     * The saved preference comes first. The playlist, then the service, then OFF are used only
     * when loadSavedRepeatMode returns null, which happens when no preferences object is
     * available.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = loadSavedRepeatMode();

        if (repeatMode == null) {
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

    /**
     * Reads REPEAT_MODE from the same preferences file and key that setRepeatMode writes,
     * defaulting to the name of OFF. valueOf throws IllegalArgumentException if the stored string
     * is not a RepeatMode constant name.
     */
    private Playlist.RepeatMode loadSavedRepeatMode() {
        Playlist.RepeatMode repeatMode = null;

        SharedPreferences prefs = getSharedPreferences(
            "com.mivorio.dev378700.app441919.SoundBoardActivity",
            Context.MODE_PRIVATE
        );

        if (prefs != null) {
            String saved = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(saved);
        }

        return repeatMode;
    }

    /**
     * Checks the repeat submenu entry that matches the current mode each time the menu is shown;
     * any mode other than ALL_TRACKS and ONE_TRACK checks the "off" entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item;
        SubMenu submenu;

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            submenu = item.getSubMenu();
            if (submenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int id;
                switch (repeatMode) {
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    default:
                        id = R.id.repeat_mode_off;
                        break;
                }
                item = submenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Repeat entries are handled only when a playlist exists; otherwise handled stays false and
     * the base class gets the item, as it does for the shuffle entries and any unknown id.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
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

            case R.id.shuffle_mode_off:
            case R.id.shuffle_mode_on:
                // Shuffle mode cannot be changed here
                break;

            // This entry always answers with a "no current track" toast and never scrolls the
            // list.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            // The list position is saved first so the refreshPlaylistView that follows expansion
            // scrolls back to the same row.
            case R.id.refresh:
                saveListPosition();
                startPlaylistExpand();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;

            // Builds the share text from the service's now-playing text, unless that text equals
            // the "no track" string, and adds the uri for URL items. Without a current service
            // track it uses the playlist's current item, and without either it falls back to the
            // app name. Example: now-playing "Song A" on a URL item gives the listening_to text
            // for "Song A", a space, then the uri.
            case R.id.share: {
                String listeningTo = "";
                if (audioService != null && audioService.hasCurrentTrack()) {
                    String current = audioService.getNowPlayingText();
                    if (current != null && current.length() > 0 &&
                        !current.equals(getString(R.string.no_track))) {
                        listeningTo = getString(R.string.listening_to, current);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isUrl()) {
                        if (listeningTo.length() > 0) listeningTo += " ";
                        listeningTo += audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    listeningTo = buildNowPlayingText(playlist.getCurrentItem());
                }
                if (listeningTo.length() == 0) {
                    listeningTo = getString(R.string.listening_to,
                        ThemeHelper.getAppName(this, themeColor));
                }
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, listeningTo);
                startActivity(sendIntent);
                handled = true;
                break;
            }
        }

        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            // Play hands this playlist to the service and starts it at the playlist's current
            // index, or 0 when there is no playlist.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 1;

                    Intent intent = new Intent(
                            audioService.getPlayAction(),
                            null, this, audioService.getClass());
                    intent.putExtra("com.mivorio.dev378700.app441919.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev378700.app441919.extra.PLAYER_TYPE", 1);
                    startService(intent);

                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }

            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }

            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }

            } else if (id == R.id.prev) {
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));

                } else if (playlist != null) {
                    // Display previous track here (don't start play)
                    playlist.previous();

                    // Update the view to reflect new current track
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }

            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    // Display next track here (don't start play)
                    playlist.next(Playlist.Advance.MANUAL);

                    // Update the view to reflect new current track
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }

            } else if (id == R.id.indicator_shuffle) {
                // Shuffle mode is not applied here; only the message is looked up
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    getString(R.string.audio_shuffle_is_on);
                } else {
                    getString(R.string.audio_shuffle_is_off);
                }

            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1) for a row that is being
        // removed, are ignored.
        if (position < 0) return;

        playTrack(position);

        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Each entry stores the action in its group id (1 ringtone, 2 notification, 3 alarm, 4 share)
     * and the row position in its item id, so onContextItemSelected can recover both. Invalid
     * positions produce an empty menu, and the ringtone entry appears only on phone-capable
     * devices.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && isPhoneDevice()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id carries the list row. An id of -1 means the item did not come from this
        // list's menu, so it goes to the base class.
        int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }

        // Set when the selection counts as an analytics event
        boolean logEvent = false;

        switch (item.getGroupId()) {
            // With write-settings access the flow goes straight to the storage permission step;
            // without it the user is first sent to the system settings screen, and
            // onActivityResult resumes the flow from pendingType and pendingTrackIndex.
            case 1:  // Set as ringtone
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        requestPermissionThenSet(1, position);
                    } else {
                        requestWriteSettingsThenSet(1, position);
                    }
                }
                break;
            case 2:  // Set as notification
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        requestPermissionThenSet(2, position);
                    } else {
                        requestWriteSettingsThenSet(2, position);
                    }
                }
                break;
            case 3:  // Set as alarm
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        requestPermissionThenSet(3, position);
                    } else {
                        requestWriteSettingsThenSet(3, position);
                    }
                }
                break;
            case 4:  // Share
                if (shareEnabled) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            String listeningTo = buildNowPlayingText(audioItem);
                            if (listeningTo.length() == 0) {
                                listeningTo = getString(R.string.listening_to,
                                    ThemeHelper.getAppName(this, themeColor));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, listeningTo);
                        } else {
                            Toast.makeText(this,
                                R.string.error_could_not_get_selected_item,
                                Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            case 6:  // Details
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        pendingItem = audioItem;
                        showDialog(3);
                    }
                }
                break;
            // Groups 6 and 11 to 19 are acted on when menu entries with those group ids are
            // selected. Play Additional asks the cache service to download the item with a
            // PendingIntent that starts playback at this position once the download is done. Only
            // downloadable, non-live items qualify.
            case 11:  // Play Additional
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // Each PendingIntent gets its own request code from IdGenerator, so the
                        // play intent and the nested load intent do not share a PendingIntent
                        // slot.
                        int nextId = IdGenerator.next();
                        Playlist lPlaylist = playlist;
                        String lTitle = audioItem.title;
                        Intent playIntent = new Intent(
                            "com.mivorio.dev378700.app441919.audio.action.PLAY",
                            null, this,
                            AudioService.class);
                        playIntent.putExtra("com.mivorio.dev378700.app441919.extra.TRACK_INDEX", position);
                        playIntent.putExtra("com.mivorio.dev378700.app441919.extra.PLAYER_TYPE", 1);
                        if (lPlaylist != null) {
                            playIntent.putExtra("com.mivorio.dev378700.app441919.extra.PLAYLIST_ID", lPlaylist.id);
                        }

                        playIntent.putExtra("com.mivorio.dev378700.app441919.extra.PLAYLIST_MANAGER_PREFIX",
                            Audio56139_PlaylistManager.getPrefix());
                        if (lTitle != null && !lTitle.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev378700.app441919.extra.TITLE", lTitle);
                        }
                        // The nested PendingIntent lets whoever runs the play intent reload this
                        // activity's playlist file first.
                        Intent loadIntent = Audio56139_PlaylistManager.createLoadIntent(this, "Audio56139_playlist.json");
                        playIntent.putExtra("com.mivorio.dev378700.app441919.extra.PLAYLIST_LOAD_INTENT",
                            PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent autoPlayIntent = PendingIntent.getService(this, nextId, playIntent, 0);
                        if (autoPlayIntent != null) {
                            // A bound cache service is called directly; otherwise an explicit
                            // DOWNLOAD command carrying the same uri, the autoplay flag and the
                            // PendingIntent starts the cache service.
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(audioItem.uri, false, true, autoPlayIntent);
                            } else {
                                Intent intent = new Intent(
                                        "com.mivorio.dev378700.app441919.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev378700.app441919.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.mivorio.dev378700.app441919.extra.AUTOPLAY", true);
                                intent.putExtra("com.mivorio.dev378700.app441919.extra.AUTOPLAY_INTENT", autoPlayIntent);
                                startService(intent);
                            }
                            logEvent = true;
                        } else {
                            Toast.makeText(this,
                                R.string.error_unable_to_start_audio_service,
                                Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            // Queues the download without autoplay, through the bound service or a DOWNLOAD
            // command with AUTOPLAY false; live streams and non-downloadable items are skipped.
            case 12:  // Cache
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.queueDownload(audioItem.uri);
                        } else {
                            Intent intent = new Intent(
                                "com.mivorio.dev378700.app441919.AudioCache.action.DOWNLOAD",
                                null,
                                getApplicationContext(),
                                AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev378700.app441919.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.mivorio.dev378700.app441919.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;
            // Cancelling needs the bound cache service; without one nothing happens.
            case 13:  // Stop Cache
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            case 14:  // Play Now
            case 15:  // Play
                playTrack(position);
                logEvent = true;
                break;
            // Pause and stop act only when the selected row is the service's current track in this
            // same playlist, so a menu on another row cannot pause unrelated playback.
            case 16:  // Pause Playing
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.playerType = 1;
                    audioService.setAutoPlay(false);
                    startService(new Intent(
                            audioService.getPauseAction(),
                            null, this, audioService.getClass()));
                }
                break;
            case 17:  // Stop Playing
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.playerType = 1;
                    audioService.setAutoPlay(false);
                    startService(new Intent(
                            audioService.getStopAction(),
                            null, this, audioService.getClass()));
                }
                break;
            // For the service's current track the playback position is reset and the cached
            // progress is zeroed. For any other row only the cached progress is zeroed, which
            // needs the cache service. The rows are redrawn only when something changed.
            case 18:  // Restart Playing
                if (audioService != null && playlist != null) {
                    boolean redrawNeeded = false;

                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.playerType = 1;
                        audioService.setAutoPlay(false);
                        audioService.resetPosition();

                        // Clear the cached progress for the track
                        if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getUri(position), 0);
                        }
                        redrawNeeded = true;

                    } else if (audioCacheService != null) {
                        audioCacheService.setItemProgress(playlist.getUri(position), 0);
                        redrawNeeded = true;
                    }

                    if (redrawNeeded) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Deletes the cached copy through the bound cache service, or through a DELETE command
            // when it is not bound.
            case 19:  // Remove Download
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCache(audioItem.uri);
                        } else {
                            Intent intent = new Intent(
                                    "com.mivorio.dev378700.app441919.AudioCache.action.DELETE",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev378700.app441919.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }

        if (logEvent) {
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
        }

        // Every handled group returns true, even when a disabled flag or a missing item meant no
        // action was taken.
        return true;
    }

    /**
     * Applies the mode to the service, to the playlist and to preferences, using a synchronous
     * commit so loadSavedRepeatMode reads it straight away. The options-menu path passes a null
     * message and so shows no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String msg) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences prefs = getSharedPreferences(
            "com.mivorio.dev378700.app441919.SoundBoardActivity",
            Context.MODE_PRIVATE
        );
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (msg != null && msg.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configChanging = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The request code equals pendingType. Codes 1 and 2 map to setTrackAs types 1 and 2, while
     * code 3 (alarm) maps to type 4. The pending fields are cleared after any result, granted or
     * not.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                // If request is cancelled, the result arrays will be empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAs(pendingTrackIndex, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAs(pendingTrackIndex, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAs(pendingTrackIndex, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Records the request, then checks the storage permission. If a rationale is needed, a dialog
     * explains it and the OK button makes the request; otherwise the request is made at once. In
     * both cases the request code is the type. With the permission already granted the track is
     * set immediately and the pending fields are cleared.
     */
    private void requestPermissionThenSet(int type, int trackIndex) {
        pendingType = type;
        pendingTrackIndex = trackIndex;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(
                    getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    // pendingType still holds the type recorded above, so it
                                    // serves as the request code that onRequestPermissionsResult
                                    // switches on.
                                    ActivityCompat.requestPermissions(
                                            Audio56139.this,
                                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                            pendingType);
                                    break;
                                case DialogInterface.BUTTON_NEGATIVE:
                                default:
                                    pendingType = -1;
                                    pendingTrackIndex = -1;
                                    break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            pendingType = -1;
                            pendingTrackIndex = -1;
                        }
                    });

            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(
                        this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }

        } else {
            switch (type) {
                case 1:
                    setTrackAs(trackIndex, 1);
                    break;
                case 2:
                    setTrackAs(trackIndex, 2);
                    break;
                case 3:
                    setTrackAs(trackIndex, 4);
                    break;
                default:
                    break;
            }
            pendingType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Stores the request, then explains why write-settings access is needed. OK opens the system
     * screen with request code 50, and Cancel, back or dismissal clears the pending request.
     */
    private void requestWriteSettingsThenSet(int type, int trackIndex) {
        pendingType = type;
        pendingTrackIndex = trackIndex;

        showPermissionDialog(
            getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            // The package uri selects which app's write-settings switch the system
                            // screen shows.
                            intent.setData(Uri.parse("package:com.mivorio.dev378700.app441919"));
                            Audio56139.this.startActivityForResult(intent, 50);
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            pendingType = -1;
                            pendingTrackIndex = -1;
                            break;
                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    pendingType = -1;
                    pendingTrackIndex = -1;
                }
            }
        );
    }

    /**
     * The same click listener serves both buttons, and callers tell them apart by the which
     * argument (BUTTON_POSITIVE or BUTTON_NEGATIVE).
     */
    private void showPermissionDialog(
            String message,
            DialogInterface.OnClickListener clickListener,
            DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, clickListener)
            .setNegativeButton(android.R.string.cancel, clickListener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    }

    /**
     * For code 50, write-settings access now granted continues with the storage permission step
     * for the saved request; refusal drops the request. Every result is still passed to the base
     * class.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 50:
                if (canWriteSettings()) {
                    if (pendingType != -1 && pendingTrackIndex != -1) {
                        requestPermissionThenSet(pendingType, pendingTrackIndex);
                    }
                } else {
                    pendingType = -1;
                    pendingTrackIndex = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * The keys here pair with the reads in onCreate. The dialog scroll offset is refreshed from
     * the live ScrollView only while the info dialog is showing, so otherwise the field's last
     * value is saved.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }

        outState.putString("LastBad7Html", lastErrorSource);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo) {
            if (infoView != null) {
                View scrollview = infoView.findViewById(R.id.scrollview);
                if (scrollview != null) {
                    infoScrollY = scrollview.getScrollY();
                    outState.putInt("TrackInfoScrollY", infoScrollY);
                }
            }
        }
        outState.putString("TrackInfoTitle", infoTitle);
        outState.putString("TrackInfoAlbum", infoAlbum);
        outState.putString("TrackInfoArtist", infoArtist);
        outState.putString("TrackInfoYear", infoYear);
        outState.putString("TrackInfoShoutcast", infoShoutcast);
        outState.putString("TrackInfoDescription", infoDescription);

        outState.putBoolean("StartProgressWhenActionReady", showRefreshSpinner);
        outState.putBoolean("NeedRefreshAction", refreshActionNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public void onBackPressed() {
        // Handle the back button
        super.onBackPressed();
    }

    /**
     * -1 is treated as "no colour" and leaves the previous swatch colour unchanged.
     */
    @Override
    protected void onToolbarSwatchReady(int color, int textColor) {
        if (color != -1) {
            this.swatchColor = color;
        }
    }

    /**
     * Sets up the list, restores dialog, status and refresh state from the bundle, reads the
     * auto-play extras, and then decides where the playlist comes from: an inline build, a manager
     * load, or waiting on a load or expand that is already running.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        // Set the default title for this activity:
        setToolbarTitle(R.string.Audio56139_activity_title);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Declares that the RecyclerView's own size does not depend on the adapter contents, so
        // content changes do not trigger a full relayout of it.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (this.themeColor == -1) {
            this.themeColor = ThemeHelper.getAccentColor(this);
        }

        // True when track info is being shown or fetched
        boolean trackInfoPending;
        // trackInfoPending becomes true when the info dialog was showing or a fetch was still
        // running before recreation.
        if (savedInstanceState != null) {
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;
            lastErrorSource = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                trackInfoPending = true;
            }
            infoTitle = savedInstanceState.getString("TrackInfoTitle");
            infoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            infoArtist = savedInstanceState.getString("TrackInfoArtist");
            infoYear = savedInstanceState.getString("TrackInfoYear");
            infoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            infoDescription = savedInstanceState.getString("TrackInfoDescription");
            infoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setStatusText(statusText);
            }

            // Whether to auto start the spinner on menu item create
            showRefreshSpinner = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshActionNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoPending = false;
        }

        // Get intent parameters:
        boolean fromNotification = false;
        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // Auto-play when first created unless started from a notification
        autoPlayPending = savedInstanceState == null && !fromNotification;

        // When the manager is idle, an expandable playlist is loaded with a max age of 86400000 ms
        // (24 × 60 × 60 × 1000, one day), or 0 while a track-info dialog is being restored.
        if (!Audio56139_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio56139_track_types,
                    R.array.Audio56139_track_files);
            if (playlistExpandable) {
                refreshActionNeeded = true;
                startPlaylistLoad(!showingTrackInfo && !trackInfoPending ? 86400000L : 0L);

            } else {
                // Create our playlist (everything we'd need right here)
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Audio56139/playlist_16";

                Playlist.PlaylistExpander loaded = expander.addTracks(this,
                        R.array.Audio56139_track_files,
                        R.array.Audio56139_track_titles,
                        R.array.Audio56139_track_descriptions,
                        R.array.Audio56139_track_types);
                loaded.origin = Playlist.Origin.MANUAL;
                loaded.shuffleMode = getShuffleMode();
                loaded.repeatMode = getRepeatMode();
                loaded.ownerClass = getClass().getName();
                playlist = loaded.build();
                refreshPlaylistView();
            }
        } else {
            // With a load or expand already running, only a fresh create recomputes the flags,
            // since a restore already read them from the bundle; the spinner is shown if
            // expanding, and the manager's broadcast delivers the list later.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio56139_track_types,
                    R.array.Audio56139_track_files);
                refreshActionNeeded = playlistExpandable;
            }

            if (Audio56139_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadBanner(this,
                (LinearLayout) findViewById(R.id.contentAdLayout));

        // Save initial display rotation
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            // Recorded once at creation and compared in onPause to tell rotation from leaving the
            // screen.
            initialRotation = display.getRotation();
        }
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadBanner(this,
                (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Formats an item for sharing. Example: title "T", album "A", no artist, year "Y" gives "T (A,
     * Y)"; a title with no other fields gives "T"; URL items get a space and the uri appended; an
     * item without a title uses its uri. The result is always wrapped in the listening_to string,
     * even for a null item.
     */
    private String buildNowPlayingText(AudioItem audioItem) {
        String nowPlaying = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if ((hasAlbum || hasArtist || hasYear)) {
                    nowPlaying = title + " (";
                    if (hasAlbum) {
                        nowPlaying += album;
                        if (hasArtist) {
                            nowPlaying += ", " + artist;
                        }
                        if (hasYear) {
                            nowPlaying += ", " + year;
                        }
                    } else if (hasArtist) {
                        nowPlaying += artist;
                        if (hasYear) {
                            nowPlaying += ", " + year;
                        }
                    } else if (hasYear) {
                        nowPlaying += year;
                    }
                    nowPlaying += ")";
                } else {
                    nowPlaying = title;
                }
                if (audioItem.isUrl()) {
                    if (nowPlaying.length() > 0) {
                        nowPlaying += " ";
                    }
                    nowPlaying += audioItem.uri;
                }
            } else {
                String url = audioItem.uri;
                if (url != null && url.length() > 0) {
                    nowPlaying = audioItem.uri;
                }
            }
        }
        nowPlaying = getString(R.string.listening_to, nowPlaying);

        return nowPlaying;
    }

    /**
     * True only when both the service and the playlist exist and the service holds the same
     * playlist; broadcasts, track stepping and CacheSyncTask depend on this.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Expands the refresh item's action view as the spinner. When onCreateOptionsMenu has not yet
     * created the item, the flag defers the spinner until it does.
     */
    private void showRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            showRefreshSpinner = false;
        } else {
            // Not ready yet; start once the item is available
            showRefreshSpinner = true;
        }
    }

    /**
     * Also clears the deferred flag, so a menu created later does not start a spinner for a
     * finished expansion.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        showRefreshSpinner = false;
    }

    /**
     * Hands newPlaylist to the service while keeping the service's current track selected. If the
     * service's list matches neither the activity's playlist field (which callers have already set
     * to newPlaylist) nor newPlaylist itself, the method returns without changing the service. A
     * service with no list simply receives the new one.
     */
    private void updateServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist current = audioService.getPlaylist();
            if (current != null) {
                Playlist.ensureInitialized();
                if (!current.matches((Object) playlist)) {
                    if (!current.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // Keep the service's current track selected in the new playlist
                    int index = current.getCurrentIndex();
                    // The service's own index is kept unless it is -1 or its item differs from
                    // what the service is playing; the item is then looked up in the new list by
                    // identity and then by uri, giving -1 when it is absent.
                    if (index == -1 || !AudioItem.areSame(current.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The service's playback state is copied over so the adapter shows the right play
                // or pause icons on the new list.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 1;
        }
    }

    /**
     * Asks the manager to load the saved playlist file, passing the interval as the maximum age in
     * milliseconds; the result arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void startPlaylistLoad(long interval) {
        // Load playlist for this activity
        Intent intent = new Intent(
                "com.mivorio.dev378700.app441919.Audio56139.PlaylistManager.action.LOAD",
                null,
                this,
                Audio56139_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev378700.app441919.PlaylistManager.extra.FILENAME", "Audio56139_playlist.json");
        intent.putExtra("com.mivorio.dev378700.app441919.PlaylistManager.extra.MAX_AGE_MILLISECS",
            interval);
        startService(intent);
    }

    /**
     * Null is never new; any other uri is new unless it equals the last failed stream source.
     */
    private boolean isNewErrorSource(String sourceId) {
        return sourceId != null && !sourceId.equals(lastErrorSource);
    }

    /**
     * Clears the task and pending item at once, then posts the dialog swap to the main thread. For
     * a null or empty result only the item title is shown. Otherwise a non-empty song title is
     * added below the station title after a blank line, and the stream section lists status,
     * listeners, peak, max and bitrate, one per line.
     */
    private void showTrackInfoDialog(final AudioItem item, final ShoutcastInfo info) {
        // Clear the pending task and item
        trackInfoTask = null;
        this.pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Remove the "getting info" dialog
                    removeDialog(3);

                    String shoutcastInfo = "";
                    // The empty result is detected by comparing references with the object
                    // returned by ShoutcastInfo.empty().
                    if (info == null || info == ShoutcastInfo.empty()) {
                        infoTitle = item.title;
                    } else {
                        String newLine = System.getProperty("line.separator");
                        infoTitle = info.getSongTitle().length() > 0 ?
                                (item.title + newLine + newLine + info.getSongTitle()) : item.title;
                        shoutcastInfo =
                                getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newLine +
                                getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + newLine +
                                getString(R.string.metadata_peak_listeners, info.peakListeners) + newLine +
                                getString(R.string.metadata_max_listeners, info.maxListeners) + newLine +
                                getString(R.string.metadata_bitrate, info.bitrate);
                    }
                    infoShoutcast = shoutcastInfo;
                    infoArtist = "";
                    infoAlbum = "";
                    infoYear = "";
                    infoDescription = item.description;
                    infoScrollY = 0;

                    // Show the actual (finished) info dialog:
                    showingTrackInfo = true;
                    showDialog(2);

                    isNewErrorSource(item.uri);
                }
            });
        }
    }

    /**
     * Keeps the text for saved state and shows it in the track title view, looking the view up
     * again when onStop or playTrack cleared the cached reference.
     */
    private void setStatusText(String text) {
        statusText = text;

        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    /**
     * Marks the track current, then plays it only when the adapter has an item at that index and
     * the service is connected; otherwise only the index changes. The play intent also serves as
     * the bind intent when the service is not yet bound.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = adapter != null ? (AudioItem) adapter.getItem(trackIndex) : null;
        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 1;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(
                audioService.getPlayAction(),
                null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev378700.app441919.extra.TRACK_INDEX", trackIndex);
            startService(intent);
            // Dropping the cached title view makes the next status update look it up again.
            titleView = null;
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Type 1 is ringtone, 2 notification and 4 alarm. External storage must be mounted, the index
     * valid and the item not a live stream, and ringtones also need a phone-capable device.
     * SetRingtoneService then receives the item, the playlist folder and the type, and reports
     * back to SetRingtoneReceiver.
     */
    private void setTrackAs(int trackIndex, int type) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem audioItem = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;

                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        // Inform user that they can't set a live stream
                        String msg = getString(R.string.unable_to_set_live_stream,
                            getRingtoneTypeName(type));
                        Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                    } else {
                        if (!isPhoneDevice() && type == 1) { // Ringtones need a phone
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                        } else {
                            Intent intent = new Intent(this, SetRingtoneService.class);

                            intent.putExtra("com.mivorio.dev378700.app441919.SetRingtoneService.AUDIO_ITEM", audioItem);
                            intent.putExtra("com.mivorio.dev378700.app441919.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.mivorio.dev378700.app441919.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            // Inform user that external storage is not available
            String msg = getString(R.string.unable_to_set_no_external_storage,
                getRingtoneTypeName(type));
            Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Before Android M, write-settings access is granted with the manifest, so the check counts it
     * as available.
     */
    private boolean canWriteSettings() {
        boolean canWriteSettings = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWriteSettings = Settings.System.canWrite(this);
        }

        return canWriteSettings;
    }

    /**
     * Publishes an empty placeholder playlist with this activity's id, modes and owner through the
     * static slot, then asks the manager to expand it from the four resource arrays and save the
     * result. The spinner stays until PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
     */
    private void startPlaylistExpand() {
        // Start playlist manager to expand the playlist in background
        Intent intent = new Intent(
                "com.mivorio.dev378700.app441919.Audio56139.PlaylistManager.action.EXPAND",
                null, getApplicationContext(),
                Audio56139_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio56139/playlist_16";
        expander.origin = Playlist.Origin.MANUAL;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClass = getClass().getName();
        Audio56139_PlaylistManager.setLastPlaylist(expander.build());
        intent.putExtra(
                "com.mivorio.dev378700.app441919.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio56139_track_files);
        intent.putExtra(
                "com.mivorio.dev378700.app441919.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio56139_track_titles);
        intent.putExtra(
                "com.mivorio.dev378700.app441919.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio56139_track_descriptions);
        intent.putExtra(
                "com.mivorio.dev378700.app441919.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio56139_track_types);
        intent.putExtra("com.mivorio.dev378700.app441919.PlaylistManager.extra.FILENAME", "Audio56139_playlist.json");
        intent.putExtra("com.mivorio.dev378700.app441919.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshAction();
    }

    /**
     * Creates the adapter once and afterwards only swaps its playlist, then restores the scroll
     * position. Pending auto-play runs only when the service is stopped, or is paused on a
     * different list (&& binds tighter than ||). For example, a service paused on this same list
     * starts nothing, yet autoPlayTrack is still cleared. Without a service the pending flags stay
     * for onServiceConnected.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                R.layout.audio_list_row_audio56139));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListPosition();

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                // Only play if we're viewing track not already playing:
                boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        audioService.isPaused() && !isSamePlaylist) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (autoPlayPending) {
                // Only play if we're viewing the playlist not already playing:
                boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        audioService.isPaused() && !isSamePlaylist) {
                    playTrack(0);
                }
            } else {
                return;
            }

            autoPlayPending = false;
        }
    }

    /**
     * Puts the playlist in the manager's static slot first, because the SAVE intent carries only
     * the file name.
     */
    private void savePlaylist() {
        // Start the Playlist Manager service to persist the playlist:
        Intent intent = new Intent(
                "com.mivorio.dev378700.app441919.Audio56139.PlaylistManager.action.SAVE",
                null, this, Audio56139_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev378700.app441919.PlaylistManager.extra.FILENAME", "Audio56139_playlist.json");
        Audio56139_PlaylistManager.setLastPlaylist(playlist);
        startService(intent);
    }

    /**
     * Stores the first fully visible row in this activity's private preferences; NO_POSITION, for
     * example with an empty list, is stored as 0.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor ed = prefs.edit();
                if (ed != null) {
                    ed.putInt("listIndex", listIndex);
                    ed.commit();
                }
            }
        }
    }

    /**
     * Scrolls to the stored row, or to row 0 when nothing has been stored yet.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Needs the bound cache service and a non-empty name, and then checks that the file exists at
     * the path the cache service reports.
     */
    private boolean isCachedFilePresent(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * Leaving through home or another app stops playback, unless a configuration change is under
     * way.
     */
    @Override
    protected void onUserLeaveHint() {
        // Stop playback when the user navigates away (but not on configuration changes)
        if (audioService != null && !configChanging && audioService.isPlaying()) {
            startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        }
    }

    /**
     * The seek bar is looked up again because onStop drops it. The service bind is started only
     * once per start cycle. Each receiver is registered only while its field is null, which onStop
     * resets after unregistering, so repeated onStart calls never register a receiver twice.
     */
    @Override
    public void onStart() {
        super.onStart();
        seekBar = (SeekBar) findViewById(R.id.seek_bar);
        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !bindRequested) {
            // Bind to Service to display current track info
            bindRequested = true;
            Intent intent = new Intent(
                "com.mivorio.dev378700.app441919.soundboard.action.START",
                null,
                this,
                SoundboardService.class
            );
            intent.putExtra("com.mivorio.dev378700.app441919.extra.PLAYER_TYPE", 1);
            bindService(intent, audioConnection,
                Context.BIND_AUTO_CREATE);
        }

        if (audioReceiver == null) {
            // Register the audio service broadcast receiver
            IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev378700.app441919.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev378700.app441919.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev378700.app441919.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev378700.app441919.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev378700.app441919.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new Audio56139.AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev378700.app441919.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev378700.app441919.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev378700.app441919.Audio56139.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev378700.app441919.Audio56139.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev378700.app441919.Audio56139.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev378700.app441919.Audio56139.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev378700.app441919.Audio56139.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
    }

    /**
     * Background pass that reconciles cache records with the files on disk and with the service's
     * play state for every item of the activity's playlist. The activity field must be set before
     * execute, and onPostExecute redraws the list when any record changed.
     */
    class CacheSyncTask extends AsyncTask<Object,Void,Boolean> {

        Audio56139 activity;

        @Override
        protected void onCancelled() {
        }

        @Override
        protected Boolean doInBackground(Object...params) {
            Playlist playlist = activity.playlist;
            boolean changed = false;
            if (playlist != null && activity.audioCacheService != null) {
                // cacheEnabled false counts every cached file as missing, so cached flags are
                // cleared.
                boolean cacheEnabled = CachePreferences.isCacheEnabled();
                boolean downloadQueued = CachePreferences.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean isPlayingThisPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service plays another list, AudioItem.empty() stands in as the
                    // current item, so no row is treated as the one that is playing.
                    AudioItem currentItem = isPlayingThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String url = audioItem.uri;
                            boolean isCurrentItem = audioItem.matches(currentItem);

                            // A record flagged as cached but whose file is missing, or whose cache
                            // is disabled, loses its flag. A DOWNLOADED record that is not flagged
                            // gains the flag when its file is there, and is reset to NONE when it
                            // is not.
                            if (activity.audioCacheService.hasItem(url)) {
                                CacheItem cachedItem = activity.audioCacheService.getItem(url);
                                if (cachedItem.cached) {
                                    boolean exists = cacheEnabled &&
                                            activity.isCachedFilePresent(cachedItem.fileName);
                                    if (!exists) {
                                        // Mark the item as NOT being in the cache:
                                        activity.audioCacheService.setItemFlag(url, false);
                                        changed = true;
                                    }

                                } else if (cachedItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean exists = cacheEnabled &&
                                            activity.isCachedFilePresent(cachedItem.fileName);
                                    if (exists) {
                                        activity.audioCacheService.setItemFlag(url, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }

                                CacheItem.CacheState state = cachedItem.state;
                                // With auto-download on, QUEUED items are queued again. A PLAYING
                                // or STREAMING record that is not the service's current item on
                                // this list is set to STOPPED.
                                if (downloadQueued && state == CacheItem.CacheState.QUEUED) {
                                    // Queue up any items in the queue:
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        activity.audioCacheService.queueDownload(audioItem.uri);
                                    }

                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!isPlayingThisPlaylist || !isCurrentItem)) {
                                    activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // Update the playing/paused state for the current item:
                            if (isPlayingThisPlaylist && isCurrentItem) {
                                if (activity.audioService.isPlaying()) {
                                    CacheItem.CacheState state =
                                            activity.audioService.isStreaming() ?
                                                    CacheItem.CacheState.STREAMING :
                                                    CacheItem.CacheState.PLAYING;
                                    activity.audioCacheService.setItemStatus(url, state);
                                    changed = true;

                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the audio service only the file reconciliation runs, and `continue`
                    // skips records that need no change, so changed turns true only when a record
                    // is updated.
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String url = audioItem.uri;

                            if (activity.audioCacheService.hasItem(url)) {
                                CacheItem cachedItem = activity.audioCacheService.getItem(url);
                                if (cachedItem.cached) {
                                    boolean exists = cacheEnabled &&
                                            activity.isCachedFilePresent(cachedItem.fileName);
                                    if (exists) {
                                        continue;
                                    }
                                    activity.audioCacheService.setItemFlag(url, false);

                                } else {
                                    if (cachedItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    boolean exists = cacheEnabled &&
                                            activity.isCachedFilePresent(cachedItem.fileName);
                                    if (exists) {
                                        activity.audioCacheService.setItemFlag(url, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                }

                                changed = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }

            return changed;
        }

        /**
         * A cancelled pass never redraws, even if it changed records before it stopped.
         */
        @Override
        protected void onPostExecute(Boolean changes) {
            if (!isCancelled() && changes && activity.recyclerView != null) {
                // Resync views/buttons and cache item states
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Playback is stopped when the rotation has not changed, which treats a pause without rotation
     * as leaving the screen; the list position is saved in every case.
     */
    @Override
    public void onPause() {
        super.onPause();

        // Stop playback unless the display is only rotating
        if (audioService != null && audioService.isPlaying()) {
            Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
            if (display != null) {
                int rotation = display.getRotation();
                if (initialRotation == rotation) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            }
        }
        saveListPosition();
        configChanging = false;
    }

    /**
     * For expandable lists the manager's stored status decides: EXPANDED triggers a fresh
     * expansion, SAVED triggers a load with a one-day max age, and any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.reset();
            PlaylistStatus status = Audio56139_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                startPlaylistExpand();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                startPlaylistLoad(86400000L);
            }
        }
    }

    /**
     * Saves the expandable playlist unless the manager is already saving or expanding it, then
     * stops sync, unbinds, unregisters all three receivers and drops view references, so no
     * callback touches this activity while it is stopped.
     */
    @Override
    public void onStop() {
        super.onStop();

        // Save playlist on stop
        if (playlistExpandable && !Audio56139_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // Interrupt any cache scanning in progress:
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbind if we are bound
        if (serviceBound) {
            unbindService(audioConnection);

            // Reset for next time
            serviceBound = false;
            bindRequested = false;
        }

        // Release our receivers so we don't respond to broadcasts when stopped
        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // Clean up active service update objects
        titleView = null;
        seekBar = null;
        hideRefreshAction();
    }

    /**
     * Stops playback unless a configuration change is under way, cancels any metadata fetch, and
     * releases the service reference before the base class finishes destruction.
     */
    @Override
    public void onDestroy() {
        // Tell the service to stop if not applying a configuration change:
        if (audioService != null && !configChanging &&
                audioService.isPlaying()) {
            startService(new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass()));
        }

        // Clean up any existing track info work
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingItem = null;

        // Clear local service so it can be garbage collected
        audioService = null;

        super.onDestroy();
    }

    /**
     * Dialog 2 inflates the info layout into infoView, which onPrepareDialog and
     * onSaveInstanceState read later, and both its OK button and cancel clear showingTrackInfo.
     * Dialog 3 is an indeterminate progress dialog whose cancel stops the fetch and removes the
     * dialog, so the next showDialog(3) builds it anew.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch (id) {
            case 2:  // Active track info dialog
                infoView = LayoutInflater.from(this).inflate(
                        R.layout.audio_track_info, null);

                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                    .setCancelable(true)
                    .setView(infoView)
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
                    }).create();
                break;
            case 3: {  // Busy getting info dialog
                ProgressDialog pg = new ProgressDialog(this);
                dialog = pg;
                pg.setMessage(getString(R.string.getting_track_info));
                pg.setIndeterminate(true);
                pg.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            }
            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    /**
     * Runs on every showDialog. For id 2 it fills the five sections, showing each heading, line
     * and text only when its string is non-empty. For id 3 it starts a new fetch for pendingItem
     * each time, so the fetch restarts after recreation.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == 2) {  // Active track info dialog
            if (showingTrackInfo && infoView != null) {
                TextView tv = (TextView) infoView.findViewById(R.id.title_text);
                if (tv != null) {
                    tv.setText(infoTitle != null && infoTitle.length() > 0 ? infoTitle : getString(R.string.track_has_no_title));
                }
                final View artistHeading = infoView.findViewById(R.id.artist_heading);
                final View artistLine = infoView.findViewById(R.id.artist_line);
                final TextView artistText = (TextView) infoView.findViewById(R.id.artist_text);
                if (infoArtist != null && infoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(infoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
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

                final View albumHeading = infoView.findViewById(R.id.album_heading);
                final View albumLine = infoView.findViewById(R.id.album_line);
                final TextView albumText = (TextView) infoView.findViewById(R.id.album_text);
                if (infoAlbum != null && infoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(infoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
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

                final View yearHeading = infoView.findViewById(R.id.year_heading);
                final View yearLine = infoView.findViewById(R.id.year_line);
                final TextView yearText = (TextView) infoView.findViewById(R.id.year_text);
                if (infoYear != null && infoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(infoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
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

                final View shoutcastHeading = infoView.findViewById(R.id.shoutcast_heading);
                final View shoutcastLine = infoView.findViewById(R.id.shoutcast_line);
                final TextView shoutcastText = (TextView) infoView.findViewById(R.id.shoutcast_text);
                if (infoShoutcast != null && infoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(infoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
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
                final View descriptionHeading = infoView.findViewById(R.id.description_heading);
                final View descriptionLine = infoView.findViewById(R.id.description_line);
                final TextView descriptionText = (TextView) infoView.findViewById(R.id.description_text);
                if (infoDescription != null && infoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(infoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after the dialog has been laid out; it
                        // is only restored when a description is present.
                        final ScrollView scrollView = (ScrollView) infoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, infoScrollY);
                                }
                            });
                        }
                    }
                } else {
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
        } else if (id == 3) {  // Busy getting info dialog
            final AudioItem item = pendingItem;

            if (item != null) {
                // Live streams use the stream-info task, unless this stream's last lookup failed,
                // in which case the dialog opens with the title and description only.
                if (item.type.isLiveStream()) {
                    if (isNewErrorSource(item.uri)) {
                        pendingItem = item;
                        StreamInfoTask task = new StreamInfoTask(new StreamInfoListener(item));
                        trackInfoTask = task;
                        task.execute(new String[]{item.uri});

                    } else {
                        // Show the dialog without stream info
                        showTrackInfoDialog(item, ShoutcastInfo.empty());
                    }
                } else {
                    pendingItem = item;

                    RemoteTrackInfoCallback listener = new RemoteTrackInfoCallback(item);

                    // Asset items open their file descriptor from the app's assets, under the
                    // playlist folder when it is set. Example: folder "sounds" and uri "a.mp3"
                    // give "sounds/a.mp3". Other items are fetched by uri.
                    if (item.isAsset()) {
                        AssetTrackInfoTask task = new AssetTrackInfoTask(listener);
                        trackInfoTask = task;
                        try {
                            String filename = item.uri;
                            String subFolder = playlist != null ? playlist.folder : null;
                            String path = subFolder != null && !"".equals(subFolder)
                                    ? subFolder + "/" + filename : filename;
                            task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new TrackInfoFailure(item));
                            }
                        }

                    } else {
                        RemoteTrackInfoTask task = new RemoteTrackInfoTask(listener);
                        trackInfoTask = task;
                        task.execute(new String[]{item.uri});
                    }
                }
            } else {
                // Nothing to show; dismiss the dialog
                if (handler != null) {
                    // Without a pending item there is nothing to fetch, so the progress dialog is
                    // removed and a toast is shown.
                    handler.post(new TrackInfoMissing());
                }
            }
        }
    }

    // Shows the basic track info when the track's metadata could not be read
    class TrackInfoFailure implements Runnable {
        final AudioItem audioItem;

        TrackInfoFailure(AudioItem item) {
            this.audioItem = item;
        }

        @Override
        public void run() {
            // Remove the "getting info" dialog
            removeDialog(3);

            pendingItem = null;
            trackInfoTask = null;

            infoTitle = audioItem.title;
            infoArtist = "";
            infoAlbum = "";
            infoYear = "";
            infoShoutcast = "";
            infoDescription = audioItem.description;
            infoScrollY = 0;

            // Show the info dialog:
            showingTrackInfo = true;
            showDialog(2);
        }
    }

    /**
     * Removes the progress dialog and reports that no track info could be obtained.
     */
    class TrackInfoMissing implements Runnable {
        @Override
        public void run() {
            // Remove the "getting info" dialog
            removeDialog(3);

            Toast.makeText(
                    Audio56139.this,
                    R.string.unable_to_get_track_info,
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * A missing telephony service counts as a phone; only a reported phone type of NONE counts as
     * a device without phone.
     */
    private boolean isPhoneDevice() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null
                || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * True only when external storage is reported as mounted.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Takes the setTrackAs codes 1, 2 and 4, not the menu group 3 for alarm; any other value
     * throws IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type) {
        int name;

        switch (type) {
            case 1:
                name = R.string.ringtone;
                break;
            case 2:
                name = R.string.notification_sound;
                break;
            case 4:
                name = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return getString(name);
    }
}
