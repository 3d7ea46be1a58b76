package com.rennono.CockatielSoundsOffline;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: an asset in the playlist's folder, a file, or a URL to stream.
 */
public class AudioItem implements Parcelable {

    /**
     * Where a track comes from. The names are the values of the track types array.
     */
    public enum TrackType {
        ASSET, FILE, STREAM, LIVE_STREAM;

        /**
         * A live stream has no end and no file, so it can't be downloaded, set as a sound or tagged.
         */
        public boolean isLiveStream() {
            return this == LIVE_STREAM;
        }
    }

    private static final AudioItem EMPTY = new AudioItem("", "", "", TrackType.FILE);

    String title;
    String album = "";
    String artist = "";
    String year = "";
    String url;
    String description;
    TrackType trackType;

    AudioItem(String url, String title, String description, TrackType trackType) {
        this.url = url;
        this.title = title;
        this.description = description;
        this.trackType = trackType;
    }

    static AudioItem empty() {
        return EMPTY;
    }

    boolean isStream() {
        return trackType == TrackType.STREAM || trackType == TrackType.LIVE_STREAM;
    }

    boolean isAsset() {
        return trackType == TrackType.ASSET;
    }

    /**
     * Only a track with an http or https address has something to download.
     */
    boolean isDownloadable() {
        String lower = url != null ? url.toLowerCase() : "";
        return lower.startsWith("http://") || lower.startsWith("https://");
    }

    /**
     * Two items are the same track when both are null, or when their addresses match as
     * normalizeUrl gives them, ignoring case.
     */
    static boolean same(AudioItem a, AudioItem b) {
        if (a == null || b == null) {
            return a == b;
        }
        return a == b || normalizeUrl(a.url).equalsIgnoreCase(normalizeUrl(b.url));
    }

    /**
     * Trims the address and drops a trailing slash, so "http://host/a/ " and "http://host/a" compare
     * equal. Null gives "".
     */
    static String normalizeUrl(String url) {
        String normalized = url != null ? url.trim() : "";
        while (normalized.endsWith("/")) {
            normalized = normalized.substring(0, normalized.length() - 1);
        }
        return normalized;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(url);
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(trackType.name());
        dest.writeString(album);
        dest.writeString(artist);
        dest.writeString(year);
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(),
                    TrackType.valueOf(in.readString()));
            item.album = in.readString();
            item.artist = in.readString();
            item.year = in.readString();
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
