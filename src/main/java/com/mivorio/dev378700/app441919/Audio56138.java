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

public class Audio56138
        extends MivorioActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * The list of tracks. onCreate gives it a vertical LinearLayoutManager; refreshPlaylistView
     * attaches a PlaylistAdapter the first time it runs and afterwards only swaps the adapter's
     * playlist.
     */
    protected RecyclerView recyclerView;
    /**
     * Also used to save and restore the scroll position under the "listIndex" preference.
     */
    protected LinearLayoutManager layoutManager;
    /**
     * Registered in onStart, then unregistered and set to null in onStop; the null check in
     * onStart keeps it from being registered twice.
     */
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Holds the page reported by the last StreamInfoTask error of type bad HTML or unreachable.
     * hasNewErrorPage compares a stream URI with it, and onPrepareDialog then shows empty stream
     * info instead of querying again. It survives recreation under the "LastBad7Html" key.
     */
    volatile String lastBadPage;
    /**
     * Cancelled and cleared in onStop; its doInBackground reaches this activity's playlist and
     * services through its owner field.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * The background task currently fetching track info for dialog 3. It is cancelled when the
     * progress dialog is cancelled or the activity is destroyed, and cleared when a result is
     * shown.
     */
    TrackInfoTask metadataTask;
    /**
     * Replaced when the playlist manager broadcasts a loaded or expanded playlist, and by the
     * service's own instance when the service already holds the same playlist on connect, so both
     * then point at one object.
     */
    private Playlist playlist;
    private View trackInfoView;
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistLoadTask pendingLoadTask;
    /**
     * Last text put in the track title view; saved in instance state and shown again by onCreate.
     */
    private String statusText;
    /**
     * True only on a fresh launch that did not come from a notification. It is cleared by
     * refreshPlaylistView or the service connection once both a playlist and a service exist, so
     * auto-play is attempted at most once.
     */
    private boolean autoPlayOnStart;
    private boolean cacheServiceBound;
    /**
     * Set just before an instance is retained across a configuration change and cleared in
     * onPause; while true, onDestroy and onUserLeaveHint leave playback running.
     */
    private boolean retainingInstance;
    /**
     * True from onServiceConnected until onServiceDisconnected or the unbind in onStop.
     */
    private boolean serviceBound;
    /**
     * Set as soon as a bind is issued, before the connection arrives, so onStart does not bind a
     * second time; onStop resets it after unbinding.
     */
    private boolean bindRequested;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; set when the playlist can be
     * expanded.
     */
    private boolean needRefreshAction;
    /**
     * Records that refresh progress was asked for before the menu item existed;
     * onCreateOptionsMenu starts it once the item is found.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the track arrays call for expansion through the playlist manager; onStop saves and
     * onRestart reloads only when it is set.
     */
    private boolean playlistExpandable;
    private boolean shareActionVisible;
    private boolean shareMenuEnabled;
    private boolean ringtoneMenuEnabled;
    private boolean notificationMenuEnabled;
    private boolean alarmMenuEnabled;
    /**
     * True while dialog 2 is meant to be visible; its OK button or a cancel clears it, and it is
     * saved so the dialog contents are rebuilt after recreation.
     */
    boolean showingTrackInfo;
    /**
     * Flipped by the blink runnable on each run so the elapsed time view alternates between shown
     * and hidden.
     */
    private boolean timeBlinkVisible;
    /**
     * Track index from the "AutoPlayTrack" extra on a fresh launch, or -1 for none; played once
     * and then reset to -1.
     */
    private int autoPlayTrackIndex;
    /**
     * Ringtone type 1, 2 or 3 waiting for a permission result, or -1 for none. It and
     * pendingTrackIndex are always set and cleared together.
     */
    private int pendingPermissionType;
    /**
     * Playlist position waiting for a permission result, or -1 for none.
     */
    private int pendingTrackIndex;
    /**
     * Vertical scroll of the track info dialog; read from the view in onSaveInstanceState,
     * restored in onCreate and zeroed by trackScrollReset for each new result.
     */
    int trackInfoScrollY;
    /**
     * Display rotation recorded in onCreate, or -1 if no display was found; onPause stops playback
     * only when the rotation still matches it.
     */
    private int startRotation;
    private int toolbarColor;
    /**
     * The trackInfo strings are the contents of dialog 2. Every result path sets all six before
     * showing it, and onSaveInstanceState keeps them. A null or empty field hides its row.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * -1 means not yet resolved; onCreate then asks ThemeHelper for the accent color. Share text
     * passes it when looking up the app name.
     */
    int themeColor;
    /**
     * The refresh item found in onCreateOptionsMenu, or null when the menu is not built yet or the
     * refresh action is removed; its action view is expanded to show progress.
     */
    private MenuItem refreshMenuItem;
    /**
     * The item whose info is being fetched. It is saved as "GettingTrackInfo" so that after
     * recreation onCreate treats the fetch as still pending.
     */
    AudioItem pendingItem;
    private PlayerType playerType;
    /**
     * Created on first use and reused, so a new message replaces the text of the toast already
     * showing rather than queuing another one.
     */
    private Toast statusToast;
    private int pendingSeekMarker;
    private int pendingPositionMarker;
    /**
     * Created on the thread that builds the activity, so runnables posted to it run on that
     * thread's looper.
     */
    private final Handler handler = new Handler();

    /**
     * Wraps the runnable that blinks the elapsed time view.
     */
    private BlinkHelper blinkTask;
    /**
     * Refreshes the seek bar and the elapsed time, then posts itself again every second while the
     * service is playing.
     */
    private Runnable progressUpdater;

    /**
     * Both connections are built in the constructor; audioConnection is bound in onStart and in
     * playTrack.
     */
    private ServiceConnection audioConnection;
    private ServiceConnection cacheConnection;

    private static boolean autoRefresh = true;
    /**
     * Shared by all instances; isParentReachable asks it whether the parent screen can be reached.
     */
    private static MivorioActivity.ParentChecker parentNavigationHelper = new MivorioActivity.ParentChecker();

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Builds a share line from an item: the title, then the non-empty artist, album and year in
     * parentheses separated by commas, then the URI for URL items; without a title the URI alone
     * is used. For example title "Song", empty artist, album "LP" and year "1999" give "Song (LP,
     * 1999)". The text always goes through the listening_to format, even when the description is
     * empty, such as for a null item.
     */
    private String describeTrack(AudioItem item) {
        String description = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist;
                if (artist != null && artist.length() > 0) {
                    hasArtist = true;
                } else {
                    hasArtist = false;
                }

                boolean hasAlbum;
                if (album != null && album.length() > 0) {
                    hasAlbum = true;
                } else {
                    hasAlbum = false;
                }

                boolean hasYear;
                if (year != null && year.length() > 0) {
                    hasYear = true;
                } else {
                    hasYear = false;
                }

                // Parentheses are added only when at least one detail is present, so a bare title
                // stays unchanged.
                if (hasArtist || hasAlbum || hasYear) {
                    String details = title + " (";
                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum) {
                            details = details + ", " + album;
                        }

                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (!hasAlbum) {
                        if (hasYear) {
                            details = details + year;
                        }
                    } else {
                        details = details + album;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    }

                    title = details + ")";
                }

                // For URL items the address follows the title after a space, so the shared text
                // carries a playable link.
                if (item.isUrl()) {
                    description = (title.length() > 0 ? title + " " : title) + item.uri;
                } else {
                    description = title;
                }
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    description = item.uri;
                }
            }
        }

        return this.getString(R.string.listening_to, description);
    }

    /**
     * permissionType 1, 2 or 3 doubles as the permission request code, so
     * onRequestPermissionsResult can tell which sound to set. It maps, in that order, to
     * RingtoneManager's ringtone, notification and alarm types. The track index is kept in a
     * field because the result callback only receives the request code.
     */
    private void setRingtoneWithPermission(int permissionType, int trackIndex) {
        // Stored before any check so the rationale dialog and the permission result can find them
        // later.
        this.pendingPermissionType = permissionType;
        this.pendingTrackIndex = trackIndex;
        // A result other than PERMISSION_GRANTED means storage permission is missing. When the
        // system suggests a rationale, the request is made only after the user accepts the dialog.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        // Anything but the positive button, and a cancel, drops the pending
                        // request.
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                Audio56138.this.pendingPermissionType = -1;
                                Audio56138.this.pendingTrackIndex = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio56138.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, Audio56138.this.pendingPermissionType);
                                break;
                            default:
                                Audio56138.this.pendingPermissionType = -1;
                                Audio56138.this.pendingTrackIndex = -1;
                        }

                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Audio56138.this.pendingPermissionType = -1;
                        Audio56138.this.pendingTrackIndex = -1;
                    }
                };
                this.showPermissionDialog(this.getString(R.string.file_save_permission_request), clickListener, cancelListener);
            } else {
                // The request code is the ringtone type, so onRequestPermissionsResult starts the
                // matching type on a grant.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionType);
            }
        } else {
            // Permission is already held: start at once and clear the pending request, since no
            // callback will follow.
            switch (permissionType) {
                case 1:
                    this.startSetRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    this.startSetRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    this.startSetRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }

            this.pendingPermissionType = -1;
            this.pendingTrackIndex = -1;
        }

    }

    /**
     * Asks the playlist manager service to load the saved playlist file, passing maxAgeMillis as
     * its maximum age extra; callers use 86400000, one day, or 0. The manager answers with a
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and on the latter the receiver expands the
     * playlist instead.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.mivorio.dev378700.app441919.Audio56138.PlaylistManager.action.LOAD", null, this, Audio56138_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev378700.app441919.PlaylistManager.extra.FILENAME", "Audio56138_playlist.json");
        intent.putExtra("com.mivorio.dev378700.app441919.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        this.startService(intent);
    }

    /**
     * Shows stream info for an item in dialog 2. It clears the task and pending item at once, then
     * posts the dialog work to the handler so it runs after the current call returns. A null info
     * or the empty value leaves only the title and description.
     */
    private void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        this.metadataTask = null;
        this.pendingItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    Audio56138.this.removeDialog(3);
                    String shoutcastText;
                    // The comparison is by reference against ShoutcastInfo.empty(), the value
                    // onPrepareDialog passes when it skips the query.
                    if (info != null && info != ShoutcastInfo.empty()) {
                        String separator = System.getProperty("line.separator");
                        Audio56138.this.trackInfoTitle = item.title;
                        // The song title goes below the item title after a blank line; for example
                        // "Radio" and "News" give "Radio", an empty line, then "News".
                        if (info.getSongTitle().length() > 0) {
                            Audio56138.this.trackInfoTitle = Audio56138.this.trackInfoTitle + separator + separator + info.getSongTitle();
                        }

                        // One line each for status, listeners, peak, maximum and bitrate, joined
                        // by the platform line separator.
                        shoutcastText = "";
                        shoutcastText = shoutcastText + Audio56138.this.getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + separator;
                        shoutcastText = shoutcastText + Audio56138.this.getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + separator;
                        shoutcastText = shoutcastText + Audio56138.this.getString(R.string.metadata_peak_listeners, info.peakListeners) + separator;
                        shoutcastText = shoutcastText + Audio56138.this.getString(R.string.metadata_max_listeners, info.maxListeners) + separator;
                        shoutcastText = shoutcastText + Audio56138.this.getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        Audio56138.this.trackInfoTitle = item.title;
                        shoutcastText = "";
                    }

                    Audio56138.this.trackInfoShoutcast = shoutcastText;
                    // Streams supply no artist, album or year, so those rows are cleared and then
                    // hidden in dialog 2.
                    Audio56138.this.trackInfoArtist = "";
                    Audio56138.this.trackInfoAlbum = "";
                    Audio56138.this.trackInfoYear = "";
                    Audio56138.this.trackInfoDescription = item.description;
                    Audio56138.this.trackScrollReset();
                    Audio56138.this.showingTrackInfo = true;
                    Audio56138.this.showDialog(2);
                    Audio56138.this.hasNewErrorPage(item.uri);
                }
            });
        }

    }

    /**
     * Applies a repeat mode to the service and the local playlist, stores it under REPEAT_MODE
     * where loadRepeatMode reads it, and shows message as a short toast when it is non-empty.
     * commit writes synchronously, so the next getRepeatMode call sees the new value; the options
     * menu passes null and gets no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }

        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }

        // Same preference file as loadRepeatMode; both must use it for the mode to round-trip.
        SharedPreferences preferences = this.getSharedPreferences("com.mivorio.dev378700.app441919.SoundBoardActivity", Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0 && message != null && message.length() > 0) {
            if (this.statusToast == null) {
                this.statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (this.statusToast != null) {
                this.statusToast.setText(message);
                this.statusToast.show();
            }
        }

    }

    /**
     * Both buttons share one click listener, which tells them apart by its which argument; a back
     * press or outside touch goes to cancelListener instead.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        (new AlertDialog.Builder(this)).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * True for a non-null URI that differs from the last failed page; a null URI gives false, so
     * onPrepareDialog shows empty stream info without a query.
     */
    private boolean hasNewErrorPage(String uri) {
        return uri != null && !uri.equals(this.lastBadPage);
    }

    /**
     * Keeps the pending type and track, then asks the user to open the system write-settings
     * screen for this package. The result comes to onActivityResult with request code 50, which
     * continues through setRingtoneWithPermission if access was granted; declining or cancelling
     * the prompt clears the pending request.
     */
    private void promptWriteSettingsPermission(int permissionType, int trackIndex) {
        this.pendingPermissionType = permissionType;
        this.pendingTrackIndex = trackIndex;
        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        Audio56138.this.pendingPermissionType = -1;
                        Audio56138.this.pendingTrackIndex = -1;
                        break;
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev378700.app441919"));
                        Audio56138.this.startActivityForResult(intent, 50);
                        break;
                    default:
                        Audio56138.this.pendingPermissionType = -1;
                        Audio56138.this.pendingTrackIndex = -1;
                }

            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                Audio56138.this.pendingPermissionType = -1;
                Audio56138.this.pendingTrackIndex = -1;
            }
        };
        this.showPermissionDialog(this.getString(R.string.write_settings_permission_request), clickListener, cancelListener);
    }

    /**
     * Shows text in the track title view and remembers it for instance state. The view is looked
     * up lazily because playTrack and onStop clear the cached reference.
     */
    private void showTrackTitle(String text) {
        this.statusText = text;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) this.findViewById(R.id.track_title);
        }

        if (this.trackTitleView != null) {
            this.trackTitleView.setText(text);
        }

    }

    /**
     * Makes index the playlist's current track, gives the playlist to the service and sends a play
     * intent carrying the index. The service is started rather than only bound, so playback can
     * outlive the binding, and it is also bound here if no connection exists yet. Nothing is sent
     * when the adapter has no item at index or the service is not connected, although the playlist
     * cursor has already moved.
     */
    private void playTrack(int index) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(index) : null;
        if (item != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            // playerType 1 is the value this activity sets everywhere it addresses the service.
            this.audioService.playerType = 1;
            // Auto-play is switched off before the explicit play request.
            this.audioService.setAutoPlay(false);
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.mivorio.dev378700.app441919.extra.TRACK_INDEX", index);
            this.startService(intent);
            // Cleared so the next showTrackTitle looks the view up again.
            this.trackTitleView = null;
            if (!this.serviceBound) {
                this.bindRequested = true;
                this.bindService(intent, this.audioConnection, Context.BIND_AUTO_CREATE);
            }
        }

    }

    /**
     * Checks run in this order: external storage mounted, playlist present, valid index, not a
     * live stream, and telephony present for the ringtone type only. Notification and alarm sounds
     * may be set without a phone. Each failure shows a long toast and nothing is started.
     */
    private void startSetRingtone(int index, int ringtoneType) {
        if (isExternalStorageMounted()) {
            if (this.playlist != null) {
                AudioItem item = null;
                if (this.playlist.isValidIndex(index)) {
                    item = this.playlist.getItem(index);
                }

                if (item != null) {
                    if (item.type.isLiveStream()) {
                        String message = this.getString(R.string.unable_to_set_live_stream, this.getRingtoneTypeName(ringtoneType));
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                        return;
                    }

                    if (!this.isPhoneAvailable() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }

                    // The service gets the item, the playlist's folder and the RingtoneManager
                    // type; its outcome comes back as a RINGTONE_SET or ERROR local broadcast.
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev378700.app441919.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.mivorio.dev378700.app441919.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                    intent.putExtra("com.mivorio.dev378700.app441919.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    this.startService(intent);
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String message = this.getString(R.string.unable_to_set_no_external_storage, this.getRingtoneTypeName(ringtoneType));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }

    }

    /**
     * Only the ringtone, notification and alarm types have a name; any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int resId;
        switch (ringtoneType) {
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
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return this.getString(resId);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Audio56138_activity_title);
    }

    /**
     * Gives "soundboard_event".
     */
    private static String getAnalyticsEventName() {
        return "Soundboard".toLowerCase() + "_event";
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Soundboard";
    }

    /**
     * Asks the playlist manager to expand the playlist from the track resource arrays. An empty
     * playlist with the same id as onCreate uses, the current modes and this owner class is first
     * stored as the manager's current playlist; the EXPAND intent then passes the array resource
     * ids and asks for a save after expanding. Refresh progress shows until PLAYLIST_EXPANDED, or
     * an ERROR with status ERROR_EXPANDING, stops it.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev378700.app441919.Audio56138.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio56138_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio56138/playlist_15";
        expander.origin = Playlist.Origin.MANUAL;
        expander.shuffleMode = this.getShuffleMode();
        expander.repeatMode = this.getRepeatMode();
        expander.ownerClass = this.getClass().getName();
        Audio56138_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.mivorio.dev378700.app441919.PlaylistManager.extra.FILES_RES_ID", R.array.Audio56138_track_files);
        intent.putExtra("com.mivorio.dev378700.app441919.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio56138_track_titles);
        intent.putExtra("com.mivorio.dev378700.app441919.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio56138_track_descriptions);
        intent.putExtra("com.mivorio.dev378700.app441919.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio56138_track_types);
        intent.putExtra("com.mivorio.dev378700.app441919.PlaylistManager.extra.FILENAME", "Audio56138_playlist.json");
        intent.putExtra("com.mivorio.dev378700.app441919.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        this.startRefreshProgress();
    }

    /**
     * Puts the current playlist in the list, restores the saved scroll position, then decides
     * auto-play once both a playlist and a service exist. The requested track, or track 0 on a
     * plain fresh launch, starts only when the service is stopped or is paused on another
     * playlist, since && binds tighter than ||. For example, a service paused on this same
     * playlist stays paused.
     */
    private void refreshPlaylistView() {
        if (this.recyclerView == null) {
            return;
        }

        if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio56138));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(this.playlist);
            }
        }

        this.restoreListPosition();
        if (this.playlist != null && this.audioService != null) {
            // A track from the launch intent wins over autoPlayOnStart; it is consumed whether or
            // not it was played.
            if (this.autoPlayTrackIndex >= 0) {
                boolean sameAsService = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || this.audioService.isPaused() && !sameAsService) {
                    this.playTrack(this.autoPlayTrackIndex);
                }

                this.autoPlayTrackIndex = -1;
            } else {
                if (!this.autoPlayOnStart) {
                    return;
                }

                boolean sameAsService = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || this.audioService.isPaused() && !sameAsService) {
                    this.playTrack(0);
                }
            }

            // Reached only once a decision was made, so a later refresh does not try to auto-play
            // again.
            this.autoPlayOnStart = false;
        }

    }

    /**
     * Takes the stored mode first, then the playlist's, then the service's, then OFF.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = this.loadRepeatMode();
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
     * Reads the mode name saved by setRepeatMode, defaulting to OFF. valueOf throws
     * IllegalArgumentException for a name that is not a RepeatMode constant, so only names written
     * with name() belong in this key.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences preferences = this.getSharedPreferences("com.mivorio.dev378700.app441919.SoundBoardActivity", Context.MODE_PRIVATE);
        if (preferences != null) {
            repeatMode = Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }

        return repeatMode;
    }

    /**
     * Scrolls to the position saved by saveListPosition in this activity's own preferences, or to
     * the top if none was saved.
     */
    private void restoreListPosition() {
        SharedPreferences preferences = this.getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            int position = preferences.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(position);
            }
        }

    }

    /**
     * Saves the first fully visible row under "listIndex" in this activity's preferences; when no
     * row is fully visible the finder gives -1 and position 0 is stored.
     */
    private void saveListPosition() {
        if (this.layoutManager != null) {
            int position = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == -1) {
                position = 0;
            }

            SharedPreferences preferences = this.getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", position);
                    editor.commit();
                }
            }
        }

    }

    /**
     * True when the service is connected and holds the same playlist as this screen; transport
     * buttons and service broadcasts act on the service only then.
     */
    private boolean isPlayingCurrentPlaylist() {
        return this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
    }

    /**
     * From API 23 writing system settings needs the user's grant, checked with
     * Settings.System.canWrite; older versions need none, so the result is true.
     */
    private boolean canWriteSettings() {
        boolean canWrite;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        } else {
            canWrite = true;
        }

        return canWrite;
    }

    /**
     * A missing telephony service counts as available. Only PHONE_TYPE_NONE hides the ringtone
     * option.
     */
    private boolean isPhoneAvailable() {
        TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Static with an explicit activity so CacheSyncTask can call it with its owner. True only when
     * the cache service is bound, the name is non-empty and a file exists at the path the service
     * gives for it.
     */
    private static boolean isCachedFile(Audio56138 activity, String fileName) {
        return activity.audioCacheService != null && fileName != null && fileName.length() > 0 && (new File(activity.audioCacheService.getFilePath(fileName))).exists();
    }

    /**
     * Hands a loaded or expanded playlist to the service while keeping the service's place. If the
     * service's playlist matches the one on screen, only the playback state is copied; if it
     * differs but is the same playlist as newPlaylist, the current index is carried across first;
     * if it is another playlist, the method returns and the service keeps it. With no service
     * playlist the new one is handed over directly.
     */
    private void setCurrentPlaylistFromReceiver(Playlist newPlaylist) {
        if (this.audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.ensureInitialized();
                if (!servicePlaylist.matches(this.playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }

                    // Carry the service's current track over to the newly loaded playlist.
                    int index = servicePlaylist.getCurrentIndex();
                    // The service's index is trusted only when it still points at the service's
                    // current item; otherwise that item is searched in the new playlist, first as
                    // an item and then by URI. For example, index 3 holding the current item is
                    // set on the new playlist, but only if isValidIndex accepts it.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
                        AudioItem currentItem = this.audioService.getCurrentItem();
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

                // The new playlist takes over the service's playback state so the list shows the
                // right state for the current row.
                newPlaylist.playbackState = this.audioService.getPlaybackState();
            }

            this.audioService.setPlaylist(newPlaylist);
            this.audioService.playerType = 1;
        }
    }

    /**
     * Expands the refresh item's action view to show progress, or, before the menu exists, sets
     * startProgressWhenReady so onCreateOptionsMenu does it later.
     */
    private void startRefreshProgress() {
        if (this.refreshMenuItem != null) {
            MenuItemCompat.expandActionView(this.refreshMenuItem);
            this.startProgressWhenReady = false;
        } else {
            this.startProgressWhenReady = true;
        }

    }

    /**
     * Collapses the refresh action view and drops any deferred start.
     */
    private void stopRefreshProgress() {
        if (this.refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }

        this.startProgressWhenReady = false;
    }

    /**
     * Gives the current playlist to the manager through its static setter and asks it to write the
     * playlist file; the receiver takes no action on PLAYLIST_SAVED.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev378700.app441919.Audio56138.PlaylistManager.action.SAVE", null, this, Audio56138_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev378700.app441919.PlaylistManager.extra.FILENAME", "Audio56138_playlist.json");
        Audio56138_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(intent);
    }

    /**
     * Negative positions, such as RecyclerView's NO_POSITION of -1, are ignored.
     */
    @Override
    public final void onItemClick(int position) {
        if (position >= 0) {
            this.playTrack(position);
            getAnalyticsEventName();
            this.getActivityTitleForAnalytics();
        }

    }

    /**
     * Each entry's group id names the action and its item id carries the list position, which
     * onContextItemSelected reads back. Groups 1 to 4 are ringtone, notification, alarm and share,
     * each added only when its flag is set; the ringtone entry also needs a phone. Nothing is
     * added for an invalid position.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (this.playlist != null && this.playlist.isValidIndex(position)) {
            AudioItem item = this.playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (this.ringtoneMenuEnabled && this.isPhoneAvailable()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }

            if (this.notificationMenuEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (this.alarmMenuEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (this.shareMenuEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }

    }

    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Passes the "material" key to the shared checker.
        return parentNavigationHelper.isReachable(this, "material");
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 50 comes from promptWriteSettingsPermission. When write access is now
        // granted and a request is pending, it continues through setRingtoneWithPermission, which
        // then checks storage permission; otherwise the pending request is dropped.
        if (requestCode == 50) {
            if (this.canWriteSettings()) {
                if (this.pendingPermissionType != -1 && this.pendingTrackIndex != -1) {
                    this.setRingtoneWithPermission(this.pendingPermissionType, this.pendingTrackIndex);
                }
            } else {
                this.pendingPermissionType = -1;
                this.pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the player buttons. Play sends the playlist's current index, or 0 without a
     * playlist; prev and next go to the service when it plays this playlist, else they only move
     * the local cursor and redraw the list; the repeat indicator cycles OFF, ONE_TRACK, ALL_TRACKS
     * and back to OFF with a toast naming the new mode.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (this.audioService != null) {
                    // The service is given this playlist before each play so the sent index refers
                    // to it.
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.playerType = 1;
                    Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    intent.putExtra("com.mivorio.dev378700.app441919.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev378700.app441919.extra.PLAYER_TYPE", 1);
                    this.startService(intent);
                    getAnalyticsEventName();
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
                // When the service plays another playlist, previous and next only move the
                // highlight here and leave playback alone.
                if (this.isPlayingCurrentPlaylist()) {
                    this.startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
                } else if (this.playlist != null) {
                    this.playlist.previous();
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (this.isPlayingCurrentPlaylist()) {
                    this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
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
                if (this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                    this.getString(R.string.audio_shuffle_is_on);
                    return;
                }

                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                this.getString(R.string.audio_shuffle_is_off);
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = this.getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }

    }

    /**
     * Decodes context menu choices: the group id picks the action and the item id is the playlist
     * position. Item id -1 and unknown groups go to the superclass. Group 6 opens the info
     * progress dialog; 1 to 3 set sounds; 4 shares; 11 to 13 download, queue or cancel caching; 14
     * and 15 play; 16 and 17 pause or stop the playing track; 18 resets saved progress; 19 deletes
     * the cached copy.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int itemId = menuItem.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(menuItem);
        }

        int groupId = menuItem.getGroupId();
        if (groupId == 6) {
            if (this.playlist != null) {
                AudioItem selected = this.playlist.getItem(itemId);
                if (selected != null) {
                    this.pendingItem = selected;
                    // onPrepareDialog for dialog 3 starts the fetch for pendingItem.
                    this.showDialog(3);
                }
            }
            return true;
        }

        switch (groupId) {
            case 1:
                if (this.ringtoneMenuEnabled) {
                    // Write-settings access is checked first; without it the user is sent to
                    // system settings and the request resumes in onActivityResult.
                    if (this.canWriteSettings()) {
                        this.setRingtoneWithPermission(1, itemId);
                    } else {
                        this.promptWriteSettingsPermission(1, itemId);
                    }
                }
                break;
            case 2:
                if (this.notificationMenuEnabled) {
                    if (this.canWriteSettings()) {
                        this.setRingtoneWithPermission(2, itemId);
                    } else {
                        this.promptWriteSettingsPermission(2, itemId);
                    }
                }
                break;
            case 3:
                if (this.alarmMenuEnabled) {
                    if (this.canWriteSettings()) {
                        this.setRingtoneWithPermission(3, itemId);
                    } else {
                        this.promptWriteSettingsPermission(3, itemId);
                    }
                }
                break;
            case 4:
                if (this.shareMenuEnabled) {
                    Intent shareIntent = null;
                    if (this.playlist != null) {
                        AudioItem selected = this.playlist.getItem(itemId);
                        if (selected != null) {
                            String description = this.describeTrack(selected);
                            // Falls back to the app name when the description is empty.
                            String shareText = description.length() == 0
                                    ? this.getString(R.string.listening_to, ThemeHelper.getAppName(this, this.themeColor)) : description;
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (shareIntent != null) {
                        this.startActivity(shareIntent);
                    }
                }
                break;
            // Download, then play. The download request carries a PendingIntent that plays this
            // position through AudioService with the playlist id and manager prefix, plus a nested
            // PendingIntent that reloads the playlist file through the manager. Each gets its own
            // request code from IdGenerator.next(), so the system keeps them as separate
            // PendingIntents instead of reusing one with older extras.
            case 11:
                if (this.playlist != null) {
                    AudioItem selected = this.playlist.getItem(itemId);
                    if (selected != null && selected.isDownloadable() && !selected.type.isLiveStream()) {
                        int requestCode = IdGenerator.next();
                        Playlist currentPlaylist = this.playlist;
                        String title = selected.title;
                        Intent playIntent = new Intent("com.mivorio.dev378700.app441919.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev378700.app441919.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.mivorio.dev378700.app441919.extra.PLAYER_TYPE", 1);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.mivorio.dev378700.app441919.extra.PLAYLIST_ID", currentPlaylist.id);
                        }

                        playIntent.putExtra("com.mivorio.dev378700.app441919.extra.PLAYLIST_MANAGER_PREFIX", Audio56138_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev378700.app441919.extra.TITLE", title);
                        }

                        Intent loadIntent = Audio56138_PlaylistManager.createLoadIntent(this, "Audio56138_playlist.json");
                        playIntent.putExtra("com.mivorio.dev378700.app441919.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (autoplayIntent != null) {
                            // A bound cache service takes the request directly; otherwise the
                            // cache service is started with a DOWNLOAD intent holding the same URI
                            // and play intent.
                            if (this.audioCacheService != null) {
                                this.audioCacheService.startDownload(selected.uri, false, true, autoplayIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.mivorio.dev378700.app441919.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev378700.app441919.extra.FROM_URI", selected.uri);
                                downloadIntent.putExtra("com.mivorio.dev378700.app441919.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.mivorio.dev378700.app441919.extra.AUTOPLAY_INTENT", autoplayIntent);
                                this.startService(downloadIntent);
                            }

                            getAnalyticsEventName();
                            this.getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            // Queues a download without playing; live streams and items that cannot be downloaded
            // are skipped.
            case 12:
                if (this.playlist != null) {
                    AudioItem selected = this.playlist.getItem(itemId);
                    if (selected != null && selected.isDownloadable() && !selected.type.isLiveStream()) {
                        if (this.audioCacheService == null) {
                            Intent downloadIntent = new Intent("com.mivorio.dev378700.app441919.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.mivorio.dev378700.app441919.extra.FROM_URI", selected.uri);
                            downloadIntent.putExtra("com.mivorio.dev378700.app441919.extra.AUTOPLAY", false);
                            this.startService(downloadIntent);
                        } else {
                            this.audioCacheService.queueDownload(selected.uri);
                        }
                    }
                }
                break;
            // Cancelling goes only through a bound cache service; otherwise nothing happens.
            case 13:
                if (this.playlist != null && this.audioCacheService != null) {
                    AudioItem selected = this.playlist.getItem(itemId);
                    if (selected != null) {
                        this.audioCacheService.cancelDownload(selected.uri);
                    }
                }
                break;
            case 14:
            case 15:
                this.playTrack(itemId);
                getAnalyticsEventName();
                this.getActivityTitleForAnalytics();
                break;
            case 16:
                // Acts only if the position is the current track of the playlist the service is
                // playing, so a menu opened on another row does not pause playback.
                if (this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                    this.audioService.playerType = 1;
                    this.audioService.setAutoPlay(false);
                    this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
                break;
            case 17:
                if (this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                    this.audioService.playerType = 1;
                    this.audioService.setAutoPlay(false);
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                break;
            // For the current track the service rewinds and the stored progress is zeroed; for any
            // other row only the stored progress is zeroed, which needs a bound cache service. The
            // list is redrawn when anything changed.
            case 18:
                if (this.audioService != null && this.playlist != null) {
                    boolean changed = false;
                    if (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                        this.audioService.playerType = 1;
                        this.audioService.setAutoPlay(false);
                        this.audioService.resetPosition();
                        if (this.audioCacheService != null) {
                            this.audioCacheService.setItemProgress(this.playlist.getUri(itemId), 0);
                        }
                        changed = true;
                    } else if (this.audioCacheService != null) {
                        this.audioCacheService.setItemProgress(this.playlist.getUri(itemId), 0);
                        changed = true;
                    }

                    if (changed) {
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Deletes the cached file through a bound cache service, or through a DELETE intent to
            // the cache service when it is not bound.
            case 19:
                if (this.playlist != null) {
                    AudioItem selected = this.playlist.getItem(itemId);
                    if (selected != null) {
                        if (this.audioCacheService == null) {
                            Intent deleteIntent = new Intent("com.mivorio.dev378700.app441919.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.mivorio.dev378700.app441919.extra.FROM_URI", selected.uri);
                            this.startService(deleteIntent);
                        } else {
                            this.audioCacheService.deleteCache(selected.uri);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(menuItem);
        }

        return true;
    }

    /**
     * Builds the list, restores saved dialog and menu state, reads launch extras, then obtains a
     * playlist either from the playlist manager or straight from the resource arrays.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Audio56138_activity_title);
        this.recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        if (this.themeColor == -1) {
            this.themeColor = ThemeHelper.getAccentColor(this);
        }

        // True when the info dialog was showing or its fetch was in progress when state was saved.
        boolean trackInfoPending;
        if (savedInstanceState != null) {
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = trackInfoPending;
            this.lastBadPage = savedInstanceState.getString("LastBad7Html");
            this.pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (this.pendingItem != null) {
                trackInfoPending = true;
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
                this.showTrackTitle(this.statusText);
            }

            this.startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoPending = false;
        }

        Intent intent = this.getIntent();
        boolean fromNotification;
        if (intent != null) {
            // The launch extra is read only on a fresh start, so recreation does not replay the
            // requested track.
            this.autoPlayTrackIndex = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        } else {
            fromNotification = false;
        }

        // No auto-play after recreation or when the screen was opened from a notification.
        this.autoPlayOnStart = savedInstanceState == null && !fromNotification;
        // A busy manager already has a load or expansion running, so no new request is made.
        if (!Audio56138_PlaylistManager.isLoading(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio56138_track_types, R.array.Audio56138_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                // Maximum age one day normally; zero while the info dialog is showing or its fetch
                // is pending.
                this.loadPlaylist(!this.showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
            } else {
                // Not expandable: the playlist is built straight from the four resource arrays,
                // with the same id that expandPlaylist uses, and shown at once.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Audio56138/playlist_15";
                expander = expander.addTracks(this, R.array.Audio56138_track_files, R.array.Audio56138_track_titles, R.array.Audio56138_track_descriptions, R.array.Audio56138_track_types);
                expander.origin = Playlist.Origin.MANUAL;
                expander.shuffleMode = this.getShuffleMode();
                expander.repeatMode = this.getRepeatMode();
                expander.ownerClass = this.getClass().getName();
                this.playlist = expander.build();
                this.refreshPlaylistView();
            }
        } else {
            // The manager is busy; flags are recomputed only on a fresh start, since saved state
            // already restored them otherwise, and refresh progress resumes if it is expanding.
            if (savedInstanceState == null) {
                this.needRefreshAction = this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio56138_track_types, R.array.Audio56138_track_files);
            }

            if (Audio56138_PlaylistManager.isExpanding(this)) {
                this.startRefreshProgress();
            }
        }

        // The volume keys control media volume on this screen.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // The banner goes into contentAdLayout; onDelayedAdLoad loads it into the same layout
        // again.
        AdHelper.loadBanner(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            // Compared in onPause to tell whether the screen has rotated since creation.
            this.startRotation = display.getRotation();
        }

    }

    /**
     * Managed dialogs: 3 is the indeterminate progress shown while track info loads, 2 shows the
     * result. The activity builds each once and reuses it until removeDialog, while
     * onPrepareDialog runs before every show, so each result path removes dialog 3 once it is
     * done.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                DialogInterface.OnCancelListener progressCancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        // Cancelling the progress dialog stops the fetch and forgets the item so
                        // no result appears later.
                        if (Audio56138.this.metadataTask != null) {
                            Audio56138.this.metadataTask.cancel(true);
                            Audio56138.this.metadataTask = null;
                            Audio56138.this.pendingItem = null;
                            Audio56138.this.removeDialog(3);
                        }

                    }
                };
                progressDialog.setOnCancelListener(progressCancelListener);
                dialog = progressDialog;
                break;
            case 2:
                // The inflated view is kept so onPrepareDialog can fill it and onSaveInstanceState
                // can read its scroll position.
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder = (new AlertDialog.Builder(this)).setCancelable(true).setView(this.trackInfoView);
                DialogInterface.OnClickListener closeListener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        Audio56138.this.showingTrackInfo = false;
                    }
                };
                builder = builder.setPositiveButton(android.R.string.ok, closeListener);
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        Audio56138.this.showingTrackInfo = false;
                    }
                };
                builder = builder.setOnCancelListener(cancelListener);
                dialog = builder.create();
                break;
            default:
                dialog = super.onCreateDialog(id);
        }

        return dialog;
    }

    /**
     * Keeps the share action always in the toolbar when shareActionVisible, else removes it; keeps
     * the refresh item only when needRefreshAction and starts any deferred progress on it.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.soundboard_list_options_menu, menu);
        if (this.shareActionVisible) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                // The share action stays in the toolbar.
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
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.startProgressWhenReady) {
                this.startRefreshProgress();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadBanner(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
    }

    /**
     * Stops playback on a real destruction but not when the instance is retained for a
     * configuration change, and cancels any metadata fetch.
     */
    @Override
    public void onDestroy() {
        if (this.audioService != null && !this.retainingInstance && this.audioService.isPlaying()) {
            this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
        }

        if (this.metadataTask != null) {
            this.metadataTask.cancel(true);
            this.metadataTask = null;
        }

        this.pendingItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    /**
     * Items not handled here go to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            // The scroll position is saved first so refreshPlaylistView returns to it after the
            // expanded playlist arrives.
            case R.id.refresh:
                this.saveListPosition();
                this.expandPlaylist();
                getAnalyticsEventName();
                this.getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            // Prefers the service's now-playing text unless it is the no_track placeholder, adding
            // the URI for URL items; without a current service track the playlist's current item
            // is described; if all of that is empty the app name is shared.
            case R.id.share:
                String text = "";
                if (this.audioService != null && this.audioService.hasCurrentTrack()) {
                    String nowPlaying = this.audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(this.getString(R.string.no_track))) {
                        text = this.getString(R.string.listening_to, nowPlaying);
                    }

                    AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isUrl()) {
                        if (text.length() > 0) {
                            text = text + " ";
                        }

                        text = text + currentItem.uri;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    text = this.describeTrack(this.playlist.getCurrentItem());
                }

                String shareText = text.length() == 0
                        ? this.getString(R.string.listening_to, ThemeHelper.getAppName(this, this.themeColor)) : text;
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                this.startActivity(shareIntent);
                handled = true;
                break;
            case R.id.shuffle_mode_off: {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                handled = false;
                break;
            }
            case R.id.shuffle_mode_on: {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                handled = false;
                break;
            }
            case R.id.stop:
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                handled = true;
                break;
            default:
                handled = false;
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        // Stops playback when the screen pauses without having rotated since creation.
        // retainingInstance is cleared here so only a retain call that follows this pause, during
        // a configuration change, spares playback in onDestroy.
        super.onPause();
        if (this.audioService != null && this.audioService.isPlaying()) {
            Display display = ((WindowManager) this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
            if (display != null && this.startRotation == display.getRotation()) {
                this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
            }
        }

        this.saveListPosition();
        this.retainingInstance = false;
    }

    /**
     * Fills dialogs before they show. For dialog 3 it starts a fetch for pendingItem: live streams
     * use StreamInfoTask unless their URI already failed, assets use AssetTrackInfoTask on a file
     * descriptor, and other items use RemoteTrackInfoTask on the URI. For dialog 2 it copies the
     * trackInfo fields into the view.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id != 2) {
            if (id == 3) {
                final AudioItem item = this.pendingItem;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        // A stream whose page failed before, or a null URI, skips the query and
                        // shows empty stream info.
                        if (!this.hasNewErrorPage(item.uri)) {
                            this.showTrackInfo(item, ShoutcastInfo.empty());
                            return;
                        }

                        this.pendingItem = item;
                        StreamInfoTask.RemoteTrackInfoListener listener = new StreamInfoTask.RemoteTrackInfoListener() {
                            @Override
                            public final void onInfo(ShoutcastInfo info) {
                                Audio56138.this.showTrackInfo(item, info);
                            }

                            @Override
                            public final void onError(String page, int code) {
                                // Only bad HTML and unreachable errors are remembered, so other
                                // errors allow a new query next time.
                                if (code == StreamInfoTask.ERROR_BAD_HTML || code == StreamInfoTask.ERROR_UNREACHABLE) {
                                    Audio56138.this.lastBadPage = page;
                                }

                            }
                        };
                        StreamInfoTask streamTask = new StreamInfoTask(listener);
                        this.metadataTask = streamTask;
                        streamTask.execute(new String[]{item.uri});
                        return;
                    }

                    this.pendingItem = item;
                    // Shared by the asset and remote tasks: it closes the progress dialog, fills
                    // the fields, with blank artist, album and year when info is null, and shows
                    // dialog 2.
                    TrackInfoCallback callback = new TrackInfoCallback() {
                        @Override
                        public final void onTrackInfo(TrackInfo info) {
                            Audio56138.this.removeDialog(3);
                            Audio56138.this.pendingItem = null;
                            Audio56138.this.trackInfoTitle = item.title;
                            if (info != null) {
                                Audio56138.this.trackInfoArtist = info.artist;
                                Audio56138.this.trackInfoAlbum = info.album;
                                Audio56138.this.trackInfoYear = info.year;
                            } else {
                                Audio56138.this.trackInfoArtist = "";
                                Audio56138.this.trackInfoAlbum = "";
                                Audio56138.this.trackInfoYear = "";
                            }

                            Audio56138.this.trackInfoShoutcast = "";
                            Audio56138.this.trackInfoDescription = item.description;
                            Audio56138.this.trackScrollReset();
                            Audio56138.this.showingTrackInfo = true;
                            Audio56138.this.metadataTask = null;
                            Audio56138.this.showDialog(2);
                        }
                    };
                    if (item.isAsset()) {
                        AssetTrackInfoTask assetTask = new AssetTrackInfoTask(callback);
                        this.metadataTask = assetTask;

                        try {
                            String path = item.uri;
                            String folder = this.playlist.folder;
                            // Asset paths are relative to the playlist folder; for example folder
                            // "sounds" and URI "a.wav" open "sounds/a.wav".
                            if (folder != null && !"".equals(folder)) {
                                path = folder + "/" + path;
                            }

                            assetTask.execute(new AssetFileDescriptor[]{this.getAssets().openFd(path)});
                            return;
                        } catch (IOException e) {
                            e.printStackTrace();
                            this.metadataTask = null;
                            this.pendingItem = null;
                            if (this.handler != null) {
                                this.handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        Audio56138.this.removeDialog(3);
                                        Audio56138.this.pendingItem = null;
                                        Audio56138.this.metadataTask = null;
                                        Audio56138.this.trackInfoTitle = item.title;
                                        Audio56138.this.trackInfoArtist = "";
                                        Audio56138.this.trackInfoAlbum = "";
                                        Audio56138.this.trackInfoYear = "";
                                        Audio56138.this.trackInfoShoutcast = "";
                                        Audio56138.this.trackInfoDescription = item.description;
                                        Audio56138.this.trackScrollReset();
                                        Audio56138.this.showingTrackInfo = true;
                                        Audio56138.this.showDialog(2);
                                    }
                                });
                            }
                            return;
                        }
                    }

                    RemoteTrackInfoTask remoteTask = new RemoteTrackInfoTask(callback);
                    this.metadataTask = remoteTask;
                    remoteTask.execute(new String[]{item.uri});
                    return;
                }

                // No pending item: the progress dialog is removed and an error toast shown, posted
                // to run after this prepare call.
                if (this.handler != null) {
                    this.handler.post(new Runnable() {
                        @Override
                        public final void run() {
                            Audio56138.this.removeDialog(3);
                            Toast.makeText(Audio56138.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                        }
                    });
                }
            }

            return;
        }

        // Each row (heading, line and text) is VISIBLE only when its value is non-empty, and GONE
        // otherwise, so empty fields leave no gap.
        if (this.showingTrackInfo && this.trackInfoView != null) {
            TextView titleView = (TextView) this.trackInfoView.findViewById(R.id.title_text);
            if (titleView != null) {
                String title;
                if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
                    title = this.trackInfoTitle;
                } else {
                    title = this.getString(R.string.track_has_no_title);
                }

                titleView.setText(title);
            }

            View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
            View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
            TextView artistText = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
            if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                if (artistHeading != null) {
                    artistHeading.setVisibility(View.VISIBLE);
                }

                if (artistLine != null) {
                    artistLine.setVisibility(View.VISIBLE);
                }

                if (artistText != null) {
                    artistText.setText(this.trackInfoArtist);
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

            View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
            View albumLine = this.trackInfoView.findViewById(R.id.album_line);
            TextView albumText = (TextView) this.trackInfoView.findViewById(R.id.album_text);
            if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                if (albumHeading != null) {
                    albumHeading.setVisibility(View.VISIBLE);
                }

                if (albumLine != null) {
                    albumLine.setVisibility(View.VISIBLE);
                }

                if (albumText != null) {
                    albumText.setText(this.trackInfoAlbum);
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

            View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
            View yearLine = this.trackInfoView.findViewById(R.id.year_line);
            TextView yearText = (TextView) this.trackInfoView.findViewById(R.id.year_text);
            if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                if (yearHeading != null) {
                    yearHeading.setVisibility(View.VISIBLE);
                }

                if (yearLine != null) {
                    yearLine.setVisibility(View.VISIBLE);
                }

                if (yearText != null) {
                    yearText.setText(this.trackInfoYear);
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

            View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
            View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
            TextView shoutcastText = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
            if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                if (shoutcastHeading != null) {
                    shoutcastHeading.setVisibility(View.VISIBLE);
                }

                if (shoutcastLine != null) {
                    shoutcastLine.setVisibility(View.VISIBLE);
                }

                if (shoutcastText != null) {
                    shoutcastText.setText(this.trackInfoShoutcast);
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

            View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
            View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
            TextView descriptionText = (TextView) this.trackInfoView.findViewById(R.id.description_text);
            if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                if (descriptionHeading != null) {
                    descriptionHeading.setVisibility(View.VISIBLE);
                }

                if (descriptionLine != null) {
                    descriptionLine.setVisibility(View.VISIBLE);
                }

                if (descriptionText != null) {
                    descriptionText.setText(this.trackInfoDescription);
                    descriptionText.setVisibility(View.VISIBLE);
                    // The saved scroll offset is applied in a runnable posted to the ScrollView,
                    // so it runs after the current call once the new text is set.
                    final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        Runnable restoreScroll = new Runnable() {
                            @Override
                            public final void run() {
                                scrollView.scrollTo(0, Audio56138.this.trackInfoScrollY);
                            }
                        };
                        scrollView.post(restoreScroll);
                    }
                }

                return;
            }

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

    /**
     * Checks the submenu item for the current repeat mode; OFF, and any other value, checks
     * repeat_mode_off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = this.getRepeatMode();
                int checkedId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        checkedId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkedId = R.id.repeat_mode_all;
                        break;
                    default:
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
     * Request codes 1 to 3 come from setRingtoneWithPermission and match ringtone, notification
     * and alarm. On a grant the stored track is used; on a denial nothing starts. The pending
     * request is cleared after every code, including those passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.startSetRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.startSetRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.startSetRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        this.pendingPermissionType = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * When the screen of an expandable playlist comes back, the manager's saved status decides:
     * EXPANDED expands again, SAVED reloads the file with a one-day maximum age, and any other
     * status changes nothing. AdHelper.reset runs first.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdHelper.reset();
            PlaylistStatus status = Audio56138_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
                return;
            }

            if (status == PlaylistStatus.SAVED) {
                this.loadPlaylist(86400000L);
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
     * Marks the activity as retained so onDestroy leaves playback running during the configuration
     * change.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Stores dialog state, menu flags and status text for onCreate. The scroll offset is read live
     * from the info view, since trackInfoScrollY is only updated here; pendingItem is stored only
     * when set, because onCreate takes its presence as an interrupted fetch.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (this.pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", this.pendingItem);
        }

        outState.putString("LastBad7Html", this.lastBadPage);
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
        outState.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    /**
     * Finds the seek bar, reads the player type, binds to SoundboardService with a START intent
     * unless a bind is active or requested, and registers the three local receivers. Each receiver
     * is created only while its field is null, matching the unregister and reset in onStop.
     */
    @Override
    public void onStart() {
        super.onStart();
        this.seekBar = (SeekBar) this.findViewById(R.id.seek_bar);
        this.playerType = PodcastPreferences.getPlayerType(this);
        if (!this.serviceBound && !this.bindRequested) {
            this.bindRequested = true;
            Intent intent = new Intent("com.mivorio.dev378700.app441919.soundboard.action.START", null, this, SoundboardService.class);
            intent.putExtra("com.mivorio.dev378700.app441919.extra.PLAYER_TYPE", 1);
            this.bindService(intent, this.audioConnection, Context.BIND_AUTO_CREATE);
        }

        if (this.audioServiceReceiver == null) {
            IntentFilter audioFilter = new IntentFilter("com.mivorio.dev378700.app441919.broadcast.STATE_CHANGED");
            audioFilter.addAction("com.mivorio.dev378700.app441919.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.mivorio.dev378700.app441919.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.mivorio.dev378700.app441919.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.mivorio.dev378700.app441919.broadcast.ERROR");
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, audioFilter);
            }
        }

        if (this.setRingtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("com.mivorio.dev378700.app441919.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.mivorio.dev378700.app441919.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.setRingtoneReceiver, ringtoneFilter);
            }
        }

        if (this.playlistManagerReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter("com.mivorio.dev378700.app441919.Audio56138.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.mivorio.dev378700.app441919.Audio56138.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.mivorio.dev378700.app441919.Audio56138.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.mivorio.dev378700.app441919.Audio56138.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.mivorio.dev378700.app441919.Audio56138.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.playlistManagerReceiver, playlistFilter);
            }
        }

    }

    /**
     * Saves an expandable playlist unless a save is already running, cancels cache syncing,
     * unbinds from the service, unregisters the receivers and drops cached view references.
     * Resetting bindRequested lets the next onStart bind again.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (this.playlistExpandable && !Audio56138_PlaylistManager.isSaving(this)) {
            this.savePlaylist();
        }

        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }

        if (this.serviceBound) {
            this.unbindService(this.audioConnection);
            this.serviceBound = false;
            this.bindRequested = false;
        }

        if (this.audioServiceReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }

        if (this.setRingtoneReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }

        if (this.playlistManagerReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }

        this.trackTitleView = null;
        this.seekBar = null;
        this.stopRefreshProgress();
    }

    @Override
    protected void onToolbarSwatchReady(int color, int textColor) {
        // -1 counts as no color and keeps the previous value.
        if (color != -1) {
            this.toolbarColor = color;
        }

    }

    /**
     * Stops playback when the user leaves for another screen by choice, for example with Home,
     * unless the instance is being retained.
     */
    @Override
    protected void onUserLeaveHint() {
        if (this.audioService != null && !this.retainingInstance && this.audioService.isPlaying()) {
            this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
        }

    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    /**
     * Called for each new result so dialog 2 opens at the top.
     */
    private void trackScrollReset() {
        this.trackInfoScrollY = 0;
    }

    /**
     * Sets defaults: no pending permission, no auto-play track, unknown rotation and theme color,
     * every context menu action enabled. It also builds the two service connections and the
     * progress updater, which all need the activity instance.
     */
    public Audio56138() {
        this.serviceBound = false;
        this.bindRequested = false;
        this.pendingPermissionType = -1;
        this.pendingTrackIndex = -1;
        this.timeBlinkVisible = false;
        this.themeColor = -1;
        this.playerType = PlayerType.STREAM;
        this.statusToast = null;
        this.pendingSeekMarker = -536870913;
        this.pendingPositionMarker = -536870913;
        this.ringtoneMenuEnabled = true;
        this.notificationMenuEnabled = true;
        this.alarmMenuEnabled = true;
        this.shareMenuEnabled = true;
        this.shareActionVisible = true;
        // Each run flips the elapsed time view between VISIBLE and INVISIBLE. INVISIBLE keeps its
        // layout space, so the row does not jump while blinking.
        this.blinkTask = new BlinkHelper(new Runnable() {
            @Override
            public final void run() {
                if (Audio56138.this.currentTimeView != null) {
                    int visibility;
                    TextView timeView;
                    if (Audio56138.this.timeBlinkVisible) {
                        timeView = Audio56138.this.currentTimeView;
                        visibility = View.VISIBLE;
                    } else {
                        timeView = Audio56138.this.currentTimeView;
                        visibility = View.INVISIBLE;
                    }

                    timeView.setVisibility(visibility);
                    Audio56138.this.timeBlinkVisible = !Audio56138.this.timeBlinkVisible;
                }

            }
        });
        this.startRotation = -1;
        this.autoPlayTrackIndex = -1;
        this.audioConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(ComponentName name, IBinder binder) {
                // The binder is a ServiceBinder whose serviceReference yields the service.
                Audio56138.this.audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
                Audio56138.this.serviceBound = true;
                if (Audio56138.this.playlist != null && Audio56138.this.audioService != null) {
                    Playlist servicePlaylist = Audio56138.this.audioService.getPlaylist();
                    // If the service already holds a non-empty playlist that is the same one, the
                    // screen adopts the service's instance so both share one current index and
                    // state; a different non-empty playlist is left unchanged here. An empty or
                    // absent service playlist is replaced by this one.
                    if (servicePlaylist != null && servicePlaylist.size() != 0) {
                        if (Audio56138.this.playlist.isSamePlaylist(servicePlaylist)) {
                            Audio56138.this.playlist = servicePlaylist;
                            Audio56138.this.audioService.playerType = 1;
                            Audio56138.this.audioService.setAutoPlay(false);
                            PlaylistAdapter adapter = (PlaylistAdapter) Audio56138.this.recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.setPlaylist(servicePlaylist);
                            }
                        }
                    } else {
                        Audio56138.this.audioService.setPlaylist(Audio56138.this.playlist);
                        Audio56138.this.audioService.playerType = 1;
                        Audio56138.this.audioService.setAutoPlay(false);
                    }

                    // Same auto-play choice as refreshPlaylistView but without checking whether
                    // the service is stopped or paused.
                    if (Audio56138.this.autoPlayTrackIndex >= 0) {
                        Audio56138.this.playTrack(Audio56138.this.autoPlayTrackIndex);
                        Audio56138.this.autoPlayTrackIndex = -1;
                        Audio56138.this.autoPlayOnStart = false;
                    } else if (Audio56138.this.autoPlayOnStart) {
                        Audio56138.this.playTrack(0);
                        Audio56138.this.autoPlayOnStart = false;
                    }
                }

            }

            @Override
            public final void onServiceDisconnected(ComponentName name) {
                Audio56138.this.serviceBound = false;
            }
        };
        this.cacheConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(ComponentName name, IBinder binder) {
                Audio56138.this.audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
                Audio56138.this.cacheServiceBound = true;
                // Selects the shared cache file and folds this screen's own cache file into it.
                Audio56138.this.audioCacheService.selectFile("audio_cache.dat");
                Audio56138.this.audioCacheService.mergeAndDelete("Audio56138_cache.dat");
            }

            @Override
            public final void onServiceDisconnected(ComponentName name) {
                Audio56138.this.cacheServiceBound = false;
                Audio56138.this.pendingLoadTask = null;
            }
        };
        this.progressUpdater = new Runnable() {
            @Override
            public final void run() {
                if (Audio56138.this.audioService != null && Audio56138.this.seekBar != null) {
                    int position = Audio56138.this.audioService.getPosition();
                    // -1 from getPosition means no position, and the elapsed time then reads
                    // "0:00".
                    if (position != -1) {
                        Audio56138.this.seekBar.setProgress(position);
                        if (Audio56138.this.currentTimeView == null) {
                            Audio56138.this.currentTimeView = (TextView) Audio56138.this.findViewById(R.id.time_current);
                        }

                        if (Audio56138.this.currentTimeView != null) {
                            Audio56138.this.currentTimeView.setText(TimeFormatter.format(position));
                        }
                    } else {
                        Audio56138.this.seekBar.setProgress(position);
                        if (Audio56138.this.currentTimeView == null) {
                            Audio56138.this.currentTimeView = (TextView) Audio56138.this.findViewById(R.id.time_current);
                        }

                        if (Audio56138.this.currentTimeView != null) {
                            Audio56138.this.currentTimeView.setText("0:00");
                        }
                    }

                    // Reschedules through the seek bar every second while playing; once playback
                    // stops, the loop ends until something posts it again.
                    if (Audio56138.this.audioService.isPlaying()) {
                        Audio56138.this.seekBar.postDelayed(Audio56138.this.progressUpdater, 1000L);
                    }
                }

            }
        };
    }

    /**
     * Applies playlist manager broadcasts. LOADED and EXPANDED both take the manager's current
     * playlist, reapply the stored repeat and shuffle modes, sync it with the service and redraw;
     * LOADED also saves it, NOT_LOADED falls back to expanding, and ERROR with status
     * ERROR_EXPANDING ends the refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev378700.app441919.Audio56138.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean updateService;
                // Decided before the playlist is replaced: the service follows only when it has no
                // playlist or holds the same one as the screen.
                if (Audio56138.this.audioService != null && (Audio56138.this.audioService.getPlaylist() == null || Audio56138.this.audioService.getPlaylist().isSamePlaylist(Audio56138.this.playlist))) {
                    updateService = true;
                } else {
                    updateService = false;
                }

                Playlist.RepeatMode repeatMode = Audio56138.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio56138.this.getShuffleMode();
                Playlist loaded = Audio56138_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    Audio56138.this.playlist = loaded;
                    Audio56138.this.playlist.repeatMode = repeatMode;
                    Audio56138.this.playlist.shuffleMode = shuffleMode;
                    Audio56138.this.setCurrentPlaylistFromReceiver(Audio56138.this.playlist);
                    Audio56138.this.refreshPlaylistView();
                    // Saved after a load; after an expand the manager was already asked to save
                    // through SAVE_AFTER_EXPANDING.
                    Audio56138.this.savePlaylist();
                    if (updateService) {
                        Audio56138.this.audioService.setPlaylist(Audio56138.this.playlist);
                        Audio56138.this.audioService.playerType = 1;
                    }
                }

            } else if ("com.mivorio.dev378700.app441919.Audio56138.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                Audio56138.this.expandPlaylist();
            } else if ("com.mivorio.dev378700.app441919.Audio56138.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean updateService;
                if (Audio56138.this.audioService != null && (Audio56138.this.audioService.getPlaylist() == null || Audio56138.this.audioService.getPlaylist().isSamePlaylist(Audio56138.this.playlist))) {
                    updateService = true;
                } else {
                    updateService = false;
                }

                Playlist.RepeatMode repeatMode = Audio56138.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio56138.this.getShuffleMode();
                Playlist expanded = Audio56138_PlaylistManager.getCurrentPlaylist();
                if (expanded != null) {
                    Audio56138.this.playlist = expanded;
                    Audio56138.this.playlist.repeatMode = repeatMode;
                    Audio56138.this.playlist.shuffleMode = shuffleMode;
                    Audio56138.this.setCurrentPlaylistFromReceiver(Audio56138.this.playlist);
                    Audio56138.this.refreshPlaylistView();
                    if (updateService) {
                        Audio56138.this.audioService.setPlaylist(Audio56138.this.playlist);
                        Audio56138.this.audioService.playerType = 1;
                    }
                }

                Audio56138.this.stopRefreshProgress();
            } else if (!"com.mivorio.dev378700.app441919.Audio56138.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev378700.app441919.Audio56138.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.mivorio.dev378700.app441919.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // valueOf throws IllegalArgumentException if the extra is not a PlaylistStatus
                    // name.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING:
                            Audio56138.this.stopRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
            }

        }
    }

    /**
     * Registered in onStart for the RINGTONE_SET and ERROR broadcasts of SetRingtoneService.
     */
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

    /**
     * Updates the screen from audio service broadcasts, ignoring all of them unless the service
     * plays this playlist. STATE_CHANGED redraws the rows, POSITION_CHANGED moves the seek bar and
     * elapsed time, and ERROR shows the message in the title view.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!Audio56138.this.isPlayingCurrentPlaylist()) {
                return;
            }

            if ("com.mivorio.dev378700.app441919.broadcast.STATE_CHANGED".equals(action)) {
                intent.getStringExtra("com.mivorio.dev378700.app441919.extra.STATE");
                intent.getIntExtra("com.mivorio.dev378700.app441919.extra.PLAYER_TYPE", 0);
                RecyclerView.Adapter adapter = Audio56138.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev378700.app441919.broadcast.POSITION_CHANGED".equals(action)) {
                if (Audio56138.this.seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev378700.app441919.extra.SEEK_POSITION", 0);
                    // The maximum is reset from the service's duration on every update, so a new
                    // track gets its own range.
                    Audio56138.this.seekBar.setMax(Audio56138.this.audioService.getDuration());
                    Audio56138.this.seekBar.setProgress(position);
                    if (Audio56138.this.currentTimeView == null) {
                        Audio56138.this.currentTimeView = (TextView) Audio56138.this.findViewById(R.id.time_current);
                    }

                    if (Audio56138.this.currentTimeView != null) {
                        Audio56138.this.currentTimeView.setText(TimeFormatter.format(position));
                    }
                }
            } else if (!"com.mivorio.dev378700.app441919.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)
                    && !"com.mivorio.dev378700.app441919.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev378700.app441919.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.mivorio.dev378700.app441919.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    Audio56138.this.showTrackTitle(errorMessage);
                }
            }

        }
    }

    /**
     * owner must be set before execute, since doInBackground reads the playlist and both services
     * through it. The Boolean result says whether any entry was changed; onPostExecute redraws the
     * list only then and not after cancellation.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio56138 owner;

        @Override
        protected final void onCancelled() {
        }

        // Brings the cache state of every playlist item in line with the files on disk and the player state.
        @Override
        protected final Object doInBackground(Object... params) {
            Playlist playlist = owner.playlist;
            boolean changed = false;
            if (playlist != null && owner.audioCacheService != null) {
                boolean cacheEnabled = CachePreferences.isCacheEnabled();
                boolean resumeQueued = CachePreferences.isAutoDownloadEnabled();
                if (owner.audioService != null) {
                    boolean isCurrent = owner.playlist.isSamePlaylist(owner.audioService.getPlaylist());
                    // When the service plays another playlist, isCurrent is false and currentItem
                    // is AudioItem.empty(), so the current-track branch below is skipped.
                    AudioItem currentItem = isCurrent ? owner.audioService.getCurrentItem() : AudioItem.empty();
                    int count = owner.playlist.size();
                    changed = false;
                    // The loop checks isCancelled on every pass so the cancel in onStop ends it
                    // early.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = owner.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean matchesCurrent = item.matches(currentItem);
                            if (owner.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = owner.audioCacheService.getItem(uri);
                                if (cacheItem.cached) {
                                    // A cached flag stays only while caching is enabled and the
                                    // file exists; otherwise it is cleared.
                                    if (!(cacheEnabled && isCachedFile(owner, cacheItem.fileName))) {
                                        owner.audioCacheService.setItemFlag(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheEnabled && isCachedFile(owner, cacheItem.fileName)) {
                                        owner.audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        owner.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // With auto-download on, queued items are queued again, except
                                // live streams and items that cannot be downloaded.
                                if (resumeQueued && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        owner.audioCacheService.queueDownload(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!isCurrent || !matchesCurrent)) {
                                    owner.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track's status follows the service: STREAMING or PLAYING
                            // while playing, PAUSED when paused, and unchanged when stopped.
                            if (isCurrent && matchesCurrent) {
                                AudioCacheService service;
                                CacheItem.CacheState newState;
                                if (owner.audioService.isPlaying()) {
                                    if (owner.audioService.isStreaming()) {
                                        service = owner.audioCacheService;
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        service = owner.audioCacheService;
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!owner.audioService.isPaused()) {
                                        continue;
                                    }
                                    service = owner.audioCacheService;
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                service.setItemStatus(uri, newState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a service only cached flags and DOWNLOADED entries are corrected;
                    // play states are left as they are.
                    int count = owner.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = owner.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (owner.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = owner.audioCacheService.getItem(uri);
                                if (cacheItem.cached) {
                                    if (cacheEnabled && isCachedFile(owner, cacheItem.fileName)) {
                                        continue;
                                    }
                                    owner.audioCacheService.setItemFlag(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cacheEnabled && isCachedFile(owner, cacheItem.fileName)) {
                                        owner.audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        owner.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (owner.playlist != null) {
                AudioCacheService service = owner.audioCacheService;
            }
            return changed;
        }

        @Override
        protected final void onPostExecute(Object result) {
            // Redraws only for a true result, when not cancelled and while the list exists.
            Boolean changedResult = (Boolean) result;
            if (!this.isCancelled() && changedResult && this.owner.recyclerView != null) {
                RecyclerView.Adapter adapter = this.owner.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }

        }
    }
}
