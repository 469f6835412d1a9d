/*
 * Describes one playlist entry and how it is fetched, and moves it between components as a
 * Parcelable. Items are compared by identity, so neither the shared EMPTY sentinel nor a parcelled
 * copy ever matches the item it came from.
 */
package com.mivorio.dev378700.app441919;

import android.os.Parcel;
import android.os.Parcelable;

/** One track of a playlist: a bundled asset, a remote file or a live stream. */
public class AudioItem implements Parcelable {
    /** The track kinds of the {@code _track_types} arrays: "asset", "url" and "stream". */
    public enum Type {
        ASSET, URL, STREAM;

        public boolean isLiveStream() {
            return this == STREAM;
        }

        /**
         * Anything other than "url" or "stream", including null or a misspelling, is read as
         * ASSET.
         */
        static Type parse(String value) {
            if ("url".equals(value)) return URL;
            if ("stream".equals(value)) return STREAM;
            return ASSET;
        }
    }

    private static final AudioItem EMPTY = new AudioItem("", "", "", Type.ASSET);

    public String title = "";
    public String description = "";
    public String artist = "";
    public String album = "";
    public String year = "";
    /** Asset file name relative to the playlist folder, or an http(s) URL; also the cache key. */
    public String uri = "";
    public Type type = Type.ASSET;

    AudioItem(String uri, String title, String description, Type type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    /** The shared "no current item" sentinel. */
    public static AudioItem empty() {
        return EMPTY;
    }

    /** True when both are the same item, so a stored index still points at the playing track. */
    public static boolean areSame(AudioItem a, AudioItem b) {
        // Identity, not field equality: two items with the same uri differ unless they are one
        // object, and null never matches.
        return a != null && a == b;
    }

    /** True for this very item; the empty sentinel matches no real item. */
    public boolean matches(AudioItem other) {
        return this == other;
    }

    public boolean isAsset() {
        return type == Type.ASSET;
    }

    public boolean isDownloadable() {
        // Only URL items can be downloaded; STREAM items still count as isUrl for sharing, but
        // they are live streams.
        return type == Type.URL;
    }

    /** The uri is a web address worth sharing. */
    public boolean isUrl() {
        return type != Type.ASSET;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The field order here must match createFromParcel: uri, title, description, type name,
        // then artist, album and year.
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(type.name());
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // Java evaluates arguments left to right, so the first three reads are uri, title and
            // description in order; valueOf throws for an unknown type name.
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), Type.valueOf(in.readString()));
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
