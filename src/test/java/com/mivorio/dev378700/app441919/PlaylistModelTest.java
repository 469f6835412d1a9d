/*
 * Checks Playlist and AudioItem without any service. It covers which track lists can be expanded,
 * whether an item keeps its fields through a Parcel, and how the cursor moves under each repeat
 * mode and advance kind.
 */
package com.mivorio.dev378700.app441919;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.Parcel;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PlaylistModelTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Two asset tracks and one url track with empty descriptions; the parcel test uses the url
     * track at index 2.
     */
    private Playlist threeTracks(Playlist.RepeatMode mode) {
        Playlist.PlaylistExpander e = new Playlist.PlaylistExpander(app);
        e.repeatMode = mode;
        return e.addTracks(new String[] {"a", "b", "http://h/c"}, new String[] {"A", "B", "C"},
                new String[] {"", "", ""}, new String[] {"asset", "asset", "url"}).build();
    }

    @Test
    public void onlyAListWithANonAssetTrackIsExpandable() {
        // The test expects the 56122 arrays to hold only asset tracks and the 56123 arrays to hold
        // at least one track of another type.
        assertFalse(Playlist.isExpandable(app, R.array.Audio56122_track_types, R.array.Audio56122_track_files));
        assertTrue(Playlist.isExpandable(app, R.array.Audio56123_track_types, R.array.Audio56123_track_files));
    }

    @Test
    public void audioItemSurvivesAParcel() {
        AudioItem item = threeTracks(Playlist.RepeatMode.OFF).getItem(2);
        item.year = "1999";
        Parcel parcel = Parcel.obtain();
        item.writeToParcel(parcel, 0);
        // Reading must start again at position 0, since writing left the position after the data.
        parcel.setDataPosition(0);
        AudioItem copy = AudioItem.CREATOR.createFromParcel(parcel);
        assertEquals("http://h/c", copy.uri);
        assertEquals("C", copy.title);
        assertEquals("1999", copy.year);
        assertTrue(copy.isDownloadable());
        assertFalse(copy.isAsset());
    }

    @Test
    public void indexRules() {
        Playlist p = threeTracks(Playlist.RepeatMode.OFF);
        assertFalse(p.isValidIndex(-1));
        assertFalse(p.isValidIndex(3));
        // A new playlist has no current track; the first manual next then selects index 0.
        assertNull(p.getCurrentItem());
        p.next(Playlist.Advance.MANUAL);
        assertEquals(0, p.getCurrentIndex());
        p.setCurrentIndex(2);
        p.next(Playlist.Advance.MANUAL);
        assertEquals("without repeat the cursor stays on the last track", 2, p.getCurrentIndex());
        p.setCurrentIndex(0);
        // Without repeat, previous on the first track stays at 0 instead of wrapping.
        p.previous();
        assertEquals(0, p.getCurrentIndex());
        assertEquals(2, p.indexOfUri("http://h/c"));
    }

    @Test
    public void repeatModesWrapOrHoldTheCursor() {
        Playlist all = threeTracks(Playlist.RepeatMode.ALL_TRACKS);
        all.setCurrentIndex(2);
        all.next(Playlist.Advance.MANUAL);
        assertEquals(0, all.getCurrentIndex());
        // With ALL_TRACKS the cursor wraps both ways: next from 2 goes to 0, and previous from 0
        // goes back to 2.
        all.previous();
        assertEquals(2, all.getCurrentIndex());

        Playlist one = threeTracks(Playlist.RepeatMode.ONE_TRACK);
        one.setCurrentIndex(1);
        one.next(Playlist.Advance.AUTOMATIC);
        assertEquals("a finished track repeats", 1, one.getCurrentIndex());
        one.next(Playlist.Advance.MANUAL);
        assertEquals("a skip still moves on", 2, one.getCurrentIndex());
    }
}
