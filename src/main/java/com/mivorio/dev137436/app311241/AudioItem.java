/*
 * Parcelable track record: a URI, descriptive text, a duration and a TrackType. Whether a track is
 * remote, local or an asset is decided from the URI prefix or the type, and isCacheable combines
 * both; AudioService uses these to choose the data source. writeToParcel and the creator handle
 * the fields in the same order, so both must change together.
 */
package com.mivorio.dev137436.app311241;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: its address, descriptive fields and the kind of source.
 */
public class AudioItem implements Parcelable {
    public enum TrackType {
        FILE, STREAM, ASSET, LOCAL, FEED, PLAYLIST;

        public boolean isLiveStream() {
            return this == STREAM;
        }

        /** Maps an entry of a track-types array; unknown or missing types are plain files. */
        static TrackType fromString(String type) {
            if (type == null)
                return FILE;
            // Input is trimmed and lower-cased with Locale.US, so " RSS " and "Podcast" both give
            // FEED, "M3U" gives PLAYLIST, and a misspelt type falls back to FILE.
            switch (type.trim().toLowerCase(java.util.Locale.US)) {
                case "stream": return STREAM;
                case "asset": return ASSET;
                case "local": return LOCAL;
                case "podcast":
                case "rss": return FEED;
                case "playlist":
                case "m3u":
                case "pls":
                case "xspf": return PLAYLIST;
                default: return FILE;
            }
        }
    }

    public String uri = "";
    public String title;
    public String description;
    public String artist;
    public String album;
    public String date;
    public String year;
    public int duration;
    public TrackType type = TrackType.FILE;

    public AudioItem() {
    }

    public AudioItem(String uri, String title, String description, TrackType type) {
        // A null uri becomes empty here, which isRemote, isLocal and isSameAs rely on.
        this.uri = uri != null ? uri : "";
        this.title = title;
        this.description = description;
        this.type = type != null ? type : TrackType.FILE;
    }

    public boolean isRemote() {
        return uri.startsWith("http://") || uri.startsWith("https://");
    }

    public boolean isLocal() {
        return uri.startsWith("/") || uri.startsWith("file:");
    }

    public boolean isAsset() {
        return type == TrackType.ASSET;
    }

    public boolean isStreamOnly() {
        return type == TrackType.STREAM;
    }

    /**
     * A remote item of any type except STREAM can be downloaded; a STREAM never is, even over
     * http.
     */
    public boolean isCacheable() {
        return isRemote() && !isStreamOnly();
    }

    public boolean isShareable() {
        return isRemote();
    }

    public boolean isSameAs(AudioItem other) {
        // Two empty URIs never count as the same track, so an empty item matches nothing.
        return other != null && uri.length() > 0 && uri.equals(other.uri);
    }

    static AudioItem empty() {
        return new AudioItem();
    }

    static boolean isSameTrack(AudioItem a, AudioItem b) {
        return a != null && b != null && a.isSameAs(b);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(date);
        out.writeString(year);
        out.writeInt(duration);
        // The type travels by enum name, and createFromParcel reads it back with valueOf, so the
        // reading side needs the same constant.
        out.writeString(type.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            AudioItem item = new AudioItem();
            item.uri = in.readString();
            item.title = in.readString();
            item.description = in.readString();
            item.artist = in.readString();
            item.album = in.readString();
            item.date = in.readString();
            item.year = in.readString();
            item.duration = in.readInt();
            item.type = TrackType.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
