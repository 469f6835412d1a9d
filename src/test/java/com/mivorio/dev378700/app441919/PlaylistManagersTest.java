/*
 * Runs one shared set of scenarios against every numbered playlist manager service, with each test
 * instance bound to one number. Commands go in as explicit intents handed straight to
 * onHandleIntent. Results are read back from the broadcasts the manager posts through
 * LocalBroadcastManager and from its static status and playlist accessors, which are found by
 * signature, not by name. Each handle call idles the main looper so that posted broadcasts reach
 * the receiver registered before the test.
 */
package com.mivorio.dev378700.app441919;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** The same scenarios over all 18 playlist managers, driven through their own intents. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagersTest {
    private static final String PKG = "com.mivorio.dev378700.app441919.";
    /**
     * Extra keys carry no manager number, unlike the action and broadcast names built by prefix().
     */
    private static final String EXTRA = PKG + "PlaylistManager.extra.";

    @Parameters(name = "{0}")
    public static Collection<Object[]> managers() {
        List<Object[]> list = new ArrayList<>();
        // The inclusive bounds give the 18 numbers 56122 to 56139, one test instance each.
        for (int n = 56122; n <= 56139; n++) {
            list.add(new Object[] {n});
        }
        return list;
    }

    private final int number;
    private final Class<?> managerClass;
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Intent> broadcasts = new ArrayList<>();

    public PlaylistManagersTest(int number) throws ClassNotFoundException {
        this.number = number;
        this.managerClass = Class.forName(PKG + "Audio" + number + "_PlaylistManager");
    }

    @Before
    public void listen() {
        IntentFilter filter = new IntentFilter();
        for (String b : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_SAVED", "PLAYLIST_EXPANDED", "ERROR"}) {
            filter.addAction(prefix() + "broadcast." + b);
        }
        // Lets broadcasts that carry CATEGORY_DEFAULT still match, because every category of an
        // intent must appear in the filter.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    private String prefix() {
        // Ends in a dot; the preference file name used in staticReadersFollowTheStoredStatus is
        // this same string without it.
        return PKG + "Audio" + number + ".PlaylistManager.";
    }

    private String screen() {
        // The two managers without a screen expand the arrays of Audio56127.
        return "Audio" + (number == 56125 || number == 56128 ? 56127 : number);
    }

    private int array(String name) {
        // getIdentifier returns 0 for a name that does not exist, so a missing array reaches the
        // manager as id 0.
        return app.getResources().getIdentifier(screen() + "_" + name, "array", app.getPackageName());
    }

    private IntentService manager() {
        // The service is only created, never started, so nothing runs until handle() calls it
        // directly.
        return (IntentService) Robolectric.buildService(managerClass.asSubclass(IntentService.class)).create().get();
    }

    private void handle(IntentService service, Intent intent) throws Exception {
        // onHandleIntent is protected on IntentService, so reflection lets the test run it
        // synchronously on the test thread instead of on a worker thread.
        Method m = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
        m.setAccessible(true);
        m.invoke(service, intent);
        // Broadcasts sent during handling are delivered only when the main looper runs.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Intent intent(String action) {
        return new Intent(prefix() + "action." + action, null, app, managerClass);
    }

    private Method staticMethod(Class<?> returns, Class<?>... params) {
        // Matches on static modifier, exact return type and exact parameter types, and returns the
        // first hit. Each signature must therefore belong to one static method for the lookup to
        // be unambiguous; the method name plays no part.
        for (Method m : managerClass.getDeclaredMethods()) {
            if (Modifier.isStatic(m.getModifiers()) && m.getReturnType() == returns && Arrays.equals(m.getParameterTypes(), params)) {
                m.setAccessible(true);
                return m;
            }
        }
        throw new AssertionError("no static " + returns.getSimpleName() + " method in " + managerClass);
    }

    private PlaylistStatus status() throws Exception {
        return (PlaylistStatus) staticMethod(PlaylistStatus.class, ContextWrapper.class).invoke(null, app);
    }

    private Playlist current() throws Exception {
        return (Playlist) staticMethod(Playlist.class).invoke(null);
    }

    private Intent last(String broadcast) {
        // Scanning from the end returns the most recent broadcast of that kind, or null if none
        // arrived.
        for (int i = broadcasts.size() - 1; i >= 0; i--) {
            if (broadcasts.get(i).getAction().equals(prefix() + "broadcast." + broadcast)) {
                return broadcasts.get(i);
            }
        }
        return null;
    }

    private void expandAndSave(String filename) throws Exception {
        // Seeds the manager's current playlist with a trackless list whose id and owner the later
        // assertions expect back. EXPAND then fills it from the screen's four arrays and, with
        // SAVE_AFTER_EXPANDING, writes it to the given file.
        staticMethod(void.class, Playlist.class).invoke(null, new Playlist.PlaylistExpander(screen() + "/playlist_1", "owner").build());
        Intent expand = intent("EXPAND")
                .putExtra(EXTRA + "FILES_RES_ID", array("track_files"))
                .putExtra(EXTRA + "TITLES_RES_ID", array("track_titles"))
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", array("track_descriptions"))
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", array("track_types"))
                .putExtra(EXTRA + "FILENAME", filename)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
        handle(manager(), expand);
    }

    @Test
    public void loadOfMissingFileIsNotFound() throws Exception {
        // No such file exists in the app's files directory, so loading must report NOT_FOUND both
        // in the stored status and, as the enum name, in the broadcast's STATUS extra.
        handle(manager(), intent("LOAD").putExtra(EXTRA + "FILENAME", "missing.json"));
        assertEquals(PlaylistStatus.NOT_FOUND, status());
        assertEquals(PlaylistStatus.NOT_FOUND.name(), last("PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void expandSavesAndLoadGivesTheSameTracks() throws Exception {
        String[] titles = app.getResources().getStringArray(array("track_titles"));
        expandAndSave("list.json");
        assertNotNull(last("PLAYLIST_EXPANDED"));
        assertEquals(titles.length, current().size());
        assertEquals("owner", current().ownerClass);
        assertEquals(PlaylistStatus.SAVED, status());
        assertNotNull(last("PLAYLIST_SAVED"));
        assertTrue(app.getFileStreamPath("list.json").exists());

        // Clearing the current playlist first ensures the tracks checked below come from the file,
        // not from memory.
        staticMethod(void.class, Playlist.class).invoke(null, (Playlist) null);
        handle(manager(), intent("LOAD").putExtra(EXTRA + "FILENAME", "list.json"));
        // Without a MAX_AGE extra, the file saved just before loads as FRESH.
        assertEquals(PlaylistStatus.FRESH, status());
        assertEquals(screen() + "/playlist_1", last("PLAYLIST_LOADED").getStringExtra(EXTRA + "PLAYLIST_ID"));
        Playlist loaded = current();
        assertEquals(titles.length, loaded.size());
        assertEquals("owner", loaded.ownerClass);
        for (int i = 0; i < titles.length; i++) {
            assertEquals(titles[i], loaded.getItem(i).title);
        }
    }

    @Test
    public void loadOlderThanMaxAgeIsStale() throws Exception {
        expandAndSave("old.json");
        // Sleeping 20 ms makes the file older than the 5 ms MAX_AGE_MILLISECS passed below, so the
        // load must report STALE.
        Thread.sleep(20);
        handle(manager(), intent("LOAD").putExtra(EXTRA + "FILENAME", "old.json").putExtra(EXTRA + "MAX_AGE_MILLISECS", 5L));
        assertEquals(PlaylistStatus.STALE, status());
        assertNotNull(last("PLAYLIST_NOT_LOADED"));
    }

    @Test
    public void saveWithoutFilenameIsAnError() throws Exception {
        expandAndSave("list.json");
        // The SAVE intent carries no FILENAME extra, which must end in ERROR_SAVING and an ERROR
        // broadcast.
        handle(manager(), intent("SAVE"));
        assertEquals(PlaylistStatus.ERROR_SAVING, status());
        assertNotNull(last("ERROR"));
    }

    @Test
    public void cancelTurnsTheNextLoadIntoCancelled() throws Exception {
        IntentService service = manager();
        // CANCEL goes through onStartCommand, the path a real start takes, while LOAD is handled
        // directly. The test expects the cancel to be noted when it arrives and to turn the
        // following load into CANCELLED_LOADING.
        service.onStartCommand(intent("CANCEL"), 0, 1);
        handle(service, intent("LOAD").putExtra(EXTRA + "FILENAME", "missing.json"));
        assertEquals(PlaylistStatus.CANCELLED_LOADING, status());
        assertNotNull(last("ERROR"));
    }

    @Test
    public void staticReadersFollowTheStoredStatus() throws Exception {
        for (PlaylistStatus s : PlaylistStatus.values()) {
            // commit writes the status synchronously, so the readers below see it at once.
            app.getSharedPreferences(prefix().substring(0, prefix().length() - 1), 0).edit().putString("STATUS", s.name()).commit();
            assertEquals(s, status());
            for (Method m : managerClass.getDeclaredMethods()) {
                // Every static boolean method is treated as a status reader that takes one context
                // argument.
                if (!Modifier.isStatic(m.getModifiers()) || m.getReturnType() != boolean.class) {
                    continue;
                }
                m.setAccessible(true);
                String name = m.getName();
                // Every reader counts EXPANDING as busy; the loading and saving readers add their own step.
                boolean expected = s == PlaylistStatus.EXPANDING
                        || (name.contains("Loading") && s == PlaylistStatus.LOADING)
                        || ((name.contains("Saving") || name.equals("isBusy")) && s == PlaylistStatus.SAVING);
                // For example, at LOADING only the methods whose names contain Loading must answer
                // true, and isBusy must answer false.
                assertEquals(name + " at " + s, expected, m.invoke(null, app));
            }
        }
    }
}
