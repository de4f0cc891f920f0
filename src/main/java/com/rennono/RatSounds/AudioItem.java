/*
 * Holds one playlist track: uri, title, description, optional album, artist and year, and a
 * TrackType. It travels between components as a Parcelable whose fields CREATOR reads back in the
 * order writeToParcel wrote them, and it decides remote or asset from the uri's scheme alone.
 * Equality compares all fields, while areSame compares only trimmed uris ignoring case, which is
 * how AudioService matches tracks across playlist copies.
 */
package com.rennono.RatSounds;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;
import java.util.Objects;

/**
 * One track of a playlist. The class is public because Parcel reads CREATOR by reflection from
 * another package.
 */
public final class AudioItem implements Parcelable {

    enum TrackType {
        FILE, LIVE_STREAM;

        boolean isLiveStream() {
            return this == LIVE_STREAM;
        }

        // The track types array says "stream" for a live stream; anything else is a file.
        static TrackType fromName(final String s) {
            return "stream".equalsIgnoreCase(s) ? LIVE_STREAM : FILE;
        }
    }

    /**
     * Returned by every empty() call; its fields are package-visible and not final, so a change to
     * it shows in every later empty() result.
     */
    private static final AudioItem EMPTY = new AudioItem("", "", "", TrackType.FILE);

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(final Parcel in) {
            // Read in writeToParcel's exact order: uri, title, description, track type name, then
            // album, artist, year; changing one side without the other shifts every field after
            // it.
            final AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), TrackType.valueOf(in.readString()));
            item.album = in.readString();
            item.artist = in.readString();
            item.year = in.readString();
            return item;
        }

        @Override
        public AudioItem[] newArray(final int size) {
            return new AudioItem[size];
        }
    };

    String uri;
    String title;
    String description;
    String album;
    String artist;
    String year;
    TrackType trackType;

    AudioItem(final String uri, final String title, final String description, final TrackType trackType) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.trackType = trackType;
    }

    static AudioItem empty() {
        return EMPTY;
    }

    static String normalizeUri(final String uri) {
        return uri == null ? "" : uri.trim();
    }

    static boolean areSame(final AudioItem a, final AudioItem b) {
        if (a == null || b == null) {
            // Two nulls are the same; one null against an item is not.
            return a == b;
        }
        return normalizeUri(a.uri).equalsIgnoreCase(normalizeUri(b.uri));
    }

    boolean isRemote() {
        // Locale.ROOT keeps the lowercasing independent of the device language; a null uri counts
        // as not remote, and so as an asset.
        final String s = normalizeUri(this.uri).toLowerCase(Locale.ROOT);
        return s.startsWith("http://") || s.startsWith("https://");
    }

    // A relative path under the playlist's asset folder.
    boolean isAsset() {
        return !this.isRemote();
    }

    boolean isDownloadable() {
        return this.isRemote();
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof AudioItem)) {
            return false;
        }
        final AudioItem other = (AudioItem) o;
        // All seven fields take part, matching hashCode; two items with the same uri but different
        // titles are not equal, though areSame says they are.
        return Objects.equals(this.uri, other.uri) && Objects.equals(this.title, other.title)
                && Objects.equals(this.description, other.description) && Objects.equals(this.album, other.album)
                && Objects.equals(this.artist, other.artist) && Objects.equals(this.year, other.year)
                && this.trackType == other.trackType;
    }

    @Override
    public int hashCode() {
        return Objects.hash(this.uri, this.title, this.description, this.album, this.artist, this.year, this.trackType);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(final Parcel out, final int flags) {
        out.writeString(this.uri);
        out.writeString(this.title);
        out.writeString(this.description);
        out.writeString(this.trackType.name());
        out.writeString(this.album);
        out.writeString(this.artist);
        out.writeString(this.year);
    }
}
