/*
 * Runs one set of user-level behaviours against each listed screen activity through a
 * parameterized Robolectric runner. setUp launches the screen. Each test then acts through views,
 * the toolbar menu, context menus, dialogs or lifecycle calls, and checks the result on the
 * ScreenHost's soundboard service, toasts, dialogs and started intents. host.settle follows each
 * action before the asserts. Resource names are built from the screen name, so Audio56122 reads
 * Audio56122_track_titles and Audio56122_activity_title.
 */
package com.mivorio.dev378700.app441919;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.os.Process;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.widget.SeekBar;
import android.widget.TextView;
import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collection;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** Every job of a player screen, driven as Android drives the screen. Each screen joins with one line. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ScreenJobsTest {
    /**
     * The "{0}" name labels every run with its screen's class name.
     */
    @Parameters(name = "{0}")
    public static Collection<Object[]> screens() {
        // Each entry is a class simple name in the app package, loaded by reflection in the
        // constructor.
        return Arrays.asList(new Object[][] {
                {"Audio56122"},
                {"Audio56123"},
                {"Audio56124"},
                {"Audio56126"},
                {"Audio56127"},
                {"Audio56129"},
                {"Audio56130"},
                {"Audio56131"},
                {"Audio56132"},
                {"Audio56133"},
                {"Audio56134"},
                {"Audio56135"},
                {"Audio56136"},
                {"Audio56137"},
                {"Audio56138"},
                {"Audio56139"},
        });
    }

    private final String screen;
    private final Class<? extends Activity> screenClass;
    private ScreenHost host;
    private ActivityController<? extends Activity> controller;
    private Activity activity;
    private String[] titles;

    public ScreenJobsTest(String screen) throws ClassNotFoundException {
        this.screen = screen;
        // asSubclass throws ClassCastException for a class that is not an Activity, failing that
        // parameter before any test.
        this.screenClass = Class.forName("com.mivorio.dev378700.app441919." + screen).asSubclass(Activity.class);
    }

    @Before
    public void setUp() {
        host = new ScreenHost();
        // Makes AsyncTask work run inline on the calling thread, so its results are already in
        // place when the asserts run.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Expected row and play order; index 0 is the track that plays on open.
        titles = host.app.getResources().getStringArray(res(screen + "_track_titles", "array"));
        start();
    }

    @After
    public void tearDown() {
        // Guards against setUp having failed before a controller existed.
        if (controller != null) {
            controller.pause().stop().destroy();
        }
    }

    private int res(String name, String type) {
        // getIdentifier returns 0 when a resource of that name and type is missing.
        return host.app.getResources().getIdentifier(name, type, host.app.getPackageName());
    }

    private boolean expandable() {
        // Whether the screen's type and file arrays make it expandable decides if the refresh and
        // stream tests apply.
        return Playlist.isExpandable(host.app, res(screen + "_track_types", "array"), res(screen + "_track_files", "array"));
    }

    private void start() {
        // setup() takes the launcher intent through create, start and resume.
        controller = Robolectric.buildActivity(screenClass, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
        activity = controller.get();
        host.settle();
    }

    private void restart() {
        controller.pause().stop().destroy();
        host.settle();
        start();
    }

    private RecyclerView list() {
        RecyclerView list = activity.findViewById(R.id.recycler);
        // Measures and lays out at 480x800 so the RecyclerView binds its view holders. Without
        // this, findViewHolderForAdapterPosition has nothing to return.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        return list;
    }

    private View row(int position) {
        // Only positions laid out inside the 800-pixel height have a view holder here.
        return list().findViewHolderForAdapterPosition(position).itemView;
    }

    private String playing() {
        AudioItem item = host.soundboard.getCurrentItem();
        // A paused or preparing track counts as nothing playing.
        return host.soundboard.isPlaying() && item != null ? item.title : null;
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        host.settle();
    }

    private Menu menu() {
        return ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
    }

    private void select(int id) {
        assertTrue(menu().performIdentifierAction(id, 0));
        host.settle();
    }

    private boolean checked(int id) {
        // Invalidating and settling re-runs menu preparation, so the checked flags reflect current
        // state.
        activity.invalidateOptionsMenu();
        host.settle();
        return menu().findItem(id).isChecked();
    }

    /** The row's context menu as a long press builds it, with the given group's item selected. */
    private void contextItem(int position, int group) {
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        row(position).createContextMenu(menu);
        MenuItem chosen = null;
        // When a group has several items, the last one found is chosen.
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group) {
                chosen = menu.getItem(i);
            }
        }
        if (chosen == null) {
            // Groups the screen handles but does not list in this menu.
            chosen = menu.add(group, position, 0, "item");
        }
        activity.onContextItemSelected(chosen);
    }

    private Intent nextService() {
        // Each call takes the next started service in order, so successive asserts see successive
        // requests.
        return shadowOf(host.app).getNextStartedService();
    }

    @Test
    public void openShowsTheTitleAndTheTracksAndPlaysTheFirst() {
        assertEquals(host.app.getString(res(screen + "_activity_title", "string")),
                ((Toolbar) activity.findViewById(R.id.toolbar)).getTitle().toString());
        assertEquals(titles.length, list().getAdapter().getItemCount());
        assertEquals(titles[0], ((TextView) row(0).findViewById(R.id.row_title)).getText().toString());
        assertEquals(titles[0], playing());
    }

    @Test
    public void theNotificationOpensThisScreenAgainWithTheTrackPlaying() {
        // The saved intent inside the last foreground notification's tap PendingIntent.
        Intent open = shadowOf(shadowOf(host.soundboard).getLastForegroundNotification().contentIntent).getSavedIntent();
        assertEquals(screenClass.getName(), open.getComponent().getClassName());
        assertTrue(open.getBooleanExtra("fromNotification", false));
        // A second activity is built from that intent while the service keeps playing.
        Robolectric.buildActivity(screenClass, open).setup();
        host.settle();
        assertEquals(titles[0], playing());
    }

    @Test
    public void aTrackAskedForAtLaunchPlaysOnceAndNotAgainAfterARotation() {
        controller.pause().stop().destroy();
        host.settle();
        // AutoPlayTrack 1 asks for the second track at launch.
        controller = Robolectric.buildActivity(screenClass, new Intent().putExtra("AutoPlayTrack", 1)).setup();
        activity = controller.get();
        host.settle();
        assertEquals(titles[1], playing());
        row(0).performClick();
        host.settle();
        WindowManager wm = (WindowManager) activity.getSystemService(Activity.WINDOW_SERVICE);
        shadowOf(wm.getDefaultDisplay()).setRotation(Surface.ROTATION_90);
        controller.recreate();
        host.settle();
        // After rotation the tapped track still plays, so the launch request did not replay.
        assertEquals(titles[0], playing());
    }

    @Test
    public void tappingARowPlaysThatTrack() {
        row(1).performClick();
        host.settle();
        assertEquals(titles[1], playing());
    }

    @Test
    public void transportButtonsControlThePlayer() {
        click(R.id.pause);
        assertTrue(host.soundboard.isPaused());
        click(R.id.play);
        assertEquals(titles[0], playing());
        click(R.id.next);
        assertEquals(titles[1], playing());
        click(R.id.prev);
        assertEquals(titles[0], playing());
        click(R.id.stop);
        assertTrue(host.soundboard.isStopped());
    }

    @Test
    public void thePlayingPositionMovesTheSeekBarAndTheTimeAlsoAfterComingBack() {
        // 2500 ms gives progress 2500 / 1000 = 2 and the time text "0:02".
        host.pass(2500);
        SeekBar bar = activity.findViewById(R.id.seek_bar);
        assertEquals(ScreenHost.TRACK_MILLIS, bar.getMax());
        assertEquals(2, bar.getProgress() / 1000);
        assertEquals("0:02", ((TextView) activity.findViewById(R.id.time_current)).getText().toString());
        controller.pause().stop();
        host.settle();
        // Play after coming back starts from zero, so 1500 ms later the integer division gives 1
        // and "0:01".
        controller.restart().resume();
        click(R.id.play);
        host.pass(1500);
        assertEquals(1, bar.getProgress() / 1000);
        assertEquals("0:01", ((TextView) activity.findViewById(R.id.time_current)).getText().toString());
    }

    @Test
    public void repeatModeCyclesIsSetByTheMenuAndSurvivesARestart() {
        // Three clicks cycle single, all, then off, each with its toast.
        click(R.id.indicator_repeat);
        assertEquals(host.app.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_repeat);
        assertEquals(host.app.getString(R.string.repeating_all_songs), ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_repeat);
        assertEquals(host.app.getString(R.string.repeat_is_off), ShadowToast.getTextOfLatestToast());
        assertTrue(checked(R.id.repeat_mode_off));

        select(R.id.repeat_mode_all);
        assertTrue(checked(R.id.repeat_mode_all));
        select(R.id.repeat_mode_single);
        assertTrue(checked(R.id.repeat_mode_single));
        // A full destroy and new activity; the checked item must come back from what was saved.
        restart();
        assertTrue(checked(R.id.repeat_mode_single));
    }

    @Test
    public void shareFromTheMenuAndFromARowSendsText() {
        select(R.id.share);
        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertTrue(sent.getStringExtra(Intent.EXTRA_TEXT).contains(titles[0]));

        // Group 4 of row 1 shares that row's title.
        contextItem(1, 4);
        sent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertTrue(sent.getStringExtra(Intent.EXTRA_TEXT).contains(titles[1]));
    }

    @Test
    public void ringtoneNotificationAndAlarmReachTheRingtoneService() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // MODE_ERRORED makes write-settings look not granted, so the screen asks for it first.
        writeSettings(AppOpsManager.MODE_ERRORED);
        contextItem(0, 1);
        // The system write-settings screen is asked for first, then the storage permission.
        AlertDialog settingsDialog = (AlertDialog) ShadowDialog.getLatestDialog();
        settingsDialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        host.settle();
        Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        writeSettings(AppOpsManager.MODE_ALLOWED);
        // Delivers the settings screen's result to the activity as if the user came back.
        shadowOf(activity).receiveResult(settings, Activity.RESULT_OK, null);
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Request code 1 with result 0, PackageManager.PERMISSION_GRANTED.
        activity.onRequestPermissionsResult(1, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[] {0});
        // Groups 1, 2 and 3 map to types 1, 2 and 4, RingtoneManager's ringtone, notification and
        // alarm types.
        assertRingtoneRequest(1);

        contextItem(0, 2);
        assertRingtoneRequest(2);
        contextItem(0, 3);
        assertRingtoneRequest(4);
    }

    /** The user's choice on the system write-settings screen. */
    private void writeSettings(int mode) {
        shadowOf(host.app.getSystemService(AppOpsManager.class))
                .setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), host.app.getPackageName(), mode);
    }

    private void assertRingtoneRequest(int type) {
        Intent intent = nextService();
        assertEquals(SetRingtoneService.class.getName(), intent.getComponent().getClassName());
        assertEquals(type, intent.getIntExtra("com.mivorio.dev378700.app441919.SetRingtoneService.RINGTONE_TYPE", 0));
        AudioItem item = intent.getParcelableExtra("com.mivorio.dev378700.app441919.SetRingtoneService.AUDIO_ITEM");
        assertEquals(titles[0], item.title);
    }

    @Test
    public void menuStopsAndTellsThereIsNoCurrentTrack() {
        // After a menu stop, going to the current track must only show the no-track toast.
        select(R.id.stop);
        assertTrue(host.soundboard.isStopped());
        select(R.id.goto_current_track);
        assertEquals(host.app.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void refreshExpandsTheListAndTheNextStartLoadsIt() {
        // A screen that cannot expand must not offer refresh at all.
        if (!expandable()) {
            assertNull(menu().findItem(R.id.refresh));
            return;
        }
        select(R.id.refresh);
        String prefs = "com.mivorio.dev378700.app441919." + screen + ".PlaylistManager";
        assertEquals("SAVED", host.app.getSharedPreferences(prefs, 0).getString("STATUS", null));
        assertEquals(titles.length, list().getAdapter().getItemCount());
        controller.pause().stop().destroy();
        host.settle();
        // ran is cleared so only the second start's actions are checked: LOAD must run and EXPAND
        // must not.
        host.ran.clear();
        start();
        String manager = "com.mivorio.dev378700.app441919." + screen + ".PlaylistManager.action.";
        assertTrue(host.ran.toString(), host.ran.contains(manager + "LOAD") && !host.ran.contains(manager + "EXPAND"));
        assertEquals(titles.length, list().getAdapter().getItemCount());
    }

    @Test
    public void leavingStopsPlaybackButARotationDoesNot() {
        WindowManager wm = (WindowManager) activity.getSystemService(Activity.WINDOW_SERVICE);
        // A rotation recreates the activity but must keep the same track playing.
        shadowOf(wm.getDefaultDisplay()).setRotation(Surface.ROTATION_90);
        controller.recreate();
        activity = controller.get();
        host.settle();
        assertEquals(titles[0], playing());

        controller.pause();
        host.settle();
        assertTrue(host.soundboard.isStopped());
        // Resumed again so tearDown's pause, stop and destroy follow a valid lifecycle order.
        controller.resume();
    }

    @Test
    public void trackInfoShowsTheAssetTags() throws Exception {
        // Metadata is registered for the same asset offset and length the screen passes to the
        // retriever.
        try (AssetFileDescriptor afd = host.app.getAssets().openFd("sounds/beep.wav")) {
            ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength()),
                    MediaMetadataRetriever.METADATA_KEY_ARTIST, "Test Artist");
        }
        // Group 6 opens the track info dialog.
        contextItem(0, 6);
        host.settle();
        Dialog info = ShadowDialog.getLatestDialog();
        assertEquals("Test Artist", ((TextView) info.findViewById(R.id.artist_text)).getText().toString());
        assertEquals(titles[0], ((TextView) info.findViewById(R.id.title_text)).getText().toString());
    }

    @Test
    public void trackInfoOfAnAssetSurvivesARotationWhileTheListLoadsAgain() {
        contextItem(0, 6);
        controller.recreate();
        activity = controller.get();
        // The platform shows the saved progress dialog again before the list is back.
        activity.showDialog(3);
        host.settle();
        Dialog info = ShadowDialog.getLatestDialog();
        assertEquals(titles[0], ((TextView) info.findViewById(R.id.title_text)).getText().toString());
    }

    @Test
    public void trackInfoShowsTheStreamStatus() throws Exception {
        if (!expandable()) {
            return;
        }
        // The last track is used as the stream entry.
        int stream = titles.length - 1;
        // The test expects the stream row's status request to reach this local server on port
        // 8000.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 8000), 0);
        server.createContext("/", exchange -> {
            // The title must come from the last comma-separated field, "Live Song".
            byte[] body = "<html><body>7,1,20,100,5,128,Live Song</body></html>".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            contextItem(stream, 6);
            host.settle();
        } finally {
            // Stopped in finally so the port is freed for the next screen's run even if the
            // request fails.
            server.stop(0);
        }
        Dialog info = ShadowDialog.getLatestDialog();
        String title = ((TextView) info.findViewById(R.id.title_text)).getText().toString();
        assertTrue(title, title.contains(titles[stream]) && title.contains("Live Song"));
        String status = ((TextView) info.findViewById(R.id.shoutcast_text)).getText().toString();
        assertTrue(status, status.contains(host.app.getString(R.string.metadata_status_online)));
    }

    @Test
    public void downloadGroupsReachTheCacheService() {
        // Group 19 must send a DELETE to the cache service carrying the item's FROM_URI.
        contextItem(0, 19);
        Intent intent = nextService();
        assertEquals(AudioCacheService.class.getName(), intent.getComponent().getClassName());
        assertEquals("com.mivorio.dev378700.app441919.AudioCache.action.DELETE", intent.getAction());
        assertNotNull(intent.getStringExtra("com.mivorio.dev378700.app441919.extra.FROM_URI"));
    }
}
