/*
 * A Playlist holds AudioItems and a cursor index that next() and previous() move according to the
 * repeat and shuffle modes. PlaylistExpander gathers tracks from four parallel string arrays and
 * build()s a Playlist. PlaylistStore writes a Playlist to an app-private JSON file, and later
 * load()s that file and turns it back into one with readPlaylist(). Both helpers share the
 * Progress states, whose CANCELLED may be set from another thread. load must run before
 * readPlaylist, which parses the JSON that load keeps.
 */
package com.mivorio.dev378700.app441919;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

/**
 * A screen's list of tracks with a cursor. Instances come from {@link PlaylistExpander#build()} and
 * {@link PlaylistStore#readPlaylist(Context)}.
 */
public class Playlist {
    /**
     * OFF stops at either end. ONE_TRACK repeats the current track when it ends by itself.
     * ALL_TRACKS wraps around in both directions.
     */
    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    /**
     * SHUFFLE makes next() pick a uniformly random index, which may be the current one again.
     * previous() ignores the shuffle mode.
     */
    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    /** Why the cursor moves: by the user, or at the end of a track. */
    public enum Advance { MANUAL, AUTOMATIC }

    public enum Origin { MANUAL }

    private static final String ASSET = "asset";
    /**
     * One generator shared by every playlist.
     */
    private static final Random RANDOM = new Random();

    /** Identity, "AudioNNNNN/playlist_N". */
    public String id;
    public String ownerClass;
    public Origin origin = Origin.MANUAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    /** Asset sub-folder; null or empty opens an asset by its uri alone. */
    public String folder;
    /**
     * Saved and restored with the file. The adapter reads it to pick the current row's marker.
     */
    public AudioService.State playbackState = AudioService.State.STOPPED;
    /**
     * save writes only artist, album, artwork, genre and description. plays, trackType, sortOrder
     * and link are set only by build and do not survive a save and reload.
     */
    public String artist, album, artwork, genre, description, plays, trackType, sortOrder, link;
    /**
     * Parallel arrays, where entry i of each describes track i. readPlaylist leaves them null;
     * only build fills them.
     */
    public String[] files, titles, descriptions, trackTypes;

    /**
     * Filled only by PlaylistExpander.build and PlaylistStore.readPlaylist; no public method adds
     * or removes tracks.
     */
    private final List<AudioItem> items = new ArrayList<>();
    /**
     * -1 means no current track. setCurrentIndex and readPlaylist accept any value, so readers go
     * through getItem, which checks the range.
     */
    private int currentIndex = -1;

    Playlist() {
    }

    /** Hook run before playlists are compared; nothing needs preparing. */
    public static void ensureInitialized() {
    }

    /** True when any track of the types array is not a bundled asset, so the list goes through its manager. */
    public static boolean isExpandable(Context context, int trackTypesResId, int filesResId) {
        for (String type : context.getResources().getStringArray(trackTypesResId)) {
            // Case-sensitive match on "asset". An empty types array gives false.
            if (!ASSET.equals(type)) {
                return true;
            }
        }
        return false;
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public AudioItem getItem(int index) {
        // Returns null instead of throwing for any out-of-range index, including the -1 cursor.
        return isValidIndex(index) ? items.get(index) : null;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    /** Moves the cursor without playing. */
    public void setCurrentIndex(int index) {
        currentIndex = index;
    }

    public boolean isCurrentIndex(int index) {
        return index == currentIndex;
    }

    public int indexOf(AudioItem item) {
        // Relies on AudioItem's equals, through List.indexOf; -1 when not found.
        return items.indexOf(item);
    }

    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            // The first match wins, so a uri listed twice is always found at its first position.
            if (items.get(i).uri.equals(uri)) {
                return i;
            }
        }
        return -1;
    }

    /** The uri of item i, the key of the audio cache; null out of range. */
    public String getUri(int index) {
        AudioItem item = getItem(index);
        return item == null ? null : item.uri;
    }

