/*
 * Holds per-track download status in an access-ordered LinkedHashMap guarded by the map's own
 * lock. Every read through get() marks an entry as recently used, and each insertion past
 * maxEntries evicts the least recently used entry and deletes its audio file from getDirectory().
 * The setters create missing entries through entry(), change a field only when it differs and
 * report the change through changed(). writeTo and readFrom keep the entries in recency order, so
 * a saved and reloaded map evicts in the same order. EMPTY refuses every change because entry()
 * returns null for it.
 */
package com.mivorio.dev378700.app441919;

import android.net.Uri;
import android.os.Environment;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The cache entries keyed by track uri, thread-safe. It keeps at most maxEntries entries: the least
 * recently used one is dropped and its file deleted, which deleteListener hears of. Each setter that
 * creates or changes an entry reports it to statusListener.
 */
public class AudioCacheMap {
    /**
     * Called only when the evicted entry had a file name and that file existed, with its path and
     * the result of File.delete; it runs while the map's lock is held.
     */
    public interface DeleteListener {
        void onDeleted(String key, String path, boolean success);
    }

    /** A placeholder that holds nothing and ignores changes. */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    private static final int FILE_VERSION = 1;

    public StatusListener statusListener;
    public DeleteListener deleteListener;

    private final Map<String, CacheItem> items;

