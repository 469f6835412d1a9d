/*
 * Robolectric tests of AudioService playback driven by start intents: the repeat mode at a track's
 * end, the notification's content intent, a track that cannot be opened, and a play request for a
 * playlist the service does not hold yet. Most tests use the soundboard service from a ScreenHost
 * and move on with host.settle and host.pass; the last test builds a plain AudioService.
 */
package com.mivorio.dev378700.app441919;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    /**
     * Package prefix shared by the component names, actions and extras below.
     */
    private static final String X = "com.mivorio.dev378700.app441919.";
    private final ScreenHost host = new ScreenHost();
    private final AudioService service = host.soundboard;

    /**
     * Builds a playlist of asset tracks whose titles are a copy of the paths and whose third array
     * is all null.
     */
    private Playlist playlist(String... files) {
        String[] types = new String[files.length];
        java.util.Arrays.fill(types, "asset");
        Playlist.PlaylistExpander e = new Playlist.PlaylistExpander("Audio56122/playlist_1", null);
        // The owner class is the screen the notification must open, which
        // theNotificationOpensTheOwnerScreenFromTheNotification checks.
        e.ownerClass = X + "Audio56127";
        return e.addTracks(files, files.clone(), new String[files.length], types).build();
    }

    private void play(int index) {
        // The track index travels in an extra; settle is called so the checks that follow see the
        // started track.
        service.onStartCommand(new Intent(service.getPlayAction()).putExtra(X + "extra.TRACK_INDEX", index), 0, 1);
        host.settle();
    }

    @Test
    public void theEndOfATrackFollowsTheRepeatMode() {
        service.setPlaylist(playlist("sounds/beep.wav", "sounds/chime.wav"));
        // Plays the last track, so its end is also the end of the list.
        play(1);
        // Slightly longer than one track, so the track has ended.
        host.pass(ScreenHost.TRACK_MILLIS + 100);
        assertTrue("without repeat the last track ends playback", service.isStopped());

        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        play(1);
        host.pass(ScreenHost.TRACK_MILLIS + 100);
        // ALL_TRACKS wraps from the last track back to the first.
        assertEquals("sounds/beep.wav", service.getCurrentItem().uri);
        assertTrue(service.isPlaying());

        // Set while the first track plays; at its end that same track starts again.
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        host.pass(ScreenHost.TRACK_MILLIS + 100);
        assertEquals("sounds/beep.wav", service.getCurrentItem().uri);
        assertTrue(service.isPlaying());
    }

    @Test
    public void theNotificationOpensTheOwnerScreenFromTheNotification() {
        service.setPlaylist(playlist("sounds/beep.wav"));
        play(0);
        Notification n = shadowOf(service).getLastForegroundNotification();
        Intent open = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(X + "Audio56127", open.getComponent().getClassName());
        // The extra marks that the screen was opened from the notification.
        assertTrue(open.getBooleanExtra("fromNotification", false));
    }

    @Test
    public void aTrackThatCannotBeOpenedReportsAnError() {
        List<String> errors = new ArrayList<>();
        // The action and category must match what AudioService broadcasts for the receiver to get
        // it.
        IntentFilter filter = new IntentFilter(X + "broadcast.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                errors.add(intent.getStringExtra(X + "extra.ERROR_MESSAGE"));
            }
        }, filter);
        service.setPlaylist(playlist("sounds/missing.wav"));
        play(0);
        // Exactly one error for the single missing track, and playback stops instead of moving on.
        assertEquals(1, errors.size());
        assertTrue(service.isStopped());
    }

    @Test
    public void aPlayForAListItDoesNotHoldLoadsTheListFirst() throws Exception {
        // A fresh AudioService, separate from the host's, so it holds no playlist.
        AudioService audio = Robolectric.buildService(AudioService.class).create().get();
        Intent load = new Intent(host.app, Audio56122_PlaylistManager.class).setAction("load-me");
        Intent play = new Intent(X + "audio.action.PLAY")
                .putExtra(X + "extra.TRACK_INDEX", 1)
                .putExtra(X + "extra.PLAYLIST_ID", "Audio56122/playlist_1")
                .putExtra(X + "extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(host.app, 1, load, PendingIntent.FLAG_IMMUTABLE));
        audio.onStartCommand(play, 0, 1);
        // With no matching playlist, the service first fires the load PendingIntent, seen here as
        // a start of the manager with the test's action.
        assertEquals("load-me", shadowOf(host.app).getNextStartedService().getAction());

        // Delivers the loaded list through the static callback; the pending request for index 1
        // then plays chime.wav.
        AudioService.onPlaylistLoaded(playlist("sounds/beep.wav", "sounds/chime.wav"));
        host.settle();
        assertEquals("sounds/chime.wav", audio.getCurrentItem().uri);
        assertTrue(audio.isPlaying());
    }
}
