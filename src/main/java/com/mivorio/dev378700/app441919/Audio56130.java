/*
 * Presents a list of audio tracks as a soundboard screen and lets the user play them through a
 * bound audio service, manage their cached downloads and set any track as ringtone, notification
 * or alarm sound. The playlist is either built at once from resource arrays or loaded and expanded
 * by Audio56130_PlaylistManager, whose local broadcasts PlaylistManagerReceiver turns into a new
 * playlist field, a sync with the service and an adapter refresh. Row clicks, context-menu groups,
 * buttons and options items become Intents started on the audio, cache, ringtone or
 * playlist-manager service. onStart binds the audio service and registers three local receivers,
 * while onStop saves an expandable playlist, unbinds and unregisters them. Track-info lookups run
 * through two managed dialogs whose state fields are carried across recreation in the saved
 * instance Bundle.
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
import android.graphics.Color;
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
 * The activity passes itself as click listener, context-menu listener and context to the
 * PlaylistAdapter it creates in updateList, so row taps arrive in onItemClick and row long-presses
 * arrive in onCreateItemContextMenu.
 */
public class Audio56130 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {

    protected RecyclerView recyclerView;

    /**
     * Besides laying out rows, the layout manager supplies the first fully visible row that
     * saveListPosition stores in preferences and is scrolled back to that row by
     * restoreListPosition.
     */
    protected LinearLayoutManager layoutManager;

    private LocalBroadcastManager localBroadcastManager;

    /**
     * True when Playlist.isExpandable reports that the track resource arrays must be expanded by
     * the playlist manager service; it then drives loading in onCreate, re-expanding in onRestart
     * and saving in onStop, and it is kept in the saved instance state under
     * "PlaylistIsExpandable".
     */
    private boolean playlistExpandable;
    /**
     * Display rotation recorded at the end of onCreate; -1 until then. onPause compares the
     * current rotation with it and requests a stop of playback only when the two are equal.
     */
    private int initialRotation = -1;
    /**
     * Set by onRetainCustomNonConfigurationInstance, which the framework calls only when the
     * activity is being destroyed for a configuration change, and cleared at the end of onPause;
     * onUserLeaveHint and onDestroy skip their stop requests while it is set.
     */
    private boolean configChanging;

    /**
     * autoPlayPending asks for track 0 and autoPlayTrack (-1 for none) names an explicit track
     * from the launch intent; both are consumed once, by onServiceConnected or updateList,
     * whichever first sees both a bound service and a playlist.
     */
    private boolean autoPlayPending;
    private int autoPlayTrack = -1;

    /**
     * Static, so one checker instance is shared by every instance of this activity;
     * isParentReachable asks it with the key "material".
     */
    private static ParentChecker parentChecker = new ParentChecker();
    private static boolean initialized = true;

    /**
     * Taken from the binder's serviceReference in onServiceConnected and set to null in onDestroy;
     * most actions check it for null and do nothing, or fall back to local playlist changes, while
     * it is missing.
     */
    private AudioService audioService;

    /**
     * While cacheService is null, the download, queue and delete actions fall back to starting
     * AudioCacheService with an Intent carrying the item's URI instead of calling it directly.
     */
    private AudioCacheService cacheService;
    private boolean cacheBound;

    /**
     * The list the adapter shows; it is replaced by the service's live list in onServiceConnected
     * when both describe the same playlist, and by the manager's current playlist whenever
     * PlaylistManagerReceiver gets a loaded or expanded broadcast.
     */
    private Playlist playlist;