    public AudioCacheMap(final int maxEntries, DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
        // Access order (the true argument) moves an entry to the end on get(), so reads such as
        // getState count as use; containsKey does not.
        items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                // Only one entry is evicted per insertion; with maxEntries 2, adding a third key
                // evicts the key used longest ago and deletes its file.
                if (size() <= maxEntries) {
                    return false;
                }
                deleteFile(eldest.getKey(), eldest.getValue());
                return true;
            }
        };
    }

    public synchronized boolean contains(String key) {
        return items.containsKey(key);
    }

    /** A copy of the entry, or CacheItem.empty() when there is none. */
    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        return item != null ? item.copy() : CacheItem.empty();
    }

    public synchronized CacheItem.CacheState getState(String key) {
        CacheItem item = items.get(key);
        return item != null ? item.state : CacheItem.CacheState.NONE;
    }

    public synchronized boolean isDownloaded(String key) {
        CacheItem item = items.get(key);
        return item != null && item.cached;
    }

    public synchronized String getFileName(String key) {
        CacheItem item = items.get(key);
        return item != null ? item.fileName : "";
    }

    public synchronized void setState(String key, CacheItem.CacheState state) {
        CacheItem item = items.get(key);
        // An absent key always gets a new entry and a notification; a present one is changed and
        // reported only when the value differs, so repeated identical calls are silent.
        if ((item == null || item.state != state) && (item = entry(key)) != null) {
            item.state = state;
            changed(key, item);
        }
    }

    public synchronized void setProgress(String key, int progress) {
        CacheItem item = items.get(key);
        if ((item == null || item.progress != progress) && (item = entry(key)) != null) {
            item.progress = progress;
            changed(key, item);
        }
    }

    public synchronized void setProgressAndState(String key, int progress, CacheItem.CacheState state) {
        CacheItem item = items.get(key);
        if ((item == null || item.progress != progress || item.state != state) && (item = entry(key)) != null) {
            item.progress = progress;
            item.state = state;
            changed(key, item);
        }
    }

    /** Marks the entry's file as kept (true) or not. */
    public synchronized void setDownloaded(String key, boolean downloaded) {
        CacheItem item = items.get(key);
        if ((item == null || item.cached != downloaded) && (item = entry(key)) != null) {
            item.cached = downloaded;
            changed(key, item);
        }
    }

    public synchronized void setFileName(String key, String fileName) {
        CacheItem item = items.get(key);
        if ((item == null || !item.fileName.equals(fileName)) && (item = entry(key)) != null) {
            item.fileName = fileName;
            changed(key, item);
        }
    }

    /**
     * A readable name that no other entry uses: a hash of the uri and its last path segment, e.g.
     * "5f3a09c1_song.mp3".
     */
    public synchronized String createFileName(String uri) {
        String segment = Uri.parse(uri).getLastPathSegment();
        // Falls back to "audio" when the uri has no last path segment.
        if (segment == null || segment.length() == 0) {
            segment = "audio";
        }
        // Every character other than a letter, digit, dot, underscore or dash becomes an
        // underscore, e.g. "my song!.mp3" becomes "my_song_.mp3".
        segment = segment.replaceAll("[^A-Za-z0-9._-]", "_");
        // Only the last 64 characters of the segment are kept, so the name's length stays bounded
        // for any uri.
        String base = Integer.toHexString(uri.hashCode()) + "_" + segment.substring(Math.max(0, segment.length() - 64));
        String name = base;
        // On a clash with another key's file the name gets a counter prefix, 1_, 2_ and so on; the
        // entry of this same uri does not count, so the uri's own stored name is never taken.
        for (int n = 1; isNameTaken(name, uri); n++) {
            name = n + "_" + base;
        }
        return name;
    }

    /** The app's folder on external storage; it needs no Context and no storage permission. */
    public String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/" + AudioCacheMap.class.getPackage().getName() + "/files/audio_cache").getAbsolutePath();
    }

    /** Takes a key (its entry's file name is used) or a file name. */
    public synchronized String getFilePath(String keyOrFileName) {
        // Uses get(), so looking up a key also marks its entry as recently used.
        CacheItem item = items.get(keyOrFileName);
        return getDirectory() + "/" + (item != null ? item.fileName : keyOrFileName);
    }

    /** Copies all of other's entries into this map; other's entries win. */
    public void merge(AudioCacheMap other) {
        // Copies other's entries under other's lock and inserts them under this lock, never
        // holding both at once, so two maps merging into each other cannot deadlock.
        Map<String, CacheItem> copies = new LinkedHashMap<>();
        synchronized (other) {
            for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
                copies.put(entry.getKey(), entry.getValue().copy());
            }
        }
        synchronized (this) {
            if (this != EMPTY) {
                // putAll runs removeEldestEntry after each insert, so merging more than maxEntries
                // entries evicts entries and deletes their files.
                items.putAll(copies);
            }
        }
    }

    synchronized void writeTo(DataOutputStream out) throws IOException {
        // Layout: version, count, then for each entry the key, state name, cached flag, file name
        // and progress; readFrom must read in exactly this order. Entries go out least recently
        // used first.
        out.writeInt(FILE_VERSION);
        out.writeInt(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            out.writeUTF(entry.getKey());
            out.writeUTF(item.state.name());
            out.writeBoolean(item.cached);
            out.writeUTF(item.fileName);
            out.writeInt(item.progress);
        }
    }

    synchronized void readFrom(DataInputStream in) throws IOException {
        // A different version fails the whole load, so no fields are read from a layout this code
        // does not know.
        if (in.readInt() != FILE_VERSION) {
            throw new IOException("Unknown cache file version");
        }
        for (int count = in.readInt(); count > 0; count--) {
            String key = in.readUTF();
            CacheItem item = new CacheItem();
            try {
                item.state = CacheItem.CacheState.valueOf(in.readUTF());
            } catch (IllegalArgumentException e) {
                throw new IOException("Unknown cache state", e);
            }
            item.cached = in.readBoolean();
            item.fileName = in.readUTF();
            item.progress = in.readInt();
            // Putting entries in file order rebuilds the saved recency order; a key already
            // present is overwritten and counts as newly used.
            items.put(key, item);
        }
    }

    /** The entry for key, made when absent; null for EMPTY or a null key. */
    private CacheItem entry(String key) {
        // Refusing null keys here makes every setter a no-op for a null key or for EMPTY.
        if (this == EMPTY || key == null) {
            return null;
        }
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    private void changed(String key, CacheItem item) {
        StatusListener listener = statusListener;
        if (listener != null) {
            listener.onStatusChanged(key, item.state);
        }
    }

    private boolean isNameTaken(String name, String uri) {
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            if (name.equals(entry.getValue().fileName) && !entry.getKey().equals(uri)) {
                return true;
            }
        }
        return false;
    }

    private void deleteFile(String key, CacheItem item) {
        // An entry without a file name, or whose file is already gone, is dropped without a
        // report.
        if (item.fileName.length() > 0) {
            File file = new File(getDirectory(), item.fileName);
            if (file.exists()) {
                boolean success = file.delete();
                DeleteListener listener = deleteListener;
                if (listener != null) {
                    listener.onDeleted(key, file.getAbsolutePath(), success);
                }
            }
        }
    }
}