    /**
     * Moves the cursor to the next track. A track ending in ONE_TRACK mode repeats; past the end
     * the cursor wraps only in ALL_TRACKS mode and otherwise stays on the last track.
     */
    public void next(Advance reason) {
        int size = items.size();
        if (size == 0) {
            return;
        }
        // Only an automatic advance repeats, so a user's skip moves on even in ONE_TRACK mode. The
        // repeat also needs a valid cursor, so a list with no current track still starts.
        if (reason == Advance.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
            return;
        }
        if (shuffleMode == ShuffleMode.SHUFFLE) {
            // Shuffle never stops at the end and does not look at repeatMode.
            currentIndex = RANDOM.nextInt(size);
        } else if (currentIndex + 1 < size) {
            currentIndex++;
        } else if (repeatMode == RepeatMode.ALL_TRACKS || !isValidIndex(currentIndex)) {
            currentIndex = 0;
        }
    }

    /** Moves the cursor back; before the first track it wraps only in ALL_TRACKS mode. */
    public void previous() {
        int size = items.size();
        if (size == 0) {
            return;
        }
        // Trace with size 3. Cursor 2 becomes 1. Cursor 0 becomes 2 in ALL_TRACKS and otherwise
        // stays 0. An out-of-range cursor such as -1 or 5 becomes 2 in ALL_TRACKS and 0 otherwise.
        if (currentIndex > 0 && currentIndex < size) {
            currentIndex--;
        } else if (repeatMode == RepeatMode.ALL_TRACKS) {
            currentIndex = size - 1;
        } else {
            currentIndex = 0;
        }
    }

    /** Identity: this very object. */
    public boolean matches(Object other) {
        // Reference equality only, unlike isSamePlaylist.
        return this == other;
    }

    /** Equivalence: the same list identity. */
    public boolean isSamePlaylist(Playlist other) {
        // A playlist with a null id is never the same as anything, not even itself.
        return other != null && id != null && id.equals(other.id);
    }

    /** The progress of a playlist load, save or expansion; the managers read it and may cancel it. */
    abstract static class Progress {
        /**
         * Volatile, so a cancel() from another thread is seen by a loop that polls isCancelled.
         */
        public volatile PlaylistStore.LoadState state = PlaylistStore.LoadState.PENDING;

        public boolean isCancelled() {
            return state == PlaylistStore.LoadState.CANCELLED;
        }

        public boolean isFailed() {
            return state == PlaylistStore.LoadState.FAILED;
        }

        public boolean isPending() {
            return state == PlaylistStore.LoadState.PENDING;
        }

        public boolean isRunning() {
            return state == PlaylistStore.LoadState.RUNNING;
        }
    }

    /** Builds playlists from the screen's four resource arrays; no network is used. */
    public static class PlaylistExpander extends Progress {
        /**
         * These mirror Playlist's fields; build copies every one of them into the new playlist.
         */
        public String id;
        public String ownerClass;
        public Origin origin = Origin.MANUAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public String artist, album, artwork, genre, description, folder, plays, trackType, sortOrder, link;
        public String[] files, titles, descriptions, trackTypes;

        public PlaylistExpander(Context context) {
        }

        public PlaylistExpander(String id, String ownerClass) {
            this.id = id;
            this.ownerClass = ownerClass;
        }

        public PlaylistExpander addTracks(Context context, int filesResId, int titlesResId, int descriptionsResId, int trackTypesResId) {
            android.content.res.Resources res = context.getResources();
            return addTracks(res.getStringArray(filesResId), res.getStringArray(titlesResId),
                    res.getStringArray(descriptionsResId), res.getStringArray(trackTypesResId));
        }