    /**
     * Filled once in onCreate from ThemeHelper.getAccentColor while still -1, then passed to
     * ThemeHelper.getAppName to build the fallback share text in the share paths.
     */
    int fallbackTextId = -1;
    /**
     * Replaced in onStart with the value from PodcastPreferences.getPlayerType.
     */
    private PlayerType playerType = PlayerType.STREAM;

    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder is expected to be a ServiceBinder whose serviceReference resolves to an
            // AudioService; a different binder type ends in a ClassCastException here.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;
            // With no playlist yet, the method returns before the auto-play block, so the pending
            // flags survive until updateList runs with a playlist.
            if ((playlist == null) || (audioService == null)) return;
            Playlist liveList = audioService.getPlaylist();
            // An empty or missing service list is simply replaced by this screen's list, with
            // auto-play off so handing over the list does not start sound on its own.
            if ((liveList == null) || (liveList.size() == 0)) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 1;
                audioService.setAutoPlay(false);
            } else {
                // When the service already holds the same playlist, the activity adopts the
                // service's live object so current index and playback state shown in the rows come
                // from the service; a different non-empty list is left untouched.
                if (playlist.isSamePlaylist(liveList)) {
                    playlist = liveList;
                    audioService.playerType = 1;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(liveList);
                    }
                }
            }
            // Any pending auto-play is handled once, here or in updateList, whichever finds both
            // the service and the playlist first, and as there it starts only when the service is
            // stopped or paused on a different list. An explicit track from the launch intent wins
            // over track 0, and both flags are cleared so it cannot run twice.
            boolean canAutoPlay = audioService.isStopped() || (audioService.isPaused()
                    && !playlist.isSamePlaylist(audioService.getPlaylist()));
            if (autoPlayTrack >= 0) {
                if (canAutoPlay) playTrack(autoPlayTrack);
                autoPlayTrack = -1;
                autoPlayPending = false;
            } else if (autoPlayPending) {
                if (canAutoPlay) playTrack(0);
                autoPlayPending = false;
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * On connection the cache service first selects "audio_cache.dat" and then is given
     * "Audio56130_cache.dat" through mergeAndDelete; the selection has to come first so the merge
     * has a target file.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;
            cacheService.selectFile("audio_cache.dat");
            cacheService.mergeAndDelete("Audio56130_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // Disconnection also drops the playlistLoader reference along with the bound flag.
            playlistLoader = null;
        }
    };

    private int toolbarColor;

    /**
     * A single Toast reused by setRepeatMode, so repeated taps replace the visible text instead of
     * queueing a new toast for each tap.
     */
    private Toast toast = null;
    private int defaultFlags = -536870913;
    private int otherFlags = defaultFlags;
    /**
     * serviceBound is set in onServiceConnected, serviceStartRequested as soon as bindService is
     * called; onStart binds only when both are false, which stops a second bind while the first is
     * still connecting, and onStop clears both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceStartRequested = false;


    /**
     * Lower-cases the fixed word and appends a suffix, so the result is always "soundboard_event".
     */
    private static String getAnalyticsEventName() {
        return "Soundboard".toLowerCase() + "_event";
    }


    private AudioServiceReceiver audioServiceReceiver;
    private CacheSyncTask cacheSyncTask;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private PlaylistLoadTask playlistLoader;
    private SetRingtoneReceiver setRingtoneReceiver;

    /**
     * These flags gate the context-menu and share actions twice, once when onCreateItemContextMenu
     * adds an item and again when onContextItemSelected handles it.
     */
    private boolean showRingtoneAction = true;
    private boolean showNotificationAction = true;
    private boolean showAlarmAction = true;
    private boolean showShareAction = true;
    private boolean showShareMenu = true;

    /**
     * needRefreshAction keeps the refresh item in the options menu; startProgressWhenReady
     * remembers that a spinner was requested before that menu item existed, so onCreateOptionsMenu
     * can expand it later, and both are saved across recreation.
     */
    private boolean needRefreshAction;
    private boolean startProgressWhenReady;
    private MenuItem refreshMenuItem;

    private SeekBar seekBar;
    private TextView titleView;
    private TextView currentTimeView;
    /**
     * The last text put in the title view, saved under "StatusText" and shown again in onCreate
     * after recreation.
     */
    private String statusText;

    /**
     * The track-info fields below are filled by the info callbacks, read by onPrepareDialog for
     * DIALOG_TRACK_INFO and written to the saved instance state, so an open info dialog can be
     * rebuilt with the same text and scroll offset.
     */
    boolean showingTrackInfo;
    /**
     * Item whose info is being fetched while DIALOG_PROGRESS is shown; saved as a Parcelable under
     * "GettingTrackInfo" and cleared by every completion, failure and cancel path.
     */
    AudioItem pendingItem;
    private View infoView;
    TrackInfoTask infoTask;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Set by TrackInfoLoadCallback.onError and compared in isNewError; it is volatile so a write
     * from another thread is seen by the thread that reads it.
     */
    volatile String lastErrorHtml;

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int itemPosition) {

        if ((playlist == null) || (!playlist.isValidIndex(itemPosition))) return;

        AudioItem item = playlist.getItem(itemPosition);
        if (item != null) {
            menu.setHeaderTitle(item.title);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // The ringtone entry is offered only where hasTelephony allows it, matching the refusal
        // setAsSound shows for ringtones on devices without telephony.
        if (showRingtoneAction && hasTelephony()) {
            menu.add(1, itemPosition, 0, R.string.audio_context_menu_ringtone);
        }
        if (showNotificationAction) {
            menu.add(2, itemPosition, 0, R.string.audio_context_menu_notification_sound);
        }
        if (showAlarmAction) {
            menu.add(3, itemPosition, 0, R.string.audio_context_menu_alarm_sound);
        }

        if (!showShareAction) return;
        menu.add(4, itemPosition, 0, R.string.audio_context_menu_share);
    }

    /**
     * Builds "title (artist, album, year)" with empty parts left out; for example title "Rain", no
     * artist, album "Live", year "1999" gives "Rain (Live, 1999)", and a URL item then gets " "
     * plus its uri appended.
     */
    private String buildNowPlayingText(AudioItem item) {
        String nowPlayingText = "";

        if (item != null) {
            String trackTitle = item.title;
            if ((trackTitle != null) && (trackTitle.length() > 0)) {
                String trackArtist = item.artist;
                String trackAlbum = item.album;
                String trackYear = item.year;

                boolean hasArtist = (trackArtist != null) && (trackArtist.length() > 0);
                boolean hasAlbum = (trackAlbum != null) && (trackAlbum.length() > 0);
                boolean hasYear = (trackYear != null) && (trackYear.length() > 0);

                if (hasArtist || hasAlbum || hasYear) {
                    trackTitle += " (";
                    if (hasArtist) {
                        trackTitle += trackArtist;
                        if (hasAlbum) {
                            trackTitle += ", " + trackAlbum;
                        }
                        if (hasYear) {
                            trackTitle += ", " + trackYear;
                        }
                    } else if (hasAlbum) {
                        trackTitle += trackAlbum;
                        if (hasYear) {
                            trackTitle += ", " + trackYear;
                        }
                    } else if (hasYear) {
                        trackTitle += trackYear;
                    }
                    trackTitle += ")";
                }

                nowPlayingText = trackTitle;
                if (item.isUrl()) {
                    if (nowPlayingText.length() > 0) {
                        nowPlayingText += " ";
                    }
                    nowPlayingText += item.uri;
                }
            } else {
                String uri = item.uri;
                if ((uri != null) && (uri.length() > 0)) {
                    nowPlayingText = item.uri;
                }
            }
        }
        // The built text is always wrapped in the R.string.listening_to format, including for a
        // null item.
        return getString(R.string.listening_to, nowPlayingText);
    }


    /**
     * These hold the requested sound type (1, 2 or 3, the same numbers as the context-menu groups)
     * and the row across the permission dialog, the system permission prompt and the
     * write-settings screen; -1 means nothing is pending.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;

    /**
     * Stores the pending request first, because the rationale dialog, onRequestPermissionsResult
     * and onActivityResult only see the request code and read the row from pendingTrackIndex.
     */
    private void requestStoragePermissionThenSet(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Explain why the permission is needed before requesting it.
                String message = getString(R.string.file_save_permission_request);
                showPermissionDialog(message, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int i) {
                        switch (i) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The positive button uses the stored pendingRequestCode as the
                                // request code, so onRequestPermissionsResult can map it back to
                                // ringtone, notification or alarm.
                                ActivityCompat.requestPermissions(Audio56130.this, new String[]
                                        {Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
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
            } else {
                // Request the permission directly.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // Permission has already been granted.
            switch (requestCode) {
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
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }


    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {
        // The result callback only carries the request code, so the row comes from
        // pendingTrackIndex; a denied or cancelled request arrives with empty arrays and sets
        // nothing.
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        // The pending values are cleared after every result, granted or not, so a later result
        // cannot reuse a stale row.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                // Once the settings permission is granted the flow moves on to the
                // storage-permission step with the stored type and row.
                if ((pendingRequestCode != -1) && (pendingTrackIndex != -1)) {
                    requestStoragePermissionThenSet(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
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
     * Asks the playlist manager service to load "Audio56130_playlist.json" no older than
     * maxAgeMillis; the outcome arrives later as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
     * broadcast handled by PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.mivorio.dev378700.app441919.Audio56130.PlaylistManager.action.LOAD",
                null, this, Audio56130_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev378700.app441919.PlaylistManager.extra.FILENAME",
                "Audio56130_playlist.json");
        intent.putExtra("com.mivorio.dev378700.app441919.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMillis);
        startService(intent);
    }


    /**
     * Clears the running task and pending item, then posts the dialog work to handler so it runs
     * on the handler's thread whatever thread delivered the stream info.
     */
    private void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        infoTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_PROGRESS);
                    String newline = System.getProperty("line.separator");
                    // The comparison with ShoutcastInfo.empty() is by reference, so only that
                    // returned instance counts as no data; other info objects fill the
                    // server-status section.
                    if ((info != null) && (info != ShoutcastInfo.empty())) {
                        if (info.getSongTitle().length() > 0) {
                            // A non-empty current song title is appended below the item title
                            // after a blank line, e.g. "Station" then "Song".
                            trackInfoTitle = item.title + newline + newline + info.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        String serverStatus;
                        // A non-zero status shows the online text; listeners, peak, maximum and
                        // bitrate then follow, each on its own line.
                        if (info.status != 0)
                            serverStatus = getString(R.string.metadata_status_online);
                        else
                            serverStatus = getString(R.string.metadata_status_offline);

                        serverStatus += newline + getString(R.string.metadata_current_listeners,
                                info.currentListeners, info.uniqueListeners);
                        serverStatus += newline + getString(R.string.metadata_peak_listeners, info.peakListeners);
                        serverStatus += newline + getString(R.string.metadata_max_listeners, info.maxListeners);
                        serverStatus += newline + getString(R.string.metadata_bitrate, info.bitrate);
                        trackInfoShoutcast = serverStatus;
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }

                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewError(item.uri);
                }
            });
        }
    }


    /**
     * True only for a non-null string that differs from the last error recorded by
     * TrackInfoLoadCallback; DIALOG_PROGRESS passes an item URI here to decide whether to fetch
     * stream info again.
     */
    private boolean isNewError(String errorHtml) {
        return (errorHtml != null) && (!errorHtml.equals(lastErrorHtml));
    }

    /**
     * Needs a bound cache service and a non-empty name; the path comes from
     * cacheService.getFilePath and is then checked on the file system.
     */
    private boolean cacheFileExists(String filename) {
        return (cacheService != null) && (filename != null) && (filename.length() > 0)
                && new File(cacheService.getFilePath(filename)).exists();
    }

    // Hands the new playlist to the service, keeping the service's current track if it is in the new list.
    private void syncServicePlaylist(Playlist newList) {
        // Callers in PlaylistManagerReceiver assign the field before calling, so playlist and
        // newList are usually the same object here.
        if ((audioService != null) && (newList != null)) {
            Playlist currentList = audioService.getPlaylist();
            if (currentList != null) {
                // ensureInitialized runs before matches is called on the service's list.
                Playlist.ensureInitialized();
                // If the service's list differs from this screen's list and is not the same
                // playlist as newList, the method returns without touching the service, so the
                // service keeps its unrelated list.
                if (!currentList.matches(playlist)) {
                    if (!currentList.isSamePlaylist(newList)) {
                        return;
                    }
                    int index = currentList.getCurrentIndex();
                    // The service's stored index is trusted only when it points at the item the
                    // service is actually playing; otherwise the item is searched in newList by
                    // equality and then by URI, and -1 means not found.
                    if ((index == -1)
                            || !AudioItem.areSame(currentList.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newList.indexOf(currentItem);
                            if (index == -1) {
                                index = newList.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1 or one past the end of newList leaves newList's current index
                    // as it was.
                    if (newList.isValidIndex(index)) {
                        newList.setCurrentIndex(index);
                    }
                }
                // The service's playback state is copied onto the new list before handing it over,
                // so the list carries the state the service already has.
                newList.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newList);
            audioService.playerType = 1;
        }
    }


    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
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
     * Reachability of the parent screen is decided by the shared static checker.
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void onToolbarSwatchReady(int color, int toolbarTextColor) {
        if (color != Color.WHITE) {
            toolbarColor = color;
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Soundboard";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio56130_activity_title);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        // The base class runs first; the recycler view is looked up only after it returns.
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio56130_activity_title);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // The accent colour is fetched once per instance.
        if (fallbackTextId == -1) {
            fallbackTextId = ThemeHelper.getAccentColor(this);
        }

        // active becomes true when a track-info dialog was open or a fetch was pending;
        // loadPlaylist below then gets a max age of 0 instead of one day.
        boolean active = false;
        if (savedInstanceState != null) {
            active = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = active;
            // Keys read here must match those written in onSaveInstanceState, including
            // "LastBad7Html" and "GettingTrackInfo".
            lastErrorHtml = savedInstanceState.getString("LastBad7Html");

            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                active = true;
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
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        boolean fromNotification = false;
        final Intent intent = getIntent();
        if (intent != null) {
            // An explicit track from the launch intent counts only for a fresh start; after
            // recreation it is ignored so the track does not play again.
            autoPlayTrack = (savedInstanceState == null) ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // Auto-play only for a fresh instance that was not opened from a notification.
        autoPlayPending = ((savedInstanceState == null) && (!fromNotification));

        // When the manager is not already loading, an expandable list is loaded through the
        // service and a plain list is built here from the four resource arrays.
        if (!Audio56130_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio56130_track_types, R.array.Audio56130_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // 86400000 ms is one day, the age limit for a stored playlist file.
                loadPlaylist((active) ? 0 : 86400000L);
            } else {
                // The non-expandable branch builds the playlist at once, so updateList can create
                // the adapter before onCreate returns.
                Playlist.PlaylistExpander expander
                        = new Playlist.PlaylistExpander(this);
                expander.id = "Audio56130/playlist_7";
                Playlist.PlaylistExpander filledExpander = expander.addTracks(this,
                        R.array.Audio56130_track_files,
                        R.array.Audio56130_track_titles,
                        R.array.Audio56130_track_descriptions,
                        R.array.Audio56130_track_types);
                filledExpander.origin = Playlist.Origin.MANUAL;
                filledExpander.shuffleMode = getShuffleMode();
                filledExpander.repeatMode = getRepeatMode();
                filledExpander.ownerClass = getClass().getName();
                playlist = filledExpander.build();
                updateList();
            }
        } else {
            // While a load is already running, the expandable flag is recomputed only on a fresh
            // start because the saved state already carries it.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable
                        = Playlist.isExpandable(this,
                        R.array.Audio56130_track_types,
                        R.array.Audio56130_track_files);
            }
            // An expansion already in progress gets its spinner back, or has it remembered until
            // the menu exists.
            if (Audio56130_PlaylistManager.isExpanding(this)) {
                expandRefreshAction();
            }
        }
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        // The rotation recorded here is what onPause compares against.
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            initialRotation = display.getRotation();
        }
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.soundboard_list_options_menu, menu);

        if (!showShareMenu) {
            menu.removeItem(R.id.share);
        } else {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                expandRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Delegates to the base class variant that takes the inflater.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }


    /**
     * Only MEDIA_MOUNTED counts, so storage mounted read-only is treated as unavailable.
     */
    private static boolean hasExternalStorage() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * From API 23 the app needs the user-granted write-settings permission to change system
     * sounds; older versions always report true.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return (Settings.System.canWrite(this));
        } else {
            return true;
        }
    }

    /**
     * A missing TelephonyManager counts as telephony present, so only a phone type of
     * PHONE_TYPE_NONE disables the ringtone paths.
     */
    private boolean hasTelephony() {
        TelephonyManager tel = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return (tel == null)
                || (tel.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Checks run in order: external storage mounted, playlist present, row valid, item not a live
     * stream, and for ringtones telephony present; each failure shows its own toast.
     */
    private void setAsSound(int position, int soundType) {

        if (!hasExternalStorage()) {
            Toast.makeText(Audio56130.this,
                    getString(R.string.unable_to_set_no_external_storage, soundTypeLabel(soundType)),
                    Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist != null) {
            AudioItem item = null;
            if (playlist.isValidIndex(position)) {
                item = playlist.getItem(position);
            }
            if (item != null) {
                if (item.type.isLiveStream()) {
                    Toast.makeText(Audio56130.this,
                            getString(R.string.unable_to_set_live_stream, soundTypeLabel(soundType)),
                            Toast.LENGTH_LONG).show();
                } else {
                    if ((!hasTelephony()) && (soundType == RingtoneManager.TYPE_RINGTONE)) {
                        Toast.makeText(Audio56130.this,
                                getString(R.string.unable_to_set_ringtone_on_wifi),
                                Toast.LENGTH_LONG).show();
                    } else {
                        // The actual setting is done by SetRingtoneService from the item, the
                        // playlist folder and the sound type; its RINGTONE_SET and ERROR
                        // broadcasts go to the receiver registered in onStart.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev378700.app441919.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev378700.app441919.SetRingtoneService.AUDIO_FOLDER",
                                playlist.folder);
                        intent.putExtra("com.mivorio.dev378700.app441919.SetRingtoneService.RINGTONE_TYPE",
                                soundType);
                        startService(intent);
                    }
                }
            } else {
                Toast.makeText(Audio56130.this,
                        getString(R.string.error_could_not_get_selected_item), Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(Audio56130.this,
                    getString(R.string.error_no_playlist), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps the three RingtoneManager types to labels for the toast texts and throws
     * IllegalArgumentException for any other value; every call in this activity passes one of
     * those three.
     */
    private String soundTypeLabel(int soundType) {
        switch (soundType) {
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            default: {
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(soundType));
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemPosition = item.getItemId();
        if (itemPosition == -1) return super.onContextItemSelected(item);
        switch (item.getGroupId()) {
            // Groups 1 to 3 first need the write-settings permission and then the storage
            // permission, in that order, before setAsSound runs.
            case 1: {
                if (showRingtoneAction) {
                    if (canWriteSettings()) {
                        requestStoragePermissionThenSet(1, itemPosition);
                    } else {
                        promptWriteSettings(1, itemPosition);
                    }
                }
                break;
            }
            case 2: {
                if (showNotificationAction) {
                    if (canWriteSettings()) {
                        requestStoragePermissionThenSet(2, itemPosition);
                    } else {
                        promptWriteSettings(2, itemPosition);
                    }
                }
                break;
            }
            case 3: {
                if (showAlarmAction) {
                    if (canWriteSettings()) {
                        requestStoragePermissionThenSet(3, itemPosition);
                    } else {
                        promptWriteSettings(3, itemPosition);
                    }
                }
                break;
            }
            case 4: {
                if (showShareAction) {
                    // Group 4 shares the row's track text as plain text through ACTION_SEND, using
                    // the app-name text when the built string is empty.
                    String trackTitle;
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemPosition);
                        if (audioItem != null) {
                            trackTitle = buildNowPlayingText(audioItem);
                            if (trackTitle.length() == 0) {
                                trackTitle = getString(R.string.listening_to,
                                        ThemeHelper.getAppName(this, fallbackTextId));
                            }
                            intent = new Intent(android.content.Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, trackTitle);
                        } else {
                            Toast.makeText(Audio56130.this,
                                    getString(R.string.error_could_not_get_selected_item),
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(Audio56130.this,
                                getString(R.string.error_no_playlist),
                                Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            }
            // Group 6 stores the item and shows the progress dialog; onPrepareDialog then starts
            // the info fetch for pendingItem.
            case 6: {
                if (playlist != null) {
                    AudioItem playlistItem = playlist.getItem(itemPosition);
                    if (playlistItem != null) {
                        pendingItem = playlistItem;
                        showDialog(DIALOG_PROGRESS);
                    }
                }
                break;
            }
            // Group 11 downloads a non-live item and plays it afterwards: the PLAY Intent is
            // wrapped in a PendingIntent that the cache service fires once the download is done.
            case 11: {
                if (playlist != null) {
                    AudioItem streamItem = playlist.getItem(itemPosition);
                    if ((streamItem != null) && (streamItem.isDownloadable()) && (!streamItem.type.isLiveStream())) {
                        // Each PendingIntent gets its own request code from IdGenerator, so the
                        // play and load PendingIntents are kept as distinct tokens instead of
                        // matching an existing one.
                        int uniqueRequestCode = IdGenerator.next();
                        Playlist playlistToPlay = this.playlist;
                        final String trackTitle = streamItem.title;
                        Intent intentPlay = new Intent("com.mivorio.dev378700.app441919.audio.action.PLAY",
                                null, this, AudioService.class);
                        intentPlay.putExtra("com.mivorio.dev378700.app441919.extra.TRACK_INDEX", itemPosition);
                        intentPlay.putExtra("com.mivorio.dev378700.app441919.extra.PLAYER_TYPE", 1);
                        if (playlistToPlay != null) {
                            intentPlay.putExtra("com.mivorio.dev378700.app441919.extra.PLAYLIST_ID",
                                    playlistToPlay.id);
                        }
                        intentPlay.putExtra("com.mivorio.dev378700.app441919.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio56130_PlaylistManager.getActionPrefix());
                        if ((trackTitle != null) && (!trackTitle.isEmpty())) {
                            intentPlay.putExtra("com.mivorio.dev378700.app441919.extra.TITLE", trackTitle);
                        }
                        // A PendingIntent for a playlist load goes along with the play request, so
                        // the audio service can ask the manager to load "Audio56130_playlist.json"
                        // again.
                        Intent loadIntent = Audio56130_PlaylistManager.createLoadIntent(this,
                                "Audio56130_playlist.json");
                        PendingIntent loadPendingIntent = PendingIntent.getService(this,
                                IdGenerator.next(), loadIntent, 0);
                        intentPlay.putExtra("com.mivorio.dev378700.app441919.extra.PLAYLIST_LOAD_INTENT",
                                loadPendingIntent);
                        PendingIntent pendingIntent = PendingIntent.getService(this,
                                uniqueRequestCode, intentPlay, 0);
                        // When no PendingIntent could be made, the user sees a toast and no
                        // download starts; the method still reports the item as handled.
                        if (pendingIntent == null) {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            break;
                        }
                        // A bound cache service is called directly; otherwise the DOWNLOAD action
                        // with the autoplay extras starts the cache service instead.
                        if (cacheService != null) {
                            cacheService.startDownload(streamItem.uri, false, true, pendingIntent);
                        } else {
                            Intent cacheIntent = new Intent("com.mivorio.dev378700.app441919.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.mivorio.dev378700.app441919.extra.FROM_URI", streamItem.uri);
                            cacheIntent.putExtra("com.mivorio.dev378700.app441919.extra.AUTOPLAY", true);
                            cacheIntent.putExtra("com.mivorio.dev378700.app441919.extra.AUTOPLAY_INTENT",
                                    pendingIntent);
                            startService(cacheIntent);
                        }
                        getAnalyticsEventName();
                        getActivityTitleForAnalytics();
                    }
                }
                break;
            }
            // Group 12 queues a download without playback, for downloadable items that are not
            // live streams.
            case 12: {
                if (playlist != null) {
                    AudioItem streamItem = playlist.getItem(itemPosition);
                    if ((streamItem != null) && (streamItem.isDownloadable()) && (!streamItem.type.isLiveStream())) {
                        Intent intent = null;
                        if (cacheService != null) {
                            cacheService.queueDownload(streamItem.uri);
                        } else {
                            intent = new Intent("com.mivorio.dev378700.app441919.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev378700.app441919.extra.FROM_URI", streamItem.uri);
                            intent.putExtra("com.mivorio.dev378700.app441919.extra.AUTOPLAY", false);
                        }
                        if (intent != null) {
                            startService(intent);
                        }
                    }
                }
                break;
            }
            // Group 13 cancels a download only when the cache service is bound.
            case 13: {
                if ((playlist != null) && (cacheService != null)) {
                    AudioItem streamItem = playlist.getItem(itemPosition);
                    if (streamItem != null) {
                        cacheService.cancelDownload(streamItem.uri);
                    }
                }
                break;
            }
            // Groups 14 and 15 both simply play the row.
            case 14:
            case 15: {
                playTrack(itemPosition);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;
            }
            // Group 16 pauses and group 17 stops, each only when the service holds this playlist
            // and the row is its current index.
            case 16: {
                if ((audioService != null) && (playlist != null)) {
                    if ((playlist.isSamePlaylist(audioService.getPlaylist()))
                            && (playlist.isCurrentIndex(itemPosition))) {
                        audioService.playerType = 1;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            }
            case 17: {
                if ((audioService != null) && (playlist != null)) {
                    if ((playlist.isSamePlaylist(audioService.getPlaylist()))
                            && (playlist.isCurrentIndex(itemPosition))) {
                        audioService.playerType = 1;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            }
            // Group 18 rewinds: for the service's current row it resets the player position and
            // the stored cache progress, for other rows only the cache progress; rows are redrawn
            // when something changed.
            case 18: {
                if ((audioService != null) && (playlist != null)) {
                    boolean changed = false;
                    boolean delete = (playlist.isSamePlaylist(audioService.getPlaylist()))
                            && (playlist.isCurrentIndex(itemPosition));
                    if (delete) {
                        audioService.playerType = 1;
                        audioService.setAutoPlay(false);
                        audioService.resetPosition();
                        if (cacheService != null) {
                            cacheService.setItemProgress(playlist.getUri(itemPosition), 0);
                        }
                        changed = true;
                    } else {
                        if (cacheService != null) {
                            cacheService.setItemProgress(playlist.getUri(itemPosition), 0);
                            changed = true;
                        }
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }

                }
                break;
            }
            // Group 19 deletes the cached file directly when the cache service is bound, otherwise
            // through a DELETE Intent to AudioCacheService.
            case 19: {
                Intent intent = null;
                if (playlist != null) {
                    AudioItem streamItem = playlist.getItem(itemPosition);
                    if (streamItem != null) {
                        if (cacheService == null) {
                            intent = new Intent("com.mivorio.dev378700.app441919.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev378700.app441919.extra.FROM_URI", streamItem.uri);
                        } else {
                            cacheService.deleteCache(streamItem.uri);
                        }
                    }
                }
                if (intent != null) {
                    startService(intent);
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
     * Opens the system write-settings screen for this package after the user agrees; the result
     * returns to onActivityResult with request code 50, which reads the stored type and row.
     */
    private void promptWriteSettings(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        String message = getString(R.string.write_settings_permission_request);
        showPermissionDialog(message, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int i) {
                switch (i) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData( Uri.parse("package:com.mivorio.dev378700.app441919"));
                        startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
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

    @Override
    public void onStart() {
        super.onStart();
        seekBar = (SeekBar) findViewById(R.id.seek_bar);
        playerType = PodcastPreferences.getPlayerType(this);

        // The bind uses SoundboardService with the START action and player type 1; the connection
        // callback then provides audioService.
        if ((!serviceBound) && (!serviceStartRequested)) {
            serviceStartRequested = true;
            Intent intent = new Intent("com.mivorio.dev378700.app441919.soundboard.action.START",
                    null, this, SoundboardService.class);
            intent.putExtra("com.mivorio.dev378700.app441919.extra.PLAYER_TYPE", 1);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is created and registered once until onStop unregisters it and sets the
        // field back to null; LocalBroadcastManager delivers only broadcasts sent inside this
        // process.
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev378700.app441919.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev378700.app441919.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev378700.app441919.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev378700.app441919.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev378700.app441919.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.mivorio.dev378700.app441919.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev378700.app441919.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }
        // The playlist manager receiver listens for loaded, not loaded, saved, expanded and error
        // broadcasts of the Audio56130 manager.
        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.mivorio.dev378700.app441919.Audio56130.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction(
                    "com.mivorio.dev378700.app441919.Audio56130.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction(
                    "com.mivorio.dev378700.app441919.Audio56130.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction(
                    "com.mivorio.dev378700.app441919.Audio56130.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev378700.app441919.Audio56130.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }
    }


    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.reset();
            PlaylistStatus status = Audio56130_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        if ((audioService != null) && (audioService.isPlaying())) {
            Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
            if (display != null) {
                int orientation = display.getRotation();
                if (initialRotation == orientation) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
        }
        // The scroll position is saved on every pause, and configChanging is cleared afterwards.
        saveListPosition();
        configChanging = false;
    }

    @Override
    protected void onUserLeaveHint() {
        if ((audioService != null) && (!configChanging) && (audioService.isPlaying())) {
            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
            startService(intent);
        }
    }

    @Override
    public void onDestroy() {
        // Destruction stops playback unless configChanging shows a recreation, then cancels any
        // running info task and drops the service reference.
        if ((audioService != null) && (!configChanging) && (audioService.isPlaying())) {
            startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        }
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks the coming destruction as a configuration change before returning the base class
        // value.
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        if (pendingItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
        }
        savedInstanceState.putString("LastBad7Html", lastErrorHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && (infoView != null)) {
            View scrollview = infoView.findViewById(R.id.scrollview);
            if (scrollview != null) {
                trackInfoScrollY = scrollview.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onStop() {
        super.onStop();
        if (playlistExpandable && (!Audio56130_PlaylistManager.isSaving(this))) {
            savePlaylist();
        }

        // cancel(true) makes the cache sync loop stop at its next isCancelled check.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinding also clears serviceStartRequested so the next onStart binds again.
        if (serviceBound) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceStartRequested = false;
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

        // The cached views are dropped so they are looked up again after restart, and any refresh
        // spinner is collapsed.
        titleView = null;
        seekBar = null;
        collapseRefreshAction();
    }


    /**
     * Reacts only while the service holds this screen's playlist: state changes redraw the rows,
     * position changes move the seek bar and time text, and errors replace the title text.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingThisPlaylist()) return;

            if ("com.mivorio.dev378700.app441919.broadcast.STATE_CHANGED".equals(action)) {
                intent.getStringExtra("com.mivorio.dev378700.app441919.extra.STATE");
                intent.getIntExtra("com.mivorio.dev378700.app441919.extra.PLAYER_TYPE", 0);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev378700.app441919.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int seekPos = intent.getIntExtra("com.mivorio.dev378700.app441919.extra.SEEK_POSITION", 0);
                    // audioService is non-null here because isPlayingThisPlaylist checked it; the
                    // seek bar's maximum follows the service's duration on every position update.
                    seekBar.setMax(audioService.getDuration());
                    seekBar.setProgress(seekPos);
                    setStatusTextTime(TimeFormatter.format(seekPos));
                }
                return;
            } else if ("com.mivorio.dev378700.app441919.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                return;
            } else if ("com.mivorio.dev378700.app441919.broadcast.TRACK_CHANGED".equals(action)) {
                return;
            } else if ("com.mivorio.dev378700.app441919.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.mivorio.dev378700.app441919.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setStatusText(errorMessage);
                }
            }
        }
    }

    /**
     * Expands the refresh item's action view as a progress indicator when the menu item exists,
     * otherwise records the request for onCreateOptionsMenu.
     */
    private void expandRefreshAction() {
        boolean startProgress = true;
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgress = false;
        }
        startProgressWhenReady = startProgress;
    }

    /**
     * Collapsing also clears the remembered request so a later menu creation does not show the
     * spinner again.
     */
    private void collapseRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Receives stream info for a live item; success goes to showTrackInfo, and failure codes -3
     * and -1 store the returned HTML as lastErrorHtml for isNewError.
     */
    private class TrackInfoLoadCallback implements StreamInfoTask.RemoteTrackInfoListener {

        private Audio56130 activity;
        private AudioItem item;
        public TrackInfoLoadCallback(Audio56130 activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public void onInfo(ShoutcastInfo info) {
            activity.showTrackInfo(item, info);
        }

        @Override
        public void onError(String html, int failureCode) {
            if ((failureCode == -3)
                || (failureCode == -1)) {
                lastErrorHtml = html;
            }
        }
    }

    /**
     * Receives tag info for a non-stream item: the progress dialog is removed, the artist, album
     * and year fields are filled or blanked, and the info dialog is shown without a server-status
     * section.
     */
    private class TrackInfoResultCallback implements TrackInfoCallback {

        private Audio56130 activity;
        private AudioItem item;
        public TrackInfoResultCallback(Audio56130 activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public void onTrackInfo(final TrackInfo info) {
            removeDialog(DIALOG_PROGRESS);
            pendingItem = null;
            if (info != null) {
                trackInfoTitle = item.title;
                trackInfoArtist = info.artist;
                trackInfoAlbum = info.album;
                trackInfoYear = info.year;
            } else {
                trackInfoTitle = item.title;
                trackInfoArtist = "";
                trackInfoAlbum = "";
                trackInfoYear = "";
            }

            trackInfoShoutcast = "";
            trackInfoDescription = item.description;
            trackInfoScrollY = 0;

            showingTrackInfo = true;
            infoTask = null;
            showDialog(DIALOG_TRACK_INFO);
        }
    }

    /**
     * Posted when the asset file could not be opened, so the info dialog still opens with the
     * title and description of the item only.
     */
    private class TrackInfoFailureRunnable implements Runnable {

        private Audio56130 activity;
        private AudioItem item;

        public TrackInfoFailureRunnable(Audio56130 activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public void run() {
            removeDialog(DIALOG_PROGRESS);
            pendingItem = null;
            infoTask = null;
            trackInfoTitle = item.title;
            trackInfoArtist = "";
            trackInfoAlbum = "";
            trackInfoYear = "";
            trackInfoShoutcast = "";
            trackInfoDescription = item.description;
            trackInfoScrollY = 0;

            showingTrackInfo = true;
            showDialog(DIALOG_TRACK_INFO);
        }
    }

    /**
     * Posted when the progress dialog is prepared with no pending item; it removes the dialog and
     * shows a toast.
     */
    private class TrackInfoErrorRunnable implements Runnable {
        private Audio56130 activity;

        public TrackInfoErrorRunnable(Audio56130 activity) {
            this.activity = activity;
        }

        @Override
        public void run() {
            removeDialog(DIALOG_PROGRESS);
            Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }


    /**
     * Applies the playlist manager's results: a loaded or expanded list becomes the screen's
     * playlist with the current repeat and shuffle modes, a missing file triggers expansion from
     * resources, and an expansion error collapses the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean isLoaded;

            if ("com.mivorio.dev378700.app441919.Audio56130.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // isLoaded is computed before playlist is replaced, because it compares the
                // service's list with the old playlist; after the swap the comparison would use
                // the new object.
                isLoaded = (audioService != null) && ((audioService.getPlaylist() == null)
                        || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedList = Audio56130_PlaylistManager.getCurrentPlaylist();
                if (loadedList != null) {
                    playlist = loadedList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    updateList();
                    // A freshly loaded list is written back through the manager right away; the
                    // expanded branch below relies on SAVE_AFTER_EXPANDING for that instead.
                    savePlaylist();
                    if (isLoaded) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 1;
                    }
                }
            } else if ("com.mivorio.dev378700.app441919.Audio56130.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                expandPlaylist();
            } else if ("com.mivorio.dev378700.app441919.Audio56130.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                isLoaded = (audioService != null) && ((audioService.getPlaylist() == null)
                        || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedList = Audio56130_PlaylistManager.getCurrentPlaylist();
                if (loadedList != null) {
                    playlist = loadedList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    updateList();
                    if (isLoaded) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 1;
                    }
                }
                // The spinner is collapsed even when the manager had no current playlist.
                collapseRefreshAction();
            } else if ("com.mivorio.dev378700.app441919.Audio56130.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
                // Nothing to do once the playlist is saved.
            } else if ("com.mivorio.dev378700.app441919.Audio56130.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.mivorio.dev378700.app441919.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // valueOf throws IllegalArgumentException for a status string that is not a
                    // PlaylistStatus constant name.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            collapseRefreshAction();
                            break;
                        default: {
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * The manager's static current playlist must be set before the SAVE Intent starts, since the
     * Intent carries only the file name.
     */
    private void savePlaylist() {
        Intent intentLoad = new Intent("com.mivorio.dev378700.app441919.Audio56130.PlaylistManager.action.SAVE",
                null, this, Audio56130_PlaylistManager.class);
        intentLoad.putExtra("com.mivorio.dev378700.app441919.PlaylistManager.extra.FILENAME",
                "Audio56130_playlist.json");
        Audio56130_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intentLoad);
    }


    /**
     * Seeds the manager with an empty playlist holding the id, origin, modes and owner class, then
     * sends the four resource array ids; SAVE_AFTER_EXPANDING makes the manager write the result
     * to the same JSON file, and the EXPANDED broadcast later delivers it.
     */
    private void expandPlaylist() {
        Intent intentExpand = new Intent("com.mivorio.dev378700.app441919.Audio56130.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio56130_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio56130/playlist_7";
        expander.origin = Playlist.Origin.MANUAL;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClass = getClass().getName();
        Audio56130_PlaylistManager.setCurrentPlaylist(expander.build());

        intentExpand.putExtra("com.mivorio.dev378700.app441919.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio56130_track_files);
        intentExpand.putExtra("com.mivorio.dev378700.app441919.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio56130_track_titles);
        intentExpand.putExtra("com.mivorio.dev378700.app441919.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio56130_track_descriptions);
        intentExpand.putExtra("com.mivorio.dev378700.app441919.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio56130_track_types);
        intentExpand.putExtra("com.mivorio.dev378700.app441919.PlaylistManager.extra.FILENAME",
                "Audio56130_playlist.json");
        intentExpand.putExtra("com.mivorio.dev378700.app441919.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intentExpand);
        expandRefreshAction();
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

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    // Brings cache entries of the playlist in line with the files on storage and the player state.
    final class CacheSyncTask extends AsyncTask {
        /**
         * doInBackground reads this field without a null check, so it has to be set before execute
         * is called.
         */
        Audio56130 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist list = activity.playlist;
            boolean changed = false;
            // Without a playlist or a bound cache service nothing is checked and the result is
            // false.
            if ((list != null) && (activity.cacheService != null)) {
                boolean cacheEnabled = CachePreferences.isCacheEnabled();
                boolean autoDownloadEnabled = CachePreferences.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean playingThisList = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // isCurrent matters only while playingThisList is true; for another list an
                    // empty item stands in for the current one.
                    AudioItem currentItem = playingThisList ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; (i < count) && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrent = item.matches(currentItem);
                            if (activity.cacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                if (cacheItem.cached) {
                                    // A flagged entry loses its cached flag when caching is off or
                                    // its file is gone.
                                    if (!(cacheEnabled && activity.cacheFileExists(cacheItem.fileName))) {
                                        activity.cacheService.setItemFlag(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheEnabled && activity.cacheFileExists(cacheItem.fileName)) {
                                        activity.cacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // With auto-download on, queued downloadable items that are not
                                // live streams are queued again on the cache service.
                                if (autoDownloadEnabled && (state == CacheItem.CacheState.QUEUED)) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.cacheService.queueDownload(item.uri);
                                    }
                                } else if (((state == CacheItem.CacheState.PLAYING)
                                        || (state == CacheItem.CacheState.STREAMING))
                                        && (!playingThisList || !isCurrent)) {
                                    activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track's status follows the player: STREAMING or PLAYING
                            // while playing, PAUSED while paused; when stopped, the entry is left
                            // as it is.
                            if (playingThisList && isCurrent) {
                                AudioCacheService service;
                                CacheItem.CacheState newState;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        service = activity.cacheService;
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        service = activity.cacheService;
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    service = activity.cacheService;
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                service.setItemStatus(uri, newState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a bound audio service only the cached flag and downloaded state are
                    // reconciled, since no playback state is available.
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; (i < count) && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.cacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                if (cacheItem.cached) {
                                    if (cacheEnabled && activity.cacheFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.cacheService.setItemFlag(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cacheEnabled && activity.cacheFileExists(cacheItem.fileName)) {
                                        activity.cacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }
            // changed is boxed as a Boolean, which onPostExecute unboxes to decide on a redraw.
            return changed;
        }

        @Override
        protected final void onCancelled() {}

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            // The rows are redrawn only when the task was not cancelled, something changed and the
            // recycler view exists.
            if (!isCancelled() && changed && (activity.recyclerView != null)) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Each run flips the current-time view between visible and invisible, producing a blink when
     * the helper runs it repeatedly.
     */
    private BlinkHelper blinkScheduler = new BlinkHelper(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (titleBlinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                titleBlinkVisible = !titleBlinkVisible;
            }
        }
    });
    private boolean titleBlinkVisible = false;
    /**
     * Created while the activity is constructed, so it posts to the main thread's looper;
     * showTrackInfo and the DIALOG_PROGRESS paths post UI work through it.
     */
    private final Handler handler = new Handler();

    /**
     * Applies the mode to the service and the playlist, stores its name under "REPEAT_MODE" in a
     * private preferences file also read by loadRepeatMode, and shows messageFormat in the shared
     * toast when it is non-empty.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String messageFormat) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        SharedPreferences sharedPreferences
                = getSharedPreferences("com.mivorio.dev378700.app441919.SoundBoardActivity", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if ((messageFormat != null) && (messageFormat.length() > 0)) {
            if ((messageFormat != null) && (messageFormat.length() > 0)) {
                if (toast == null) {
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }
                if (toast != null) {
                    toast.setText(messageFormat);
                    toast.show();
                }
            }
        }
    }

    /**
     * The stored preference wins; because loadRepeatMode returns OFF when no value is stored, the
     * playlist and service fallbacks apply only when no preferences object is returned.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = loadRepeatMode();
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
     * Always resolves to SEQUENTIAL; the fallbacks below are never reached.
     * @return SEQUENTIAL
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
     * valueOf throws IllegalArgumentException if the stored string is not a RepeatMode constant
     * name.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        SharedPreferences sharedPreferences
                = getSharedPreferences("com.mivorio.dev378700.app441919.SoundBoardActivity", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            String defValue = Playlist.RepeatMode.OFF.name();
            String valueName = sharedPreferences.getString("REPEAT_MODE", defValue);
            Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(valueName);
            return repeatMode;
        } else {
            return null;
        }
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            // Play hands the whole playlist to the service and starts it at the list's current
            // index, or 0 without a playlist.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 1;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.mivorio.dev378700.app441919.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.mivorio.dev378700.app441919.extra.PLAYER_TYPE", 1);
                    startService(intent);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // Previous and next go to the service only while it holds this playlist; otherwise
                // only the local list's index moves and the rows are redrawn to show the new
                // selection.
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    } else {
                        Toast.makeText(Audio56130.this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.next(Playlist.Advance.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    } else {
                        Toast.makeText(Audio56130.this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                    getString(R.string.audio_shuffle_is_on);
                } else {
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                    getString(R.string.audio_shuffle_is_off);
                }
            } else if (id == R.id.indicator_repeat) {
                // The repeat indicator cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF,
                // showing a toast for each new mode.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        repeatMode = Playlist.RepeatMode.ONE_TRACK;
                        setRepeatMode(repeatMode, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                        setRepeatMode(repeatMode, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        repeatMode = Playlist.RepeatMode.OFF;
                        setRepeatMode(repeatMode, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position < 0) return;
        playTrack(position);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Sets the current index on the local list first, then plays only if the adapter has an item
     * at that position and the service is bound; with no service only the index changes.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(position) : null;
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 1;
                audioService.setAutoPlay(false);
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.mivorio.dev378700.app441919.extra.TRACK_INDEX", position);
                startService(intent);
                // Dropping titleView makes the next setStatusText look the view up again.
                titleView = null;
                // If the service connection was lost, the same play Intent is used to bind again.
                if (!serviceBound) {
                    serviceStartRequested = true;
                    bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                }
            }
        }
    }

    /**
     * The text is stored even when the view cannot be found, so it can still be saved and
     * restored.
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


    private void setStatusTextTime(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Refreshes the seek bar and time text once and reposts itself every 1000 ms while the service
     * is playing; a position of -1 shows "0:00".
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService == null) return;
            if (seekBar == null) return;
            int currentPosition = audioService.getPosition();
            if (currentPosition != -1) {
                seekBar.setProgress(currentPosition);
                setStatusTextTime(TimeFormatter.format(currentPosition));
            } else {
                seekBar.setProgress(currentPosition);
                setStatusTextTime("0:00");
            }
            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressUpdater, 1000);
            }
        }
    };

    /**
     * Checks only that the service holds the same playlist, not whether audio is currently
     * playing.
     */
    private boolean isPlayingThisPlaylist() {
        return (audioService != null) && (playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * Creates the adapter on the first call with this activity as its listeners, later only swaps
     * the playlist, then restores the scroll position and consumes pending auto-play as
     * onServiceConnected does.
     */
    private void updateList() {
        if (recyclerView == null) return;
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
                    playlist, R.layout.audio_list_row_audio56130));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();
        if ((playlist != null) && (audioService != null)) {
            boolean isPlaying;
            // An explicit track is tried first and then falls through to clear autoPlayPending as
            // well, so track 0 is not played afterwards.
            if (autoPlayTrack >= 0) {
                isPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                if ((audioService.isStopped())
                        || ((audioService.isPaused()) && (!isPlaying))) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (autoPlayPending) {
                isPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                if ((audioService.isStopped())
                        || ((audioService.isPaused()) && (!isPlaying))) {
                    playTrack(0);
                }
            } else {
                // Nothing pending leaves the flags untouched.
                return;
            }
            autoPlayPending = false;
        }
    }

    /**
     * The row index comes from the activity's private preferences under "listIndex", defaulting to
     * 0.
     */
    private void restoreListPosition() {
        SharedPreferences sharedPreferences = getPreferences(Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            int listIndex = sharedPreferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    private void saveListPosition() {
        if (layoutManager != null) {
            // When no row is fully visible, NO_POSITION is stored as 0.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }
            SharedPreferences sharedPreferences = getPreferences(Context.MODE_PRIVATE);
            if (sharedPreferences != null) {
                SharedPreferences.Editor editor = sharedPreferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    editor.commit();
                }
            }
        }
    }

    /**
     * Managed dialog ids: onCreateDialog builds each dialog once and onPrepareDialog fills it
     * every time it is shown.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_PROGRESS = 3;

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch(id) {
            case DIALOG_TRACK_INFO: {
                LayoutInflater inflater = LayoutInflater.from(this);
                // The inflated view is kept in infoView so onPrepareDialog can fill it and
                // onSaveInstanceState can read its scroll offset.
                infoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).setCancelable(true).setView(infoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                }).create();
                break;
            }
            case DIALOG_PROGRESS: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the spinner stops the running fetch and removes the dialog, so the
                // next showDialog builds it afresh.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_PROGRESS);
                        }
                    }
                });
                break;
            }
            default: {
                dialog = super.onCreateDialog(id);
            }
        }

        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_TRACK_INFO:
                // The info dialog is filled only while showingTrackInfo is set and its view
                // exists.
                if ((!showingTrackInfo) || (infoView == null)) return;

                TextView titleTextView = (TextView) infoView.findViewById(R.id.title_text);
                if (titleTextView != null) {
                    String titleText;
                    if ((trackInfoTitle == null) || (trackInfoTitle.length() <= 0)) {
                        titleText = getString(R.string.track_has_no_title);
                    } else {
                        titleText = trackInfoTitle;
                    }
                    titleTextView.setText(titleText);
                }

                // Each of the five sections shows its heading, divider and text only when its
                // value is non-empty and hides all three otherwise.
                View heading = infoView.findViewById(R.id.artist_heading);
                View line = infoView.findViewById(R.id.artist_line);
                TextView textView = (TextView) infoView.findViewById(R.id.artist_text);
                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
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

                heading = infoView.findViewById(R.id.album_heading);
                line = infoView.findViewById(R.id.album_line);
                textView = (TextView) infoView.findViewById(R.id.album_text);
                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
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

                heading = infoView.findViewById(R.id.year_heading);
                line = infoView.findViewById(R.id.year_line);
                textView = (TextView) infoView.findViewById(R.id.year_text);
                if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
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

                heading = infoView.findViewById(R.id.shoutcast_heading);
                line = infoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) infoView.findViewById(R.id.shoutcast_text);
                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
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

                heading = infoView.findViewById(R.id.description_heading);
                line = infoView.findViewById(R.id.description_line);
                textView = (TextView) infoView.findViewById(R.id.description_text);
                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) infoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The saved scroll offset is applied in a posted Runnable, after the
                            // new text has been laid out.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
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
                break;

            case DIALOG_PROGRESS:
                // Preparing the progress dialog is what starts the fetch for pendingItem, choosing
                // a stream, asset or remote task by item type.
                final AudioItem item = pendingItem;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        // A live stream is queried again only when isNewError reports a new value;
                        // otherwise empty info is shown at once.
                        if (isNewError(item.uri)) {
                            pendingItem = item;
                            TrackInfoLoadCallback loadCallback
                                    = new TrackInfoLoadCallback(this, item);
                            StreamInfoTask streamInfoTask = new StreamInfoTask(loadCallback);
                            infoTask = streamInfoTask;
                            streamInfoTask.execute(new String[]{item.uri});
                        } else {
                            showTrackInfo(item, ShoutcastInfo.empty());
                        }
                    } else {
                        pendingItem = item;
                        TrackInfoResultCallback resultCallback
                                = new TrackInfoResultCallback(this, item);
                        if (item.isAsset()) {
                            AssetTrackInfoTask assetInfoTask = new AssetTrackInfoTask(resultCallback);
                            infoTask = assetInfoTask;
                            try {
                                String assetFilename = item.uri;
                                // The asset path gets the playlist folder as prefix when there is
                                // one, e.g. folder "sounds" and uri "a.mp3" open "sounds/a.mp3".
                                String assetFolder = (this.playlist != null) ? this.playlist.folder : null;
                                if ((assetFolder != null)
                                        && (!"".equals(assetFolder))) {
                                    assetFilename = assetFolder + "/" + assetFilename;
                                }
                                AssetFileDescriptor afd = getAssets().openFd(assetFilename);
                                assetInfoTask.execute(new AssetFileDescriptor[]{afd});
                            } catch (IOException e) {
                                e.printStackTrace();
                                infoTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new TrackInfoFailureRunnable(this, item));
                                }
                            }
                        } else {
                            RemoteTrackInfoTask trackInfoTask = new RemoteTrackInfoTask(resultCallback);
                            infoTask = trackInfoTask;
                            trackInfoTask.execute(new String[]{item.uri});
                        }
                    }
                } else {
                    if (handler != null) {
                        handler.post(new TrackInfoErrorRunnable(this));
                    }
                }
                break;
        }
    }


    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeItem != null) {
            SubMenu subMenu = repeatModeItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int itemId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case OFF:
                        itemId = R.id.repeat_mode_off;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    default:
                        break;
                }
                MenuItem item = subMenu.findItem(itemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        boolean success = true;
        switch (id) {
            // The repeat entries need a playlist and change the mode without a toast.
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                } else {
                    success = false;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                } else {
                    success = false;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                } else {
                    success = false;
                }
                break;
            }
            case R.id.shuffle_mode_off: {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                success = false;
                break;
            }
            case R.id.shuffle_mode_on: {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                success = false;
                break;
            }
            case R.id.stop: {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            }
            case R.id.refresh: {
                // Refresh saves the scroll position first, then expands the playlist from
                // resources again and shows the spinner.
                saveListPosition();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;
            }
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            }
            case R.id.share: {
                String trackTitle = "";
                // The service's now-playing text is preferred unless it equals the no-track text,
                // with a URL item's uri appended; otherwise the playlist's current item is used.
                if ((audioService != null) && audioService.hasCurrentTrack()) {
                    String audioServiceTitle = audioService.getNowPlayingText();
                    if ((audioServiceTitle != null)
                            && (audioServiceTitle.length() > 0)
                            && (!audioServiceTitle.equals(getString(R.string.no_track)))) {
                        trackTitle = getString(R.string.listening_to, audioServiceTitle);
                    }

                    AudioItem audioItem = audioService.getCurrentItem();
                    if ((audioItem != null) && audioItem.isUrl()) {
                        if (trackTitle.length() > 0) {
                            trackTitle += " ";
                        }
                        trackTitle += audioItem.uri;
                    }
                } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    AudioItem audioItem = playlist.getCurrentItem();
                    trackTitle = buildNowPlayingText(audioItem);
                }
                // With nothing to share, the listening_to format is filled with the app name
                // instead.
                if (trackTitle.length() == 0) {
                    trackTitle = getString(R.string.listening_to,
                            ThemeHelper.getAppName(this, fallbackTextId));
                }
                Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, trackTitle);
                startActivity(intent);
                break;
            }
            default: {
                success = false;
            }

        }

        if (success || (super.onOptionsItemSelected(item))) {
            return true;
        }

        return false;
    }

    /**
     * One click listener serves both buttons and tells them apart by the button constant;
     * dismissing with back or outside the dialog calls the cancel listener instead.
     */
    private void showPermissionDialog(String message,
        DialogInterface.OnClickListener onClickListener,
        DialogInterface.OnCancelListener onCancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create().show();
    }
}
