/*
 * Holds one playlist track: its URL or asset name, title, description, tags and Type. Two items
 * count as the same when type and url match. Items pass between components as Parcelables; the
 * fields are written and read back in one fixed order.
 */
package com.mivorio.dev897117.app1027671;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;
import java.util.Objects;

/** One track of a playlist: its address, texts, tags and kind. */
public class AudioItem implements Parcelable {

    /** The kind of a track, named in the track_types arrays as "asset", "file" or "stream". */
    public enum Type {
        /** A file bundled in the app's assets, under the playlist folder. */
        ASSET,
        /** A remote file that may be downloaded to the cache. */
        FILE,
        /** A live stream. */
        STREAM;

        public boolean isLiveStream() {
            return this == STREAM;
        }

        static Type fromName(String name) {
            // The name is trimmed and upper-cased before lookup, so " Stream " gives STREAM. An
            // unknown name makes valueOf throw IllegalArgumentException.
            return valueOf(name.trim().toUpperCase(Locale.ROOT));
        }
    }

    /**
     * This one item is returned by every call to empty(): an ASSET with empty url, title and
     * description.
     */
    private static final AudioItem EMPTY = new AudioItem("", "", "", Type.ASSET);

    /** The track_files entry: an asset name relative to the playlist folder, or a URL. */
    public String url;
    public String title;
    public String description;
    public String artist;
    public String album;
    public String year;
    public Type type;

    AudioItem(String url, String title, String description, Type type) {
        this.url = url;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    public static AudioItem empty() {
        return EMPTY;
    }

    public static boolean areSame(AudioItem a, AudioItem b) {
        // Two nulls count as the same, and one null never matches.
        return (a == null) ? (b == null) : a.isSameAs(b);
    }

    public boolean isSameAs(AudioItem other) {
        // Only type and url are compared; title and tags are ignored. The same url as FILE and as
        // STREAM does not match.
        return other != null && type == other.type && Objects.equals(url, other.url);
    }

    public boolean isAsset() {
        return type == Type.ASSET;
    }

    public boolean isDownloadable() {
        return type == Type.FILE;
    }

    /** Whether the track has a web address (a remote file or a stream). */
    public boolean isRemote() {
        return type != Type.ASSET;
    }

    @Override
    public int describeContents() {
        // 0 means the parcel holds no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // Fields are written in the order createFromParcel reads them: url, title, description,
        // artist, album, year, type. Changing one side means changing the other.
        out.writeString(url);
        out.writeString(title);
        out.writeString(description);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        out.writeString(type.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            // The type travels as its exact constant name, so valueOf reads back the same
            // constant.
            item.type = Type.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
