/*
 * Shows a soundboard playlist in a RecyclerView and plays its tracks through a bound audio
 * service. A long press on a row can set the track as ringtone, notification or alarm sound, share
 * it, show its track info or drive the cache service. The playlist is either built directly from
 * resource arrays in onCreate or, when expandable, loaded or expanded by the playlist manager
 * service, whose local broadcasts replace the playlist field and refresh the adapter. onStart
 * binds the audio service and registers three local receivers, and onStop undoes both. When the
 * binding connects, the service gets this playlist or its matching copy is adopted, and any
 * pending auto-play runs. Ringtone actions keep their request in ringtoneType and itemIndex across
 * the write-settings screen and the storage permission prompt.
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
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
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
 * Acts as the row-click and context-menu listener of PlaylistAdapter and as the click listener for
 * the transport buttons and mode indicators; updateAdapter passes this activity to the adapter for
 * all three roles.
 */
public class Audio56123 extends MivorioActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    protected RecyclerView recyclerView;
    /**
     * Kept so saveScrollPosition and restoreScrollPosition can read and set the first visible row.
     */
    protected LinearLayoutManager layoutManager;

    /**
     * Id given to every playlist built here, both in onCreate and in expandPlaylist.
     */
    private static final String PLAYLIST_ID = "Audio56123/playlist_1";
    /**
     * File name sent to the playlist manager with every LOAD, SAVE and EXPAND request, so all
     * three work on the same stored playlist.
     */
    private static final String PLAYLIST_FILENAME = "Audio56123_playlist.json";
    /**
     * Cache file that cacheConnection selects on the cache service as soon as it connects.
     */
    private static final String CACHE_FILENAME = "audio_cache.dat";
    /**
     * Managed dialog ids for showDialog; onCreateDialog and onPrepareDialog switch on them.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;
    /**
     * Request code of the system write-settings screen; onActivityResult matches it to resume a
     * pending ringtone action.
     */
    private static final int WRITE_SETTINGS_REQUEST_CODE = 50;

    private AudioService audioService;
    private AudioCacheService cacheService;

    /**
     * Refresh menu item, or null until onCreateOptionsMenu runs or when the refresh entry was
     * removed from the menu.
     */
    private MenuItem refreshItem;
    /**
     * True when the refresh spinner should start but the menu item does not exist yet;
     * onCreateOptionsMenu starts it later and the flag is saved across recreation.
     */
    private boolean refreshActive;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh entry; it is set when the playlist is
     * expandable.
     */
    private boolean needsRefresh;

    /**
     * Expandable playlists are saved on stop and reloaded or re-expanded on restart; fixed
     * playlists skip both.
     */
    private boolean playlistExpandable;

    /**
     * True only for a fresh launch that did not come from a notification; the first successful
     * auto-play clears it, so it fires at most once.
     */
    private boolean autoPlay;
    private Playlist playlist;

    private Toast toast = null;
    private SeekBar seekBar;
    private TextView currentTimeView;
    /**
     * Position of the track a pending ringtone action applies to, or -1 when none is pending.
     */
    private int itemIndex = -1;
    /**
     * Pending ringtone action, or -1. Values 1, 2 and 3 are the context-menu group ids for
     * ringtone, notification and alarm, and they are reused as permission request codes.
     */
    private int ringtoneType = -1;
    private int toolbarColor;
    private static boolean initialized = true;
    /**
     * Shared by all instances; isParentReachable asks it whether the parent activity can be
     * reached.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    private PlayerType playerType = PlayerType.STREAM;

    private int sentinelW = -536870913; // 0xDFFFFFFF
    private int sentinelX = -536870913; // 0xDFFFFFFF
    /**
     * serviceBound is set by onServiceConnected and cleared by onServiceDisconnected or onStop;
     * together with serviceBinding it keeps onStart and playTrack from binding twice.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private boolean cacheBound;
    private boolean allowRingtone = true;
    private boolean allowNotification = true;
    private boolean allowAlarm = true;
    private boolean allowShare = true;
    private boolean showShareAction = true;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause, so onDestroy and
     * onUserLeaveHint skip stopping playback while the activity is recreated for a configuration
     * change.
     */
    private boolean configChanging;
    /**
     * Value reported by the last stream-info lookup that failed as bad HTML or unreachable;
     * isNewError compares a stream uri against it, so a repeat lookup of that uri is skipped, and
     * it is kept across recreation.
     */
    volatile String lastErrorHtml;
    private boolean blinkVisible = false;
    /**
     * In-process broadcast manager; all three receivers are registered and unregistered through
     * it.
     */
    private LocalBroadcastManager broadcastManager;
    private CacheSyncTask cacheSyncTask;
    private PlaylistLoadTask playlistLoadTask;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Created on the thread that builds the activity; task callbacks post through it so dialogs
     * are shown and removed on that thread.
     */
    private final android.os.Handler handler = new android.os.Handler();
    /**
     * Running track-info lookup, or null. Cancelling the progress dialog or destroying the
     * activity cancels it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Track whose info is being fetched; it is saved as a Parcelable, so a lookup in progress is
     * retried after recreation.
     */
    AudioItem pendingItem;
    boolean showingTrackInfo;
    /**
     * Texts shown by the track-info dialog; onPrepareDialog hides each section whose text is null
     * or empty.
     */
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    View trackInfoView;
    /**
     * Vertical scroll of the track-info description, saved on recreation and reapplied after
     * layout in onPrepareDialog.
     */
    int scrollY;
    /**
     * Display rotation at creation; onPause stops playback only when the rotation still matches
     * it.
     */
    private int initialRotation = -1;
    /**
     * Track index taken from the launching intent's "AutoPlayTrack" extra, or -1 when no track
     * should start on open.
     */
    private int autoPlayTrack = -1;

    /**
     * Receives the audio service binding started in onStart or playTrack and reconciles its
     * playlist with the one shown here.
     */
    private android.content.ServiceConnection serviceConnection = new android.content.ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            ServiceBinder b = (ServiceBinder) binder;
            // The binder is expected to be a ServiceBinder; the service its reference yields is
            // used as the AudioService for all later calls.
            audioService = (AudioService) b.serviceReference.get();
            serviceBound = true;
            // While an expandable playlist is still loading, playlist is null and nothing is
            // handed over here; the manager receiver does it later through updateAdapter.
            if (playlist != null && audioService != null) {
                Playlist currentPlaylist = audioService.getPlaylist();
                if (currentPlaylist == null || currentPlaylist.size() == 0) {
                    // service has no tracks yet, hand it our playlist
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 1;
                    audioService.setAutoPlay(false);
                } else {
                    // service already holds this playlist, use its copy
                    if (playlist.isSamePlaylist(currentPlaylist)) {
                        // Adopting the service's instance keeps the highlighted row and current
                        // index in step with what the service actually plays.
                        playlist = currentPlaylist;
                        audioService.playerType = 1;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(currentPlaylist);
                        }
                    }
                }
                if (autoPlayTrack >= 0) {
                    boolean isServicePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    // Parsed as isStopped() || (isPaused() && !isServicePlaylist). For example,
                    // the service paused on this same playlist does not restart, while one paused
                    // on another playlist is taken over.
                    if (audioService.isStopped() || audioService.isPaused() && !isServicePlaylist) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlay = false;
                } else if (autoPlay) {
                    playTrack(0);
                    autoPlay = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * Connection to the audio cache service; while it is connected, the context-menu download
     * actions and CacheSyncTask call the service directly instead of sending intents.
     */
    private android.content.ServiceConnection cacheConnection = new android.content.ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            ServiceBinder b = (ServiceBinder) binder;
            cacheService = (AudioCacheService) b.serviceReference.get();
            cacheBound = true;
            cacheService.selectFile(CACHE_FILENAME);
            // Called after selectFile, so the shared cache file is already selected when the
            // per-activity file name is passed on.
            cacheService.mergeAndDelete("Audio56123_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // Losing the cache service also drops the load-task reference.
            playlistLoadTask = null;
        }
    };

    /**
     * Each run flips the current-time label between visible and invisible, so repeated scheduling
     * makes it blink.
     */
    private BlinkHelper blinker = new BlinkHelper(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Polls the service position once per second, updating the seek bar and time label; it only
     * reschedules itself while the service reports playing, so pausing or stopping ends the loop.
     */
    private Runnable progressTick = new Runnable() {
        @Override
        public void run() {
            if (audioService != null && seekBar != null) {
                int currentTime = audioService.getPosition();
                // The service returns -1 when no position is known, and the label then shows
                // "0:00" instead of a formatted time.
                if (currentTime != -1) {
                    seekBar.setProgress(currentTime);
                    setCurrentTimeText(Audio56123.this, TimeFormatter.format(currentTime));
                } else {
                    seekBar.setProgress(currentTime);
                    setCurrentTimeText(Audio56123.this, "0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressTick, 1000);
                }
            }
        }
    };

    /**
     * Builds the share text for one item: the title, then in brackets whichever of album, artist
     * and year are non-empty, comma-separated, then the uri for URL items. For example title
     * "Bell", artist "Ann", year "1999" gives "Bell (Ann, 1999)". The result is always wrapped in
     * the listening_to string, even when empty.
     */
    private String describeItem(AudioItem item) {
        String result = "";

        if (item != null) {
            String src = item.title;
            if (src != null && src.length() > 0) {
                String label = src;

                String alb = item.album;
                String art = item.artist;
                // The third bracketed field is the item's year, held in a variable named desc.
                String desc = item.year;
                boolean hasAlb = alb != null && alb.length() > 0;
                boolean hasArt = art != null && art.length() > 0;
                boolean hasDesc = desc != null && desc.length() > 0;

                // Brackets are added only when at least one of the three fields is present; each
                // chain starts at the first present field, so no leading comma appears.
                if (hasAlb || hasArt || hasDesc) {
                    label = label + " (";

                    if (hasAlb) {
                        label = label + alb;

                        if (hasArt) {
                            label = label + ", " + art;
                        }
                        if (hasDesc) {
                            label = label + ", " + desc;
                        }
                    } else if (hasArt) {
                        label = label + art;
                        if (hasDesc) {
                            label = label + ", " + desc;
                        }
                    } else if (hasDesc) {
                        label = label + desc;
                    }

                    label = label + ")";
                }

                // URL items also carry the address. A title is always present on this branch, so
                // the separating space is always added.
                boolean isStream = item.isUrl();
                if (isStream) {
                    if (label.length() > 0) {
                        label = label + " ";
                    }
                    label = label + item.uri;
                }

                result = label;
            } else {
                // Without a title only the uri is used, with no bracket part; with neither the
                // result stays empty before wrapping.
                if (item.uri != null && item.uri.length() > 0) {
                    result = item.uri;
                }
            }
        }

        result = getString(R.string.listening_to, result);

        return result;
    }

    /**
     * Starts or completes a ringtone action. Without storage permission it either explains first
     * or asks directly, using the type as request code so onRequestPermissionsResult can finish
     * it. With permission it maps type 1, 2 or 3 to the RingtoneManager constant, runs setRingtone
     * and clears the pending state.
     */
    private void requestSetRingtone(int type, int index) {
        // Stored first, because the permission paths finish later in another callback that reads
        // these fields.
        ringtoneType = type;
        itemIndex = index;

        // check permission, if necessary ask for it
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // explain to user why you want it
                showAlert(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            // showAlert gives both buttons this listener, so which tells OK from
                            // Cancel; Cancel and any other value drop the pending action.
                            case android.app.AlertDialog.BUTTON_POSITIVE:
                                // User wants to allow it, show system permission request
                                ActivityCompat.requestPermissions(Audio56123.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, ringtoneType);
                                break;
                            case android.app.AlertDialog.BUTTON_NEGATIVE:
                            default:
                                ringtoneType = -1;
                                itemIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    // Back or a touch outside the dialog also drops the pending action.
                    public void onCancel(DialogInterface dialog) {
                        ringtoneType = -1;
                        itemIndex = -1;
                    }
                });
            } else {
                // ask for it
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        } else {
            // we have permission, do the thing
            switch (type) {
                case 1:
                    setRingtone(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtone(index, RingtoneManager.TYPE_ALARM);
                    break;
            }
            // Any type other than 1 to 3 does nothing here but still clears the pending action.
            ringtoneType = -1;
            itemIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the stored playlist file, accepting it only up to
     * the given age. The outcome arrives as PLAYLIST_LOADED, which installs the list, or
     * PLAYLIST_NOT_LOADED, which falls back to expandPlaylist.
     */
    private void loadPlaylistFile(long acceptableAgeMillis) {
        Intent load = new Intent(
                "com.mivorio.dev378700.app441919.Audio56123.PlaylistManager.action.LOAD",
                null,
                this,
                Audio56123_PlaylistManager.class);
        load.putExtra("com.mivorio.dev378700.app441919.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        load.putExtra("com.mivorio.dev378700.app441919.PlaylistManager.extra.MAX_AGE_MILLISECS", acceptableAgeMillis);
        startService(load);
    }

    /**
     * Fills the track-info fields for a live stream. Station info other than ShoutcastInfo.empty()
     * (compared by reference) adds the song title below the track title, separated by a blank
     * line, e.g. "Radio One", blank line, "Some Song", and builds five status lines. Otherwise
     * only the title is kept. Artist, album and year are always cleared for streams.
     */
    private static void applyTrackInfo(Audio56123 audio, AudioItem item, ShoutcastInfo info) {
        if (info != null && info != ShoutcastInfo.empty()) {
            String newLine = System.getProperty("line.separator");
            if (info.getSongTitle().length() > 0) {
                audio.trackInfoTitle = item.title + newLine + newLine + info.getSongTitle();
            } else {
                audio.trackInfoTitle = item.title;
            }
            // A non-zero status is reported as online, zero as offline.
            audio.trackInfoShoutcast = audio.getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newLine +
                    audio.getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + newLine +
                    audio.getString(R.string.metadata_peak_listeners, info.peakListeners) + newLine +
                    audio.getString(R.string.metadata_max_listeners, info.maxListeners) + newLine +
                    audio.getString(R.string.metadata_bitrate, info.bitrate);
        } else {
            audio.trackInfoTitle = item.title;
            audio.trackInfoShoutcast = "";
        }
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoDescription = item.description;
    }

    /**
     * Called from the stream-info listener; clears the task state at once, then posts the dialog
     * swap to the handler so the progress dialog is removed and the info dialog shown on the
     * handler's thread.
     */
    private void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        trackInfoTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    applyTrackInfo(Audio56123.this, item, info);
                    scrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewError(item.uri);
                }
            });
        }
    }

    /**
     * Applies a repeat mode to the service and the playlist and stores its name under REPEAT_MODE,
     * which getRepeatMode reads first. A non-empty description is shown in one reused Toast, so
     * quick repeated taps replace the text instead of queuing toasts; menu callers pass null and
     * show none.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String description) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        android.content.SharedPreferences prefs = getSharedPreferences("com.mivorio.dev378700.app441919.SoundBoardActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            android.content.SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // Stored by enum name; readSavedRepeatMode turns it back with valueOf.
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (description != null && description.length() > 0) {
            if (description != null && description.length() > 0) {
                if (toast == null) {
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }
                if (toast != null) {
                    toast.setText(description);
                    toast.show();
                }
            }
        }
    }

    /**
     * Shows a two-button alert in which OK and Cancel share one click listener; dismissing it by
     * back or an outside touch calls the cancel listener instead.
     */
    private void showAlert(String message, android.content.DialogInterface.OnClickListener listener, android.content.DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * True only when the cache service is connected, the name is non-empty and the path the
     * service maps it to exists on disk. It is static and takes the activity explicitly because
     * CacheSyncTask calls it from its background work.
     */
    private static boolean isFileReady(Audio56123 audio, String fileUri) {
        boolean result = false;

        if (audio.cacheService != null && fileUri != null && fileUri.length() > 0) {
            File file = new File(audio.cacheService.getFilePath(fileUri));
            if (file.exists()) {
                result = true;
            }
        }

        return result;
    }

    /**
     * True for any non-null value that differs from the last recorded lookup error, so null never
     * counts as new.
     */
    private boolean isNewError(String html) {
        return html != null && !html.equals(lastErrorHtml);
    }

    /**
     * Used when the app may not change system settings. On OK it opens the system write-settings
     * screen for this package; onActivityResult then rechecks canWriteSettings and resumes
     * requestSetRingtone with the stored type and index.
     */
    private void requestWriteSettings(int type, int index) {
        ringtoneType = type;
        itemIndex = index;
        // explain to user why we want it
        showAlert(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case android.app.AlertDialog.BUTTON_POSITIVE:
                        // User wants to allow it, show system settings screen
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev378700.app441919"));
                        startActivityForResult(intent, WRITE_SETTINGS_REQUEST_CODE);
                        break;
                    case android.app.AlertDialog.BUTTON_NEGATIVE:
                    default:
                        ringtoneType = -1;
                        itemIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                ringtoneType = -1;
                itemIndex = -1;
            }
        });
    }

    /**
     * Syncs a freshly loaded playlist with the service before handing it over. If the service list
     * differs from the shown list but is the same playlist, the selection is carried over: the
     * service index is kept when it still points at the service's current item, otherwise that
     * item is looked up by item, then by uri. A service playing a different playlist is left
     * untouched.
     */
    private static void updatePlaylistFrom(Audio56123 audio, Playlist playlist) {
        if (audio.audioService != null && playlist != null) {
            // get service's play list and sync its current index and history
            Playlist serviceList = audio.audioService.getPlaylist();
            if (serviceList != null) {
                Playlist.ensureInitialized();
                if (!serviceList.matches(audio.playlist)) {
                    if (serviceList.isSamePlaylist(playlist)) {
                        int selected = serviceList.getCurrentIndex();
                        // Example: the service index is 3 but item 3 is no longer the service's
                        // current item, so the current item is searched in the loaded list; if
                        // found at 5, that index is applied below.
                        if (selected == -1 || !AudioItem.areSame(serviceList.getItem(selected), audio.audioService.getCurrentItem())) {
                            // find the service's current track in this playlist, first by item, then by uri
                            AudioItem foundItem = audio.audioService.getCurrentItem();
                            if (foundItem != null) {
                                selected = playlist.indexOf(foundItem);
                                if (selected == -1) {
                                    selected = playlist.indexOfUri(foundItem.uri);
                                }
                            } else {
                                selected = -1;
                            }
                        }
                        // An index that was not found (-1) or is out of range leaves the loaded
                        // list's own current index in place.
                        if (playlist.isValidIndex(selected)) {
                            playlist.setCurrentIndex(selected);
                        }
                    } else {
                        // this playlist is not the one the service plays
                        return;
                    }
                }
                // Copies the service's playback state so the rows show the right playing or paused
                // indicator.
                playlist.playbackState = audio.audioService.getPlaybackState();
            }
            // Reached also when the service has no list yet, so an empty service always receives
            // this playlist.
            audio.audioService.setPlaylist(playlist);
            audio.audioService.playerType = 1;
        }
    }

    /**
     * Shows a status line and keeps the text, which onSaveInstanceState stores; the view is looked
     * up lazily because playTrack and onStop clear the cached reference.
     */
    private void setStatusText(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    private TextView trackTitleView;
    private String statusText;

    /**
     * Makes position current and, when the adapter has an item there and the service is known,
     * queues the whole playlist on the service and sends its play action with the track index.
     * Without an adapter or service, only the playlist's current index changes.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        // queue playlist to service
        AudioItem item = null;
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
            // The item comes from the adapter, so a position outside the adapter's list yields
            // nothing to play.
            item = (AudioItem) ((PlaylistAdapter) adapter).getItem(position);
        }
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 1;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, Audio56123.this, audioService.getClass());
            intent.putExtra("com.mivorio.dev378700.app441919.extra.TRACK_INDEX", position);
            startService(intent);
            trackTitleView = null;

            // If the service is not bound yet, the play intent doubles as the bind intent.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, serviceConnection, BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Checks, in order, external storage, a playlist, a valid index, a non-live-stream track and,
     * for ringtones only, a phone-capable device; each failure shows its own toast. Otherwise
     * SetRingtoneService receives the item, the playlist folder and the RingtoneManager type, and
     * reports back by broadcast to SetRingtoneReceiver.
     */
    private void setRingtone(int index, int type) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, ringtoneTypeName(type)), Toast.LENGTH_LONG).show();
                    } else if (!isPhoneCapable() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev378700.app441919.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev378700.app441919.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev378700.app441919.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps the three RingtoneManager types to display names; TYPE_ALL and every other value throw
     * IllegalArgumentException, so callers must pass only ringtone, notification or alarm.
     */
    private String ringtoneTypeName(int type) {
        switch (type) {
            case RingtoneManager.TYPE_ALL:
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
        }
    }

    /**
     * Yields "soundboard_event".
     */
    private static String eventName() {
        return "Soundboard".toLowerCase() + "_event";
    }

    /**
     * Rebuilds the playlist from resource arrays in the manager service. An empty playlist
     * carrying id, modes and owner class is stored as the manager's current list before the
     * service starts, and the intent carries the resource ids of files, titles, descriptions and
     * types. The manager saves after expanding; PLAYLIST_EXPANDED or an ERROR_EXPANDING status
     * later stops the spinner started here.
     */
    private void expandPlaylist() {
        Intent expand = new Intent(
                "com.mivorio.dev378700.app441919.Audio56123.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Audio56123_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = PLAYLIST_ID;
        expander.origin = Playlist.Origin.MANUAL;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        // use class name as play list user property
        expander.ownerClass = getClass().getName();
        Playlist.PlaylistExpander litePlaylistExpander = expander;
        Audio56123_PlaylistManager.setCurrentPlaylist(litePlaylistExpander.build());
        expand.putExtra("com.mivorio.dev378700.app441919.PlaylistManager.extra.FILES_RES_ID", R.array.Audio56123_track_files);
        expand.putExtra("com.mivorio.dev378700.app441919.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio56123_track_titles);
        expand.putExtra("com.mivorio.dev378700.app441919.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio56123_track_descriptions);
        expand.putExtra("com.mivorio.dev378700.app441919.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio56123_track_types);
        expand.putExtra("com.mivorio.dev378700.app441919.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        expand.putExtra("com.mivorio.dev378700.app441919.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expand);
        startRefreshProgress();
    }

    /**
     * Shows the current playlist, creating the adapter on first use and swapping its list
     * afterwards, then restores the saved scroll position. With the service known, it starts a
     * pending auto-play track under the same stopped-or-paused rule as onServiceConnected, or
     * track 0 for a fresh launch. Without the service the flags stay set for onServiceConnected.
     */
    private void updateAdapter() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio56123));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreScrollPosition();
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isServicePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !isServicePlaylist) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                // No auto-play pending: autoPlay is already false, so returning early changes
                // nothing.
                if (!autoPlay) {
                    return;
                }
                boolean isServicePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !isServicePlaylist) {
                    playTrack(0);
                }
            }
            // Cleared even when the service was busy and nothing played, so auto-play is tried at
            // most once.
            autoPlay = false;
        }
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int viewId = view.getId();
            // Play resumes at the playlist's current index, or 0 without a playlist, after first
            // handing the service this playlist.
            if (viewId == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 1;

                    Intent intent = new Intent(audioService.getPlayAction(), null, Audio56123.this, audioService.getClass());
                    int position = 0;
                    if (playlist != null) {
                        position = playlist.getCurrentIndex();
                    }
                    intent.putExtra("com.mivorio.dev378700.app441919.extra.TRACK_INDEX", position);
                    intent.putExtra("com.mivorio.dev378700.app441919.extra.PLAYER_TYPE", 1);
                    startService(intent);
                    eventName();
                    getActivityTitleForAnalytics();
                }
            } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, Audio56123.this, audioService.getClass());
                    startService(intent);
                }
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, Audio56123.this, audioService.getClass());
                    startService(intent);
                }
            } else if (viewId == R.id.prev) {
                // When the service plays this list, it moves the track itself; otherwise only the
                // local selection moves and the rows are redrawn, without starting playback.
                if (isCurrentPlaylistActive()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, Audio56123.this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (viewId == R.id.next) {
                if (isCurrentPlaylistActive()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, Audio56123.this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.next(Playlist.Advance.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (viewId == R.id.indicator_shuffle) {
                // the chosen shuffle mode is not applied
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    Playlist.ShuffleMode mode = Playlist.ShuffleMode.SHUFFLE;
                    String text = getString(R.string.audio_shuffle_is_on);
                } else {
                    Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
                    String text = getString(R.string.audio_shuffle_is_off);
                }
            } else if (viewId == R.id.indicator_repeat) {
                // Each tap cycles OFF, ONE_TRACK, ALL_TRACKS, back to OFF, with a toast naming the
                // new mode.
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
                    case OFF: // repeat off to repeat "repeat one"
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK: // from repeat one to repeat all
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS: // from repeat all to no repeat
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Builds the long-press menu for a valid row. Group ids 1 to 4 select the action and the item
     * id carries the row position, matching what onContextItemSelected decodes.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int clickedPosition) {
        if (playlist != null && playlist.isValidIndex(clickedPosition)) {
            AudioItem item = playlist.getItem(clickedPosition);
            if (item != null) {
                menu.setHeaderTitle(item.title);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // hide Set as ringtone for devices without telephony
            if (allowRingtone && isPhoneCapable()) {
                // group id identifies the action, item id carries the list position
                menu.add(1, clickedPosition, 0, R.string.audio_context_menu_ringtone);
            }
            if (allowNotification) {
                menu.add(2, clickedPosition, 0, R.string.audio_context_menu_notification_sound);
            }
            if (allowAlarm) {
                menu.add(3, clickedPosition, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (allowShare) {
                menu.add(4, clickedPosition, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);
        eventName();
        getActivityTitleForAnalytics();
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio56123_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Soundboard";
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
    protected boolean isParentReachable() {
        // The static checker decides, with the "material" key, whether up-navigation to the parent
        // is possible.
        return parentChecker.isReachable(this, "material");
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
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected void onToolbarSwatchReady(int barColor, int bodyColor) {
        // -1 means no colour was extracted, and the previous toolbar colour is kept.
        if (barColor != -1) {
            toolbarColor = barColor;
        }
    }

    /**
     * Sets up the list, restores saved dialog and refresh state, reads auto-play extras and
     * chooses how the playlist is obtained: built at once from resources when not expandable,
     * loaded from the saved file when expandable, or left to a manager operation already in
     * progress, whose broadcast delivers it later.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio56123_activity_title);
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeIndex == -1) {
            themeIndex = ThemeHelper.getAccentColor(this);
        }

        boolean loadFromAssets = false;

        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // A restored info dialog or pending lookup sets loadFromAssets, which makes the saved
            // playlist load with a maximum age of 0 instead of a day.
            loadFromAssets = showingTrackInfo;
            // The key string must match the one written in onSaveInstanceState.
            lastErrorHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                loadFromAssets = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            scrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setStatusText(statusText);
            }
            refreshActive = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needsRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        boolean launchedFromNotification = false;
        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            launchedFromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // Recreation and notification launches never auto-play the first track; the AutoPlayTrack
        // extra is still honoured.
        autoPlay = savedInstanceState == null && !launchedFromNotification;

        // When the manager is idle, this activity starts the work itself; when it is busy, its
        // pending broadcast will deliver the playlist.
        if (!Audio56123_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio56123_track_types,
                    R.array.Audio56123_track_files);
            if (playlistExpandable) {
                needsRefresh = true;
                // a day old playlist file is accepted unless track info is being restored
                loadPlaylistFile(!showingTrackInfo && !loadFromAssets ? 86400000L : 0L);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = PLAYLIST_ID;
                expander = expander.addTracks(this,
                        R.array.Audio56123_track_files,
                        R.array.Audio56123_track_titles,
                        R.array.Audio56123_track_descriptions,
                        R.array.Audio56123_track_types);
                expander.origin = Playlist.Origin.MANUAL;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                // use class name as play list user property
                expander.ownerClass = getClass().getName();
                // The fixed playlist exists synchronously, so the adapter can be filled at once
                // without waiting for a broadcast.
                playlist = expander.build();
                updateAdapter();
            }
        } else {
            if (savedInstanceState == null) {
                // On recreation these flags come from the saved state instead, so they are
                // recomputed only on a fresh start.
                needsRefresh = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio56123_track_types,
                        R.array.Audio56123_track_files);
            }
            // An expansion already running gets the spinner, which is deferred until the menu
            // exists if needed.
            if (Audio56123_PlaylistManager.isExpanding(this)) {
                startRefreshProgress();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is shown.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        android.view.Display display = wm.getDefaultDisplay();
        if (display != null) {
            // Recorded once per instance; a rotation recreates the activity and records the new
            // value.
            initialRotation = display.getRotation();
        }
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Managed dialogs are created once per id and reused until removeDialog. That is why the
     * progress dialog is always removed instead of dismissed: the next lookup gets a fresh dialog
     * and onPrepareDialog runs again to start it.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case DIALOG_TRACK_INFO: {
                trackInfoView = android.view.LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // OK and cancel both clear the flag, so onSaveInstanceState stops
                                // restoring the dialog.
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
            }
            case DIALOG_GETTING_TRACK_INFO: {
                ProgressDialog progress = new ProgressDialog(this);
                dialog = progress;
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog abandons the lookup, so a late result
                        // does not reopen the info dialog through the callback state.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingItem = null;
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
     * Runs on every showDialog. For the info dialog it fills each section and hides heading,
     * divider and text together when a value is empty. For the progress dialog it starts the
     * lookup for pendingItem, since showDialog(DIALOG_GETTING_TRACK_INFO) is the only trigger.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case DIALOG_TRACK_INFO: {
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                                trackInfoTitle :
                                getString(R.string.track_has_no_title));
                    }
                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artistText != null) {
                            artistText.setText(trackInfoArtist);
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
                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (albumText != null) {
                            albumText.setText(trackInfoAlbum);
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
                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (yearText != null) {
                            yearText.setText(trackInfoYear);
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
                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setText(trackInfoShoutcast);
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
                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Posted so the scroll is applied after the dialog's layout;
                                // scrolling earlier would be clamped against an unmeasured view.
                                scrollView.post(new Runnable() {
                                    public void run() {
                                        scrollView.scrollTo(0, scrollY);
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
                break;
            }
            case DIALOG_GETTING_TRACK_INFO: {
                if (pendingItem != null) {
                    final AudioItem item = pendingItem;
                    if (item.type.isLiveStream()) {
                        // A live stream is queried only when its uri differs from the last failed
                        // lookup; a repeat of a known failure goes straight to the dialog without
                        // station info.
                        if (isNewError(item.uri)) {
                            pendingItem = item;

                            StreamInfoTask.RemoteTrackInfoListener listener = new StreamInfoTask.RemoteTrackInfoListener() {
                                @Override
                                public void onInfo(ShoutcastInfo stationInfo) {
                                    // May be called off the main thread, so showTrackInfo posts
                                    // the dialog work to the handler.
                                    showTrackInfo(item, stationInfo);
                                }

                                @Override
                                public void onError(String html, int errorCode) {
                                    // remembered so the same address is not queried again
                                    if (errorCode == StreamInfoTask.ERROR_BAD_HTML || errorCode == StreamInfoTask.ERROR_UNREACHABLE) {
                                        lastErrorHtml = html;
                                    }
                                }
                            };

                            StreamInfoTask task = new StreamInfoTask(listener);
                            trackInfoTask = task;
                            task.execute(item.uri);
                        } else {
                            // known bad address, show dialog without station info
                            showTrackInfo(item, ShoutcastInfo.empty());
                        }
                    } else {
                        pendingItem = item;
                        // Fills the dialog from embedded tag data; a null info still opens the
                        // dialog with title and description only.
                        TrackInfoCallback callback = new TrackInfoCallback() {
                            /* Callback after getting track info */
                            @Override
                            public void onTrackInfo(TrackInfo info) {
                                removeDialog(DIALOG_GETTING_TRACK_INFO);
                                pendingItem = null;
                                trackInfoTitle = item.title;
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
                                trackInfoDescription = item.description;
                                scrollY = 0;
                                showingTrackInfo = true;
                                trackInfoTask = null;
                                showDialog(DIALOG_TRACK_INFO);
                            }
                        };
                        // Bundled assets are opened as file descriptors, while other items are
                        // fetched by uri in RemoteTrackInfoTask.
                        if (item.isAsset()) {
                            AssetTrackInfoTask task = new AssetTrackInfoTask(callback);
                            trackInfoTask = task;
                            try {
                                String fileToPlay = item.uri;
                                String pathToPlaylist = playlist != null ? playlist.folder : null;
                                // A playlist folder is prefixed to the asset path: folder "sounds"
                                // and uri "bell.mp3" open "sounds/bell.mp3".
                                if (pathToPlaylist != null && !"".equals(pathToPlaylist)) {
                                    fileToPlay = pathToPlaylist + "/" + fileToPlay;
                                }
                                task.execute(getAssets().openFd(fileToPlay));
                            } catch (IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                                            pendingItem = null;
                                            trackInfoTask = null;
                                            trackInfoTitle = item.title;
                                            trackInfoArtist = "";
                                            trackInfoAlbum = "";
                                            trackInfoYear = "";
                                            trackInfoShoutcast = "";
                                            trackInfoDescription = item.description;
                                            scrollY = 0;
                                            showingTrackInfo = true;
                                            showDialog(DIALOG_TRACK_INFO);
                                        }
                                    });
                                }
                            }
                        } else {
                            RemoteTrackInfoTask task = new RemoteTrackInfoTask(callback);
                            trackInfoTask = task;
                            task.execute(item.uri);
                        }
                    }
                } else {
                    // Without a pending item there is nothing to query, so the progress dialog is
                    // removed and a toast shown.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(DIALOG_GETTING_TRACK_INFO);
                                Toast.makeText(Audio56123.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                }
                break;
            }
        }
    }

    /**
     * Stops playback when the activity is really finishing, but not during a configuration change,
     * and cancels any running track-info lookup.
     */
    @Override
    public void onDestroy() {
        if (audioService != null && !configChanging && audioService.isPlaying()) {
            Intent intent = new Intent(audioService.getStopAction(), null, Audio56123.this, audioService.getClass());
            startService(intent);
        }
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Leaving by home or a similar user action stops playback unless a configuration change is in
     * progress.
     */
    @Override
    protected void onUserLeaveHint() {
        if (audioService != null && !configChanging && audioService.isPlaying()) {
            Intent intent = new Intent(audioService.getStopAction(), null, Audio56123.this, audioService.getClass());
            startService(intent);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Binds the soundboard service with player type 1 unless already bound or binding, and
     * registers the three receivers. Each receiver is created only when null, so a repeated
     * onStart without onStop does not register twice; onStop nulls them again.
     */
    @Override
    public void onStart() {
        super.onStart();
        seekBar = (SeekBar) findViewById(R.id.seek_bar);
        // Read on each start, so a player-type preference changed elsewhere takes effect on
        // return.
        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.mivorio.dev378700.app441919.soundboard.action.START", null, Audio56123.this, SoundboardService.class);
            intent.putExtra("com.mivorio.dev378700.app441919.extra.PLAYER_TYPE", 1);
            bindService(intent, serviceConnection, BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev378700.app441919.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev378700.app441919.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev378700.app441919.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev378700.app441919.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev378700.app441919.broadcast.ERROR");
            filter.addCategory(android.content.Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev378700.app441919.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev378700.app441919.SetRingtoneService.ERROR");
            filter.addCategory(android.content.Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev378700.app441919.Audio56123.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev378700.app441919.Audio56123.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev378700.app441919.Audio56123.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev378700.app441919.Audio56123.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev378700.app441919.Audio56123.PlaylistManager.broadcast.ERROR");
            filter.addCategory(android.content.Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Returning from the write-settings screen resumes the ringtone action only if permission is
     * now granted and both pending values are still set.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case WRITE_SETTINGS_REQUEST_CODE: {
                if (canWriteSettings()) {
                    // user has allowed us to edit settings, complete the interrupted action
                    if (ringtoneType != -1 && itemIndex != -1) {
                        requestSetRingtone(ringtoneType, itemIndex);
                    }
                } else {
                    // user denied permission, abort operation
                    ringtoneType = -1;
                    itemIndex = -1;
                }
                break;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Only codes 1 to 3 are handled here; any other code goes to the superclass. The pending
     * action is cleared in every case, granted or not.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {

        // request codes are the context menu group ids of the ringtone actions
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // permission was granted, complete interrupted action
                    setRingtone(itemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(itemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        ringtoneType = -1;
        itemIndex = -1;
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, cancels
     * cache syncing, unbinds the audio service and unregisters all receivers. The cached views are
     * dropped because onStart looks them up again.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable) {
            if (!Audio56123_PlaylistManager.isSavingOrExpanding(this)) {
                // Runs before the unbind, so the list given to the manager still reflects the
                // service state synced during this session.
                savePlaylistFile();
            }
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (serviceBound) {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        trackTitleView = null;
        seekBar = null;
        stopRefreshProgress();
    }

    /**
     * The stored preference wins because the menu shows that setting. readSavedRepeatMode returns
     * non-null whenever the preferences object exists, defaulting to OFF, so the playlist and
     * service fallbacks apply only without it.
     */
    private Playlist.RepeatMode getRepeatMode() {
        // give preference to our prefs, since we show our setting
        Playlist.RepeatMode mode = readSavedRepeatMode();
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
     * mode starts as SEQUENTIAL, so that is the value returned; new and loaded playlists receive
     * it.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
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
     * Reads the REPEAT_MODE name written by setRepeatMode, defaulting to OFF. valueOf throws
     * IllegalArgumentException if the stored name is not a RepeatMode constant.
     */
    private Playlist.RepeatMode readSavedRepeatMode() {
        Playlist.RepeatMode result = null;
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev378700.app441919.SoundBoardActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            String lastMode = Playlist.RepeatMode.OFF.name();
            result = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", lastMode));
        }
        return result;
    }

    int themeIndex = -1;

    /**
     * Static so receivers and the progress runnable can update the time label; the view is looked
     * up once and cached.
     */
    private static void setCurrentTimeText(Audio56123 audio, String text) {
        if (audio.currentTimeView == null) {
            audio.currentTimeView = (TextView) audio.findViewById(R.id.time_current);
        }
        if (audio.currentTimeView != null) {
            audio.currentTimeView.setText(text);
        }
    }

    /**
     * Stops playback when the activity pauses in the same rotation it was created in. Example:
     * created at rotation 0 and rotated to 1, the pause sees 1 and keeps playing for the recreated
     * instance, which records 1. Then it saves the scroll position and clears configChanging.
     */
    @Override
    public void onPause() {
        super.onPause();

        if (audioService != null && audioService.isPlaying()) {
            // stop playback unless the pause comes from a rotation change
            android.view.Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
            if (display != null) {
                int currentRotation = display.getRotation();
                if (initialRotation == currentRotation) {
                    Intent intent = new Intent(audioService.getStopAction(), null, Audio56123.this, audioService.getClass());
                    startService(intent);
                }
            }
        }

        saveScrollPosition();
        configChanging = false;
    }

    /**
     * Scrolls to the row index saved under "listIndex", or row 0 if none was saved.
     */
    private void restoreScrollPosition() {
        // find saved position and scroll it into view
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int savedIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(savedIndex);
            }
        }
    }

    /**
     * Stores the first fully visible row; when none is fully visible (NO_POSITION), 0 is stored.
     */
    private void saveScrollPosition() {
        if (layoutManager != null) {
            // remember current position in preferences
            int currentIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (currentIndex == RecyclerView.NO_POSITION) {
                currentIndex = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", currentIndex);
                    editor.commit();
                }
            }
        }
    }

    /**
     * True only when the service holds a playlist that isSamePlaylist considers this one;
     * receivers and prev/next use it to decide whether the service is playing this list.
     */
    private boolean isCurrentPlaylistActive() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Before Android M no runtime check exists, so writing settings is always allowed there.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M ||
                Settings.System.canWrite(this);
    }

    /**
     * A missing TelephonyManager counts as phone-capable; only an explicit PHONE_TYPE_NONE hides
     * and blocks ringtone setting.
     */
    private boolean isPhoneCapable() {
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Handles repeat choices (only with a playlist), stop, go-to-current, share and refresh. The
     * shuffle entries set no flag and fall through to the superclass, as does anything else not
     * handled.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // return false if default behavior is desired
        boolean handled = false;
        if (id == R.id.repeat_mode_off) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                handled = true;
            }
        } else if (id == R.id.repeat_mode_single) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                handled = true;
            }
        } else if (id == R.id.repeat_mode_all) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handled = true;
            }
        } else if (id == R.id.shuffle_mode_off) {
            // the chosen shuffle mode is not applied
            Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
        } else if (id == R.id.shuffle_mode_on) {
            Playlist.ShuffleMode mode = Playlist.ShuffleMode.SHUFFLE;
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, Audio56123.this, audioService.getClass());
                startService(intent);
            }
            handled = true;
        } else if (id == R.id.goto_current_track) {
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
        } else if (id == R.id.share) {
            String message = "";
            // With a current service track, the share text is the service's now-playing text,
            // unless it equals the no_track string, plus the uri for URL items; otherwise the
            // playlist's current item is described.
            if (audioService != null && audioService.hasCurrentTrack()) {
                String title = audioService.getNowPlayingText();
                if (title != null && title.length() > 0) {
                    if (!title.equals(getString(R.string.no_track))) {
                        message = getString(R.string.listening_to, title);
                    }
                }
                AudioItem currentItem = audioService.getCurrentItem();
                if (currentItem != null && currentItem.isUrl()) {
                    if (message.length() > 0) {
                        message += " ";
                    }
                    message += currentItem.uri;
                }
            } else {
                if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem current = playlist.getCurrentItem();
                    message = describeItem(current);
                }
            }
            // With nothing to describe, the app name is shared instead.
            if (message.length() == 0) {
                message = getString(R.string.listening_to, ThemeHelper.getAppName(this, themeIndex));
            }
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_TEXT, message);
            startActivity(shareIntent);
            handled = true;
        } else if (id == R.id.refresh) {
            // The scroll position is saved first because expansion replaces the list and
            // updateAdapter restores from the saved value.
            saveScrollPosition();
            expandPlaylist();
            eventName();
            getActivityTitleForAnalytics();
            handled = true;
        }
        if (handled) {
            handled = true;
        } else {
            // give superclass a chance to handle it
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    /**
     * Expands the refresh action view as a progress indicator; without the menu item, only the
     * flag is set and onCreateOptionsMenu starts it later.
     */
    private void startRefreshProgress() {
        // without the menu item yet, remember to start once the menu is created
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            refreshActive = false;
        } else {
            refreshActive = true;
        }
    }

    /**
     * Collapses the progress action view if present and clears the deferred flag in every case.
     */
    private void stopRefreshProgress() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        refreshActive = false;
    }

    /**
     * The current playlist is stored as the manager's current list before the SAVE request starts,
     * with the shared file name.
     */
    private void savePlaylistFile() {
        Intent save = new Intent("com.mivorio.dev378700.app441919.Audio56123.PlaylistManager.action.SAVE",
                null,
                this,
                Audio56123_PlaylistManager.class);
        save.putExtra("com.mivorio.dev378700.app441919.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Audio56123_PlaylistManager.setCurrentPlaylist(playlist);
        startService(save);
    }

    /**
     * For expandable playlists, repeats the manager's last operation: a re-expansion if the last
     * status was EXPANDED, or a reload accepting a file up to a day old if it was SAVED.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.reset();
            PlaylistStatus status = Audio56123_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylistFile(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedState) {
        super.onRestoreInstanceState(savedState);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Called only when the activity is recreated for a configuration change, before onDestroy,
        // which reads this flag.
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the info-dialog state, the pending lookup, the last error, refresh flags and status
     * text under the keys onCreate reads back; the scroll offset is taken from the live scroll
     * view when the dialog is showing.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastErrorHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                scrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", scrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", refreshActive);
        outState.putBoolean("NeedRefreshAction", needsRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Keeps the share action in the toolbar and keeps the refresh item only when the playlist can
     * be refreshed. A spinner requested before the menu existed is started now that refreshItem is
     * set.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.soundboard_list_options_menu, menu);

        if (showShareAction) {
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

        if (needsRefresh) {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshActive) {
                startRefreshProgress();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        // for defaults and custom items
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Checks the repeat submenu entry matching getRepeatMode each time the menu opens; any unknown
     * mode checks "off".
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatMenuItem != null) {
            SubMenu repeatMenu = repeatMenuItem.getSubMenu();
            if (repeatMenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                int id = R.id.repeat_mode_off;
                switch (mode) {
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    case OFF:
                    default:
                        id = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                }
                MenuItem mi = repeatMenu.findItem(id);
                if (mi != null) {
                    mi.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Decodes the long-press choice: group 1 to 3 sets a ringtone type, 4 shares, 6 shows track
     * info, 11 downloads then plays, 12 queues a download, 13 cancels it, 14 and 15 play, 16
     * pauses, 17 stops, 18 resets progress and 19 deletes the cached file. Unknown groups go to
     * the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {

        // the item id carries the list position, the group id the chosen action;
        // clicking on the header returns an item id of -1
        int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }

        int groupId = item.getGroupId();
        if (groupId == 6) {
            // track info
            if (playlist != null) {
                AudioItem current = playlist.getItem(position);
                if (current != null) {
                    pendingItem = current;
                    // Opening the progress dialog starts the lookup in onPrepareDialog.
                    showDialog(DIALOG_GETTING_TRACK_INFO);
                }
            }
            return true;
        }

        switch (groupId) {
            case 1:
                if (allowRingtone) {
                    // Write-settings access is checked first; the storage permission is handled
                    // afterwards inside requestSetRingtone.
                    if (canWriteSettings()) {
                        requestSetRingtone(1, position);
                    } else {
                        requestWriteSettings(1, position);
                    }
                }
                break;
            case 2:
                if (allowNotification) {
                    if (canWriteSettings()) {
                        requestSetRingtone(2, position);
                    } else {
                        requestWriteSettings(2, position);
                    }
                }
                break;
            case 3:
                if (allowAlarm) {
                    if (canWriteSettings()) {
                        requestSetRingtone(3, position);
                    } else {
                        requestWriteSettings(3, position);
                    }
                }
                break;
            case 4: {
                Intent share = null;
                if (allowShare) {
                    if (playlist != null) {
                        AudioItem current = playlist.getItem(position);
                        if (current != null) {
                            String message = describeItem(current);
                            if (message.length() == 0) {
                                message = getString(R.string.listening_to, ThemeHelper.getAppName(this, themeIndex));
                            }
                            share = new Intent(Intent.ACTION_SEND);
                            share.setType("text/plain");
                            share.putExtra(Intent.EXTRA_TEXT, message);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (share != null) {
                        startActivity(share);
                    }
                }
                break;
            }
            case 11: {
                // download, then play once cached
                if (playlist != null) {
                    AudioItem current = playlist.getItem(position);
                    if (current != null && current.isDownloadable() && !current.type.isLiveStream()) {
                        // Each PendingIntent gets its own request code. Since extras are not
                        // compared when matching PendingIntents, a fresh code keeps an earlier
                        // intent's track index and title from being reused.
                        int requestCode = IdGenerator.next();
                        Playlist list = playlist;
                        String title = current.title;
                        Intent play = new Intent("com.mivorio.dev378700.app441919.audio.action.PLAY",
                                null, this, AudioService.class);
                        play.putExtra("com.mivorio.dev378700.app441919.extra.TRACK_INDEX", position);
                        play.putExtra("com.mivorio.dev378700.app441919.extra.PLAYER_TYPE", 1);
                        if (list != null) {
                            play.putExtra("com.mivorio.dev378700.app441919.extra.PLAYLIST_ID", list.id);
                        }
                        play.putExtra("com.mivorio.dev378700.app441919.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio56123_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            play.putExtra("com.mivorio.dev378700.app441919.extra.TITLE", title);
                        }
                        // The cache service can fire the play intent later, so it carries a load
                        // intent for the playlist file along with the playlist id and manager
                        // prefix.
                        Intent load = Audio56123_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
                        play.putExtra("com.mivorio.dev378700.app441919.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), load, 0));
                        PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, play, 0);
                        if (autoplayIntent != null) {
                            // A bound cache service is called directly; otherwise the same request
                            // is sent as a DOWNLOAD intent with the auto-play extras.
                            if (cacheService != null) {
                                cacheService.startDownload(current.uri, false, true, autoplayIntent);
                            } else {
                                Intent download = new Intent(
                                        "com.mivorio.dev378700.app441919.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                download.putExtra("com.mivorio.dev378700.app441919.extra.FROM_URI", current.uri);
                                download.putExtra("com.mivorio.dev378700.app441919.extra.AUTOPLAY", true);
                                download.putExtra("com.mivorio.dev378700.app441919.extra.AUTOPLAY_INTENT", autoplayIntent);
                                startService(download);
                            }
                            eventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }
            case 12:
                if (playlist != null) {
                    AudioItem current = playlist.getItem(position);
                    if (current != null && current.isDownloadable() && !current.type.isLiveStream()) {
                        // Queues a download without auto-play, by intent when the cache service is
                        // not bound or directly when it is.
                        if (cacheService == null) {
                            Intent cache = new Intent(
                                    "com.mivorio.dev378700.app441919.AudioCache.action.DOWNLOAD",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            cache.putExtra("com.mivorio.dev378700.app441919.extra.FROM_URI", current.uri);
                            cache.putExtra("com.mivorio.dev378700.app441919.extra.AUTOPLAY", false);
                            startService(cache);
                        } else {
                            cacheService.queueDownload(current.uri);
                        }
                    }
                }
                break;
            case 13:
                // Cancelling needs the bound cache service; without it the choice does nothing.
                if (playlist != null && cacheService != null) {
                    AudioItem current = playlist.getItem(position);
                    if (current != null) {
                        cacheService.cancelDownload(current.uri);
                    }
                }
                break;
            case 14:
            case 15:
                playTrack(position);
                eventName();
                getActivityTitleForAnalytics();
                break;
            case 16:
                // Pause and stop act only when the chosen row is the current track of the list the
                // service plays.
                if (audioService != null && playlist != null &&
                        playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.playerType = 1;
                    audioService.setAutoPlay(false);
                    Intent pause = new Intent(audioService.getPauseAction(), null, Audio56123.this, audioService.getClass());
                    startService(pause);
                }
                break;
            case 17:
                if (audioService != null && playlist != null &&
                        playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.playerType = 1;
                    audioService.setAutoPlay(false);
                    Intent stop = new Intent(audioService.getStopAction(), null, Audio56123.this, audioService.getClass());
                    startService(stop);
                }
                break;
            case 18:
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    // Resets the playback position for the current service track and the stored
                    // progress for any row when the cache service is bound; rows are redrawn only
                    // if something changed.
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
            case 19:
                if (playlist != null) {
                    AudioItem current = playlist.getItem(position);
                    if (current != null) {
                        if (cacheService == null) {
                            Intent delete = new Intent(
                                    "com.mivorio.dev378700.app441919.AudioCache.action.DELETE",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            delete.putExtra("com.mivorio.dev378700.app441919.extra.FROM_URI", current.uri);
                            startService(delete);
                        } else {
                            cacheService.deleteCache(current.uri);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Reacts only while the service plays this playlist. State changes redraw the rows, position
     * updates move the seek bar and time label, and errors become the status line.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isCurrentPlaylistActive()) {
                // not our business
                return;
            }

            if ("com.mivorio.dev378700.app441919.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.mivorio.dev378700.app441919.extra.STATE");
                int playerType = intent.getIntExtra("com.mivorio.dev378700.app441919.extra.PLAYER_TYPE", 0);
                // update playing indicator
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev378700.app441919.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev378700.app441919.extra.SEEK_POSITION", 0);
                    // The maximum is refreshed from the service on each update, so a track change
                    // with a new duration rescales the bar.
                    seekBar.setMax(audioService.getDuration());
                    seekBar.setProgress(position);
                    // set current track time string
                    Audio56123.setCurrentTimeText(Audio56123.this, TimeFormatter.format(position));
                }
            } else if ("com.mivorio.dev378700.app441919.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev378700.app441919.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev378700.app441919.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.mivorio.dev378700.app441919.extra.ERROR_MESSAGE");
                if (message != null) {
                    setStatusText(message);
                }
            }
        }
    }

    /**
     * Brings the cache service's per-item records in line with the files on disk and the service's
     * play state in the background, returning whether any record changed. onPostExecute redraws
     * the rows only when something changed and the task was not cancelled.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        Audio56123 activity;

        @Override
        protected void onCancelled() {

        }

        @Override
        protected Boolean doInBackground(Void... ignored) {
            boolean changed = false;

            if (activity.playlist != null && activity.cacheService != null) {
                boolean cacheEnabled = CachePreferences.isCacheEnabled();
                boolean autoDownloadEnabled = CachePreferences.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean currentActive = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service plays another list, AudioItem.empty() is used as the
                    // comparison target for every row.
                    AudioItem currentItem = currentActive ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    for (int i = 0; i < count; ++i) {
                        // Checked once per item so cancellation from onStop ends the loop between
                        // items.
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String id = item.uri;
                            boolean currentTracked = item.matches(currentItem);
                            CacheItem tracked = null;
                            if (activity.cacheService.hasItem(id)) {
                                tracked = activity.cacheService.getItem(id);
                                // An item marked cached loses the mark when caching is disabled or
                                // its file is gone.
                                if (tracked.cached) {
                                    // drop the cached flag when the file can't be confirmed
                                    boolean inParentLayer = cacheEnabled && isFileReady(activity, tracked.fileName);
                                    if (!inParentLayer) {
                                        activity.cacheService.setItemFlag(id, false);
                                        changed = true;
                                    }
                                } else if (tracked.state == CacheItem.CacheState.DOWNLOADED) {
                                    // mark as cached if the file exists, otherwise reset the state
                                    boolean inParentLayer = cacheEnabled && isFileReady(activity, tracked.fileName);
                                    if (inParentLayer) {
                                        activity.cacheService.setItemFlag(id, true);
                                    } else {
                                        activity.cacheService.setItemStatus(id, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState s = tracked.state;
                                // With auto-download on, queued downloadable non-stream items are
                                // queued again on the cache service.
                                if (autoDownloadEnabled && s == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.cacheService.queueDownload(item.uri);
                                    }
                                } else if (s == CacheItem.CacheState.PLAYING || s == CacheItem.CacheState.STREAMING) {
                                    if (!currentActive || !currentTracked) {
                                        activity.cacheService.setItemStatus(id, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // The service's current item gets STREAMING, PLAYING or PAUSED from
                            // the service state; a stopped service leaves its record unchanged
                            // here.
                            if (currentActive && currentTracked) {
                                // reflect the service's play state on the current item
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setItemStatus(id, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.cacheService.setItemStatus(id, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setItemStatus(id, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // without the audio service only the cached files are checked
                    int count = activity.playlist.size();
                    for (int i = 0; i < count; ++i) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String id = item.uri;
                            CacheItem tracked = null;
                            if (activity.cacheService.hasItem(id)) {
                                tracked = activity.cacheService.getItem(id);
                                if (tracked.cached) {
                                    boolean inParentLayer = cacheEnabled && isFileReady(activity, tracked.fileName);
                                    if (!inParentLayer) {
                                        activity.cacheService.setItemFlag(id, false);
                                        changed = true;
                                    }
                                } else if (tracked.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean inParentLayer = cacheEnabled && isFileReady(activity, tracked.fileName);
                                    if (inParentLayer) {
                                        activity.cacheService.setItemFlag(id, true);
                                    } else {
                                        activity.cacheService.setItemStatus(id, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }
            return changed;
        }

        @Override
        protected void onPostExecute(Boolean changed) {
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class SetRingtoneReceiver extends android.content.BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev378700.app441919.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev378700.app441919.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Installs playlists delivered by the manager. LOADED and EXPANDED adopt the manager's current
     * list with this activity's modes, sync it with the service and refresh the adapter. LOADED
     * also saves it, NOT_LOADED falls back to expansion, and an ERROR_EXPANDING status stops the
     * spinner.
     */
    public class PlaylistManagerReceiver extends android.content.BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev378700.app441919.Audio56123.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // currently shown or now playing list
                Playlist currentList = null;
                boolean isServiceList = false;
                if (audioService != null) {
                    currentList = audioService.getPlaylist();
                    // Computed before playlist is replaced, so it compares the service list with
                    // the previously shown one; a service without a list counts as this
                    // activity's.
                    isServiceList = currentList == null || currentList.isSamePlaylist(playlist);
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedList = Audio56123_PlaylistManager.getCurrentPlaylist();
                if (loadedList != null) {
                    playlist = loadedList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    updatePlaylistFrom(Audio56123.this, playlist);
                    updateAdapter();
                    // Saving right after a load stores the list with the service-synced index and
                    // state.
                    savePlaylistFile();
                    if (isServiceList) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 1;
                    }
                }
            } else if ("com.mivorio.dev378700.app441919.Audio56123.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved file, so the playlist is rebuilt from resources, and that path
                // ends with PLAYLIST_EXPANDED.
                expandPlaylist();
            } else if ("com.mivorio.dev378700.app441919.Audio56123.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // currently shown or now playing list
                Playlist currentList = null;
                boolean isServiceList = false;
                if (audioService != null) {
                    currentList = audioService.getPlaylist();
                    isServiceList = currentList == null || currentList.isSamePlaylist(playlist);
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedList = Audio56123_PlaylistManager.getCurrentPlaylist();
                if (loadedList != null) {
                    playlist = loadedList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    updatePlaylistFrom(Audio56123.this, playlist);
                    // No save here: expandPlaylist already asks the manager to save after
                    // expanding.
                    updateAdapter();
                    if (isServiceList) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 1;
                    }
                }
                // stop progress spinner
                stopRefreshProgress();
            } else if ("com.mivorio.dev378700.app441919.Audio56123.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev378700.app441919.Audio56123.PlaylistManager.broadcast.ERROR".equals(action)) {
                String code = intent.getStringExtra("com.mivorio.dev378700.app441919.PlaylistManager.extra.STATUS");
                if (code != null) {
                    // valueOf throws IllegalArgumentException if the status string is not a
                    // PlaylistStatus constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(code);
                    switch (status) {
                        case ERROR_EXPANDING:
                            // stop progress spinner
                            stopRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }
}
