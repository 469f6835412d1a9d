/*
 * Checks that SetRingtoneService copies a bundled asset sound into the public folder for the
 * chosen type, records it in MediaStore and makes it the default, or broadcasts ERROR when the
 * asset is missing. Each test builds a one-track playlist item and runs onHandleIntent directly.
 * It then idles the main looper so local broadcasts reach the broadcasts list, and reads the
 * inserted rows from the provider registered in setUp.
 */
package com.mivorio.dev378700.app441919;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    /**
     * Actions and extras are this prefix plus a suffix. The receiver strips the prefix again, so
     * broadcasts holds only suffixes such as RINGTONE_SET.
     */
    private static final String PREFIX = "com.mivorio.dev378700.app441919.SetRingtoneService.";

    /** Host part: a MediaStore that keeps rows by path (Robolectric's own refuses the _data column). */
    public static class MediaProvider extends ContentProvider {
        /**
         * Keyed by the id that insert returns, which is the row count plus one, so the first
         * insert gives id 1.
         */
        final Map<Long, ContentValues> rows = new HashMap<>();

        @Override public boolean onCreate() { return true; }
        @Override public Uri insert(Uri uri, ContentValues values) {
            long id = rows.size() + 1;
            rows.put(id, new ContentValues(values));
            return ContentUris.withAppendedId(uri, id);
        }
        @Override public int delete(Uri uri, String selection, String[] args) {
            int before = rows.size();
            // Only args[0] is used and the selection text is ignored: every row whose DATA equals
            // it is removed, and the number removed is returned.
            rows.values().removeIf(row -> row.getAsString(MediaStore.MediaColumns.DATA).equals(args[0]));
            return before - rows.size();
        }
        @Override public String getType(Uri uri) {
            // Reads the MIME type from the stored row whose id ends the uri, so only rows inserted
            // here have a type.
            return rows.get(ContentUris.parseId(uri)).getAsString(MediaStore.MediaColumns.MIME_TYPE);
        }
        /**
         * Tests read rows straight from the map, so queries give no cursor and updates change
         * nothing.
         */
        @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) { return null; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    private final Application ctx = RuntimeEnvironment.getApplication();
    private final List<String> broadcasts = new ArrayList<>();
    private MediaProvider media;

    @Before
    public void setUp() {
        // A fresh map-backed provider is registered under the MediaStore authority for every test.
        media = Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);
        IntentFilter filter = new IntentFilter(PREFIX + "RINGTONE_SET");
        filter.addAction(PREFIX + "ERROR");
        LocalBroadcastManager.getInstance(ctx).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent.getAction().substring(PREFIX.length()));
            }
        }, filter);
    }

    /**
     * The item is entry 0 of a playlist titled Beep with source kind asset. When folder is not
     * null, file is relative to it.
     */
    private void setSound(String folder, String file, int type) {
        AudioItem item = new Playlist.PlaylistExpander(ctx).addTracks(new String[]{file}, new String[]{"Beep"},
                new String[]{""}, new String[]{"asset"}).build().getItem(0);
        Intent intent = new Intent(ctx, SetRingtoneService.class).putExtra(PREFIX + "AUDIO_ITEM", item)
                .putExtra(PREFIX + "AUDIO_FOLDER", folder).putExtra(PREFIX + "RINGTONE_TYPE", type);
        // onHandleIntent runs on the test thread, so the copy is done when it returns. Idling then
        // delivers the local broadcasts it queued.
        Robolectric.buildService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);
        shadowOf(getMainLooper()).idle();
    }

    @Test
    public void eachTypeCopiesTheSoundAndMakesItTheDefault() throws Exception {
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        String[] dirs = {Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS, Environment.DIRECTORY_ALARMS};
        String[] flags = {MediaStore.Audio.Media.IS_RINGTONE, MediaStore.Audio.Media.IS_NOTIFICATION, MediaStore.Audio.Media.IS_ALARM};
        byte[] beep;
        try (InputStream in = ctx.getAssets().open("sounds/beep.wav")) {
            beep = in.readAllBytes();
        }
        for (int i = 0; i < 3; i++) {
            // The first two types pass the full asset path with no folder. The alarm case splits
            // the path into folder sounds and file beep.wav, and both forms must give the same
            // copy.
            if (i < 2) setSound(null, "sounds/beep.wav", types[i]);
            else setSound("sounds", "beep.wav", types[i]); // a playlist with an asset folder
            // broadcasts grows across the loop, so entry i belongs to call i.
            assertEquals("RINGTONE_SET", broadcasts.get(i));
            // The default uri's trailing id picks the row. For i = 2 the expected copy is the
            // public Alarms folder plus /beep.wav with IS_ALARM true, so only the file name
            // reaches the destination.
            Uri uri = RingtoneManager.getActualDefaultRingtoneUri(ctx, types[i]);
            ContentValues row = media.rows.get(ContentUris.parseId(uri));
            String path = Environment.getExternalStoragePublicDirectory(dirs[i]) + "/beep.wav";
            assertEquals(path, row.getAsString(MediaStore.MediaColumns.DATA));
            assertEquals("Beep", row.getAsString(MediaStore.MediaColumns.TITLE));
            assertTrue(row.getAsString(MediaStore.MediaColumns.MIME_TYPE).startsWith("audio/"));
            assertTrue(row.getAsBoolean(flags[i]));
            assertArrayEquals(beep, Files.readAllBytes(Paths.get(path)));
        }
    }

    @Test
    public void missingAssetSendsErrorAndKeepsTheDefault() {
        // A missing asset must give exactly one ERROR and no RINGTONE_SET, and the ringtone
        // default, unset at start, stays null.
        setSound("", "sounds/none.wav", RingtoneManager.TYPE_RINGTONE);
        assertEquals(List.of("ERROR"), broadcasts);
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(ctx, RingtoneManager.TYPE_RINGTONE));
    }
}
