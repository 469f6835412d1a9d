/*
 * An Android activity that shows a fixed set of audio tracks in a RecyclerView and plays them
 * through a bound audio service. It also lets the user set a track as ringtone, notification or
 * alarm sound, share it, cache it, and view its track info. onCreate either builds the playlist
 * straight from resource arrays or asks Audio56122_PlaylistManager to load or expand it.
 * PlaylistManagerReceiver then installs the result, reconciles it with the service and redraws the
 * list. onStart binds the service and registers three local receivers, and onStop undoes both.
 * Permission steps and dialogs pass work along through shared fields such as pendingGroup,
 * pendingTrackIndex, pendingTrack and the trackInfo fields.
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
 * The activity is its own button click listener and the PlaylistAdapter's item click and context
 * menu listener. Each context menu item carries an action group id and a track index, and
 * onContextItemSelected dispatches on them.
 */
public class Audio56122 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Holds the string last reported to a stream info error listener for a bad page or unreachable
     * stream. isNewHtml compares a track URI against it so the same URI is not fetched again. It
     * is volatile so that a write from the listener is seen by the thread that reads it, and it is
     * kept across recreation under "LastBad7Html".
     */
    volatile String lastBadHtml;
    private static boolean firstRun = true;
    /**
     * Static, so every instance of this activity shares one helper; isParentReachable queries it.
     */
    private static ParentChecker activityHelper = new ParentChecker();
    private int toolbarColor;
    int accentColor = -1;
    /**
     * pendingGroup (1 ringtone, 2 notification, 3 alarm) and pendingTrackIndex record which sound
     * to set while a permission dialog or the system settings screen is open. Both are -1 when
     * nothing is pending, and every outcome path resets them to -1.
     */
    private int pendingGroup = -1;
    private int pendingTrackIndex = -1;
    private int noValueMarker = -536870913;
    private int noValueMarkerAlt = -536870913;
    /**
     * needRefreshAction decides whether the options menu keeps its refresh item. refreshInProgress
     * remembers that a refresh started before that item existed, so onCreateOptionsMenu can show
     * the progress view later. Both are saved in instance state.
     */
    private boolean needRefreshAction;
    private boolean refreshInProgress;
    /**
     * Set when the track resources call for expansion through the playlist manager rather than
     * building the playlist in place. It controls saving in onStop and reloading in onRestart.
     */
    private boolean playlistExpandable;
    private Playlist playlist;
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    private boolean cacheBound;
    /**
     * Filled in by cacheConnection. The context menu download actions and CacheSyncTask use it
     * directly when it is non-null and fall back to intents otherwise.
     */
    private AudioCacheService cacheService;
    private PlaylistLoadTask pendingLoad;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    private MenuItem refreshItem;
    private CacheSyncTask cacheSyncTask;
    private PlayerType playerType = PlayerType.STREAM;
    private String statusText;
    /**
     * serviceBound is set by the connection callback, and serviceBindRequested is set as soon as
     * bindService is called. Checking both keeps onStart and playTrack from binding twice before
     * the first connection arrives.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause. While it is set,
     * onDestroy and onUserLeaveHint leave playback running, because the activity is being
     * recreated rather than left.
     */
    private boolean retainingInstance;
    /**
     * autoPlayTrack comes from the launch intent's "AutoPlayTrack" extra on a fresh start (-1
     * means none). autoPlayPending asks for track 0 instead. Whichever of onServiceConnected and
     * refreshList first has both a playlist and a service consumes the request.
     */
    private boolean autoPlayPending;
    private int autoPlayTrack = -1;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView titleView;
    /**
     * A single Toast is reused so that quick repeat-mode changes replace the shown text instead of
     * queueing one toast per tap.
     */
    private Toast toast = null;
    /**
     * Display rotation captured in onCreate; onPause compares against it to decide whether to stop
     * playback.
     */
    private int startRotation = -1;
    /**
     * Receives the audio service through the binder's serviceReference and reconciles playlists.
     * An empty service adopts the activity's playlist. A service already holding the same playlist
     * keeps its own instance, which the activity and adapter then switch to so they share its
     * current index and state.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceReference.get();
            serviceBound = true;
            // With no playlist yet nothing is reconciled here, and any auto-play request stays
            // pending. refreshList or PlaylistManagerReceiver handles it once the playlist
            // arrives.
            if (playlist != null) {
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist == null || servicePlaylist.size() == 0) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 1;
                        audioService.setAutoPlay(false);
                    } else if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.playerType = 1;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                    // A specific track wins over the generic request. For example, AutoPlayTrack=3
                    // plays index 3 and clears both fields, so track 0 is not also started.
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
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService keeps its last reference.
            serviceBound = false;
        }
    };
    /**
     * Connection to the cache service. On connect it keeps the service reference, then selects
     * "audio_cache.dat" before passing "Audio56122_cache.dat" to mergeAndDelete. On disconnect it
     * drops pendingLoad.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            cacheService = (AudioCacheService) binder.serviceReference.get();
            cacheBound = true;
            cacheService.selectFile("audio_cache.dat");
            cacheService.mergeAndDelete("Audio56122_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            pendingLoad = null;
        }
    };
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;
    /**
     * Each run toggles the current-time label between visible and invisible and flips
     * blinkVisible, so the label alternates on successive runs of BlinkHelper.
     */
    private BlinkHelper blinker = new BlinkHelper(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });
    private boolean blinkVisible = false;
    /**
     * Created when the activity is constructed, so posted runnables run on the main thread; dialog
     * and toast updates are routed through it.
     */
    private final Handler handler = new Handler();
    /**
     * Refreshes the seek bar and elapsed-time label from the service's position. A position of -1
     * shows "0:00". The runnable reposts itself every 1000 ms only while the service reports
     * playing, so after a pause or stop it must be posted again to resume.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        // The time label is looked up lazily and cached; it stays null if the
                        // layout has no R.id.time_current.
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
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };
    /**
     * Content of the track info dialog (id 2), filled by the info callbacks and onTrackInfoReady
     * and read by onPrepareDialog. These fields are saved in onSaveInstanceState so the dialog can
     * be rebuilt after recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    boolean showingTrackInfo;
    private View trackInfoView;
    /**
     * The running info fetch, kept so that cancelling dialog 3 or destroying the activity can stop
     * it. pendingTrack is the item whose info dialog 3 should fetch, and it is also saved as
     * "GettingTrackInfo".
     */
    TrackInfoTask metadataTask;
    AudioItem pendingTrack;

    /**
     * Builds the share text: the title, then any of artist, album and year in parentheses, then
     * the URI for URL items. For example, title "Song", artist "A", no album and year "1999" give
     * "Song (A, 1999)". An untitled item yields just its URI, and a null item yields an empty
     * string. The result is always passed through R.string.listening_to.
     */
    private String describeItem(AudioItem item) {
        String description;
        String itemDescription = "";
        if (item != null) {
            description = item.title;
            if (description != null && description.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    description = description + " (";
                    if (hasArtist) {
                        description = description + artist;
                        if (hasAlbum) {
                            description = description + ", " + album;
                        }
                        if (hasYear) {
                            description = description + ", " + year;
                        }
                    } else if (hasAlbum) {
                        description = description + album;
                        if (hasYear) {
                            description = description + ", " + year;
                        }
                    } else if (hasYear) {
                        description = description + year;
                    }
                    description = description + ")";
                }
                if (item.isUrl()) {
                    if (description.length() > 0) {
                        description = description + " ";
                    }
                    description = description + item.uri;
                }
            } else {
                description = "";
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    description = item.uri;
                }
            }
            itemDescription = description;
        }
        return getString(R.string.listening_to, itemDescription);
    }

    /**
     * Second permission step for setting a sound; the first is write-settings access. It records
     * the request, then checks storage write permission. If that is granted, it dispatches at once
     * and clears the pending fields. If not, it asks for permission, after a rationale dialog when
     * Android says one is due. onRequestPermissionsResult finishes the job using the group number
     * as the request code.
     */
    private void setSoundWithPermission(int type, int position) {
        this.pendingGroup = type;
        this.pendingTrackIndex = position;
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String permission_message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            // BUTTON1 has the value of BUTTON_POSITIVE (-1). showPermissionDialog
                            // attaches this listener to both buttons, so Cancel (-2) reaches the
                            // default branch and clears the request.
                            case DialogInterface.BUTTON1: /*-1*/
                                String[] permissions = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE};
                                ActivityCompat.requestPermissions(Audio56122.this, permissions, pendingGroup);
                                return;
                            default:
                                pendingGroup = -1;
                                pendingTrackIndex = -1;
                                return;
                        }
                    }
                };
                // Dismissing with back or an outside tap also abandons the request.
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingGroup = -1;
                        pendingTrackIndex = -1;
                    }
                };
                showPermissionDialog(permission_message, clickListener, cancelListener);
                return;
            }
            // The request code is the group (1, 2 or 3), which is how onRequestPermissionsResult
            // picks the ringtone type.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            return;
        }
        // Groups 1, 2 and 3 map to the ringtone, notification and alarm types, the only three
        // that getRingtoneTypeLabel accepts.
        switch (type) {
            case 1:
                setRingtoneOfType(position, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setRingtoneOfType(position, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setRingtoneOfType(position, RingtoneManager.TYPE_ALARM);
                break;
        }
        // Cleared only on the granted path, so the pending fields survive while a permission
        // request is still open.
        this.pendingGroup = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * Asks the playlist manager service to load the saved playlist file, passing a maximum age in
     * milliseconds (DAY_IN_MILLIS is 86,400,000). The outcome comes back as a PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED broadcast. PlaylistManagerReceiver answers the latter by expanding from
     * resources.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.mivorio.dev378700.app441919.Audio56122.PlaylistManager.action.LOAD", null, this, Audio56122_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev378700.app441919.PlaylistManager.extra.FILENAME", "Audio56122_playlist.json");
        intent.putExtra("com.mivorio.dev378700.app441919.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Completes a live-stream info request. It clears the task references at once and then posts
     * the dialog work to the main thread, since the stream listener may call back from elsewhere.
     * Artist, album and year are blanked so onPrepareDialog hides those rows, and the stream
     * statistics go into the ShoutcastInfo row.
     */
    private void onTrackInfoReady(final AudioItem track, final ShoutcastInfo info) {
        this.metadataTask = null;
        this.pendingTrack = null;
        if (this.handler != null) {
            Runnable showInfoTask = new Runnable() {
                @Override
                public final void run() {
                    String shoutcastInfo;
                    removeDialog(3);
                    // ShoutcastInfo.empty() is the value passed when no lookup was made, so it
                    // shows the plain title with an empty stream section.
                    if (info == null || info == ShoutcastInfo.empty()) {
                        trackInfoTitle = track.title;
                        trackInfoShoutcast = "";
                    } else {
                        String newline = System.getProperty("line.separator");
                        if (info.getSongTitle().length() > 0) {
                            // With a song title the heading becomes the track title, a blank line,
                            // then the song. For example, "Radio One", a blank line, then "Artist
                            // - Song".
                            shoutcastInfo = track.title + newline + newline + info.getSongTitle();
                        } else {
                            shoutcastInfo = track.title;
                        }
                        trackInfoTitle = shoutcastInfo;
                        // The stream text is five lines: online or offline by a nonzero status,
                        // current and unique listeners, peak, maximum, and bitrate.
                        shoutcastInfo = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newline;
                        shoutcastInfo = shoutcastInfo + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + newline;
                        shoutcastInfo = shoutcastInfo + getString(R.string.metadata_peak_listeners, info.peakListeners) + newline;
                        shoutcastInfo = shoutcastInfo + getString(R.string.metadata_max_listeners, info.maxListeners) + newline;
                        trackInfoShoutcast = shoutcastInfo + getString(R.string.metadata_bitrate, info.bitrate);
                    }
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = track.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(track.uri);
                }
            };
            this.handler.post(showInfoTask);
        }
    }

    /**
     * Applies a repeat mode everywhere it is held: the service, the playlist, and the REPEAT_MODE
     * preference that getRepeatMode reads first. The name() written here is what loadRepeatMode's
     * valueOf expects. The options menu passes a null message and so shows no toast, while the
     * repeat button passes one.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
        SharedPreferences sPrefs = getSharedPreferences("com.mivorio.dev378700.app441919.SoundBoardActivity", Context.MODE_PRIVATE);
        if (sPrefs != null) {
            SharedPreferences.Editor prefsEditor = sPrefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("REPEAT_MODE", repeatMode.name());
                prefsEditor.commit();
            }
        }
        if (message != null && message.length() > 0 && message != null && message.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }
    }

    /**
     * The same click listener serves OK and Cancel, so callers must tell them apart by the button
     * id.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener positiveOnClickListener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, positiveOnClickListener).setNegativeButton(android.R.string.cancel, positiveOnClickListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * False for null and for the URI last recorded as bad, which makes onPrepareDialog show empty
     * stream info instead of fetching again.
     */
    private boolean isNewHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Requires the cache service to be bound; a null or empty file name counts as absent. The path
     * comes from cacheService.getFilePath, and the file's presence on disk decides.
     */
    private boolean cachedFileExists(String fileName) {
        return this.cacheService != null && fileName != null && fileName.length() > 0 && new File(this.cacheService.getFilePath(fileName)).exists();
    }

    /**
     * The text is stored even when the view is missing, so onSaveInstanceState can carry it across
     * recreation. playTrack and onStop null titleView to force a fresh lookup.
     */
    private void setStatusText(final String statusText) {
        this.statusText = statusText;
        if (this.titleView == null) {
            this.titleView = (TextView) findViewById(R.id.track_title);
        }
        if (this.titleView != null) {
            this.titleView.setText(statusText);
        }
    }

    /**
     * First permission step for setting a sound. It explains why write-settings access is needed,
     * and OK opens the system screen for this package with request code 50. onActivityResult then
     * re-checks access and continues to the storage step. Cancel or dismissal clears the pending
     * request.
     */
    private void requestWriteSettingsPermission(int type, int position) {
        this.pendingGroup = type;
        this.pendingTrackIndex = position;
        String permission_message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON1: /*-1*/
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The "package:" URI points the settings screen at this app's own toggle.
                        intent.setData(Uri.parse("package:com.mivorio.dev378700.app441919"));
                        startActivityForResult(intent, 50);
                        return;
                    default:
                        pendingGroup = -1;
                        pendingTrackIndex = -1;
                        return;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingGroup = -1;
                pendingTrackIndex = -1;
            }
        };
        showPermissionDialog(permission_message, clickListener, cancelListener);
    }

    // Carries the service's current track and position over to a freshly loaded playlist.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // When the service already holds a playlist, it tries to keep the service's current track
        // selected in the new list and copies over the playback state. The service then always
        // adopts the new list, including when it had none.
        if (this.audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                // Must run before matches and isSamePlaylist are used on these playlists.
                Playlist.ensureInitialized();
                // If the service's list differs from the activity's old list, the index is carried
                // over only when it is the same playlist as the new one; otherwise the service
                // keeps its own list. When it does match the old list, the index step is skipped
                // but the playback state is still copied.
                if (!servicePlaylist.matches(this.playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int trackIndex = servicePlaylist.getCurrentIndex();
                    // The service index is trusted only if it still points at the item the service
                    // is playing. Otherwise the new list is searched by item, then by URI. For
                    // example, if the playing track moved from index 4 to 6, indexOf gives 6.
                    if (trackIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(trackIndex), this.audioService.getCurrentItem())) {
                        AudioItem currentTrack = this.audioService.getCurrentItem();
                        if (currentTrack != null) {
                            trackIndex = newPlaylist.indexOf(currentTrack);
                            if (trackIndex == -1) {
                                trackIndex = newPlaylist.indexOfUri(currentTrack.uri);
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }
                    // An index not found (-1) or out of range leaves the new playlist's own
                    // current index unchanged.
                    if (newPlaylist.isValidIndex(trackIndex)) {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }
                newPlaylist.playbackState = this.audioService.getPlaybackState();
            }
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.playerType = 1;
        }
    }

    /**
     * Plays one list position. It sets the playlist's current index and checks the adapter has an
     * item there (adapter positions equal playlist indexes). It then gives the service the
     * playlist and sends a play intent with TRACK_INDEX. startService keeps playback independent
     * of binding, and the bind happens only if no connection exists yet. With no adapter item or
     * no service, only the index changes.
     */
    private void playTrack(int position) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        AudioItem track = adapter != null ? (AudioItem) adapter.getItem(position) : null;
        if (track != null) {
            if (this.audioService != null) {
                this.audioService.setPlaylist(this.playlist);
                this.audioService.playerType = 1;
                this.audioService.setAutoPlay(false);
                Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                intent.putExtra("com.mivorio.dev378700.app441919.extra.TRACK_INDEX", position);
                startService(intent);
                this.titleView = null;
                if (!this.serviceBound) {
                    this.serviceBindRequested = true;
                    bindService(intent, this.audioConnection, Context.BIND_AUTO_CREATE);
                }
            }
        }
    }

    /**
     * Checks run in order: external storage mounted, a playlist present, a valid index with an
     * item, not a live stream, and, for ringtones only, a phone radio. Each failure shows its own
     * toast. On success SetRingtoneService receives the item, the playlist folder and the type,
     * and later reports back through the RINGTONE_SET or ERROR broadcast.
     */
    private void setRingtoneOfType(int trackIndex, int type) {
        if (isStorageMounted()) {
            AudioItem item;
            if (this.playlist != null) {
                item = this.playlist.isValidIndex(trackIndex) ? this.playlist.getItem(trackIndex) : null;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeLabel(type)), Toast.LENGTH_LONG).show();
                        return;
                    } else if (hasPhoneService() || type != RingtoneManager.TYPE_RINGTONE) {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev378700.app441919.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev378700.app441919.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        intent.putExtra("com.mivorio.dev378700.app441919.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                        return;
                    } else {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeLabel(type)), Toast.LENGTH_LONG).show();
    }

    /**
     * Only the ringtone, notification and alarm types have labels, and any other value throws
     * IllegalArgumentException. Callers pass just those three constants.
     */
    private String getRingtoneTypeLabel(int type) {
        int resId;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(resId);
    }

    /**
     * Evaluates to "soundboard_event".
     */
    private static String getAnalyticsEventName() {
        return "Soundboard".toLowerCase() + "_event";
    }

    /**
     * Rebuilds the playlist from the track resource arrays through the manager service. It first
     * publishes an empty skeleton carrying the id, modes and owner class, which the manager fills
     * from the FILES, TITLES, DESCRIPTIONS and TRACK_TYPES arrays. It then saves to the playlist
     * file because SAVE_AFTER_EXPANDING is true. The refresh progress shows until a
     * PLAYLIST_EXPANDED broadcast, or an ERROR broadcast with ERROR_EXPANDING, hides it.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev378700.app441919.Audio56122.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio56122_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        // Uses the same id as the playlist onCreate builds directly, so both paths give the list
        // one identity.
        expander.id = "Audio56122/playlist_0";
        expander.origin = Playlist.Origin.MANUAL;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClass = getClass().getName();
        // The skeleton must be published before startService so the manager finds it when it
        // handles EXPAND.
        Audio56122_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.mivorio.dev378700.app441919.PlaylistManager.extra.FILES_RES_ID", R.array.Audio56122_track_files);
        intent.putExtra("com.mivorio.dev378700.app441919.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio56122_track_titles);
        intent.putExtra("com.mivorio.dev378700.app441919.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio56122_track_descriptions);
        intent.putExtra("com.mivorio.dev378700.app441919.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio56122_track_types);
        intent.putExtra("com.mivorio.dev378700.app441919.PlaylistManager.extra.FILENAME", "Audio56122_playlist.json");
        intent.putExtra("com.mivorio.dev378700.app441919.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshAction();
    }

    /**
     * Attaches the current playlist to the list, creating the adapter the first time and swapping
     * its playlist afterwards. It then scrolls back to the saved position and, once both playlist
     * and service exist, serves any pending auto-play request.
     */
    private void refreshList() {
        if (this.recyclerView != null) {
            if (this.recyclerView.getAdapter() == null) {
                // The activity passes itself three times: as context, item click listener and
                // context menu listener.
                this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio56122));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(this.playlist);
                }
            }
            restoreListPosition();
            if (this.playlist != null && this.audioService != null) {
                // Auto play starts only if the service is stopped, or paused on a different list. A
                // paused service on this same list keeps its state. The request is consumed
                // whether or not it played.
                if (this.autoPlayTrack >= 0) {
                    boolean samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                    if (this.audioService.isStopped() || (this.audioService.isPaused() && !samePlaylist)) {
                        playTrack(this.autoPlayTrack);
                    }
                    this.autoPlayTrack = -1;
                } else if (!this.autoPlayPending) {
                    return;
                } else {
                    if (this.audioService.isStopped() || (this.audioService.isPaused() && !this.playlist.isSamePlaylist(this.audioService.getPlaylist()))) {
                        playTrack(0);
                    }
                }
                this.autoPlayPending = false;
            }
        }
    }

    /**
     * The stored preference wins. The playlist's mode and then the service's mode are used only
     * when loadRepeatMode returns null, which happens only without a preferences object, and OFF
     * is the last default.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = loadRepeatMode();
        if (repeatMode == null) {
            if (this.playlist != null) {
                repeatMode = this.playlist.repeatMode;
            } else if (this.audioService != null) {
                repeatMode = this.audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences sPrefs = getSharedPreferences("com.mivorio.dev378700.app441919.SoundBoardActivity", Context.MODE_PRIVATE);
        if (sPrefs != null) {
            // The stored text must be an enum constant name, because Enum.valueOf throws
            // IllegalArgumentException for anything else. OFF is the default when the key is
            // absent.
            repeatMode = Playlist.RepeatMode.valueOf(sPrefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        return repeatMode;
    }

    /**
     * Yields SEQUENTIAL. onCreate, expandPlaylist and PlaylistManagerReceiver copy the result into
     * every playlist they build or install.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        if (shuffleMode == null) {
            if (this.playlist != null) {
                shuffleMode = this.playlist.shuffleMode;
            } else if (this.audioService != null) {
                shuffleMode = this.audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Reads "listIndex" from this activity's private preferences, defaulting to 0 (the top), and
     * scrolls there. Called on every refreshList, so reloads keep the user's place.
     */
    private void restoreListPosition() {
        SharedPreferences sPrefs = getPreferences(Context.MODE_PRIVATE);
        if (sPrefs != null) {
            int listPosition = sPrefs.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listPosition);
            }
        }
    }

    /**
     * Stores the first fully visible row. When no row is fully visible, for example with an empty
     * list, the manager reports -1 and 0 is stored instead. Called from onPause and before a
     * manual refresh.
     */
    private void saveListPosition() {
        if (this.layoutManager != null) {
            int lastPosition = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (lastPosition == -1) {
                lastPosition = 0;
            }
            SharedPreferences sPrefs = getPreferences(Context.MODE_PRIVATE);
            if (sPrefs != null) {
                SharedPreferences.Editor prefsEditor = sPrefs.edit();
                if (prefsEditor != null) {
                    prefsEditor.putInt("listIndex", lastPosition);
                    prefsEditor.commit();
                }
            }
        }
    }

    /**
     * True when the service holds this same playlist, whether or not audio is currently playing.
     * Prev/next and AudioServiceReceiver use it to decide whether service state belongs to this
     * screen.
     */
    private boolean isPlaylistPlaying() {
        return this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
    }

    /**
     * Before Android 6.0 the write-settings permission is granted at install time; from 6.0 on the
     * user must enable it in system settings.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    private boolean hasPhoneService() {
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having a phone. PHONE_TYPE_NONE excludes Wi-Fi-only
        // devices.
        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isStorageMounted() {
        // Read-only or absent storage fails this check.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * If the refresh menu item exists, it expands its action view at once. Otherwise it sets
     * refreshInProgress so that onCreateOptionsMenu calls back here once the item exists.
     */
    private void showRefreshAction() {
        if (this.refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshItem);
            this.refreshInProgress = false;
            return;
        }
        this.refreshInProgress = true;
    }

    private void hideRefreshAction() {
        if (this.refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshItem);
        }
        this.refreshInProgress = false;
    }

    /**
     * Publishes the in-memory playlist to the manager before sending SAVE, because the manager
     * saves the list it holds. The resulting PLAYLIST_SAVED broadcast is received and ignored.
     */
    private void savePlaylistFile() {
        Intent intent = new Intent("com.mivorio.dev378700.app441919.Audio56122.PlaylistManager.action.SAVE", null, this, Audio56122_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev378700.app441919.PlaylistManager.extra.FILENAME", "Audio56122_playlist.json");
        Audio56122_PlaylistManager.setCurrentPlaylist(this.playlist);
        startService(intent);
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (position >= 0) {
            playTrack(position);
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
        }
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int trackIndex) {
        // Builds the long-press menu. The group id names the action and the item id carries the
        // track index, which onContextItemSelected reads back. The ringtone entry appears only on
        // devices with a phone radio, matching the refusal in setRingtoneOfType.
        if (this.playlist != null && this.playlist.isValidIndex(trackIndex)) {
            AudioItem item = this.playlist.getItem(trackIndex);
            if (item != null) {
                menu.setHeaderTitle(item.title);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (this.ringtoneMenuEnabled && hasPhoneService()) {
                menu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationMenuEnabled) {
                menu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmMenuEnabled) {
                menu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareMenuEnabled) {
                menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio56122_activity_title);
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
        // Checks reachability of the parent through the shared static helper, passing "material".
        return activityHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request code 50 returns from the write-settings screen. If access is still missing, the
     * request is dropped. Otherwise a recorded request moves on to the storage-permission step.
     * The superclass always sees the result too.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 50:
                if (!canWriteSettings()) {
                    this.pendingGroup = -1;
                    this.pendingTrackIndex = -1;
                    break;
                } else if (!(this.pendingGroup == -1 || this.pendingTrackIndex == -1)) {
                    setSoundWithPermission(this.pendingGroup, this.pendingTrackIndex);
                    break;
                }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the transport and mode buttons. Play gives the service this playlist and starts the
     * current index, or index 0 without a playlist. Pause and stop forward to the service. Prev
     * and next move the service when it holds this playlist; otherwise they move only the local
     * selection and redraw the list.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            Intent intent;
            int id = v.getId();
            if (id == R.id.play) {
                if (this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.playerType = 1;
                    intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    // A missing playlist sends index 0.
                    int trackIndex = this.playlist != null ? this.playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.mivorio.dev378700.app441919.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.mivorio.dev378700.app441919.extra.PLAYER_TYPE", 1);
                    startService(intent);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (this.audioService != null) {
                    intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (this.audioService != null) {
                    intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                if (isPlaylistPlaying()) {
                    intent = new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass());
                    startService(intent);
                } else if (this.playlist != null) {
                    // The service is playing something else, so only the highlighted entry moves
                    // and nothing starts playing.
                    this.playlist.previous();
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlaylistPlaying()) {
                    intent = new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass());
                    startService(intent);
                } else if (this.playlist != null) {
                    this.playlist.next(Playlist.Advance.MANUAL);
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                    getString(R.string.audio_shuffle_is_on);
                } else {
                    Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                    getString(R.string.audio_shuffle_is_off);
                }
            } else if (id == R.id.indicator_repeat) {
                // Each tap advances one step, OFF to ONE_TRACK to ALL_TRACKS and back to OFF, and
                // a toast names the new mode.
                switch (getRepeatMode()) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        return;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        return;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        return;
                    default:
                        return;
                }
            }
        }
    }

    /**
     * Dispatches on the menu group, with the item id as track index; an id of -1 goes straight to
     * the superclass. Groups 1 to 3 check write-settings access first and then go to the storage
     * step. Every known group returns true even when its checks fail and nothing happens, while
     * unknown groups fall through to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int trackIndex = item.getItemId();
        if (trackIndex != -1) {
            Intent intent = null;
            switch (item.getGroupId()) {
                case 1:
                    if (this.ringtoneMenuEnabled) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(1, trackIndex);
                            break;
                        }
                        requestWriteSettingsPermission(1, trackIndex);
                        break;
                    }
                    break;
                case 2:
                    if (this.notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(2, trackIndex);
                            break;
                        }
                        requestWriteSettingsPermission(2, trackIndex);
                        break;
                    }
                    break;
                case 3:
                    if (this.alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(3, trackIndex);
                            break;
                        }
                        requestWriteSettingsPermission(3, trackIndex);
                        break;
                    }
                    break;
                case 4:
                    // The share text comes from describeItem, with the app name as fallback, and
                    // is offered through an ACTION_SEND chooser as plain text.
                    if (this.shareMenuEnabled) {
                        if (this.playlist != null) {
                            AudioItem track = this.playlist.getItem(trackIndex);
                            if (track != null) {
                                String share = describeItem(track);
                                if (share.length() == 0) {
                                    share = getString(R.string.listening_to, ThemeHelper.getAppName(this, this.accentColor));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, share);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                            break;
                        }
                    }
                    break;
                case 6:
                    if (this.playlist != null) {
                        AudioItem track = this.playlist.getItem(trackIndex);
                        if (track != null) {
                            // Dialog 3 only shows progress; onPrepareDialog reads pendingTrack and
                            // starts the actual fetch.
                            this.pendingTrack = track;
                            showDialog(3);
                            break;
                        }
                    }
                    break;
                case 11:
                    if (this.playlist != null) {
                        AudioItem track = this.playlist.getItem(trackIndex);
                        // Download-and-play applies only to downloadable items that are not live
                        // streams.
                        if (!(track == null || !track.isDownloadable() || track.type.isLiveStream())) {
                            // With flags 0, getService returns an existing matching PendingIntent
                            // (same action, component and request code; extras are not compared)
                            // with its old extras. The request codes from IdGenerator.next() are
                            // what keep one track's play request apart from another's.
                            int requestCode = IdGenerator.next();
                            Playlist trackPlaylist = this.playlist;
                            String title = track.title;
                            intent = new Intent("com.mivorio.dev378700.app441919.audio.action.PLAY", null, this, AudioService.class);
                            intent.putExtra("com.mivorio.dev378700.app441919.extra.TRACK_INDEX", trackIndex);
                            intent.putExtra("com.mivorio.dev378700.app441919.extra.PLAYER_TYPE", 1);
                            if (trackPlaylist != null) {
                                intent.putExtra("com.mivorio.dev378700.app441919.extra.PLAYLIST_ID", trackPlaylist.id);
                            }
                            intent.putExtra("com.mivorio.dev378700.app441919.extra.PLAYLIST_MANAGER_PREFIX", Audio56122_PlaylistManager.getPreferencesName());
                            if (title != null && !title.isEmpty()) {
                                intent.putExtra("com.mivorio.dev378700.app441919.extra.TITLE", title);
                            }
                            // The embedded load PendingIntent lets the play request reload this
                            // playlist file when it fires.
                            Intent loadIntent = Audio56122_PlaylistManager.newLoadIntent(this, "Audio56122_playlist.json");
                            intent.putExtra("com.mivorio.dev378700.app441919.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                            PendingIntent autoPlayIntent = PendingIntent.getService(this, requestCode, intent, 0);
                            if (autoPlayIntent != null) {
                                // When the cache service is bound, it takes the download with the
                                // autoplay PendingIntent directly. Otherwise a DOWNLOAD intent
                                // carrying the same URI, autoplay flag and PendingIntent starts
                                // the service.
                                if (this.cacheService != null) {
                                    this.cacheService.startDownload(track.uri, false, true, autoPlayIntent);
                                    getAnalyticsEventName();
                                    getActivityTitleForAnalytics();
                                    break;
                                }
                                intent = new Intent("com.mivorio.dev378700.app441919.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev378700.app441919.extra.FROM_URI", track.uri);
                                intent.putExtra("com.mivorio.dev378700.app441919.extra.AUTOPLAY", true);
                                intent.putExtra("com.mivorio.dev378700.app441919.extra.AUTOPLAY_INTENT", autoPlayIntent);
                                startService(intent);
                                getAnalyticsEventName();
                                getActivityTitleForAnalytics();
                                break;
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                break;
                            }
                        }
                    }
                    break;
                case 12:
                    // Queues a download without playback, using the same guard as group 11 and the
                    // same direct-call-or-intent fallback.
                    if (this.playlist != null) {
                        AudioItem track = this.playlist.getItem(trackIndex);
                        if (!(track == null || !track.isDownloadable() || track.type.isLiveStream())) {
                            if (this.cacheService != null) {
                                this.cacheService.queueDownload(track.uri);
                                break;
                            }
                            intent = new Intent("com.mivorio.dev378700.app441919.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev378700.app441919.extra.FROM_URI", track.uri);
                            intent.putExtra("com.mivorio.dev378700.app441919.extra.AUTOPLAY", false);
                            startService(intent);
                            break;
                        }
                    }
                    break;
                case 13:
                    // Cancelling needs the bound cache service; no intent fallback exists here.
                    if (!(this.playlist == null || this.cacheService == null)) {
                        AudioItem track = this.playlist.getItem(trackIndex);
                        if (track != null) {
                            this.cacheService.cancelDownload(track.uri);
                            break;
                        }
                    }
                    break;
                case 14:
                case 15:
                    playTrack(trackIndex);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    break;
                case 16:
                    // Pause and stop (groups 16 and 17) act only when the chosen track is the
                    // current one in the service's same playlist, so long-pressing another track
                    // cannot pause the one playing.
                    if (!(this.audioService == null || this.playlist == null)) {
                        boolean isSameTrack = this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(trackIndex);
                        if (isSameTrack) {
                            this.audioService.playerType = 1;
                            this.audioService.setAutoPlay(false);
                            intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                            startService(intent);
                            break;
                        }
                    }
                    break;
                case 17:
                    if (!(this.audioService == null || this.playlist == null)) {
                        boolean isSameTrack = this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(trackIndex);
                        if (isSameTrack) {
                            this.audioService.playerType = 1;
                            this.audioService.setAutoPlay(false);
                            intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                            startService(intent);
                            break;
                        }
                    }
                    break;
                case 18:
                    // Resets the playback position. If the track is the service's current one, the
                    // service position resets as well as the cached progress. Otherwise only the
                    // cache service's stored progress goes to 0. The list is redrawn only if
                    // something was reset.
                    if (this.audioService != null && this.playlist != null) {
                        boolean progressReset;
                        boolean isSameTrack = this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(trackIndex);
                        if (isSameTrack) {
                            this.audioService.playerType = 1;
                            this.audioService.setAutoPlay(false);
                            this.audioService.resetPosition();
                            if (this.cacheService != null) {
                                this.cacheService.setItemProgress(this.playlist.getUri(trackIndex), 0);
                            }
                            progressReset = true;
                        } else if (this.cacheService != null) {
                            this.cacheService.setItemProgress(this.playlist.getUri(trackIndex), 0);
                            progressReset = true;
                        } else {
                            progressReset = false;
                        }
                        if (progressReset) {
                            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                                break;
                            }
                        }
                    }
                    break;
                case 19:
                    // Deletes the cached file for the track, directly through the bound cache
                    // service or by a DELETE intent.
                    if (this.playlist != null) {
                        AudioItem track = this.playlist.getItem(trackIndex);
                        if (track != null) {
                            if (this.cacheService != null) {
                                this.cacheService.deleteCache(track.uri);
                                break;
                            }
                            intent = new Intent("com.mivorio.dev378700.app441919.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev378700.app441919.extra.FROM_URI", track.uri);
                            startService(intent);
                            break;
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Sets up the list, restores dialog and refresh state after recreation, and works out
     * auto-play. It then gets a playlist: it waits while the manager is already loading or
     * expanding, asks it to load when the tracks need expansion, or builds the list from the
     * resource arrays directly.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio56122_activity_title);
        this.recyclerView = (RecyclerView) findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        // -1 marks an accent colour not yet resolved.
        if (this.accentColor == -1) {
            this.accentColor = ThemeHelper.getAccentColor(this);
        }
        boolean showingInfo = false;
        if (savedInstanceState != null) {
            // These keys must match those written in onSaveInstanceState. A restored pendingTrack
            // means an info fetch was in progress when the activity was destroyed.
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.pendingTrack = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (this.pendingTrack != null) {
                showingInfo = true;
            }
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            if (this.statusText != null) {
                setStatusText(this.statusText);
            }
            this.refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        boolean playFirst = savedInstanceState == null;
        Intent intent = getIntent();
        if (intent != null) {
            // The auto-play extra is read only on a fresh start, so a recreation does not start
            // the track again.
            this.autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            // A launch from the notification keeps autoPlayPending false, so playback is not
            // restarted.
            if (intent.getBooleanExtra("fromNotification", false)) {
                playFirst = false;
            }
        }
        this.autoPlayPending = playFirst;
        if (Audio56122_PlaylistManager.isLoadingOrExpanding(this)) {
            // With a manager job already running, expandability is recomputed only on a fresh
            // start; after recreation the restored value stands.
            if (savedInstanceState == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio56122_track_types, R.array.Audio56122_track_files);
                this.needRefreshAction = this.playlistExpandable;
            }
            if (Audio56122_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        } else {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio56122_track_types, R.array.Audio56122_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                // maxAge is 0 when the track info dialog was showing or being fetched before
                // recreation. Otherwise it is one day.
                long maxAge = (this.showingTrackInfo || showingInfo) ? 0 : DateUtils.DAY_IN_MILLIS;
                loadPlaylist(maxAge);
            } else {
                // For tracks that need no expansion, the playlist is built synchronously from the
                // four resource arrays and shown at once. No manager round trip takes place.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Audio56122/playlist_0";
                expander = expander.addTracks(this, R.array.Audio56122_track_files, R.array.Audio56122_track_titles, R.array.Audio56122_track_descriptions, R.array.Audio56122_track_types);
                expander.origin = Playlist.Origin.MANUAL;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.ownerClass = getClass().getName();
                this.playlist = expander.build();
                refreshList();
            }
        }
        // The volume keys adjust media volume on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        // Rotation at creation becomes the reference for onPause.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            this.startRotation = display.getRotation();
        }
    }

    /**
     * Managed dialogs are cached after creation, so onPrepareDialog fills in content. Dialog 2
     * keeps its inflated view in trackInfoView for onPrepareDialog and onSaveInstanceState, and
     * both OK and cancel clear showingTrackInfo. Dialog 3 is an indeterminate progress dialog
     * whose cancel stops the fetch and removes the dialog, so the next showDialog(3) starts fresh.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        showingTrackInfo = false;
                    }
                }).create();
                break;
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingTrack = null;
                            removeDialog(3);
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
     * The share action is either forced onto the toolbar or removed. The refresh item is kept only
     * when needRefreshAction is set. A refresh that started before the menu existed gets its
     * progress view here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.soundboard_list_options_menu, menu);
        if (this.shareActionEnabled) {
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
        if (this.needRefreshAction) {
            this.refreshItem = menu.findItem(R.id.refresh);
            if (this.refreshInProgress) {
                showRefreshAction();
            }
        } else {
            this.refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Stops playback unless the activity is being retained for recreation, then cancels any info
     * fetch and drops service references.
     */
    @Override
    public void onDestroy() {
        if (!(this.audioService == null || this.retainingInstance || !this.audioService.isPlaying())) {
            startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
        }
        if (this.metadataTask != null) {
            this.metadataTask.cancel(true);
            this.metadataTask = null;
        }
        this.pendingTrack = null;
        this.audioService = null;
        super.onDestroy();
    }

    /**
     * Share prefers the service's now-playing text, ignoring the no_track placeholder, and appends
     * the URI for URL items. Without a current service track it describes the playlist's current
     * item, and as a last resort it names the app. Refresh saves the scroll position before
     * expanding. Repeat entries act only with a playlist and show no toast. Unhandled items go to
     * the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.stop:
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                handled = true;
                break;
            case R.id.share:
                String share = "";
                if (this.audioService == null || !this.audioService.hasCurrentTrack()) {
                    if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                        share = describeItem(this.playlist.getCurrentItem());
                    }
                } else {
                    String trackTitle = this.audioService.getNowPlayingText();
                    if (!(trackTitle == null || trackTitle.length() <= 0 || trackTitle.equals(getString(R.string.no_track)))) {
                        share = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem currentTrack = this.audioService.getCurrentItem();
                    if (currentTrack != null && currentTrack.isUrl()) {
                        if (share.length() > 0) {
                            share = share + " ";
                        }
                        share = share + currentTrack.uri;
                    }
                }
                if (share.length() == 0) {
                    share = getString(R.string.listening_to, ThemeHelper.getAppName(this, this.accentColor));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, share);
                startActivity(intent);
                handled = true;
                break;
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.shuffle_mode_off:
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                break;
            case R.id.shuffle_mode_on:
                Playlist.ShuffleMode shuffleMode2 = Playlist.ShuffleMode.SHUFFLE;
                break;
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                break;
            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                break;
        }
        if (handled || super.onOptionsItemSelected(item)) {
            return true;
        }
        return false;
    }

    /**
     * Playing audio stops on pause when the display rotation matches the one at creation. When the
     * device has been turned the rotation differs and playback continues. The list position is
     * saved, and retainingInstance is cleared so a later destroy stops playback.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (this.audioService != null && this.audioService.isPlaying()) {
            Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
            if (display != null) {
                int currentRotation = display.getRotation();
                if (this.startRotation == currentRotation) {
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
            }
        }
        saveListPosition();
        this.retainingInstance = false;
    }

    /**
     * For dialog 2 it fills the title, using a placeholder when empty. Artist, album, year, stream
     * info and description each show as a heading, divider and text row that is hidden when its
     * value is empty. For dialog 3 it starts the fetch for pendingTrack, or with no track it posts
     * an error toast.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (this.showingTrackInfo && this.trackInfoView != null) {
                TextView textView = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    if (this.trackInfoTitle == null || this.trackInfoTitle.length() <= 0) {
                        textView.setText(getString(R.string.track_has_no_title));
                    } else {
                        textView.setText(this.trackInfoTitle);
                    }
                }
                View heading = this.trackInfoView.findViewById(R.id.artist_heading);
                View line = this.trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist == null || this.trackInfoArtist.length() <= 0) {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(this.trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                heading = this.trackInfoView.findViewById(R.id.album_heading);
                line = this.trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum == null || this.trackInfoAlbum.length() <= 0) {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(this.trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                heading = this.trackInfoView.findViewById(R.id.year_heading);
                line = this.trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear == null || this.trackInfoYear.length() <= 0) {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(this.trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                heading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                line = this.trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast == null || this.trackInfoShoutcast.length() <= 0) {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(this.trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                heading = this.trackInfoView.findViewById(R.id.description_heading);
                line = this.trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription == null || this.trackInfoDescription.length() <= 0) {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(this.trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so it runs after the dialog has laid out its
                            // content; otherwise the saved offset would have nothing to scroll.
                            Runnable scrollTask = new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            };
                            scrollView.post(scrollTask);
                            return;
                        }
                        return;
                    }
                }
                return;
            }
            return;
        }
        if (id != 3) {
            return;
        }
        if (this.pendingTrack != null) {
            final AudioItem track = this.pendingTrack;
            // A live stream with a URI not recorded as bad is queried with StreamInfoTask, and the
            // result goes to onTrackInfoReady. A known-bad URI skips the network and shows empty
            // stream info.
            if (track.type.isLiveStream()) {
                if (isNewHtml(track.uri)) {
                    this.pendingTrack = track;
                    StreamInfoTask.RemoteTrackInfoListener listener = new StreamInfoTask.RemoteTrackInfoListener() {
                        @Override
                        public final void onInfo(ShoutcastInfo info) {
                            onTrackInfoReady(track, info);
                        }

                        @Override
                        public final void onError(String html, int error) {
                            // Only bad-page and unreachable errors record the URL as bad. Other
                            // errors allow a retry on the next request.
                            if (error == StreamInfoTask.ERROR_BAD_HTML || error == StreamInfoTask.ERROR_UNREACHABLE) {
                                lastBadHtml = html;
                            }
                        }
                    };
                    StreamInfoTask streamTask = new StreamInfoTask(listener);
                    this.metadataTask = streamTask;
                    streamTask.execute(new String[]{track.uri});
                    return;
                }
                onTrackInfoReady(track, ShoutcastInfo.empty());
                return;
            }
            this.pendingTrack = track;
            // Shared callback for asset and remote tags. It closes the progress dialog and fills
            // the dialog-2 fields from the TrackInfo, with blanks when it is null, then shows the
            // dialog.
            TrackInfoCallback infoCallback = new TrackInfoCallback() {
                @Override
                public final void onTrackInfo(TrackInfo info) {
                    removeDialog(3);
                    pendingTrack = null;
                    trackInfoTitle = track.title;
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
                    trackInfoDescription = track.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    metadataTask = null;
                    showDialog(2);
                }
            };
            if (track.isAsset()) {
                AssetTrackInfoTask assetTask = new AssetTrackInfoTask(infoCallback);
                this.metadataTask = assetTask;
                try {
                    String path = track.uri;
                    String folder = this.playlist != null ? this.playlist.folder : null;
                    if (!(folder == null || "".equals(folder))) {
                        // A non-empty playlist folder prefixes the asset path; for example folder
                        // "sounds" and URI "a.mp3" give "sounds/a.mp3".
                        path = folder + "/" + path;
                    }
                    // AssetManager.openFd throws for a missing or compressed asset. The catch
                    // below then shows the dialog with just the title and description.
                    assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                    this.metadataTask = null;
                    this.pendingTrack = null;
                    if (this.handler != null) {
                        Runnable fallbackTask = new Runnable() {
                            @Override
                            public final void run() {
                                removeDialog(3);
                                pendingTrack = null;
                                metadataTask = null;
                                trackInfoTitle = track.title;
                                trackInfoArtist = "";
                                trackInfoAlbum = "";
                                trackInfoYear = "";
                                trackInfoShoutcast = "";
                                trackInfoDescription = track.description;
                                trackInfoScrollY = 0;
                                showingTrackInfo = true;
                                showDialog(2);
                            }
                        };
                        this.handler.post(fallbackTask);
                        return;
                    }
                    return;
                }
            }
            RemoteTrackInfoTask remoteTask = new RemoteTrackInfoTask(infoCallback);
            this.metadataTask = remoteTask;
            remoteTask.execute(new String[]{track.uri});
            return;
        }
        if (this.handler != null) {
            Runnable errorTask = new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    Toast.makeText(Audio56122.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                }
            };
            this.handler.post(errorTask);
        }
    }

    /**
     * Checks the repeat submenu entry matching the current mode, with the OFF entry as the
     * default.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int checkedId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        checkedId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkedId = R.id.repeat_mode_all;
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

    /**
     * Request codes 1 to 3 come from setSoundWithPermission and select the ringtone type. A
     * cancelled request yields empty arrays and does nothing. The pending fields are cleared
     * whatever the outcome.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOfType(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOfType(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOfType(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        this.pendingGroup = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * On return from the background, an expandable playlist is refreshed. After an expansion it
     * expands again, and after a save it reloads the file with a one-day maximum age.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdHelper.reset();
            PlaylistStatus status = Audio56122_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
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

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Signals that the activity is being recreated, so onDestroy and onUserLeaveHint leave
        // playback running until the next onPause.
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the info dialog's state and fields, refresh flags and status text under the keys
     * onCreate reads. The scroll offset is taken live from the dialog's scroll view only while the
     * dialog is showing.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (this.pendingTrack != null) {
            outState.putParcelable("GettingTrackInfo", this.pendingTrack);
        }
        outState.putString("LastBad7Html", this.lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.refreshInProgress);
        outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    /**
     * Caches the seek bar, binds the audio service once, and registers three receivers for
     * service, ringtone and playlist-manager broadcasts. They use LocalBroadcastManager, so only
     * broadcasts from inside this app arrive. The null checks keep a second onStart from
     * registering twice, and onStop nulls each receiver.
     */
    @Override
    public void onStart() {
        super.onStart();
        this.seekBar = (SeekBar) findViewById(R.id.seek_bar);
        this.playerType = PodcastPreferences.getPlayerType(this);
        // Binding happens once per start, and onStop resets both flags. The START action runs
        // SoundboardService.
        if (!this.serviceBound && !this.serviceBindRequested) {
            this.serviceBindRequested = true;
            Intent intent = new Intent("com.mivorio.dev378700.app441919.soundboard.action.START", null, this, SoundboardService.class);
            intent.putExtra("com.mivorio.dev378700.app441919.extra.PLAYER_TYPE", 1);
            bindService(intent, this.audioConnection, Context.BIND_AUTO_CREATE);
        }
        if (this.audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev378700.app441919.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev378700.app441919.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev378700.app441919.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev378700.app441919.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev378700.app441919.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioReceiver = new AudioServiceReceiver();
            if (this.audioReceiver != null) {
                this.broadcastManager.registerReceiver(this.audioReceiver, filter);
            }
        }
        if (this.ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev378700.app441919.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev378700.app441919.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.broadcastManager.registerReceiver(this.ringtoneReceiver, filter);
            }
        }
        if (this.playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev378700.app441919.Audio56122.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev378700.app441919.Audio56122.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev378700.app441919.Audio56122.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev378700.app441919.Audio56122.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev378700.app441919.Audio56122.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistReceiver, filter);
            }
        }
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding. It then
     * cancels the cache sync, unbinds, unregisters every receiver, and drops cached views, whose
     * lookups run again after the next start.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (this.playlistExpandable && !Audio56122_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylistFile();
        }
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }
        if (this.serviceBound) {
            unbindService(this.audioConnection);
            this.serviceBound = false;
            this.serviceBindRequested = false;
        }
        if (this.audioReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioReceiver);
            this.audioReceiver = null;
        }
        if (this.ringtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }
        if (this.playlistReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }
        this.titleView = null;
        this.seekBar = null;
        hideRefreshAction();
    }

    @Override
    protected void onToolbarSwatchReady(int color, int alpha) {
        // -1 means no colour was extracted, so the previous toolbar colour stays.
        if (color != -1) {
            this.toolbarColor = color;
        }
    }

    @Override
    protected void onUserLeaveHint() {
        // Leaving by Home or a similar user action stops playback, unless the activity is merely
        // being recreated.
        if (this.audioService != null && !this.retainingInstance && this.audioService.isPlaying()) {
            startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Background pass that reconciles each playlist item's cache record with the files on disk and
     * with playback state. It needs owner set before execute. The cached flag is cleared when
     * caching is off or the file is missing. DOWNLOADED records with a file become cached and
     * otherwise reset to NONE. The method returns whether any record changed.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio56122 owner;

        @Override
        protected final Object doInBackground(Object... params) {
            Playlist playlist = this.owner.playlist;
            boolean changed = false;
            if (playlist != null && this.owner.cacheService != null) {
                boolean keepCached = CachePreferences.isCacheEnabled();
                boolean downloadQueued = CachePreferences.isAutoDownloadEnabled();
                // With the service available, it also re-queues QUEUED items when auto-download is
                // on. It marks PLAYING or STREAMING records that are no longer current as STOPPED,
                // and sets the current track to STREAMING, PLAYING or PAUSED from the service
                // state.
                if (this.owner.audioService != null) {
                    boolean playing = this.owner.playlist.isSamePlaylist(this.owner.audioService.getPlaylist());
                    // When the service holds another playlist, each item is matched against
                    // AudioItem.empty() instead of the service's track.
                    AudioItem currentItem = playing ? this.owner.audioService.getCurrentItem() : AudioItem.empty();
                    int trackCount = this.owner.playlist.size();
                    // isCancelled is checked on every item, so a cancel from onStop stops the loop
                    // between items.
                    for (int i = 0; i < trackCount && !isCancelled(); i++) {
                        AudioItem item = this.owner.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            boolean isCurrent = item.matches(currentItem);
                            if (this.owner.cacheService.hasItem(url)) {
                                CacheItem cacheItem = this.owner.cacheService.getItem(url);
                                if (cacheItem.cached) {
                                    if (!(keepCached && this.owner.cachedFileExists(cacheItem.fileName))) {
                                        this.owner.cacheService.setItemFlag(url, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (keepCached && this.owner.cachedFileExists(cacheItem.fileName)) {
                                        this.owner.cacheService.setItemFlag(url, true);
                                    } else {
                                        this.owner.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                if (downloadQueued && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        this.owner.cacheService.queueDownload(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!playing || !isCurrent)) {
                                    this.owner.cacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            if (playing && isCurrent) {
                                CacheItem.CacheState newState;
                                if (this.owner.audioService.isPlaying()) {
                                    if (this.owner.audioService.isStreaming()) {
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    // A current track that is neither playing nor paused keeps its
                                    // cache state.
                                    if (!this.owner.audioService.isPaused()) {
                                        continue;
                                    }
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                this.owner.cacheService.setItemStatus(url, newState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    int trackCount = this.owner.playlist.size();
                    for (int i = 0; i < trackCount && !isCancelled(); i++) {
                        AudioItem item = this.owner.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            if (this.owner.cacheService.hasItem(url)) {
                                CacheItem cacheItem = this.owner.cacheService.getItem(url);
                                if (cacheItem.cached) {
                                    if (keepCached && this.owner.cachedFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    this.owner.cacheService.setItemFlag(url, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (keepCached && this.owner.cachedFileExists(cacheItem.fileName)) {
                                        this.owner.cacheService.setItemFlag(url, true);
                                    } else {
                                        this.owner.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (this.owner.playlist != null) {
                AudioCacheService service = this.owner.cacheService;
            }
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // The Boolean from doInBackground decides whether the list needs redrawing; a
            // cancelled task changes nothing on screen.
            if (!isCancelled() && ((Boolean) result).booleanValue() && this.owner.recyclerView != null) {
                RecyclerView.Adapter adapter = this.owner.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.mivorio.dev378700.app441919.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev378700.app441919.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * PLAYLIST_LOADED and PLAYLIST_EXPANDED both install the manager's playlist. Each applies the
     * current repeat and shuffle modes, syncs with the service and redraws. LOADED also saves the
     * list again, and EXPANDED hides the refresh progress even when no playlist came back.
     * NOT_LOADED falls back to expanding from resources. An ERROR with ERROR_EXPANDING hides the
     * progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean isPlaying = false;
            String action = intent.getAction();
            if ("com.mivorio.dev378700.app441919.Audio56122.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                Playlist.RepeatMode repeatMode;
                Playlist.ShuffleMode shuffleMode;
                Playlist newPlaylist;
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    // This is judged against the old playlist before it is replaced: the service
                    // receives the new list if it had none or held the same list.
                    if (servicePlaylist == null || servicePlaylist.isSamePlaylist(playlist)) {
                        isPlaying = true;
                    }
                }
                repeatMode = getRepeatMode();
                shuffleMode = getShuffleMode();
                newPlaylist = Audio56122_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    savePlaylistFile();
                    if (isPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 1;
                        return;
                    }
                    return;
                }
                return;
            } else if ("com.mivorio.dev378700.app441919.Audio56122.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
                return;
            } else if ("com.mivorio.dev378700.app441919.Audio56122.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist == null || servicePlaylist.isSamePlaylist(playlist)) {
                        isPlaying = true;
                    }
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio56122_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    if (isPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 1;
                    }
                }
                hideRefreshAction();
                return;
            } else if (!"com.mivorio.dev378700.app441919.Audio56122.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                if ("com.mivorio.dev378700.app441919.Audio56122.PlaylistManager.broadcast.ERROR".equals(action)) {
                    String statusString = intent.getStringExtra("com.mivorio.dev378700.app441919.PlaylistManager.extra.STATUS");
                    if (statusString != null) {
                        // The STATUS extra must name a PlaylistStatus constant, because valueOf
                        // throws for any other string.
                        switch (PlaylistStatus.valueOf(statusString)) {
                            case ERROR_EXPANDING:
                                hideRefreshAction();
                                return;
                            default:
                                return;
                        }
                    }
                }
            }
        }
    }

    /**
     * Acts only while the service holds this playlist, so events from another screen's playback do
     * not touch this list. A state change redraws the rows. A position change sets the seek bar's
     * maximum to the track duration and shows the position. An error message replaces the title
     * text.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isPlaylistPlaying()) {
                if ("com.mivorio.dev378700.app441919.broadcast.STATE_CHANGED".equals(action)) {
                    intent.getStringExtra("com.mivorio.dev378700.app441919.extra.STATE");
                    intent.getIntExtra("com.mivorio.dev378700.app441919.extra.PLAYER_TYPE", 0);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                        return;
                    }
                    return;
                } else if ("com.mivorio.dev378700.app441919.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        int pos = intent.getIntExtra("com.mivorio.dev378700.app441919.extra.SEEK_POSITION", 0);
                        // isPlaylistPlaying has already confirmed that audioService is non-null
                        // here.
                        seekBar.setMax(audioService.getDuration());
                        seekBar.setProgress(pos);
                        if (currentTimeView == null) {
                            currentTimeView = (TextView) findViewById(R.id.time_current);
                        }
                        if (currentTimeView != null) {
                            currentTimeView.setText(TimeFormatter.format(pos));
                            return;
                        }
                        return;
                    }
                    return;
                } else if ("com.mivorio.dev378700.app441919.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    return;
                } else {
                    if ("com.mivorio.dev378700.app441919.broadcast.TRACK_CHANGED".equals(action)) {
                        return;
                    }
                    if ("com.mivorio.dev378700.app441919.broadcast.ERROR".equals(action)) {
                        String err = intent.getStringExtra("com.mivorio.dev378700.app441919.extra.ERROR_MESSAGE");
                        if (err != null) {
                            setStatusText(err);
                            return;
                        }
                        return;
                    }
                    return;
                }
            }
        }
    }
}
