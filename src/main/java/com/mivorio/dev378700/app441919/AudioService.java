/*
 * Plays playlist tracks with a single MediaPlayer per service instance and moves it through
 * STOPPED, PREPARING, PLAYING and PAUSED in answer to start intents, MediaPlayer callbacks and
 * calls from bound screens. onStartCommand sends each action string to onPlay, pause, stop or
 * skip. play builds a fresh player for one playlist index, and onPrepared, onCompletion and
 * onError carry the cycle on from there. Every state change goes through setState, which copies
 * the state into the shared Playlist, starts or drops foreground mode, drives a once-a-second
 * position broadcast and sends STATE_CHANGED. Two static fields tie instances together: current
 * lets only one instance play, and waiting holds a PLAY until onPlaylistLoaded delivers its list.
 */
package com.mivorio.dev378700.app441919;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays a screen's playlist with MediaPlayer: bundled assets (playlist folder + file) and URLs.
 * Screens bind it for its state and command it with intents of its own actions; it reports through
 * local broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
    /** Playback states; name() is also the STATE extra of the STATE_CHANGED broadcast. */
    public enum State { STOPPED, PREPARING, PLAYING, PAUSED }

    /**
     * Start of every broadcast action and extra key sent or read here, so receivers and senders
     * must use these exact strings.
     */
    private static final String PREFIX = "com.mivorio.dev378700.app441919.";
    private static final String CHANNEL = "audio_playback";
    /**
     * A fixed id, so each startForeground call replaces the one playback notification instead of
     * adding another.
     */
    private static final int NOTIFICATION_ID = 3;

    /** The instance that plays now; a PLAY on another instance stops it. */
    private static AudioService current;
    /** The instance waiting for its playlist to be loaded after a PLAY for another list. */
    private static AudioService waiting;

    /**
     * Read from the PLAYER_TYPE extra of each PLAY and kept as it was when the extra is absent. It
     * is echoed in every STATE_CHANGED broadcast.
     */
    public int playerType;

    /**
     * Bound to the main looper, so the position ticker and the deferred play from onPlaylistLoaded
     * run on the same thread as onStartCommand.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable positionUpdater = new Runnable() {
        @Override
        public void run() {
            // The ticker posts itself again only while PLAYING, so pausing or stopping ends it.
            // Entering PLAYING in setState restarts it, giving broadcasts at 0, 1000, 2000 ms and
            // so on.
            if (isPlaying()) {
                broadcast(new Intent(PREFIX + "broadcast.POSITION_CHANGED").putExtra(PREFIX + "extra.SEEK_POSITION", getPosition()));
                handler.postDelayed(this, 1000);
            }
        }
    };
    private LocalBroadcastManager broadcastManager;
    private MediaPlayer player;
    /**
     * Assigned only in setState, so every change is mirrored and broadcast.
     */
    private State state = State.STOPPED;
    /**
     * The screen's own Playlist object, adopted as-is by setPlaylist, so the current index and
     * playbackState written here are what the screen reads.
     */
    private Playlist playlist;
    private AudioItem currentItem;
    /**
     * Used only while no playlist is adopted; setPlaylist overwrites both from the list.
     */
    private Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
    private Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
    private boolean autoPlay;
    /**
     * The list id and index of a held PLAY; the id is set only while this instance is the static
     * waiting one.
     */
    private String pendingPlaylistId;
    private int pendingIndex;

    /** A playlist manager loaded a fresh list: a PLAY that waited for this list now plays. */
    public static void onPlaylistLoaded(final Playlist playlist) {
        // waiting is read once into a local. The id is checked again inside the posted runnable,
        // because a later PLAY may change pendingPlaylistId before that runnable runs.
        final AudioService service = waiting;
        if (service != null && playlist != null && playlist.id != null && playlist.id.equals(service.pendingPlaylistId)) {
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    if (playlist.id.equals(service.pendingPlaylistId)) {
                        service.pendingPlaylistId = null;
                        waiting = null;
                        service.setPlaylist(playlist);
                        service.play(service.pendingIndex);
                    }
                }
            });
        }
    }

    /** A playlist manager expanded this base list; the screens hand the expanded list over themselves. */
    public static void onPlaylistExpanded(Playlist playlist) {
    }

    /** The start of this service's own action strings. */
    protected String getActionPrefix() {
        // Every get*Action method builds on this, so overriding it gives a subclass a separate set
        // of actions.
        return PREFIX + "audio.action.";
    }

    public String getPlayAction() {
        return getActionPrefix() + "PLAY";
    }

    public String getPauseAction() {
        return getActionPrefix() + "PAUSE";
    }

    public String getStopAction() {
        return getActionPrefix() + "STOP";
    }

    public String getNextAction() {
        return getActionPrefix() + "NEXT";
    }

    public String getPreviousAction() {
        return getActionPrefix() + "PREVIOUS";
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must be set before any broadcast; onCreate runs before onBind and onStartCommand.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new binder around this same instance.
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent or an action not listed falls through and does nothing.
        String action = intent == null ? null : intent.getAction();
        if (getPlayAction().equals(action)) {
            onPlay(intent);
        } else if (getPauseAction().equals(action)) {
            pause();
        } else if (getStopAction().equals(action)) {
            stop();
        } else if (getNextAction().equals(action)) {
            skip(true);
        } else if (getPreviousAction().equals(action)) {
            skip(false);
        }
        // If the process is killed, the system does not recreate the service until the next start.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        stop();
        // Cleared so a later onPlaylistLoaded does not post a play to a destroyed instance.
        if (waiting == this) {
            waiting = null;
        }
        super.onDestroy();
    }

    private void onPlay(Intent intent) {
        // With no TRACK_INDEX extra the first track, 0, is used.
        int index = intent.getIntExtra(PREFIX + "extra.TRACK_INDEX", 0);
        playerType = intent.getIntExtra(PREFIX + "extra.PLAYER_TYPE", playerType);
        String playlistId = intent.getStringExtra(PREFIX + "extra.PLAYLIST_ID");
        // A PLAYLIST_ID that names a list other than the adopted one defers the play. Without a
        // load intent, the PLAY is dropped by the return below.
        if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
            // Played from outside a screen (after a download): the list is loaded first.
            PendingIntent load = intent.getParcelableExtra(PREFIX + "extra.PLAYLIST_LOAD_INTENT");
            if (load != null) {
                pendingPlaylistId = playlistId;
                pendingIndex = index;
                // A later deferred PLAY on another instance replaces this one as waiting.
                waiting = this;
                try {
                    load.send();
                } catch (PendingIntent.CanceledException e) {
                    // Undoes the waiting state, so no load result can start this play later.
                    pendingPlaylistId = null;
                    waiting = null;
                    broadcastError(e.toString());
                }
            }
            return;
        }
        // Paused on the same index resumes from where the player stopped. Any other index, or no
        // player, goes to play, which starts the track from zero.
        if (state == State.PAUSED && playlist != null && playlist.isCurrentIndex(index) && player != null) {
            player.start();
            setState(State.PLAYING);
            return;
        }
        play(index);
    }

    private void play(int index) {
        // Stopping the other instance first keeps a single instance playing across all of them.
        if (current != null && current != this) {
            current.stop();
        }
        current = this;
        // The old player is released before a new one is built; its late callbacks then fail the
        // mp == player checks.
        releasePlayer();
        AudioItem item = playlist == null ? null : playlist.getItem(index);
        // No playlist, or a null item from getItem, clears the track and reports STOPPED without
        // building a player.
        if (item == null) {
            currentItem = null;
            setState(State.STOPPED);
            return;
        }
        playlist.setCurrentIndex(index);
        currentItem = item;
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (item.isAsset()) {
                // An asset path is taken relative to the playlist folder: folder "sounds" and uri
                // "beep.wav" give "sounds/beep.wav". A null or empty folder uses the uri
                // unchanged.
                String path = item.uri;
                if (playlist.folder != null && !"".equals(playlist.folder)) {
                    path = playlist.folder + "/" + path;
                }
                // The descriptor is closed once setDataSource returns; MediaPlayer has already
                // taken the offset and length it needs.
                try (AssetFileDescriptor afd = getAssets().openFd(path)) {
                    player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                }
            } else {
                player.setDataSource(item.uri);
            }
            // Preparation finishes later in onPrepared, which starts playback; until then the
            // state is PREPARING.
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            releasePlayer();
            setState(State.STOPPED);
            broadcastError(e.getMessage() != null ? e.getMessage() : e.toString());
            return;
        }
        // Track-change broadcasts go out once preparation has been started, before any audio
        // plays.
        setState(State.PREPARING);
        broadcast(new Intent(PREFIX + "broadcast.TRACK_CHANGED"));
        broadcast(new Intent(PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED"));
    }

    private void pause() {
        // Only a PLAYING player is paused; calls while PREPARING, PAUSED or STOPPED do nothing.
        if (state == State.PLAYING && player != null) {
            player.pause();
            setState(State.PAUSED);
        }
    }

    private void stop() {
        releasePlayer();
        // The player is always released, but STATE_CHANGED is sent only on a real change.
        if (state != State.STOPPED) {
            setState(State.STOPPED);
        }
        if (current == this) {
            current = null;
        }
    }

    private void skip(boolean forward) {
        // An empty or absent list makes next and previous no-ops.
        if (playlist == null || playlist.size() == 0) {
            return;
        }
        if (forward) {
            // The Playlist moves its own current index; play then starts whatever index it lands
            // on.
            playlist.next(Playlist.Advance.MANUAL);
        } else {
            playlist.previous();
        }
        play(playlist.getCurrentIndex());
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            // Nulled so callbacks from the released player fail the identity checks.
            player = null;
        }
    }

    private void setState(State newState) {
        state = newState;
        // Mirrors the state into the shared Playlist for screens that read it.
        if (playlist != null) {
            playlist.playbackState = newState;
        }
        if (newState == State.PLAYING) {
            // Each entry into PLAYING refreshes the foreground notification text. Removing pending
            // ticks first keeps a single ticker running.
            startForeground(NOTIFICATION_ID, buildNotification());
            handler.removeCallbacks(positionUpdater);
            handler.post(positionUpdater);
        } else if (newState == State.STOPPED) {
            // PAUSED keeps foreground mode and the notification; only STOPPED removes them.
            stopForeground(true);
        }
        broadcast(new Intent(PREFIX + "broadcast.STATE_CHANGED")
                .putExtra(PREFIX + "extra.STATE", newState.name())
                .putExtra(PREFIX + "extra.PLAYER_TYPE", playerType));
    }

    /** The notification of the playing track; a tap opens the playlist's own screen. */
    private Notification buildNotification() {
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Channels exist only from API 26 on. Creating one again with the same id does not add a
        // second channel.
        if (Build.VERSION.SDK_INT >= 26) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL, getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW));
        }
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(getNowPlayingText())
                .setOngoing(true);
        // Request code 0 with FLAG_UPDATE_CURRENT means each new notification replaces the extras
        // of the one tap intent.
        if (playlist != null && playlist.ownerClass != null) {
            Intent open = new Intent().setComponent(new ComponentName(this, playlist.ownerClass))
                    .putExtra("fromNotification", true)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            builder.setContentIntent(PendingIntent.getActivity(this, 0, open,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        }
        return builder.build();
    }

    private void broadcastError(String message) {
        broadcast(new Intent(PREFIX + "broadcast.ERROR").putExtra(PREFIX + "extra.ERROR_MESSAGE", message));
    }

    private void broadcast(Intent intent) {
        // An intent matches only filters that list all its categories, so receivers' filters must
        // include CATEGORY_DEFAULT.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.sendBroadcast(intent);
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // Ignores a player that play has already replaced.
        if (mp == player) {
            mp.start();
            setState(State.PLAYING);
        }
    }

    /** The next track follows the playlist's repeat mode; past the end without repeat, playback stops. */
    @Override
    public void onCompletion(MediaPlayer mp) {
        if (mp != player || playlist == null) {
            return;
        }
        // The index before the advance tells whether next moved. On the last of three tracks, if
        // the index stays 2 with repeat OFF, playback stops; with repeat on, that same index plays
        // again.
        int index = playlist.getCurrentIndex();
        playlist.next(Playlist.Advance.AUTOMATIC);
        if (playlist.getCurrentIndex() != index || getRepeatMode() != Playlist.RepeatMode.OFF) {
            play(playlist.getCurrentIndex());
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // Returning true marks the error handled, so MediaPlayer does not also call onCompletion.
        releasePlayer();
        setState(State.STOPPED);
        broadcastError(getString(R.string.unable_to_play_track, what));
        return true;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /** Adopts this very playlist, so the screen and the service share one current index. */
    public void setPlaylist(Playlist playlist) {
        // Adopts the object itself, not a copy, and takes the list's repeat and shuffle modes.
        this.playlist = playlist;
        if (playlist != null) {
            repeatMode = playlist.repeatMode;
            shuffleMode = playlist.shuffleMode;
            // Auto-play starts only from STOPPED and only at a valid current index, so handing
            // over a list while playing does not restart it.
            if (autoPlay && state == State.STOPPED && playlist.isValidIndex(playlist.getCurrentIndex())) {
                play(playlist.getCurrentIndex());
            }
        }
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public boolean isPlaying() {
        return state == State.PLAYING;
    }

    public boolean isPaused() {
        return state == State.PAUSED;
    }

    public boolean isStopped() {
        return state == State.STOPPED;
    }

    /** Playing from the network rather than from a bundled file. */
    public boolean isStreaming() {
        // PREPARING counts, so this is already true while a stream buffers.
        return currentItem != null && !currentItem.isAsset() && state != State.STOPPED;
    }

    public boolean hasCurrentTrack() {
        return currentItem != null;
    }

    public String getNowPlayingText() {
        return currentItem == null ? getString(R.string.no_track) : currentItem.title;
    }

    /** The position in ms, or -1 when nothing is loaded. */
    public int getPosition() {
        // Position is read only while PLAYING or PAUSED; during PREPARING the result is -1.
        return player != null && (state == State.PLAYING || state == State.PAUSED) ? player.getCurrentPosition() : -1;
    }

    /** The current track's length in ms, or -1 when nothing is loaded. */
    public int getDuration() {
        return player != null && (state == State.PLAYING || state == State.PAUSED) ? player.getDuration() : -1;
    }

    public State getPlaybackState() {
        return state;
    }

    public Playlist.RepeatMode getRepeatMode() {
        // An adopted playlist's mode wins over the service's own field.
        return playlist != null ? playlist.repeatMode : repeatMode;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        // Both copies are written so the getter agrees whether or not a playlist is adopted.
        repeatMode = mode;
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : shuffleMode;
    }

    /** With auto-play on, a handed-over playlist starts at its current index. */
    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    /** Puts the current track back to its start. */
    public void resetPosition() {
        if (player != null && (state == State.PLAYING || state == State.PAUSED)) {
            player.seekTo(0);
            // seekTo completes asynchronously, so position 0 is broadcast at once rather than
            // waiting for the ticker.
            broadcast(new Intent(PREFIX + "broadcast.POSITION_CHANGED").putExtra(PREFIX + "extra.SEEK_POSITION", 0));
        }
    }
}
