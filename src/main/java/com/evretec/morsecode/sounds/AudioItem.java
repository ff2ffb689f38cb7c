/*
 * Data model for a playlist track: its URI, its texts and a Type that says where its sound comes
 * from. Parcelable lets it travel in intents and saved state, with the field order kept the same
 * on write and read. Two equality rules apply: equals compares every field, while isSame also
 * treats tracks whose normalized URIs match as the same, which is what matching a playing track
 * against a list needs.
 */
package com.evretec.morsecode.sounds;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Arrays;

/**
 * One track of a playlist. It travels in intents and in saved instance state, so it is
 * Parcelable.
 */
public class AudioItem implements Parcelable {

    /**
     * Where the track's sound comes from. The track types array names these in any case.
     */
    public enum Type {
        /** A file in the app's assets, under the playlist folder. */
        ASSET,
        /** A file on the device, by absolute path. */
        FILE,
        /** A sound file on a web server. */
        REMOTE,
        /** A live stream on a web server, which has no end and cannot be downloaded. */
        LIVE_STREAM;

        public boolean isLiveStream() {
            return this == LIVE_STREAM;
        }

        /**
         * An unknown or missing name gives ASSET, the type of a soundboard's own sounds.
         */
        public static Type fromString(String name) {
            if (name != null) {
                for (Type type : values()) {
                    // The name is trimmed and compared ignoring case, so " remote " gives REMOTE.
                    if (type.name().equalsIgnoreCase(name.trim())) {
                        return type;
                    }
                }
            }
            // For example "video", "" or null all give ASSET.
            return ASSET;
        }
    }

    /**
     * One shared empty item with every field public and mutable; emptyItem always returns this
     * same object.
     */
    private static final AudioItem EMPTY = new AudioItem("", "", "", Type.ASSET);

    public String title;
    public String artist;
    public String album;
    public String year;
    public String uri;
    public String description;
    public Type type;

    public AudioItem(String uri, String title, String description, Type type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    protected AudioItem(Parcel in) {
        title = in.readString();
        artist = in.readString();
        album = in.readString();
        year = in.readString();
        uri = in.readString();
        description = in.readString();
        // Fields are read in the order writeToParcel writes them, and the type comes back through
        // its exact enum name.
        type = Type.valueOf(in.readString());
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            return new AudioItem(in);
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order has to stay in step with the Parcel constructor; changing one without
        // the other shifts every field on the way back.
        dest.writeString(title);
        dest.writeString(artist);
        dest.writeString(album);
        dest.writeString(year);
        dest.writeString(uri);
        dest.writeString(description);
        dest.writeString(type.name());
    }

    public boolean isRemote() {
        // LIVE_STREAM counts as remote here, so code that must exclude live streams checks
        // type.isLiveStream as well.
        return type == Type.REMOTE || type == Type.LIVE_STREAM;
    }

    public boolean isAsset() {
        return type == Type.ASSET;
    }

    /**
     * Only a web address means something to the people a track is shared with.
     */
    public boolean hasShareableUri() {
        return isRemote() && uri != null && uri.length() > 0;
    }

    /**
     * The same track: equal items, or two items with the same normalized URI. Two nulls are the
     * same.
     */
    public static boolean isSame(AudioItem a, AudioItem b) {
        if (a == null || b == null) {
            return a == b;
        }
        return a.equals(b) || (a.uri != null && b.uri != null
                && normalizeUri(a.uri).equalsIgnoreCase(normalizeUri(b.uri)));
    }

    public static AudioItem emptyItem() {
        return EMPTY;
    }

    /**
     * Trims the URI and drops trailing '/', so that " http://a/b/" and "http://a/b" compare
     * equal. Null gives "".
     */
    public static String normalizeUri(String uri) {
        if (uri == null) {
            return "";
        }
        String s = uri.trim();
        while (s.endsWith("/")) {
            s = s.substring(0, s.length() - 1);
        }
        return s;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof AudioItem)) {
            return false;
        }
        AudioItem other = (AudioItem) o;
        // Every field takes part, with nulls compared by ObjectUtils.equals, so equal URIs with
        // different titles are not equal here.
        return type == other.type
                && ObjectUtils.equals(uri, other.uri)
                && ObjectUtils.equals(title, other.title)
                && ObjectUtils.equals(artist, other.artist)
                && ObjectUtils.equals(album, other.album)
                && ObjectUtils.equals(year, other.year)
                && ObjectUtils.equals(description, other.description);
    }

    @Override
    public int hashCode() {
        // The hash uses the same fields as equals; it does not follow isSame, so hash-based
        // collections merge items only when equals holds.
        return Arrays.hashCode(new Object[] { type, uri, title, artist, album, year, description });
    }
}
