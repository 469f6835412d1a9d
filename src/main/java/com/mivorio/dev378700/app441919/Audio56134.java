/*
 * Shows a playlist of audio tracks in a RecyclerView and drives playback through a bound
 * AudioService, with per-track downloads and cache state handled by AudioCacheService. The
 * playlist is either built at once from resource arrays in onCreate, or loaded and expanded in the
 * background by Audio56134_PlaylistManager, whose local broadcasts (PlaylistManagerReceiver)
 * replace the playlist, sync it into the service and redraw the list. Playback commands reach the
 * service as startService intents carrying its play, pause, stop, next and previous actions, while
 * AudioServiceReceiver turns the service's broadcasts into seek bar, status text and list updates.
 * Context menu entries set a track as ringtone, notification or alarm sound after a write-settings
 * then storage-permission chain, share a track, manage its download, or open a track info dialog
 * filled by background tasks. Receivers are registered and the service bound in onStart, and both
 * are released in onStop.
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
 * Acts as the click listener for the transport buttons (onClick), as the row tap listener
 * (onItemClick) and as the per-row context menu builder (onCreateItemContextMenu) that the
 * PlaylistAdapter calls back into.
 */
public class Audio56134 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean sAudioFlag = true;
    /**
     * Shared across all instances and consulted only by isParentReachable.
     */
    private static MivorioActivity.ParentChecker appHelper = new MivorioActivity.ParentChecker();

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    private PlaylistManagerReceiver playlistManagerReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private LocalBroadcastManager broadcastManager;
    private CacheSyncTask cacheSyncTask;

    private PlaylistLoadTask playlistLoadTask;

    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Playlist currently shown in the list. It is replaced wholesale when the playlist manager
     * reports a load or expansion, and onServiceConnected may swap it for the service's own
     * instance so that both share one current index and state.
     */
    private Playlist playlist;
    /**
     * Track index taken from the launching intent's AutoPlayTrack extra on a fresh start only; -1
     * means none. Whichever of onServiceConnected and refreshList first has both a playlist and a
     * service consumes it and resets it to -1.
     */
    private int autoPlayTrack = -1;
    /**
     * True only on a fresh launch that did not come from a notification. It makes track 0 start
     * once the playlist and the service are both available, and is cleared once that start has
     * been attempted.
     */
    private boolean autoStartPending;

    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private Toast toast = null;

    private View trackInfoView;
    /**
     * True while the track info dialog (id 2) is up. It is saved across recreation, and when set,
     * onCreate asks the playlist manager for a list no older than 0 ms instead of 24 hours.
     */
    boolean showingTrackInfo;

    // For restoring after reload
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;
    /**
     * Track whose information is being fetched while the progress dialog (id 3) is shown. It is
     * parcelled in onSaveInstanceState so that a recreated activity still knows which track was
     * requested.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * Running fetch task for track information; cancelled in onDestroy and when the progress
     * dialog is cancelled, and cleared once a result has been shown.
     */
    TrackInfoTask infoLoadTask;
    /**
     * Stream URL whose last info fetch failed with bad HTML or an unreachable host. isNewUrl
     * compares against it so that a second request for the same URL shows the dialog without a new
     * fetch; volatile so a write from any thread is seen by the others.
     */
    volatile String lastFailedUrl;

    /**
     * The refresh action of the options menu; null until the menu is created and whenever the menu
     * has no refresh entry.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records that refresh progress was requested before the menu item existed, so
     * onCreateOptionsMenu can show it later. It is saved across recreation.
     */
    private boolean refreshInProgress;

    private int statusFlags = 0xdfffffff;
    private int statusMask = 0xdfffffff;
    private String statusText;

    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;
    /**
     * True when the playlist is expandable; onCreateOptionsMenu keeps the refresh entry only while
     * this is set.
     */
    private boolean needRefreshAction;
    private boolean playlistExpandable;

    /**
     * serviceBound is set only by the connection callback, while serviceStarted marks that a bind
     * was already requested, so onStart and playTrack do not bind a second time before the
     * connection arrives. onStop resets both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceStarted = false;

    /**
     * Set by onRetainCustomNonConfigurationInstance during a configuration change and cleared in
     * onPause; while set, onUserLeaveHint and onDestroy leave playback running.
     */
    private boolean retainingConfig;

    private boolean blinkVisible = false;
    /**
     * Main-thread handler used to post dialog changes from task callbacks back onto the UI thread.
     */
    private final Handler handler = new Handler();

    /**
     * Display rotation recorded in onCreate; onPause compares the current rotation to it to tell
     * leaving the screen apart from a rotation.
     */
    private int lastRotation = -1;
    int accentColor = -1;
    private int toolbarColor;
    /**
     * Pending sound request kept while permission dialogs or the system settings screen are open:
     * the type is 1 for ringtone, 2 for notification and 3 for alarm, and it is also used as the
     * request code for the storage permission request. -1 in either field means nothing is
     * pending.
     */
    private int pendingRequestType = -1;
    private int pendingRequestTrack = -1;

    /**
     * On connect, a service with no playlist or an empty one is given this activity's playlist; a
     * service already holding the same playlist keeps its instance, which this activity and its
     * adapter then adopt so both see the same current index. An explicit autoplay track takes
     * precedence over the fresh-launch start of track 0.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder iBinder) {
            ServiceBinder binder = (ServiceBinder)iBinder;
            // The binder holds the service through a reference, so audioService can come back
            // null; every step below is skipped in that case.
            audioService = (AudioService)binder.serviceReference.get();
            serviceBound = true;

            if(playlist != null && audioService != null) {
                Playlist serviceList = audioService.getPlaylist();
                if(serviceList == null || serviceList.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 1;
                    audioService.setAutoPlay(false);
                } else {
                    if(playlist.isSamePlaylist(serviceList)) {
                        // Adopting the service's list rather than keeping the local copy keeps the
                        // highlighted row in step with what the service plays.
                        playlist = serviceList;
                        audioService.playerType = 1;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if(adapter != null) {
                            adapter.setPlaylist(serviceList);
                        }
                    }
                }
                if(autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoStartPending = false;
                } else if(autoStartPending) {
                    playTrack(0);
                    autoStartPending = false;
                }
            }
        }

        public void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };

    private AudioService audioService;

    /**
     * On connect, the cache service is pointed at the shared cache file and this activity's own
     * cache file is merged into it by mergeAndDelete.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder iBinder) {
            ServiceBinder binder = (ServiceBinder)iBinder;
            audioCacheService = (AudioCacheService)binder.serviceReference.get();
            cacheServiceBound = true;
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio56134_cache.dat");
        }

        public void onServiceDisconnected(ComponentName arg0) {
            cacheServiceBound = false;
            playlistLoadTask = null;
        }
    };

    private boolean cacheServiceBound;
    private AudioCacheService audioCacheService;

    /**
     * Each run toggles the current time label between visible and invisible, so repeated runs make
     * it blink; it does nothing until the label has been found.
     */
    private BlinkHelper blinker = new BlinkHelper(new Runnable() {
        public void run() {
            if(currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Copies the service's position into the seek bar and the time label. A position of -1 means
     * there is none and the label shows 0:00. The runnable reposts itself every 1000 ms only while
     * the service reports playing, so the loop ends on its own once playback stops.
     */
    private Runnable progressUpdater = new Runnable() {
        public void run() {
            if(audioService != null) {
                if(seekBar != null) {
                    int seekPos = audioService.getPosition();
                    if(seekPos != -1) {
                        seekBar.setProgress(seekPos);
                        // The time label is looked up lazily and cached in the field, so the first
                        // update after onStop or a layout change finds it again.
                        if(currentTimeView == null) {
                            currentTimeView = (TextView)findViewById(R.id.time_current);
                        }
                        if(currentTimeView != null) {
                            currentTimeView.setText(TimeFormatter.format(seekPos));
                        }
                    } else {
                        // Update the progress bar
                        seekBar.setProgress(seekPos);
                        if(currentTimeView == null) {
                            currentTimeView = (TextView)findViewById(R.id.time_current);
                        }
                        if(currentTimeView != null) {
                            currentTimeView.setText("0:00");
                        }
                    }
                    if(audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Builds the share text for a track. With a title, non-empty album, artist and year are
     * appended in brackets, so title Song, album A, artist B and empty year give "Song (A, B)",
     * and artist B with year 1999 and no album gives "Song (B, 1999)". For a URL item the URI
     * follows after a space. Without a title, the URI alone is used. The result is always passed
     * through the listening_to format string.
     */
    private String buildTrackLabel(AudioItem audioItem) {
        String trackLabel = "";
        if(audioItem != null) {
            String name = audioItem.title;
            if(name != null && name.length() > 0) {
                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                if(hasAlbum || hasArtist || hasYear) {
                    name += " (";
                    if(hasAlbum) {
                        name += album;
                        if(hasArtist) {
                            name += ", " + artist;
                        }
                        if(hasYear) {
                            name += ", " + year;
                        }
                    } else {
                        if(hasArtist) {
                            name += artist;
                            if(hasYear) {
                                name += ", " + year;
                            }
                        } else if(hasYear) {
                            name += year;
                        }
                    }
                    name += ")";
                }
                trackLabel = name;
                if(audioItem.isUrl()) {
                    if(trackLabel.length() > 0) {
                        trackLabel += " ";
                    }
                    trackLabel += audioItem.uri;
                }
            } else {
                String file = audioItem.uri;
                if(file != null && file.length() > 0) {
                    trackLabel = audioItem.uri;
                }
            }
        }
        return getString(R.string.listening_to, trackLabel);
    }

    /**
     * Sets up the list, restores dialog and refresh state from a saved bundle, decides whether to
     * autoplay, and then either builds the playlist at once or leaves it to the playlist manager,
     * whose broadcast later fills it in.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio56134_activity_title);
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // accentColor starts at -1, so the theme lookup happens only once per instance.
        if(accentColor == -1) {
            accentColor = ThemeHelper.getAccentColor(this);
        }
        boolean showTrackInfo = false;

        // A restored bundle brings back the track info texts and scroll offset so the dialog can
        // be shown again with the same content, plus the refresh and expandability flags.
        if(savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastFailedUrl = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            if(pendingTrackInfoItem != null) {
                showTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            // Reapplying the saved status text puts the last error message back into the title
            // view after recreation.
            if(statusText != null) {
                setStatusText(statusText);
            }
            refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        boolean fromNotification = false;
        Intent intent = getIntent();
        if(intent != null) {
            // Reading the extra only when there is no saved state keeps a rotation from restarting
            // the requested track.
            autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        autoStartPending = !(savedInstanceState != null || fromNotification);

        // Only set up the playlist here when the playlist manager is not already loading one
        if(!Audio56134_PlaylistManager.isLoading(this)) {
            // Expandable playlists come from the manager: startPlaylistLoad sends a LOAD request
            // and the result arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio56134_track_types, R.array.Audio56134_track_files);
            if(playlistExpandable) {
                needRefreshAction = true;
                // Make sure the playlist is fresh
                long maxAge = showingTrackInfo || showTrackInfo ? 0 : 24L * 3600L * 1000L;
                startPlaylistLoad(maxAge);
            } else {
                // A non-expandable playlist is built synchronously from the four resource arrays
                // with the fixed id, the stored repeat mode and the shuffle mode, and shown at
                // once through refreshList.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Audio56134/playlist_11";
                Playlist.PlaylistExpander tracks = expander.addTracks(this, R.array.Audio56134_track_files, R.array.Audio56134_track_titles, R.array.Audio56134_track_descriptions, R.array.Audio56134_track_types);
                tracks.origin = Playlist.Origin.MANUAL;
                tracks.shuffleMode = getShuffleMode();
                tracks.repeatMode = getRepeatMode();
                tracks.ownerClass = getClass().getName();
                playlist = tracks.build();
                refreshList();
            }
        } else {
            // While the manager is already loading, the expandable flag is recomputed only on a
            // fresh start, since a restored bundle already carries it; progress is shown if the
            // manager is expanding.
            if(savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio56134_track_types, R.array.Audio56134_track_files);
                needRefreshAction = playlistExpandable;
            }
            if(Audio56134_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }

        // Makes the hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdHelper.loadBanner(this, adLayout);

        // The rotation at creation time is what onPause later compares against.
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if(display != null) {
            lastRotation = display.getRotation();
        }
    }

    /**
     * Receives fetched stream info and shows the track info dialog. The task references are
     * cleared at once; the rest runs on the main thread through the handler, removing the progress
     * dialog, filling the fields that onPrepareDialog reads and then showing dialog 2.
     */
    private void showTrackInfo(final AudioItem item, final ShoutcastInfo scInfo) {
        infoLoadTask = null;
        pendingTrackInfoItem = null;
        if(handler != null) {
            handler.post(new Runnable() {
                public void run() {
                    removeDialog(3);
                    String eol = System.getProperty("line.separator");
                    // With stream info, its song title is appended after two line separators, so
                    // item title Radio and song X give "Radio", a blank line, then "X"; the
                    // listener counts, peak, maximum and bitrate become the stream section.
                    if(scInfo == null || scInfo == ShoutcastInfo.empty()) {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    } else {
                        if(scInfo.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + eol + eol + scInfo.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        trackInfoShoutcast = "" +
                                getString(scInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + eol +
                                getString(R.string.metadata_current_listeners, scInfo.currentListeners, scInfo.uniqueListeners) + eol +
                                getString(R.string.metadata_peak_listeners, scInfo.peakListeners) + eol +
                                getString(R.string.metadata_max_listeners, scInfo.maxListeners) + eol +
                                getString(R.string.metadata_bitrate, scInfo.bitrate) + "";
                    }
                    // Artist, album and year are cleared because this path only has stream
                    // metadata, so onPrepareDialog hides those sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewUrl(item.uri);
                }
            });
        }
    }

    /**
     * False for a null URL or for the URL that last failed, true otherwise.
     */
    private boolean isNewUrl(String url) {
        return url != null && !url.equals(lastFailedUrl);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Negative positions, such as RecyclerView's -1 for no position, are ignored.
     */
    @Override
    public void onItemClick(int position) {
        if(position < 0) {
            return;
        }
        playTrack(position);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Each entry's group id encodes the action (1 ringtone, 2 notification sound, 3 alarm sound, 4
     * share) and its item id carries the track index, which onContextItemSelected reads back. The
     * ringtone entry is offered only on devices with telephony.
     */
    @Override
    public void onCreateItemContextMenu(final ContextMenu menu, final int index) {
        if(playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if(item != null) {
                menu.setHeaderTitle(item.title);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if(ringtoneMenuEnabled && hasTelephony()) {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }
            if(notificationMenuEnabled) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if(alarmMenuEnabled) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if(shareMenuEnabled) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Dispatches on the group id, with the item id as track index. Groups 1 to 3 first need
     * write-settings access and then storage access before the sound is set; 4 shares; 11, 12 and
     * 13 start, queue or cancel downloads; 14 and 15 play; 16 and 17 pause or stop the current
     * track; 18 rewinds it; 19 deletes its cached file; 6 opens track info.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id carries the track index, so -1 means no track and the item is left to the
        // superclass.
        if(item.getItemId() == -1) {
            return super.onContextItemSelected(item);
        }
        switch(item.getGroupId()) {
            case 1:
                if(ringtoneMenuEnabled) {
                    // Setting a system sound needs write-settings access first; without it the
                    // user is sent to the system settings screen, and onActivityResult continues
                    // with the storage step when access was granted.
                    if(canWriteSettings()) {
                        checkStoragePermissionAndSet(1, item.getItemId());
                    } else {
                        requestWriteSettingsPermission(1, item.getItemId());
                    }
                }
                break;
            case 2:
                if(notificationMenuEnabled) {
                    if(canWriteSettings()) {
                        checkStoragePermissionAndSet(2, item.getItemId());
                    } else {
                        requestWriteSettingsPermission(2, item.getItemId());
                    }
                }
                break;
            case 3:
                if(alarmMenuEnabled) {
                    if(canWriteSettings()) {
                        checkStoragePermissionAndSet(3, item.getItemId());
                    } else {
                        requestWriteSettingsPermission(3, item.getItemId());
                    }
                }
                break;
            case 4:
                if(shareMenuEnabled) {
                    Intent shareIntent = null;
                    if(playlist != null) {
                        AudioItem audioItem = playlist.getItem(item.getItemId());
                        if(audioItem != null) {
                            String trackLabel = buildTrackLabel(audioItem);
                            // Fall back to the app name when there is no track label
                            if(trackLabel.length() == 0) {
                                trackLabel = getString(R.string.listening_to, ThemeHelper.getAppName(this, accentColor));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, trackLabel);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(Audio56134.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if(shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;
            case 11:
                // The do/while(false) block lets each check leave early with break.
                // Non-downloadable items and live streams are not downloaded.
                do {
                    if(playlist == null) {
                        break;
                    }
                    AudioItem audioItem = playlist.getItem(item.getItemId());
                    if(audioItem == null || !audioItem.isDownloadable()) {
                        break;
                    }
                    if(audioItem.type.isLiveStream() == true) {
                        break;
                    }
                    // A fresh request code from IdGenerator keeps this PendingIntent distinct from
                    // earlier ones, since the system reuses a PendingIntent whose request code and
                    // intent match an existing one.
                    int nextId = IdGenerator.next();
                    Playlist playlist = this.playlist;
                    String mediaTitle = audioItem.title;

                    // The PLAY intent tells the audio service which track of which playlist to
                    // start once the download finishes; the manager's prefix and a pending LOAD
                    // intent are included so the service can load the same playlist from its file.
                    Intent intent = new Intent("com.mivorio.dev378700.app441919.audio.action.PLAY", null, this, AudioService.class);
                    intent.putExtra("com.mivorio.dev378700.app441919.extra.TRACK_INDEX", (int)item.getItemId());
                    intent.putExtra("com.mivorio.dev378700.app441919.extra.PLAYER_TYPE", 1);
                    if(playlist != null) {
                        intent.putExtra("com.mivorio.dev378700.app441919.extra.PLAYLIST_ID", playlist.id);
                    }
                    intent.putExtra("com.mivorio.dev378700.app441919.extra.PLAYLIST_MANAGER_PREFIX", Audio56134_PlaylistManager.getActionPrefix());
                    if(mediaTitle != null && !mediaTitle.isEmpty()) {
                        intent.putExtra("com.mivorio.dev378700.app441919.extra.TITLE", mediaTitle);
                    }
                    Intent loadIntent = Audio56134_PlaylistManager.createLoadIntent(this, "Audio56134_playlist.json");
                    PendingIntent pendingLoadIntent = PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0);
                    intent.putExtra("com.mivorio.dev378700.app441919.extra.PLAYLIST_LOAD_INTENT", pendingLoadIntent);
                    PendingIntent pendingIntent = PendingIntent.getService(this, nextId, intent, 0);

                    if(pendingIntent != null) {
                        // With the cache service bound, the download starts directly; otherwise a
                        // DOWNLOAD intent carrying the same pending play intent starts the cache
                        // service.
                        if(audioCacheService != null) {
                            audioCacheService.startDownload(audioItem.uri, false, true, pendingIntent);
                        } else {
                            intent = new Intent("com.mivorio.dev378700.app441919.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev378700.app441919.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.mivorio.dev378700.app441919.extra.AUTOPLAY", true);
                            intent.putExtra("com.mivorio.dev378700.app441919.extra.AUTOPLAY_INTENT", pendingIntent);
                            startService(intent);
                        }
                        getAnalyticsEventName();
                        getActivityTitleForAnalytics();
                    } else {
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    }
                } while(false);
                break;
            case 14:
            case 15:
                playTrack(item.getItemId());
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;
            case 12:
                do {
                    if(playlist == null) {
                        break;
                    }
                    AudioItem audioItem = playlist.getItem(item.getItemId());
                    if(audioItem == null || !audioItem.isDownloadable()) {
                        break;
                    }
                    if(audioItem.type.isLiveStream() == true) {
                        break;
                    }
                    // Queues the download without autoplay, either through the bound cache service
                    // or through a DOWNLOAD intent with AUTOPLAY false.
                    if(audioCacheService != null) {
                        audioCacheService.queueDownload(audioItem.uri);
                    } else {
                        Intent intent = new Intent("com.mivorio.dev378700.app441919.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.mivorio.dev378700.app441919.extra.FROM_URI", audioItem.uri);
                        intent.putExtra("com.mivorio.dev378700.app441919.extra.AUTOPLAY", false);
                        startService(intent);
                    }
                } while(false);
                break;
            case 13:
                do {
                    // Cancelling needs the bound cache service; without it nothing happens.
                    if(playlist == null || audioCacheService == null) {
                        break;
                    }
                    AudioItem audioItem = playlist.getItem(item.getItemId());
                    if(audioItem == null) {
                        break;
                    }
                    audioCacheService.cancelDownload(audioItem.uri);
                } while(false);
                break;
            case 16:
                    do {
                        // Pause and stop apply only when the service plays this playlist and the
                        // selected row is its current track; other rows are ignored.
                        if(audioService != null && playlist != null) {
                            Playlist servicePlaylist = audioService.getPlaylist();
                            boolean playingThisList = playlist.isSamePlaylist(servicePlaylist);
                            if(playingThisList && playlist.isCurrentIndex(item.getItemId())) {
                                audioService.playerType = 1;
                                audioService.setAutoPlay(false);
                                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                                startService(intent);
                            }
                        }
                    } while(false);
                    break;
            case 17:
                do {
                    if(audioService != null && playlist != null) {
                        Playlist servicePlaylist = audioService.getPlaylist();
                        boolean playingThisList = playlist.isSamePlaylist(servicePlaylist);
                        if(playingThisList && playlist.isCurrentIndex(item.getItemId())) {
                            audioService.playerType = 1;
                            audioService.setAutoPlay(false);
                            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                } while(false);
                break;
            case 18:
                do {
                    // Rewinds the track to 0. For the service's current track, the player position
                    // and the cached progress are both reset; for any other track only the cached
                    // progress is reset, which needs the cache service. The list is redrawn only
                    // when something was reset.
                    if(audioService != null && playlist != null) {
                        Playlist servicePlaylist = audioService.getPlaylist();
                        boolean playingThisList = playlist.isSamePlaylist(servicePlaylist);
                        boolean needsRefresh = false;
                        if(playingThisList && playlist.isCurrentIndex(item.getItemId())) {
                            audioService.playerType = 1;
                            audioService.setAutoPlay(false);
                            audioService.resetPosition();
                            if(audioCacheService != null) {
                                audioCacheService.setItemProgress(playlist.getUri(item.getItemId()), 0);
                            }
                            needsRefresh = true;
                        } else if(audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getUri(item.getItemId()), 0);
                            needsRefresh = true;
                        }
                        if(needsRefresh) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if(adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                } while(false);
                break;
            case 19:
                do {
                    if(playlist == null) {
                        break;
                    }
                    AudioItem audioItem = playlist.getItem(item.getItemId());
                    if(audioItem == null) {
                        break;
                    }
                    // Deletes the cached file through the bound cache service, or through a DELETE
                    // intent when it is not bound.
                    if(audioCacheService == null) {
                        Intent intent = new Intent("com.mivorio.dev378700.app441919.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.mivorio.dev378700.app441919.extra.FROM_URI", audioItem.uri);
                        startService(intent);
                    } else {
                        audioCacheService.deleteCache(audioItem.uri);
                    }
                } while(false);
                break;
            case 6:
            {
                // The fetch is not started here; showDialog(3) calls onPrepareDialog, which reads
                // pendingTrackInfoItem and starts the right task.
                if(playlist != null) {
                    AudioItem audioItem = playlist.getItem(item.getItemId());
                    if(audioItem != null) {
                        pendingTrackInfoItem = audioItem;
                        showDialog(3);
                    }
                }
                break;
            }
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * True when no TelephonyManager is available or the phone type is anything but
     * PHONE_TYPE_NONE, so only a device that reports no phone radio counts as lacking telephony.
     */
    private boolean hasTelephony() {
        TelephonyManager telManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return telManager == null || telManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Stores the request, then sets the sound at once when storage access is granted. Otherwise it
     * asks for the permission directly, with the request type as request code, or first shows an
     * explanation whose OK button asks and whose cancel and back clear the pending request.
     * onRequestPermissionsResult finishes the request.
     */
    private void checkStoragePermissionAndSet(int requestType, int trackIndex) {
        pendingRequestType = requestType;
        pendingRequestTrack = trackIndex;
        int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if(permissionCheck != PackageManager.PERMISSION_GRANTED) {
            if(!ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestType);
            } else {
                DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        switch(which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio56134.this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestType);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestType = -1;
                                pendingRequestTrack = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestType = -1;
                        pendingRequestTrack = -1;
                    }
                };
                showPermissionDialog(getString(R.string.file_save_permission_request), okListener, cancelListener);
            }
        } else {
            // Maps request types 1, 2 and 3 to ringtone, notification and alarm; any other type
            // does nothing and still clears the pending request.
            switch(requestType) {
                case 1:
                    setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingRequestType = -1;
            pendingRequestTrack = -1;
        }
    }

    /**
     * Request codes 1 to 3 are the sound request types from checkStoragePermissionAndSet. A grant
     * sets the stored track as that sound; a denial or an empty result array does nothing. The
     * pending request is cleared in every case, including codes passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch(requestCode) {
            case 1:
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingRequestTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingRequestTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingRequestTrack, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestType = -1;
        pendingRequestTrack = -1;
    }

    /**
     * Stores the request and explains the need for write-settings access. OK opens the system
     * screen for this package with request code 50, which onActivityResult handles; cancel and
     * back clear the pending request.
     */
    private void requestWriteSettingsPermission(int requestType, int trackIndex) {
        pendingRequestType = requestType;
        pendingRequestTrack = trackIndex;
        DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                switch(which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev378700.app441919"));
                        startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestType = -1;
                        pendingRequestTrack = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                pendingRequestType = -1;
                pendingRequestTrack = -1;
            }
        };
        showPermissionDialog(getString(R.string.write_settings_permission_request), okListener, cancelListener);
    }

    /**
     * The settings screen's result code is not used; access is checked again, and when granted the
     * request continues with the storage check, otherwise it is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int returnCode, Intent resultIntent) {
        if(requestCode == 50) {
            if(canWriteSettings()) {
                if(pendingRequestType != -1 && pendingRequestTrack != -1) {
                    checkStoragePermissionAndSet(pendingRequestType, pendingRequestTrack);
                }
            } else {
                pendingRequestType = -1;
                pendingRequestTrack = -1;
            }
        }
        super.onActivityResult(requestCode, returnCode, resultIntent);
    }

    private boolean canWriteSettings() {
        // Below API 23 (Marshmallow) this access is granted at install time, so only newer
        // versions ask Settings.System.canWrite.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || android.provider.Settings.System.canWrite(this);
    }

    /**
     * Both buttons share okListener, which tells them apart by the which argument; the cancel
     * listener covers back and touches outside.
     */
    private void showPermissionDialog(String msg, DialogInterface.OnClickListener okListener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(msg)
               .setPositiveButton(android.R.string.ok, okListener)
               .setNegativeButton(android.R.string.cancel, okListener)
               .setOnCancelListener(cancelListener)
               .create().show();
    }

    /**
     * Registered in onStart for the ringtone service's RINGTONE_SET and ERROR broadcasts and
     * unregistered in onStop.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if(!"com.mivorio.dev378700.app441919.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev378700.app441919.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Ignores every broadcast unless the service holds the same playlist as this activity. State
     * changes redraw the list so row indicators follow the player; position changes move the seek
     * bar and time label; errors become the status text.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if(!isPlayingThisPlaylist()) {
                return;
            }
            if("com.mivorio.dev378700.app441919.broadcast.STATE_CHANGED".equals(action)) {
                    intent.getStringExtra("com.mivorio.dev378700.app441919.extra.STATE");
                    intent.getIntExtra("com.mivorio.dev378700.app441919.extra.PLAYER_TYPE", 0);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if(adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
            } else if("com.mivorio.dev378700.app441919.broadcast.POSITION_CHANGED".equals(action)) {
                if(seekBar != null) {
                    int seekPos = intent.getIntExtra("com.mivorio.dev378700.app441919.extra.SEEK_POSITION", 0);
                    // audioService is non-null here because isPlayingThisPlaylist returned true;
                    // the bar's maximum is refreshed from the service's duration on each update
                    // before the position from the extra (default 0) is set.
                    seekBar.setMax(audioService.getDuration());
                    seekBar.setProgress(seekPos);
                    if(currentTimeView == null) {
                        currentTimeView = (TextView)findViewById(R.id.time_current);
                    }
                    if(currentTimeView != null) {
                        currentTimeView.setText(TimeFormatter.format(seekPos));
                    }
                }
            } else if("com.mivorio.dev378700.app441919.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.mivorio.dev378700.app441919.extra.ERROR_MESSAGE");
                if(message != null) {
                    setStatusText(message);
                }
            }
        }
    }

    /**
     * Marks the track as current in this activity's playlist, then, when the adapter has an item
     * at that index, hands the playlist to the service and sends a play intent with the index.
     * Nothing is played while the service is not connected.
     */
    private void playTrack(int trackIndex) {
        if(playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem mediaItem = adapter != null ? (AudioItem)adapter.getItem(trackIndex) : null;
        if(mediaItem == null) {
            return;
        }

        if(audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 1;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, Audio56134.this, audioService.getClass());
            intent.putExtra("com.mivorio.dev378700.app441919.extra.TRACK_INDEX", trackIndex);

            startService(intent);
            // Clearing the cached title view makes setStatusText look it up again.
            trackTitleView = null;
            // When not yet bound, the same intent is used to bind, and serviceStarted keeps
            // onStart from binding again before the connection arrives.
            if(!serviceBound) {
                serviceStarted = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Looks up the seek bar, binds the player service once, and registers the three local
     * receivers. Each registration is guarded by a null field, and onStop nulls the fields, so
     * each start registers exactly once.
     */
    @Override
    public void onStart() {
        super.onStart();
        seekBar = (SeekBar)findViewById(R.id.seek_bar);

        playerType = PodcastPreferences.getPlayerType(this);

        // serviceStarted stops a second bind when onStart runs again before onServiceConnected.
        if(!serviceBound && !serviceStarted) {
            serviceStarted = true;
            Intent intent = new Intent("com.mivorio.dev378700.app441919.soundboard.action.START", null, this, SoundboardService.class);
            intent.putExtra("com.mivorio.dev378700.app441919.extra.PLAYER_TYPE", 1);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if(audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev378700.app441919.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev378700.app441919.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev378700.app441919.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev378700.app441919.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev378700.app441919.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if(audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if(setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev378700.app441919.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev378700.app441919.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if(setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if(playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev378700.app441919.Audio56134.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev378700.app441919.Audio56134.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev378700.app441919.Audio56134.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev378700.app441919.Audio56134.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev378700.app441919.Audio56134.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if(playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
    }

    /**
     * Saves an expandable playlist unless the manager is already saving, stops the cache sync,
     * unbinds and unregisters the receivers. The fields are nulled so that the next onStart binds
     * and registers again, and the cached views are dropped.
     */
    @Override
    public void onStop() {
        super.onStop();

        if(playlistExpandable && !Audio56134_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }
        if(cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if(serviceBound) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceStarted = false;
        }

        if(audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if(setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if(playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        trackTitleView = null;
        seekBar = null;

        // Also clears refreshInProgress, so refresh progress is not shown again after restart
        // unless a new load or expand asks for it.
        hideRefreshProgress();
    }

    /**
     * Stops playback when the user leaves with Home or a similar action, except during a
     * configuration change.
     */
    @Override
    protected void onUserLeaveHint() {
        if(audioService != null && !retainingConfig && audioService.isPlaying()) {
            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
            startService(intent);
        }
    }

    /**
     * Stops playback unless the activity is being recreated for a configuration change, cancels
     * any info fetch, and drops the service reference so later callbacks see no service.
     */
    @Override
    public void onDestroy() {
        if(audioService != null && !retainingConfig && audioService.isPlaying()) {
            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
            startService(intent);
        }

        if(infoLoadTask != null) {
            infoLoadTask.cancel(true);
            infoLoadTask = null;
        }
        pendingTrackInfoItem = null;

        // Release the reference to the audio service
        audioService = null;

        super.onDestroy();
    }

    @Override
    protected void onToolbarSwatchReady(int color, int position) {
        // -1 means no color was found, and the previous toolbar color is kept.
        if(color != -1) {
            toolbarColor = color;
        }
    }

    /**
     * Handles the options menu. Repeat entries need a playlist, and both shuffle entries are
     * passed on unhandled; refresh saves the scroll position and asks the manager to expand the
     * playlist again; share and stop act on the service or the playlist. Anything unhandled goes
     * to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        int id = menuItem.getItemId();
        boolean handled = true;
        switch(id) {
            case R.id.repeat_mode_off:
                if(playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if(playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_all:
                if(playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.shuffle_mode_off:
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                handled = false;
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.refresh:
                handled = true;
                saveScrollPosition();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;
            case R.id.share:
                String trackLabel = "";
                // When the service has a current track, its now-playing text is used unless it is
                // empty or equals the no_track placeholder, and for URL items the URI is appended
                // after a space; otherwise the label comes from this playlist's current item.
                if(audioService != null && audioService.hasCurrentTrack()) {
                    String currentName = audioService.getNowPlayingText();
                    if(currentName != null && currentName.length() > 0 && !currentName.equals(getString(R.string.no_track))) {
                        trackLabel = getString(R.string.listening_to, currentName);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if(audioItem != null && audioItem.isUrl()) {
                        if(trackLabel.length() > 0) {
                            trackLabel += " ";
                        }
                        trackLabel += audioItem.uri;
                    }
                } else {
                    if(playlist != null && playlist.getCurrentIndex() != -1) {
                        AudioItem audioItem = playlist.getCurrentItem();
                        trackLabel = buildTrackLabel(audioItem);
                    }
                }
                // Fall back to the app name when there is no track label
                if(trackLabel.length() == 0) {
                    trackLabel = getString(R.string.listening_to, ThemeHelper.getAppName(this, accentColor));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, trackLabel);
                startActivity(intent);
                break;
            case R.id.stop:
                if(audioService != null) {
                    Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }
                break;
            default:
                handled = false;
                break;
        }
        return handled || super.onOptionsItemSelected(menuItem);
    }

    /**
     * Saves the pending info item, the failed URL, the dialog texts and flags, the refresh state
     * and the status text for onCreate to restore. The dialog's scroll offset is read from the
     * live view only while it is shown; otherwise no offset is saved and onCreate falls back to 0.
     */
    @Override
    public void onSaveInstanceState (Bundle bundle) {
        super.onSaveInstanceState(bundle);

        if(pendingTrackInfoItem != null) {
            bundle.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        bundle.putString("LastBad7Html", lastFailedUrl);
        bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if(showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if(scrollView != null) {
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

        bundle.putBoolean("StartProgressWhenActionReady", refreshInProgress);
        bundle.putBoolean("NeedRefreshAction", needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);

        bundle.putString("StatusText", statusText);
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
     * If audio is playing and the rotation matches the one recorded in onCreate, the pause is
     * taken as leaving the screen and playback stops. For example, created at ROTATION_0 and
     * paused at ROTATION_0 stops; paused after turning to ROTATION_90 keeps playing, because the
     * recreated activity follows.
     */
    @Override
    public void onPause() {
        super.onPause();

        if(audioService != null && audioService.isPlaying()) {
            Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
            if(display != null) {
                int rotation = display.getRotation();
                if(lastRotation == rotation) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
        }
        saveScrollPosition();
        // Cleared here so that only a retain call made after this pause marks the coming destroy
        // as a configuration change.
        retainingConfig = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // The system calls this during a configuration change, after onPause and before onDestroy,
        // so onDestroy sees the flag set.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The share entry is pinned to the action bar when sharing is enabled and removed otherwise.
     * The refresh entry is kept only when the playlist is expandable, and a refresh requested
     * before the menu existed shows its progress now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.soundboard_list_options_menu, menu);
        if(shareActionEnabled) {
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
        if(needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if(refreshInProgress) {
                showRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    /**
     * Checks the repeat submenu entry matching the current repeat mode; OFF and any unlisted mode
     * check the off entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem subItem = menu.findItem(R.id.repeat_mode);
        if(subItem != null) {
            SubMenu subMenu = subItem.getSubMenu();
            if(subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int itemId = R.id.repeat_mode_off;
                switch(repeatMode) {
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem item = subMenu.findItem(itemId);
                if(item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdHelper.loadBanner(this, adLayout);
    }

    /**
     * Returns the lower-cased word followed by "_event", giving "soundboard_event".
     */
    private static String getAnalyticsEventName() {
        return "Soundboard".toLowerCase() + "_event";
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio56134_activity_title);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Checks in order that external storage is mounted, that a playlist exists, that the index is
     * valid, that the track is not a live stream, and that a ringtone is only set on a device with
     * telephony, each failure ending in a toast. Then SetRingtoneService gets the item, the
     * playlist folder and the type.
     */
    private void setAsSound(int trackIndex, int ringtoneType) {
        if(!isExternalStorageMounted()) {
            String format;
            format = getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType));
            Toast.makeText(Audio56134.this, format, Toast.LENGTH_LONG).show();
            return;
        }

        if(playlist != null) {
            AudioItem item = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
            if(item != null) {
                if(item.type.isLiveStream()) {
                    String format = getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType));
                    Toast.makeText(Audio56134.this, format, Toast.LENGTH_LONG).show();
                    return;
                } else if(!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(Audio56134.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    return;
                }
                Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("com.mivorio.dev378700.app441919.SetRingtoneService.AUDIO_ITEM", item);
                intent.putExtra("com.mivorio.dev378700.app441919.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                intent.putExtra("com.mivorio.dev378700.app441919.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                startService(intent);
            } else {
                Toast.makeText(Audio56134.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(Audio56134.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Maps the three RingtoneManager types to their display names; any other value throws
     * IllegalArgumentException, and the callers here only pass those three.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int id = 0;
        switch(ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE: id = R.string.ringtone; break;
            case RingtoneManager.TYPE_ALARM: id = R.string.alarm_sound; break;
            case RingtoneManager.TYPE_NOTIFICATION: id = R.string.notification_sound; break;
            default: throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(id);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Soundboard";
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return appHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * A playlist with the fixed id, origin, modes and owner but without tracks is stored as the
     * manager's loaded playlist before the EXPAND request starts. The request names the four
     * resource arrays and the file name, with SAVE_AFTER_EXPANDING set; the outcome arrives as a
     * PLAYLIST_EXPANDED or ERROR broadcast.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev378700.app441919.Audio56134.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio56134_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio56134/playlist_11";
        expander.origin = Playlist.Origin.MANUAL;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClass = getClass().getName();
        Audio56134_PlaylistManager.setLoadedPlaylist(expander.build());

        intent.putExtra("com.mivorio.dev378700.app441919.PlaylistManager.extra.FILES_RES_ID", R.array.Audio56134_track_files);
        intent.putExtra("com.mivorio.dev378700.app441919.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio56134_track_titles);
        intent.putExtra("com.mivorio.dev378700.app441919.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio56134_track_descriptions);
        intent.putExtra("com.mivorio.dev378700.app441919.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio56134_track_types);
        intent.putExtra("com.mivorio.dev378700.app441919.PlaylistManager.extra.FILENAME", "Audio56134_playlist.json");
        intent.putExtra("com.mivorio.dev378700.app441919.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshProgress();
    }

    /**
     * Attaches a new adapter on first use or gives the existing one the current playlist, restores
     * the saved scroll position, then handles any pending autoplay.
     */
    private void refreshList() {
        if(recyclerView == null) {
            return;
        }

        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if(adapter == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio56134));
        } else {
            adapter = recyclerView.getAdapter();
            if(adapter != null) {
                ((PlaylistAdapter)adapter).setPlaylist(playlist);
            }
        }
        restoreScrollPosition();
        // Autoplay starts a track only when the service is stopped, or paused on a different
        // playlist, so it never interrupts this playlist's playback. The requested index is
        // consumed whether or not it started.
        if(playlist != null && audioService != null) {
            boolean startTrack = false;
            if(autoPlayTrack >= 0) {
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean playingThisList = playlist.isSamePlaylist(servicePlaylist);
                if(audioService.isStopped()) {
                    startTrack = true;
                } else if(audioService.isPaused() && !playingThisList) {
                    startTrack = true;
                }
                if(startTrack) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if(autoStartPending) {
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean playingThisList = playlist.isSamePlaylist(servicePlaylist);
                if(audioService.isStopped()) {
                    startTrack = true;
                } else if(audioService.isPaused() && !playingThisList) {
                    startTrack = true;
                }
                if(startTrack) {
                    playTrack(0);
                }
            } else {
                // With neither autoplay nor auto-start pending there is nothing to clear, so the
                // method returns here.
                return;
            }
            autoStartPending = false;
        }
    }

    /**
     * Reads the index stored under listIndex in this activity's private preferences, 0 when
     * absent, and scrolls the list there.
     */
    private void restoreScrollPosition() {
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if(preferences != null) {
            int position = preferences.getInt("listIndex", 0);
            if(layoutManager != null) {
                layoutManager.scrollToPosition(position);
            }
        }
    }

    /**
     * Stores the first completely visible row; -1, returned when no row is fully visible, is
     * stored as 0. commit writes synchronously before returning.
     */
    private void saveScrollPosition() {
        if(layoutManager != null) {
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if(position == -1) {
                position = 0;
            }
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if(preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if(editor != null) {
                    editor.putInt("listIndex", position);
                    editor.commit();
                }
            }
        }
    }

    /**
     * For expandable playlists only: a list left in the EXPANDED state is expanded again, and a
     * SAVED one is reloaded when at most one day old.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if(playlistExpandable) {
            AdHelper.reset();

            PlaylistStatus status = Audio56134_PlaylistManager.getStatus(this);
            if(status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if(status == PlaylistStatus.SAVED) {
                startPlaylistLoad(24L * 3600L * 1000L); // Allow at most 24 hours old list
            }
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * The stored preference wins; loadRepeatMode returns null only when no preferences object is
     * available, and then the playlist's mode, the service's mode or OFF is used in that order.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = loadRepeatMode();
        if(repeatMode == null) {
            if(playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if(audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        if(shuffleMode == null) {
            if(playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if(audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Applies the mode to the service and the playlist and stores its name in shared preferences,
     * where getRepeatMode reads it first. A non-empty status text is shown in a single reused
     * toast, so quick repeated taps replace its text instead of stacking toasts.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String statusText) {
        if(audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if(playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev378700.app441919.SoundBoardActivity", Context.MODE_PRIVATE);
        if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if(statusText != null && statusText.length() > 0) {
            if(statusText != null && statusText.length() > 0) {
                if(toast == null) {
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }
                if(toast != null) {
                    toast.setText(statusText);
                    toast.show();
                }
            }
        }
    }

    /**
     * Sends a LOAD request for the playlist file with the maximum accepted age in milliseconds;
     * the manager answers with PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which makes the receiver
     * start an expansion.
     */
    private void startPlaylistLoad(long maxAgeMillis) {
        Intent intent = new Intent("com.mivorio.dev378700.app441919.Audio56134.PlaylistManager.action.LOAD", null, this, Audio56134_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev378700.app441919.PlaylistManager.extra.FILENAME", "Audio56134_playlist.json");
        intent.putExtra("com.mivorio.dev378700.app441919.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    private Playlist.RepeatMode loadRepeatMode() {
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev378700.app441919.SoundBoardActivity", Context.MODE_PRIVATE);
        if(prefs != null) {
            // Defaults to OFF when nothing is stored; a stored name that is not a RepeatMode
            // constant makes valueOf throw IllegalArgumentException.
            return Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        } else {
            return null;
        }
    }

    // True when the cached file for this name exists on disk
    private boolean isCachedFileAvailable(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * Reconciles the cache service's records for each track with the files on disk and with what
     * the service is playing, then redraws the list if any record changed. Everything is read
     * through the activity field, which must be set before execute.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio56134 activity;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(Object[] parms) {
            boolean dataChanged = false;
            // Nothing is checked without both a playlist and the bound cache service.
            if(activity.playlist != null && activity.audioCacheService != null) {
                boolean cacheEnabled = CachePreferences.isCacheEnabled();
                boolean cacheQueueEnabled = CachePreferences.isAutoDownloadEnabled();
                if(activity.audioService != null) {
                    boolean audioServiceIsPlayingThisPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem audioServiceCurrentItem;
                    if(audioServiceIsPlayingThisPlaylist) {
                        audioServiceCurrentItem = activity.audioService.getCurrentItem();
                    } else {
                        // AudioItem.empty() matches no playlist item, so when the service plays
                        // another playlist no track counts as playing.
                        audioServiceCurrentItem = AudioItem.empty();
                    }
                    int n = activity.playlist.size();
                    // The loop checks isCancelled on each pass, so cancel(true) from onStop ends
                    // it early.
                    for(int index = 0; index < n && !isCancelled(); ++index) {
                        AudioItem audioItem = activity.playlist.getItem(index);
                        if(audioItem != null) {
                            String uri = audioItem.uri;
                            boolean thisTrackIsPlayingByLocalPlayer = audioItem.matches(audioServiceCurrentItem);
                            if(activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                // A record flagged as cached loses the flag when caching is
                                // disabled or its file is gone. A DOWNLOADED record without the
                                // flag gains it when the file exists, or falls back to NONE
                                // otherwise; both cases count as a change.
                                if(cacheItem.cached) {
                                    boolean fileOkay = cacheEnabled && activity.isCachedFileAvailable(cacheItem.fileName);
                                    if(!fileOkay) {
                                        activity.audioCacheService.setItemFlag(uri, false);
                                        dataChanged = true;
                                    }
                                } else if(cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean fileOkay = cacheEnabled && activity.isCachedFileAvailable(cacheItem.fileName);
                                    if(fileOkay) {
                                        activity.audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    dataChanged = true;
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // Queued items are queued again only when auto-download is enabled
                                // and the track is downloadable and not a live stream. A PLAYING
                                // or STREAMING record that is not the service's current track is
                                // set to STOPPED.
                                if(cacheQueueEnabled && cacheState == CacheItem.CacheState.QUEUED) {
                                    if(audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        activity.audioCacheService.queueDownload(audioItem.uri);
                                    }
                                } else if(cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
                                    if(!(audioServiceIsPlayingThisPlaylist && thisTrackIsPlayingByLocalPlayer)) {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                        dataChanged = true;
                                    }
                                }
                            }
                            // The service's current track gets its status from the live player:
                            // STREAMING or PLAYING while playing, PAUSED while paused, and no
                            // change otherwise.
                            if(audioServiceIsPlayingThisPlaylist && thisTrackIsPlayingByLocalPlayer) {
                                if(activity.audioService.isPlaying()) {
                                    if(activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    dataChanged = true;
                                } else if(activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                    dataChanged = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a connected service only the file checks run; playing states are
                    // left as they are.
                    int n = activity.playlist.size();
                    for(int index = 0; index < n && !isCancelled(); ++index) {
                        AudioItem audioItem = activity.playlist.getItem(index);
                        if(audioItem != null) {
                            String uri = audioItem.uri;
                            if(activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                if(cacheItem.cached) {
                                    boolean fileOkay = cacheEnabled && activity.isCachedFileAvailable(cacheItem.fileName);
                                    if(!fileOkay) {
                                        activity.audioCacheService.setItemFlag(uri, false);
                                        dataChanged = true;
                                    }
                                } else if(cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean fileOkay = cacheEnabled && activity.isCachedFileAvailable(cacheItem.fileName);
                                    if(fileOkay) {
                                        activity.audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    dataChanged = true;
                                }
                            }
                        }
                    }
                }
            } else if(activity.playlist != null) {
                AudioCacheService cacheService = activity.audioCacheService;
            }

            return (Boolean)dataChanged;
        }

        @Override
        protected final void onPostExecute(Object result) {
            // The list is redrawn only when a record changed and the task was not cancelled.
            Boolean dataChanged = (Boolean)result;
            if(!isCancelled() && dataChanged) {
                if(activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if(adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * Dialog 3 is an indeterminate progress dialog shown while track info is fetched; cancelling
     * it cancels the running task and clears the pending item. Dialog 2 is the track info dialog
     * whose inflated view is kept in trackInfoView so onPrepareDialog and onSaveInstanceState can
     * reach it, and both closing it with OK and cancelling clear showingTrackInfo.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        ProgressDialog pBar;

        switch(id) {
            case 3: {
                pBar = new ProgressDialog(this);
                pBar.setMessage(getString(R.string.getting_track_info));
                pBar.setIndeterminate(true);
                pBar.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        if(infoLoadTask != null) {
                            infoLoadTask.cancel(true);
                            infoLoadTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return pBar;
            }
            case 2: {
                final LayoutInflater factory = LayoutInflater.from(this);

                trackInfoView = factory.inflate(R.layout.audio_track_info, null);

                return new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
            }
            default: {
                return super.onCreateDialog(id);
            }
        }
    }

    /**
     * Runs each time a dialog is shown. For dialog 2 it copies the saved texts into the view; for
     * dialog 3 it starts the fetch that later shows dialog 2.
     */
    @Override
    protected void onPrepareDialog(int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case 2: {
                // Each section's heading, divider line and text are shown together when its field
                // is non-empty and hidden with GONE otherwise; an empty title shows the
                // track_has_no_title text instead.
                if(showingTrackInfo && trackInfoView != null) {
                    TextView titleText;
                    View artistHeading;
                    View artistLine;
                    TextView artistText;
                    View albumHeading;
                    View albumLine;
                    TextView albumText;
                    View yearHeading;
                    View yearLine;
                    TextView yearText;
                    View shoutcastHeading;
                    View shoutcastLine;
                    TextView shoutcastText;
                    View descriptionHeading;
                    View descriptionLine;
                    TextView descriptionText;

                    titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if(titleText != null) {
                        titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                    }

                    artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    artistLine = trackInfoView.findViewById(R.id.artist_line);
                    artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    if(trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if(artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if(artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if(artistText != null) {
                            artistText.setText(trackInfoArtist);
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

                    albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    albumLine = trackInfoView.findViewById(R.id.album_line);
                    albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if(trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if(albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if(albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if(albumText != null) {
                            albumText.setText(trackInfoAlbum);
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

                    yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    yearLine = trackInfoView.findViewById(R.id.year_line);
                    yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if(trackInfoYear != null && trackInfoYear.length() > 0) {
                        if(yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if(yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if(yearText != null) {
                            yearText.setText(trackInfoYear);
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

                    shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if(trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if(shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if(shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if(shoutcastText != null) {
                            shoutcastText.setText(trackInfoShoutcast);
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

                    descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if(trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if(descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if(descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if(descriptionText != null) {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if(scrollView != null) {
                                // Posting the scroll lets it run after the new text has been laid
                                // out, so the saved offset is not cut short by the old content
                                // height.
                                scrollView.post(new Runnable() {
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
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
                break;
            }
            case 3: {
                final AudioItem pendingItem = pendingTrackInfoItem;
                if(pendingItem != null) {
                    // Live streams are queried with StreamInfoTask, except when the URL failed
                    // last time, in which case the dialog opens with the title and description
                    // only.
                    if(pendingItem.type.isLiveStream() == true) {
                        final String radioUrl = pendingItem.uri;

                        if(isNewUrl(radioUrl)) {
                            pendingTrackInfoItem = pendingItem;

                            StreamInfoTask.RemoteTrackInfoListener listener = new StreamInfoTask.RemoteTrackInfoListener() {
                                @Override
                                public void onInfo(ShoutcastInfo info) {
                                    showTrackInfo(pendingItem, info);
                                }

                                @Override
                                public void onError(String url, int errorCode) {
                                    // Only bad HTML and unreachable errors record the URL, so
                                    // other errors allow a retry next time.
                                    if(errorCode == StreamInfoTask.ERROR_BAD_HTML || errorCode == StreamInfoTask.ERROR_UNREACHABLE) {
                                        lastFailedUrl = url;
                                    }
                                }
                            };
                            StreamInfoTask streamTask = new StreamInfoTask(listener);
                            infoLoadTask = streamTask;
                            streamTask.execute(new String[] {radioUrl});
                        } else {
                            // Known failing URL: show the dialog without stream info
                            showTrackInfo(pendingItem, ShoutcastInfo.empty());
                        }
                    } else {
                        pendingTrackInfoItem = pendingItem;
                        // The callback fills the dialog fields from the fetched metadata, or
                        // empties artist, album and year when info is null, then shows dialog 2.
                        TrackInfoCallback callback = new TrackInfoCallback() {
                            @Override
                            public void onTrackInfo(TrackInfo info) {
                                removeDialog(3);
                                pendingTrackInfoItem = null;
                                trackInfoTitle = pendingItem.title;
                                if(info != null) {
                                    trackInfoArtist = info.artist;
                                    trackInfoAlbum = info.album;
                                    trackInfoYear = info.year;
                                } else {
                                    trackInfoArtist = "";
                                    trackInfoAlbum = "";
                                    trackInfoYear = "";
                                }
                                trackInfoShoutcast = "";
                                trackInfoDescription = pendingItem.description;
                                trackInfoScrollY = 0;
                                showingTrackInfo = true;
                                infoLoadTask = null;
                                showDialog(2);
                            }
                        };
                        // Assets are read through a file descriptor at the playlist folder plus
                        // the URI, so folder sounds and URI a.mp3 open sounds/a.mp3; other items
                        // are fetched by URI with RemoteTrackInfoTask.
                        if(pendingItem.isAsset() == true) {
                            AssetTrackInfoTask assetTask = new AssetTrackInfoTask(callback);
                            infoLoadTask = assetTask;
                            try {
                                String assetPath = pendingItem.uri;

                                Playlist list = playlist;
                                String subFolder = list.folder;
                                if(subFolder != null && !"".equals(subFolder)) {
                                    assetPath = subFolder + "/" + assetPath;
                                }

                                AssetFileDescriptor afd = getAssets().openFd(assetPath);
                                assetTask.execute(new AssetFileDescriptor[] {afd});
                            }
                            catch (IOException e) {
                                e.printStackTrace();
                                infoLoadTask = null;
                                pendingTrackInfoItem = null;
                                if(handler != null) {
                                    handler.post(new Runnable() {
                                        public void run() {
                                            removeDialog(3);
                                            pendingTrackInfoItem = null;
                                            infoLoadTask = null;
                                            trackInfoTitle = pendingItem.title;
                                            trackInfoArtist = "";
                                            trackInfoAlbum = "";
                                            trackInfoYear = "";
                                            trackInfoShoutcast = "";
                                            trackInfoDescription = pendingItem.description;
                                            trackInfoScrollY = 0;
                                            showingTrackInfo = true;
                                            showDialog(2);
                                        }
                                    });
                                }
                            }
                        } else {
                            RemoteTrackInfoTask remoteTask = new RemoteTrackInfoTask(callback);
                            infoLoadTask = remoteTask;
                            remoteTask.execute(new String[] {pendingItem.uri});
                        }
                    }
                } else {
                    // Without a pending item the progress dialog is removed and a toast reports
                    // that track info is unavailable.
                    if(handler != null) {
                        handler.post(new Runnable() {
                            public void run() {
                                removeDialog(3);
                                Toast.makeText(Audio56134.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                }
                break;
            }
            default: {
                break;
            }
        }
    }

    /**
     * True only when the service is connected, a playlist exists and the service holds the same
     * playlist.
     */
    private boolean isPlayingThisPlaylist() {
        if(audioService != null && playlist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            return playlist.isSamePlaylist(servicePlaylist);
        } else {
            return false;
        }
    }

    /**
     * Keeps the text for onSaveInstanceState and shows it in the title view, which is looked up
     * once and cached.
     */
    private void setStatusText(String text) {
        statusText = text;

        if(trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if(trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Play starts the playlist's current index, or 0 without a playlist. Previous and next go
     * through the service when it plays this playlist; otherwise they only move this playlist's
     * current index and redraw the list, and without a playlist they show a toast.
     */
    @Override
    public void onClick(View view) {
        if(view == null) {
            return;
        }

        switch(view.getId()) {
            case R.id.play:
                if(audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 1;
                    Intent intent = new Intent(audioService.getPlayAction(), null, Audio56134.this, audioService.getClass());
                    int position = playlist != null ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.mivorio.dev378700.app441919.extra.TRACK_INDEX", (int) position);
                    intent.putExtra("com.mivorio.dev378700.app441919.extra.PLAYER_TYPE", 1);
                    startService(intent);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
                break;
            case R.id.pause:
                if(audioService != null) {
                    Intent serviceIntent = new Intent(audioService.getPauseAction(), null, Audio56134.this, audioService.getClass());
                    startService(serviceIntent);
                }
                break;
            case R.id.stop:
                if(audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, Audio56134.this, audioService.getClass());
                    startService(intent);
                }
                break;
            case R.id.prev:
                if(isPlayingThisPlaylist()) {
                    Intent serviceIntent = new Intent(audioService.getPreviousAction(), null, Audio56134.this, audioService.getClass());
                    startService(serviceIntent);
                } else if(playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if(adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(Audio56134.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.next:
                if(isPlayingThisPlaylist()) {
                    Intent serviceIntent = new Intent(audioService.getNextAction(), null, Audio56134.this, audioService.getClass());
                    startService(serviceIntent);
                } else if(playlist != null) {
                    playlist.next(Playlist.Advance.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if(adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(Audio56134.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.indicator_shuffle:
                if(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    getString(R.string.audio_shuffle_is_on);
                } else {
                    getString(R.string.audio_shuffle_is_off);
                }
                break;
            case R.id.indicator_repeat:
                // The repeat indicator cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, showing
                // a toast for the new mode.
                Playlist.RepeatMode mode = getRepeatMode();
                switch(mode) {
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
            default:
                break;
        }
    }

    /**
     * Expands the refresh item's action view when the menu item exists; otherwise
     * refreshInProgress stays true so onCreateOptionsMenu shows progress once the menu is built.
     */
    private void showRefreshProgress() {
        boolean pending = true;
        if(refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            pending = false;
        }
        refreshInProgress = pending;
    }

    private void hideRefreshProgress() {
        if(refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshInProgress = false;
    }

    /**
     * The manager reads the playlist to save from its static loaded-playlist slot, so the slot is
     * set before the SAVE request starts.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev378700.app441919.Audio56134.PlaylistManager.action.SAVE", null, this, Audio56134_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev378700.app441919.PlaylistManager.extra.FILENAME", "Audio56134_playlist.json");
        Audio56134_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    // Carries the service's current track over to a newly loaded playlist and hands that playlist to the service
    private void syncServicePlaylist(Playlist newPlaylist) {
        if(audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if(servicePlaylist != null) {
                Playlist.ensureInitialized();
                // When the service's list does not match this activity's playlist but is the same
                // playlist as the new one, the service's current track is located in the new list.
                // Its current index is reused when the item there is the service's current item;
                // otherwise the new list is searched by item and then by URI, and a valid index
                // becomes current.
                if(!servicePlaylist.matches(playlist)) {
                    if(!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        // A service playing an unrelated playlist keeps it; the new list is not
                        // handed over.
                        return;
                    }
                    int itemIndex = servicePlaylist.getCurrentIndex();
                    if(itemIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(itemIndex), audioService.getCurrentItem())) {
                        AudioItem mediaItem = audioService.getCurrentItem();
                        if(mediaItem != null) {
                            itemIndex = newPlaylist.indexOf(mediaItem);
                            if(itemIndex == -1) {
                                itemIndex = newPlaylist.indexOfUri(mediaItem.uri);
                            }
                        } else {
                            itemIndex = -1;
                        }
                    }
                    if(newPlaylist.isValidIndex(itemIndex)) {
                        newPlaylist.setCurrentIndex(itemIndex);
                    }
                }
                // The playback state is copied whenever the service has a list, so the new list
                // shows the same play or pause state.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 1;
        }
    }

    /**
     * Handles the playlist manager's replies. A loaded or expanded list replaces the current one,
     * takes the stored repeat and shuffle modes, is synced into the service and shown; only a
     * loaded list is saved back. A failed load starts an expansion, and an expansion error hides
     * the refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if("com.mivorio.dev378700.app441919.Audio56134.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist is replaced, so it compares the service's list with
                // the old playlist; true when the service holds no list or the same one, and then
                // the new list is handed to the service.
                boolean sameAsCurrent = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedList = Audio56134_PlaylistManager.getLoadedPlaylist();
                if(loadedList != null) {
                    playlist = loadedList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    savePlaylist();
                    if(sameAsCurrent) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 1;
                    }
                }
            } else if("com.mivorio.dev378700.app441919.Audio56134.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if("com.mivorio.dev378700.app441919.Audio56134.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean sameAsCurrent = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedList = Audio56134_PlaylistManager.getLoadedPlaylist();
                if(loadedList != null) {
                    playlist = loadedList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    if(sameAsCurrent) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 1;
                    }
                }
                hideRefreshProgress();
            } else if("com.mivorio.dev378700.app441919.Audio56134.PlaylistManager.broadcast.ERROR".equals(action)) {
                PlaylistStatus status = null;
                String serializedStatus = intent.getStringExtra("com.mivorio.dev378700.app441919.PlaylistManager.extra.STATUS");
                if(serializedStatus != null) {
                    // The STATUS extra holds an enum constant name; valueOf throws
                    // IllegalArgumentException for any other text. Only ERROR_EXPANDING changes
                    // the screen, by hiding the refresh progress.
                    status = PlaylistStatus.valueOf(serializedStatus);
                    switch(status) {
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }
}
