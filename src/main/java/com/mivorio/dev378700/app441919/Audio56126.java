/*
 * Shows one fixed set of audio tracks as a list, plays them through a bound audio service, and
 * lets each row be used as a ringtone, notification or alarm sound, shared, cached or inspected.
 * The track list comes from one of two places. It is built directly from array resources, or it is
 * handed to a playlist manager service that expands, loads and saves it as a file and reports back
 * by local broadcast. onStart binds the audio service and registers three broadcast receivers, and
 * onStop saves the list, unbinds and unregisters them. User actions mostly become intents sent to
 * the services, and their replies come back as broadcasts that update the playlist field, the list
 * adapter, the seek bar or the status line.
 */
package com.mivorio.dev378700.app441919;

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
import android.content.res.Resources;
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
 * The activity is its own click, context-menu and row-click listener, so refreshList passes "this"
 * three times when it creates the PlaylistAdapter, and onItemClick, onCreateItemContextMenu and
 * onContextItemSelected receive the adapter's events.
 */
public class Audio56126 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener {

    /**
     * One file name is used for every playlist manager request: load, save, expand, and the reload
     * intent built for the add-to-cache action. All of these therefore read and write the same
     * stored playlist.
     */
    private static final String PLAYLIST_FILENAME = "Audio56126_playlist.json";

    /**
     * Each value serves twice: as the request code passed to requestPermissions and as the
     * pendingPermissionType value. onRequestPermissionsResult switches on it to choose the
     * RingtoneManager type, so 1, 2 and 3 must stay distinct and must stay in step with
     * setSoundWithPermission.
     */
    private static final int REQUEST_PERMISSION_RINGTONE = 1;
    private static final int REQUEST_PERMISSION_NOTIFICATION = 2;
    private static final int REQUEST_PERMISSION_ALARM = 3;
    /**
     * The request code for the system write-settings screen. It is kept apart from 1 to 3 so that
     * onActivityResult can tell this result apart from the storage permission codes.
     */
    private static final int REQUEST_SYSTEM_SETTINGS = 50;

    private static boolean firstRun = true;
    /**
     * A static checker whose isReachable result is returned by isParentReachable.
     */
    private static MivorioActivity.ParentChecker activityState = new MivorioActivity.ParentChecker();
    /**
     * Dialog ids for the managed showDialog, onCreateDialog and onPrepareDialog calls.
     * GETTING_INFO_DIALOG starts a lookup, and TRACK_INFO_DIALOG shows its result.
     */
    private static final int TRACK_INFO_DIALOG = 2;
    private static final int GETTING_INFO_DIALOG = 3;

    /**
     * The preferences file and key that hold the repeat mode as an enum name. setRepeatMode writes
     * it and loadRepeatPreference parses it back with valueOf, so a stored name must be a constant
     * that exists in Playlist.RepeatMode.
     */
    private static final String REPEAT_PREFERENCES = "com.mivorio.dev378700.app441919.SoundBoardActivity";
    private static final String PREF_KEY_REPEAT_MODE = "REPEAT_MODE";

    /**
     * Starts at -1 as an "unset" mark. onCreate replaces it with the value from
     * ThemeHelper.getAccentColor, and the two share paths pass it to ThemeHelper.getAppName to
     * build the fallback share text.
     */
    int sharePrefixResId = -1;

    /**
     * The sound request that is waiting on a permission step, with -1 meaning none. These are
     * filled before any dialog or system screen is shown, because the answer arrives later in a
     * separate callback. Every deny, cancel or finished result puts both back to -1.
     */
    private int pendingPermissionType = -1;
    private int pendingTrackIndex = -1;

    /**
     * Set only in onServiceConnected and cleared in onDestroy. Binding is asynchronous, so nearly
     * every use is guarded by a null check.
     */
    private AudioService audioService;

    /**
     * Each receiver is non-null exactly while it is registered. onStart registers only null ones
     * and onStop unregisters them and nulls them, so no receiver is registered twice.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Cancelled and dropped in onStop, so a reconciliation run does not outlive the visible
     * activity.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * True only on a fresh launch that did not come from a notification. It is consumed once,
     * either by onServiceConnected or by refreshList, whichever first finds both a playlist and a
     * service.
     */
    private boolean autoPlayOnStart;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause. While it is true,
     * onDestroy and onUserLeaveHint leave the playing track alone.
     */
    private boolean retainedForConfigChange;

    protected RecyclerView recyclerView;
    /**
     * Kept as a field so that saveListPosition and restoreListPosition can read and set the first
     * visible row.
     */
    protected LinearLayoutManager layoutManager;

    // Show a progress indicator on the refresh icon
    private MenuItem refreshMenuItem;
    /**
     * progressShowing records that showRefreshAction ran before the menu item existed, so
     * onCreateOptionsMenu can replay it. needRefreshAction decides whether the refresh item is
     * kept in the menu at all. Both survive recreation through the instance state bundle.
     */
    private boolean progressShowing;
    private boolean needRefreshAction;

    /**
     * The list this activity shows. Load and expand broadcasts replace it, and onServiceConnected
     * replaces it with the service's instance when the service already plays the same list.
     */
    private Playlist playlist;

    private PlaylistLoadTask cacheServiceListener;

    private Toast repeatToast = null;

    /**
     * Only overwritten by onToolbarSwatchReady when the swatch is not -1.
     */
    private int toolbarColor;

    private int unsetStateA = -536870913;
    private int unsetStateB = -536870913;

