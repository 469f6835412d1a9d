/*
 * Activity that lists an audio playlist in a RecyclerView, binds to a playback service and turns
 * button taps, row taps and context-menu picks into service intents for that service. The playlist
 * is either built in memory from four resource arrays in onCreate or, when expandable, loaded or
 * expanded by a separate playlist-manager service. That manager's results come back as local
 * broadcasts, which PlaylistManagerReceiver copies into the field, syncs into the bound service
 * and redraws. Binding and the three receiver registrations happen in onStart and are undone in
 * onStop, so the receivers and most service calls expect to run inside that window. Setting a
 * track as ringtone, notification or alarm sound goes through a write-settings check and then a
 * storage-permission check, and the wanted type and track index wait in fields until a callback
 * resolves them. A track-details dialog is filled by background tasks, and its text survives
 * recreation through the saved-instance bundle.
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
 * Implements the click listener for the transport buttons and the adapter's row-click and
 * row-context-menu callbacks, so PlaylistAdapter is built with this activity as both listeners in
 * refreshList.
 */
public class Audio56129 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    private LocalBroadcastManager localBroadcastManager;
    private static boolean sFirstRun = true;
    /**
     * These three codes do two jobs. They choose which RingtoneManager type to set, and they are
     * passed unchanged as the request code to requestPermissions, so onRequestPermissionsResult
     * can tell from the code alone which sound type the granted permission was for.
     */
    private static final int RINGTONE_PERMISSION_REQUEST_RINGTONE = 1;
    private static final int RINGTONE_PERMISSION_REQUEST_NOTIFICATION_SOUND = 2;
    private static final int RINGTONE_PERMISSION_REQUEST_ALARM_SOUND = 3;
    private static final String SPACE = " ";
    /**
     * Key handed to the shared static parentChecker when isParentReachable asks whether the parent
     * screen can be reached.
     */
    private static final String CLASS_NAME = "material";
    /**
     * Ids used by showDialog, onCreateDialog and onPrepareDialog. DIALOG_GETTING_INFO is the
     * progress dialog that starts the lookup, and DIALOG_TRACK_INFO shows the finished details.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_INFO = 3;
    /**
     * Bundle keys written in onSaveInstanceState and read back in onCreate. GETTING_TRACK_INFO
     * holds the item whose details were still being fetched, and restoring a non-null value makes
     * onCreate request a fresh playlist load.
     */
    private static final String LAST_BAD_7_HTML = "LastBad7Html";
    private static final String GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
    static final String TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String SHOW_REFRESH_PROGRESS = "StartProgressWhenActionReady";
    private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String PLAYLIST_EXPANDABLE = "PlaylistIsExpandable";
    private static final String STATUS_TEXT = "StatusText";
    /**
     * Static, so every instance of this activity shares one checker.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    /**
     * Set to true in onRetainCustomNonConfigurationInstance and cleared in onPause. While it is
     * true, onDestroy and onUserLeaveHint leave playback running, so a recreation does not stop
     * the sound.
     */
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Both hold -1 when no ringtone request is waiting. requestRingtonePermission and
     * requestWriteSettings set them, and they are cleared on dialog cancel, on a denied settings
     * screen, after a direct dispatch and after every permission result.
     */
    private int pendingRingtoneType = -1;
    private int pendingTrackIndex = -1;
    /**
     * Non-null only after onCreateOptionsMenu keeps the refresh item. Until then
     * startRefreshProgress records its wish in startProgressWhenReady, and the menu replays it
     * once the item exists.
     */
    private MenuItem refreshMenuItem;
    private boolean startProgressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps or removes the refresh item. It is saved and
     * restored with the instance state.
     */
    private boolean needRefreshAction;
    /**
     * True when the resource arrays describe a playlist that the manager must expand. onRestart
     * and onStop only reload or save through the manager when it is set.
     */
    private boolean playlistExpandable;
    private PlaylistLoadTask cacheObserver;

    /**
     * Saves the sound type and row first, because the dialog listener and the permission result
     * run later and read only these fields. When storage write access is already granted it maps
     * the request constant to a RingtoneManager type and calls setRingtone at once; for example,
     * code 2 becomes TYPE_NOTIFICATION. Otherwise it shows a rationale dialog or asks for the
     * permission directly.
     */
    private void requestRingtonePermission(int ringtoneType, int trackIndex)
    {
        pendingRingtoneType = ringtoneType;
        pendingTrackIndex = trackIndex;

        int permissionStatus = ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if (permissionStatus != PackageManager.PERMISSION_GRANTED)
        {
            // The platform asks for an explanation here, which it does after an earlier refusal,
            // so the user sees a message first and only OK goes on to the system request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                            {
                                // Reads the type from the field rather than the method argument,
                                // because the click arrives after this method has returned.
                                ActivityCompat.requestPermissions(Audio56129.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRingtoneType);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                            {
                                // Clearing both values on Cancel, or on any other button, stops
                                // onActivityResult from replaying a request the user turned down.
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                                break;
                            }
                        }
                    }
                };

                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                    }
                };

                showPermissionDialog(getString(R.string.file_save_permission_request),
                        listener, cancelListener);
            }
            else
            {
                // The request code is the ringtone constant itself, which
                // onRequestPermissionsResult switches on to choose the sound type.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        ringtoneType);
            }
        }
        else
        {
            switch (ringtoneType)
            {
                case RINGTONE_PERMISSION_REQUEST_ALARM_SOUND:
                {
                    setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                }
                case RINGTONE_PERMISSION_REQUEST_NOTIFICATION_SOUND:
                {
                    setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case RINGTONE_PERMISSION_REQUEST_RINGTONE:
                {
                    setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                default:
                {
                    break;
                }
            }

            // Cleared after a direct dispatch, so a later settings-screen result does not set the
            // same sound a second time.
            pendingRingtoneType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Sends a LOAD request to the playlist manager for the saved JSON file together with a maximum
     * age in milliseconds. The manager answers through PlaylistManagerReceiver with
     * PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED, which makes this activity expand the playlist
     * from resources instead.
     */
    private void loadPlaylist(long resResponseCacheMillis)
    {
        Intent service = new Intent("com.mivorio.dev378700.app441919.Audio56129.PlaylistManager.action.LOAD",
                null, this, Audio56129_PlaylistManager.class);

        service.putExtra("com.mivorio.dev378700.app441919.PlaylistManager.extra.FILENAME", "Audio56129_playlist.json");
        service.putExtra("com.mivorio.dev378700.app441919.PlaylistManager.extra.MAX_AGE_MILLISECS", resResponseCacheMillis);

        startService(service);
    }

    /**
     * Listens to local broadcasts from the playback service, registered in onStart and
     * unregistered in onStop. It updates the list, seek bar and title only for events about this
     * activity's own playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // isPlayingPlaylist requires a non-null audioService and a matching playlist, so the
            // branches below may call audioService without checking it again. Events from another
            // screen's playlist are dropped.
            if (!isPlayingPlaylist())
            {
                return;
            }

            // notifyDataSetChanged rebinds every row, so each row can redraw for the new playback
            // state.
            if ("com.mivorio.dev378700.app441919.broadcast.STATE_CHANGED".equals(action))
            {
                String state = intent.getStringExtra("com.mivorio.dev378700.app441919.extra.STATE");
                int serviceType = intent.getIntExtra("com.mivorio.dev378700.app441919.extra.PLAYER_TYPE", 0);

                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.mivorio.dev378700.app441919.broadcast.POSITION_CHANGED".equals(action))
            {
                // seekBar is null outside onStart–onStop, because onStop clears it. The maximum is
                // set again from the service's duration on every update, so the bar still fits
                // after a track change.
                if (seekBar != null)
                {
                    int seekPosition = intent.getIntExtra("com.mivorio.dev378700.app441919.extra.SEEK_POSITION", 0);

                    seekBar.setMax(audioService.getDuration());
                    seekBar.setProgress(seekPosition);

                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
            }
            else if ("com.mivorio.dev378700.app441919.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {

            }
            else if ("com.mivorio.dev378700.app441919.broadcast.TRACK_CHANGED".equals(action))
            {

            }
            else if ("com.mivorio.dev378700.app441919.broadcast.ERROR".equals(action))
            {
                // setTrackTitle also stores the text in statusText, so the error survives a
                // recreation and is shown again from onCreate.
                String message = intent.getStringExtra("com.mivorio.dev378700.app441919.extra.ERROR_MESSAGE");

                if (message != null)
                {
                    setTrackTitle(message);
                }
            }
        }

    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Handles results from the playlist-manager service. LOADED and EXPANDED replace the playlist,
     * NOT_LOADED falls back to expanding, and ERROR stops the refresh spinner when the expansion
     * failed.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.mivorio.dev378700.app441919.Audio56129.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Worked out before the field is replaced, because afterwards the comparison would
                // be against the new object. A bound service that has no playlist yet also counts
                // as playing this one, so it gets the new list.
                boolean thisIsPlaying = (audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSamePlaylist(playlist)));

                // Read before the swap. getRepeatMode falls back to the old playlist's value, so
                // the user's current modes carry over onto the loaded object.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // The manager passes its result through a static getter rather than through the
                // broadcast extras.
                Playlist loadedPlaylist = Audio56129_PlaylistManager
                        .getCurrentPlaylist();

                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // syncPlaylist moves the service's current track position onto the new object,
                    // then refreshList rebinds the adapter and savePlaylist writes the list back
                    // through the manager.
                    syncPlaylist(playlist);

                    refreshList();
                    savePlaylist();

                    // Points the service at the new object so that service and activity share one
                    // Playlist instance from here on.
                    if (thisIsPlaying)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 1;
                    }
                }
            }
            else if ("com.mivorio.dev378700.app441919.Audio56129.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action))
            {
                // No saved playlist could be loaded, so it is rebuilt from the resource arrays.
                // expandPlaylist also starts the refresh spinner, which PLAYLIST_EXPANDED or
                // ERROR_EXPANDING later stops.
                expandPlaylist();
            }
            else if ("com.mivorio.dev378700.app441919.Audio56129.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // The same hand-over as PLAYLIST_LOADED, but without savePlaylist, because
                // expandPlaylist already asked the manager to save after expanding.
                boolean thisIsPlaying = (audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSamePlaylist(playlist)));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist expandedPlaylist = Audio56129_PlaylistManager
                        .getCurrentPlaylist();

                if (expandedPlaylist != null)
                {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncPlaylist(playlist);
                    refreshList();

                    if (thisIsPlaying)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 1;
                    }
                }

                // Runs even when the manager returned no playlist, so the spinner never stays
                // expanded after an EXPANDED broadcast.
                stopRefreshProgress();
            }
            else if ("com.mivorio.dev378700.app441919.Audio56129.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {

            }
            else if ("com.mivorio.dev378700.app441919.Audio56129.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String statusString = intent.getStringExtra("com.mivorio.dev378700.app441919.PlaylistManager.extra.STATUS");

                if (statusString != null)
                {
                    // Enum valueOf throws IllegalArgumentException for a name it does not know, so
                    // the status extra must be one of the PlaylistStatus constant names.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);

                    switch (status)
                    {
                        // Only a failed expansion ends the spinner. Other error statuses leave it
                        // as it is.
                        case ERROR_EXPANDING:
                        {
                            stopRefreshProgress();
                            break;
                        }
                        default:
                        {
                            break;
                        }
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.mivorio.dev378700.app441919.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else if ("com.mivorio.dev378700.app441919.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }

    private int primaryTextColor = -536870913;
    private int secondaryTextColor = -536870913;
    private TextView trackTitleView;
    private TextView currentTimeView;
    private SeekBar seekBar;
    private View trackInfoView;
    /**
     * Created once by setRepeatMode and reused, so fast taps on the repeat indicator replace the
     * text of one toast instead of stacking several.
     */
    private Toast toast = null;
    /**
     * Set again in each onStart from PodcastPreferences.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * URL of the last stream whose info request failed with bad HTML or no connection. isNewHtml
     * skips a second lookup for it. The field is volatile so a write made on one thread is seen by
     * reads on another, and it is kept in the saved-instance bundle.
     */
    volatile String lastBadHtml;

    /**
     * serviceBindRequested blocks a second bindService call between the request and
     * onServiceConnected. onStop clears both flags after unbinding, so the next onStart binds
     * again.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;

    /**
     * Text shown in the details dialog. Task callbacks fill these fields, onPrepareDialog reads
     * them and onSaveInstanceState keeps them across recreation. showingTrackInfo marks that the
     * dialog is open, and trackInfoItem marks a lookup that is still running.
     */
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;
    boolean showingTrackInfo;
    AudioItem trackInfoItem;
    TrackInfoTask trackInfoTask;

    /**
     * Menu switches checked both when onCreateItemContextMenu builds the row menu and again when a
     * choice arrives in onContextItemSelected.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean showShareAction = true;
    
    /**
     * Last text passed to setTrackTitle. It is saved so onCreate can show it again after
     * recreation.
     */
    private String statusText;
    private int toolbarSwatchColor;
    private boolean titleBlinkVisible = false;
    /**
     * Each run flips the current-time view between visible and invisible and toggles the flag, so
     * running it again and again makes the elapsed time blink.
     */
    private BlinkHelper titleBlinker = new BlinkHelper(new Runnable()
    {
        public void run()
        {
            if (currentTimeView != null)
            {
                currentTimeView.setVisibility((titleBlinkVisible ? View.VISIBLE : View.INVISIBLE));
                titleBlinkVisible = !titleBlinkVisible;
            }
        }
    });

    // Refreshes the seek bar and elapsed time every second while playing
    private Runnable positionUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int position = audioService.getPosition();

                    // A position of -1 means the service has none to report, so the label is reset
                    // to 0:00 instead of being formatted.
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else
                    {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }

                    // The runnable posts itself again only while the service is playing, so the
                    // one-second loop ends by itself when playback pauses or stops. It is posted
                    // through seekBar, which ties it to that view.
                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(Audio56129.this.positionUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Created with the activity, so runnables posted to it run on the main thread. Task callbacks
     * use it to change dialogs and fields from there.
     */
    private final Handler handler = new Handler();
    /**
     * Screen rotation recorded in onCreate. onPause compares against it so a pause caused by
     * rotating keeps playing, while leaving the screen without a rotation stops playback.
     */
    private int initialRotation = -1;
    /**
     * -1 means not yet resolved. onCreate fills it from ThemeHelper only while it still holds that
     * value.
     */
    int accentColor = -1;
    /**
     * On connect it stores the cache service, selects the shared cache file and merges this
     * screen's own cache file into it. On disconnect it only clears the bound flag and
     * cacheObserver, and keeps the service reference.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder)
        {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheServiceBound = true;

            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio56129_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            cacheServiceBound = false;
            cacheObserver = null;
        }
    };

    /**
     * Track index from the launching intent's AutoPlayTrack extra, with -1 meaning none. Whichever
     * of onServiceConnected or refreshList first sees both a playlist and a service uses it, then
     * resets it.
     */
    private int autoPlayTrackIndex = -1;
    /**
     * True only on a fresh launch that did not come from the notification, so recreations and
     * notification taps do not restart playback from track 0.
     */
    private boolean autoPlayOnStart;
    /**
     * Connects the activity's playlist with the playback service and runs any pending auto-play
     * once the binder arrives.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder)
        {
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;

            if (playlist != null && audioService != null)
            {
                Playlist audioServicePlaylist = audioService.getPlaylist();

                // If the service holds a non-empty list that is this playlist, the activity adopts
                // the service's object so both share one index and state. If the service holds
                // nothing, it is given this playlist. A non-empty service list from another
                // playlist goes down neither branch and stays in the service.
                if (audioServicePlaylist != null && audioServicePlaylist.size() != 0)
                {
                    if (playlist.isSamePlaylist(audioServicePlaylist))
                    {
                        playlist = audioServicePlaylist;

                        audioService.playerType = 1;
                        audioService.setAutoPlay(false);

                        PlaylistAdapter adapter = ((PlaylistAdapter) recyclerView.getAdapter());

                        if (adapter != null)
                        {
                            adapter.setPlaylist(audioServicePlaylist);
                        }
                    }
                }
                else
                {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 1;
                    audioService.setAutoPlay(false);
                }

                // An explicit track index wins over plain auto-play from track 0. Unlike
                // refreshList, this path does not check whether the service is already playing
                // before it starts a track.
                if (autoPlayTrackIndex >= 0)
                {
                    playTrack(autoPlayTrackIndex);
                    autoPlayTrackIndex = -1;
                    autoPlayOnStart = false;
                }
                else if (autoPlayOnStart)
                {
                    playTrack(0);
                    autoPlayOnStart = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            // Only the flag is cleared. The audioService reference stays until onDestroy sets it
            // to null.
            serviceBound = false;
        }
    };

    private AudioCacheService audioCacheService;
    private CacheSyncTask cacheSyncTask;
    private boolean cacheServiceBound;
    private AudioService audioService;
    private Playlist playlist;
    /**
     * Builds share text as "title (artist, album, year)", leaving out empty parts, adds the URI
     * for URL items and wraps the result in the listening_to string. With no title the bare URI is
     * used instead. A null item gives listening_to around an empty string.
     */
    private String describeTrack(AudioItem info)
    {
        String trackDescription = "";

        if (info != null)
        {
            String title = info.title;

            if (title != null && title.length() > 0)
            {
                String artist = info.artist;
                String album = info.album;
                String year = info.year;

                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);

                // The brackets are added only when at least one of artist, album or year is
                // present, so a title alone stays bare.
                if (hasArtist || hasAlbum || hasYear)
                {
                    title += " (";

                    // Example: artist "A", no album, year "1999" gives "Song (A, 1999)"; no artist
                    // with album "B" gives "Song (B)".
                    if (hasArtist)
                    {
                        title += artist;

                        if (hasAlbum)
                        {
                            title += ", " + album;
                        }

                        if (hasYear)
                        {
                            title += ", " + year;
                        }
                    }
                    else
                    {
                        if (hasAlbum)
                        {
                            title += album;

                            if (hasYear)
                            {
                                title += ", " + year;
                            }
                        }
                        else if (hasYear)
                        {
                            title += year;
                        }
                    }

                    title += ")";
                }

                trackDescription = title;

                // For URL items the address follows the title after a space, so the shared text
                // carries a link a receiver can open.
                if (info.isUrl())
                {
                    if (trackDescription.length() > 0)
                    {
                        trackDescription += " ";
                    }

                    trackDescription += info.uri;
                }
            }
            else
            {
                // An item without a title falls back to its URI, and gives an empty description
                // when that is empty too.
                String url = info.uri;

                if (url != null && url.length() > 0)
                {
                    trackDescription = info.uri;
                }
            }
        }

        trackDescription = getString(R.string.listening_to, trackDescription);

        return trackDescription;
    }

    /**
     * Produces "soundboard_event" by lowercasing the type name and adding the suffix.
     */
    private static String getAnalyticsEventName()
    {
        String eventName = "Soundboard".toLowerCase();
        eventName += "_event";

        return eventName;
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        String title = getString(R.string.Audio56129_activity_title);

        return title;
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Soundboard";
    }

    /**
     * Names of the screens that count as parents, read from a string-array resource.
     */
    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(
                R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable()
    {
        // Delegates to the shared static checker, keyed by CLASS_NAME.
        return parentChecker.isReachable(this, CLASS_NAME);
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    /**
     * Builds an empty placeholder playlist with the fixed id, the current modes and this class as
     * owner, and registers it with the manager as its current playlist. It then sends an EXPAND
     * request naming the four resource arrays, the JSON file to save to and save-after-expanding.
     * The answer arrives as PLAYLIST_EXPANDED or ERROR.
     */
    private void expandPlaylist()
    {
        Intent service = new Intent(
                "com.mivorio.dev378700.app441919.Audio56129.PlaylistManager.action.EXPAND", null, getApplicationContext(),
                Audio56129_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(
                this);

        expander.id = "Audio56129/playlist_6";
        expander.origin = Playlist.Origin.MANUAL;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();

        expander.ownerClass = getClass().getName();

        // The placeholder is registered before the EXPAND intent is sent, so the manager has its
        // id and modes in place when the request arrives.
        Audio56129_PlaylistManager.setCurrentPlaylist(expander.build());

        service.putExtra("com.mivorio.dev378700.app441919.PlaylistManager.extra.FILES_RES_ID", R.array.Audio56129_track_files);
        service.putExtra("com.mivorio.dev378700.app441919.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio56129_track_titles);
        service.putExtra("com.mivorio.dev378700.app441919.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio56129_track_descriptions);
        service.putExtra("com.mivorio.dev378700.app441919.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio56129_track_types);
        service.putExtra("com.mivorio.dev378700.app441919.PlaylistManager.extra.FILENAME", "Audio56129_playlist.json");
        service.putExtra("com.mivorio.dev378700.app441919.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(service);

        // The spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast, or until
        // onStop collapses it.
        startRefreshProgress();
    }

    /**
     * Creates the adapter on the first call and only swaps in the new playlist afterwards, then
     * scrolls back to the saved row. When both playlist and service exist it runs any pending
     * auto-play, but only if the service is stopped, or paused on a different playlist. It will
     * not restart a track the user paused on this list.
     */
    private void refreshList()
    {
        // Returns early when no list view has been found yet, before onCreate runs.
        if (recyclerView == null)
        {
            return;
        }

        if (recyclerView.getAdapter() == null)
        {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this,
                    playlist, R.layout.audio_list_row_audio56129);

            recyclerView.setAdapter(adapter);
        }
        else
        {
            PlaylistAdapter adapter = ((PlaylistAdapter) recyclerView.getAdapter());

            if (adapter != null)
            {
                adapter.setPlaylist(playlist);
            }
        }

        // Scrolls to the first-visible row index saved by saveListPosition, which defaults to 0.
        restoreListPosition();

        if (playlist != null && audioService != null)
        {
            if (autoPlayTrackIndex >= 0)
            {
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean thisIsPlaying = playlist.isSamePlaylist(servicePlaylist);
                // Example: service paused on another screen's list gives autoPlay true; service
                // paused on this list gives false, so the user's paused track is left alone.
                boolean autoPlay = (audioService.isStopped()
                        || (audioService.isPaused() && !thisIsPlaying));

                if (autoPlay)
                {
                    playTrack(autoPlayTrackIndex);
                }
                // The index is used up even when nothing was played, so a later refresh does not
                // start it unexpectedly.
                autoPlayTrackIndex = -1;
            }
            else if (autoPlayOnStart)
            {
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean thisIsPlaying = playlist.isSamePlaylist(servicePlaylist);
                boolean autoPlay = (audioService.isStopped() || (audioService.isPaused() && !thisIsPlaying));

                if (autoPlay)
                {
                    playTrack(0);
                }
            }

            // Cleared once a playlist and a service have both been seen, whichever branch ran.
            autoPlayOnStart = false;
        }
    }

    /**
     * Order of precedence: the value saved in preferences, then the current playlist's mode, then
     * the service's mode, then OFF. Because loadRepeatMode gives null only when preferences are
     * missing, the saved value normally wins.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode mode = loadRepeatMode();

        if (mode == null)
        {
            if (playlist != null)
            {
                mode = playlist.repeatMode;
            }
            else if (audioService != null)
            {
                mode = audioService.getRepeatMode();
            }
            else
            {
                mode = Playlist.RepeatMode.OFF;
            }
        }

        return mode;
    }

    /**
     * Supplies the shuffle mode copied onto every playlist built or loaded here. It starts from
     * SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;

        if (shuffleMode == null)
        {
            if (playlist != null)
            {
                shuffleMode = playlist.shuffleMode;
            }
            else if (audioService != null)
            {
                shuffleMode = audioService.getShuffleMode();
            }
            else
            {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    /**
     * Reads the REPEAT_MODE name from the preferences file that setRepeatMode writes, with OFF as
     * the default. valueOf throws if the stored name is not a RepeatMode constant.
     */
    private Playlist.RepeatMode loadRepeatMode()
    {
        Playlist.RepeatMode mode = null;

        SharedPreferences preferences = getSharedPreferences(
                "com.mivorio.dev378700.app441919.SoundBoardActivity",
                MODE_PRIVATE);

        if (preferences != null)
        {
            String name = preferences.getString("REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name());

            mode = Playlist.RepeatMode.valueOf(name);
        }

        return mode;
    }

    /**
     * Applies the mode to the service and to the playlist object, stores it so later getRepeatMode
     * calls return it, and shows the message in the shared toast. Callers from the options menu
     * pass null, so they show no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null)
        {
            playlist.repeatMode = mode;
        }

        SharedPreferences preferences = getSharedPreferences(
                "com.mivorio.dev378700.app441919.SoundBoardActivity",
                MODE_PRIVATE);

        if (preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();

            if (editor != null)
            {
                editor.putString("REPEAT_MODE", mode.name());
                // commit writes synchronously, so the next getRepeatMode call reads the new value.
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
        {
            if (message != null && message.length() > 0)
            {
                if (toast == null)
                {
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }

                if (toast != null)
                {
                    toast.setText(message);
                    toast.show();
                }
            }
        }
    }

    /**
     * Looks up the current-time view on first use and keeps it. A layout without that view makes
     * the call do nothing.
     */
    private void setCurrentTimeText(String text)
    {
        if (currentTimeView == null)
        {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null)
        {
            currentTimeView.setText(text);
        }
    }

    /**
     * Uses this activity's own preferences, under the key listIndex, which saveListPosition
     * writes.
     */
    private void restoreListPosition()
    {
        int position = 0;
        SharedPreferences preferences = this.getPreferences(MODE_PRIVATE);

        if (preferences != null)
        {
            position = preferences.getInt("listIndex", 0);

            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(position);
            }
        }
    }

    /**
     * Saves the index of the first fully visible row. NO_POSITION, when no row is fully visible,
     * is stored as 0. It is called from onPause and before a refresh, so the list comes back at
     * the same row.
     */
    private void saveListPosition()
    {
        if (layoutManager != null)
        {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (index == RecyclerView.NO_POSITION)
            {
                index = 0;
            }

            SharedPreferences preferences = getPreferences(MODE_PRIVATE);

            if (preferences != null)
            {
                SharedPreferences.Editor editor = preferences.edit();

                if (editor != null)
                {
                    editor.putInt("listIndex", index);
                    editor.commit();
                }
            }
        }
    }

    /**
     * Moves the playlist cursor, then asks the service to play that index, handing it the playlist
     * and turning off the service's own auto-play. It reads the item from the adapter and sends
     * nothing when the adapter or the item is missing, though the cursor has already moved.
     * recyclerView must already be set by onCreate.
     */
    private void playTrack(int position)
    {
        if (playlist != null)
        {
            playlist.setCurrentIndex(position);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

        AudioItem info = (adapter != null
                ? (AudioItem) adapter.getItem(position)
                : null);

        if (info != null)
        {
            if (audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.playerType = 1;
                audioService.setAutoPlay(false);

                Intent intent = new Intent(
                        audioService.getPlayAction(), null, this, audioService.getClass());

                intent.putExtra("com.mivorio.dev378700.app441919.extra.TRACK_INDEX", position);

                startService(intent);

                // Dropping the cached view makes the next setTrackTitle look it up again.
                trackTitleView = null;

                // If the service is not bound yet, it binds with the same play intent so the
                // binder still arrives.
                if (!serviceBound)
                {
                    serviceBindRequested = true;
                    bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
                }
            }
        }
    }

    /**
     * True only when a service is bound and it holds this activity's playlist, compared with
     * isSamePlaylist.
     */
    private boolean isPlayingPlaylist()
    {
        boolean playingPlaylist = (audioService != null
                && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));

        return playingPlaylist;
    }

    /**
     * Carries the service's playback position over onto a freshly loaded or expanded object before
     * handing that object to the service. A service that holds a different playlist is left
     * untouched. A service with no playlist is simply given the new one.
     */
    private void syncPlaylist(Playlist newPlaylist)
    {
        if (audioService != null && newPlaylist != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();

            if (servicePlaylist != null)
            {
                Playlist.ensureInitialized();

                // Both callers have already assigned newPlaylist to the field, so this compares
                // the service's list with the incoming one. When they match, remapping is skipped,
                // but the playback state is still copied below.
                if (!servicePlaylist.matches(playlist))
                {
                    // A different playlist belongs to another screen, so the method returns
                    // without replacing it in the service.
                    if (!servicePlaylist.isSamePlaylist(newPlaylist))
                    {
                        return;
                    }

                    int index = servicePlaylist.getCurrentIndex();

                    // Find the service's current track in the new playlist
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
                    {
                        AudioItem currentItem = audioService.getCurrentItem();

                        if (currentItem != null)
                        {
                            // Looks the item up by identity first, then by URI. Example: the
                            // service is on item X at its own index 3, and the new list holds X at
                            // index 5, so the new cursor becomes 5.
                            index = newPlaylist.indexOf(currentItem);

                            if (index == -1)
                            {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        }
                        else
                        {
                            index = -1;
                        }
                    }

                    // -1 or any other out-of-range index leaves newPlaylist's own cursor
                    // unchanged.
                    if (newPlaylist.isValidIndex(index))
                    {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                newPlaylist.playbackState = audioService.getPlaybackState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 1;
        }
    }

    /**
     * True only when the cache service is connected, the name is non-empty and the file exists at
     * the path the cache service gives for it.
     */
    private boolean hasCachedFile(String fileName)
    {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * Request code 50 is the code requestWriteSettings uses to open the system write-settings
     * screen. If the permission is now granted, the saved type and row are fed back into
     * requestRingtonePermission, which goes on to the storage-permission step. Otherwise the
     * pending request is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Returning from the write settings screen
        if (requestCode == 50)
        {
            if (canWriteSettings())
            {
                if (pendingRingtoneType != -1 && pendingTrackIndex != -1)
                {
                    requestRingtonePermission(pendingRingtoneType, pendingTrackIndex);
                }
            }
            else
            {
                pendingRingtoneType = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Handles the transport controls. Play, pause and stop go to the service as intents. Previous
     * and next go to the service only when it is playing this playlist; otherwise they move the
     * local cursor and redraw the list without making any sound.
     */
    @Override
    public void onClick(View view)
    {
        if (view != null)
        {
            int id = view.getId();

            // Hands the playlist to the service before sending play, so the service plays from
            // this list at its current index. A null playlist falls back to index 0.
            if (id == R.id.play)
            {
                if (audioService != null)
                {
                    audioService.setPlaylist(playlist);

                    audioService.playerType = 1;

                    Intent intent = new Intent(
                            audioService.getPlayAction(), null, this, audioService.getClass());

                    int currentIndex = (playlist != null
                            ? playlist.getCurrentIndex()
                            : 0);

                    intent.putExtra("com.mivorio.dev378700.app441919.extra.TRACK_INDEX", currentIndex);
                    intent.putExtra("com.mivorio.dev378700.app441919.extra.PLAYER_TYPE", 1);

                    startService(intent);

                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause)
            {
                if (audioService != null)
                {
                    Intent intent = new Intent(
                            audioService.getPauseAction(), null, this, audioService.getClass());

                    startService(intent);
                }
            }
            else if (id == R.id.stop)
            {
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());

                    startService(intent);
                }
            }
            else if (id == R.id.prev)
            {
                // When the service is on another playlist, only the highlighted row moves, so the
                // next play starts from the new position.
                if (isPlayingPlaylist())
                {
                    Intent intent = new Intent(audioService.getPreviousAction(),
                            null, this, audioService.getClass());

                    startService(intent);
                }
                else
                {
                    if (playlist != null)
                    {
                        playlist.previous();

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else
                    {
                        Toast.makeText(Audio56129.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (id == R.id.next)
            {
                if (isPlayingPlaylist())
                {
                    Intent intent = new Intent(
                            audioService.getNextAction(), null, this, audioService.getClass());

                    startService(intent);
                }
                else
                {
                    if (playlist != null)
                    {
                        playlist.next(Playlist.Advance.MANUAL);

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else
                    {
                        Toast.makeText(Audio56129.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (id == R.id.indicator_shuffle)
            {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                String message;

                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                    message = getString(R.string.audio_shuffle_is_on);
                }
                else
                {
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                    message = getString(R.string.audio_shuffle_is_off);
                }
            }
            else if (id == R.id.indicator_repeat)
            {
                // Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, showing a toast
                // for each new mode. setRepeatMode also stores the mode, so the cycle continues
                // from it after a restart.
                Playlist.RepeatMode pendingMode;
                String pendingMessage;
                Playlist.RepeatMode currentMode = getRepeatMode();

                switch (currentMode)
                {
                    case OFF:
                    {
                        pendingMode = Playlist.RepeatMode.ONE_TRACK;
                        pendingMessage = getString(R.string.repeating_current_song);
                        setRepeatMode(pendingMode, pendingMessage);
                        break;
                    }
                    case ONE_TRACK:
                    {
                        pendingMode = Playlist.RepeatMode.ALL_TRACKS;
                        pendingMessage = getString(R.string.repeating_all_songs);
                        setRepeatMode(pendingMode, pendingMessage);

                        break;
                    }
                    case ALL_TRACKS:
                    {
                        pendingMode = Playlist.RepeatMode.OFF;
                        pendingMessage = getString(R.string.repeat_is_off);
                        setRepeatMode(pendingMode, pendingMessage);
                        break;
                    }
                    default:
                    {
                        break;
                    }
                }
            }
        }
    }

    /**
     * The menu item id carries the row's track index, because onCreateItemContextMenu passes the
     * position as the item id, and the group id selects the action. An id of -1, or an unknown
     * group, goes to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        boolean handled = false;
        int position = item.getItemId();

        if (position == -1)
        {
            return super.onContextItemSelected(item);
        }

        int groupId = item.getGroupId();

        switch (groupId)
        {
            // Set as ringtone. On Android M and later, writing system settings must be allowed
            // first, so a denied state opens the settings-screen dialog instead. Storage
            // permission is checked only after that, inside requestRingtonePermission.
            case 1:
            {
                // Set as ringtone
                if (ringtoneMenuEnabled)
                {
                    boolean isWriteAllowed = canWriteSettings();

                    if (isWriteAllowed)
                    {
                        requestRingtonePermission(RINGTONE_PERMISSION_REQUEST_RINGTONE, position);
                    }
                    else
                    {
                        requestWriteSettings(RINGTONE_PERMISSION_REQUEST_RINGTONE, position);
                    }
                }

                handled = true;
                break;
            }
            // Set as notification sound. The same two-step permission chain as the ringtone case,
            // with the notification request code.
            case 2:
            {
                // Set as notification
                if (notificationMenuEnabled)
                {
                    boolean isWriteAllowed = canWriteSettings();

                    if (isWriteAllowed)
                    {
                        requestRingtonePermission(RINGTONE_PERMISSION_REQUEST_NOTIFICATION_SOUND, position);
                    }
                    else
                    {
                        requestWriteSettings(RINGTONE_PERMISSION_REQUEST_NOTIFICATION_SOUND, position);
                    }
                }

                handled = true;
                break;
            }
            // Set as alarm sound. The same two-step chain, with the alarm request code.
            case 3:
            {
                // Set as alarm
                if (alarmMenuEnabled)
                {
                    boolean isWriteAllowed = canWriteSettings();

                    if (isWriteAllowed)
                    {
                        requestRingtonePermission(RINGTONE_PERMISSION_REQUEST_ALARM_SOUND, position);
                    }
                    else
                    {
                        requestWriteSettings(RINGTONE_PERMISSION_REQUEST_ALARM_SOUND, position);
                    }
                }

                handled = true;
                break;
            }
            // Shares the row's description as plain text through an ACTION_SEND intent. An empty
            // description is replaced with listening_to around the app name, so the shared text is
            // never blank.
            case 4:
            {
                // Share item
                if (shareMenuEnabled)
                {
                    Intent shareIntent = null;

                    if (playlist != null)
                    {
                        AudioItem info = playlist.getItem(position);

                        if (info != null)
                        {
                            String trackDescription = describeTrack(info);

                            if (trackDescription.length() == 0)
                            {
                                String realAppName = ThemeHelper
                                        .getAppName(this, accentColor);
                                trackDescription = getString(R.string.listening_to,
                                        realAppName);
                            }

                            shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, trackDescription);
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (shareIntent != null)
                    {
                        startActivity(
                                shareIntent);
                    }
                }

                handled = true;
                break;
            }
            // Only records the item and opens the progress dialog. onPrepareDialog for
            // DIALOG_GETTING_INFO starts the background lookup.
            case 6:
            {
                // View details
                if (playlist != null)
                {
                    AudioItem track = playlist.getItem(position);

                    if (track != null)
                    {
                        trackInfoItem = track;
                        showDialog(DIALOG_GETTING_INFO);
                    }
                }

                handled = true;
                break;
            }
            // Download and play: builds a play intent carrying the index, player type, playlist
            // id, manager prefix, title and a pending load intent, wraps it in a PendingIntent and
            // hands it to the cache service to fire when the download completes. Live streams and
            // items that cannot be downloaded are skipped.
            case 11:
            {
                // Download and play
                if (playlist != null)
                {
                    AudioItem track = playlist.getItem(position);

                    if (track != null)
                    {
                        if (track.isDownloadable()
                                && (!track.type.isLiveStream()))
                        {
                            // PendingIntent.getService treats intents that differ only in extras
                            // as the same one, so different request codes keep this play intent
                            // from matching an earlier one. With flags 0, a match would give back
                            // the earlier intent with its old extras.
                            int requestCode = IdGenerator.next();

                            String url = track.uri;
                            String title = track.title;

                            Intent playAudioItemIntent = new Intent(
                                    "com.mivorio.dev378700.app441919.audio.action.PLAY", null,
                                    this, AudioService.class);

                            playAudioItemIntent.putExtra("com.mivorio.dev378700.app441919.extra.TRACK_INDEX", position);
                            playAudioItemIntent.putExtra("com.mivorio.dev378700.app441919.extra.PLAYER_TYPE", 1);

                            if (playlist != null)
                            {
                                playAudioItemIntent.putExtra("com.mivorio.dev378700.app441919.extra.PLAYLIST_ID",
                                        playlist.id);
                            }

                            playAudioItemIntent.putExtra("com.mivorio.dev378700.app441919.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio56129_PlaylistManager.getPrefix());

                            if (title != null && !title.isEmpty())
                            {
                                playAudioItemIntent.putExtra("com.mivorio.dev378700.app441919.extra.TITLE", title);
                            }

                            Intent loadIntent = Audio56129_PlaylistManager
                                    .createLoadIntent(this, "Audio56129_playlist.json");

                            PendingIntent pendingLoadIntent = PendingIntent.getService(this,
                                    IdGenerator.next(), loadIntent, 0);

                            playAudioItemIntent.putExtra("com.mivorio.dev378700.app441919.extra.PLAYLIST_LOAD_INTENT",
                                    pendingLoadIntent);

                            PendingIntent pendingPlayIntent = PendingIntent.getService(this,
                                    requestCode, playAudioItemIntent, 0);

                            // With a connected cache service the download starts directly.
                            // Otherwise a DOWNLOAD intent with autoplay on carries the same
                            // pending play intent.
                            if (pendingPlayIntent != null)
                            {
                                if (audioCacheService != null)
                                {
                                    audioCacheService.startDownload(
                                            url, false, true, pendingPlayIntent);
                                }
                                else
                                {
                                    Intent intent = new Intent(
                                            "com.mivorio.dev378700.app441919.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(), AudioCacheService.class);

                                    intent.putExtra("com.mivorio.dev378700.app441919.extra.FROM_URI", url);
                                    intent.putExtra("com.mivorio.dev378700.app441919.extra.AUTOPLAY", true);
                                    intent.putExtra("com.mivorio.dev378700.app441919.extra.AUTOPLAY_INTENT", pendingPlayIntent);

                                    startService(intent);
                                }

                                getAnalyticsEventName();
                                getActivityTitleForAnalytics();
                            }
                            else
                            {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                }

                handled = true;
                break;
            }
            // Queues a download without autoplay, directly on the connected cache service or
            // through a DOWNLOAD intent when it is not connected.
            case 12:
            {
                // Queue download
                if (playlist != null)
                {
                    AudioItem track = playlist.getItem(position);

                    if (track != null)
                    {
                        if (track.isDownloadable()
                                && (!track.type.isLiveStream()))
                        {
                            if (audioCacheService == null)
                            {
                                Intent intent = new Intent(
                                        "com.mivorio.dev378700.app441919.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);

                                intent.putExtra("com.mivorio.dev378700.app441919.extra.FROM_URI", track.uri);
                                intent.putExtra("com.mivorio.dev378700.app441919.extra.AUTOPLAY", false);

                                startService(intent);
                            }
                            else
                            {
                                audioCacheService.queueDownload(track.uri);
                            }
                        }
                    }
                }

                handled = true;
                break;
            }
            // Cancelling needs a connected cache service. Without one the choice does nothing.
            case 13:
            {
                // Cancel download
                if (playlist != null && audioCacheService != null)
                {
                    AudioItem track = playlist.getItem(position);

                    if (track != null)
                    {
                        audioCacheService.cancelDownload(track.uri);
                    }
                }

                handled = true;
                break;
            }
            // Deletes the cached file, through the connected service or through a DELETE intent
            // when it is not connected.
            case 19:
            {
                // Delete cached file
                if (playlist != null)
                {
                    AudioItem track = playlist.getItem(position);

                    if (track != null)
                    {
                        if (audioCacheService == null)
                        {
                            Intent intent = new Intent(
                                    "com.mivorio.dev378700.app441919.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);

                            intent.putExtra("com.mivorio.dev378700.app441919.extra.FROM_URI", track.uri);

                            startService(intent);
                        }
                        else
                        {
                            audioCacheService.deleteCache(track.uri);
                        }
                    }
                }

                handled = true;
                break;
            }
            case 14:
            case 15:
            {
                playTrack(position);

                getAnalyticsEventName();
                getActivityTitleForAnalytics();

                handled = true;
                break;
            }
            // Pause is sent only when the service is playing this playlist and the chosen row is
            // its current track, so pausing another row cannot stop the one that is playing.
            case 16:
            {
                boolean canPause = false;

                if (audioService != null)
                {
                    if (playlist != null)
                    {
                        canPause = (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position));
                    }
                }

                if (canPause)
                {
                    audioService.playerType = 1;
                    audioService.setAutoPlay(false);
                    Intent intent = new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass());

                    startService(intent);
                }

                handled = true;
                break;
            }
            // Stop follows the same rule as pause: this playlist must be in the service and the
            // row must be the current one.
            case 17:
            {
                boolean canStop = false;

                if (audioService != null)
                {
                    if (playlist != null)
                    {
                        canStop = (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position));
                    }
                }

                if (canStop)
                {
                    audioService.playerType = 1;
                    audioService.setAutoPlay(false);

                    Intent intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());

                    startService(intent);
                }

                handled = true;
                break;
            }
            // Resets saved progress. For the service's current track it also rewinds the service
            // position. For any other row it only clears the cache service's stored progress,
            // which needs a connected cache service. The list is redrawn only when something was
            // reset.
            case 18:
            {
                if (audioService != null && playlist != null)
                {
                    boolean needRefresh = false;
                    boolean canClear = (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position));

                    if (canClear)
                    {
                        audioService.playerType = 1;
                        audioService.setAutoPlay(false);

                        audioService.resetPosition();

                        if (audioCacheService != null)
                        {
                            audioCacheService.setItemProgress(playlist.getUri(position), 0);
                        }

                        needRefresh = true;
                    }
                    else
                    {
                        if (audioCacheService != null)
                        {
                            audioCacheService.setItemProgress(playlist.getUri(position), 0);

                            needRefresh = true;
                        }
                    }

                    if (needRefresh)
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }

                handled = true;
                break;
            }
            default:
            {
                return super.onContextItemSelected(item);
            }
        }

        return handled;
    }

    /**
     * Order matters. The list view and layout manager are set up before refreshList can run, saved
     * dialog and menu state is restored before the playlist load decides its maximum age, and
     * launch extras set auto-play before any playlist exists.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio56129_activity_title);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Row changes do not resize the RecyclerView itself, so it can skip measuring again when
        // the adapter changes.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);

        recyclerView.setLayoutManager(layoutManager);

        boolean delayLoading = false;

        if (accentColor == -1)
        {
            accentColor = ThemeHelper.getAccentColor(this);
        }

        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
            lastBadHtml = savedInstanceState.getString(LAST_BAD_7_HTML);

            delayLoading = false;

            trackInfoItem = (AudioItem) savedInstanceState.getParcelable(GETTING_TRACK_INFO);

            // A lookup that was still running when the activity was recreated sets delayLoading,
            // which makes the playlist load below pass a maximum age of 0 instead of the usual
            // one.
            if (trackInfoItem != null)
            {
                delayLoading = true;
            }

            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);

            statusText = savedInstanceState.getString(STATUS_TEXT);

            // The restored status text is put back in the title view straight away, before any
            // service event arrives.
            if (statusText != null)
            {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean(SHOW_REFRESH_PROGRESS);
            needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_EXPANDABLE);
        }

        Intent launchingIntent = getIntent();

        boolean launchedFromNotification = false;

        if (launchingIntent != null)
        {
            autoPlayTrackIndex = launchingIntent.getIntExtra("AutoPlayTrack", -1);
            launchedFromNotification = launchingIntent.getBooleanExtra("fromNotification", false);
        }

        // Example: a first launch from the launcher gives true, a recreation gives false, and a
        // tap from the notification gives false.
        autoPlayOnStart = ((savedInstanceState == null) && (!launchedFromNotification));

        // The manager is idle. An expandable playlist is requested from the manager with a maximum
        // age of 0 or 86,400,000 ms (24 hours); otherwise the playlist is built in memory from the
        // four resource arrays and shown at once.
        if (!Audio56129_PlaylistManager.isLoadingOrExpanding(this))
        {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio56129_track_types, R.array.Audio56129_track_files);

            if (playlistExpandable)
            {
                needRefreshAction = true;
                loadPlaylist((showingTrackInfo || delayLoading) ? 0L : 86400000L);
            }
            else
            {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Audio56129/playlist_6";

                Playlist.PlaylistExpander resourceExpander = expander.addTracks(this, R.array.Audio56129_track_files,
                        R.array.Audio56129_track_titles,
                        R.array.Audio56129_track_descriptions,
                        R.array.Audio56129_track_types);

                resourceExpander.origin = Playlist.Origin.MANUAL;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = getRepeatMode();
                resourceExpander.ownerClass = getClass().getName();

                playlist = resourceExpander.build();
                refreshList();
            }
        }
        else
        {
            // The manager is busy. A fresh start works out the flags again, while a recreation
            // keeps the ones restored from the bundle. A running expansion gets the spinner,
            // deferred until the menu exists.
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio56129_track_types, R.array.Audio56129_track_files);
                needRefreshAction = playlistExpandable;
            }

            if (Audio56129_PlaylistManager.isExpanding(this))
            {
                startRefreshProgress();
            }
        }

        /* Volume controls should affect the audio stream */
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Recorded once per creation. onPause compares against this rotation.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

        if (display != null)
        {
            initialRotation = display.getRotation();
        }
    }

    /**
     * Builds the two dialogs. The progress dialog's cancel stops the running lookup. The details
     * dialog's view is kept in trackInfoView, so onPrepareDialog can fill it and
     * onSaveInstanceState can read its scroll position.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog = null;

        switch (id)
        {
            case DIALOG_GETTING_INFO:
            {
                final ProgressDialog progressDialog = new ProgressDialog(
                        this);

                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);

                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        // The cancel only acts while a lookup task exists. It drops the task and
                        // item and removes the dialog, so the next showDialog builds a new one.
                        if (trackInfoTask != null)
                        {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;

                            removeDialog(DIALOG_GETTING_INFO);
                        }
                    }
                });

                dialog = progressDialog;

                break;
            }
            case DIALOG_TRACK_INFO:
            {
                trackInfoView = LayoutInflater.from(Audio56129.this).inflate(R.layout.audio_track_info, null);

                AlertDialog.Builder builder = new AlertDialog.Builder(
                        Audio56129.this)
                        .setCancelable(true).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                // OK and cancel both clear the flag, so a later recreation does
                                // not show the dialog again.
                                showingTrackInfo = false;
                            }
                        });

                builder.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        showingTrackInfo = false;
                    }
                });

                AlertDialog infoDialog = builder.create();

                dialog = infoDialog;

                break;
            }
            default:
            {
                dialog = super.onCreateDialog(id);
            }
            break;

        }

        return dialog;
    }

    /**
     * Sets up the share action and keeps the refresh item only for playlists that need it. A
     * spinner asked for before the menu existed is started here, once refreshMenuItem is
     * available.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater menuInflater = getMenuInflater();

        menuInflater.inflate(R.menu.soundboard_list_options_menu, menu);

        if (showShareAction)
        {
            MenuItem shareItem = menu.findItem(R.id.share);

            if (shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }

            if (shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }


        if (needRefreshAction)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);

            // Replays a startRefreshProgress call that arrived while refreshMenuItem was still
            // null.
            if (startProgressWhenReady)
            {
                startRefreshProgress();
            }
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        boolean result = super.onCreateOptionsMenu(menuInflater, menu, false);

        return result;
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();

        AdHelper.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Stops playback when the activity is really finishing, but not when it is being kept across a
     * configuration change. Then it cancels any running detail lookup and drops the service
     * reference.
     */
    @Override
    public void onDestroy()
    {
        if (audioService != null && !retainingInstance)
        {
            if (audioService.isPlaying())
            {
                Intent intent = new Intent(
                        audioService.getStopAction(), null, this, audioService.getClass());

                startService(intent);
            }
        }

        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        trackInfoItem = null;
        audioService = null;

        super.onDestroy();
    }

    /**
     * Repeat items need a playlist and otherwise fall through to the superclass. The shuffle items
     * leave processed false, so they also reach the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean processed = false;

        Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
        Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;

        switch (item.getItemId())
        {
            case R.id.repeat_mode_all:
            {
                if (playlist != null)
                {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    processed = true;
                }
                break;
            }
            case R.id.repeat_mode_off:
            {
                if (playlist != null)
                {
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    processed = true;
                }
                break;
            }
            case R.id.repeat_mode_single:
            {
                if (playlist != null)
                {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    processed = true;
                }
                break;
            }
            case R.id.shuffle_mode_off:
            {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                break;
            }
            case R.id.shuffle_mode_on:
            {
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                break;
            }
            case R.id.stop:
            {
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());

                    startService(intent);
                }

                processed = true;
                break;
            }
            // Saves the scroll row first, because the expansion replaces the list and refreshList
            // scrolls back to the saved index.
            case R.id.refresh:
            {
                saveListPosition();

                expandPlaylist();

                getAnalyticsEventName();
                getActivityTitleForAnalytics();

                processed = true;
                break;
            }
            case R.id.goto_current_track:
            {
                processed = true;

                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();

                break;
            }
            // Prefers the service's now-playing text, unless it is the no-track placeholder, and
            // adds the URL for URL items. Without a current service track it describes the
            // playlist's current item. An empty result becomes listening_to around the app name.
            case R.id.share:
            {
                AudioItem info = null;
                String shareMessage = "";

                if (audioService != null && audioService.hasCurrentTrack())
                {
                    String bufferMessage = audioService.getNowPlayingText();

                    if (bufferMessage != null && bufferMessage.length() > 0
                            && (!bufferMessage.equals(getString(R.string.no_track))))
                    {
                        shareMessage = getString(R.string.listening_to,
                                bufferMessage);
                    }

                    info = audioService.getCurrentItem();

                    if (info != null)
                    {
                        if (info.isUrl())
                        {
                            if (shareMessage.length() > 0)
                            {
                                shareMessage += SPACE;
                            }

                            shareMessage += info.uri;
                        }
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                {
                    info = playlist.getCurrentItem();
                    shareMessage = describeTrack(info);
                }

                if (shareMessage.length() == 0)
                {
                    String realAppName = ThemeHelper
                            .getAppName(this, accentColor);

                    shareMessage = getString(R.string.listening_to,
                            realAppName);
                }

                Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareMessage);

                startActivity(shareIntent);

                processed = true;
                break;
            }
        }

        if (!processed)
        {
            processed = super.onOptionsItemSelected(item);
        }

        return processed;
    }

    /**
     * Stops playback on pause unless the screen rotation differs from the one recorded in
     * onCreate. Example: recorded 0, now 1 means a rotation, so the sound keeps playing; leaving
     * the screen at rotation 0 stops it. It then saves the scroll row and clears
     * retainingInstance.
     */
    @Override
    public void onPause()
    {
        super.onPause();

        if (audioService != null && audioService.isPlaying())
        {
            Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

            if (display != null)
            {
                int rotation = display.getRotation();

                if (initialRotation == rotation)
                {
                    Intent intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());

                    startService(intent);
                }
            }
        }

        saveListPosition();

        // Cleared here so that only a retain call made after this pause keeps onDestroy from
        // stopping playback.
        retainingInstance = false;
    }

    /**
     * For the details dialog, fills each section from the trackInfo fields. For the progress
     * dialog, starts the background lookup that will later open the details dialog.
     */
    @Override
    protected void onPrepareDialog(int id, final Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        switch (id)
        {
            case DIALOG_TRACK_INFO:
            {
                if (showingTrackInfo && trackInfoView != null)
                {
                    TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);

                    if (titleView != null)
                    {
                        // An empty or missing title shows the no-title string, so the title line
                        // is never blank.
                        String title = (trackInfoTitle != null && trackInfoTitle.length() > 0
                                ? trackInfoTitle
                                : getString(R.string.track_has_no_title));

                        titleView.setText(title);
                    }

                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);

                    // Each section's heading, divider and text are shown together when the value
                    // is non-empty and all hidden with GONE otherwise, so an empty field takes no
                    // space. The album, year, stream and description sections below follow the
                    // same rule.
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                    {
                        if (artistHeading != null)
                        {
                            artistHeading.setVisibility(View.VISIBLE);
                        }

                        if (artistLine != null)
                        {
                            artistLine.setVisibility(View.VISIBLE);
                        }

                        if (artistText != null)
                        {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (artistHeading != null)
                        {
                            artistHeading.setVisibility(View.GONE);
                        }

                        if (artistLine != null)
                        {
                            artistLine.setVisibility(View.GONE);
                        }

                        if (artistText != null)
                        {
                            artistText.setVisibility(View.GONE);
                        }
                    }

                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);

                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                    {
                        if (albumHeading != null)
                        {
                            albumHeading.setVisibility(View.VISIBLE);
                        }

                        if (albumLine != null)
                        {
                            albumLine.setVisibility(View.VISIBLE);
                        }

                        if (albumText != null)
                        {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (albumHeading != null)
                        {
                            albumHeading.setVisibility(View.GONE);
                        }

                        if (albumLine != null)
                        {
                            albumLine.setVisibility(View.GONE);
                        }

                        if (albumText != null)
                        {
                            albumText.setVisibility(View.GONE);
                        }
                    }

                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);

                    if (trackInfoYear != null && trackInfoYear.length() > 0)
                    {
                        if (yearHeading != null)
                        {
                            yearHeading.setVisibility(View.VISIBLE);
                        }

                        if (yearLine != null)
                        {
                            yearLine.setVisibility(View.VISIBLE);
                        }

                        if (yearText != null)
                        {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (yearHeading != null)
                        {
                            yearHeading.setVisibility(View.GONE);
                        }

                        if (yearLine != null)
                        {
                            yearLine.setVisibility(View.GONE);
                        }

                        if (yearText != null)
                        {
                            yearText.setVisibility(View.GONE);
                        }
                    }

                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                    {
                        if (shoutcastHeading != null)
                        {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }

                        if (shoutcastLine != null)
                        {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }

                        if (shoutcastText != null)
                        {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (shoutcastHeading != null)
                        {
                            shoutcastHeading.setVisibility(View.GONE);
                        }

                        if (shoutcastLine != null)
                        {
                            shoutcastLine.setVisibility(View.GONE);
                        }

                        if (shoutcastText != null)
                        {
                            shoutcastText.setVisibility(View.GONE);
                        }
                    }

                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);

                    if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                    {
                        if (descriptionHeading != null)
                        {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }

                        if (descriptionLine != null)
                        {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }

                        if (descriptionText != null)
                        {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);

                            // The scroll position is posted, so it runs after the new text has
                            // been laid out. Scrolling sooner could hit a view that is not tall
                            // enough yet.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

                            if (scrollView != null)
                            {
                                scrollView.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else
                    {
                        if (descriptionHeading != null)
                        {
                            descriptionHeading.setVisibility(View.GONE);
                        }

                        if (descriptionLine != null)
                        {
                            descriptionLine.setVisibility(View.GONE);
                        }

                        if (descriptionText != null)
                        {
                            descriptionText.setVisibility(View.GONE);
                        }
                    }
                }

                break;
            }
            // Live streams query the stream's server for status and listener figures; other items
            // read file tags from an asset or a remote file. Each path ends by posting the details
            // dialog and removing the progress dialog.
            case DIALOG_GETTING_INFO:
            {
                final AudioItem info = trackInfoItem;

                if (info != null)
                {
                    final String url = info.uri;

                    if (info.type.isLiveStream())
                    {
                        // A URL that failed before is not queried again. Empty info is posted
                        // instead, so the dialog still opens with the item's own title and
                        // description.
                        if (isNewHtml(url))
                        {
                            trackInfoItem = info;
                            StreamInfoTask.RemoteTrackInfoListener listener = new StreamInfoTask.RemoteTrackInfoListener()
                            {
                                @Override
                                public void onInfo(final ShoutcastInfo shoutcastInfo)
                                {
                                    postTrackInfo(info, shoutcastInfo);
                                }

                                @Override
                                public void onError(String url, int errorCode)
                                {
                                    // Remember URLs that failed so they are not queried again
                                    if (errorCode == StreamInfoTask.ERROR_BAD_HTML || errorCode == StreamInfoTask.ERROR_UNREACHABLE)
                                    {
                                        lastBadHtml = url;
                                    }
                                }
                            };

                            trackInfoTask = new StreamInfoTask(listener);

                            trackInfoTask.execute(new String[]{url});
                        }
                        else
                        {
                            postTrackInfo(info, ShoutcastInfo.empty());
                        }
                    }
                    else
                    {
                        trackInfoItem = info;

                        // Runs when the file-tag task finishes. It closes the progress dialog,
                        // copies the tags, with empty strings when none were read, and opens the
                        // details dialog.
                        TrackInfoCallback fileTask = new TrackInfoCallback()
                        {
                            @Override
                            public void onTrackInfo(final TrackInfo fileInfo)
                            {
                                removeDialog(DIALOG_GETTING_INFO);
                                trackInfoItem = null;

                                trackInfoTitle = info.title;

                                if (fileInfo != null)
                                {
                                    trackInfoArtist = fileInfo.artist;
                                    trackInfoAlbum = fileInfo.album;
                                    trackInfoYear = fileInfo.year;
                                }
                                else
                                {
                                    trackInfoArtist = "";
                                    trackInfoAlbum = "";
                                    trackInfoYear = "";
                                }

                                trackInfoShoutcast = "";
                                trackInfoDescription = info.description;

                                trackInfoScrollY = 0;

                                showingTrackInfo = true;
                                trackInfoTask = null;

                                showDialog(DIALOG_TRACK_INFO);
                            }
                        };

                        // Asset paths are prefixed with the playlist folder when there is one.
                        // Example: folder "sounds" and URI "a.mp3" give "sounds/a.mp3".
                        if (info.isAsset())
                        {
                            trackInfoTask = new AssetTrackInfoTask(fileTask);

                            try
                            {
                                String fileName = url;
                                String path = playlist != null ? playlist.folder : null;

                                if (path != null && !"".equals(path))
                                {
                                    fileName = path + "/" + fileName;
                                }

                                AssetFileDescriptor afd = getAssets().openFd(fileName);

                                trackInfoTask.execute(new AssetFileDescriptor[]
                                        {afd});
                            }
                            catch (IOException e)
                            {
                                e.printStackTrace();

                                trackInfoTask = null;
                                trackInfoItem = null;

                                if (handler != null)
                                {
                                    handler.post(new Runnable()
                                    {
                                        @Override
                                        public void run()
                                        {
                                            removeDialog(DIALOG_GETTING_INFO);
                                            trackInfoItem = null;
                                            trackInfoTask = null;

                                            trackInfoTitle = info.title;
                                            trackInfoArtist = "";
                                            trackInfoAlbum = "";
                                            trackInfoYear = "";
                                            trackInfoShoutcast = "";
                                            trackInfoDescription = info.description;

                                            trackInfoScrollY = 0;

                                            showingTrackInfo = true;

                                            showDialog(DIALOG_TRACK_INFO);
                                        }
                                    });
                                }
                            }
                        }
                        else
                        {
                            trackInfoTask = new RemoteTrackInfoTask(fileTask);
                            trackInfoTask.execute(new String[]{url});
                        }
                    }
                }
                else
                {
                    // No item is waiting, for example after a cancel cleared it. The dialog is
                    // removed and a toast explains, posted so it runs after this prepare call
                    // returns.
                    if (handler != null)
                    {
                        handler.post(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                removeDialog(DIALOG_GETTING_INFO);
                                Toast.makeText(Audio56129.this, R.string.unable_to_get_track_info,
                                        Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                }

                break;
            }
        }
    }

    /**
     * Checks the repeat submenu entry that matches the current mode, so the radio state follows
     * changes made through the indicator button.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);

        if (repeatItem != null)
        {
            SubMenu submenu = repeatItem.getSubMenu();

            if (submenu != null)
            {
                Playlist.RepeatMode repeatMode = getRepeatMode();

                int checkedId = R.id.repeat_mode_off;

                switch (repeatMode)
                {
                    case OFF:
                    {
                        checkedId = R.id.repeat_mode_off;
                        break;
                    }
                    case ONE_TRACK:
                    {
                        checkedId = R.id.repeat_mode_single;
                        break;
                    }
                    case ALL_TRACKS:
                    {
                        checkedId = R.id.repeat_mode_all;
                        break;
                    }
                    default:
                    {
                        break;
                    }
                }

                MenuItem checkedItem = submenu.findItem(checkedId);

                if (checkedItem != null)
                {
                    checkedItem.setChecked(true);
                }
            }
        }

        boolean didPrepare = super.onPrepareOptionsMenu(menu);

        return didPrepare;
    }

    /**
     * For expandable playlists, reads the manager's saved status when the activity comes back.
     * EXPANDED runs another expansion and SAVED reloads with the one-day maximum age; any other
     * status leaves the list as it is.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        if (playlistExpandable)
        {
            AdHelper.reset();

            PlaylistStatus status = Audio56129_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED)
            {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    /**
     * The request code is the ringtone constant passed to requestPermissions. An empty result
     * array, which comes back when the request is interrupted, counts as denied. The pending
     * request is cleared in every case, including codes handed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] result)
    {
        boolean permissionGranted;

        switch (requestCode)
        {
            case RINGTONE_PERMISSION_REQUEST_ALARM_SOUND:
            {
                permissionGranted = (result.length > 0 && result[0] == PackageManager.PERMISSION_GRANTED);

                if (permissionGranted)
                {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }

                break;
            }
            case RINGTONE_PERMISSION_REQUEST_NOTIFICATION_SOUND:
            {
                permissionGranted = (result.length > 0 && result[0] == PackageManager.PERMISSION_GRANTED);

                if (permissionGranted)
                {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }

                break;
            }
            case RINGTONE_PERMISSION_REQUEST_RINGTONE:
            {
                permissionGranted = (result.length > 0 && result[0] == PackageManager.PERMISSION_GRANTED);

                if (permissionGranted)
                {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }

                break;
            }
            default:
            {
                super.onRequestPermissionsResult(requestCode, permissions, result);

                break;
            }
        }

        pendingRingtoneType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Called on a configuration change, before onDestroy, so setting the flag here keeps onDestroy
     * from stopping playback.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        this.retainingInstance = true;
        Object instance = super.onRetainCustomNonConfigurationInstance();

        return instance;
    }

    /**
     * Saves the details state. The dialog's scroll offset is read from the live view only while
     * the dialog is showing; otherwise no offset is saved and onCreate reads 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        if (trackInfoItem != null)
        {
            outState.putParcelable(GETTING_TRACK_INFO, trackInfoItem);
        }

        outState.putString(LAST_BAD_7_HTML, lastBadHtml);

        outState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);

        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);

            if (scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }

        outState.putString(TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);

        outState.putBoolean(SHOW_REFRESH_PROGRESS, startProgressWhenReady);
        outState.putBoolean(NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(PLAYLIST_EXPANDABLE, playlistExpandable);

        outState.putString(STATUS_TEXT, statusText);
    }

    /**
     * Looks up the seek bar again, because onStop cleared it. It binds to the playback service
     * once per start and registers the three local receivers. Each receiver is created only when
     * null, and onStop sets them back to null, so each start registers exactly one of each.
     */
    @Override
    public void onStart()
    {
        super.onStart();
        seekBar = (SeekBar) findViewById(R.id.seek_bar);

        playerType = PodcastPreferences.getPlayerType(this);

        // serviceBindRequested keeps a playTrack bind and this one from both running before the
        // connection arrives.
        if ((!serviceBound) && (!serviceBindRequested))
        {
            serviceBindRequested = true;

            Intent service = new Intent("com.mivorio.dev378700.app441919.soundboard.action.START", null, this,
                    SoundboardService.class);

            service.putExtra("com.mivorio.dev378700.app441919.extra.PLAYER_TYPE", 1);

            bindService(service, audioServiceConnection, BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev378700.app441919.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev378700.app441919.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev378700.app441919.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev378700.app441919.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev378700.app441919.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();

            if (audioServiceReceiver != null)
            {
                this.localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev378700.app441919.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev378700.app441919.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();

            if (setRingtoneReceiver != null)
            {
                this.localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev378700.app441919.Audio56129.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev378700.app441919.Audio56129.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev378700.app441919.Audio56129.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev378700.app441919.Audio56129.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev378700.app441919.Audio56129.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();

            if (playlistManagerReceiver != null)
            {
                this.localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding. It then
     * cancels the cache sync, unbinds, unregisters every receiver, drops the view references and
     * collapses the spinner, in the reverse of what onStart set up.
     */
    @Override
    public void onStop()
    {
        super.onStop();

        if (playlistExpandable &&
                (!Audio56129_PlaylistManager.isSavingOrExpanding(this)))
        {
            savePlaylist();
        }

        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound)
        {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }

        if (audioServiceReceiver != null)
        {
            this.localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null)
        {
            this.localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null)
        {
            this.localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        trackTitleView = null;
        seekBar = null;

        stopRefreshProgress();
    }

    /**
     * Clears the task state at once, on whatever thread the listener called from, then posts the
     * dialog changes to the main-thread handler. The details are written before showDialog, so
     * onPrepareDialog reads the new values.
     */
    private void postTrackInfo(final AudioItem item, final ShoutcastInfo info)
    {
        trackInfoTask = null;
        trackInfoItem = null;

        if (handler != null)
        {
            handler.post(new Runnable()
            {
                public void run()
                {
                    removeDialog(DIALOG_GETTING_INFO);

                    showTrackInfo(item, info);

                    trackInfoScrollY = 0;

                    showingTrackInfo = true;

                    showDialog(DIALOG_TRACK_INFO);

                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * A null URL counts as not new, so no lookup is started for it.
     */
    private boolean isNewHtml(String url)
    {
        boolean isNew = (url != null && (!url.equals(lastBadHtml)));

        return isNew;
    }

    /**
     * With real stream info, the title gets the server's song title after two line separators. An
     * online or offline line is followed by current/unique, peak and maximum listener counts and
     * the bitrate. For anything else, including the empty info value, compared by reference, only
     * the item title is used. Artist, album and year are always cleared.
     */
    private void showTrackInfo(AudioItem item, ShoutcastInfo info)
    {
        if (info != null && info != ShoutcastInfo.empty())
        {
            String separator = System
                    .getProperty("line.separator");

            if (info.getSongTitle().length() > 0)
            {
                trackInfoTitle = item.title + separator + separator + info.getSongTitle();
            }
            else
            {
                trackInfoTitle = item.title;
            }

            String shoutcastServerStatus = getString(info.status != 0
                    ? R.string.metadata_status_online
                    : R.string.metadata_status_offline);

            shoutcastServerStatus += separator
                    + getString(R.string.metadata_current_listeners,
                    info.currentListeners, info.uniqueListeners) + separator
                    + getString(R.string.metadata_peak_listeners,
                    info.peakListeners) + separator
                    + getString(R.string.metadata_max_listeners,
                    info.maxListeners) + separator
                    + getString(R.string.metadata_bitrate, info.bitrate);

            trackInfoShoutcast = shoutcastServerStatus;
        }
        else
        {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }

        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Maps a RingtoneManager type to its label for error toasts. Any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeLabel(int ringtoneType)
    {
        int stringId;

        switch (ringtoneType)
        {
            case RingtoneManager.TYPE_RINGTONE:
            {
                stringId = R.string.ringtone;
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION:
            {
                stringId = R.string.notification_sound;
                break;
            }
            case RingtoneManager.TYPE_ALARM:
            {
                stringId = R.string.alarm_sound;
                break;
            }
            default:
            {
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            }
        }

        String typeName = getString(stringId);

        return typeName;
    }

    /**
     * A missing TelephonyManager is treated as having telephony. Only a reported PHONE_TYPE_NONE
     * gives false.
     */
    private boolean hasTelephony()
    {
        TelephonyManager telMgr = (TelephonyManager) getSystemService(
                Context.TELEPHONY_SERVICE);

        boolean hasTelephony = (telMgr == null || telMgr.getPhoneType() != TelephonyManager
                .PHONE_TYPE_NONE);

        return hasTelephony;
    }

    private static boolean isExternalStorageMounted()
    {
        String state = Environment.getExternalStorageState();

        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * Checks, in order: external storage mounted, a playlist present, a valid row, not a live
     * stream, and telephony when a ringtone is wanted. Each failure shows a toast. When all pass,
     * it starts SetRingtoneService with the item, the playlist folder and the RingtoneManager
     * type.
     */
    private void setRingtone(int position, int ringtoneType)
    {
        boolean isMounted = isExternalStorageMounted();

        if (isMounted)
        {
            AudioItem info = null;

            if (playlist != null)
            {
                if (playlist.isValidIndex(position))
                {
                    info = playlist
                            .getItem(position);
                }
            }
            else
            {
                Toast.makeText(Audio56129.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                return;
            }

            if (info != null)
            {
                if (info.type.isLiveStream())
                {
                    Toast.makeText(Audio56129.this,
                            getString(R.string.unable_to_set_live_stream, getRingtoneTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
                    return;
                }
                else
                {
                    boolean telephony = hasTelephony();

                    if ((!telephony) && ringtoneType == RingtoneManager.TYPE_RINGTONE)
                    {
                        Toast.makeText(Audio56129.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        Intent intent = new Intent(Audio56129.this, SetRingtoneService.class);

                        intent.putExtra("com.mivorio.dev378700.app441919.SetRingtoneService.AUDIO_ITEM", info);
                        intent.putExtra("com.mivorio.dev378700.app441919.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev378700.app441919.SetRingtoneService.RINGTONE_TYPE", ringtoneType);

                        startService(intent);
                    }
                }
            }
            else
            {
                Toast.makeText(Audio56129.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            Toast.makeText(Audio56129.this,
                    getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Saves the pending type and row, then asks the user to allow writing system settings. OK
     * opens the system screen for this package with request code 50, and onActivityResult picks
     * the flow up when the user returns.
     */
    private void requestWriteSettings(final int ringtoneType, final int position)
    {
        pendingRingtoneType = ringtoneType;
        pendingTrackIndex = position;

        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                switch (which)
                {
                    case DialogInterface.BUTTON_POSITIVE:
                    {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev378700.app441919"));
                        startActivityForResult(intent, 50);
                        break;
                    }
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                    {
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                        break;
                    }
                }
            }
        };

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                pendingRingtoneType = -1;
                pendingTrackIndex = -1;
            }
        };

        showPermissionDialog(getString(R.string.write_settings_permission_request),
                listener, cancelListener);
    }

    /**
     * One listener serves both buttons and tells them apart by the which argument. Back or an
     * outside tap calls the separate cancel listener instead.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener,
                                      DialogInterface.OnCancelListener cancelListener)
    {
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create();

        dialog.show();
    }

    /**
     * Before Android M this permission was granted at install time, so only M and later ask
     * Settings.System.canWrite.
     */
    private boolean canWriteSettings()
    {
        boolean canWriteSettings;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            if (!Settings.System.canWrite(this))
            {
                canWriteSettings = false;
            }
            else
            {
                canWriteSettings = true;
            }
        }
        else
        {
            canWriteSettings = true;
        }

        return canWriteSettings;
    }

    /**
     * Stores the text in statusText before showing it, so it is saved even when the title view is
     * not found.
     */
    private void setTrackTitle(String title)
    {
        statusText = title;

        if (trackTitleView == null)
        {
            trackTitleView = ((TextView) findViewById(R.id.track_title));
        }

        if (trackTitleView != null)
        {
            trackTitleView.setText(title);
        }
    }

    /**
     * Negative positions, such as a row that is no longer bound, are ignored.
     */
    @Override
    public void onItemClick(int position)
    {
        if (position < 0)
        {
            return;
        }

        playTrack(position);
        getAnalyticsEventName();

        getActivityTitleForAnalytics();
    }

    /**
     * Adds one entry per enabled action, using group ids 1 to 4 and the row index as the item id,
     * so onContextItemSelected can get both back. The ringtone entry is offered only on devices
     * with telephony.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position)
    {
        if (playlist != null && playlist.isValidIndex(position))
        {
            AudioItem item = playlist.getItem(position);

            if (item != null)
            {
                menu.setHeaderTitle(item.title);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneMenuEnabled && hasTelephony())
            {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationMenuEnabled)
            {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmMenuEnabled)
            {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareMenuEnabled)
            {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * -1 means no colour was found, so the last good swatch colour is kept.
     */
    @Override
    protected void onToolbarSwatchReady(int primaryColor, int darkColor)
    {
        if (primaryColor != -1)
        {
            toolbarSwatchColor = primaryColor;
        }
    }

    /**
     * Called when the user leaves the screen on purpose, for example with Home. Playback stops
     * then, unless the activity is being kept for a configuration change.
     */
    @Override
    protected void onUserLeaveHint()
    {
        if (audioService != null && !retainingInstance && audioService.isPlaying())
        {
            Intent intent = new Intent(audioService.getStopAction(),
                    null, this, audioService.getClass());

            startService(intent);
        }
    }

    /**
     * Background pass that brings the cache service's records into line with the files on disk and
     * with the playback service's current track. It returns whether anything changed, so
     * onPostExecute redraws the list only then. workActivity must be set before execute.
     */
    private class CacheSyncTask extends AsyncTask<Void, Void, Boolean>
    {
        Audio56129 workActivity;

        @Override
        protected Boolean doInBackground(Void... params)
        {
            boolean didUpdate = false;
            Playlist playlist = workActivity.playlist;

            if (playlist != null && workActivity.audioCacheService != null)
            {
                boolean mayFlag = CachePreferences
                        .isCacheEnabled();

                boolean mayQueue = CachePreferences
                        .isAutoDownloadEnabled();

                if (workActivity.audioService != null)
                {
                    // serviceInfo is the empty item when the service is playing another playlist,
                    // so no row of this list matches it.
                    boolean lookForService = workActivity.playlist.isSamePlaylist(workActivity.audioService.getPlaylist());

                    AudioItem serviceInfo = (lookForService
                            ? workActivity.audioService.getCurrentItem()
                            : AudioItem.empty());

                    int trackCount = workActivity.playlist.size();

                    for (int i = 0; i < trackCount && !isCancelled(); i++)
                    {
                        AudioItem item = workActivity.playlist.getItem(i);

                        if (item != null)
                        {
                            String uri = item.uri;
                            boolean thisIsServiceItem = item.matches(serviceInfo);

                            if (workActivity.audioCacheService.hasItem(uri))
                            {
                                CacheItem cacheItem = workActivity.audioCacheService.getItem(uri);

                                // A row flagged as cached whose file is gone, or while caching is
                                // turned off, loses its flag.
                                if (cacheItem.cached)
                                {
                                    boolean hasFile = (mayFlag && workActivity.hasCachedFile(cacheItem.fileName));

                                    if (!hasFile)
                                    {
                                        workActivity.audioCacheService.setItemFlag(uri, false);
                                        didUpdate = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    boolean hasFile = (mayFlag && workActivity.hasCachedFile(cacheItem.fileName));

                                    if (hasFile)
                                    {
                                        workActivity.audioCacheService.setItemFlag(uri, true);
                                    }
                                    else
                                    {
                                        workActivity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }

                                    didUpdate = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;

                                // Queued rows are queued again when auto-download is on, skipping
                                // live streams and items that cannot be downloaded.
                                if (mayQueue && state == CacheItem.CacheState.QUEUED)
                                {
                                    if (item.isDownloadable()  && (!item.type.isLiveStream()))
                                    {
                                        workActivity.audioCacheService.queueDownload(item.uri);
                                    }
                                }
                                else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                {
                                    if ((!lookForService) || (!thisIsServiceItem))
                                    {
                                        workActivity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                        didUpdate = true;
                                    }
                                }
                            }
                            // The service's own item takes its state from the service: STREAMING
                            // or PLAYING while playing, PAUSED while paused. A stopped service
                            // leaves the record unchanged.
                            if (lookForService && thisIsServiceItem)
                            {
                                CacheItem.CacheState status;

                                if (workActivity.audioService.isPlaying())
                                {
                                    status = (workActivity.audioService.isStreaming()
                                            ? CacheItem.CacheState.STREAMING
                                            : CacheItem.CacheState.PLAYING);
                                }
                                else
                                {
                                    if (!workActivity.audioService.isPaused())
                                    {
                                        continue;
                                    }

                                    status = CacheItem.CacheState.PAUSED;
                                }

                                workActivity.audioCacheService.setItemStatus(uri, status);
                                didUpdate = true;
                            }
                        }
                    }
                }
                else
                {
                    // With no playback service, only the cached-file flags are reconciled.
                    int trackCount = workActivity.playlist.size();

                    for (int i = 0; i < trackCount && !isCancelled(); i++)
                    {
                        AudioItem item = workActivity.playlist.getItem(i);

                        if (item != null)
                        {
                            String uri = item.uri;

                            if (workActivity.audioCacheService.hasItem(uri))
                            {
                                CacheItem cacheItem = workActivity.audioCacheService.getItem(uri);

                                if (cacheItem.cached)
                                {
                                    boolean hasFile = (mayFlag && workActivity.hasCachedFile(cacheItem.fileName));

                                    if (hasFile)
                                    {
                                        continue;
                                    }

                                    workActivity.audioCacheService.setItemFlag(uri, false);
                                }
                                else
                                {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                                    {
                                        continue;
                                    }

                                    boolean hasFile = (mayFlag && workActivity.hasCachedFile(cacheItem.fileName));

                                    if (hasFile)
                                    {
                                        workActivity.audioCacheService.setItemFlag(uri, true);
                                    }
                                    else
                                    {
                                        workActivity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }

                                didUpdate = true;
                            }
                        }
                    }
                }
            }
            else if (workActivity.playlist != null)
            {
                AudioCacheService cacheService = workActivity.audioCacheService;
            }

            return didUpdate;
        }

        @Override
        protected void onCancelled()
        {
        }

        /**
         * Redraws only when the pass changed something and was not cancelled, which onStop does by
         * calling cancel.
         */
        @Override
        protected void onPostExecute(Boolean result)
        {
            boolean needUpdate = result.booleanValue();

            if ((!isCancelled()) && needUpdate && workActivity.recyclerView != null)
            {
                RecyclerView.Adapter adapter = workActivity.recyclerView.getAdapter();

                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Expands the refresh item's action view when the menu exists. Otherwise it records the wish
     * for onCreateOptionsMenu to replay.
     */
    private void startRefreshProgress()
    {
        if (refreshMenuItem != null)
        {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        }
        else
        {
            startProgressWhenReady = true;
        }
    }

    /**
     * Also clears the deferred wish, so a later menu creation does not start a spinner that was
     * already stopped.
     */
    private void stopRefreshProgress()
    {
        if (refreshMenuItem != null)
        {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        startProgressWhenReady = false;
    }
    
    /**
     * Registers the current playlist with the manager, then sends SAVE naming the JSON file, so
     * the manager saves the object it was given.
     */
    private void savePlaylist()
    {
        Intent service = new Intent(
                "com.mivorio.dev378700.app441919.Audio56129.PlaylistManager.action.SAVE", null, this,
                Audio56129_PlaylistManager.class);

        service.putExtra("com.mivorio.dev378700.app441919.PlaylistManager.extra.FILENAME", "Audio56129_playlist.json");
        Audio56129_PlaylistManager.setCurrentPlaylist(playlist);

        startService(service);
    }

    /**
     * Supplies the layout that holds the list, seek bar, title, time and ad views looked up
     * elsewhere in this class.
     */
    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }
}