        /** Appends the tracks of the four parallel arrays after any tracks already seeded. */
        public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            // Only a PENDING expander moves to RUNNING. A cancelled one stays CANCELLED, so a
            // later build still returns null.
            if (isPending()) {
                state = PlaylistStore.LoadState.RUNNING;
            }
            // Each call appends. Two calls with 2 and then 3 files leave 5 entries in every array,
            // provided each call's arrays line up.
            this.files = concat(this.files, files);
            this.titles = concat(this.titles, titles);
            this.descriptions = concat(this.descriptions, descriptions);
            this.trackTypes = concat(this.trackTypes, trackTypes);
            return this;
        }

        private static String[] concat(String[] head, String[] tail) {
            if (head == null) {
                // A clone keeps the expander from sharing the caller's or the resources' array. A
                // null tail throws NullPointerException, both here and in the copy below.
                return tail.clone();
            }
            String[] result = Arrays.copyOf(head, head.length + tail.length);
            System.arraycopy(tail, 0, result, head.length, tail.length);
            return result;
        }

        /** The built playlist, or null when cancelled or when the arrays do not line up. */
        public Playlist build() {
            // No files means an empty playlist. The other lengths are then not checked, so null
            // titles pass.
            int count = files == null ? 0 : files.length;
            // Example: 4 files with 3 titles returns null and leaves the state RUNNING.
            if (isCancelled() || (count > 0 && (titles.length != count
                    || descriptions.length != count || trackTypes.length != count))) {
                return null;
            }
            Playlist p = new Playlist();
            p.id = id;
            p.ownerClass = ownerClass;
            p.origin = origin;
            p.repeatMode = repeatMode;
            p.shuffleMode = shuffleMode;
            p.artist = artist;
            p.album = album;
            p.artwork = artwork;
            p.genre = genre;
            p.description = description;
            p.folder = folder;
            p.plays = plays;
            p.trackType = trackType;
            p.sortOrder = sortOrder;
            p.link = link;
            // The arrays are shared with the expander, not copied. A later addTracks builds new
            // arrays and leaves these untouched.
            p.files = files;
            p.titles = titles;
            p.descriptions = descriptions;
            p.trackTypes = trackTypes;
            // Re-checks for a cancel before each track, so a cancel from another thread ends the
            // loop early and the check after it returns null.
            for (int i = 0; i < count && !isCancelled(); i++) {
                AudioItem item = new AudioItem(files[i], titles[i], descriptions[i], AudioItem.Type.parse(trackTypes[i]));
                // The playlist-level artist and album are pushed down to every item, with null
                // turned into an empty string.
                item.artist = artist == null ? "" : artist;
                item.album = album == null ? "" : album;
                p.items.add(item);
            }
            if (isCancelled()) {
                return null;
            }
            // Set only when a playlist is returned; build can be called again afterwards.
            state = PlaylistStore.LoadState.FINISHED;
            return p;
        }