    /**
     * These switches decide both whether a context menu entry is added and whether choosing it
     * does anything. shareActionEnabled instead chooses between a toolbar share action and no
     * share item at all.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;
    /**
     * The row to play once the service is connected, read from the "AutoPlayTrack" launch extra on
     * a fresh start. -1 means none, and every place that plays it sets it back to -1.
     */
    private int autoPlayTrack = -1;

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Builds the share text for one item. Title metadata is put in brackets, in the order artist,
     * album, year. For example, title "Song", artist "A", no album and year "1999" give "Song (A,
     * 1999)". An item with no title uses its uri instead, and a null item gives an empty middle
     * part.
     */
    private String buildNowPlayingText(AudioItem currentItem) {
        String nowPlayingText = "";
        if (currentItem != null) {
            String title = currentItem.title;
            if (title != null && title.length() > 0) {
                String artist = currentItem.artist;
                String album = currentItem.album;
                String year = currentItem.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // The bracket is added only when at least one of the three parts is present. A
                // lone album "B" gives "Song (B)", and a lone year gives "Song (1999)".
                if (hasArtist || hasAlbum || hasYear) {
                    title += " (";
                    if (hasArtist) {
                        title += artist;
                        if (hasAlbum) {
                            title += ", " + album;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasAlbum) {
                        title += album;
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasYear) {
                        title += year;
                    }
                    title += ")";
                }
                // For URL items the uri follows the title after one space, for example "Song (A)
                // http-uri". This lets a shared message carry a link to the stream.
                if (currentItem.isUrl()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += currentItem.uri;
                }
                nowPlayingText = title;
            } else {
                String url = currentItem.uri;
                if (url != null && url.length() > 0) {
                    nowPlayingText = currentItem.uri;
                }
            }
        }
        // Every result passes through the listening_to format string, including the one for a null
        // item.
        return getString(R.string.listening_to, nowPlayingText);
    }

    /**
     * The first step of setting a sound after write-settings access is known. It stores the
     * request, then either asks for external storage write access (showing a rationale dialog
     * first if the system says one is due) or acts at once when access is already granted. The
     * request code sent to the system is the type itself, so onRequestPermissionsResult can map it
     * back.
     */
    private void setSoundWithPermission(int type, int trackIndex) {
        pendingPermissionType = type;
        pendingTrackIndex = trackIndex;
        // If the permission to write to external storage has not already been granted
        if (ContextCompat.checkSelfPermission(this,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // If the permission was denied we should explain to the user why we need the permission
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Request the permission; result will be returned to onRequestPermissionsResult
                                        ActivityCompat.requestPermissions(Audio56126.this,
                                                new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionType);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    // Cancel and any other button drop the pending request, so a
                                    // later result cannot act on a stale track index.
                                    default:
                                        pendingPermissionType = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                            }
                        }
                );
            } else {
                // The result will be returned to onRequestPermissionsResult.
                ActivityCompat.requestPermissions(this,
                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        } else {
            // Permission is already granted, so do it now
            switch (type) {
                case REQUEST_PERMISSION_RINGTONE:
                    setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_PERMISSION_NOTIFICATION:
                    setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_PERMISSION_ALARM:
                    setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingPermissionType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * OK and Cancel share one click listener, so callers switch on "which". The cancel listener
     * covers back or outside taps, which fire neither button.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Asks the playlist manager service to load the stored playlist file. maxAgeMillis is passed
     * through unchanged: 0 from onCreate while track info is shown or restored, and 86,400,000 (24
     * x 60 x 60 x 1000, one day) otherwise. The outcome comes back as a PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED broadcast to PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.mivorio.dev378700.app441919.Audio56126.PlaylistManager.action.LOAD",
                null, this, Audio56126_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev378700.app441919.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.mivorio.dev378700.app441919.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    // The running track info lookup, if any
    TrackInfoTask metadataTask;
    /**
     * pendingTrackItem is the item whose info is being fetched. It is saved as a parcelable, so
     * after recreation onCreate restores it and the GETTING_INFO_DIALOG lookup runs again.
     */
    AudioItem pendingTrackItem;
    private View trackInfoView;
    /**
     * The contents of the track info dialog. onPrepareDialog reads these fields and
     * onSaveInstanceState keeps them, so the dialog can be rebuilt after rotation without another
     * lookup.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Completes a stream lookup: the task fields are cleared at once, and the dialog work is
     * posted to the main-thread handler. Stream items never get artist, album or year here; those
     * three are blanked, and only the title, the optional song line and the server status text are
     * filled.
     */
    private void onTrackInfoReady(final AudioItem item, final ShoutcastInfo info) {
        metadataTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(GETTING_INFO_DIALOG);
                    String shoutcastText = "";
                    // A null result and the exact ShoutcastInfo.empty() instance (compared by
                    // reference) both show only the item title and an empty status section.
                    if (info == null || info == ShoutcastInfo.empty()) {
                        trackInfoTitle = item.title;
                    } else {
                        String lineSep = System.getProperty("line.separator");

                        String description = info.getSongTitle();
                        // A non-empty song title is added below the item title after a blank line,
                        // using two platform line separators.
                        trackInfoTitle = (description.length() > 0)
                                ? item.title + lineSep + lineSep + description
                                : item.title;

                        // Five lines: online or offline (status != 0 counts as online), current
                        // and unique listeners, peak, maximum, and bitrate.
                        shoutcastText = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSep
                                + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + lineSep
                                + getString(R.string.metadata_peak_listeners, info.peakListeners) + lineSep
                                + getString(R.string.metadata_max_listeners, info.maxListeners) + lineSep
                                + getString(R.string.metadata_bitrate, info.bitrate);
                    }
                    trackInfoShoutcast = shoutcastText;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    // Set before showDialog so that onPrepareDialog fills the view and a rotation
                    // keeps the dialog open.
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG);

                    isDifferentFromLastBad(item.uri);
                }
            });
        }
    }

    /**
     * The share item is pinned to the toolbar with its own icon when enabled, and removed
     * otherwise. The refresh item is kept only when needRefreshAction is set, and its reference is
     * stored so showRefreshAction can expand it. A spinner that was requested before the menu
     * existed is started here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.soundboard_list_options_menu, menu);

        if (shareActionEnabled) {
            // We want a share action, so make it an action rather than from the overflow menu
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            // See if a fetch is in progress
            if (progressShowing) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            // Clearing the reference makes showRefreshAction only record progressShowing instead
            // of touching a removed item.
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * handled stays false for the repeat items when there is no playlist, and for any id not
     * listed, so those reach the superclass handler.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Playlist.RepeatMode newRepeatMode = null;
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.refresh:
                // The scroll position is saved before the expand request, because the expanded
                // list later restores it in refreshList.
                saveListPosition();
                expandPlaylist();
                buildEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.share:
                // The title we'll use in the share intent.
                // This will either be "Listening to <now playing text>" or "Listening to <sharePrefix>"
                String shareTitle = "";
                if (audioService != null && audioService.hasCurrentTrack()) {
                    String currentTitle = audioService.getNowPlayingText();
                    // Skips the service's "no track" placeholder so the message does not read
                    // "Listening to" followed by that text.
                    if (currentTitle != null && currentTitle.length() > 0 && !currentTitle.equals(getString(R.string.no_track))) {
                        shareTitle = getString(R.string.listening_to, currentTitle);
                    }
                    // Add the track URL if there is one
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isUrl()) {
                        if (shareTitle.length() > 0) {
                            shareTitle += " ";
                        }
                        shareTitle += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    shareTitle = buildNowPlayingText(playlist.getCurrentItem());
                }
                if (shareTitle.length() == 0) {
                    shareTitle = getString(R.string.listening_to, ThemeHelper.getAppName(this, sharePrefixResId));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareTitle);
                startActivity(shareIntent);
                handled = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    // Playback is stopped by sending the service its own stop action as a start
                    // command, not by calling it directly. The same pattern is used for every
                    // play, pause, next and previous request in this class.
                    Intent stopIntent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    newRepeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(newRepeatMode, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    newRepeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(newRepeatMode, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    newRepeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(newRepeatMode, null);
                    handled = true;
                }
                break;
            case R.id.shuffle_mode_on:
                Playlist.ShuffleMode newShuffleMode = Playlist.ShuffleMode.SHUFFLE;
                break;
            case R.id.shuffle_mode_off:
                newShuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                break;
        }
        if (handled) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Writes the mode to three places: the service, the playlist and the preference. commit()
     * writes synchronously, so the next getRepeatMode call, which reads the preference first,
     * already sees the new mode. The menu path passes a null message and shows no toast, while the
     * repeat indicator passes one.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences sp = getSharedPreferences(REPEAT_PREFERENCES, Context.MODE_PRIVATE);
        if (sp != null) {
            SharedPreferences.Editor e = sp.edit();
            if (e != null) {
                e.putString(PREF_KEY_REPEAT_MODE, repeatMode.name());
                e.commit();
            }
        }
        if (message != null && message.length() > 0) {
            // Reuse one toast so repeated taps replace the text
            if (repeatToast == null) {
                repeatToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (repeatToast != null) {
                repeatToast.setText(message);
                repeatToast.show();
            }
        }
    }

    /**
     * Each entry stores its row position as the item id and its action as the group id, and
     * onContextItemSelected reads both back. An invalid position adds nothing, and the ringtone
     * entry also needs hasPhoneRadio.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu contextMenu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                contextMenu.setHeaderTitle(item.title);
            } else {
                // No item; use the generic title
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneMenuEnabled && hasPhoneRadio()) {
                contextMenu.add(MENU_GROUP_SET_SOUND_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                contextMenu.add(MENU_GROUP_SET_SOUND_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                contextMenu.add(MENU_GROUP_SET_SOUND_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                contextMenu.add(MENU_GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Apps only need Settings.System.canWrite from API 23 (M). Older releases always count as
     * allowed, so the flow goes straight to the storage permission step.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Keeps the request pending while the system write-settings screen is open. OK starts that
     * screen for this package with REQUEST_SYSTEM_SETTINGS, and onActivityResult resumes with
     * setSoundWithPermission if access was granted. Cancel, or any other way out, drops the
     * request.
     */
    private void requestWriteSettingsPermission(int type, int trackIndex) {
        pendingPermissionType = type;
        pendingTrackIndex = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Go to the screen in system setup where the user can allow changing settings
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev378700.app441919"));
                                startActivityForResult(intent, REQUEST_SYSTEM_SETTINGS);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                    }
                }
        );
    }

    /**
     * Moves the playlist cursor first, then takes the row's item from the adapter. Nothing is sent
     * unless both that item and the service exist. The play intent carries the index. If the
     * service is not bound, the same intent also binds it, and serviceStartRequested stops onStart
     * from binding a second time.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        AudioItem item = null;
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(index);
        }
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 1;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(), null,
                    this, audioService.getClass());
            intent.putExtra("com.mivorio.dev378700.app441919.extra.TRACK_INDEX", index);

            startService(intent);
            // Dropping the cached title view makes setStatusText look it up again on its next
            // call.
            trackTitleView = null;
            if (!serviceBound) {
                serviceStartRequested = true;
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Checks, in order: mounted external storage, a playlist, a valid index with an item, an item
     * that is not a live stream, and a phone radio (ringtone only). Each failure shows its own
     * toast. On success SetRingtoneService gets the item, the playlist folder and the type. For
     * example, on a device with PHONE_TYPE_NONE, TYPE_NOTIFICATION goes through but TYPE_RINGTONE
     * gets the Wi-Fi toast.
     */
    private void setRingtone(int index, int type) {
        if (isExternalStorageMounted()) {
            AudioItem item = null;
            if (playlist != null) {
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        // It's a stream, we don't support that
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                    } else if (hasPhoneRadio() || type != RingtoneManager.TYPE_RINGTONE) {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev378700.app441919.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev378700.app441919.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev378700.app441919.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    } else {
                        // No telephony (e.g. this is a wi-fi-only tablet)
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getSoundTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Gives the localized name used in the storage and live stream toasts. Any type other than the
     * three RingtoneManager types throws IllegalArgumentException, and setRingtone is only reached
     * with those three.
     */
    private String getSoundTypeName(int type) {
        int typeResId;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                typeResId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeResId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                typeResId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(typeResId);
    }

    private static String buildEventName() {
        // Lower-cases the literal, so the result is always "soundboard_event".
        return "Soundboard".toLowerCase() + "_event";
    }

    /**
     * A missing TelephonyManager counts as having a radio, so the ringtone option is not hidden on
     * that basis. Only PHONE_TYPE_NONE counts as no radio.
     */
    private boolean hasPhoneRadio() {
        // See if we have a mobile phone connection, in case the tablet is Wi-Fi only
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isExternalStorageMounted() {
        // Only the read-write MEDIA_MOUNTED state passes. A card mounted read-only gives the
        // no-storage toast.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Reverses onCreateItemContextMenu: the item id is the row and the group picks the action.
     * Every listed group returns true even when its guard skips the work, and unknown groups and
     * id -1 go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int index = item.getItemId();
        if (index != -1) {
            // The item id is the index of the selected list entry
            switch (item.getGroupId()) {
                case MENU_GROUP_SET_SOUND_RINGTONE:
                    if (ringtoneMenuEnabled) {
                        // Setting a sound takes two steps: system write-settings access first,
                        // then external storage access in setSoundWithPermission. Each step can
                        // pause the flow for the user and resume through the pending fields.
                        if (canWriteSettings()) {
                            setSoundWithPermission(REQUEST_PERMISSION_RINGTONE, index);
                        } else {
                            requestWriteSettingsPermission(REQUEST_PERMISSION_RINGTONE, index);
                        }
                    }
                    break;
                case MENU_GROUP_SET_SOUND_NOTIFICATION:
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(REQUEST_PERMISSION_NOTIFICATION, index);
                        } else {
                            requestWriteSettingsPermission(REQUEST_PERMISSION_NOTIFICATION, index);
                        }
                    }
                    break;
                case MENU_GROUP_SET_SOUND_ALARM:
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(REQUEST_PERMISSION_ALARM, index);
                        } else {
                            requestWriteSettingsPermission(REQUEST_PERMISSION_ALARM, index);
                        }
                    }
                    break;
                case MENU_GROUP_PLAY:
                case MENU_GROUP_PLAY_ON_LINE:
                    // Play
                    playTrack(index);
                    buildEventName();
                    getActivityTitleForAnalytics();
                    break;
                // Pause and stop act only when the service plays this activity's playlist and the
                // chosen row is its current track. Any other row is silently ignored.
                case MENU_GROUP_PLAY_PAUSE:
                    if (audioService != null && playlist != null) {
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                            audioService.playerType = 1;
                            audioService.setAutoPlay(false);
                            Intent pauseIntent = new Intent(audioService.getPauseAction(), null,
                                    this, audioService.getClass());
                            startService(pauseIntent);
                        }
                    }
                    break;
                case MENU_GROUP_PLAY_STOP:
                    if (audioService != null && playlist != null) {
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                            audioService.playerType = 1;
                            audioService.setAutoPlay(false);
                            Intent stopIntent = new Intent(audioService.getStopAction(), null,
                                    this, audioService.getClass());
                            startService(stopIntent);
                        }
                    }
                    break;
                // On the row the service is playing, this resets the service position and the
                // cached progress. On any other row it resets only the cached progress, which
                // needs the cache service. The list is redrawn only when something was reset.
                case MENU_GROUP_PLAY_FROM_START:
                    if (audioService != null && playlist != null) {
                        boolean stoppedService = false;
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                            audioService.playerType = 1;
                            audioService.setAutoPlay(false);
                            audioService.resetPosition();
                            if (audioCacheService != null) {
                                String url = playlist.getUri(index);
                                audioCacheService.setItemProgress(url, 0);
                            }
                            stoppedService = true;
                        } else if (audioCacheService != null) {
                            String url = playlist.getUri(index);
                            audioCacheService.setItemProgress(url, 0);
                            stoppedService = true;
                        }
                        if (stoppedService) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                // Builds a PendingIntent that will play this row through AudioService once the
                // download finishes. It carries the index, player type 1, playlist id, manager
                // prefix, optional title, and a second PendingIntent that reloads the playlist
                // file first. Each PendingIntent gets a fresh IdGenerator request code, because
                // Android treats two PendingIntents that differ only in extras as the same one,
                // and with flags 0 it would reuse the earlier extras.
                case MENU_GROUP_ADD_TO_CACHE:
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(index);
                        if (trackItem != null && trackItem.isDownloadable() && !trackItem.type.isLiveStream()) {
                            // Each PendingIntent gets its own request code
                            int reqCode = IdGenerator.next();
                            Playlist thePlaylist = playlist;
                            String itemTitle = trackItem.title;
                            Intent retrySvcIntent = new Intent("com.mivorio.dev378700.app441919.audio.action.PLAY", null,
                                    this, AudioService.class);
                            retrySvcIntent.putExtra("com.mivorio.dev378700.app441919.extra.TRACK_INDEX", index);
                            retrySvcIntent.putExtra("com.mivorio.dev378700.app441919.extra.PLAYER_TYPE", 1);
                            if (thePlaylist != null) {
                                retrySvcIntent.putExtra("com.mivorio.dev378700.app441919.extra.PLAYLIST_ID", thePlaylist.id);
                            }
                            retrySvcIntent.putExtra("com.mivorio.dev378700.app441919.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio56126_PlaylistManager.getPrefsName());
                            if (itemTitle != null && !itemTitle.isEmpty()) {
                                retrySvcIntent.putExtra("com.mivorio.dev378700.app441919.extra.TITLE", itemTitle);
                            }
                            Intent loadIntent = Audio56126_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
                            retrySvcIntent.putExtra("com.mivorio.dev378700.app441919.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                            PendingIntent intent = PendingIntent.getService(this, reqCode, retrySvcIntent, 0);
                            if (intent != null) {
                                // A bound cache service is called directly. Otherwise the DOWNLOAD
                                // action is sent with AUTOPLAY true and the same PendingIntent, so
                                // both paths play after download.
                                if (audioCacheService != null) {
                                    audioCacheService.startDownload(trackItem.uri, false, true, intent);
                                } else {
                                    Intent svcIntent = new Intent("com.mivorio.dev378700.app441919.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    svcIntent.putExtra("com.mivorio.dev378700.app441919.extra.FROM_URI", trackItem.uri);
                                    svcIntent.putExtra("com.mivorio.dev378700.app441919.extra.AUTOPLAY", true);
                                    svcIntent.putExtra("com.mivorio.dev378700.app441919.extra.AUTOPLAY_INTENT", intent);
                                    startService(svcIntent);
                                }
                                buildEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                // Uses the same eligibility rule as add-to-cache (downloadable and not a live
                // stream), but with no playback afterwards: AUTOPLAY is false and no PendingIntent
                // is attached.
                case MENU_GROUP_QUEUE_FOR_DOWNLOAD:
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(index);
                        if (trackItem != null && trackItem.isDownloadable() && !trackItem.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.queueDownload(trackItem.uri);
                            } else {
                                Intent svcIntent = new Intent("com.mivorio.dev378700.app441919.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                svcIntent.putExtra("com.mivorio.dev378700.app441919.extra.FROM_URI", trackItem.uri);
                                svcIntent.putExtra("com.mivorio.dev378700.app441919.extra.AUTOPLAY", false);
                                startService(svcIntent);
                            }
                        }
                    }
                    break;
                case MENU_GROUP_CANCEL_DOWNLOAD:
                    // Runs only with a bound cache service. Unlike the download and delete
                    // actions, it has no intent fallback.
                    if (playlist != null && audioCacheService != null) {
                        AudioItem trackItem = playlist.getItem(index);
                        if (trackItem != null) {
                            audioCacheService.cancelDownload(trackItem.uri);
                        }
                    }
                    break;
                case MENU_GROUP_DELETE_FROM_CACHE:
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(index);
                        if (trackItem != null) {
                            // Without a bound cache service, the DELETE action intent reaches it
                            // by startService instead.
                            if (audioCacheService == null) {
                                Intent svcIntent = new Intent("com.mivorio.dev378700.app441919.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                svcIntent.putExtra("com.mivorio.dev378700.app441919.extra.FROM_URI", trackItem.uri);
                                startService(svcIntent);
                            } else {
                                audioCacheService.deleteCache(trackItem.uri);
                            }
                        }
                    }
                    break;
                case MENU_GROUP_SHOW_INFO:
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(index);
                        if (trackItem != null) {
                            // Only records the item. The lookup itself starts in onPrepareDialog
                            // for GETTING_INFO_DIALOG, which also lets it restart after
                            // recreation.
                            pendingTrackItem = trackItem;
                            showDialog(GETTING_INFO_DIALOG);
                        }
                    }
                    break;
                case MENU_GROUP_SHARE:
                    if (shareMenuEnabled) {
                        Intent shareItemIntent = null;
                        if (playlist != null) {
                            AudioItem trackItem = playlist.getItem(index);
                            if (trackItem != null) {
                                String shareMessage = buildNowPlayingText(trackItem);
                                // The text has the same form as the toolbar share. The app-name
                                // fallback is used only if the formatted string comes out empty.
                                if (shareMessage.length() == 0) {
                                    shareMessage = getString(R.string.listening_to, ThemeHelper.getAppName(this, sharePrefixResId));
                                }
                                shareItemIntent = new Intent(Intent.ACTION_SEND);
                                shareItemIntent.setType("text/plain");
                                shareItemIntent.putExtra(Intent.EXTRA_TEXT, shareMessage);
                            } else {
                                Toast.makeText(this,
                                        R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }
                        if (shareItemIntent != null) {
                            startActivity(shareItemIntent);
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

    @Override
    public void onItemClick(int position) {
        // Negative positions, such as RecyclerView's -1 for a row no longer bound, are ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);
        buildEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onClick(View view) {
        // A click on any of these views with no service bound does nothing, except prev and next,
        // which then move the local cursor.
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 1;
                    Intent playIntent = new Intent(audioService.getPlayAction(), null,
                            this, audioService.getClass());
                    playIntent.putExtra("com.mivorio.dev378700.app441919.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    playIntent.putExtra("com.mivorio.dev378700.app441919.extra.PLAYER_TYPE", 1);
                    startService(playIntent);
                    buildEventName();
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
                // When the service plays this list, the step is delegated to it. When it does not,
                // only the local cursor moves and the list redraws, so the highlighted row changes
                // without any playback.
                if (isCurrentPlaylistPlaying()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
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
                if (isCurrentPlaylistPlaying()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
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
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    Playlist.ShuffleMode newShuffleMode = Playlist.ShuffleMode.SHUFFLE;
                    getString(R.string.audio_shuffle_is_on);
                } else {
                    Playlist.ShuffleMode newShuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                    getString(R.string.audio_shuffle_is_off);
                }
            } else if (id == R.id.indicator_repeat) {
                // Each tap moves to the next mode in the cycle OFF → ONE_TRACK → ALL_TRACKS → OFF,
                // and setRepeatMode shows a toast naming the new mode.
                switch (getRepeatMode()) {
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
    }

    /**
     * Handles playback broadcasts from the service, and only when the service plays this
     * activity's playlist. The guard at the top also ensures audioService is non-null for the
     * branches below.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Ignore this broadcast if the current playlist is not the one the service is playing
            if (!isCurrentPlaylistPlaying()) {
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
                // The maximum is reset from the service duration on every position update, so a
                // track change with a new length rescales the bar. The same position also fills
                // the elapsed time label.
                if (seekBar != null) {
                    int seekPos = intent.getIntExtra("com.mivorio.dev378700.app441919.extra.SEEK_POSITION", 0);
                    seekBar.setMax(audioService.getDuration());
                    seekBar.setProgress(seekPos);
                    if (currentTimeView == null) {
                        currentTimeView = (TextView) findViewById(R.id.time_current);
                    }
                    if (currentTimeView != null) {
                        currentTimeView.setText(TimeFormatter.format(seekPos));
                    }
                }
            } else if ("com.mivorio.dev378700.app441919.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev378700.app441919.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev378700.app441919.broadcast.ERROR".equals(action)) {
                // A non-null error message replaces the track title text through setStatusText. It
                // is also saved in the instance state.
                String statusText = intent.getStringExtra("com.mivorio.dev378700.app441919.extra.ERROR_MESSAGE");
                if (statusText != null) {
                    setStatusText(statusText);
                }
            }
        }
    }

    /**
     * Saved and restored with the instance state, so an error message shown before rotation is
     * shown again.
     */
    private String statusText;

    /**
     * Looks up the title view lazily, because playTrack and onStop drop the reference. Text set
     * while the view is missing stays in statusText.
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

    /**
     * Registered in onStart for the ringtone service's two result actions and removed again in
     * onStop.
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
     * Applies playlist manager results. LOADED and EXPANDED both take the manager's current
     * playlist, apply the current repeat and shuffle modes, sync it into the service, redraw, and
     * re-bind the service to it. Only LOADED also saves it, and only EXPANDED stops the spinner.
     * NOT_LOADED falls back to expanding from resources.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev378700.app441919.Audio56126.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before "playlist" is replaced, so it compares the service with the list
                // shown until now. A service with no playlist also counts as being on the same
                // list.
                boolean serviceIsOnSameList = audioService != null && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio56126_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    // Update the repeat mode, the shuffle mode, and any new tracks
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    savePlaylist();
                    if (serviceIsOnSameList) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 1;
                    }
                }
            } else if ("com.mivorio.dev378700.app441919.Audio56126.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.mivorio.dev378700.app441919.Audio56126.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean serviceIsOnSameList = audioService != null && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio56126_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    // Update the repeat mode, the shuffle mode, and any new tracks
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    if (serviceIsOnSameList) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 1;
                    }
                }
                hideRefreshAction();
            } else if ("com.mivorio.dev378700.app441919.Audio56126.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev378700.app441919.Audio56126.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.mivorio.dev378700.app441919.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // valueOf throws IllegalArgumentException for a status name that
                    // PlaylistStatus does not define. Only ERROR_EXPANDING changes the UI, by
                    // stopping the spinner.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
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

    // Hands a reloaded playlist to the service, keeping its current track where possible
    private void syncServicePlaylist(Playlist loadedPlaylist) {
        // If the service has no playlist, it simply gets the new one. Otherwise a service on a
        // different list is left untouched. For the same list, the current index is kept if the
        // service's indexed item is still its current item; if not, that item is searched in the
        // new list, first as an item and then by uri. Example: service index -1, current item uri
        // U, U at row 5 of the new list, so the new list's current index becomes 5.
        if (audioService != null && loadedPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.ensureInitialized();
                // Callers have already set "playlist" to loadedPlaylist, so this compares the
                // service's list with the one just loaded.
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(loadedPlaylist)) {
                        return;
                    }
                    int currentIndex = servicePlaylist.getCurrentIndex();
                    if (currentIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            currentIndex = loadedPlaylist.indexOf(currentItem);
                            if (currentIndex == -1) {
                                currentIndex = loadedPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }
                    // An index of -1, or one past the end of the new list, leaves the new list's
                    // own current index as it was.
                    if (loadedPlaylist.isValidIndex(currentIndex)) {
                        loadedPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                // The service's playback state is copied into the new list, so rows can show play
                // or pause marks for it.
                loadedPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(loadedPlaylist);
            audioService.playerType = 1;
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    private boolean isCurrentPlaylistPlaying() {
        // True only when both exist and the service plays this list. The receivers and the
        // prev/next buttons rely on it to know that audioService is non-null.
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * The service is read from the binder's reference. If the service has no playlist or an empty
     * one, it gets ours. If it already plays the same list, we take its instance so both share one
     * cursor and state, and the adapter switches to it. Then one pending auto-play runs, an
     * explicit track before row 0, and only when a playlist exists; otherwise refreshList runs it
     * later.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder svc) {
            ServiceBinder binder = (ServiceBinder) svc;
            audioService = (AudioService) binder.serviceReference.get();
            serviceBound = true;
            if (playlist != null && audioService != null) {
                Playlist aPlaylist = audioService.getPlaylist();
                if (aPlaylist == null || aPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 1;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSamePlaylist(aPlaylist)) {
                    // The service is playing this playlist, so adopt its instance
                    playlist = aPlaylist;
                    audioService.playerType = 1;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(aPlaylist);
                    }
                }
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayOnStart = false;
                } else if (autoPlayOnStart) {
                    playTrack(0);
                    autoPlayOnStart = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared. audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * The cache service, when bound. The actions that need it use an intent to AudioCacheService
     * as a fallback, except cancel.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheServiceBound;

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder svc) {
            ServiceBinder binder = (ServiceBinder) svc;
            audioCacheService = (AudioCacheService) binder.serviceReference.get();
            cacheServiceBound = true;
            // Selects one cache file and then hands this activity's own cache file name to
            // mergeAndDelete, always in this order.
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio56126_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheServiceBound = false;
            cacheServiceListener = null;
        }
    };

    private boolean cachedFileExists(String fileName) {
        // False when the cache service is not bound or the name is null or empty. Otherwise it
        // checks that the file at the service's path for that name exists on disk.
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * A background pass that brings the cache service's entries in line with the cache
     * preferences, the files on disk and the player state. It returns whether anything changed,
     * and onPostExecute redraws the list only for a run that changed something and was not
     * cancelled. "activity" must be set before execute, because doInBackground uses it without a
     * check.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio56126 activity;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean dirty = (Boolean) result;
            if (!isCancelled() && dirty) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected final Object doInBackground(Object[] args) {
            boolean dirty = false;
            if (activity.playlist != null && activity.audioCacheService != null) {
                boolean keepDownloads = CachePreferences.isCacheEnabled();
                boolean autoDownloadEnabled = CachePreferences.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean playing = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service plays another list, "playing" is false, so the block that
                    // marks the current item is skipped for every row.
                    AudioItem currentItem = playing ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int cnt = activity.playlist.size();
                    AudioItem item;
                    // The loop also checks isCancelled, so cancel(true) from onStop ends the pass
                    // between rows.
                    for (int i = 0; i < cnt && !isCancelled(); i++) {
                        item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            boolean current = item.matches(currentItem);
                            if (activity.audioCacheService.hasItem(url)) {
                                // This item has been downloaded or is being downloaded
                                CacheItem cacheItem = activity.audioCacheService.getItem(url);
                                // An entry marked as cached loses that mark when downloads are not
                                // kept or its file is gone. A DOWNLOADED entry without the mark
                                // either gets it (kept and present) or is reset to NONE.
                                if (cacheItem.cached) {
                                    if (!(keepDownloads && activity.cachedFileExists(cacheItem.fileName))) {
                                        activity.audioCacheService.setItemFlag(url, false);
                                        dirty = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (keepDownloads && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemFlag(url, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    dirty = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // With auto download on, a QUEUED entry is queued again, but only
                                // if the item is downloadable and not a live stream.
                                if (autoDownloadEnabled && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.queueDownload(item.uri);
                                    }
                                } else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                    if (!playing || !current) {
                                        // It is marked as playing but is no longer the item being played
                                        activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                        dirty = true;
                                    }
                                }
                            }
                            // The row the service is on gets STREAMING, PLAYING or PAUSED from the
                            // live service state. A stopped service changes nothing here.
                            if (playing && current) {
                                // It is the item whose state we have to reflect
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.PLAYING);
                                    }
                                    dirty = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.PAUSED);
                                    dirty = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service, only the cached-mark reconciliation runs, and play states
                    // are left as they are.
                    int cnt = activity.playlist.size();
                    AudioItem item;
                    for (int i = 0; i < cnt && !isCancelled(); i++) {
                        item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            if (activity.audioCacheService.hasItem(url)) {
                                // This item has been downloaded or is being downloaded
                                CacheItem cacheItem = activity.audioCacheService.getItem(url);
                                if (cacheItem.cached) {
                                    if (!(keepDownloads && activity.cachedFileExists(cacheItem.fileName))) {
                                        activity.audioCacheService.setItemFlag(url, false);
                                        dirty = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (keepDownloads && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemFlag(url, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    dirty = true;
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService audioCacheService = activity.audioCacheService;
            }
            return dirty;
        }
    }

    /**
     * Looked up lazily by the position updates and the seek updater.
     */
    private TextView currentTimeView;

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio56126_activity_title);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int validColor) {
        // A swatch of -1 keeps the toolbar color as it was.
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
        }
    }

    /**
     * Each run flips the elapsed time label. titleBlinkVisible starts false, so the first run
     * hides the label and the second shows it again. Runs do nothing while the label has not been
     * looked up.
     */
    private BlinkHelper titleBlinkTask = new BlinkHelper(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(titleBlinkVisible ? View.VISIBLE : View.INVISIBLE);
                titleBlinkVisible = !titleBlinkVisible;
            }
        }
    });

    private boolean titleBlinkVisible = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The steps run in this order: set up the list view, restore saved state, decide on
        // auto-play, then get a playlist in one of three ways. The three ways are to leave it to a
        // manager already loading, to ask the manager to load, or to build it from resources.
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio56126_activity_title);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        boolean restoringTrackInfo = false;
        if (sharePrefixResId == -1) {
            // Filled once, and only while still at -1.
            sharePrefixResId = ThemeHelper.getAccentColor(this);
        }
        // If the activity has been killed or the application is being re-started
        if (savedInstanceState != null) {
            // Do restore state
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            restoringTrackInfo = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
                restoringTrackInfo = true;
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
            progressShowing = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        boolean fromNotification = false;
        // See if we were started from a notification
        Intent startIntent = getIntent();
        if (startIntent != null) {
            // The extra is read only on a fresh start, so a rotation does not replay it. A
            // notification launch also turns off the default row-0 auto-play.
            autoPlayTrack = savedInstanceState == null ? startIntent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = startIntent.getBooleanExtra("fromNotification", false);
        }
        autoPlayOnStart = savedInstanceState == null && !fromNotification;

        // Only set up the playlist here when the playlist manager is not already loading one
        if (!Audio56126_PlaylistManager.isLoading(this)) {
            // A playlist that can be expanded goes through the manager service, and its result
            // arrives as a broadcast. Otherwise the list is built here, right away.
            playlistExpandable = Playlist.isExpandable(
                    this,
                    R.array.Audio56126_track_types,
                    R.array.Audio56126_track_files
            );
            if (playlistExpandable) {
                // Show the loading progress indicator on the refresh icon
                needRefreshAction = true;
                // Expect a broadcast...
                long validityMillis = showingTrackInfo || restoringTrackInfo
                        ? 0
                        : 24 * 60 * 60 * 1000L;
                loadPlaylist(validityMillis);
            } else {
                // Build the list from resources
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = KEY;
                Playlist.PlaylistExpander resourceExpander = expander.addTracks(
                        this,
                        R.array.Audio56126_track_files,
                        R.array.Audio56126_track_titles,
                        R.array.Audio56126_track_descriptions,
                        R.array.Audio56126_track_types
                );
                resourceExpander.origin = Playlist.Origin.MANUAL;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = getRepeatMode();
                resourceExpander.ownerClass = getClass().getName();
                playlist = resourceExpander.build();
                // Populate the list
                refreshList();
            }
        } else {
            // On recreation these flags come from the bundle instead. Only a fresh start asks
            // Playlist.isExpandable here.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(
                        this,
                        R.array.Audio56126_track_types,
                        R.array.Audio56126_track_files
                );
                needRefreshAction = playlistExpandable;
            }
            // A manager that is expanding means a refresh is running, so the spinner is shown, or
            // recorded until the menu exists.
            if (Audio56126_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Makes the hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadBanner(
                this,
                (LinearLayout) findViewById(R.id.contentAdLayout)
        );

        WindowManager w = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display d = w.getDefaultDisplay();
        if (d != null) {
            // Recorded so that onPause can tell a rotation from leaving the screen.
            initialRotation = d.getRotation();
        }
    }

    private int initialRotation = -1;

    @Override
    public void onStart() {
        // Looks up the seek bar again, because onStop drops it. The player type comes from the
        // stored preferences.
        super.onStart();
        seekBar = (SeekBar) findViewById(R.id.seek_bar);
        playerType = PodcastPreferences.getPlayerType(this);
        // serviceStartRequested blocks a second bind while the first is still pending. onStop
        // clears it, so the next start binds again. The START intent goes to SoundboardService
        // with player type 1.
        if (!serviceBound && !serviceStartRequested) {
            serviceStartRequested = true;
            // Tell the service we're alive
            Intent startIntent = new Intent("com.mivorio.dev378700.app441919.soundboard.action.START", null, this, SoundboardService.class);
            startIntent.putExtra("com.mivorio.dev378700.app441919.extra.PLAYER_TYPE", 1);
            bindService(startIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        // All three receivers go through LocalBroadcastManager, so they only get broadcasts sent
        // inside this process.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev378700.app441919.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev378700.app441919.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev378700.app441919.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev378700.app441919.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev378700.app441919.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev378700.app441919.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev378700.app441919.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev378700.app441919.Audio56126.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev378700.app441919.Audio56126.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev378700.app441919.Audio56126.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev378700.app441919.Audio56126.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev378700.app441919.Audio56126.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            // The inflated view is kept in trackInfoView so that onPrepareDialog can fill it and
            // onSaveInstanceState can read its scroll position.
            case TRACK_INFO_DIALOG:
                LayoutInflater factory = LayoutInflater.from(this);
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);

                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // OK and cancel both clear the flag, so a later rotation does not
                                // reopen a closed dialog.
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
            case GETTING_INFO_DIALOG:
                dialog = new ProgressDialog(this);
                ((ProgressDialog) dialog).setMessage(getString(R.string.getting_track_info));
                ((ProgressDialog) dialog).setIndeterminate(true);
                // Cancelling stops a running lookup, if any, and removes the dialog so the next
                // showDialog creates a new one.
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingTrackItem = null;
                            removeDialog(GETTING_INFO_DIALOG);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the repeat submenu entry that matches the current mode. The OFF entry is the
        // default for a mode that has no entry of its own.
        MenuItem mi = menu.findItem(R.id.repeat_mode);
        if (mi != null) {
            SubMenu sm = mi.getSubMenu();
            if (sm != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int resId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case OFF:
                        resId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        resId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        resId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem item = sm.findItem(resId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Created on the main thread with the activity, and used to move dialog work from lookup
     * callbacks onto that thread.
     */
    private final Handler handler = new Handler();
    private boolean serviceBound;
    private boolean serviceStartRequested;
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * The first call creates the adapter. Later calls only give it the new playlist, so the view
     * keeps one adapter. After restoring the scroll position it runs pending auto-play, but only
     * if the service is stopped, or paused on another list. Example: with a track paused on this
     * same list, nothing restarts, yet the request is still used up.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter == null) {
            recyclerView.setAdapter(
                    new PlaylistAdapter(
                            this,
                            this,
                            this,
                            playlist,
                            R.layout.audio_list_row_audio56126
                    )
            );
        } else {
            adapter = recyclerView.getAdapter();
            if (adapter != null) {
                PlaylistAdapter playlistAdapter = (PlaylistAdapter) adapter;
                playlistAdapter.setPlaylist(playlist);
            }
        }

        // Restore the position of the list
        restoreListPosition();

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean onSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped()
                        || (audioService.isPaused() && !onSamePlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayOnStart = false;
            } else if (autoPlayOnStart) {
                boolean onSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped()
                        || (audioService.isPaused() && !onSamePlaylist)) {
                    playTrack(0);
                }
                // Do this only once
                autoPlayOnStart = false;
            }
        }
    }

    /**
     * The stored preference wins. Since loadRepeatPreference falls back to OFF when the key is
     * missing, the playlist and service fallbacks only apply when no preferences object is
     * returned.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = loadRepeatPreference();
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
     * Parses the stored enum name, with OFF as the default for a missing key. A stored name that
     * RepeatMode does not define makes valueOf throw IllegalArgumentException.
     */
    private Playlist.RepeatMode loadRepeatPreference() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences sp = getSharedPreferences(
                REPEAT_PREFERENCES,
                Context.MODE_PRIVATE
        );
        if (sp != null) {
            String modeName = sp.getString(PREF_KEY_REPEAT_MODE, Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(modeName);
        }
        return repeatMode;
    }

    private void restoreListPosition() {
        // getPreferences is this activity's own file, and "listIndex" defaults to row 0.
        SharedPreferences sp = getPreferences(MODE_PRIVATE);
        if (sp != null) {
            int index = sp.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    private void saveListPosition() {
        if (layoutManager != null) {
            // findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible, for
            // example with an empty list. That case is stored as 0.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }
            SharedPreferences sp = getPreferences(MODE_PRIVATE);
            if (sp != null) {
                SharedPreferences.Editor e = sp.edit();
                if (e != null) {
                    e.putInt("listIndex", index);
                    e.commit();
                }
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Runs only when the activity is recreated for a configuration change, so onDestroy and
        // onUserLeaveHint can tell this case from finishing.
        retainedForConfigChange = true;
        return (super.onRetainCustomNonConfigurationInstance());
    }

    @Override
    public void onPause() {
        super.onPause();
        // Playback stops only when the display rotation matches the one recorded in onCreate.
        // Leaving the screen stops the track, while a rotation (for example from 0 to 90) lets it
        // play on.
        if (audioService != null && audioService.isPlaying()) {
            WindowManager w = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
            Display d = w.getDefaultDisplay();
            if (d != null) {
                int rotation = d.getRotation();
                if (initialRotation == rotation) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(stopIntent);
                }
            }
        }
        saveListPosition();
        // Cleared here so that a later real exit stops playback again.
        retainedForConfigChange = false;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // On return from the write-settings screen, access is checked again. A granted request
        // moves on to the storage permission step; a refused one is dropped.
        if (requestCode == REQUEST_SYSTEM_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingPermissionType != -1 && pendingTrackIndex != -1) {
                    setSoundWithPermission(pendingPermissionType, pendingTrackIndex);
                }
            } else {
                pendingPermissionType = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The request code is the pending type, so each case maps to its RingtoneManager type, and
        // the track comes from pendingTrackIndex. A denial or empty result does nothing. The
        // pending pair is cleared in every case, the superclass ones included.
        switch (requestCode) {
            case REQUEST_PERMISSION_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case REQUEST_PERMISSION_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case REQUEST_PERMISSION_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionType = -1;
        pendingTrackIndex = -1;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    private boolean isDifferentFromLastBad(String url) {
        // False for a null uri, and for the uri of the last stream whose lookup failed, so
        // onPrepareDialog skips the network for it.
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * Written by the stream lookup's error callback and compared with item uris. volatile makes a
     * write from another thread visible to the main thread.
     */
    volatile String lastBadHtml;

    /**
     * True while the track info dialog is open. It is saved in the bundle so onCreate can restore
     * it.
     */
    boolean showingTrackInfo;

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The key names must match the ones onCreate reads back. A pending lookup item is saved
        // only when there is one.
        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog only while it is showing. Otherwise the
        // last stored value is kept.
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
        outState.putBoolean("StartProgressWhenActionReady", progressShowing);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    private SeekBar seekBar;
    private TextView trackTitleView;
    /**
     * Milliseconds between position refreshes.
     */
    private static final int SEEK_BAR_UPDATE_INTERVAL = 1000;
    /**
     * Shows the service position on the seek bar and the elapsed label. A position of -1 shows
     * "0:00". It posts itself again every SEEK_BAR_UPDATE_INTERVAL ms only while the service is
     * playing, so the updates stop once playback stops.
     */
    private Runnable seekUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null && seekBar != null) {
                int seekPos = audioService.getPosition();
                if (seekPos != -1) {
                    seekBar.setProgress(seekPos);
                    if (currentTimeView == null) {
                        currentTimeView = (TextView) findViewById(R.id.time_current);
                    }
                    if (currentTimeView != null) {
                        currentTimeView.setText(TimeFormatter.format(seekPos));
                    }
                } else {
                    seekBar.setProgress(seekPos);
                    if (currentTimeView == null) {
                        currentTimeView = (TextView) findViewById(R.id.time_current);
                    }
                    if (currentTimeView != null) {
                        currentTimeView.setText("0:00");
                    }
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(seekUpdater, SEEK_BAR_UPDATE_INTERVAL);
                }
            }
        }
    };

    /**
     * For TRACK_INFO_DIALOG, fills the dialog from the saved fields. For GETTING_INFO_DIALOG,
     * starts the lookup that will later open TRACK_INFO_DIALOG.
     */
    @Override
    protected void onPrepareDialog(int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == TRACK_INFO_DIALOG) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    // An empty or null title shows the track_has_no_title text instead.
                    textView.setText((trackInfoTitle != null && trackInfoTitle.length() > 0)
                            ? trackInfoTitle : getString(R.string.track_has_no_title));
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                // Each section, made of a heading, a divider line and a text view, is shown only
                // when its value is non-empty and set to GONE otherwise. Stream lookups blank
                // artist, album and year, so those sections disappear for streams.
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

                View descHeading = trackInfoView.findViewById(R.id.description_heading);
                View descLine = trackInfoView.findViewById(R.id.description_line);
                TextView descText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descHeading != null) {
                        descHeading.setVisibility(View.VISIBLE);
                    }
                    if (descLine != null) {
                        descLine.setVisibility(View.VISIBLE);
                    }
                    if (descText != null) {
                        descText.setText(trackInfoDescription);
                        descText.setVisibility(View.VISIBLE);

                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted so the scroll runs after the dialog lays out, when the
                            // content height is known. It restores the saved offset, or 0 for a
                            // new lookup.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descHeading != null) {
                        descHeading.setVisibility(View.GONE);
                    }
                    if (descLine != null) {
                        descLine.setVisibility(View.GONE);
                    }
                    if (descText != null) {
                        descText.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == GETTING_INFO_DIALOG) {
            if (pendingTrackItem != null) {
                final AudioItem item = pendingTrackItem;
                // Live streams query the stream server for its status. Other items read embedded
                // tags, from the asset file or from the remote uri.
                boolean doRemoteLookup = item.type.isLiveStream();
                if (doRemoteLookup) {
                    // It's a stream; get track and Shoutcast info
                    if (isDifferentFromLastBad(item.uri)) {
                        pendingTrackItem = item;
                        StreamInfoTask streamTask = new StreamInfoTask(
                                new StreamInfoTask.RemoteTrackInfoListener() {
                                    @Override
                                    public void onInfo(ShoutcastInfo info) {
                                        onTrackInfoReady(item, info);
                                    }

                                    @Override
                                    public void onError(String html, int errno) {
                                        // Only these two error codes record the uri as the last
                                        // failure, so any other error allows a retry on the next
                                        // request.
                                        if (errno == StreamInfoTask.ERROR_BAD_HTML || errno == StreamInfoTask.ERROR_UNREACHABLE) {
                                            lastBadHtml = html;
                                        }
                                    }
                                }
                        );
                        metadataTask = streamTask;
                        streamTask.execute(new String[]{item.uri});
                    } else {
                        // A stream that failed before opens the dialog at once with empty info and
                        // makes no new request.
                        onTrackInfoReady(item, ShoutcastInfo.empty());
                    }
                } else {
                    pendingTrackItem = item;
                    // Shared by the asset and remote lookups. A null TrackInfo still opens the
                    // dialog, with artist, album and year blank.
                    final TrackInfoCallback trackInfoCallback = new TrackInfoCallback() {
                        @Override
                        public void onTrackInfo(TrackInfo info) {
                            removeDialog(GETTING_INFO_DIALOG);
                            pendingTrackItem = null;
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
                            trackInfoScrollY = 0;
                            showingTrackInfo = true;
                            metadataTask = null;
                            showDialog(TRACK_INFO_DIALOG);
                        }
                    };
                    if (item.isAsset()) {
                        AssetTrackInfoTask assetTask = new AssetTrackInfoTask(trackInfoCallback);
                        metadataTask = assetTask;
                        try {
                            String path = item.uri;
                            // Assets live under the playlist's folder, if it has one
                            String folder = playlist != null ? playlist.folder : null;
                            // Example: folder "sounds" and uri "a.mp3" open "sounds/a.mp3". A null
                            // or empty folder opens the uri as it is.
                            if (folder != null && !"".equals(folder)) {
                                path = folder + "/" + path;
                            }

                            // AssetManager.openFd throws IOException for a missing asset or one
                            // stored compressed. In that case the catch below opens a dialog with
                            // only title and description.
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        } catch (IOException ioe) {
                            ioe.printStackTrace();
                            metadataTask = null;
                            pendingTrackItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(GETTING_INFO_DIALOG);
                                        pendingTrackItem = null;
                                        metadataTask = null;
                                        trackInfoTitle = item.title;
                                        trackInfoArtist = "";
                                        trackInfoAlbum = "";
                                        trackInfoYear = "";
                                        trackInfoShoutcast = "";
                                        trackInfoDescription = item.description;
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(TRACK_INFO_DIALOG);
                                    }
                                });
                            }
                        }
                    } else {
                        RemoteTrackInfoTask remoteTask = new RemoteTrackInfoTask(trackInfoCallback);
                        metadataTask = remoteTask;
                        remoteTask.execute(new String[]{item.uri});
                    }
                }
            } else {
                // Without a pending item there is nothing to look up, so the progress dialog is
                // removed and a toast is shown.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(GETTING_INFO_DIALOG);
                            Toast.makeText(Audio56126.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                        }
                    });
                }
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Save the playlist
        if (playlistExpandable && !Audio56126_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Both flags are reset so the next onStart binds the service again.
        if (serviceBound) {
            unbindService(serviceConnection);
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
        // View references are dropped here and looked up again later, by onStart for the seek bar
        // and by setStatusText for the title.
        trackTitleView = null;
        seekBar = null;
        hideRefreshAction();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists are refreshed here, based on the manager's stored status:
        // EXPANDED starts a new expansion, SAVED reloads the file with a one-day age, and any
        // other status does nothing.
        if (playlistExpandable) {
            AdHelper.reset();
            PlaylistStatus status = Audio56126_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(24 * 60 * 60 * 1000L);
            }
        }
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadBanner(
                this,
                (LinearLayout) findViewById(R.id.contentAdLayout)
        );
    }

    @Override
    public void onDestroy() {
        // Stops a playing track unless the activity is only being recreated for a configuration
        // change.
        if (audioService != null && !retainedForConfigChange) {
            // We are not just changing configuration, the activity is finished, so kill any active track
            if (audioService.isPlaying()) {
                Intent stopIntent = new Intent(audioService.getStopAction(), null,
                        this, audioService.getClass());
                startService(stopIntent);
            }
        }
        // A running lookup is cancelled so its callback does not open a dialog for a destroyed
        // activity.
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    protected boolean isParentReachable() {
        return activityState.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return ANALYTICS_TYPE;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return HANDLE_CUSTOM_WINDOW_COLOR;
    }

    @Override
    public String[] getParentClassNamesArray() {
        Resources resources = getResources();
        // The parent class names come from a string array resource.
        return resources.getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected void onUserLeaveHint() {
        // Stop playback when the user leaves, unless this is only a configuration change
        if (audioService != null && !retainedForConfigChange) {
            // A stop is sent only while the service is playing.
            if (audioService.isPlaying()) {
                Intent stopIntent = new Intent(audioService.getStopAction(), null,
                        this, audioService.getClass());
                startService(stopIntent);
            }
        }
    }

    /**
     * The intent carries only the file name. The playlist itself goes through the manager's static
     * setCurrentPlaylist, which must be called before startService.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev378700.app441919.Audio56126.PlaylistManager.action.SAVE", null,
                this, Audio56126_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev378700.app441919.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);

        Audio56126_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * The manager receives an empty playlist with id KEY, the current modes and the owner class,
     * plus the four array resource ids to fill it from. SAVE_AFTER_EXPANDING asks it to write the
     * result to the same file. The result arrives as a PLAYLIST_EXPANDED broadcast, which also
     * stops the spinner.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev378700.app441919.Audio56126.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio56126_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = KEY;
        expander.origin = Playlist.Origin.MANUAL;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClass = getClass().getName();
        Audio56126_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.mivorio.dev378700.app441919.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio56126_track_files);
        intent.putExtra("com.mivorio.dev378700.app441919.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio56126_track_titles);
        intent.putExtra("com.mivorio.dev378700.app441919.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio56126_track_descriptions);
        intent.putExtra("com.mivorio.dev378700.app441919.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio56126_track_types);

        intent.putExtra("com.mivorio.dev378700.app441919.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.mivorio.dev378700.app441919.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        showRefreshAction();
    }

    /**
     * Set from Playlist.isExpandable on the types and files arrays, or restored from the bundle.
     * onStop and onRestart use it to decide whether the manager is involved.
     */
    private boolean playlistExpandable;

    /**
     * If the refresh item exists, its action view is expanded now. If not, progressShowing records
     * the request and onCreateOptionsMenu starts it once the item is found.
     */
    private void showRefreshAction() {
        // Show an indeterminate progress action
        boolean menuReady = refreshMenuItem != null;
        if (menuReady) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
        }
        // If the refresh icon is not ready yet, start it when the menu is created
        progressShowing = !menuReady;
    }

    private void hideRefreshAction() {
        // Also clears the pending flag, so a menu created later does not start a spinner that is
        // no longer wanted.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressShowing = false;
    }

    static final String ANALYTICS_TYPE = "Soundboard";

    static final boolean HANDLE_CUSTOM_WINDOW_COLOR = false;

    /**
     * Context menu group ids. onContextItemSelected switches on them, so every value must be
     * distinct. Sharing the numbers 1 to 3 with the permission request codes causes no clash,
     * because groups and request codes are never compared with each other.
     */
    static final int MENU_GROUP_PLAY = 15;
    static final int MENU_GROUP_PLAY_ON_LINE = 14;
    static final int MENU_GROUP_SET_SOUND_RINGTONE = 1;
    static final int MENU_GROUP_SET_SOUND_NOTIFICATION = 2;
    static final int MENU_GROUP_SET_SOUND_ALARM = 3;

    static final int MENU_GROUP_PLAY_PAUSE = 16;
    static final int MENU_GROUP_PLAY_STOP = 17;
    static final int MENU_GROUP_PLAY_FROM_START = 18;
    static final int MENU_GROUP_ADD_TO_CACHE = 11;
    static final int MENU_GROUP_QUEUE_FOR_DOWNLOAD = 12;
    static final int MENU_GROUP_CANCEL_DOWNLOAD = 13;
    static final int MENU_GROUP_DELETE_FROM_CACHE = 19;
    static final int MENU_GROUP_SHOW_INFO = 6;
    static final int MENU_GROUP_SHARE = 4;

    /**
     * Both the resource-built list in onCreate and the expander seed in expandPlaylist get this
     * id, so a list built either way carries the same id.
     */
    static final String KEY = "Audio56126/playlist_17";
}