        public void cancel() {
            state = PlaylistStore.LoadState.CANCELLED;
        }
    }

    /** Loads and saves a playlist as JSON in an app-private file, with the time it was saved. */
    public static class PlaylistStore extends Progress {
        public enum LoadState { PENDING, RUNNING, FINISHED, FAILED, CANCELLED }

        /** When the file was saved, epoch ms. */
        public long timestamp;

        /**
         * Set only by the one-argument constructor and read only by save.
         */
        private Playlist playlist;
        /**
         * Written by load and parsed by readPlaylist.
         */
        private JSONObject json;

        public PlaylistStore() {
        }

        public PlaylistStore(Playlist playlist) {
            this.playlist = playlist;
        }

        /** Reads the file and its saved time; a missing file throws FileNotFoundException. */
        public void load(Context context, String filename) throws IOException {
            // A store cancelled before loading returns normally without opening the file.
            if (isCancelled()) {
                return;
            }
            state = LoadState.RUNNING;
            try (InputStream in = context.openFileInput(filename)) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    bytes.write(buffer, 0, n);
                }
                // The whole file is decoded as UTF-8, matching the bytes save writes.
                json = new JSONObject(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
                // A file without a timestamp throws JSONException, which is reported below as not
                // a playlist file with state FAILED.
                timestamp = json.getLong("timestamp");
            } catch (JSONException e) {
                state = LoadState.FAILED;
                throw new IOException("Not a playlist file: " + filename, e);
            } catch (IOException e) {
                state = LoadState.FAILED;
                throw e;
            }
            // A cancel that arrived during the read leaves CANCELLED instead of FINISHED.
            if (!isCancelled()) {
                state = LoadState.FINISHED;
            }
        }

        /** The playlist of the file that {@link #load} read. */
        public Playlist readPlaylist(Context context) throws IOException {
            try {
                Playlist p = new Playlist();
                // save's put with a null value leaves the key out, and optString with a null
                // fallback turns the absent key back into null.
                p.id = json.optString("id", null);
                p.ownerClass = json.optString("ownerClass", null);
                p.folder = json.optString("folder", null);
                p.artist = json.optString("artist", null);
                p.album = json.optString("album", null);
                p.artwork = json.optString("artwork", null);
                p.genre = json.optString("genre", null);
                p.description = json.optString("description", null);
                // These names are required. An unknown enum name throws IllegalArgumentException,
                // which the catch below turns into IOException.
                p.origin = Origin.valueOf(json.getString("origin"));
                p.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                p.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
                p.playbackState = AudioService.State.valueOf(json.getString("playbackState"));
                JSONArray tracks = json.getJSONArray("tracks");
                for (int i = 0; i < tracks.length(); i++) {
                    JSONObject t = tracks.getJSONObject(i);
                    AudioItem item = new AudioItem(t.getString("uri"), t.getString("title"),
                            t.getString("description"), AudioItem.Type.valueOf(t.getString("type")));
                    // Unlike the playlist fields, every track field is read with getString, so a
                    // missing key fails the whole read.
                    item.artist = t.getString("artist");
                    item.album = t.getString("album");
                    item.year = t.getString("year");
                    p.items.add(item);
                }
                // The cursor is restored as saved, with no range check.
                p.currentIndex = json.getInt("currentIndex");
                return p;
            } catch (JSONException | IllegalArgumentException e) {
                throw new IOException("Not a playlist file", e);
            }
        }

        /** Writes the playlist with the current time as its saved time. */
        public void save(Context context, String filename) throws IOException {
            // The state is not checked first, so a cancelled store still saves.
            state = LoadState.RUNNING;
            // MODE_PRIVATE replaces any earlier file of the same name.
            try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                JSONObject o = new JSONObject();
                // This is the time that a later load reports in timestamp.
                o.put("timestamp", System.currentTimeMillis());
                o.put("id", playlist.id);
                o.put("ownerClass", playlist.ownerClass);
                o.put("folder", playlist.folder);
                o.put("artist", playlist.artist);
                o.put("album", playlist.album);
                o.put("artwork", playlist.artwork);
                o.put("genre", playlist.genre);
                o.put("description", playlist.description);
                o.put("origin", playlist.origin.name());
                o.put("repeatMode", playlist.repeatMode.name());
                o.put("shuffleMode", playlist.shuffleMode.name());
                // A null playbackState is saved as STOPPED, so readPlaylist's valueOf always finds
                // a name.
                o.put("playbackState", playlist.playbackState == null ? AudioService.State.STOPPED.name() : playlist.playbackState.name());
                o.put("currentIndex", playlist.currentIndex);
                JSONArray tracks = new JSONArray();
                for (AudioItem item : playlist.items) {
                    tracks.put(new JSONObject().put("uri", item.uri).put("title", item.title)
                            .put("description", item.description).put("type", item.type.name())
                            .put("artist", item.artist).put("album", item.album).put("year", item.year));
                }
                o.put("tracks", tracks);
                out.write(o.toString().getBytes(StandardCharsets.UTF_8));
            } catch (JSONException e) {
                state = LoadState.FAILED;
                throw new IOException(e);
            }
            state = LoadState.FINISHED;
        }
    }
}
